/*
 * Robolectric tests of ARModuleTest's target, ARModuleManager, through its JS-callable methods:
 * resetting the session, getCPSPicture, getCPSCoordinates against a local CpsServer, and
 * emailARPicture. setUp places the device at (1, 2, 3) with a camera image, so each test starts
 * tracked with a 640 by 480 picture, and tearDown drops the view. Calls go through
 * ArKitHost.callBack, which blocks until the module's callback runs.
 */
package com.talvetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.facebook.react.bridge.WritableMap;

import cps.CpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ARModuleTest {
    /**
     * Left unclosed on purpose: getCPSPicture's intrinsics end with a plain brace, while the CPS
     * report and the mail text add the zero distortion terms. The numbers match placeDevice.
     */
    private static final String INTRINSICS = "{\"cx\":320,\"cy\":240,\"fx\":500,\"fy\":510";
    private static final String DISTORTION = ",\"radialDistortion\":[0],\"tangentialDistortion\":[0]}";
    private ArKitHost host;

    @Before
    public void setUp() {
        host = new ArKitHost(false);
        ArKitHost.placeDevice(1, 2, 3, true);
    }

    @After
    public void tearDown() {
        host.drop();
    }

    private String coordinates(String mapId) throws Exception {
        Object[] args = ArKitHost.callBack(callback -> host.module.getCPSCoordinates(mapId, "front", callback));
        // The coordinates answer arrives as the response entry of the callback's first argument.
        return ((WritableMap) args[0]).getString("response");
    }

    private byte[] picture() throws Exception {
        WritableMap picture = (WritableMap) ArKitHost.callBack(host.module::getCPSPicture)[0];
        assertEquals(INTRINSICS + "}", picture.getString("intrinsics"));
        return Base64.decode(picture.getString("image"), Base64.DEFAULT);
    }

    @Test
    public void resetARSessionStartsThePositionAgainAtZero() throws Exception {
        // The device stays at (1, 2, 3), yet the first event after the reset must read 0, so
        // positions count from the new session.
        host.module.resetARSession();
        WritableMap event = host.nextEvent();
        assertEquals("0.0", event.getString("position_x"));
        assertEquals("0.0", event.getString("position_y"));
        assertEquals("0.0", event.getString("position_z"));
    }

    @Test
    public void getCPSPictureGivesIntrinsicsAndTheJpegOrNullWithoutView() throws Exception {
        assertEquals(ArKitHost.HEIGHT, ImageIO.read(new ByteArrayInputStream(picture())).getHeight());

        host.drop();
        // With the view dropped there is no frame, and the callback gets one null argument.
        assertArrayEquals(new Object[] {null}, ArKitHost.callBack(host.module::getCPSPicture));
    }

    @Test
    public void getCPSCoordinatesPassesTheServerAnswerThrough() throws Exception {
        CpsServer server = CpsServer.start();
        try {
            JSONObject report = new JSONObject(coordinates("map-7"));
            assertEquals("map-7", report.getString("mapId"));
            assertEquals("front", report.getString("cameraLabel"));
            assertEquals(INTRINSICS + DISTORTION, report.getJSONObject("intrinsics").toString());
            // The server must have seen as many image bytes as getCPSPicture's JPEG has.
            assertEquals(picture().length, report.getInt("imageBytes"));

            // An empty map id must end in the Localization error response.
            assertEquals(ARViewManager.getErrorResponse("Localization error"), coordinates(""));
        } finally {
            server.stop();
        }
    }

    @Test
    public void getCPSCoordinatesReportsFailures() throws Exception {
        // No server is running here, so the upload itself fails.
        assertEquals(ARViewManager.getErrorResponse("CPS API failed"), coordinates("map-7"));

        ArKitHost.placeDevice(1, 2, 3, false);
        // Without a camera image the callback gets two arguments, the key and a 400 JSON string,
        // rather than a map.
        assertArrayEquals(new Object[] {"response", "{\"code\":400,\"message\":\"Failed to get image data.\"}"},
                ArKitHost.callBack(callback -> host.module.getCPSCoordinates("map-7", "front", callback)));
        assertEquals("{\"code\":400}", ARViewManager.getErrorResponse(null));
    }

    @Test
    public void emailARPictureSavesTheJpegAndOpensAMailChooser() throws Exception {
        host.module.emailARPicture();
        // The started activity is a chooser, and the mail intent sits in its EXTRA_INTENT.
        Intent mail = shadowOf(host.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File saved = new File(host.activity.getFilesDir(), "CPSData/CPSImage.jpg");
        assertEquals(ArKitHost.WIDTH, ImageIO.read(saved).getWidth());
        assertEquals(Uri.parse("content://com.talvetor/cps_data/CPSImage.jpg"), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Explore CPS Details", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(INTRINSICS + DISTORTION, mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
