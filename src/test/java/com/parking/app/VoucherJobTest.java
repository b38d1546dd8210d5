package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/** J23: redeem a voucher (value card) from the balance screen; a used voucher is refused and credits nothing. */
@RunWith(RobolectricTestRunner.class)
public class VoucherJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void voucherIsCreditedOnce() throws Exception {
        stub = ParkingServiceStub.start(0);
        AppHost[] host = new AppHost[1];
        ServiceClient client = PayJobs.signIn(stub, host);
        assertTrue(host[0].press("balanceCommand"));
        assertTrue(PayJobs.at(host[0], "fundsForm1"));
        assertTrue(host[0].press("topupButton"));
        assertTrue(PayJobs.at(host[0], "fundsForm2"));
        assertTrue(host[0].type("topupCodeField", "welcome10"));
        assertTrue(host[0].press("continueButton"));
        assertTrue(PayJobs.at(host[0], "fundsForm3"));
        assertTrue(PayJobs.badge(host[0]).contains("$10.00 was added to your balance."));
        assertEquals(10.0, PayJobs.account(client).availableFunds, 0.0);

        assertTrue(host[0].press("upperBackButton"));
        assertTrue(PayJobs.at(host[0], "verifyForm"));
        assertTrue(host[0].press("balanceCommand"));
        assertTrue(PayJobs.at(host[0], "fundsForm1"));
        assertEquals("$10.00*", AppHost.text(host[0].find("creditFundsValue")));
        assertTrue(host[0].press("topupButton"));
        assertTrue(PayJobs.at(host[0], "fundsForm2"));
        assertEquals("", AppHost.text(host[0].find("topupCodeField")));
        assertTrue(host[0].type("topupCodeField", "WELCOME10"));
        int dialogs = PayJobs.dialogs();
        assertTrue(host[0].press("continueButton"));
        assertEquals("Voucher WELCOME10 was already used.", PayJobs.dialog(host[0], dialogs));
        assertEquals("fundsForm2", host[0].current().bf());
        assertEquals(10.0, PayJobs.account(client).availableFunds, 0.0);

        // back home, which hid parking while the account had no credit
        assertTrue(host[0].press("upperBackButton"));
        assertTrue(PayJobs.at(host[0], "verifyForm"));
        assertTrue(host[0].shows("startZoneField"));
        assertTrue(host[0].shows("valetModeButton"));
    }
}
