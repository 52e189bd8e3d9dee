package com.allevia;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

/** Hands JavaScript the PDF MainActivity copied while no React context could take onIncomingPdf. */
public class IncomingPdf extends ReactContextBaseJavaModule {

    public IncomingPdf(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "IncomingPdf";
    }

    /** Resolves {path, fileName} of the pending PDF, or null when none is pending. */
    @ReactMethod
    public void getPendingPdf(Promise promise) {
        String path = MainActivity.getPendingPdfPath();
        if (path == null) {
            promise.resolve(null);
            return;
        }
        WritableMap result = Arguments.createMap();
        result.putString("path", path);
        result.putString("fileName", MainActivity.getPendingPdfFileName());
        promise.resolve(result);
    }

    @ReactMethod
    public void clearPendingPdf(Promise promise) {
        MainActivity.clearPendingPdf();
        promise.resolve(true);
    }
}
