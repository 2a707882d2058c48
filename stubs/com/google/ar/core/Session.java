// Stand-in for ARCore (the AR device is not rebuilt): an AR session reporting the device's pose from where the device stood when it was made.
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableException;

public class Session {
    private static Pose devicePose = new Pose(new float[3], new float[] {0, 0, 0, 1});
    private static TrackingState trackingState = TrackingState.STOPPED;
    private static CameraIntrinsics intrinsics = new CameraIntrinsics(new float[2], new float[2]);
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] image;

    private final float[] origin = new float[3];

    public Session(Context context) throws UnavailableException {
        synchronized (Session.class) {
            devicePose.getTranslation(origin, 0);
        }
    }

    /**
     * Stand-in only: where the device is and what its camera sees. yuv is a width x height
     * YUV 4:2:0 image (Y, then U, then V), or null while there is none yet.
     */
    public static synchronized void setDevice(Pose pose, TrackingState state, float[] focalLength,
            float[] principalPoint, int width, int height, byte[] yuv) {
        devicePose = pose;
        trackingState = state;
        intrinsics = new CameraIntrinsics(focalLength, principalPoint);
        imageWidth = width;
        imageHeight = height;
        image = yuv;
    }

    /**
     * Empty here, while ARCore's resume starts the camera and tracking; pause and close likewise
     * do nothing in this stub.
     */
    public void resume() throws CameraNotAvailableException {
    }

    public void pause() {
    }

    public void close() {
    }

    public Frame update() throws CameraNotAvailableException {
        synchronized (Session.class) {
            float[] position = new float[3];
            float[] rotation = new float[4];
            devicePose.getTranslation(position, 0);
            devicePose.getRotationQuaternion(rotation, 0);
            for (int i = 0; i < 3; i++) {
                position[i] -= origin[i];
            }
            Camera camera = new Camera(new Pose(position, rotation), trackingState, intrinsics);
            return new Frame(camera, imageWidth, imageHeight, image);
        }
    }
}
