package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.b.permit.response.RedemptionResponse;

import ee.brivono.framework.mobile.model.ParkingSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J16: confirm a session that waits for the driver's approval (zone 103 asks for it): one found at
 * sign-in is confirmed and runs at the zone's price; one found later is declined and costs nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionConfirmJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void aConfirmedSessionRunsAndADeclinedOneIsCancelled() throws Exception {
        stub = ParkingServiceStub.start(0);
        ServiceClient client = new ServiceClient(stub, "15551231601").register("1234");
        client.call("valuecard_activate", new RedemptionResponse(), "data", "SPRING25");
        ParkingSession waiting = client.call("parking_start", new ParkingSession(), "partnerID", "SPRPARK",
                "data", "103,ABC123,60", "psrAPIOps", "account_fund,payment_start,ask_pay_confirm");
        AppHost host = AppHost.start(stub.getUrl());
        assertNotNull(host.await("splashScreen"));
        assertTrue(host.shows("splashLoginButton"));
        assertTrue(host.press("splashLoginButton"));
        assertNotNull(host.await("settingsForm"));
        assertTrue(host.type("phoneNoField", "15551231601"));
        assertTrue(host.type("pinField", "1234"));
        assertTrue(host.press("continueButton"));
        assertNotNull(host.await("sessionConfirmForm"));
        assertTrue(ChangePinJobTest.dialog(host, "OK").endsWith("Expected cost $6.00"));
        assertNotNull(host.await("stopForm"));
        ParkingSession confirmed = client.call("parking_check", new ParkingSession(), "data", waiting.sessionID);
        assertEquals(1, confirmed.fetchRatingUrl());
        assertEquals(6.00, confirmed.totalCharge, 1e-9);

        // the list the stop form keeps up to date brings the next one
        ParkingSession second = client.call("parking_start", new ParkingSession(), "partnerID", "SPRPARK",
                "data", "103,XYZ789,180", "psrAPIOps", "account_fund,payment_start,ask_pay_confirm");
        assertNotNull(host.await("sessionConfirmForm"));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 100 && (shown == null || !shown.isShowing()); i++) {
            host.idle(50);
            shown = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertTrue(String.valueOf(shadowOf(shown).getMessage()).endsWith("Expected cost $18.00"));
        shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(host.await("stopForm"));
        ParkingSession declined = client.call("parking_check", new ParkingSession(), "data", second.sessionID);
        assertEquals(2, declined.fetchRatingUrl());
        assertEquals(0.0, declined.totalCharge, 1e-9);
    }
}
