/*
 * Turns parking reminders stored under numbered keys in shared preferences into a status
 * notification, a vibration, a rescheduled alarm and, below Android O, an alert activity. Each
 * reminder i is spread over keys such as "title"+i, "text"+i and "endStamp"+i, and loadReminders
 * gathers the ones that have not yet expired into a DeviceGroup. onReceive handles actions built
 * from the subclass package plus ".notifyId" and an id. It then cancels notification 10 when
 * nothing remains, re-notifies and reschedules for that id, or falls back to
 * ParkingReminderCommand.showReminders for the whole group.
 */
package ee.brivono.framework.mobile.android;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public abstract class BaseAlarmReceiver extends BroadcastReceiver {

	/**
	 * alarmClass is the target of the parking command intents built for the notification;
	 * alertClass is the activity launched by startAlertActivity.
	 */
	private Class alarmClass;
	private Class alertClass;
	/**
	 * onReceive passes secondaryIcon as the "could be stopped" icon and primaryIcon as the "could
	 * not be stopped" one, so secondaryIcon shows when the group is enabled.
	 */
	private int primaryIcon;
	private int secondaryIcon;

	/**
	 * With a single icon both states use the same resource, so the notification icon never changes
	 * with the group's state.
	 */
	public BaseAlarmReceiver(Class alarmClass, Class alertClass, int iconId) {
		this(alarmClass, alertClass, iconId, iconId);
	}

	public BaseAlarmReceiver(Class alarmClass, Class alertClass, int primaryIcon,
			int secondaryIcon) {
		this.alarmClass = alarmClass;
		this.alertClass = alertClass;
		this.primaryIcon = primaryIcon;
		this.secondaryIcon = secondaryIcon;
	}

	/**
	 * A reminder is kept only if its title, text and multipleParkingsT values all exist, and its
	 * endStamp is missing, 0 or in the future. For example, title3/text3/multipleParkingsT3 with a
	 * past endStamp3 is dropped.
	 */
	public static DeviceGroup loadReminders(SharedPreferences shPref) {
		Set<String> alarms = shPref.getAll().keySet();
		List<DeviceEntry> devices = new ArrayList<DeviceEntry>();

		// The group title ends up as the multipleParkingsT of the last kept reminder in key
		// iteration order, or "" if none is kept; allBikes stays true for an empty list.
		String multipleParkingsTitle = "";
		boolean allBikes = true;
		for (String title : alarms) {
			// checking "title"+int:
			if (!title.startsWith("title")
					|| title.length() <= "title".length()) {
				continue;
			}

			try {
				int i = Integer
						.parseInt(title.substring("title".length()));
				String t = shPref.getString("title" + i, null);
				String d = shPref.getString("text" + i, null);
				long endStamp = shPref.getLong("endStamp" + i, 0);
				String mt = shPref.getString("multipleParkingsT" + i, null);
				boolean isBike = shPref.getBoolean("isBike" + i, false);
				boolean mayStop = shPref.getBoolean("mayStop" + i, false);
				boolean mayExtend = shPref.getBoolean("mayExtend" + i, false);
				// np defaults to true when absent, unlike the other flags, which default to false.
				boolean np = shPref.getBoolean("np" + i, true);
				if (d != null && t != null && mt != null) {
					Date endDate = null;
					if (endStamp > 0) {
						endDate = new Date(endStamp);
					}

					if (endDate == null || endDate.after(new Date())) {
						multipleParkingsTitle = mt;
						devices.add(new DeviceEntry(t, d, isBike, mayStop,
								mayExtend, np));
						if (!isBike) {
							allBikes = false;
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				continue;
			}
		}
		return new DeviceGroup(devices, allBikes, multipleParkingsTitle);
	}

	public static void showNotification(final Context context,
			NotificationManager notifyManager,
			Class alarmClass, DeviceGroup devices, String tickerText,
			int couldBeStoppedRid, int couldBeNotStoppedRid, SharedPreferences shPref,
			boolean vibrate) {
	    // Delegates with a null extra.
	    showNotification(context, notifyManager, alarmClass, devices, tickerText, couldBeStoppedRid, couldBeNotStoppedRid, null, shPref, vibrate);
	}
	public static void showNotification(final Context context,
			NotificationManager notifyManager,
			Class alarmClass, DeviceGroup devices, String tickerText,
			int couldBeStoppedRid, int couldBeNotStoppedRid, String extra,
			SharedPreferences shPref, boolean vibrate) {
		Intent intent = ParkingReminderCommand.buildParkingCommandIntent(context, alarmClass);

		// The icon depends on devices.isEnabled(), and the body is the summary of the devices
		// under the group title. The stop and extend aliases come from preferences and default to
		// "".
		ParkingReminderCommand.showNotification(
				context,
				intent,
				devices.isEnabled() ? couldBeStoppedRid : couldBeNotStoppedRid,
				ParkingReminderCommand.summarize(devices.getDevices(),
						devices.getTitle()), tickerText, extra, vibrate, shPref.getString("alias_stopCommand", ""), 
						shPref.getString("alias_extendCommand", ""), alarmClass);

		if (vibrate) {
			Vibrator v = (Vibrator) context
					.getSystemService(Context.VIBRATOR_SERVICE);
			// In Android's off/on pattern this starts at once, gives two 300 ms pulses separated
			// by 200 ms, and ends with a 200 ms pause; -1 plays it once.
			long[] pattern = {0, 300, 200, 300, 200};
			v.vibrate(pattern, -1);
		}
	}

	@Override
	public void onReceive(final Context context, Intent intent) {

		String act = intent.getAction();

		// The prefix comes from the runtime subclass's package, so alarm intents must use the same
		// form; "<package>.notifyId7" yields id 7, and ids of 0 or below are ignored.
		String pck = this.getClass().getPackage().getName() + ".notifyId";
		if (act.startsWith(pck)) {
			int id = Integer.parseInt(act.substring(pck.length()));
			if (id > 0) {
				SharedPreferences shPref = context.getSharedPreferences(
						"remindersSharedPref", Context.MODE_PRIVATE);
				
				DeviceGroup deviceGroup = loadReminders(shPref);
				
				NotificationManager notifyManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
			    // With no unexpired reminder left, notification 10 is removed;
			    // BaseRemoveNotificationActivity cancels the same id.
			    if (deviceGroup.getDevices().isEmpty()) {
                    notifyManager.cancel(10);
			    } else {
    				String t = shPref.getString("title" + id, null);
    				String d = shPref.getString("text" + id, null);
    				String tickerText = shPref.getString("tickerText" + id, null);
    				long endStamp = shPref.getLong("endStamp" + id, 0);
    				String rDT = shPref.getString("reminderDialogTitle"+id, null);
    				String cB = shPref.getString("cancelButton"+id, null);
    				String oB = shPref.getString("openButton"+id, null);
    				
    				// All seven values must exist and endStamp must be positive; otherwise, or
    				// when the end is already past, control falls through to showReminders.
    				if (d != null && t != null && tickerText != null
    						&& endStamp > 0 && oB != null && cB != null && rDT != null) {
    					Date endDate = new Date(endStamp);
    					if (endDate.after(new Date())) {
    						showNotification(context, notifyManager,
    								alarmClass, deviceGroup,
    							    tickerText, secondaryIcon, primaryIcon,
    								shPref, true);
    	
    						AlarmManager alarmMgr = (AlarmManager) context
    								.getSystemService(Context.ALARM_SERVICE);
    						// Schedules this same receiver class and id again for the end date,
    						// with no remind date.
    						ParkingReminderCommand.scheduleAlarm(alarmMgr, null, endDate,
    								ParkingReminderCommand.buildNotifyIntent(context,
    										BaseAlarmReceiver.this.getClass(), id));
    						// From Android O onward only the notification is shown, with no alert
    						// activity.
    						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        						startAlertActivity(context, alertClass, d, rDT, cB, oB, false);
    						}
    						// Returning here skips the showReminders fallback below.
    						return;
    					}
    				}
    				
    				ParkingReminderCommand.showReminders(context, deviceGroup.getDevices(), deviceGroup.getTitle(), 
    				        alarmClass, secondaryIcon, primaryIcon, shPref);
                }
			}
		}
	}

	/**
	 * Extras are keyed by alertClass's package plus ".", matching the prefix BaseAlertActivity
	 * reads from its own package. NEW_TASK is needed because a receiver context has no activity
	 * task.
	 */
	public static void startAlertActivity(Context context, Class alertClass, CharSequence d, 
			String rDT, String cB, String oB, boolean isStop) {
		Intent alertIntent = new Intent(context, alertClass);
		String pck = alertClass.getPackage().getName() + ".";
		alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		alertIntent.putExtra(pck + "text", d);
		alertIntent.putExtra(pck + "reminderDialogTitle", rDT);
		alertIntent.putExtra(pck + "cancelButton", cB);
		alertIntent.putExtra(pck + "openButton", oB);
		alertIntent.putExtra(pck + "isStop", isStop);
		context.startActivity(alertIntent);
	}
	
}
