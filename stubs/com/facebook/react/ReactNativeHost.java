// Stand-in for React Native's host type (the JavaScript host is not part of this project).
package com.facebook.react;

import android.app.Application;

import java.util.List;

/** Holds the application's packages and the one ReactInstanceManager made from them. */
public abstract class ReactNativeHost {
    private final Application application;
    private ReactInstanceManager reactInstanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected abstract List<ReactPackage> getPackages();

    public synchronized ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null) {
            reactInstanceManager = new ReactInstanceManager(application, getPackages());
        }
        return reactInstanceManager;
    }
}
