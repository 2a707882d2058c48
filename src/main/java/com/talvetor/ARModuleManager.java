/*
 * Exposes four JavaScript-callable methods on the React Native bridge, and each one forwards to a
 * static method of ARViewManager, which holds the shared AR fragment and context. The module
 * registers itself for host lifecycle events when it is built, but only onHostDestroy does
 * anything, and that is only to log. Exceptions thrown synchronously by a forwarded call are
 * caught and printed. Only getCPSCoordinates also reports such an exception to JavaScript, through
 * its callback.
 */
package com.talvetor;

import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class ARModuleManager extends ReactContextBaseJavaModule implements LifecycleEventListener {

    public static final String REACT_CLASS = "ARModuleManager";

    public ARModuleManager(ReactApplicationContext reactContext) {
        super(reactContext);
        // Registering here is what makes the host lifecycle callbacks below fire for this module.
        reactContext.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {
        Log.i("EXPLORE","Destroy");
    }

    @ReactMethod
    public void resetARSession() {
        try {
            ARViewManager.resetARSession();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @ReactMethod
    public void emailARPicture() {
        try {
            ARViewManager.emailARPicture();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @ReactMethod
    public void getCPSCoordinates(String mapId, String cameraLabel, Callback response) {
        try {
            ARViewManager.getCPSCoordinates(mapId, cameraLabel, response);
        } catch (Exception ex) {
            // Passes two arguments, a key and the error JSON string from getErrorResponse, rather
            // than a map; ARViewManager uses the same shape for its own failure paths.
            response.invoke("response", ARViewManager.getErrorResponse(ex.getMessage()));
            ex.printStackTrace();
        }
    }

    @ReactMethod
    public void getCPSPicture(Callback response) {
        try {
            ARViewManager.getCPSPicture(response);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
