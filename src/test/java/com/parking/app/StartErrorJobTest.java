package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.b.permit.response.SessionList;

import ee.brivono.framework.mobile.api.SessionInfo;
import ee.brivono.framework.mobile.model.Account2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J26: a session that could not start for want of funds (automatic top-up required, X-Parking-TopUp-ForceAuto
 * 2): the error screen turns on automatic top-up for the card, and the retried start is topped up. The
 * calendar/notification variants need the device's permission screens (stand-ins), so they are not driven here.
 */
@RunWith(RobolectricTestRunner.class)
public class StartErrorJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void enablingAutoTopUpStartsTheSession() throws Exception {
        stub = ParkingServiceStub.start(0);
        AppHost[] host = new AppHost[1];
        ServiceClient client = PayJobs.signIn(stub, host, "4012888888881881");
        assertTrue(host[0].type("startZoneField", "101"));
        assertTrue(PayJobs.at(host[0], "startForm"));
        assertTrue(host[0].type("carField", "ABC123"));
        assertTrue(host[0].press("startParkingButton"));
        assertTrue(PayJobs.at(host[0], "startErrorForm"));
        assertTrue(PayJobs.badge(host[0]).startsWith("Parking was not started: not enough credit.\nPlease turn on automatic top-up."));
        assertEquals(0, client.call("parking_list", new SessionList()).sessions.size());

        assertTrue(host[0].press("cancelButton"));
        // the start form shows again, once; starting again is topped up from the card
        assertTrue(PayJobs.at(host[0], "startForm"));
        assertTrue(host[0].press("startParkingButton"));
        assertTrue(PayJobs.at(host[0], "stopForm"));
        SessionInfo session = (SessionInfo) client.call("parking_list", new SessionList()).sessions.elementAt(0);
        assertEquals("ABC123", session.subject);
        Account2 account = PayJobs.account(client);
        assertTrue(account.parking.paymentSources.manualSources.isEmpty());
        // the start's estimate was topped up from the card by its default amount ($20.00)
        assertEquals(20.0, account.availableFunds, 0.0);
    }
}
