package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.b.permit.response.PaymentResponse;

import ee.brivono.framework.mobile.model.Account2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J24: add a payment card from the home screen: the card form the service's payment methods describe
 * (account_fund, then payment_list at its URL), then the top-up page, then addSP; a card the service
 * refuses brings the card form back with the service's message. The camera card scanner is a device
 * stand-in, so the card is typed.
 */
@RunWith(RobolectricTestRunner.class)
public class AddCardJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void typedCardBecomesAPaymentSource() throws Exception {
        stub = ParkingServiceStub.start(0);
        AppHost[] host = new AppHost[1];
        ServiceClient client = PayJobs.signIn(stub, host);
        assertTrue(host[0].press("addPaymentSourceButton"));
        assertTrue(PayJobs.at(host[0], "registerCardForm"));
        assertTrue(host[0].select("cardTypeCombo", 1));
        assertEquals("Visa", AppHost.text(host[0].find("cardTypeCombo")));
        assertTrue(host[0].type("row0", "4012 8888 8888 1882"));
        // the expiry combo lists month/year for each month from January, 15 years each
        assertTrue(host[0].select("row1", 8 * 15 + 6 + 1));
        assertEquals("09/2032", AppHost.text(host[0].find("row1")));
        assertTrue(host[0].type("row2", "123"));
        assertTrue(host[0].press("continueButton"));
        assertTrue(PayJobs.at(host[0], "registerCardTopupForm"));
        assertTrue(host[0].select("row0", 2));
        int dialogs = PayJobs.dialogs();
        assertTrue(host[0].press("continueButton"));
        assertEquals("The card number is not valid.", PayJobs.dialog(host[0], dialogs));
        assertTrue(PayJobs.at(host[0], "registerCardForm"));
        assertTrue(host[0].type("row0", "4012 8888 8888 1881"));
        assertTrue(host[0].press("continueButton"));
        assertTrue(PayJobs.at(host[0], "registerCardTopupForm"));
        dialogs = PayJobs.dialogs();
        assertTrue(host[0].press("continueButton"));
        assertTrue(PayJobs.dialog(host[0], dialogs).startsWith("VISA **** 1881 was added"));
        assertTrue(PayJobs.at(host[0], "verifyForm"));
        Account2 account = PayJobs.account(client);
        assertEquals("[VISA **** 1881]", account.parking.paymentSources.getSourceNames().toString());
        // the top-up page's amount went with the card
        assertEquals("$20.00", client.call("account_fund_check", new PaymentResponse(false), "data",
                account.parking.paymentSources.getActiveSourceId(0)).defaultAmountText);
    }
}
