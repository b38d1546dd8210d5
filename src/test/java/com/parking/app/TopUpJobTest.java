package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/** J22: top up the account balance from a payment card (Balance, Pay, amount and card, Continue). */
@RunWith(RobolectricTestRunner.class)
public class TopUpJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void cardTopUpRaisesTheBalance() throws Exception {
        stub = ParkingServiceStub.start(0);
        AppHost[] host = new AppHost[1];
        ServiceClient client = PayJobs.signIn(stub, host, "4012888888881881");
        assertTrue(host[0].press("balanceCommand"));
        assertTrue(PayJobs.at(host[0], "fundsForm1"));
        assertEquals("$0.00*", AppHost.text(host[0].find("creditFundsValue")));
        assertTrue(host[0].press("paymentButton"));
        assertTrue(PayJobs.at(host[0], "fundsForm4"));
        assertTrue(host[0].select("paymentAmountCombo", 1));
        assertEquals("$20.00", AppHost.text(host[0].find("paymentAmountCombo")));
        assertEquals("VISA **** 1881", AppHost.text(host[0].find("paymentSourcesCombo")));
        assertTrue(host[0].press("continueButton"));
        // payment_start, then payment_check (polled after 2.5 s) finds the card payment captured
        assertTrue(PayJobs.at(host[0], "fundsForm3"));
        assertTrue(PayJobs.badge(host[0]).contains("$20.00 was added to your balance."));
        assertEquals(20.0, PayJobs.account(client).availableFunds, 0.0);
    }
}
