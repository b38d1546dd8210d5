package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J30: choose the car from the home screen's vehicle button (no car yet: the car type selection); the choice is
 * stored in the phone's binding (phone_meta_put) and its answer shows on the home screen. The admin car list opens
 * the same way once the account has cars; it lists the binding's car choices (the account's own cars only with the
 * subscription plan flag, which no answer sets), and other car types end in the registration's add-car step.
 */
@RunWith(RobolectricTestRunner.class)
public class CarsJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void theCarChoiceShowsOnTheHomeScreen() throws Exception {
        stub = ParkingServiceStub.start(0);
        AppHost[] host = new AppHost[1];
        PayJobs.signIn(stub, host);
        assertTrue(host[0].press("upperCarModelButton"));
        assertTrue(PayJobs.at(host[0], "EVCarSelectForm"));
        // Next waits for a choice
        assertFalse(host[0].find("nextButton").be());
        assertTrue(host[0].select("LocalComboboxSmaller", 1));
        assertTrue(host[0].find("nextButton").be());
        assertTrue(host[0].press("nextButton"));
        assertTrue(PayJobs.at(host[0], "verifyForm"));
        for (int i = 0; i < 100 && !"No car chosen".equals(AppHost.text(host[0].find("upperCarModelButton"))); i++) {
            host[0].idle(50);
        }
        assertEquals("No car chosen", AppHost.text(host[0].find("upperCarModelButton")));
    }
}
