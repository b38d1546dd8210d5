/*
 * Handles "now-remind" commands for parking reminders on Android. On a "multiupdate" command it
 * works out which reminder ids are new, kept or removed. It stores each reminder's fields in
 * shared preferences under keys ending in its id, deletes the data and alarms of stale ids, then
 * rebuilds the single ongoing notification from every active id. It sets one alarm per kept
 * reminder and answers the caller with the id assigned to each request entry. The static helpers
 * build the pending intents, alarms and notification that this flow and other callers use.
 */
package ee.brivono.framework.mobile.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.codename1.impl.android.LWUITActivity;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.QueryRequest;
import ee.brivono.framework.mobile.Reply;
import ee.brivono.framework.mobile.ReplyList;
import ee.brivono.framework.mobile.ResponseHandler;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.UpdateRequest;
import ee.brivono.framework.mobile.menu.UiUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Handles "now-remind" commands: stores parking reminders, schedules their
 * alarms and shows the ongoing reminder notification.
 */
public class ParkingReminderCommand implements Task {

    /**
     * Command URL: run2 takes the action from the part before the first "?" and the parameters
     * from the query string after it.
     */
    private String url;
    private int smallIconRes;
    private int largeIconRes;
    /**
     * Class that receives the notification and summary data through postNotifications.
     */
    private Class notificationClass;
    /**
     * Class that receives alarm broadcasts and the stop and extend actions.
     */
    private Class receiverClass;

    /**
     * Creates a protocol handler for "now-remind" with the resources each command will use; the
     * instance is not kept here, so any lasting effect comes from the ProtocolHandler constructor.
     */
    public static void schedule(Class notificationClass, Class receiverClass, int smallIconRes, int largeIconRes) {
        new ReminderCommandFactory("now-remind", notificationClass, receiverClass, smallIconRes, largeIconRes);
    }

    /**
     * Carries the icon resources and classes so that every URL opened under the protocol gets a
     * command built with the same settings.
     */
    private static class ReminderCommandFactory extends ConnectionManager.ProtocolHandler {
        private int smallIconRes;
        private int largeIconRes;
        private Class notificationClass;
        private Class receiverClass;

        public ReminderCommandFactory(String protocol, Class notificationClass, Class receiverClass, int smallIconRes, int largeIconRes) {
            super(protocol);
            this.notificationClass = notificationClass;
            this.receiverClass = receiverClass;
            this.smallIconRes = smallIconRes;
            this.largeIconRes = largeIconRes;
        }

        @Override
        public Task open(String url) {
            // Each opened URL gets its own command, passed to addLiveTask before it is returned.
            return addLiveTask(new ParkingReminderCommand(url, notificationClass, receiverClass, smallIconRes, largeIconRes));
        }

    }

    public ParkingReminderCommand(String url, Class notificationClass, Class receiverClass, int smallIconRes, int largeIconRes) {
        this.url = url;
        this.notificationClass = notificationClass;
        this.receiverClass = receiverClass;
        this.smallIconRes = smallIconRes;
        this.largeIconRes = largeIconRes;
    }

