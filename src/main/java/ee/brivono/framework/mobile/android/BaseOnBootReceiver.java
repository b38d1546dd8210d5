/*
 * Rebuilds reminders from the same "remindersSharedPref" file BaseAlarmReceiver reads, schedules
 * an alarm for each one still running, and then shows them together. Unlike loadReminders, it also
 * requires tickerText and reads a remindStamp. It reacts to any broadcast without checking the
 * action.
 */
package ee.brivono.framework.mobile.android;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public abstract class BaseOnBootReceiver extends BroadcastReceiver {

    private Class alarmClass;
    private Class alertClass;
    private int primaryIcon;
    private int secondaryIcon;

    public BaseOnBootReceiver(Class alarmClass, Class alertClass, int iconId) {
        this(alarmClass, alertClass, iconId, iconId);
    }

    public BaseOnBootReceiver(Class alarmClass, Class alertClass, int primaryIcon, int secondaryIcon) {
        this.alarmClass = alarmClass;
        this.alertClass = alertClass;
        this.primaryIcon = primaryIcon;
        this.secondaryIcon = secondaryIcon;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences shPref = context.getSharedPreferences("remindersSharedPref", 0);
        Set<String> alarms = shPref.getAll().keySet();

        // These temporaries are overwritten for each key; the group title ends up as the last kept
        // reminder's value.
        String multipleParkingsTitle = "";
        String tempTitle = null;
        String tempDescription = null;
        boolean tempIsBike = false;
        boolean tempIsNoRestriction = true;
        String tempTickerText = null;
        long tempEndTimeStamp = 0;
        long tempRemindTimeStamp = 0;

        List<DeviceEntry> devices = new ArrayList<DeviceEntry>();

        for (String title : alarms) {
            // checking "title"+int:
            if (!title.startsWith("title") || title.length() <= "title".length()) {
                continue;
            }
            int i = 0;
            try {
                i = Integer.parseInt(title.substring("title".length()));
                tempTitle = shPref.getString("title" + i, null);
                tempIsBike = shPref.getBoolean("isBike" + i, false);
                tempIsNoRestriction = shPref.getBoolean("np" + i, true);

                tempTickerText = shPref.getString("tickerText" + i, null);
                tempDescription = shPref.getString("text" + i, null);
                boolean tempMayStop = shPref.getBoolean("mayStop" + i, false);
                    boolean tempMayExtend = shPref.getBoolean("mayExtend" + i, false);
                tempEndTimeStamp = shPref.getLong("endStamp" + i, 0);
                tempRemindTimeStamp = shPref.getLong("remindStamp" + i, 0);
                String tempMultipleParkingsTitle = shPref.getString("multipleParkingsT" + i, null);

                // Missing any of these four values skips the reminder.
                if (tempDescription == null || tempTitle == null || tempTickerText == null || tempMultipleParkingsTitle == null) {
                    continue;
                }

                Date endDate = null;
                if (tempEndTimeStamp > 0) {
                    endDate = new Date(tempEndTimeStamp);
                }

                // remindDate stays null when remindStamp is missing or 0, and is passed as the
                // first date to scheduleAlarm.
                Date remindDate = null;
                if (tempRemindTimeStamp > 0) {
                    remindDate = new Date(tempRemindTimeStamp);
                }

                // Kept when it has no end or the end lies in the future.
                if (endDate == null || endDate.after(new java.util.Date())) {
                    multipleParkingsTitle = tempMultipleParkingsTitle;
                    devices.add(new DeviceEntry(tempTitle, tempDescription, tempIsBike, tempMayStop, tempMayExtend, tempIsNoRestriction));

                    AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    ParkingReminderCommand.scheduleAlarm(alarmMgr, remindDate, endDate, ParkingReminderCommand.buildNotifyIntent(context,
                            alertClass, i));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Nothing is shown when no reminder survived.
        if (!devices.isEmpty()) {
            ParkingReminderCommand.showReminders(context, devices, multipleParkingsTitle, alarmClass, secondaryIcon, primaryIcon, shPref);
        }
    }
}
