package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.b.permit.response.PaymentResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/** J25: manage payment sources from the settings: auto top-up, make a card the primary one, delete one. */
@RunWith(RobolectricTestRunner.class)
public class PaymentSourcesJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void sourcesAreEditedReorderedAndDeleted() throws Exception {
        stub = ParkingServiceStub.start(0);
        AppHost[] host = new AppHost[1];
        ServiceClient client = PayJobs.signIn(stub, host, "4012888888881881", "5555555555554444");
        String visa = PayJobs.account(client).parking.paymentSources.getActiveSourceId(0);
        assertTrue(host[0].press("settingsCommand"));
        assertTrue(PayJobs.at(host[0], "adminForm"));
        assertTrue(host[0].press("paymentMethodButton"));
        assertTrue(PayJobs.at(host[0], "paymentSourcesForm"));
        assertTrue(host[0].shows("paymentSourcesList"));

        // the second card: auto top-up on, then primary (set primary puts it first)
        assertTrue(host[0].select("paymentSourcesList", 1));
        assertTrue(PayJobs.at(host[0], "adminPaymentSourceForm"));
        assertEquals("MC **** 4444 **** 4444", AppHost.text(host[0].find("paymentSourceDesc")));
        assertTrue(host[0].press("autoTopupCheckbox"));
        host[0].idle(1500);
        assertTrue(host[0].press("setPrimaryButton"));
        assertTrue(PayJobs.at(host[0], "paymentSourcesForm"));
        assertEquals("[MC **** 4444, VISA **** 1881]",
                PayJobs.account(client).parking.paymentSources.getSourceNames().toString());
        assertTrue(PayJobs.account(client).parking.paymentSources.manualSources.containsKey(visa));
        assertEquals(1, PayJobs.account(client).parking.paymentSources.manualSources.size());

        // the Visa card, now second: delete it after the confirmation
        assertTrue(host[0].select("paymentSourcesList", 1));
        assertTrue(PayJobs.at(host[0], "adminPaymentSourceForm"));
        assertEquals("VISA **** 1881 **** 1881", AppHost.text(host[0].find("paymentSourceDesc")));
        int dialogs = PayJobs.dialogs();
        assertTrue(host[0].press("cancelButton"));
        assertEquals("Delete this payment source?", PayJobs.dialog(host[0], dialogs));
        assertTrue(PayJobs.at(host[0], "paymentSourcesForm"));
        assertEquals("[MC **** 4444]", PayJobs.account(client).parking.paymentSources.getSourceNames().toString());
    }
}
