package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.codename1.l.c_2;
import com.codename1.l.k;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J8: read and accept the terms and conditions while registering; the page is the service's terms file
 * (the app's X-Parking-TC-URL, which AppHost points at this test's stand-in), in the app's web view or on the terms form.
 */
@RunWith(RobolectricTestRunner.class)
public class TermsJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void theTermsAreReadAndAccepted() throws Exception {
        stub = ParkingServiceStub.start(0);
        RegisterJobTest.smsPhone();
        AppHost host = AppHost.start(stub.getUrl());
        assertNotNull(host.await("splashScreen"));
        assertTrue(host.shows("splashRegisterButton"));
        SignInJobTest.tapUntil(host, "registerForm", "splashRegisterButton", null);
        // the register form's terms button opens the terms page in the app's web view; back returns
        assertTrue(host.press("termsConditionsButton"));
        ActivityController<? extends Activity> web = host.started(87);
        String terms = SpecialJobs.webPage(web.get());
        assertTrue(terms, terms.contains("<h3>Terms and conditions</h3>"));
        AppHost.back(web.get());
        host.returned(web);
        assertNotNull(host.await("registerForm"));
        SignInJobTest.tapUntil(host, "registerTermsConditionsForm", "termsButton", null);
        SignInJobTest.tapUntil(host, "viewTermsConditionsForm", "termsConditionsButton", null);
        k content = (k) host.find("content");
        Field page = c_2.class.getDeclaredField("html");
        page.setAccessible(true);
        String shown = (String) page.get(content.b(content.by() - 1));
        assertTrue(shown, shown.contains("<h3>Terms and conditions</h3>"));
        assertTrue(shown.contains("charged per started minute"));

        SignInJobTest.tapUntil(host, "registerTermsConditionsForm", "upperBackButton", null);
        assertEquals("Do you accept the terms and conditions?", SignInJobTest.tapUntil(host, "registerForm", "acceptButton", "Accept"));
    }
}
