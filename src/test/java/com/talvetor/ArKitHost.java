/*
 * Sets up what React Native would: a Robolectric AppCompatActivity, a ReactApplicationContext
 * whose RCTEventEmitter queues every event, a resumed host, and the module, view manager and one
 * ARView from TalveTorArKitPackage. placeDevice writes Session's static device state, which every
 * host and test shares. nextEvent and callBack turn the asynchronous events and callbacks into
 * blocking calls.
 */
package com.talvetor;

import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** Plays React Native's part for the example and the tests: the activity, the contexts and a JS side. */
class ArKitHost {
    static final int WIDTH = 640;
    static final int HEIGHT = 480;
    final BlockingQueue<WritableMap> events = new LinkedBlockingQueue<>();
    final ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
    final AppCompatActivity activity = controller.get();
    final ReactApplicationContext reactContext = new ReactApplicationContext(activity.getApplicationContext());
    final ARModuleManager module;
    final ARViewManager viewManager;
    final FrameLayout view;

    ArKitHost(boolean printEvents) {
        // Resets the static device to the origin without an image, so nothing placed by an earlier
        // test leaks in.
        placeDevice(0, 0, 0, false);
        // AppCompatActivity needs an AppCompat theme before setup.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        controller.setup();
        reactContext.setJSModule(RCTEventEmitter.class, (tag, name, event) -> {
            if (printEvents) {
                System.out.println("JS got " + name + " for view " + tag + ": " + event);
            }
            events.add(event);
        });
        // Sets the current activity before the view is made; the view's ThemedReactContext hands
        // that activity on.
        reactContext.onHostResume(activity);
        TalveTorArKitPackage reactPackage = new TalveTorArKitPackage();
        // Relies on the package listing this module and this view manager first.
        module = (ARModuleManager) reactPackage.createNativeModules(reactContext).get(0);
        viewManager = (ARViewManager) reactPackage.createViewManagers(reactContext).get(0);
        view = viewManager.createViewInstance(new ThemedReactContext(reactContext, activity));
        view.setId(7);
    }

    /** The stand-in device at (x, y, z), tilted 30° about x, tracking, with or without a camera image. */
    static void placeDevice(float x, float y, float z, boolean withImage) {
        // Half of 30°: the quaternion (sin 15°, 0, 0, cos 15°) ≈ (0.2588, 0, 0, 0.9659) turns 30°
        // about x.
        float half = (float) Math.toRadians(15);
        Session.setDevice(new Pose(new float[] {x, y, z}, new float[] {(float) Math.sin(half), 0, 0, (float) Math.cos(half)}),
                TrackingState.TRACKING, new float[] {500, 510}, new float[] {320, 240},
                WIDTH, HEIGHT, withImage ? new byte[WIDTH * HEIGHT * 3 / 2] : null);
    }

    /** The first onUpdate whose tick began after this call, or null after 2 s without one. */
    WritableMap nextEvent() throws InterruptedException {
        events.clear();
        // Discards one event, which may come from a tick already under way. With no events the
        // result is null after up to 4 s.
        events.poll(2, TimeUnit.SECONDS);
        return events.poll(2, TimeUnit.SECONDS);
    }

    /** Runs a JS call and returns the arguments its callback got. */
    static Object[] callBack(Consumer<Callback> call) throws InterruptedException {
        CountDownLatch called = new CountDownLatch(1);
        AtomicReference<Object[]> arguments = new AtomicReference<>();
        // The callback may run on another thread, and the latch and AtomicReference hand its
        // arguments to the waiting test thread.
        call.accept(args -> {
            arguments.set(args);
            called.countDown();
        });
        if (!called.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("no callback");
        }
        return arguments.get();
    }

    /** Drops the view as React Native does, once. */
    void drop() {
        // A null ARViewManager.reactContext marks the view as already dropped, so a second drop,
        // as in tearDown, does nothing.
        if (ARViewManager.reactContext != null) {
            viewManager.onDropViewInstance(view);
        }
    }
}
