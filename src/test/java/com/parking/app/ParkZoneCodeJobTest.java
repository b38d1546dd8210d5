package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.b.permit.response.RedemptionResponse;
import com.codename1.l.h_2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/** J9: choose where to park by typing a zone code; a code the service doesn't know is refused. */
@RunWith(RobolectricTestRunner.class)
public class ParkZoneCodeJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void aZoneCodeOpensTheStartFormWithTheZonesDurations() throws Exception {
        stub = ParkingServiceStub.start(0);
        new ServiceClient(stub, "15551230901").register("1234")
                .call("valuecard_activate", new RedemptionResponse(), "data", "COINS50");
        AppHost host = AppHost.start(stub.getUrl());
        SignInJobTest.signIn(host, "15551230901", "1234");

        assertTrue(host.type("startZoneField", "999"));
        assertEquals("This zone code is not known.", ChangePinJobTest.dialog(host, "OK"));
        assertEquals("verifyForm", host.current().bf());
        assertEquals("", AppHost.text(host.find("startZoneField")));

        assertTrue(host.type("startZoneField", "101"));
        assertNotNull(host.await("startForm"));
        assertEquals("Main Street", AppHost.text(host.find("locationCombo")));
        h_2 durations = (h_2) host.find("durationCombo");
        assertEquals(5, durations.x());
        assertEquals("15 minutes", AppHost.text(durations));

        // a pay-by-space zone asks for the space number
        assertTrue(host.press("upperBackButton"));
        assertNotNull(host.await("verifyForm"));
        assertTrue(host.type("startZoneField", "102"));
        assertTrue(host.shows("spaceField"));
        assertEquals("Market Square", AppHost.text(host.find("locationCombo")));
    }
}
