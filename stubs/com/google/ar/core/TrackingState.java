// Stand-in for ARCore (the AR device is not rebuilt): whether the device is tracked.
package com.google.ar.core;

public enum TrackingState {
    TRACKING, PAUSED, STOPPED
}
