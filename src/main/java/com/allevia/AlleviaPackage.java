/*
 * Registers the app's native modules with React Native: createNativeModules builds a fresh list of
 * eight modules, each built with the same application context, and hands it to the bridge, which
 * exposes each one under its getName.
 */
package com.allevia;

import com.allevia.Pkcs11Caller.Pkcs11Manager;
import com.allevia.Pkcs11Caller.TokenManagerListener;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/** The app's native modules, as JavaScript knows them. */
public class AlleviaPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new list and new module instances are made on every call; nothing is cached here.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new Cert(reactContext));
        modules.add(new TokenManagerListener(reactContext));
        modules.add(new License(reactContext));
        modules.add(new Encryption(reactContext));
        modules.add(new Sign(reactContext));
        modules.add(new MtlsService(reactContext));
        modules.add(new Pkcs11Manager(reactContext));
        modules.add(new IncomingPdf(reactContext));
        return modules;
    }
}
