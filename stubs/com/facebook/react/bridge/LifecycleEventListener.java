// Stand-in for React Native: the host activity's lifecycle as React Native reports it.
package com.facebook.react.bridge;

public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
