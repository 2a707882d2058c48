/*
 * Manages a React Native view that hosts an ARCore-backed ArFragment, and provides static capture
 * and upload helpers that the bridge module calls. createViewInstance inflates the layout, removes
 * any earlier fragment and calls init. init finds the fragment and starts a timer that sends the
 * camera pose as an onUpdate event every 50 ms. All state is static: the view reference, the
 * fragment, the context, the timer and a pose buffer. A new view therefore replaces the state of
 * the last one, and the static helpers work only once init has found a fragment.
 * onDropViewInstance stops the timer and removes the fragment.
 */
package com.talvetor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.talvetor.ar.ArFragment;
import com.talvetor.webservice.RestClient;
import com.google.ar.core.CameraIntrinsics;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

@ReactModule(name = ARViewManager.REACT_CLASS)
public class ARViewManager extends ViewGroupManager<FrameLayout> implements LifecycleEventListener {

    public static final String REACT_CLASS = "ARView";
    /**
     * Held weakly so this static field does not keep a dropped layout alive; sendPositionUpdate
     * treats a cleared reference as the signal to stop its timer.
     */
    private static WeakReference<FrameLayout> arView = new WeakReference<>(null);

    private static Timer sendPositionTimer = null;
    /**
     * Scratch buffer that getCameraPosition fills on each tick: indices 0 to 2 are position, 3 to
     * 6 are the quaternion x, y, z, w passed to Utils, and 7 is the tracking state.
     */
    private static float[] latestCameraPosition = new float[8];
    private static ArFragment arFragment;
    /**
     * Set in createViewInstance, cleared in onDropViewInstance, and read by every static helper,
     * including from timer and camera callbacks.
     */
    public static ReactContext reactContext;

    /**
     * Receives either the server body or an error JSON string from uploadCPSDetails, once on each
     * path.
     */
    public interface ImageUploadCallback {
        void onResponse(String response);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Only turning updates off has an effect; passing false does not restart the timer, which only
     * init starts.
     */
    @ReactProp(name = "disableUpdate", defaultBoolean = false)
    public void setUpdateStatus(FrameLayout view, boolean disableUpdate) {
        if (disableUpdate && sendPositionTimer != null) {
            sendPositionTimer.cancel();
            sendPositionTimer = null;
        }
    }

    @Override
    public synchronized FrameLayout createViewInstance(ThemedReactContext reactContext) {
        this.reactContext = reactContext;
        this.reactContext.addLifecycleEventListener(this);
        // A layout from an earlier instance may still be referenced, and its children are cleared
        // before a new layout is made.
        if (arView.get() != null) {
            Log.i("Explore", "ARView already exists");
            arView.get().removeAllViews();
        }

        // Looked up in the activity before inflating, so that a leftover fragment with this id is
        // removed synchronously; init later finds the fragment by the same id after the new layout
        // is inflated.
        ArFragment oldArFragment = (ArFragment) ((AppCompatActivity)reactContext.getCurrentActivity()).getSupportFragmentManager().findFragmentById(R.id.arFragment);
        if (oldArFragment != null) {
            try {
                FragmentTransaction transaction = ((AppCompatActivity) reactContext.getCurrentActivity()).getSupportFragmentManager().beginTransaction();
                transaction.remove(oldArFragment);
                transaction.commitNowAllowingStateLoss();
            } catch(Exception ex) {
                Log.i("Explore", "Error cleaning up", ex);
            }
        }

        Log.i("Explore", "Creating frame");
        LayoutInflater inf = (LayoutInflater) reactContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent; React Native attaches the returned view.
        FrameLayout layout = (FrameLayout) inf.inflate(R.layout.ar_view, null);

        this.arView = new WeakReference<>(layout);

        // The boolean result is ignored here; if the fragment is not found yet, the static helpers
        // call init again when they are used.
        this.init();

        return layout;
    }

    /**
     * Returns true only when the fragment is found, and in that case it restarts the position
     * timer, cancelling any earlier one so that one timer at most runs. The null checks guard the
     * chain of lookups that the fragment query needs.
     */
    private static boolean init() {
        if (reactContext == null) {
            return false;
        }

        if (reactContext.getCurrentActivity() == null) {
            return false;
        }

        if (((AppCompatActivity)reactContext.getCurrentActivity()).getSupportFragmentManager() == null) {
            return false;
        }

        arFragment = (ArFragment)((AppCompatActivity)reactContext.getCurrentActivity()).getSupportFragmentManager().findFragmentById(R.id.arFragment);

        if (arFragment != null) {
            if (sendPositionTimer != null) {
                sendPositionTimer.cancel();
            }

            sendPositionTimer = new Timer();
            sendPositionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendPositionUpdate();
                }
            }, 1000, 50);

