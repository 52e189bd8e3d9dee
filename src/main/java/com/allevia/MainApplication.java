/*
 * Gives React Native the application's host: a ReactNativeHost whose package list holds
 * AlleviaPackage alone, so every native module comes from that package.
 */
package com.allevia;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            // singletonList is fixed-size, so adding another package needs a new list.
            return Collections.singletonList(new AlleviaPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
