package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J29: change the subscription package from the settings (offered with X-Parking-Web-Registration 6); the
 * packages come from the app configuration, the choice is stored with account_store classID.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageChangeJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void chosenPackageIsStored() throws Exception {
        System.setProperty("X-Parking-Web-Registration", "6");
        stub = ParkingServiceStub.start(0);
        AppHost[] host = new AppHost[1];
        ServiceClient client = PayJobs.signIn(stub, host);
        assertTrue(host[0].press("settingsCommand"));
        assertTrue(PayJobs.at(host[0], "adminForm"));
        assertTrue(host[0].press("Change package"));
        assertTrue(PayJobs.at(host[0], "packageChangeForm"));
        int dialogs = PayJobs.dialogs();
        assertTrue(host[0].press("Plus / Lower rates for a monthly fee."));
        assertEquals("Your package was changed.", PayJobs.dialog(host[0], dialogs));
        assertEquals("PLUS", PayJobs.account(client).classID);
        // the change done, the app goes home
        assertTrue(PayJobs.at(host[0], "verifyForm"));
    }
}
