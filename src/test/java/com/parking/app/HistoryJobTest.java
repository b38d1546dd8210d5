package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.b.permit.response.RedemptionResponse;
import com.codename1.l.n;
import com.codename1.l.w;

import ee.brivono.framework.mobile.model.ParkingSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/** J33: view parking history and reports. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void todaysSessionAndTopUpAreListedAndOpen() throws Exception {
        stub = ParkingServiceStub.start(0);
        ServiceClient app = new ServiceClient(stub, "15551230001").register("1234");
        // a voucher and a session parked and stopped today, as the app would send them
        app.call("valuecard_activate", new RedemptionResponse(), "data", "WELCOME10");
        ParkingSession started = app.call("parking_start", new ParkingSession(), "partnerID", "SPRPARK",
                "data", "101,ABC123,60", "psrAPIOps", "account_fund,payment_start");
        app.call("parking_stop", new ParkingSession(), "data", started.sessionID);

        AppHost host = AppHost.start(stub.getUrl());
        SignInJobTest.signIn(host, "15551230001", "1234");
        assertTrue(host.press("settingsCommand"));
        assertNotNull(host.await("adminForm"));
        assertTrue(host.press("My history"));
        assertNotNull(host.await("historyForm"));
        host.idle(500);
        // the summary of today: the session's cost and the voucher
        w rows = (w) host.find("reportList");
        assertEquals(2, rows.x());
        String summary = n.cellText(rows, 0) + "\n" + n.cellText(rows, 1);
        assertTrue(summary.contains("/ -$0.04 / 101 Main Street, ABC123"));
        assertTrue(summary.contains("/ $10.00"));

        // the parking report lists the session alone
        assertTrue(host.select("reportTypeCombo", 1));
        host.idle(1000);
        rows = (w) host.find("reportList");
        assertEquals(1, rows.x());
        assertTrue(n.cellText(rows, 0).endsWith("$0.04 / Main Street / 101, ABC123"));
        assertTrue(host.select("reportList", 0));
        assertNotNull(host.await("historyItemViewForm"));
        assertEquals("Main Street / 101, ABC123", AppHost.text(host.find("infoText")));
    }
}
