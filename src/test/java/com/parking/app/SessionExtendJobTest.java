package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.b.permit.response.RedemptionResponse;

import ee.brivono.framework.mobile.model.ParkingSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/** J13: extend a running session by a duration of the zone; the end time and price move with it. */
@RunWith(RobolectricTestRunner.class)
public class SessionExtendJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void anExtensionAddsTheChosenMinutes() throws Exception {
        stub = ParkingServiceStub.start(0);
        ServiceClient client = new ServiceClient(stub, "15551231301").register("1234");
        client.call("valuecard_activate", new RedemptionResponse(), "data", "WELCOME10");
        AppHost host = AppHost.start(stub.getUrl());
        SignInJobTest.signIn(host, "15551231301", "1234");
        ParkingSession started = client.call("parking_start", new ParkingSession(), "partnerID", "SPRPARK",
                "data", "101,ABC123,15", "psrAPIOps", "account_fund,payment_start");
        assertTrue(host.press("sessionsCommand"));
        assertNotNull(host.await("stopForm"));
        assertTrue(host.shows("extendButton"));

        // the extend layout offers the zone's durations; Cancel leaves it unchanged
        assertTrue(host.press("extendButton"));
        assertTrue(host.shows("durationCombo"));
        assertTrue(host.press("cancelButton"));
        assertTrue(host.shows("stopParkButton"));
        assertEquals(started.anticipatedStopTime, client.call("parking_check", new ParkingSession(), "data",
                started.sessionID).anticipatedStopTime);

        assertTrue(host.press("extendButton"));
        assertTrue(host.shows("durationCombo"));
        assertTrue(host.select("durationCombo", 1));
        assertTrue(host.press("extendButton"));
        assertTrue(host.shows("stopParkButton"));
        host.idle(1000);
        assertTrue(AppHost.text(host.find("stopCountdownLabel")).trim().matches("44:\\d\\d"));
        ParkingSession extended = client.call("parking_check", new ParkingSession(), "data", started.sessionID);
        assertEquals(started.anticipatedStopTime + 1800, extended.anticipatedStopTime);
        assertEquals(1.80, extended.totalCharge, 1e-9);
    }
}
