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

/**
 * J14: stop a running session and see the receipt; the minutes parked are charged at the zone's tariff, and the
 * session leaves the app's list.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionStopJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void aStopChargesTheMinutesParkedAndShowsTheReceipt() throws Exception {
        stub = ParkingServiceStub.start(0);
        ServiceClient client = new ServiceClient(stub, "15551231401").register("1234");
        client.call("valuecard_activate", new RedemptionResponse(), "data", "WELCOME10");
        AppHost host = AppHost.start(stub.getUrl());
        SignInJobTest.signIn(host, "15551231401", "1234");
        ParkingSession started = client.call("parking_start", new ParkingSession(), "partnerID", "SPRPARK",
                "data", "101,ABC123,60", "psrAPIOps", "account_fund,payment_start");
        assertTrue(host.press("sessionsCommand"));
        assertNotNull(host.await("stopForm"));
        assertTrue(host.shows("stopParkButton"));

        assertTrue(host.press("stopParkButton"));
        assertEquals("Stop the parking session?", ChangePinJobTest.dialog(host, "Confirm"));
        assertNotNull(host.await("parkingReceiptForm"));
        assertTrue(host.shows("receiptTitelLabel"));
        assertEquals("Parking stopped", AppHost.text(host.find("receiptTitelLabel")));
        assertEquals("ABC123", AppHost.text(host.find("licensePlateLabel")));
        assertEquals("Parking $0.04, fees $0.00", AppHost.text(host.find("costTextArea")));
        ParkingSession stopped = client.call("parking_check", new ParkingSession(), "data", started.sessionID);
        assertEquals(2, stopped.fetchRatingUrl());
        // stopped within the first minute: one minute at $2.40 an hour
        assertEquals(0.04, stopped.totalCharge, 1e-9);
        assertEquals(9.96, stopped.usableFunds, 1e-9);

        // the receipt's Back leads to the sessions, where the stopped one is gone
        assertTrue(host.press("upperBackButton"));
        assertNotNull(host.await("sessionsForm"));
        host.idle(2000);
        assertEquals("No active sessions", AppHost.text(host.find("formTitelText")));
    }
}
