// Stand-in for React Native's device event module (the JavaScript host is not part of this project).
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {
    /** The JavaScript side's event emitter: whoever plays JavaScript implements it. */
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
}
