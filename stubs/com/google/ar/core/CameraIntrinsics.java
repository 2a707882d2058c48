// Stand-in for ARCore (the AR device is not rebuilt): the camera image's focal length {fx, fy} and principal point {cx, cy}, in pixels.
package com.google.ar.core;

public class CameraIntrinsics {
    private final float[] focalLength;
    private final float[] principalPoint;

    CameraIntrinsics(float[] focalLength, float[] principalPoint) {
        this.focalLength = focalLength.clone();
        this.principalPoint = principalPoint.clone();
    }

    public float[] getFocalLength() {
        return focalLength.clone();
    }

    public float[] getPrincipalPoint() {
        return principalPoint.clone();
    }
}
