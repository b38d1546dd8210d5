package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import ee.brivono.framework.mobile.model.Account2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J8: accept changed terms and conditions at sign-in. The app compares the service's terms file with the
 * version accepted before; the surname NOWTERMSCONDITIONSTEST is the app's own test account, for which every
 * sign-in counts as a change (TermsHelper.refreshTermsCheck).
 */
@RunWith(RobolectricTestRunner.class)
public class TermsChangedJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void changedTermsAreAcceptedBeforeHome() throws Exception {
        stub = ParkingServiceStub.start(0);
        System.setProperty("X-Parking-TC-URL", stub.getUrl() + "?operation=file_get&data=terms_conditions_en.html");
        ServiceClient account = new ServiceClient(stub, "15551230001").register("1234");
        account.call("account_store", new Account2(), "services", "parking",
                "data", "returnData:wallet,private\nsurname:NOWTERMSCONDITIONSTEST");
        AppHost host = AppHost.start(stub.getUrl());
        assertNotNull(host.await("splashScreen"));
        assertTrue(host.shows("splashLoginButton"));
        assertTrue(host.press("splashLoginButton"));
        assertNotNull(host.await("settingsForm"));
        assertTrue(host.type("phoneNoField", "15551230001"));
        assertTrue(host.type("pinField", "1234"));
        assertTrue(host.press("continueButton"));

        assertNotNull(host.await("termsConditionsChangedForm"));
        // its terms button opens the terms page in the app's web view; back returns to the form
        assertTrue(host.press("termsConditionsButton"));
        ActivityController<? extends Activity> web = host.started(87);
        assertTrue(SpecialJobs.webPage(web.get()).contains("<h3>Terms and conditions</h3>"));
        AppHost.back(web.get());
        host.returned(web);
        assertNotNull(host.await("termsConditionsChangedForm"));
        assertTrue(host.press("continueButton"));
        assertEquals("The terms and conditions have changed. Please accept them.", ChangePinJobTest.dialog(host, "OK"));
        assertEquals("termsConditionsChangedForm", host.current().bf());
        assertTrue(host.press("agreeCheckBox"));
        assertTrue(host.press("continueButton"));
        assertNotNull(host.await("verifyForm"));
    }
}
