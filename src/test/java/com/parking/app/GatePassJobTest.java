package com.parking.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.codename1.l.v;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J41: show a gate pass QR code. Settings turn the gate pass on and point the QR code generator
 * at the stand-in (its /qr).
 */
@RunWith(RobolectricTestRunner.class)
public class GatePassJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
        System.clearProperty("X-Parking-Use-GatePass");
        System.clearProperty("X-Parking-QRCodeGen-URL");
    }

    @Test
    public void theGatePassShowsAQrCode() throws Exception {
        stub = ParkingServiceStub.start(0);
        System.setProperty("X-Parking-Use-GatePass", "1");
        System.setProperty("X-Parking-QRCodeGen-URL", "http://127.0.0.1:" + stub.getPort() + "/qr?");
        AppHost host = SpecialJobs.signIn(stub);
        assertTrue(host.press("gatePassButton"));
        assertNotNull(host.await("gatePassForm"));
        assertNotNull(((v) host.find("qrLabel")).bx());
    }
}
