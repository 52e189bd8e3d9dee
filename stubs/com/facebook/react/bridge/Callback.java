// Stand-in for React Native's bridge type (the JavaScript host is not part of this project).
package com.facebook.react.bridge;

/** A JavaScript function handed to a native method; each call passes its arguments to JavaScript. */
public interface Callback {
    void invoke(Object... args);
}
