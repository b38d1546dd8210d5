package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/** J45: see app info, push messages and update notices. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void aTappedPushMessageShowsOnTheInfoForm() throws Exception {
        stub = ParkingServiceStub.start(0);
        AppHost host = SpecialJobs.signIn(stub);
        Intent push = new Intent("us.quavemex.showPushNotification");
        push.putExtra("us.quavemex.viewPushMessage", "Street cleaning on Monday");
        push.putExtra("us.quavemex.viewPushTitle", "Notice");
        // the notification is tapped while the app is open: Android pauses it, hands over the intent, resumes it
        host.activity().pause().newIntent(push).resume();
        assertNotNull(host.await("infoTextForm"));
        assertEquals("Notice", host.current().e("formTitleText"));
        assertEquals("Street cleaning on Monday", AppHost.text(host.find("infoText")));
        assertTrue(host.press("upperBackButton"));
        assertNotNull(host.await("verifyForm"));
    }
}
