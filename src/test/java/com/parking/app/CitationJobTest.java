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
 * J34: pay a parking citation (X-Parking-Use-Parking-Citations 1): the entry only; the app has no payment
 * path for citations, so any number is answered as not valid and the field is cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class CitationJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void citationNumberIsAnsweredAsInvalid() throws Exception {
        System.setProperty("X-Parking-Use-Parking-Citations", "1");
        stub = ParkingServiceStub.start(0);
        AppHost[] host = new AppHost[1];
        PayJobs.signIn(stub, host);
        assertTrue(host[0].press("settingsCommand"));
        assertTrue(PayJobs.at(host[0], "adminForm"));
        assertTrue(host[0].select("citationOptionsList", 0));
        assertTrue(PayJobs.at(host[0], "payCitationForm"));
        int dialogs = PayJobs.dialogs();
        assertTrue(host[0].type("citationNumberField", "A1234"));
        assertEquals("Citation A1234 was not found.", PayJobs.dialog(host[0], dialogs));
        assertEquals("", AppHost.text(host[0].find("citationNumberField")));
    }
}
