package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.b.permit.response.SessionList;

import ee.brivono.framework.mobile.android.ParkingReminderCommand;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J36: act on the reminder notification (open, extend, stop). The person taps the ongoing
 * notification's content and its buttons; Android hands their intents to the running app. Stop
 * asks to confirm on the session's form, and does nothing with no session running.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
        System.clearProperty("X-Parking-End-Reminder");
    }

    @Test
    public void theNotificationOpensExtendsAndStopsTheSession() throws Exception {
        System.setProperty("X-Parking-End-Reminder", "1");
        stub = ParkingServiceStub.start(0);
        AppHost host = SpecialJobs.signIn(stub, true);
        ServiceClient client = SpecialJobs.account(stub, false);
        // a stop with no running session leaves the home screen as it is
        SpecialJobs.deliver(host, ParkingReminderCommand.buildStopIntent(host.activity().get(), host.activity().get().getClass()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("verifyForm", host.current().bf());
        ReminderJobTest.park(host);
        host.activity().pause().stop();
        host.activity().restart().start().resume();
        host.idle(2000);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification ongoing = shadowOf(notifications).getNotification(10);

        assertTrue(host.press("settingsCommand"));
        assertNotNull(host.await("adminForm"));
        SpecialJobs.deliver(host, shadowOf(ongoing.contentIntent).getSavedIntent());
        assertNotNull(host.await("stopForm"));

        assertTrue(host.press("settingsCommand"));
        assertNotNull(host.await("adminForm"));
        SpecialJobs.deliver(host, button(ongoing, "actionExtendParking"));
        assertNotNull(host.await("stopForm"));
        // the session's form asks for the extension: the duration to add and its Extend button
        for (int i = 0; i < 100 && host.find("durationCombo") == null; i++) {
            host.idle(50);
        }
        assertNotNull(host.find("durationCombo"));
        assertNotNull(host.find("extendButton"));

        SpecialJobs.deliver(host, button(ongoing, "actionStopParking"));
        assertEquals("Stop the parking session?", SpecialJobs.dismiss(host));
        assertNotNull(host.await("parkingReceiptForm"));
        assertEquals(0, client.call("parking_list", new SessionList()).sessions.size());
    }

    /** The intent of the notification's button with this action. */
    private static Intent button(Notification notification, String action) {
        for (Notification.Action button : notification.actions) {
            Intent intent = shadowOf(button.actionIntent).getSavedIntent();
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no button " + action);
    }
}
