// Stand-in for React Native's bridge type (the JavaScript host is not part of this project).
package com.facebook.react.bridge;

/** Base of the native modules whose @ReactMethod methods JavaScript calls. */
public abstract class BaseJavaModule implements NativeModule {
}
