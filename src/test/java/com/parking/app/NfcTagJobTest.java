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

/**
 * J20: tap an NFC tag or open a tag link. The NFC radio is a device: the test hands the app the
 * NDEF_DISCOVERED intent Android gives it for the tag's URL.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcTagJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void aCarTagIsReadOnTheHomeScreen() throws Exception {
        stub = ParkingServiceStub.start(0);
        AppHost host = SpecialJobs.signIn(stub, true);
        SpecialJobs.deliver(host, SpecialJobs.tag("https://park.example/?c=tt=L%20ts=ABC123"));
        assertTrue(SpecialJobs.message(host, "The car number was read from the tag."));
        // read on the start form, the car number fills it
        SpecialJobs.dismiss(host);
        assertTrue(host.type("startZoneField", "101"));
        assertNotNull(host.await("startForm"));
        SpecialJobs.deliver(host, SpecialJobs.tag("https://park.example/?c=tt=L%20ts=XYZ789"));
        assertTrue(SpecialJobs.message(host, "The car number was read from the tag."));
        assertEquals("XYZ789", AppHost.text(host.find("carField")));
    }
}
