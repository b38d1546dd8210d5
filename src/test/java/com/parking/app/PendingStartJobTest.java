package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.b.permit.response.RedemptionResponse;
import com.b.permit.response.SessionList;

import ee.brivono.framework.mobile.api.SessionInfo;
import ee.brivono.framework.mobile.model.ParkingSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J15: handle a pending start. Zone 103 leaves a start waiting for the driver's payment confirmation: the app
 * shows pendingForm, then asks to confirm the expected cost. Cancel drops the waiting start (nothing runs, nothing
 * is charged); trying again and confirming starts the session. An extension in zone 102 stays pending for 90 s,
 * so the app's check after 60 s offers to try again or to wait some more; trying again once it is confirmed
 * shows the session's form.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingStartJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void aPendingStartIsCancelledThenRetriedAndConfirmed() throws Exception {
        stub = ParkingServiceStub.start(0);
        ServiceClient client = new ServiceClient(stub, "15551231501").register("1234");
        client.call("valuecard_activate", new RedemptionResponse(), "data", "SPRING25");
        AppHost host = AppHost.start(stub.getUrl());
        SignInJobTest.signIn(host, "15551231501", "1234");
        assertTrue(host.type("startZoneField", "103"));
        assertTrue(PayJobs.at(host, "startForm"));
        assertTrue(host.type("carField", "abc123"));

        AlertDialog confirm = start(host);
        assertTrue(String.valueOf(shadowOf(confirm).getMessage()).endsWith("Expected cost $6.00"));
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle(1000);
        assertEquals("startForm", host.current().bf());
        assertEquals(0, client.call("parking_list", new SessionList()).sessions.size());

        start(host).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(host.await("stopForm"));
        SessionInfo listed = (SessionInfo) client.call("parking_list", new SessionList()).sessions.elementAt(0);
        ParkingSession session = client.call("parking_check", new ParkingSession(), "data", listed.sessionId);
        assertEquals(1, session.fetchRatingUrl());
        assertEquals(6.00, session.totalCharge, 1e-9);

        // zone 102's operator confirms an extension only after 90 s: after 60 s the app offers to try again or wait
        for (int i = 0; i < 100 && !host.press("parkingCommand"); i++) {
            host.idle(50);
        }
        assertTrue(host.shows("startZoneField"));
        assertTrue(host.type("startZoneField", "102"));
        assertTrue(PayJobs.at(host, "startForm"));
        assertTrue(host.type("spaceField", "17"));
        assertTrue(host.press("startParkingButton"));
        assertNotNull(host.await("stopForm"));
        assertTrue(host.shows("extendButton"));
        assertTrue(host.press("extendButton"));
        assertTrue(host.shows("durationCombo"));
        assertTrue(host.select("durationCombo", 0));
        assertTrue(host.press("extendButton"));
        for (int i = 0; i < 120 && host.find("waitSomeMoreButton") == null; i++) {
            host.idle(1000);
        }
        assertNotNull(host.find("tryAgainButton"));
        assertNotNull(host.find("waitSomeMoreButton"));
        // once the operator has confirmed (the service lists the session again), trying again shows it with its buttons
        for (int i = 0; i < 60 && client.call("parking_list", new SessionList()).sessions.size() < 2; i++) {
            host.idle(1000);
        }
        assertTrue(host.press("tryAgainButton"));
        assertTrue(host.shows("stopParkButton"));
    }

    /** Presses start on the start form; returns the confirmation the waiting start brings up. */
    private static AlertDialog start(AppHost host) throws InterruptedException {
        int before = PayJobs.dialogs();
        assertTrue(host.press("startParkingButton"));
        for (int i = 0; i < 400 && PayJobs.dialogs() <= before; i++) {
            host.idle(50);
        }
        return (AlertDialog) ShadowDialog.getShownDialogs().get(before);
    }
}
