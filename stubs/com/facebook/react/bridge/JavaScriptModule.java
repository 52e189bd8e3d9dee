// Stand-in for React Native's bridge type (the JavaScript host is not part of this project).
package com.facebook.react.bridge;

/** A module that lives on the JavaScript side and that native code calls. */
public interface JavaScriptModule {
}
