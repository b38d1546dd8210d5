package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J45: see app info, push messages and update notices. The app's own classes read the device's clock (Robolectric's,
 * which AppHost.clock moves on), as the launcher's do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.app.", "com.b.", "com.parking.", "com.selvevia.", "ee.brivono.", "us.quavemex."})
public class PushMessageJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    /**
     * The service lists an update for this app version and OS: the first sign-in only notes the time of the check;
     * a week later, at the next sign-in, the notice shows; later, a tapped push message shows on the info form.
     */
    @Test
    public void anUpdateNoticeAndATappedPushMessageShow() throws Exception {
        stub = ParkingServiceStub.start(0);
        new ServiceClient(stub, SpecialJobs.PHONE).register(SpecialJobs.PIN);
        AppHost host = AppHost.start(stub.getUrl());
        SignInJobTest.signIn(host, SpecialJobs.PHONE, SpecialJobs.PIN);
        AppHost.clock(7 * 24 * 3600000L + 60000);
        host.activity().pause().stop().destroy();
        host = AppHost.start(stub.getUrl());
        assertNotNull(host.await("settingsForm"));
        assertTrue(host.type("pinField", SpecialJobs.PIN));
        assertTrue(host.shows("oneContinueButton"));
        assertTrue(host.press("oneContinueButton"));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 400 && (shown == null || !shown.isShowing()); i++) {
            host.idle(50);
            shown = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals("Version 1.1 is out: zones now show their rates before you park.",
                String.valueOf(shadowOf(shown).getMessage()).trim());
        shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(host.await("verifyForm"));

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
