// Stand-in for React Native's bridge type (the JavaScript host is not part of this project).
package com.facebook.react.bridge;

/** A native module, known to JavaScript by its name. */
public interface NativeModule {
    String getName();
}