    @Override
    public Object run2(Object input) throws Exception {
        // For a URL like "now-remind:multiupdate?activeEventIds=3%3B7&usingBluetooth=1", parts[0]
        // is "now-remind:multiupdate" and the action is the token after the colon, "multiupdate".
        String parts[] = StringUtil.splitLimited(url, "?", 2);
        String action = StringUtil.splitTokens(parts[0], ":")[1];
        Hashtable params = StringUtil.parseTable(parts[1], "&", "=");
        // The activity comes from the shared cache; it supplies the preferences file and the alarm
        // service.
        LWUITActivity activity = (LWUITActivity) StringUtil.cacheGet("appClassInstance");
        if ("multiupdate".equals(action)) {
            UpdateRequest request = (UpdateRequest) input;
            boolean useMax = false;
            SharedPreferences sharedPreferences = activity.getSharedPreferences("remindersSharedPref", 0);
            Editor editor = sharedPreferences.edit();
            // The Bluetooth alias strings are written only when the request says Bluetooth is in
            // use; the stop and extend aliases below are written on every update.
            if ("1".equals((String) params.get("usingBluetooth"))) {
                editor.putString("alias_bluetoothCarDisconnectedNotification", UiUtils.localize("bluetoothCarDisconnectedNotification"));
                editor.putString("alias_bluetoothCarConnectedNotification", UiUtils.localize("bluetoothCarConnectedNotification"));
                editor.putString("alias_bluetoothCarConnectedSubtext", UiUtils.localize("bluetoothCarConnectedSubtext"));
                editor.putString("alias_bluetoothParkingStartSuggestionTitle", UiUtils.localize("bluetoothParkingStartSuggestionTitle"));
                editor.putString("alias_bluetoothParkingStartSuggestion", UiUtils.localize("bluetoothParkingStartSuggestionTitle"));
                editor.putString("alias_bluetoothParkingStartSuggestionTextWithLocation", UiUtils.localize("bluetoothParkingStartSuggestionTextWithLocation"));
                editor.putString("alias_bluetoothParkingStartSuggestionText", UiUtils.localize("bluetoothParkingStartSuggestionText"));
                editor.putString("alias_bluetoothStartParkingCommand", UiUtils.localize("bluetoothStartParkingCommand"));
                editor.putString("alias_cancel", UiUtils.localize("cancel"));
                editor.putString("alias_bluetoothStartParkingSuggestionTickerWithLocation", UiUtils.localize("bluetoothStartParkingSuggestionTickerWithLocation"));
                editor.putString("alias_bluetoothStartParkingSuggestionTicker", UiUtils.localize("bluetoothStartParkingSuggestionTicker"));
                editor.putString("alias_expireRemindDialogTitle", UiUtils.localize("expireRemindDialogTitle"));
            }
            // Localized texts are stored under "alias_" keys so they can be read from the
            // preferences without the UI layer.
            editor.putString("alias_stopCommand", UiUtils.localize("stopParkCommand") + "..");
            editor.putString("alias_extendCommand", UiUtils.localize("stopExtendCommand") + "..");
            // Both sets change during the loop: active ids become the ids shown in the
            // notification, stale ids become the ids whose data and alarm are dropped.
            Set activeEventIds = parseActiveEventIds(params);
            Set oldNotifyIds = findStaleIds(sharedPreferences, activeEventIds);
            // Highest id handed out so far; it starts at 1, so on a fresh install the first new
            // reminder gets id 2.
            int lastId = sharedPreferences.getInt("lastNotifyId", 1);
            int ids[] = new int[request.getReminders().length];
            for (int i = 0; i < request.getReminders().length; i++) {
                QueryRequest queryRequest = request.getReminders()[i];
                int notifyId = 0;
                // A removed entry carries its id in the operation field; if that does not parse,
                // the error is printed and the reply for this entry is "0".
                if (queryRequest.isRemoved()) {
                    try {
                        notifyId = Integer.parseInt(queryRequest.getOperation());
                        activeEventIds.remove(new Integer(notifyId));
                        oldNotifyIds.add(new Integer(notifyId));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    if (!queryRequest.isNew()) {
                        notifyId = (Integer.parseInt(queryRequest.getOperation()));
                    } else {
                        // Ids count up from lastId; if lastId is 0 or less, which includes the
                        // overflow past Integer.MAX_VALUE, numbering restarts at 1. With lastId 4,
                        // two new reminders get 5 and then 6.
                        if (lastId + 1 > 1) {
                            notifyId = lastId + 1;
                        } else {
                            notifyId = 1;
                        }
                    }
                    activeEventIds.add(new Integer(notifyId));
                    if (queryRequest.isNew()) {
                        lastId = notifyId;
                        useMax = true;
                    } else {
                        // A kept id is taken out of the stale set so its stored data survives even
                        // if the activeEventIds parameter left it out.
                        oldNotifyIds.remove(new Integer(notifyId));
                    }
                    // Each field is keyed by name plus id, for example "title5"; removeReminder
                    // deletes the same key list and findStaleIds finds ids through the "title"
                    // keys.
                    editor.putString("tickerText" + notifyId, queryRequest.getText());
                    editor.putString("title" + notifyId, queryRequest.getTitle());
                    editor.putString("text" + notifyId, queryRequest.getText());
                    editor.putLong("endStamp" + notifyId, queryRequest.getEndStamp());
                    editor.putLong("remindStamp" + notifyId, queryRequest.getRemindStamp());
                    editor.putString("reminderDialogTitle" + notifyId, request.getReminderDialogTitle());
                    editor.putString("cancelButton" + notifyId, request.getCancelButtonText());
                    editor.putString("openButton" + notifyId, request.getOpenButtonText());
                    editor.putString("multipleParkingsT" + notifyId, request.getMultipleParkingsText());
                    editor.putBoolean("isBike" + notifyId, queryRequest.isBike());
                    editor.putBoolean("mayStop" + notifyId, queryRequest.mayStop());
                    editor.putBoolean("mayExtend" + notifyId, queryRequest.mayExtend());
                    editor.putBoolean("np" + notifyId, queryRequest.isNp());
                }
                ids[i] = notifyId;
            }
            // The counter is persisted only when a new id was handed out in this update.
            if (useMax) {
                editor.putInt("lastNotifyId", lastId);
            }
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            Iterator it = oldNotifyIds.iterator();
            while (it.hasNext()) {
                Integer toDelete = (Integer) it.next();
                // Stale removals go into the same editor, so one commit saves the new data and the
                // deletions together.
                removeReminder(editor, toDelete.intValue(), alarmManager, activity);
            }
            // The commit must come before loadNotification, which reads the values back from the
            // preferences.
            editor.commit();
            List<DeviceEntry> entries = new ArrayList<DeviceEntry>();
            Iterator iter = activeEventIds.iterator();
            while (iter.hasNext()) {
                int id = (Integer) iter.next();
                try {
                    // An active id with no stored title or text throws in loadNotification; it is
                    // skipped so the other reminders still show.
                    entries.add(loadNotification(sharedPreferences, id));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            Iterator<DeviceEntry> it2 = entries.iterator();
            while (it2.hasNext()) {
                DeviceEntry entry = it2.next();
                entry.isBike();
            }
            // The notification is rebuilt from every active id, not only from the entries in this
            // request.
            showReminders(activity, entries, request.getMultipleParkingsText(), this.notificationClass, this.largeIconRes, this.smallIconRes, sharedPreferences);
            ReplyList replyList = new ReplyList(request.getReminders().length);
            for (int i = 0; i < request.getReminders().length; i++) {
                QueryRequest queryRequest = request.getReminders()[i];
                if (!request.getReminders()[i].isRemoved()) {
                    // The old alarm for the id is cancelled first, so a reminder whose stamps are
                    // now zero or past is left with no alarm.
                    PendingIntent alarmIntent = buildNotifyIntent(activity, this.receiverClass, ids[i]);
                    alarmManager.cancel(alarmIntent);
                    long remindStamp = queryRequest.getRemindStamp();
                    long endStamp = queryRequest.getEndStamp();
                    scheduleAlarm(alarmManager, remindStamp > 0 ? new Date(remindStamp) : null, endStamp > 0 ? new Date(endStamp) : null, alarmIntent);
                }
                // Replies keep request order and hold the id assigned to each entry, so the caller
                // can use it as the operation in later updates.
                replyList.setReply(i, new Reply("" + ids[i]));
            }
            request.getResponseHandler().onReplies(replyList);
        } else if ("require".equals(action)) {
            ((ResponseHandler) input).onReply(new Reply("ok"));
        } else {
            throw new Exception("Illegal calendar action: " + action);
        }
        return null;
    }

    /**
     * Rebuilds one reminder from the keys written in run2; missing flags default to false, but a
     * missing title or text throws a ParseException.
     */
    private DeviceEntry loadNotification(SharedPreferences sharedPreferences, int i) throws ParseException {
        String title = sharedPreferences.getString("title" + i, null);
        String text = sharedPreferences.getString("text" + i, null);
        boolean bike = sharedPreferences.getBoolean("isBike" + i, false);
        boolean mayStop = sharedPreferences.getBoolean("mayStop" + i, false);
        boolean mayExtend = sharedPreferences.getBoolean("mayExtend" + i, false);
        boolean np = sharedPreferences.getBoolean("np" + i, false);
        if (title != null && text != null) {
            return new DeviceEntry(title, text, bike, mayStop, mayExtend, np);
        } else {
            throw new ParseException("Notify data missing: " + i, 0);
        }
    }

    /**
     * Reads the ";"-separated, URL-encoded id list, so "3%3B7" becomes {3, 7}; empty tokens are
     * skipped and non-numeric ones are printed and ignored.
     */
    private Set parseActiveEventIds(Hashtable params) {
        String activeEvents = (String) params.get("activeEventIds");
        String[] eventIds = StringUtil.splitTokens(URLDecoder.decode(activeEvents), ";");
        HashSet activeEventIds = new HashSet();
        for (int i = 0; i < eventIds.length; i++) {
            if (eventIds[i].length() > 0) {
                try {
                    activeEventIds.add(new Integer(Integer.parseInt(eventIds[i])));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return activeEventIds;
    }

    /**
     * Finds stored ids by scanning for keys of the form "title" plus a suffix. If the keys are
     * "title3" and "title7" and the active set is {3}, the result is {7}. Suffixes that are not
     * numbers are printed and skipped.
     */
    private Set findStaleIds(SharedPreferences sharedPreferences, Set activeEventIds) {
        Set oldNotifyIds = new HashSet();
        Set<String> notifyDataKeys = sharedPreferences.getAll().keySet();
        Iterator<String> keyIt = notifyDataKeys.iterator();
        String dataKey = "title";
        while (keyIt.hasNext()) {
            String dataKey2 = keyIt.next();
            if (dataKey2.startsWith(dataKey)) {
                if (dataKey2.length() > dataKey.length()) {
                    try {
                        int id = Integer.parseInt(dataKey2.substring(dataKey.length()));
                        if (!activeEventIds.contains(Integer.valueOf(id))) {
                            oldNotifyIds.add(Integer.valueOf(id));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return oldNotifyIds;
    }

    /**
     * Deletes every per-id key run2 writes, except that "tickerText" is the only text key not read
     * back by loadNotification; the alarm is cancelled only when a manager is given.
     */
    private void removeReminder(Editor editor, int i, AlarmManager alarmManager, Activity activity) {
        editor.remove("tickerText" + i);
        editor.remove("title" + i);
        editor.remove("text" + i);
        editor.remove("endStamp" + i);
        editor.remove("remindStamp" + i);
        editor.remove("reminderDialogTitle" + i);
        editor.remove("cancelButton" + i);
        editor.remove("openButton" + i);
        editor.remove("multipleParkingsT" + i);
        editor.remove("isBike" + i);
        editor.remove("np" + i);
        editor.remove("mayExtend" + i);
        editor.remove("mayStop" + i);
        if (alarmManager != null) {
            // The rebuilt intent matches the one used when the alarm was set, so the cancel finds
            // the same pending intent.
            alarmManager.cancel(buildNotifyIntent(activity, this.receiverClass, i));
        }
    }

    /**
     * One entry gives its own title, text and flags; any other count, including zero, gives a
     * summary. With three entries and "%s parkings", the title is "3 parkings". The summary is
     * marked bike only if every entry is a bike.
     */
    public static NotificationData summarize(List<DeviceEntry> entries, String oneOfSeveralString) {
        NotificationData data = null;
        if (entries.size() == 1) {
            DeviceEntry entry = entries.get(0);
            data = new NotificationData(entry.getTitle(), entry.getText(), entry.isBike(), entry.mayStop(), entry.mayExtend());
        } else {
            int activeCount = entries.size();
            boolean bike = true;
            for (int i = 0; i < entries.size(); i++) {
                if (!entries.get(i).isBike()) {
                    bike = false;
                }
            }
            data = createSummaryData(oneOfSeveralString, activeCount, bike);
        }
        return data;
    }

    /**
     * All active reminders share one notification. With no entries it cancels id 10, the id used
     * by showNotification, so the last reminder's notification goes away.
     */
    public static void showReminders(Context context, List<DeviceEntry> activeEntries, String oneOfSeveralString, Class notificationClass, int largeIcon, int smallIcon, SharedPreferences sharedPreferences) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!activeEntries.isEmpty()) {
            // The check stops at the first non-bike entry, because one car is enough to make the
            // group not all-bike.
            boolean allBike = true;
            Iterator<DeviceEntry> entryIt = activeEntries.iterator();
            while (entryIt.hasNext()) {
                DeviceEntry ne = entryIt.next();
                if (!ne.isBike()) {
                    allBike = false;
                    break;
                }
            }
            postNotifications(context, notificationClass, largeIcon, smallIcon, new DeviceGroup(activeEntries, allBike, oneOfSeveralString), sharedPreferences);
        } else {
            notificationManager.cancel(10);
        }
    }

    /**
     * The reminder time is used only while it is still in the future; otherwise the alarm falls
     * back to the end time. If the reminder has passed and there is no end time, nothing is set.
     * RTC_WAKEUP uses wall-clock time and wakes the device.
     */
    public static void scheduleAlarm(AlarmManager alarmManager, Date remindStamp, Date endStamp, PendingIntent alarmIntent) {
        if (endStamp != null || remindStamp != null) {
            {
                if (remindStamp != null && remindStamp.after(new Date())) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, remindStamp.getTime(), alarmIntent);
                } else if (endStamp != null) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, endStamp.getTime(), alarmIntent);
                }
            }
        }
    }

    /**
     * The action holds the id, for example "<package>.notifyId5", so each reminder gets its own
     * pending intent even though the request code is always 10. Building it again for the same id
     * finds the same intent, which is what cancelling relies on. FLAG_UPDATE_CURRENT replaces the
     * extras of an existing one.
     */
    public static PendingIntent buildNotifyIntent(Context activity, Class receiverClass, int i) {
        Intent coming = new Intent(activity, receiverClass);
        coming.setAction(receiverClass.getPackage().getName() + ".notifyId" + i);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(activity, 10, coming, PendingIntent.FLAG_UPDATE_CURRENT);
        return alarmIntent;
    }

    /**
     * Builds an Intent for the given class that carries the "doParkingCommand"
     * intent request.
     *
     * @param activity the context of the action
     * @param receiverClass the class the Intent is addressed to
     * @return a new Intent
     */
    public static Intent buildParkingCommandIntent(Context activity, Class receiverClass) {
        Intent coming = new Intent(activity, receiverClass);
        // The extra key is the receiver's package name plus ".intentRequest"; the stop and extend
        // intents use the same key.
        String action = receiverClass.getPackage().getName() + ".intentRequest";
        coming.putExtra(action, "doParkingCommand");
        return coming;
    }

    /**
     * Every "%s" in the template is replaced by the count. The summary has empty text and no stop
     * or extend action.
     */
    private static NotificationData createSummaryData(String oneOfSeveralString, int activeCount, boolean bike) {
        String title = oneOfSeveralString;
        title = StringUtil.replaceAll(title, "%s", String.valueOf(activeCount));
        NotificationData summary = new NotificationData(title, "", bike, false, false);
        return summary;
    }

    /**
     * Hands the group and the preferences to BaseAlarmReceiver.showNotification, which builds the
     * notification.
     */
    public static void postNotifications(Context context, Class notificationClass, int largeIcon, int smallIcon, DeviceGroup entry, SharedPreferences sharedPreferences) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        BaseAlarmReceiver.showNotification(context, notificationManager, notificationClass, entry, null, largeIcon, smallIcon, null, sharedPreferences, false);
    }

    public static void showNotification(Context activity, Intent notificationIntent, int largeIcon, NotificationData summary, String ticker, String subtext, boolean useAlarm, String stopText, String extendText, Class receiverClass) {
        // Expiry alarms and the plain ongoing reminder go to separate channels; only the alarm
        // variant sets a sound.
        String channelId = useAlarm ? "expire_reminder" : "ongoing_reminder";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, channelId).setSmallIcon(largeIcon).setContentTitle(summary.getTitle()).setContentText(summary.getText());
        // The notification is posted again under the same id on every update, so alerting only
        // once keeps repeated updates silent.
        builder.setOnlyAlertOnce(true);
        if (useAlarm) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        builder.setContentIntent(PendingIntent.getActivity(activity, 0, notificationIntent, 0));
        // An action button is added only when the summary allows it and its label is non-empty;
        // summaries of several reminders never allow either action.
        if (summary.mayStop() && stopText != null && stopText.length() > 0) {
            Intent intent = buildStopIntent(activity, receiverClass);
            builder.addAction(0, stopText, PendingIntent.getActivity(activity, 0, intent, 0));
        }
        if (summary.mayExtend() && extendText != null && extendText.length() > 0) {
            Intent intent = new Intent(activity, receiverClass);
            // The distinct action keeps this pending intent apart from the stop one, even though
            // both use request code 0.
            intent.setAction("actionExtendParking");
            intent.putExtra(receiverClass.getPackage().getName() + ".intentRequest", "actionExtendParking");
            builder.addAction(0, extendText, PendingIntent.getActivity(activity, 0, intent, 0));
        }
        if (ticker != null) {
            builder.setTicker(ticker);
        }
        if (subtext != null) {
            builder.setSubText(subtext);
        }
        // The ongoing flag keeps the user from swiping the reminder away; it is removed through
        // the cancel of id 10 in showReminders.
        builder.setOngoing(true);
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 10 is shared with showReminders, so each post replaces the previous reminder
        // notification.
        notificationManager.notify(10, builder.build());
    }

    /**
     * The stop request is sent both as the intent action and as the ".intentRequest" extra.
     */
    public static Intent buildStopIntent(Context activity, Class receiverClass) {
        Intent coming = new Intent(activity, receiverClass);
        coming.setAction("actionStopParking");
        String action = receiverClass.getPackage().getName() + ".intentRequest";
        coming.putExtra(action, "actionStopParking");
        return coming;
    }

    @Override
    public void close2() throws IOException {
    }
}
