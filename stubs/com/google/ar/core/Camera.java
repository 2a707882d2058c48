// Stand-in for ARCore (the AR device is not rebuilt): the device camera as one frame saw it.
package com.google.ar.core;

public class Camera {
    private final Pose pose;
    private final TrackingState trackingState;
    private final CameraIntrinsics imageIntrinsics;

    Camera(Pose pose, TrackingState trackingState, CameraIntrinsics imageIntrinsics) {
        this.pose = pose;
        this.trackingState = trackingState;
        this.imageIntrinsics = imageIntrinsics;
    }

    public Pose getPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    public CameraIntrinsics getImageIntrinsics() {
        return imageIntrinsics;
    }
}
