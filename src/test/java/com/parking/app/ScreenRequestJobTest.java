package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ee.brivono.framework.mobile.model.ParkingSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J47: open a specific screen from outside (widget, shortcut, notification): the intent's
 * us.quavemex.intentRequest extra.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRequestJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void widgetAndReminderOpenTheRunningSessionOrHome() throws Exception {
        stub = ParkingServiceStub.start(0);
        AppHost host = SpecialJobs.signIn(stub);
        ServiceClient account = SpecialJobs.account(stub, true);
        ParkingSession session = account.call("parking_start", new ParkingSession(), "partnerID", "SPRPARK", "data", "101,ABC123,60");
        SpecialJobs.deliver(host, SpecialJobs.request("doParkingCommand"));
        assertNotNull(host.await("stopForm"));
        // the reminder's "extend" action: the session's form offers the extension
        SpecialJobs.deliver(host, SpecialJobs.request("actionExtendParking?sessionId=" + session.sessionID));
        assertTrue(host.shows("durationCombo"));
        assertEquals("stopForm", host.current().bf());
        // the widget opens the app on its home screen, and a session's entry on that session
        SpecialJobs.deliver(host, SpecialJobs.request("todayWidgetOpenApp"));
        assertNotNull(host.await("verifyForm"));
        SpecialJobs.deliver(host, SpecialJobs.request("actionViewParking?sessionId=" + session.sessionID));
        assertNotNull(host.await("stopForm"));
    }
}
