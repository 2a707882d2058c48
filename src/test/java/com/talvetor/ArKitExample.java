/*
 * Drives the module and view once through every call with event printing on, and prints what each
 * call returns. It asserts nothing, so it fails only on an exception or a missing callback. One
 * CpsServer serves the coordinates call, and the device is moved between steps so the events show
 * changing positions.
 */
package com.talvetor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.WritableMap;

import cps.CpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Plays React Native's part once through every call and prints what each step gives back. */
@RunWith(RobolectricTestRunner.class)
public class ArKitExample {

    @Test
    public void run() throws Exception {
        ArKitHost host = new ArKitHost(true);
        System.out.println("Registered: " + host.module.getName() + " and " + host.viewManager.getName());
        System.out.println("ARView: " + host.view + " holding "
                + host.activity.getSupportFragmentManager().findFragmentById(R.id.arFragment));
        ArKitHost.placeDevice(1, 2, 3, true);
        CpsServer server = CpsServer.start();
        // Leaves time for the printing JS side to show onUpdate events at the first position.
        Thread.sleep(1200);

        ArKitHost.placeDevice(1.5f, 2, 2.5f, true);
        System.out.println("After the device moved: " + host.nextEvent());

        WritableMap picture = (WritableMap) ArKitHost.callBack(host.module::getCPSPicture)[0];
        System.out.println("getCPSPicture: intrinsics " + picture.getString("intrinsics") + ", image of "
                + picture.getString("image").length() + " Base64 chars");

        System.out.println("getCPSCoordinates: " + Arrays.toString(
                ArKitHost.callBack(callback -> host.module.getCPSCoordinates("map-7", "front", callback))));

        host.module.emailARPicture();
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("emailARPicture: " + chooser + " with " + mail.getExtras() + "; saved "
                + ARViewManager.getImageFilePath().length() + " bytes");

        host.module.resetARSession();
        System.out.println("After resetARSession: " + host.nextEvent());

        // true turns the updates off, so the next event should be null.
        host.viewManager.setUpdateStatus(host.view, true);
        System.out.println("disableUpdate: next event " + host.nextEvent());

        host.drop();
        // Runs the pending fragment removal before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("onDropViewInstance: fragment now "
                + host.activity.getSupportFragmentManager().findFragmentById(R.id.arFragment));
        server.stop();
    }
}
