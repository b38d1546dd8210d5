package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J19: scan a QR code. The camera is a device: the app asks for it, the test answers as the platform does, and the
 * device hands the decoded text to the app's scanner (the now-cam task) as its decoder does; from there the app's own
 * code runs.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanQrCodeJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void aZoneSignOpensTheStartFormOfItsZone() throws Exception {
        stub = ParkingServiceStub.start(0);
        AppHost.camera();
        AppHost host = SpecialJobs.signIn(stub, true);
        // the location asked for at sign-in is refused; the camera asked for next is allowed
        assertEquals("android.permission.ACCESS_FINE_LOCATION",
                org.robolectric.Shadows.shadowOf(host.activity().get()).getLastRequestedPermission().requestedPermissions[0]);
        host.answerPermissions(false);
        assertTrue(host.press("qrCodeButton"));
        host.idle(300);
        host.answerPermissions(true);
        // a code without anything the app processes is rejected
        scan(host, "hello");
        assertTrue(SpecialJobs.message(host, "Invalid QR code"));
        SpecialJobs.dismiss(host);
        assertNotNull(host.await("verifyForm"));
        assertTrue(host.press("qrCodeButton"));
        scan(host, "https://park.example/?i=101&NOWBARCODE=101");
        assertNotNull(host.await("startForm"));
        assertEquals("Main Street", AppHost.text(host.find("locationCombo")));
    }

    /** The scanner's decoder found this text. */
    static void scan(AppHost host, String text) throws Exception {
        for (int i = 0; i < 200 && !host.scan(text); i++) {
            host.idle(50);
        }
        host.idle(500);
    }
}
