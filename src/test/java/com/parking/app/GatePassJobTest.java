package com.parking.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.codename1.l.v;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J41: show a gate pass QR code. A setting turns the gate pass on; the app's QR code generator
 * setting names the stand-in's /qr, which AppHost points at this test's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GatePassJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
        System.clearProperty("X-Parking-Use-GatePass");
    }

    @Test
    public void theGatePassShowsAQrCode() throws Exception {
        stub = ParkingServiceStub.start(0);
        AppHost host = SpecialJobs.signIn(stub, true);
        // without the setting home has no gate pass
        assertTrue(host.shows("startZoneField"));
        assertNull(host.find("gatePassButton"));
        System.setProperty("X-Parking-Use-GatePass", "1");
        assertTrue(host.press("settingsCommand"));
        assertNotNull(host.await("adminForm"));
        assertTrue(host.press("parkingCommand"));
        assertNotNull(host.await("verifyForm"));
        assertTrue(host.press("gatePassButton"));
        assertNotNull(host.await("gatePassForm"));
        assertNotNull(((v) host.find("qrLabel")).bx());
    }
}
