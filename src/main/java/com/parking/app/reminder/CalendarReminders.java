/*
 * Keeps parking-end reminders as calendar events, driven through "now-remind:" connections. Two
 * config strings hold the state, each written as "key|value&" pairs: "calendarIds" is looked up by
 * session ID and gives the calendar event ID, and "calendarEventTimes" gives each event ID's end
 * time in milliseconds. computeReminderState decides whether a session should have an event, and
 * collectReminderChange turns that into SessionReminder entries. syncReminders sends every entry
 * in one multiupdate request and, once replies arrive, rewrites both tables before calling the
 * CalendarSyncCallback. The public entry points hop onto the form thread through
 * app.runOnFormThread before reading or writing this state.
 */
package com.parking.app.reminder;

import com.app.payment.QueryMark;
import com.app.payment.SessionEntry;
import com.app.payment.ValueListener;
import com.app.payment.PairListener;
import com.parking.app.ParkingController;
import com.codename1.l.h_2;
import com.codename1.l.r;
import com.codename1.l.w;
import com.codename1.l.b.a_2;
import com.codename1.l.b.b_2;

import ee.brivono.framework.mobile.ItemList;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.ReminderInfo;
import ee.brivono.framework.mobile.ResponseHandler;
import ee.brivono.framework.mobile.ResultHandler;
import ee.brivono.framework.mobile.QueryRequest;
import ee.brivono.framework.mobile.UpdateRequest;
import ee.brivono.framework.mobile.Reply;
import ee.brivono.framework.mobile.ReplyList;
import ee.brivono.framework.mobile.Dispatcher;
import ee.brivono.framework.mobile.Token;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.menu.ComboboxOpener;
import ee.brivono.framework.mobile.model.Account2;
import ee.brivono.framework.mobile.model.ComboItem;
import ee.brivono.framework.mobile.model.ParkingInfo;
import ee.brivono.framework.mobile.model.ParkingRecord;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.model.ParkingZoneParser;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CalendarReminders {

    /**
     * Controller that supplies config storage, resolved strings, form-thread scheduling and the
     * reminder-time calculation used by every method here.
     */
    private ParkingController app;
    /**
     * When true, enforcement sessions get no computed reminder: buildEventInfo passes a zero
     * reminder time and zero stop time, and computeReminderState wants an event for them whenever
     * the minutes are positive.
     */
    private boolean bluetoothMode;

    public CalendarReminders(ParkingController parent, boolean bluetoothMode) {
        this.app = parent;
        this.bluetoothMode = bluetoothMode;
    }

    /**
     * Zero or negative minutes give the "optionNone" text. Otherwise the minutes go in brackets
     * with the unit, using the singular key only for exactly 1, so 5 gives "(5 " plus
     * resolve("formatM") plus ")". The flag is false in both cases.
     */
    public NamedFlag formatMinutes(int minutes) {
        return minutes <= 0 ? new NamedFlag(app.resolve("optionNone"), false)
                : new NamedFlag("(" + minutes + " " + app.resolve(minutes == 1 ? "formatMsingular" : "formatM") + ")", false);
    }

    /**
     * Gives one of three answers: FALSE or TRUE directly, or null when calendarSync is supplied
     * and the answer will later come to listener. The checks run in order, and the first one that
     * fails gives FALSE: a non-temporary action, the reminder enabled, minutes above zero, a
     * positive period, and a reminder time that can be computed.
     */
    public static Boolean resolveReminderState(final ParkingController pc,
                                               Account2 parkingOptions,
                                               ParkingZoneParser parkingAction,
                                               r parentForm,
                                               MobileApp baseController,
                                               CalendarReminders calendarSync,
                                               final ValueListener listener) throws Exception {

        // Temporary parking actions never get a reminder, so this check comes before any config is
        // read.
        if (!parkingAction.isNotTemporary()) {
            return Boolean.FALSE;
        }

        boolean newState;
        // Under option 2, only the configured minutes matter. The enabled flag, the selected
        // duration and the reminder-time calculation are all skipped.
        if (pc.isEndReminderOption2()) {
            newState = pc.getCalendarRemindMinutes() > 0;
        } else {
            boolean calEnabled = pc.isEndReminderEnabled();
            if (!calEnabled) {
                newState = false;
            } else {
                int remindMinutes = pc.getCalendarRemindMinutes();
                if (remindMinutes <= 0) {
                    newState = false;
                } else {
                    // The period is in seconds. It starts from the account's auto-stop period, and
                    // when the action offers durations, the value of the selected "durationCombo"
                    // item is read as minutes: "90" gives 5400 seconds. A missing, empty or
                    // non-numeric value keeps the default.
                    int period = parkingOptions.autoStopPeriod;
                    if (parkingAction.durations.hasDurations()) {
                        ComboItem selectedItem = (ComboItem) baseController.findComboBox("durationCombo", parentForm).H();
                        if (selectedItem != null) {
                            String selectedVal = selectedItem.getValue();
                            if (selectedVal != null && selectedVal.length() > 0) {
                                try {
                                    period = Integer.parseInt(selectedVal) * 60;
                                } catch (NumberFormatException nfe) {
                                    // keep the default period
                                }
                            }
                        }
                    }
                    if (period <= 0) {
                        newState = false;
                    } else {
                        // The expected end is now plus the period in milliseconds, so 5400 seconds
                        // gives now plus 5,400,000. The same moment is passed as both start and
                        // state time.
                        QueryMark reminderResult = pc.computeReminderTime(
                                (System.currentTimeMillis() + (period * 1000)),
                                System.currentTimeMillis(), System.currentTimeMillis(), remindMinutes);

                        // A null result means no reminder time fits before the end, so no reminder
                        // is offered.
                        if (reminderResult == null) {
                            newState = false;
                        } else if (calendarSync != null) {
                            calendarSync.requireReminder(new ResponseHandler() {
                                public void onReply(Reply response) {
                                    listener.onValueChanged(true);
                                }
                            });
                            // Async case
                            return null;
                        } else {
                            newState = true;
                        }
                    }
                }
            }
        }

        return new Boolean(newState);
    }

    /**
     * Writes each entry as "key|value&". For example, {"e1"=5000} is stored as "e1|5000&". The
     * order follows the Hashtable enumeration, and an empty table stores an empty string.
     * getEventTimes reads this format back.
     */
    private void saveEventTimes(Hashtable eventTimes) {
        StringBuffer result = new StringBuffer();
        Enumeration ks = eventTimes.keys();
        while (ks.hasMoreElements()) {
            String k = (String) ks.nextElement();
            result.append(k + "|" + eventTimes.get(k) + "&");
        }
        app.saveConfig("calendarEventTimes", result.toString());
    }

    /**
     * Stores the session-to-event table under "calendarIds" in the same "key|value&" form, which
     * getCalendarIds parses back.
     */
    private void saveCalendarIds(Hashtable eventTimes) {
        StringBuffer result = new StringBuffer();
        Enumeration ks = eventTimes.keys();
        while (ks.hasMoreElements()) {
            String k = (String) ks.nextElement();
            result.append(k + "|" + eventTimes.get(k) + "&");
        }
        app.saveConfig("calendarIds", result.toString());
    }

    /**
     * Gathers everything one calendar event needs for a record. The stop time is the session's
     * seconds times 1000, so 3600 becomes 3,600,000 ms. The reminder comes from
     * computeReminderTime using the configured minutes. When it is null, the reminder timestamp is
     * 0 and minutesBefore falls back to the configured minutes. The currently enabled entries and
     * their joined calendar IDs go along with the event.
     */
    private com.parking.app.reminder.ParkingSession buildEventInfo(ParkingRecord r2) {
        ParkingSession thisSess = r2.getSession();
        final int remindMinutes = app.getCalendarRemindMinutes();
        Integer anticipatedStopTime = new Integer(thisSess.getStopTime());

        String eventName = app.formatCarStatus(thisSess);
        long startTime = thisSess.getStartTime();
        String carStatus = StringUtil.identity(thisSess.getSubject());
        QueryMark reminder;
        long stopTime;
        // Bluetooth enforcement sessions get no reminder and a zero stop time, and the same
        // condition is passed as the last flag of the result.
        if (bluetoothMode && thisSess.isEnforcement()) {
            reminder = null;
            stopTime = 0;
        } else {
            // Multiplying by 1000L keeps the result in long arithmetic, so large second counts do
            // not wrap as an int would.
            stopTime = (anticipatedStopTime.intValue() * 1000L);
            reminder = app.computeReminderTime(stopTime,
                    startTime, r2.getState(), remindMinutes);
        }
        String expiresText = app.getExpiresText(thisSess);
        // Each "%s" in the expires text is replaced by the session subject, passed through
        // StringUtil.identity.
        String subject = StringUtil.replaceAll(expiresText, "%s", carStatus);

        Vector prevEnabled = app.getEnabledEntries();
        String prevEventIds = joinCalendarIds(prevEnabled);

        Account2 pmOptions = app.getAccountStore();
        String locationDescription = app.getLocationNumberDesc(thisSess);

        ParkingInfo valid = r2.getInfo();
        // The anticipated stop-time text is split in two with leftPart and rightPart. The duration
        // text is empty when the record has no ParkingInfo.
        ReminderInfo reminderInfo = new ReminderInfo(StringUtil.leftPart(thisSess.anticipatedStopTimeText),
                StringUtil.rightPart(thisSess.anticipatedStopTimeText),
                (valid != null ? valid.getDurationText() : ""),
                remindMinutes, expiresText,
                locationDescription,
                app.getExpiresPrefix(thisSess),
                thisSess.zoneID);

        // When a reminder was computed, its own count is used, which may differ from the
        // configured minutes.
        int minutesBefore = reminder != null ? reminder.getCount() : remindMinutes;

        return new com.parking.app.reminder.ParkingSession(thisSess.sessionID, reminder != null ? reminder.getTimestamp() : 0, stopTime, prevEnabled, subject, eventName,
                minutesBefore, prevEventIds, thisSess.isBike(), thisSess.isStopAllowed(pmOptions), thisSess.isExtendAllowed(pmOptions),
                thisSess.isFixedSession(), bluetoothMode && thisSess.isEnforcement(), reminderInfo);
    }

    /**
     * Each element is looked up in the stored calendarIds table, and elements with no stored event
     * are skipped. Every found ID is followed by ";". For example, [s1, s2] where only s1 has
     * event e1 gives "e1;". An empty vector gives "".
     */
    public String joinCalendarIds(Vector prevEventIds) {
        Hashtable calAccessIds = getCalendarIds();
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < prevEventIds.size(); i++) {
            String eventId = (String) calAccessIds.get(prevEventIds.elementAt(i));
            if (eventId != null) {
                out.append(eventId + ";");
            }
        }
        return out.toString();
    }

    /**
     * Every element is appended followed by ";", including the last one, so [s1, s2] gives
     * "s1;s2;".
     */
    public String joinEventIds(Vector prevEventIds) {
        StringBuffer sessionIds = new StringBuffer();
        for (int i = 0; i < prevEventIds.size(); i++) {
            sessionIds.append(prevEventIds.elementAt(i));
            sessionIds.append(";");
        }
        return sessionIds.toString();
    }

    /**
     * Runs on the form thread. It opens "now-remind:require?" and runs it with a Dispatcher that
     * wraps the handler and the extend-command token. On any exception, the handler is still
     * called, with Reply(0, "err: ..."), so the caller gets an answer on the failure path too.
     */
    public void requireReminder(final ResponseHandler handler) {
        app.runOnFormThread(new Runnable() {
            public void run() {
                Task calTask;
                try {
                    calTask = ConnectionManager.openConnection("now-remind:require?");
                    Reply bindResult = (Reply) calTask.run2(new Dispatcher(handler, buildExtendCommand(app)));
                } catch (Exception e) {
                    System.out.println("calendar require Exception " + e);
                    e.printStackTrace();
                    handler.onReply(new Reply(0, "err: " + e));
                }
            }
        });
    }

    /**
     * Sends a multiupdate with a single blank QueryRequest. If opening or running the connection
     * throws, the handler still gets a one-slot ReplyList whose reply has code 1 and the error
     * text.
     */
    private void updateMultiple(final ResultHandler handler) {
        UpdateRequest r;
        try {
            Task dstTask = ConnectionManager.openConnection("now-remind:multiupdate?");
            QueryRequest[] dialogs = new QueryRequest[1];
            QueryRequest dialog1 = new QueryRequest();
            dialogs[0] = dialog1;
            r = new UpdateRequest(handler, CalendarReminders.buildExtendCommand(app), dialogs);
            dstTask.run2(r);
        } catch (Exception e) {
            ReplyList replies = new ReplyList(1);
            replies.setReply(0, new Reply(1, "error: " + e));
            handler.onReplies(replies);
        }
    }

    /**
     * Does nothing while the entry is flagged. A selected entry triggers the update path.
     * Otherwise the minutes menu is built once, cached in reminderMenus[0], set to the current
     * minutes and laid out in optionsForm at optionIndex.
     */
    public void showReminderDialog(final SessionEntry entry,
                                   final h_2[] reminderMenus,
                                   final boolean hideDisableActivation,
                                   final w optionsForm,
                                   int optionIndex) {
        // The flag is set together with the "pleaseWaitTitle" subtitle just before a request
        // starts, so repeated taps are ignored until the flag is cleared.
        if (entry.isFlagged()) {
            return;
        }
        if (entry.isSelected()) {
            entry.setSubtitleAndFlag(app.resolve("pleaseWaitTitle"), true);
            updateMultiple(new ResultHandler() {
                public void onReplies(final ReplyList replies) {
                    app.runOnFormThread(new Runnable() {
                        public void run() {
                            // On success, after runWhenReady with 3, the current reminder minutes
                            // are applied to the admin options. On failure, the subtitle is kept,
                            // the flag is cleared so the entry can be tapped again, and start
                            // error 4 is shown.
                            if (replies.getReply(0).isSuccess()) {
                                app.runWhenReady(new Runnable() {
                                    public void run() {
                                        app.runOnFormThread(new Runnable() {
                                            public void run() {
                                                int remindMinutes = app.getCalendarRemindMinutes();
                                                app.applyAdminOptions(remindMinutes);
                                            }
                                        });
                                    }
                                }, 3);
                            } else {
                                entry.setSubtitleAndFlag(entry.getSubtitle(), false);
                                app.showStartError(4);
                            }
                        }
                    });
                }
            });
        } else {
            // Building the menu only when the cache slot is empty means the action listener is
            // attached once, even when the dialog is shown many times.
            h_2 reminderMenu = reminderMenus[0];
            if (reminderMenu == null) {
                reminderMenu = new h_2();
                ItemList items = new ItemList();
                items.addItem(0, app.resolve("optionNone"));
                // Each item's id is its minute count, with 0 for none, so the selected id can be
                // used directly as the reminder minutes.
                final int[] optionMinuteValues = {1, 5, 10, 15, 30};
                for (int i = 0; i < optionMinuteValues.length; i++) {
                    int mins = optionMinuteValues[i];
                    // The minute text goes into "%s" of the option label, using the singular unit
                    // key only for 1, so 5 gives "5 " plus the resolved "formatM".
                    String label = StringUtil.replaceAll(app.resolve("minutesBeforeOption"), "%s", "" + mins + " " + app.resolve(mins == 1 ? "formatMsingular" : "formatM"));
                    items.addItem(mins, label);
                }
                reminderMenu.a(items);
                final h_2 reminderMenu2 = reminderMenu;
                UiUtils.setActionListener(reminderMenu, new b_2() {
                    public void a(a_2 e) {
                        app.runOnFormThread(new Runnable() {
                            public void run() {
                                int remindMinutes = ((ItemList) reminderMenu2.I()).getCurrentId();
                                // Choosing none while hideDisableActivation is set is refused
                                // while bluetooth monitoring is active. Any exception, from the
                                // connection or the cast, is only logged, and the change then goes
                                // ahead.
                                if (hideDisableActivation && remindMinutes <= 0) {
                                    try {
                                        Task bluetooth2Task = ConnectionManager.openConnection("now-bluetooth:isMonitoringActive");
                                        Boolean isMonitoringActive;
                                        Object bcMgr = StringUtil.cacheGet("appClassInstance");
                                        isMonitoringActive = (Boolean) bluetooth2Task.run2(bcMgr);
                                        if (isMonitoringActive.booleanValue()) {
                                            app.showInfoMessage(
                                                    app.resolve("bluetoothErrorExpirationReminderDisableDenied"),
                                                    false);

                                            return; // Don't allow 0 if automatic end session is running
                                        }
                                    } catch (Exception ex) {
                                        ParkingController.logError("isMonitoringActive", ex);
                                    }
                                }
                                // The entry is marked busy before the task runs, matching the
                                // check at the top of this method.
                                entry.setSubtitleAndFlag(app.resolve("pleaseWaitTitle"), true);
                                optionsForm.aD();
                                // The task is built with the chosen minutes. When it completes,
                                // its runnable applies those same minutes to the admin options.
                                app.runTask(app.createCalendarReminderCallback(remindMinutes, new Runnable() {
                                    public void run() {
                                        app.applyAdminOptions(remindMinutes);
                                    }
                                }, 3));
                            }
                        });
                    }
                });
                // Attaches the hint under "comboDialogKey". The menu is then cached so later calls
                // reuse it.
                reminderMenu.b("comboDialogKey", app.resolve("hint_adminForm_calendarReminderCombo"));
                reminderMenus[0] = reminderMenu;
            }

            ((ItemList) reminderMenu.I()).setCurrentId(
                    app.getCalendarRemindMinutes());
            // The menu is set to the currently stored minutes before layout, so it always opens on
            // the saved choice.
            ComboboxOpener.layoutCombobox(reminderMenu, optionsForm, optionIndex);
        }
    }

    /**
     * The resolved "stopExtendCommand" text followed by "..". buildExtendCommand wraps it in a
     * Token for the remind requests.
     */
    public static String extendCommandLabel(ParkingController pc) {
        return pc.resolve("stopExtendCommand") + "..";
    }

    public static Token buildExtendCommand(ParkingController pc) {
        return new Token(extendCommandLabel(pc));
    }

    /**
     * Answers 3 when there is no plain-active session. Otherwise it syncs just this record with
     * request code 4. If exactly one key was added, the answer is 1. Otherwise, if exactly one
     * deletion was listed, it is 3, and if neither, it is 2. Any exception while starting the sync
     * also gives 3.
     */
    private void addEventReminder(ParkingRecord pr, boolean syncOnly, Placeholder calendarAccess,
                                  boolean useBluetooth, final IntCallback callback) {

        ParkingSession session = null;
        if (pr != null) {
            session = pr.getSession();
        }

        if ((session == null) || (!session.isPlainActive())) {
            callback.onCountChanged(3);
        } else {
            try {
                Vector entries = new Vector();
                entries.addElement(pr);
                CalendarSyncCallback cb = new CalendarSyncCallback() {
                    public void onSyncResult(String[] addedEventIds,
                                             String[] deletedEventIds,
                                             String[] failedEventIds) {
                        callback.onCountChanged(addedEventIds.length == 1 ?
                                1 :
                                deletedEventIds.length == 1 ? 3 : 2);
                    }
                };
                syncReminders(entries, false,
                        new Hashtable(), cb, 4);
            } catch (Exception e) {
                System.out.println("calendar add Exception " + e);
                e.printStackTrace();
                callback.onCountChanged(3);
            }
        }
    }

    /**
     * Public entry point. It always passes true for useBluetooth and a new Placeholder.
     */
    public void addReminder(ParkingRecord pr, boolean syncOnly,
                            final IntCallback callback) {
        applyReminder(pr, syncOnly, new Placeholder(), true, callback);
    }

    /**
     * Runs on the form thread and answers through callback with a code. The code is 3 by default
     * and 2 when a large time-zone offset blocks a new event for an active session. The existing
     * stored event and the addNew decision pick one of four paths: resync, remove, add, or answer
     * directly.
     */
    private void applyReminder(final ParkingRecord pr,
                               final boolean syncOnly,
                               final Placeholder calendarAccess,
                               final boolean useBluetooth,
                               final IntCallback callback) {
        app.runOnFormThread(new Runnable() {
            public void run() {
                ParkingSession session;
                if (pr == null) {
                    session = null;
                } else {
                    session = pr.getSession();
                }

                int reminderResult = 3;
                try {
                    StatusInfo cereal = computeReminderState(pr, app.getCalendarRemindMinutes());
                    String oldReminder = cereal.getLabel();
                    boolean addNew = cereal.isEnabled();

                    if ((session != null) && session.isPlainActive()) {
                        // With a large time-zone offset, an active session gets no new event. If
                        // one is already stored, it is removed and the callback receives 2.
                        if (app.isTimeZoneOffsetLarge()) {
                            addNew = false;
                            reminderResult = 2;
                        }
                    }

                    // If an event is already stored and is still wanted, it is resynced, which
                    // updates it in place. If it is no longer wanted, it is removed, and
                    // reminderResult is reported after the removal finishes.
                    if (oldReminder != null) {
                        if (addNew) {
                            Vector entries = new Vector();
                            entries.addElement(pr);
                            CalendarSyncCallback cb = new CalendarSyncCallback() {
                                public void onSyncResult(String[] addedEventIds,
                                                         String[] deletedEventIds,
                                                         String[] failedEventIds) {
                                    if (addedEventIds.length == 1) {
                                        callback.onCountChanged(1);
                                    } else if (deletedEventIds.length == 1) {
                                        callback.onCountChanged(3);
                                    } else {
                                        callback.onCountChanged(2);
                                    }
                                }
                            };
                            syncReminders(entries, false,
                                    new Hashtable(), cb, 4);
                        } else {
                            final int result = reminderResult;
                            removeParkingReminder(oldReminder, session.sessionID, useBluetooth, new Runnable() {
                                public void run() {
                                    callback.onCountChanged(result);
                                }
                            });
                        }
                    } else if (addNew) {
                        addEventReminder(pr, syncOnly, calendarAccess,
                                useBluetooth, new IntCallback() {
                                    public void onCountChanged(int count) {
                                        callback.onCountChanged(count);
                                    }
                                });
                    } else {
                        callback.onCountChanged(reminderResult);
                    }
                } catch (Exception ex) {
                    System.out.println("config read exception " + ex);
                    ex.printStackTrace();
                    callback.onCountChanged(reminderResult);
                }
            }
        });
    }

    /**
     * Returns the stored event ID for the session, or null, together with whether an event should
     * exist. A null record gives (false, null). Zero minutes always gives false: the earlier
     * branch leaves anyQueryReminder false, and the later one needs minutes above zero.
     */
    private StatusInfo computeReminderState(ParkingRecord pr,
                                            int remindMinutes) {
        if (pr == null) {
            /* Void session */
            return new StatusInfo(false, null);
        }
        ParkingSession session = pr.getSession();
        String oldReminder = getCalendarId(session);
        boolean addNew = false;
        if ((session != null) && (session.isPlainActive())) {
            // For example, anticipatedStopTime 3600 and 60 extra seconds give 3,660,000 ms.
            long anticipatedStopTimeMs = (session.anticipatedStopTime * 1000L) + (app.getValetDelay() * 1000);
            boolean bluetoothEnforced;
            boolean anyQueryReminder;

            if (remindMinutes > 0) {
                if (bluetoothMode && session.isEnforcement()) {
                    bluetoothEnforced = true;
                    anyQueryReminder = true;
                } else if (app.computeReminderTime(anticipatedStopTimeMs, session.getStartTime(), pr.getState(), remindMinutes) == null) {
                    bluetoothEnforced = false;
                    anyQueryReminder = false;
                } else {
                    bluetoothEnforced = false;
                    anyQueryReminder = true;
                }
            } else {
                bluetoothEnforced = false;
                anyQueryReminder = false;
            }

            // When option 2 is on or an event is already stored, only positive minutes and a
            // future end count, and computeReminderTime's result is not consulted. Example: stored
            // event, 10 minutes, end an hour ahead gives true. In the other case, the answer
            // follows anyQueryReminder, which is true for bluetooth enforcement or for a
            // computable reminder time.
            if (!bluetoothEnforced && (app.isEndReminderOption2() || (oldReminder != null))) {
                if ((remindMinutes > 0) && (anticipatedStopTimeMs > System.currentTimeMillis())) {
                    addNew = true;
                }
            } else {
                addNew = anyQueryReminder;
            }
        }
        return new StatusInfo(addNew, oldReminder);
    }

    /**
     * Appends this record's change to eventUpdates and may add its session ID to toDeleteList.
     * useBluetooth forces addNew to false, so a stored event then gets a delete entry. Cases:
     * stored and unwanted gives a delete entry plus a deletion listing. Stored and wanted gives an
     * in-place update. Not stored and wanted gives a new entry. Not stored and unwanted gives only
     * the deletion listing. Exceptions are only logged.
     */
    private void collectReminderChange(Vector eventUpdates, Vector toDeleteList,
                                       ParkingRecord pr, boolean syncOnly,
                                       boolean useBluetooth, int remindMinutes) {

        try {
            ParkingSession session = pr.getSession();
            StatusInfo cereal = computeReminderState(pr, remindMinutes);
            boolean addNew = cereal.isEnabled();
            boolean alreadyApplied = false;
            if (useBluetooth) {
                addNew = false;
            }
            String oldReminder = cereal.getLabel();
            if (oldReminder != null) {
                if (!addNew) {
                    addDeleteEntry(eventUpdates,
                            oldReminder, session.sessionID);
                    toDeleteList.addElement(session.sessionID);
                    return;
                }
                // Marks that the stored event has already been queued for update, so the create
                // path below does not add a second entry for the same session.
                alreadyApplied = true;
                addEntryForEvent(eventUpdates, oldReminder, pr);
            }
            if (addNew && (!alreadyApplied)) {
                addUpdateEntry(eventUpdates, pr, syncOnly);
            } else if (!addNew) {
                toDeleteList.addElement(session.sessionID);
            }
        } catch (Exception ex) {
            System.out.println("config read exception " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Parses the stored "calendarIds" string into a new table and drops entries with an empty key.
     * A missing setting gives an empty table. Each call builds a fresh table, so callers can
     * remove entries freely; nothing is stored until saveCalendarIds is called.
     */
    public Hashtable getCalendarIds() {
        String calendarIds = app.translate("calendarIds");
        if (calendarIds != null) {
            Hashtable out = new Hashtable();
            Hashtable enabledIds = StringUtil.parseTable(calendarIds, "&", "|");
            for (Enumeration eventIds = enabledIds.keys(); eventIds.hasMoreElements(); ) {
                String eventId = (String) eventIds.nextElement();
                if (eventId.length() > 0) {
                    String sessionId = (String) enabledIds.get(eventId);
                    out.put(eventId, sessionId);
                }
            }
            return out;
        } else {
            return new Hashtable();
        }
    }


    /**
     * Parses "calendarEventTimes" the same way, converting each value to a Long. Entries whose
     * value fails to parse are left out after their stack trace is printed.
     */
    private Hashtable getEventTimes() {
        String calendarEventTimes = app.translate("calendarEventTimes");
        if (calendarEventTimes != null) {
            Hashtable out = new Hashtable();
            Hashtable ids = StringUtil.parseTable(calendarEventTimes, "&", "|");
            for (Enumeration eventIds = ids.keys(); eventIds.hasMoreElements(); ) {
                String eventId = (String) eventIds.nextElement();
                if (eventId.length() > 0) {
                    String eventTime = (String) ids.get(eventId);
                    try {
                        out.put(eventId, new Long(Long.parseLong(eventTime)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return out;
        } else {
            return new Hashtable();
        }
    }

    /**
     * The stored event ID for this session, or null if none is recorded. Passing a null session
     * throws.
     */
    private String getCalendarId(ParkingSession session) {
        String oldSession;
        Hashtable calAccessIds = getCalendarIds();
        oldSession = (String) calAccessIds.get(session.sessionID);
        return oldSession;
    }

    /**
     * Wraps the single session-to-event pair in a table for deleteStaleReminders. The callback
     * also runs if that call throws, so the caller is always answered.
     */
    private void removeParkingReminder(String parkingReminder, String sessionId, boolean notifyActivity, final Runnable callback) {
        try {
            Hashtable entries = new Hashtable();
            entries.put(sessionId, parkingReminder);
            deleteStaleReminders(entries, notifyActivity, callback);
        } catch (Exception ex) {
            System.out.println("doRemoveParkingReminder exception " + ex);
            ex.printStackTrace();
            callback.run();
        }
    }

    /**
     * Runs on the form thread. When the session has no stored event, the callback runs straight
     * away without any request.
     */
    public void removeReminder(final String sessionId, final Runnable callback) {
        app.runOnFormThread(new Runnable() {
            public void run() {
                String oldReminder = (String) getCalendarIds().get(sessionId);
                if (oldReminder != null) {
                    removeParkingReminder(oldReminder, sessionId, true, callback);
                } else {
                    callback.run();
                }
            }
        });
    }

    /**
     * Delete entries carry both IDs. syncReminders uses this for record removals, for leftover
     * stored events and for explicit deletions alike.
     */
    private void addDeleteEntry(Vector eventUpdates, String calendarId, String sessionId) {
        eventUpdates.addElement(SessionReminder.createPlain(calendarId, sessionId));
    }

    /**
     * Entry for an event that already exists, carrying freshly built event data so the event is
     * updated rather than created.
     */
    private void addEntryForEvent(Vector eventUpdates, String calendarId, ParkingRecord pr) {
        eventUpdates.addElement(SessionReminder.create(calendarId, pr.getSession().sessionID, buildEventInfo(pr)));
    }

    /**
     * Adds a create entry only for a non-null record whose session is plain active. Otherwise
     * nothing is added.
     */
    private void addUpdateEntry(Vector eventUpdates, ParkingRecord pr, boolean utkijateRingkond) {
        if (pr != null) {
            ParkingSession session = pr.getSession();
            if (session.isPlainActive()) {
                eventUpdates.addElement(SessionReminder.createForSession(session.sessionID, buildEventInfo(pr)));
            }
        }
    }

    /**
     * Runs on the form thread and narrows the pairs before deleting. With option 2 off, an event
     * whose stored end time has already passed is skipped, while one with no stored time is
     * deleted. For example, a stored 5000 ms is in the past, so that event stays. The callback
     * runs on every path: empty input, nothing left, after the sync, or on exception.
     */
    private void deleteStaleReminders(final Hashtable entries, final boolean syncOnly, final Runnable callback) {
        app.runOnFormThread(new Runnable() {
            public void run() {
                if (entries.isEmpty()) {
                    callback.run();
                } else {
                    final Hashtable times = getEventTimes();
                    final Hashtable toDelete = new Hashtable();
                    for (Enumeration eventIds = entries.keys(); eventIds.hasMoreElements(); ) {
                        final String sessionId = (String) eventIds.nextElement();
                        final String forEvent = (String) entries.get(sessionId);
                        boolean deleteIt = true;
                        if (!app.isEndReminderOption2()) {
                            final Long stopTime = (Long) times.get(forEvent);
                            deleteIt = ((stopTime == null) || (stopTime.longValue() > System.currentTimeMillis()));
                        }
                        if (deleteIt) {
                            toDelete.put(sessionId, forEvent);
                        }
                    }
                    if (toDelete.isEmpty()) {
                        callback.run();
                    } else {
                        try {
                            Vector emptyVector = new Vector();
                            CalendarSyncCallback cb = new CalendarSyncCallback() {
                                public void onSyncResult(String[] addedEventIds,
                                                         String[] deletedEventIds,
                                                         String[] failedEventIds) {
                                    callback.run();
                                }
                            };

                            // The deletion goes through the same multiupdate as other changes,
                            // with no records and request code 4.
                            syncReminders(emptyVector, false,
                                    toDelete, cb, 4);
                        } catch (Exception e) {
                            System.out.println("calendar delete Exception " + e);
                            e.printStackTrace();
                            callback.run();
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs on the form thread. It builds eventUpdates in this order: one change per pending
     * record; then, when utkijateRingkond is true, a delete for every stored event whose session
     * was not among the records; then each pair in eventsToDelete. Reply i answers entry i.
     * requestCode 3 or 4 allows the failure warning.
     */
    public void syncReminders(final Vector pendingReminders, boolean utkijateRingkond,
                              final Hashtable eventsToDelete, final CalendarSyncCallback callback, final int requestCode) {
        app.runOnFormThread(new Runnable() {
            public void run() {
                final Vector eventUpdates = new Vector();
                final Vector toDeleteList = new Vector();

                // This copy has each processed session removed, so the utkijateRingkond pass sees
                // only the sessions that were not handled above.
                final Hashtable calAccessIds = getCalendarIds();
                // A large time-zone offset is passed as useBluetooth, which makes
                // collectReminderChange delete rather than create events.
                boolean useBluetooth = app.isTimeZoneOffsetLarge();
                final int remindMinutes = app.getCalendarRemindMinutes();
                for (int i = 0; i < pendingReminders.size(); i++) {
                    ParkingRecord pr = (ParkingRecord) pendingReminders.elementAt(i);
                    collectReminderChange(eventUpdates, toDeleteList,
                            pr, false, useBluetooth, remindMinutes);
                    calAccessIds.remove(pr.getSession().sessionID);
                }

                if (utkijateRingkond) {
                    Enumeration allSessionIds = calAccessIds.keys();
                    while (allSessionIds.hasMoreElements()) {
                        String sessionId = (String) allSessionIds.nextElement();
                        String calendarId = (String) calAccessIds.get(sessionId);
                        addDeleteEntry(eventUpdates, calendarId, sessionId);
                    }
                }

                for (Enumeration e = eventsToDelete.keys(); e.hasMoreElements(); ) {
                    final String s = (String) e.nextElement();
                    final String v = (String) eventsToDelete.get(s);
                    addDeleteEntry(eventUpdates, v, s);
                }

                // The dialogs array is filled in the same order as eventUpdates, which keeps each
                // reply aligned with the change it answers.
                QueryRequest[] dialogs = new QueryRequest[eventUpdates.size()];
                StringBuffer eventIds = new StringBuffer();

                for (int i = 0; i < eventUpdates.size(); i++) {
                    dialogs[i] = ((SessionReminder) eventUpdates.elementAt(i)).getDialog();
                }

                // The enabled entries are read before the request is sent and go into its active
                // event and session ID parameters.
                final Vector activeEntries = app.getEnabledEntries();

                UpdateRequest r = com.parking.app.reminder.ParkingSession.createExpiryDialog(new ResultHandler() {
                    public void onReplies(ReplyList replies) {
                        final Vector updated = new Vector();
                        final Vector deleted = new Vector();
                        final Vector failed = new Vector();

                        app.runOnFormThread(new Runnable() {
                            public void run() {
                                // Both tables are re-read at reply time, because the earlier copy
                                // had the processed sessions removed and would lose their
                                // mappings.
                                final Hashtable eventTimes = getEventTimes();
                                final Hashtable calAccessIds = getCalendarIds();
                                boolean logPermError = false;

                                for (int i = 0; i < eventUpdates.size(); i++) {
                                    SessionReminder eventChange = (SessionReminder) eventUpdates.elementAt(i);
                                    Reply reply = replies.getReply(i);
                                    // A missing reply is skipped, so that change is neither stored
                                    // nor reported.
                                    if (reply != null) {
                                        if (reply.isSuccess()) {
                                            // A successful dismissable change drops the session's
                                            // mapping. Any other success stores the reply message
                                            // as the event ID and records its end time. The key is
                                            // reported as updated only when the entry's start time
                                            // is positive and still in the future.
                                            if (eventChange.isDismissable()) {
                                                calAccessIds.remove(eventChange.getKey());
                                            } else {
                                                long stopTime = eventChange.getStartTime();
                                                if ((stopTime > 0) && (stopTime > System.currentTimeMillis())) {
                                                    updated.addElement(eventChange.getKey());
                                                }
                                                calAccessIds.put(eventChange.getKey(), reply.getMessage());
                                                eventTimes.put(reply.getMessage(), new Long(eventChange.getEndTime()));
                                                deleted.addElement(new ReminderPair(reply, eventChange));
                                            }
                                        } else {
                                            // A failed non-dismissable change with an error code
                                            // other than 55555 raises the warning flag. Every
                                            // failed change that has a key is reported as failed.
                                            if ((!eventChange.isDismissable()) &&
                                                    (reply.getErrorCode() != 55555)) {
                                                logPermError = true;
                                            }
                                            if (eventChange.getKey() != null) {
                                                failed.addElement(eventChange.getKey());
                                            }
                                        }
                                    }
                                }

                                // Keep only the times of events that are still mapped to a session
                                final Hashtable filteredEventTimes = new Hashtable();
                                // For example, if "e2" has a stored time but no session maps to it
                                // any more, its time is dropped here.
                                for (final Enumeration en = calAccessIds.elements(); en.hasMoreElements(); ) {
                                    String eventId = (String) en.nextElement();
                                    final Long eventTime = (Long) eventTimes.get(eventId);
                                    if (eventTime != null) {
                                        filteredEventTimes.put(eventId, eventTime);
                                    }
                                }

                                // Both tables are saved before the callback, so code that runs
                                // from the callback reads the updated state.
                                saveCalendarIds(calAccessIds);
                                saveEventTimes(filteredEventTimes);

                                // The warning appears only for request codes 3 or 4, after a
                                // flagged failure, with positive minutes. Code 4 also needs
                                // calendar access not yet disabled. Code 3 offers "cancel", and
                                // other codes offer "neverShowThisAgainIOS". A false acceptChange
                                // shows start error 3. A true one with a code other than 3
                                // disables calendar access.
                                if (((requestCode == 3) || (requestCode == 4))
                                        && logPermError && (remindMinutes > 0)) {
                                    if ((requestCode == 3) || (!app.isCalAccessDisabled())) {
                                        app.showConfirm(app.resolve("warningTitle"),
                                                app.resolve(app.usesCalendarReminder() ? "errorFailedToUpdateCalendarReminder" :
                                                        "errorFailedToAddExpirationNotification"),
                                                app.resolve(requestCode == 3 ? "cancel" :
                                                        "neverShowThisAgainIOS"),
                                                app.resolve("resolveIssueCommand"), null, new PairListener() {
                                                    public void onPairChanged(boolean acceptChange, boolean dflt) {
                                                        if (!acceptChange) {
                                                            app.showStartError(3);
                                                        } else if (requestCode != 3) {
                                                            try {
                                                                app.disableCalAccess();
                                                            } catch (Exception e) {
                                                                ParkingController.logError("disableCalendarAccessWarning", e);
                                                            }
                                                        }
                                                    }
                                                });
                                    }
                                }
                                // With useBluetooth, every pending session is reported as failed
                                // and the other two arrays are empty, whatever the replies said.
                                if (useBluetooth) {
                                    String[] failedEventIds = new String[pendingReminders.size()];
                                    for (int i = 0; i < failedEventIds.length; i++) {
                                        failedEventIds[i] = ((ParkingRecord) pendingReminders.elementAt(i)).getSession().sessionID;
                                    }
                                    callback.onSyncResult(new String[0],
                                            new String[0], failedEventIds);
                                } else {
                                    // Reports updated keys first, then the sessions queued for
                                    // deletion, then failed keys.
                                    callback.onSyncResult(StringUtil.toStringArray(updated),
                                            StringUtil.toStringArray(toDeleteList),
                                            StringUtil.toStringArray(failed));
                                }
                            }
                        });
                    }
                }, app, dialogs);

                try {
                    // The query carries the entry count, then the active calendar IDs and session
                    // IDs, each encoded with StringUtil.encodeText. It ends with usingBluetooth
                    // set to 1 or 0 from isTagReading.
                    ConnectionManager.openConnection("now-remind:multiupdate?num=" +
                            eventUpdates.size() + eventIds +
                            "&activeEventIds=" +
                            StringUtil.encodeText(joinCalendarIds(activeEntries)) +
                            "&activeSessionIds=" +
                            StringUtil.encodeText(joinEventIds(activeEntries)) +
                            "&usingBluetooth=" + (app.isTagReading() ? "1" : "0")).run2(r);
                } catch (Exception e) {
                    // If sending fails, nothing is stored. Every keyed entry is reported as
                    // failed, the deletion list is still passed through, and no additions are
                    // reported.
                    System.out.println("calendar multiupdate Exception " + e);
                    e.printStackTrace();
                    final Vector failedList = new Vector();
                    for (int i = 0; i < eventUpdates.size(); i++) {
                        SessionReminder eventChange = (SessionReminder) eventUpdates.elementAt(i);
                        if (eventChange.getKey() != null) {
                            failedList.addElement(eventChange.getKey());
                        }
                    }
                    callback.onSyncResult(new String[0],
                            StringUtil.toStringArray(toDeleteList),
                            StringUtil.toStringArray(failedList));
                }
            }
        });
    }
}
