// Stand-in for React Native's bridge type (the JavaScript host is not part of this project).
package com.facebook.react.bridge;

/** Told when the host activity resumes, pauses or is destroyed. */
public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
