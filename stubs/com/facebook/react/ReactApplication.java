// Stand-in for React Native's host type (the JavaScript host is not part of this project).
package com.facebook.react;

/** An Application that owns the React Native host. */
public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
