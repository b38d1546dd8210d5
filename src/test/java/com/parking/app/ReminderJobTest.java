package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import com.b.permit.response.SessionList;

import ee.brivono.framework.mobile.api.SessionInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J35: get a reminder before a session expires. A session started in the app gets its reminder
 * when the app next refreshes its sessions (here: the person leaves the app and comes back); the
 * alarm and notifications are Robolectric's; when the alarm goes off, the reminder replaces the
 * ongoing notification.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
        System.clearProperty("X-Parking-End-Reminder");
    }

    /** Parks for an hour in zone 101 with the plate ABC123 from the home screen; the running session shows. */
    static void park(AppHost host) throws Exception {
        assertTrue(host.type("startZoneField", "101"));
        assertNotNull(host.await("startForm"));
        assertTrue(host.type("carField", "ABC123"));
        assertTrue(host.select("durationCombo", 2));
        assertTrue(host.press("startParkingButton"));
        assertNotNull(host.await("stopForm"));
    }

    @Test
    public void aStartedSessionArmsTheReminderBeforeItsEnd() throws Exception {
        System.setProperty("X-Parking-End-Reminder", "1");
        stub = ParkingServiceStub.start(0);
        AppHost host = SpecialJobs.signIn(stub, true);
        ServiceClient client = SpecialJobs.account(stub, false);
        park(host);
        host.activity().pause().stop();
        host.activity().restart().start().resume();
        host.idle(3000);

        SessionInfo session = (SessionInfo) client.call("parking_list", new SessionList()).sessions.elementAt(0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // the default lead time is 15 minutes
        assertEquals(session.anticipatedStopTime * 1000L - 15 * 60000L, alarm.triggerAtTime);
        assertEquals("us.quavemex.AlarmReceiver", shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("ongoing_reminder", shadowOf(notifications).getNotification(10).getChannelId());
        // the alarm goes off: the reminder before the end
        alarm.operation.send();
        host.idle(1000);
        assertEquals("expire_reminder", shadowOf(notifications).getNotification(10).getChannelId());
    }
}
