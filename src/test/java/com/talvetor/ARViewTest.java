/*
 * Robolectric tests of the view side: the registered names, one ArFragment per activity, the
 * onUpdate event's contents, turning updates off, dropping the view and the host lifecycle, plus
 * the pitch Utils gives at gimbal lock. Each test gets a fresh ArKitHost whose device has no
 * camera image.
 */
package com.talvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.talvetor.ar.ArFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ARViewTest {
    private ArKitHost host;

    @Before
    public void setUp() {
        host = new ArKitHost(false);
    }

    @After
    public void tearDown() {
        host.drop();
    }

    private Fragment arFragment() {
        // Runs pending fragment transactions so the lookup sees adds and removals already made.
        shadowOf(Looper.getMainLooper()).idle();
        return host.activity.getSupportFragmentManager().findFragmentById(R.id.arFragment);
    }

    @Test
    public void packageRegistersModuleAndViewThatHostsOneArFragment() {
        assertEquals("ARModuleManager", host.module.getName());
        assertEquals("ARView", host.viewManager.getName());
        assertEquals(Collections.singletonMap("registrationName", "onUpdate"),
                host.viewManager.getExportedCustomDirectEventTypeConstants().get("onUpdate"));
        assertSame(arFragment().getView(), host.view.findViewById(R.id.arFragment));

        // A second ARView in the same activity must not add a second ArFragment.
        host.viewManager.createViewInstance(new ThemedReactContext(host.reactContext, host.activity));
        assertEquals(1, host.activity.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof ArFragment).count());
    }

    @Test
    public void onUpdateSendsPositionRotationAndTrackingState() throws Exception {
        ArKitHost.placeDevice(1, 2, 3, false);
        WritableMap event = host.nextEvent();
        assertEquals("1.0", event.getString("position_x"));
        assertEquals("2.0", event.getString("position_y"));
        assertEquals("3.0", event.getString("position_z"));
        // placeDevice tilts 30° about x, which is π/6 ≈ 0.5236 rad.
        assertEquals(0.5236, Double.parseDouble(event.getString("rotation_x")), 1e-4);
        assertEquals(0, Double.parseDouble(event.getString("rotation_y")), 1e-6);
        assertEquals(0, Double.parseDouble(event.getString("rotation_z")), 1e-6);
        // The tracking state's ordinal as a float, where 0 is TRACKING.
        assertEquals("0.0", event.getString("tracking_state"));
    }

    @Test
    public void disableUpdateStopsTheEvents() throws Exception {
        assertNotNull(host.nextEvent());
        // true turns the updates off.
        host.viewManager.setUpdateStatus(host.view, true);
        assertNull(host.nextEvent());
    }

    @Test
    public void dropStopsTheEventsAndRemovesTheFragment() throws Exception {
        host.viewManager.onDropViewInstance(host.view);
        assertNull(arFragment());
        assertNull(host.nextEvent());
    }

    @Test
    public void hostLifecycleDrivesSessionAndFragment() throws Exception {
        // A host pause keeps the fragment; destroy stops the events and resume starts them again.
        host.reactContext.onHostPause();
        assertNotNull(arFragment());
        host.reactContext.onHostDestroy();
        assertNull(host.nextEvent());
        host.reactContext.onHostResume(host.activity);
        assertNotNull(host.nextEvent());

        // Once the activity is finishing, a host pause removes the fragment.
        host.activity.finish();
        host.reactContext.onHostPause();
        assertNull(arFragment());
    }

    @Test
    public void pitchClampsToHalfPiAtGimbalLock() {
        // (0, 1, 0, 1) is a 90° turn about y once normalized, and the pitch must be exactly ±π/2
        // with no tolerance.
        assertEquals(Math.PI / 2, Utils.quaternionToEulerAngles(0, 1, 0, 1)[1], 0);
        assertEquals(-Math.PI / 2, Utils.quaternionToEulerAngles(0, -1, 0, 1)[1], 0);
    }
}
