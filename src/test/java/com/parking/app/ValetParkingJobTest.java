package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J18: pay for valet parking with a ticket number. The stations come from the service's
 * valet_app_config.txt (Airport Valet, zone 301: $3.00 fee and $4.00 an hour).
 */
@RunWith(RobolectricTestRunner.class)
public class ValetParkingJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    /** From the home screen: the second station, then the ticket's number; its options show. */
    private static void ticket(AppHost host, String number) throws Exception {
        assertTrue(host.shows("valetModeButton"));
        assertTrue(host.press("valetModeButton"));
        assertNotNull(host.await("valetLocationSelectForm"));
        assertTrue(host.select("locationSelectCombo", 1));
        assertNotNull(host.await("valetVerifyForm"));
        assertTrue(host.type("startZoneField", number));
        assertTrue(host.press("continueButton"));
        assertNotNull(host.await("valetStartForm"));
    }

    @Test
    public void aTicketIsPaidAtTheChosenStation() throws Exception {
        stub = ParkingServiceStub.start(0);
        AppHost host = SpecialJobs.signIn(stub, true);
        ServiceClient account = SpecialJobs.account(stub, false);
        ticket(host, "t4711");
        assertEquals("T4711", AppHost.text(host.find("ticketNumber")));
        // without a duration the options are not accepted
        assertTrue(host.press("continueButton"));
        assertTrue(SpecialJobs.message(host, "Please choose the time."));
        assertTrue(host.select("durationCombo", 1));
        assertTrue(host.select("rateCombo", 1));
        assertTrue(host.press("continueButton"));
        assertNotNull(host.await("valetConfirmForm"));
        assertEquals("T4711", AppHost.text(host.find("ticketNumber")));
        assertEquals("$7.00", AppHost.text(host.find("total")));
        assertTrue(host.press("payButton"));
        assertNotNull(host.await("parkingReceiptForm"));
        assertEquals(3.0, SpecialJobs.awaitBalance(host, account, 3.0), 1e-6);

        // the next ticket's options can be chosen again
        assertTrue(host.press("upperBackButton"));
        for (int i = 0; i < 100 && !host.press("parkingCommand"); i++) {
            host.idle(50);
        }
        assertNotNull(host.await("verifyForm"));
        ticket(host, "t4712");
        assertTrue(host.find("durationCombo").be());
        assertTrue(host.find("rateCombo").be());
    }
}
