package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

/**
 * J10: find the parking place by GPS. After sign-in the device (Robolectric's location manager) gets a fresh GPS
 * fix at the chargers of zone 201; when the home screen opens again the app's own locator asks the service for the
 * station there (country_and_station_determine: this app always searches charging stations) and offers its chargers
 * on the home screen; picking one opens the start form for it.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkByLocationJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void theDevicesLocationProposesTheStationThere() throws Exception {
        stub = ParkingServiceStub.start(0);
        new ServiceClient(stub, "15551231001").register("1234");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        AppHost host = AppHost.start(stub.getUrl());
        SignInJobTest.signIn(host, "15551231001", "1234");
        host.idle(1000);
        assertNull(host.find("1"));

        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.7991);
        here.setLongitude(-89.6481);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        assertTrue(host.press("parkingCommand"));
        assertTrue(host.shows("1"));
        assertNotNull(host.find("2"));
        assertTrue(host.press("1"));
        assertNotNull(host.await("startForm"));
        assertEquals("201-1", AppHost.text(host.find("locationCombo")));
        assertEquals("Start charging", AppHost.text(host.find("startParkingButton")));
    }
}
