package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J46: local tips ("sightseeing") for the parking place. The partner's tips for Main Street come
 * from the service's file inf_SPRPARK_MainStreet.txt, its splash image and pages from the service's files too.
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
        AppHost host = SpecialJobs.signIn(stub, true);
        assertTrue(host.type("startZoneField", "101"));
        assertNotNull(host.await("startForm"));
        assertTrue(host.type("carField", "abc123"));
        assertTrue(host.press("startParkingButton"));
        assertNotNull(host.await("stopForm"));
        assertTrue(host.shows("sightseeingButton"));
        assertTrue(host.press("sightseeingButton"));
        assertNotNull(host.await("messageBox"));
        assertEquals("Springfield visitor center", AppHost.text(host.find("sigthseeingItem")));
        File splash = new File(RuntimeEnvironment.getApplication().getFilesDir(), "splash_SPRPARK_MainStreet_splash320px.png");
        for (int i = 0; i < 100 && !splash.exists(); i++) {
            host.idle(50);
        }
        assertTrue(splash.length() > 0);
        // a tip's page opens in the browser, from the stand-in whatever its port
        assertTrue(host.press("Old State Capitol"));
        Intent opened = null;
        for (int i = 0; i < 100 && (opened == null || !Intent.ACTION_VIEW.equals(opened.getAction())); i++) {
            host.idle(50);
            opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertTrue(opened.getDataString(), opened.getDataString().startsWith(stub.getUrl()));
        String page = new String(new URL(opened.getDataString()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page.contains("<h1>Old State Capitol</h1>"));
    }
}
