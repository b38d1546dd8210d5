package us.quavemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.QueryRequest;
import ee.brivono.framework.mobile.ReminderInfo;
import ee.brivono.framework.mobile.ReplyList;
import ee.brivono.framework.mobile.ResultHandler;
import ee.brivono.framework.mobile.UpdateRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** J35: "now-remind:multiupdate" arms an alarm to AlarmReceiver, which posts the expiry reminder; boot re-arms it. */
@RunWith(RobolectricTestRunner.class)
public class ReminderChainTest {

    @Test
    public void reminderIsArmedFiredAndRearmedAfterBoot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // loading the activity class runs its registrations; its constructor publishes it as the app instance
        Robolectric.buildActivity(MobileNOWUSMainActivity.class).get();
        long now = System.currentTimeMillis();
        long remindAt = now + 30 * 60000L;
        QueryRequest reminder = new QueryRequest(null, "Ends at 11:00", remindAt, "Zone 101", now + 60 * 60000L, 1,
                false, true, true, false, "", new ReminderInfo(null, null, null, 0, null, null, null, null));
        final ReplyList[] replies = new ReplyList[1];
        UpdateRequest request = new UpdateRequest(new ResultHandler() {
            public void onReplies(ReplyList list) {
                replies[0] = list;
            }
        }, "Parking ends", "OK", "Cancel", "Open", "%s parkings", null, null, "en", null,
                new QueryRequest[] {reminder}, null);

        ConnectionManager.openConnection("now-remind:multiupdate?activeEventIds=&usingBluetooth=0").run2(request);

        // a fresh store gives the first reminder id 2
        assertEquals("2", replies[0].getReply(0).getMessage());
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(remindAt, alarm.triggerAtTime);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals("us.quavemex.notifyId2", fired.getAction());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("ongoing_reminder", shadowOf(notifications).getNotification(10).getChannelId());

        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification expiry = shadowOf(notifications).getNotification(10);
        assertEquals("expire_reminder", expiry.getChannelId());
        assertEquals("Zone 101", expiry.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // the receiver re-armed it for the end time; boot must bring back the remind time
        alarmManager.cancel(alarms.getNextScheduledAlarm().operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(remindAt, alarm.triggerAtTime);
        assertTrue(shadowOf(alarm.operation).getSavedIntent().getAction().endsWith(".notifyId2"));
    }
}
