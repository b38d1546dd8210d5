package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.b.permit.response.RedemptionResponse;
import com.b.permit.response.SessionList;

import ee.brivono.framework.mobile.api.SessionInfo;
import ee.brivono.framework.mobile.model.ParkingSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J11: start a parking session in a zone; the start form asks for the car first, then the session
 * runs for the chosen time at the zone's tariff.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkStartJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void aStartRunsTheSessionForTheChosenTime() throws Exception {
        stub = ParkingServiceStub.start(0);
        ServiceClient client = new ServiceClient(stub, "15551231101").register("1234");
        client.call("valuecard_activate", new RedemptionResponse(), "data", "WELCOME10");
        AppHost host = AppHost.start(stub.getUrl());
        SignInJobTest.signIn(host, "15551231101", "1234");
        assertTrue(host.type("startZoneField", "101"));
        assertNotNull(host.await("startForm"));
        assertTrue(host.select("durationCombo", 2));

        assertTrue(host.press("startParkingButton"));
        assertEquals("Please fill in all fields", ChangePinJobTest.dialog(host, "OK"));
        assertEquals(0, client.call("parking_list", new SessionList()).sessions.size());

        assertTrue(host.type("carField", "abc123"));
        assertTrue(host.press("startParkingButton"));
        assertNotNull(host.await("stopForm"));
        host.idle(1000);
        assertTrue(AppHost.text(host.find("stopCountdownLabel")).trim().matches("59:\\d\\d"));
        assertEquals("$2.40", AppHost.text(host.find("infoValue2")));
        SessionInfo listed = (SessionInfo) client.call("parking_list", new SessionList()).sessions.elementAt(0);
        ParkingSession session = client.call("parking_check", new ParkingSession(), "data", listed.sessionId);
        assertEquals("ABC123", listed.subject);
        assertEquals(3600, session.anticipatedStopTime - session.startTime);
        assertEquals(2.40, session.totalCharge, 1e-9);
        assertEquals(10.00, session.usableFunds, 1e-9);
    }
}
