/*
 * Runs one ARCore Session that follows two lifecycles at once: the fragment's own resume, pause
 * and destroy, and the React Native host's, which the fragment joins in onCreate. Both paths go
 * through the same synchronized start, pause and close methods, and the session field is read or
 * changed only under the fragment's lock. getCameraPosition and getImageFromCamera each advance
 * the session by one update and read from that frame either the pose or the camera image, which is
 * converted from YUV to JPEG. The view is only a black FrameLayout.
 */
package com.talvetor.ar;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.Image;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.facebook.react.bridge.LifecycleEventListener;
import com.google.ar.core.Camera;
import com.google.ar.core.CameraIntrinsics;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.NotYetAvailableException;
import com.google.ar.core.exceptions.UnavailableException;
import com.talvetor.ARViewManager;

import java.io.ByteArrayOutputStream;

/**
 * Owns the ARCore session behind the AR view, following both the fragment's and the React Native
 * host's lifecycle. Its view is where the camera preview is drawn.
 */
public class ArFragment extends Fragment implements LifecycleEventListener {

    private static final String TAG = "ArFragment";
    private Session session;

    public interface ImageCallback {
        void onImage(byte[] imageBytes, CameraIntrinsics intrinsics);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ARViewManager's static React context must be set before the fragment is created, or this
        // throws a NullPointerException.
        ARViewManager.reactContext.addLifecycleEventListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout preview = new FrameLayout(inflater.getContext());
        preview.setBackgroundColor(Color.BLACK);
        return preview;
    }

    @Override
    public void onResume() {
        super.onResume();
        startSession();
    }

    @Override
    public void onPause() {
        pauseSession();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        closeSession();
        super.onDestroy();
    }

    @Override
    public void onHostResume() {
        startSession();
    }

    @Override
    public void onHostPause() {
        pauseSession();
    }

    @Override
    public void onHostDestroy() {
        closeSession();
    }

    /** Closes the session and starts a new one, whose positions start again at 0, 0, 0. */
    public synchronized void resetSession() {
        // Closing sets the field to null, and that is what makes startSession build a fresh
        // Session instead of resuming this one.
        closeSession();
        startSession();
    }

    private synchronized void startSession() {
        try {
            // A paused session is kept, so a Session is constructed only on the first start or
            // after closeSession; any other start just resumes it.
            if (session == null) {
                session = new Session(requireContext());
            }
            session.resume();
        } catch (UnavailableException | CameraNotAvailableException ex) {
            Log.e(TAG, "AR session not available", ex);
            // A session that cannot be made or resumed is dropped, so update returns null and both
            // getters report no data until a later start succeeds.
            closeSession();
        }
    }

    private synchronized void pauseSession() {
        if (session != null) {
            session.pause();
        }
    }

    private synchronized void closeSession() {
        if (session != null) {
            session.close();
            session = null;
        }
    }

    private synchronized Frame update() {
        if (session == null) {
            return null;
        }
        try {
            return session.update();
        } catch (CameraNotAvailableException ex) {
            Log.e(TAG, "Camera not available", ex);
            return null;
        }
    }

    /**
     * Fills [0..2] translation, [3..6] rotation quaternion x, y, z, w and [7] the tracking state's
     * ordinal; false when there is no session or frame.
     */
    public boolean getCameraPosition(float[] out) {
        Frame frame = update();
        if (frame == null) {
            return false;
        }
        Camera camera = frame.getCamera();
        camera.getPose().getTranslation(out, 0);
        camera.getPose().getRotationQuaternion(out, 3);
        // Stored as a float, so TRACKING, the first TrackingState constant, arrives as 0.0.
        out[7] = camera.getTrackingState().ordinal();
        return true;
    }

    /** Calls back with the camera image as JPEG and its intrinsics, or (null, null) with none. */
    public void getImageFromCamera(ImageCallback callback) {
        Frame frame = update();
        byte[] jpeg = null;
        if (frame != null) {
            // Try-with-resources closes the image right after conversion, because ARCore lends
            // only a few camera images at a time.
            try (Image image = frame.acquireCameraImage()) {
                jpeg = toJpeg(image);
            } catch (NotYetAvailableException ex) {
                Log.i(TAG, "No camera image yet");
            }
        }
        // Intrinsics travel only with an image, so the callback gets both or neither; jpeg is
        // non-null only when frame was.
        callback.onImage(jpeg, jpeg == null ? null : frame.getCamera().getImageIntrinsics());
    }

    private static byte[] toJpeg(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int y = sample(planes[0], col, row);
                // Chroma is at half resolution, so each 2 by 2 block shares one U and one V: pixel
                // (5, 3) reads chroma (2, 1). Both are centred on 128.
                int u = sample(planes[1], col / 2, row / 2) - 128;
                int v = sample(planes[2], col / 2, row / 2) - 128;
                // Full-range BT.601 conversion: y 100, u 0, v 50 gives red 100 + 70.1 = 170, green
                // 100 - 35.7 = 64 and blue 100.
                argb[row * width + col] = Color.rgb(clamp(y + 1.402f * v),
                        clamp(y - 0.344f * u - 0.714f * v), clamp(y + 1.772f * u));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static int sample(Image.Plane plane, int x, int y) {
        // The absolute get leaves the buffer position alone, and & 0xff turns the signed byte into
        // 0..255, so byte -1 reads 255. Row 2, column 3 with row stride 640 and pixel stride 1 is
        // index 1283.
        return plane.getBuffer().get(y * plane.getRowStride() + x * plane.getPixelStride()) & 0xff;
    }

    private static int clamp(float value) {
        // Rounds first, then limits to 0..255: 300.4 gives 255, -5 gives 0 and 127.5 gives 128.
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
