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
 * J46: local tips ("sightseeing") for the parking place. The partner's tips for Main Street come
 * from the service's file inf_SPRPARK_MainStreet.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class SightseeingJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void theSessionOffersTheTipsOfItsPlace() throws Exception {
        stub = ParkingServiceStub.start(0);
        AppHost host = SpecialJobs.signIn(stub);
        SpecialJobs.account(stub, true);
        assertTrue(host.type("startZoneField", "101"));
        assertNotNull(host.await("startForm"));
        assertTrue(host.type("carField", "abc123"));
        assertTrue(host.press("startParkingButton"));
        assertNotNull(host.await("stopForm"));
        assertTrue(host.shows("sightseeingButton"));
        assertTrue(host.press("sightseeingButton"));
        assertNotNull(host.await("messageBox"));
        assertEquals("Springfield visitor center", AppHost.text(host.find("sigthseeingItem")));
    }
}
