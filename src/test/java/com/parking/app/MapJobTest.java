package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import ee.brivono.framework.mobile.android.webview.SeparateWebviewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J43: use the map and the route planner. The native map screen is not in the sources: the map
 * command asks the car type first (EVCarSelectForm) and the map page itself ("now-map:show?") has
 * no handler. The route planner opens in the app's separate web view activity, which the test
 * plays: it is started for its result, and its back key brings the person home.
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
        ShadowActivity device = shadowOf(host.activity().get());
        ShadowActivity.IntentForResult web = null;
        for (int i = 0; i < 100 && web == null; i++) {
            host.idle(50);
            web = device.getNextStartedActivityForResult();
        }
        assertEquals(SeparateWebviewActivity.class.getName(), web.intent.getComponent().getClassName());
        assertEquals(87, web.requestCode);

        assertEquals("mapShowForm", host.current().bf());
        host.activity().pause();
        device.receiveResult(web.intent, 88, new Intent().putExtra("webFlow", 18));
        host.activity().resume();
        assertNotNull(host.await("verifyForm"));

        assertTrue(host.press("mapCommand"));
        assertNotNull(host.await("EVCarSelectForm"));
    }
}
