// Stand-in for React Native's bridge type (the JavaScript host is not part of this project).
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The context the native modules share. Events go to the JavaScript side's emitter, which the host
 * (the start, or a test) sets with setJavaScriptSide; with none set they are dropped.
 */
public class ReactContext extends ContextWrapper {
    private final CopyOnWriteArrayList<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArrayList<>();
    private volatile DeviceEventManagerModule.RCTDeviceEventEmitter javaScriptSide = (name, data) -> { };

    public ReactContext(Context base) {
        super(base);
    }

    public void setJavaScriptSide(DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {
        javaScriptSide = emitter;
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JavaScript module " + jsInterface.getName());
        }
        return jsInterface.cast(javaScriptSide);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleEventListeners.add(listener);
    }

    public void onHostResume() {
        lifecycleEventListeners.forEach(LifecycleEventListener::onHostResume);
    }

    public void onHostPause() {
        lifecycleEventListeners.forEach(LifecycleEventListener::onHostPause);
    }

    public void onHostDestroy() {
        lifecycleEventListeners.forEach(LifecycleEventListener::onHostDestroy);
    }
}
