package com.parking.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookSdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J40: limit analytics data sharing (the privacy setting). The analytics SDK is a stand-in
 * (stubs/java/com/facebook): the test ends at the choice it was handed.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacySettingJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
        System.clearProperty("X-Parking-Facebook-App-ID");
    }

    @Test
    public void theSwitchStopsAndResumesSendingUsageData() throws Exception {
        // the privacy option is offered only to an app set up with the analytics SDK
        System.setProperty("X-Parking-Facebook-App-ID", "123456");
        stub = ParkingServiceStub.start(0);
        new ServiceClient(stub, "15551230001").register("1234");
        AppHost host = AppHost.start(stub.getUrl());
        SignInJobTest.signIn(host, "15551230001", "1234");
        assertTrue(host.press("settingsCommand"));
        assertNotNull(host.await("adminForm"));
        assertTrue(host.press("Privacy"));
        assertNotNull(host.await("privacyForm"));

        assertTrue(host.press("Usage data shared"));
        host.idle(300);
        assertTrue(FacebookSdk.getLimitEventAndDataUsage(RuntimeEnvironment.getApplication()));
        // shown again, the form reads the choice back
        assertTrue(host.press("upperBackButton"));
        assertNotNull(host.await("adminForm"));
        assertTrue(host.press("Privacy"));
        assertNotNull(host.await("privacyForm"));
        assertTrue(host.press("Usage data not shared"));
        host.idle(300);
        assertFalse(FacebookSdk.getLimitEventAndDataUsage(RuntimeEnvironment.getApplication()));
        assertTrue(com.codename1.l.n.cellText((com.codename1.l.w) host.find("optionsList"), 0).startsWith("Usage data shared"));
    }
}
