package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;

import com.google.a.l;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.android.BarcodeScanner;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J19: scan a QR code. The camera is a device: the test grants it and hands the decoded text to
 * the app's scanner (the now-cam task) as its decoder does; from there the app's own code runs.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanQrCodeJobTest {
    private ParkingServiceStub stub;

    @Before
    public void camera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.FLASHLIGHT);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void aZoneSignOpensTheStartFormOfItsZone() throws Exception {
        stub = ParkingServiceStub.start(0);
        AppHost host = SpecialJobs.signIn(stub, true);
        // a code without anything the app processes is rejected
        assertTrue(host.press("qrCodeButton"));
        scan(host, "hello");
        assertTrue(SpecialJobs.message(host, "Invalid QR code"));
        SpecialJobs.dismiss(host);
        assertNotNull(host.await("verifyForm"));
        assertTrue(host.press("qrCodeButton"));
        scan(host, "https://park.example/?i=101&NOWBARCODE=101");
        assertNotNull(host.await("startForm"));
        assertEquals("Main Street", AppHost.text(host.find("locationCombo")));
    }

    /** The scanner's decoder found this text (what com.google.a.a.a.b_2 hands the scan screen). */
    static void scan(AppHost host, String text) throws Exception {
        host.idle(500);
        Field pending = ConnectionManager.class.getDeclaredField("pendingTasks");
        pending.setAccessible(true);
        for (Object task : (Vector) pending.get(null)) {
            if (task instanceof BarcodeScanner) {
                ((BarcodeScanner) task).a(new l(text), null);
            }
        }
        host.idle(500);
    }
}
