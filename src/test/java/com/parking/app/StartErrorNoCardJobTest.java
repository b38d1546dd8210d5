package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.b.permit.response.SessionList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J26 without a card (automatic top-up required, X-Parking-TopUp-ForceAuto 2): the error screen opens the
 * card form, the card is added with automatic top-up on, and the start is retried from the start form.
 */
@RunWith(RobolectricTestRunner.class)
public class StartErrorNoCardJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void cardAddedFromTheErrorScreenStartsTheSession() throws Exception {
        stub = ParkingServiceStub.start(0);
        AppHost[] host = new AppHost[1];
        // credit too small for any start
        ServiceClient client = PayJobs.signInFunded(stub, host, "COINS50");
        assertTrue(host[0].type("startZoneField", "101"));
        assertTrue(PayJobs.at(host[0], "startForm"));
        assertTrue(host[0].type("carField", "ABC123"));
        assertTrue(host[0].press("startParkingButton"));
        assertTrue(PayJobs.at(host[0], "startErrorForm"));
        assertTrue(PayJobs.badge(host[0]).endsWith("\nPlease add a payment source."));
        // OK returns to the start form, once (it doesn't send the start again)
        assertTrue(host[0].press("okButton"));
        assertTrue(PayJobs.at(host[0], "startForm"));
        assertTrue(host[0].press("startParkingButton"));
        assertTrue(PayJobs.at(host[0], "startErrorForm"));

        assertTrue(host[0].press("cancelButton"));
        // automatic top-up is required: after the card the top-up page asks only for the amount
        assertTrue(PayJobs.payByCard(host[0]).startsWith("VISA **** 1881 was added"));
        assertTrue(PayJobs.at(host[0], "startForm"));
        assertTrue(host[0].press("startParkingButton"));
        assertTrue(PayJobs.at(host[0], "stopForm"));
        assertEquals(1, client.call("parking_list", new SessionList()).sessions.size());
        assertTrue(PayJobs.account(client).parking.paymentSources.manualSources.isEmpty());
        assertEquals(20.5, PayJobs.account(client).availableFunds, 0.0);
    }
}