            return true;
        }
        return false;
    }

    @Override
    public synchronized void onDropViewInstance(FrameLayout view) {
        Log.i("Explore", "View destroyed");

        // Timer is cancelled first so that no new tick starts against the fragment being removed.
        if (sendPositionTimer != null) {
            sendPositionTimer.cancel();
            sendPositionTimer = null;
        }
        try {
            AppCompatActivity activity = (AppCompatActivity) reactContext.getCurrentActivity();
            if (activity != null) {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.remove(arFragment);
                // commitAllowingStateLoss runs the removal later and does not throw if the
                // activity has already saved its state.
                transaction.commitAllowingStateLoss();
            }
        } catch(Exception ex) {
            Log.i("Explore", "Error cleaning up", ex);
        }
        // ArFragment is passed as a lifecycle listener, so it implements LifecycleEventListener.
        this.reactContext.removeLifecycleEventListener(arFragment);
        this.reactContext.removeLifecycleEventListener(this);
        // With these fields cleared, later static helper calls go through init again, and init
        // returns false while reactContext is null.
        arFragment = null;
        this.reactContext = null;
        super.onDropViewInstance(view);
    }

    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostPause() {
        // Fragment is removed only when the activity is finishing, so an ordinary pause leaves it
        // in place.
        try {
            AppCompatActivity activity = (AppCompatActivity) reactContext.getCurrentActivity();
            if (activity != null && activity.isFinishing()) {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.remove(arFragment);
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception ex) {
            Log.i("Explore", "Error cleaning up", ex);
        }
    }

    @Override
    public void onHostDestroy() {
    }

    public static void resetARSession() {
        // init runs only when no fragment is cached, and it returns true only after setting
        // arFragment, so the call below is reached only with a non-null fragment.
        if (arFragment != null || init()) {
            arFragment.resetSession();
        }
    }

    public static void emailARPicture() {
        if (arFragment != null || init()) {
            // Capture arrives through a callback; if either argument is null, nothing happens and
            // no error is reported.
            arFragment.getImageFromCamera((imageBytes, intrinsics) -> {
               if(imageBytes != null && intrinsics != null) {
                   try {
                       // Image is written to a fixed path before the intent is built, overwriting
                       // any earlier capture, because the share target reads it through the file
                       // URI.
                       try (FileOutputStream fos = new FileOutputStream(getImageFilePath())) {
                           fos.write(imageBytes);
                           fos.flush();
                       }

                       Intent emailIntent = new Intent(Intent.ACTION_SEND);
                       emailIntent.setType("image/jpg");
                       File file =  getImageFilePath();
                       // Authority string must match a FileProvider declared for the app, and the
                       // file must lie in a path that provider shares.
                       Uri fileUri = FileProvider.getUriForFile(reactContext, "com.talvetor", file);
                       emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                       emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
                       emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Explore CPS Details");
                       // Email body is the intrinsics JSON with the distortion fields included.
                       String body = getImageIntrinsics(intrinsics, true).toString();
                       emailIntent.putExtra(Intent.EXTRA_TEXT, body);

                       // Started from the fragment so that the chooser opens over its hosting
                       // activity.
                       arFragment.startActivity(Intent.createChooser(emailIntent, ""));
                   } catch (FileNotFoundException ex) {
                       ex.printStackTrace();
                   } catch (IOException ex) {
                       ex.printStackTrace();
                   }
               }
            });
        }
    }

    public static void getCPSPicture(Callback response) {
        // Callback shape depends on the case: success passes one map with intrinsics and image
        // keys, missing image data passes a key and an error JSON, and a failed init passes a
        // single null.
        if (arFragment != null || init()) {
            arFragment.getImageFromCamera((imageBytes, intrinsics) -> {
                if (imageBytes != null && intrinsics != null) {
                    WritableMap responseMap = new WritableNativeMap();

                    // Distortion fields are left out here, unlike in the upload and email paths.
                    String intrinsicsData = String.valueOf(getImageIntrinsics(intrinsics, false));
                    responseMap.putString("intrinsics", intrinsicsData);
                    try {
                        // NO_WRAP keeps the Base64 text free of line breaks.
                        String encodedString = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
                        responseMap.putString("image", encodedString);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // If encoding fails, the map still carries the intrinsics but has no image
                    // key.
                    response.invoke(responseMap);
                } else {
                    response.invoke("response", ARViewManager.getErrorResponse("Failed to get image data."));
                }
            });
        } else {
            response.invoke((Object) null);
        }
    }

    public static void getCPSCoordinates(String mapId, String cameraLabel, Callback response) {
        if (arFragment != null || init()) {
            // Map is created before the capture so that the upload callback can fill it, and it
            // goes to JavaScript once the upload ends.
            WritableMap responseMap = new WritableNativeMap();

            arFragment.getImageFromCamera((imageBytes, intrinsics) -> {
                if (imageBytes != null && intrinsics != null) {
                    try {
                        ARViewManager.uploadCPSDetails(
                                mapId,
                                cameraLabel,
                                getImageIntrinsics(intrinsics, true),
                                imageBytes,
                                apiResponse -> {
                                    // apiResponse is either the server body as text or an error
                                    // JSON, so JavaScript has to parse this string to tell them
                                    // apart.
                                    responseMap.putString("response", apiResponse);
                                    response.invoke(responseMap);
                                }
                        );
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Exceptions that reach here come from building the multipart parts before
                        // the upload's own try, such as URLEncoder.encode on a null mapId.
                        response.invoke("response", ARViewManager.getErrorResponse(ex.getMessage()));
                    }
                } else {
                    response.invoke("response", ARViewManager.getErrorResponse("Failed to get image data."));
                }
            });
        } else {
            response.invoke("response", ARViewManager.getErrorResponse("AR initialisation failed"));
        }
    }

    /**
     * The principal point and focal length arrays are written with index 0 as the x key and index
     * 1 as the y key. Both distortion fields share one array holding a single 0.
     */
    private static JSONObject getImageIntrinsics(CameraIntrinsics intrinsics, Boolean withDistortion) {
        JSONObject intrinsicsJSON = new JSONObject();
        JSONArray distortionArray = new JSONArray();
        distortionArray.put(0);

        try {
            // If any put throws, the keys already added stay, and the partial object is returned.
            intrinsicsJSON.put("cx", intrinsics.getPrincipalPoint()[0]);
            intrinsicsJSON.put("cy", intrinsics.getPrincipalPoint()[1]);
            intrinsicsJSON.put("fx", intrinsics.getFocalLength()[0]);
            intrinsicsJSON.put("fy", intrinsics.getFocalLength()[1]);
            if (withDistortion) {
                intrinsicsJSON.put("radialDistortion", distortionArray);
                intrinsicsJSON.put("tangentialDistortion", distortionArray);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return intrinsicsJSON;
    }

    /**
     * Sends the image, a uuid, the map id, a capture time and the intrinsics JSON as multipart
     * form parts; cameraLabel goes to the service method as a separate argument, not as a part.
     */
    private static void uploadCPSDetails(
            String mapId,
            String cameraLabel,
            JSONObject intrinsics,
            byte[] imageData,
            ImageUploadCallback RNcallback) throws IOException {
        MultipartBody.Part body = MultipartBody.Part.createFormData(
                "image",
                "file.jpg",
                RequestBody.create(MediaType.parse("image/*"), imageData));
        // Form values are URL-encoded before they go into parts, while the intrinsics part is sent
        // as raw JSON text; capturedAt is epoch milliseconds as decimal digits, which encoding
        // leaves unchanged.
        MultipartBody.Part uuid = MultipartBody.Part.createFormData("uuid", URLEncoder.encode("YOUR_CPS_CLIENT_UUID", "UTF-8"));
        MultipartBody.Part map = MultipartBody.Part.createFormData("mapId", URLEncoder.encode(mapId, "UTF-8"));
        MultipartBody.Part capturedAt = MultipartBody.Part.createFormData("capturedAt", URLEncoder.encode(String.valueOf(System.currentTimeMillis()), "UTF-8"));
        MultipartBody.Part intrinsicsText = MultipartBody.Part.createFormData("intrinsics", intrinsics.toString());

        try {
            // enqueue returns at once, and one of the two callback methods runs later when the
            // call completes.
            RestClient.getInstance().getService().uploadDetailsForCPS(
                    cameraLabel,
                    body,
                    uuid,
                    map,
                    capturedAt,
                    intrinsicsText
            ).enqueue(new retrofit2.Callback<JsonElement>() {
                @Override
                public void onResponse(@NonNull Call<JsonElement> call,
                                       @NonNull Response<JsonElement> response) {
                    // Only status 200 counts as success; any other code, other 2xx codes included,
                    // reports a generic localization error and drops the body.
                    if(response.code() == 200) {
                        RNcallback.onResponse(String.valueOf(response.body()));
                    } else {
                        RNcallback.onResponse(ARViewManager.getErrorResponse("Localization error"));
                    }

                }

                @Override
                public void onFailure(@NonNull Call<JsonElement> call,
                                      @NonNull Throwable t) {
                    // Network or conversion failures land here, and the throwable's message is not
                    // passed on.
                    RNcallback.onResponse(ARViewManager.getErrorResponse("CPS API failed"));
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            RNcallback.onResponse(getErrorResponse(ex.getMessage()));
        }
    }

    /**
     * Builds the shared error format: for example, getErrorResponse("CPS API failed") gives
     * {"code":400,"message":"CPS API failed"}, and a null message drops that key, leaving
     * {"code":400}.
     */
    public static String getErrorResponse(String errorMessage) {
        JSONObject errorResponse = new JSONObject();

        try {
            errorResponse.put("code", 400);
            errorResponse.put("message", errorMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return errorResponse.toString();
    }

    /**
     * Creates the CPSData folder under the app's internal files directory on first use, then
     * returns the same file every time, so each capture overwrites the last.
     */
    public static File getImageFilePath() {
        File folder = new File(reactContext.getFilesDir()+"/CPSData");
        if(!folder.exists())
            folder.mkdir();

        return( new File( folder, "CPSImage.jpg"));
    }

    /**
     * Registers onUpdate as a direct event, so JavaScript receives it through the onUpdate prop of
     * the view that sendPositionUpdate targets.
     */
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        return MapBuilder.of(
                "onUpdate",
                MapBuilder.of("registrationName", "onUpdate")
        );
    }

    /**
     * Runs on the timer thread on every tick, sends no event when getCameraPosition reports false,
     * and sends every value as a string.
     */
    private static void sendPositionUpdate() {
        try {
            if (arFragment == null) {
                Log.i("Explore", "NO AR FRAGMENT");
                return;
            }

            if (!arFragment.getCameraPosition(latestCameraPosition)) {
                return;
            }

            WritableMap responseMap = Arguments.createMap();

            responseMap.putString("position_x", String.valueOf(ARViewManager.latestCameraPosition[0]));
            responseMap.putString("position_y", String.valueOf(ARViewManager.latestCameraPosition[1]));
            responseMap.putString("position_z", String.valueOf(ARViewManager.latestCameraPosition[2]));

            // Utils returns roll, pitch and yaw in radians; for example, the identity quaternion
            // (0,0,0,1) gives rotation_x, rotation_y and rotation_z all as "0.0".
            double[] rotation = Utils.quaternionToEulerAngles(
                    ARViewManager.latestCameraPosition[3],
                    ARViewManager.latestCameraPosition[4],
                    ARViewManager.latestCameraPosition[5],
                    ARViewManager.latestCameraPosition[6]);

            responseMap.putString("rotation_x", String.valueOf(rotation[0]));
            responseMap.putString("rotation_y", String.valueOf(rotation[1]));
            responseMap.putString("rotation_z", String.valueOf(rotation[2]));

            responseMap.putString("tracking_state", String.valueOf(ARViewManager.latestCameraPosition[7]));

            FrameLayout layout = arView.get();

            if (layout != null) {
                int reactNativeViewId = layout.getId();

                // Event is sent to the layout's React tag, so it reaches only the component that
                // owns this layout.
                reactContext
                    .getJSModule(RCTEventEmitter.class)
                    .receiveEvent(reactNativeViewId, "onUpdate", responseMap);
            } else {
                // Once the layout has been collected, the timer stops itself, since no view is
                // left to receive events.
                if (sendPositionTimer != null) {
                    sendPositionTimer.cancel();
                    sendPositionTimer = null;
                }
            }
        } catch (Exception ex) {
            // Catching here keeps one failed tick from killing the Timer thread, which would end
            // all later updates.
            ex.printStackTrace();
        }
    }
}
