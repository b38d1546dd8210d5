package com.parking.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import ee.brivono.framework.mobile.android.webview.SeparateWebviewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.launcher.AppHost;
import stub.launcher.AppLauncher;
import stub.parking.ParkingServiceStub;

/**
 * J43: use the map and the route planner. The native map screen is not in the sources: the map
 * command asks the car type first (EVCarSelectForm), then opens its tab's permit screens (J31). The
 * route planner opens MapOpener's web map, the stand-in's planner page, in the app's separate web
 * view activity (request 87); its back key brings the person home, its tabs open their commands' screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MapJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void routePlannerOpensInTheWebViewAndBackLeadsHome() throws Exception {
        stub = ParkingServiceStub.start(0);
        AppHost host = SpecialJobs.signIn(stub);
        assertTrue(host.press("routePlannerCommand"));
        assertNotNull(host.await("mapShowForm"));
        ActivityController<? extends Activity> web = host.started(87);
        assertTrue(web.get() instanceof SeparateWebviewActivity);
        String url = SpecialJobs.webPage(web.get());
        assertTrue(url, url.startsWith("http://127.0.0.1:" + stub.getPort() + "/web/?page=planner"));
        AppHost.back(web.get());
        host.returned(web);
        assertNotNull(host.await("verifyForm"));

        // a tab of the web view opens its command's screen
        assertTrue(host.press("routePlannerCommand"));
        web = host.started(87);
        AppLauncher.named(web.get().getWindow().getDecorView(), "balanceCommand").performClick();
        host.returned(web);
        assertNotNull(host.await("fundsForm1"));

        assertTrue(host.press("mapCommand"));
        assertNotNull(host.await("EVCarSelectForm"));
    }
}
