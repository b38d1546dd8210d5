package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.app.payment.RouteEntry;
import com.b.permit.response.RedemptionResponse;
import com.codename1.l.w;

import ee.brivono.framework.mobile.model.ParkingSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J12: see the running sessions: signing in with two shows their list, one of them shows its
 * countdown, and when its time is up the app's expiry check ends it with a receipt (about two
 * minutes: the check runs at the next whole minute after the end); the sessions command on the session screen
 * keeps the app answering.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionListJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void theListLeadsToACountdownThatEndsTheSession() throws Exception {
        stub = ParkingServiceStub.start(0);
        ServiceClient client = new ServiceClient(stub, "15551231201").register("1234");
        client.call("valuecard_activate", new RedemptionResponse(), "data", "WELCOME10");
        client.call("parking_start", new ParkingSession(), "partnerID", "SPRPARK",
                "data", "101,BBB222,60", "psrAPIOps", "account_fund,payment_start");
        ParkingSession shortOne = client.call("parking_start", new ParkingSession(), "partnerID", "SPRPARK",
                "data", "101,AAA111,1", "psrAPIOps", "account_fund,payment_start");
        AppHost host = AppHost.start(stub.getUrl());
        assertNotNull(host.await("splashScreen"));
        assertTrue(host.shows("splashLoginButton"));
        assertTrue(host.press("splashLoginButton"));
        assertNotNull(host.await("settingsForm"));
        assertTrue(host.type("phoneNoField", "15551231201"));
        assertTrue(host.type("pinField", "1234"));
        assertTrue(host.press("continueButton"));
        assertNotNull(host.await("sessionsForm"));
        host.idle(2000);
        w list = (w) host.find("sessionsList");
        assertEquals(2, list.x());
        int entry = "AAA111".equals(((RouteEntry) list.I().a(0)).getItem().getSession().subject) ? 0 : 1;

        assertTrue(host.select("sessionsList", entry));
        assertNotNull(host.await("stopForm"));
        assertTrue(AppHost.text(host.find("stopCountdownLabel")).trim().matches("00:\\d\\d"));
        for (int i = 0; i < 150 && !"parkingReceiptForm".equals(host.current().bf()); i++) {
            host.idle(1000);
        }
        assertEquals("parkingReceiptForm", host.current().bf());
        assertEquals("AAA111", AppHost.text(host.find("licensePlateLabel")));
        ParkingSession ended = client.call("parking_check", new ParkingSession(), "data", shortOne.sessionID);
        assertEquals(2, ended.fetchRatingUrl());
        assertEquals(0.04, ended.totalCharge, 1e-9);

        // the receipt's Back leads to the list, where only the running one is left; the sessions command on its screen
        // refreshes it in place, and the app answers after the second time
        assertTrue(host.press("upperBackButton"));
        assertNotNull(host.await("sessionsForm"));
        host.idle(2000);
        assertEquals(1, ((w) host.find("sessionsList")).x());
        assertTrue(host.select("sessionsList", 0));
        assertNotNull(host.await("stopForm"));
        assertTrue(host.press("sessionsCommand"));
        host.idle(1000);
        assertTrue(host.press("sessionsCommand"));
        host.idle(1000);
        assertTrue(host.press("sessionsCommand"));
        assertEquals("stopForm", host.current().bf());
    }
}
