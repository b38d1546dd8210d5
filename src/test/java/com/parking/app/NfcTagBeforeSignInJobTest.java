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

/** J20: a tag read while nobody is signed in (or after signing out) is kept and handled once the user has signed in. */
@RunWith(RobolectricTestRunner.class)
public class NfcTagBeforeSignInJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void aTagReadBeforeSignInIsHandledAfterIt() throws Exception {
        stub = ParkingServiceStub.start(0);
        new ServiceClient(stub, SpecialJobs.PHONE).register(SpecialJobs.PIN);
        AppHost host = AppHost.start(stub.getUrl());
        assertNotNull(host.await("splashScreen"));
        assertTrue(host.shows("splashLoginButton"));
        SpecialJobs.deliver(host, SpecialJobs.tag("https://park.example/?c=tt=L%20ts=ABC123"));
        assertTrue(host.press("splashLoginButton"));
        assertNotNull(host.await("settingsForm"));
        assertTrue(host.type("phoneNoField", SpecialJobs.PHONE));
        assertTrue(host.type("pinField", SpecialJobs.PIN));
        assertTrue(host.press("continueButton"));
        assertTrue(SpecialJobs.message(host, "The car number was read from the tag."));
        // the same after signing out
        SpecialJobs.dismiss(host);
        assertTrue(host.press("settingsCommand"));
        assertNotNull(host.await("adminForm"));
        assertTrue(host.press("logOutButton"));
        assertNotNull(host.await("settingsForm"));
        SpecialJobs.deliver(host, SpecialJobs.tag("https://park.example/?c=tt=L%20ts=XYZ789"));
        assertTrue(host.type("pinField", SpecialJobs.PIN));
        assertTrue(host.press("oneContinueButton"));
        assertNotNull(host.await("verifyForm"));
        assertTrue(SpecialJobs.message(host, "The car number was read from the tag."));
    }
}
