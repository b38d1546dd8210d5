package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/** J10: find the parking place by GPS. */
@RunWith(RobolectricTestRunner.class)
public class ParkByLocationJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void theDevicesLocationProposesTheZone() throws Exception {
        stub = ParkingServiceStub.start(0);
        new ServiceClient(stub, "15551231001").register("1234");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppHost host = AppHost.start(stub.getUrl());
        assertNotNull(host.await("splashScreen"));
        assertTrue(SignInJobTest.shows(host, "splashLoginButton"));
        assertTrue(host.press("splashLoginButton"));
        assertNotNull(host.await("settingsForm"));
        assertTrue(host.type("phoneNoField", "15551231001"));
        assertTrue(host.type("pinField", "1234"));
        assertTrue(host.press("continueButton"));
        host.idle(1500);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.7991);
        here.setLongitude(-89.6481);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        host.idle(6000);
        host.screen();
        System.out.println("CURRENT " + host.current().bf());
    }
}
