/*
 * Runs the countdown on the stop form for an active parking or charging session, checks the server
 * once paid time runs out, and builds the receipt form after a session ends. updateCountdown runs
 * on the form thread and reads activeSession and its result code from fetchRatingUrl. For each
 * tick it either refreshes the text, or cancels the tick timer and then closes the stop form (code
 * 2) or hands a due time to scheduleCountdown. scheduleCountdown keeps a single expiryListener
 * whose task from createStopListener requests "parking_check" and on code 1 or 2 passes a merged
 * record on to sessionManager, reminders and the receipt; otherwise it reschedules itself 15
 * seconds later. Every asynchronous step first checks isSessionActive, and syncLock guards busy6
 * and cacheMap, which are shared with the UI-thread cache helpers.
 */
package com.parking.app;

import com.parking.app.reminder.BoolCallback;
import com.parking.app.reminder.CalendarReminders;
import com.parking.app.reminder.IntCallback;
import com.b.permit.response.DeltaResponse;
import com.b.permit.response.PurchaseRecord;
import com.app.payment.ParkingReceipt;
import com.app.payment.QueryBackoff;
import com.app.payment.ReceiptPanel;
import com.app.payment.SessionBadgeComponent;
import com.app.payment.SessionListModel;

import ee.brivono.framework.mobile.DurationFormatter;
import ee.brivono.framework.mobile.LocationListener2;
import ee.brivono.framework.mobile.MediaEngine;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.collections.Storage;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.LabeledTarget;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.model.NameFormatter;
import ee.brivono.framework.mobile.model.ParkingRecord;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.net.Session;
import ee.brivono.framework.mobile.notify.TimerProvider;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

public class ParkingController
        extends Components.AbstractComponentHandler
        implements NameFormatter,
        MobileApp.FormListener,
        LocationListener2,
        Session,
        Resolver,
        HeaderSource,
        Availability,
        Gateway,
        SessionProvider,
        TimerProvider {

    static ParkingController instance;
    /**
     * Static, so every instance reads and writes records through the same Vector together with
     * navigator.
     */
    static final Vector sessionStore = new Vector();
    private static int pollIntervalMs = 250;
    private static String anonymousName = "anonymous";
    private boolean busy;
    private Storage session;
    private boolean compactLayout;
    MediaEngine navigator;
    /**
     * When null, reminders are off: runEvcCheck answers false at once and finish never waits on
     * removeReminder.
     */
    CalendarReminders accountTable;
    private com.codename1.l.t accountForm;
    private LabeledTarget backButtonOverlay;
    /**
     * scheduleCountdown creates an expiry task only while this timer is non-null.
     */
    Timer refreshTimer;
    /**
     * Tick timer for the plain stop form; cancelTimer(false) cancels it and clears this field.
     */
    private ScheduledTask pendingForm;
    /**
     * Tick timer for the EVC stop form, picked by cancelTimer(true).
     */
    private ScheduledTask appState; // for EVC
    /**
     * At most one expiry check is pending: scheduleCountdown cancels the previous task before
     * replacing it.
     */
    private ScheduledTask expiryListener;
    /**
     * When set and active, countdown text goes to this component instead of the stop form labels.
     */
    private SessionBadgeComponent cachedSubscription;
    public String title;
    protected MobileApp formManager;
    protected SessionListModel sessionManager;
    public PollTask listener;
    /**
     * Record shown on the stop form; updateCountdown reads it without a null check and relies on
     * its NullPointerException catch.
     */
    protected ParkingRecord activeSession;
    private final Object lock = new Object();
    private boolean clockWarningAcknowledged = false;

    private Hashtable pendingParams = new Hashtable();
    long lastUpdateTime = 0;
    public PurchaseRecord currentUser = null;
    /**
     * Its delta is a seconds offset added to end times and subtracted from elapsed time; null
     * means no offset.
     */
    public DeltaResponse clockSource = null;
    /**
     * Guards busy6 and cacheMap, which are touched both from the UI thread helpers and from
     * updateCountdown.
     */
    private Object syncLock = new Object();
    /**
     * While true, updateCountdown neither caches nor closes the stop form, and the expiry task
     * skips its server check.
     */
    private boolean busy6 = false;
    private Hashtable cacheMap = new Hashtable();
    private boolean initialized;
    Vector items2;
    /**
     * Millisecond time after which buildTimeText runs one EVC session check; 0 means none is
     * pending.
     */
    private long deadline;
    private String lastSessionId;
    /**
     * Supplies the delay level and backoff used when scheduling and re-scheduling expiry checks.
     */
    private QueryBackoff carRegistry;

    /**
     * Reads the record stored under key through StringUtil, using navigator and the shared
     * sessionStore.
     */
    public String translate(String key) {
        return StringUtil.readRecord(navigator, sessionStore, key);
    }

    /**
     * Goes to the dialog helper, not through sessionStore like translate and postProperty.
     */
    public void storeProperty(String key, String value) {
        getDialogHelper().put(key, value);
    }

    /**
     * Synchronous write to sessionStore; any failure propagates to the caller.
     */
    public void postProperty(String key, String value)
            throws Exception {
        StringUtil.writeRecordSync(navigator, sessionStore, key, value);
    }

    /**
     * Registers a reminder for the record and reports through callback whether the reminder count
     * is 2. When EVC is available the session id is also sent to applyServerLists in one of three
     * slots chosen by count: 1 puts it first, 3 second, and any other value, 2 included, third.
     * For example count 2 sends ([], [], [id]) and answers true.
     */
    private void runEvcCheck(final ParkingRecord record, boolean flag, final BoolCallback callback) {

        if (accountTable != null) {
            IntCallback cb = new IntCallback() {

                @Override
                public void onCountChanged(final int count) {
                    if (isEvcAvailable()) {
                        String[] sessions = {record.getSession().sessionID};
                        // One empty array fills both slots that do not carry the session id.
                        String[] arrstring = new String[0];

                        if (count == 1) {
                            applyServerLists(sessions, arrstring, arrstring);
                        } else if (count == 3) {
                            applyServerLists(arrstring, sessions, arrstring);
                        } else {
                            applyServerLists(arrstring, arrstring, sessions);
                        }
                    }
                    // Called whether or not the server lists were sent, so the caller always gets
                    // an answer once the count arrives.
                    callback.onToggled(count == 2);
                }

            };
            accountTable.addReminder(record, flag, cb);
        } else {
            // Without a reminder table the caller still gets an answer, false, straight away.
            callback.onToggled(false);
        }
    }

    /**
     * Gives the same answer as isEndReminderEnabled.
     */
    private boolean isEvcAvailable() {
        if (isEndReminderEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * Example: a delta of 5 moves every deadline in updateCountdown 5 seconds later.
     */
    public int getValetDelay() {
        return clockSource == null ? 0 : clockSource.delta;
    }

    /**
     * Looks up, on the UI thread and under syncLock, the record that updateCountdown cached for
     * sessionId. When none is cached it sets busy6, which keeps updateCountdown and the expiry
     * task from closing the stop form until clearSessionCache runs.
     */
    private ParkingRecord getCachedSession(final String sessionId) {
        final ParkingRecord[] holder = new ParkingRecord[1];
        UiUtils.runOnUiThreadSafe(new Runnable() {
            public void run() {
                synchronized (syncLock) {
                    holder[0] = (ParkingRecord) cacheMap.get(sessionId);
                    if (holder[0] != null) {
                        return;
                    }
                    busy6 = true;
                }
            }
        });
        return holder[0];
    }

    /**
     * Resets busy6 and empties cacheMap under the same lock, so the next code 2 seen by
     * updateCountdown caches and closes again.
     */
    final void clearSessionCache() {
        UiUtils.runOnUiThreadSafe(new Runnable() {
            public void run() {
                synchronized (syncLock) {
                    busy6 = false;
                    cacheMap.clear();
                }
            }
        });
    }

    /**
     * One countdown tick for the plain stop form or, with evc, the EVC stop form; force skips the
     * checks on which form is showing. Code 3 blanks the text, code 2 or an expired deadline ends
     * the countdown, and anything else shows the formatted time.
     */
    private void updateCountdown(final boolean force, final boolean evc) {
        runOnFormThread(new Runnable() {
            public void run() {
                try {
                    // Without force, a tick does anything only while formManager reports
                    // isStopped.
                    if (!force && !ParkingController.this.formManager.isStopped()) {
                        return;
                    }

                    // check if current form is stopForm or messageBox (alert) above stopForm ..
                    String currentFormName = ParkingController.this.formManager.getPlatformForm().bf();
                    // If some other form is on top, neither the matching stop form nor a message
                    // box, the timer is cancelled so ticks stop; a null form name lets the tick go
                    // on.
                    if (!force && currentFormName != null && !(evc ? "stopFormEVC" : "stopForm").equals(currentFormName) && !"messageBox".equals(currentFormName)) {
                        ParkingController.this.cancelTimer(evc);
                        return;
                    }

                    long currentTime = System.currentTimeMillis();
                    // Seconds since the epoch, the same unit as session.startTime and endTime.
                    int timeInSeconds = (int) (currentTime / 1000);
                    final ParkingRecord parkingRecord = ParkingController.this.activeSession;
                    ParkingSession session = parkingRecord.getSession();
                    // Example: endTime 1000, now 940 and a delay of 5 give 65 seconds left; a
                    // negative value means paid time is over.
                    int remainingTime = session.endTime - timeInSeconds + ParkingController.this.getValetDelay();
                    final com.codename1.l.r form = ParkingController.this.formManager.getForm(evc ? "stopFormEVC" : "stopForm");
                    final boolean valetMode = parkingRecord.isPayable();
                    if (session.fetchRatingUrl() == 3) {
                        ParkingController.this.showCountdown(form, "", "", "", valetMode);
                    } else if (session.fetchRatingUrl() == 2 || (ParkingController.this.negate(evc) && remainingTime < 0)) {
                        // Valet mode shows "valetRightNow" and returns, leaving the tick timer
                        // running.
                        if (valetMode) {
                            ParkingController.this.showCountdown(form, "       ", "", ParkingController.this.resolve("valetRightNow"), true);
                            return;
                        } else {
                            // Charged duration from start to stop; the EVC form shows it, while
                            // the plain form shows "0".
                            int timeInside = session.getStopTime() - session.startTime;
                            ParkingController.this.showCountdown(form, (evc ? "" : "       "), ParkingController.this.resolve(evc ? "youHaveBeenCharging" : "stopCountdownDescActive"), (evc ? ParkingController.this.formatDuration(timeInside, false) : "0") + (evc ? "" : "       "), false);
                            ParkingController.this.cancelTimer(evc);
                            if (session.fetchRatingUrl() == 2) {
                                boolean deferred;
                                // The check of busy6 and the caching happen under one lock, so
                                // getCachedSession sees either both or neither.
                                synchronized (ParkingController.this.syncLock) {
                                    deferred = ParkingController.this.busy6;
                                    if (!deferred) {
                                        ParkingController.this.cacheMap.put(parkingRecord.getSession().sessionID, parkingRecord);
                                    }
                                }
                                if (!deferred) {
                                    ParkingController.this.closeEngineerStopForm(parkingRecord, false);
                                }
                            } else {
                                boolean overCharged;
                                // Next check time in ms: endTime rounded up to the next whole
                                // minute, plus 2 seconds, plus the delay. Example: endTime 1000
                                // gives ceil(16.67)=17 minutes, so 1020+2 = 1022 s = 1022000 ms
                                // with no delay.
                                long nextEd = ((long) Math.ceil((double) session.endTime / 60.0) * 60L + 2 + ParkingController.this.getValetDelay()) * 1000;
                                long currentTime3 = System.currentTimeMillis();
                                // If that time has passed, the check runs 15 s from now and
                                // overCharged is false, so scheduleCountdown receives flag true
                                // and may apply backoff.
                                if (nextEd <= System.currentTimeMillis()) {
                                    nextEd = currentTime3 + 15000;
                                    overCharged = false;
                                } else {
                                    overCharged = true;
                                }

                                ParkingController.this.scheduleCountdown(new Date(nextEd), parkingRecord, !overCharged, evc);
                            }
                        }
                    } else {
                        // Normal tick: the EVC form shows elapsed time and the plain form shows
                        // remaining time, in either case through buildTimeText.
                        String valetTimerText = ParkingController.this.buildTimeText(evc, valetMode, currentTime, remainingTime, session);
                        if (valetMode) {
                            ParkingController.this.showCountdown(form, "", ParkingController.this.resolve("valetPickupPrefix"), valetTimerText, true);
                        } else {
                            String stopText = ParkingController.this.resolve(evc ? "youHaveBeenCharging" : "stopCountdownDescActive");
                            ParkingController.this.showCountdown(form, (evc ? "" : "       "), stopText, (evc ? valetTimerText : valetTimerText + "       "), false);
                        }
                    }

                    com.codename1.l.v lzCtrl = ParkingController.this.formManager.findTable("stopCountdownLabel", form);
                    if (lzCtrl != null) {
                        lzCtrl.aD();
                    }
                } catch (NullPointerException e) {
                    ParkingController.logError("count down timer error: ", e);
                }
            }
        });
    }

    /**
     * Despite its name, it returns elapsed seconds: now minus the delay minus startTime, floored
     * at 0. Example: now 2000 s, delay 10, start 1500 gives 490.
     */
    private int secondsRemaining(long nowMs, ParkingSession session) {
        int stopTimeAfterActualStop = (int) (nowMs / 1000) - getValetDelay();
        int remaining = stopTimeAfterActualStop - session.startTime;
        return (remaining < 0 ? 0 : remaining);
    }

    /**
     * Short minutes text of the elapsed seconds from secondsRemaining.
     */
    private String formatRemaining(long nowMs, ParkingSession session) {
        return formatMinutesShort(secondsRemaining(nowMs, session));
    }

    /**
     * For EVC it formats elapsed time and ignores timeInSeconds. Otherwise it formats
     * timeInSeconds, the remaining time, in full for valet mode or through formatDuration.
     */
    protected String buildTimeText(boolean evc, boolean valetMode, long currentTime, int timeInSeconds, ParkingSession session) {

        String timeText;

        if (evc) {
            timeText = formatRemaining(currentTime, session);
            // One-shot check: deadline is set to 0 first, so it fires at most once, and only while
            // the same session is still shown.
            if (deadline != 0 && currentTime > deadline && lastSessionId != null && lastSessionId.equals(session.sessionID)) {
                deadline = 0;
                // The session check is queued only when checkFormReady(false) is false.
                if (!checkFormReady(false)) {
                    runOnFormThread(new Runnable() {
                        public void run() {
                            runOnFormThread(createSessionCheckTask(session.sessionID));
                        }
                    });
                }
            }
        } else {
            if (valetMode) {
                timeText = DurationFormatter.formatDurationFull(this.asCallback(), timeInSeconds, true, false, true);
            } else {
                timeText = formatDuration(timeInSeconds, false);
            }
        }

        return timeText;
    }

    /**
     * Where the text goes, in order: an active cachedSubscription gets both labels; in valet mode
     * cachedSubscription, if present, gets them; otherwise the stop form labels do. In valet mode
     * an empty label2 becomes "valetRightNow" with an empty label1, and with no cachedSubscription
     * nothing is shown.
     */
    protected void showCountdown(com.codename1.l.r form, String marginText, String label1, String label2, boolean valetMode) {
        if (cachedSubscription != null && cachedSubscription.isActive()) {
            cachedSubscription.setDetails(label1, label2);
        } else if (valetMode) {
            if (cachedSubscription != null) {
                if (label2.length() == 0) {
                    label1 = "";
                    label2 = this.resolve("valetRightNow");
                }
                cachedSubscription.setDetails(label1, label2);
            }
        } else {
            com.codename1.l.v lzCtrl = formManager.findTable("stopCountdownHeaderLabel", form);
            if (lzCtrl != null) {
                // The header label gets marginText in front of label1, while the textarea fallback
                // gets label1 alone.
                lzCtrl.b(marginText + label1);
            } else {
                com.codename1.l.ai textArea = formManager.findList("stopCountdownHeaderTextarea", form);
                if (textArea != null) {
                    textArea.b(label1);
                }
            }
            lzCtrl = formManager.findTable("stopCountdownLabel", form);
            if (lzCtrl != null) {
                lzCtrl.b(label2);
            }
        }
    }

    /**
     * Picks appState for EVC and pendingForm otherwise. The field is cleared in finally even when
     * cancel throws, so a later call does nothing.
     */
    private void cancelTimer(boolean evc) {
        ScheduledTask task = (evc ? this.appState : this.pendingForm);
        if (task != null) {
            try {
                task.cancel();
            } catch (NullPointerException e) {
            } finally {
                if (evc) {
                    this.appState = null;
                } else {
                    this.pendingForm = null;
                }
            }
        }
    }

    /**
     * Throws and catches an exception only to capture the current call stack for logError.
     */
    public static void logStackTrace(String message) {
        try {
            throw new Exception("log stack trace");
        } catch (Exception e) {
            logError(message, e);
        }
    }

    public static void logError(String message, Exception e) {
        StringUtil.printError(message, e);
    }

    /**
     * True only when the matching stop form is the current form and activeSession carries the same
     * session id. Every deferred step checks this first, so late results for a session the user
     * has left are dropped.
     */
    private boolean isSessionActive(ParkingSession session, boolean evc) {
        if ((evc ? "stopFormEVC" : "stopForm").equals(formManager.getPlatformForm().bf())) {
            ParkingRecord parking2 = this.activeSession;
            if (parking2 != null && session.sessionID.equals(parking2.getSession().sessionID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces any pending expiry check with one due at date. When run, it checks busy6 and
     * isSessionActive again on the form thread before starting the server check.
     */
    private void scheduleCountdown(Date date, ParkingRecord record, boolean flag, boolean evc) {
        try {
            if (this.expiryListener != null) {
                try {
                    this.expiryListener.cancel();
                } catch (Exception e) {
                }
            }
            if (refreshTimer != null) {
                this.expiryListener = new ScheduledTask(this) {
                    @Override
                    public void execute() {
                        runOnFormThread(new Runnable() {
                            public void run() {
                                if (!busy6 && isSessionActive(record.getSession(), evc)) {
                                    MobileApp.TaskCallback callback = createStopListener(record, carRegistry.getDelayLevel(record.getSession()), evc);
                                    ParkingController.this.runTask(callback);
                                }
                            }
                        });
                    }
                };
                // With flag set and carRegistry matching the session, the time is shifted by
                // carRegistry's backoff.
                Date time = (flag && carRegistry.matchesQuery(record.getSession()) ? carRegistry.applyBackoff(date) : date);
                this.schedule(expiryListener, time);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Task callbacks for one expiry check. doInBackground asks the server for the session state,
     * and then onSuccess (through finish) or onError decides what happens next on the form thread.
     * delay is the backoff level recorded with markQuery.
     */
    private MobileApp.TaskCallback createStopListener(final ParkingRecord parking, final int delay, final boolean evc) {
        return new MobileApp.TaskCallback() {
            private ParkingRecord created;
            private ParkingSession session;
            private boolean handled;

            @Override
            public void doInBackground(MobileApp.CancellableTask task, Object result) throws Exception {
                // Fields are reset on each run, so stale results from an earlier run are never
                // finished.
                this.handled = false;
                if (formManager == null) {
                    return;
                }

                created = null;
                session = null;
                if (isSessionActive(parking.getSession(), evc)) {
                    Hashtable paramentres = ParkingController.this.getParams();
                    paramentres.put("data", parking.getSession().sessionID);
                    // The fresh session from the server decides everything that follows: codes 1
                    // and 2 create a merged record.
                    ParkingSession parkingSession = (ParkingSession) ParkingController.this.requestOperation("parking_check", paramentres, true);
                    session = parkingSession;
                    int resultCode = session.fetchRatingUrl();
                    if (resultCode == 1 || resultCode == 2) {
                        created = new ParkingRecord(parking, session);
                        ParkingController.this.handleSession(created);
                    }
                }
                // Checked again because formManager may have been cleared during the request.
                if (formManager == null) {
                    return;
                }
                if (created != null) {
                    runOnFormThread(new Runnable() {
                        public void run() {
                            if (isSessionActive(created.getSession(), evc)) {
                                // For code 2 with reminders on, finish waits until removeReminder
                                // calls back, and handled keeps onSuccess from calling it early.
                                if (created.getSession().fetchRatingUrl() == 2 && accountTable != null) {
                                    handled = true;
                                    accountTable.removeReminder(created.getSession().sessionID, new Runnable() {
                                        public void run() {
                                            finish();
                                        }
                                    });
                                }
                            }
                        }

                    });
                }
            }

            @Override
            public void onStart(MobileApp.CancellableTask task, Object result) {
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask task, Object result) {
                // Skipped when finish is already bound to the reminder removal, so it runs only
                // once.
                if (!handled) {
                    finish();
                }
            }

            @Override
            public void onError(MobileApp.CancellableTask task, Object obj, Exception e) {
                if (formManager == null) {
                    return;
                }
                runOnFormThread(new Runnable() {
                    public void run() {
                        if (ParkingController.this.isSessionActive(parking.getSession(), evc)) {
                            ParkingController.this.carRegistry.markQuery(parking.getSession(), delay);
                            ParkingRecord activeParking = ParkingController.this.activeSession;
                            if (activeParking != null) {
                                ParkingController.this.scheduleCountdown(new Date(System.currentTimeMillis() + 15000L), activeParking, true, evc);
                            }
                        }
                    }
                });
            }

            // Three outcomes. With a merged record it stores it, then closes the stop form on code
            // 2, or otherwise runs the EVC check, refreshes the view and restarts polling. With
            // only a fresh session it records the attempt and retries in 15 s. When the request
            // never ran it does nothing.
            private void finish() {
                if (formManager == null) {
                    return;
                }
                if (created != null) {
                    runOnFormThread(new Runnable() {
                        public void run() {
                            if (isSessionActive(created.getSession(), evc)) {
                                // Records the attempt against the fresh server session, not the
                                // old record.
                                carRegistry.markQuery(session, delay);
                                sessionManager.addSession(created);
                                if (created.getSession().fetchRatingUrl() == 2) {
                                    closeEngineerStopForm(created, false);
                                } else {
                                    // Runs after the EVC check or directly, so the view refresh
                                    // and the polling restart happen exactly once either way.
                                    BoolCallback intCallback = new BoolCallback() {
                                        @Override
                                        public void onToggled(boolean state) {
                                            updateSessionView(created, null);
                                            ParkingController.this.schedulePoll(evc);
                                        }
                                    };
                                    if (isEndReminderEnabled()) {
                                        runEvcCheck(created, false, intCallback);
                                    } else {
                                        intCallback.onToggled(false);
                                    }
                                }
                            }
                        }
                    });
                } else if (session != null) {
                    runOnFormThread(new Runnable() {
                        public void run() {
                            if (isSessionActive(session, evc)) {
                                carRegistry.markQuery(session, delay);
                                ParkingRecord currentParking = activeSession;
                                if (currentParking != null) {
                                    scheduleCountdown(new Date(System.currentTimeMillis() + 15000L), currentParking, true, evc);
                                }
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Text for a session: payable records use the access code. Others use the location text, with
     * the plate appended when the session has a vehicle, or when the type code is "A" and it is
     * not charging. Example: type "A", not charging, no vehicle gives "label, plate"; an empty
     * label gives the plate or "".
     */
    public String requestRating(ParkingRecord parking) {
        ParkingSession session = parking.getSession();
        if (parking.isPayable()) {
            return session.accessCode;
        } else {
            String label = this.getLocationText(session);
            if (label.trim().length() == 0) {
                if (session.hasVehicle()) {
                    return session.plate;
                } else {
                    return "";
                }
            } else {
                return label + (!(session.hasVehicle() || "A".equals(session.typeCode) && !session.isCharging()) ? "" : ", " + session.plate);
            }
        }
    }

    /**
     * Puts the funds label into the %s of "locationSelectGeneric"; a null or blank label gives "".
     */
    public String getLocationText(ParkingSession info) {
        String locationNumber = info.getFundsLabel();
        if (locationNumber != null && locationNumber.trim().length() > 0) {
            return StringUtil.replaceAll(this.resolve("locationSelectGeneric"), "%s", locationNumber);
        }
        return "";
    }

    private void refreshSession(final ParkingRecord record, final boolean forPaying) {
        refreshSessionView(false, record, forPaying, false);
    }

    /**
     * On the form thread it builds the receipt, drops the session from sessionManager and passes
     * the receipt's identifier to destroyFormOnStop; forTable also updates the settings helper.
     */
    private void refreshSessionView(boolean forReports, ParkingRecord record, boolean forPaying, boolean forTable) {
        final ParkingSession session = record.getSession();
        runOnFormThread(new Runnable() {
            public void run() {
                String uniqueId = buildReceiptForm(record, session, forPaying);
                sessionManager.removeSession(session.sessionID);
                destroyFormOnStop(uniqueId);
                if (forTable) {
                    getSettingsHelper().update(record);
                }
            }
        });
    }

    /**
     * Chooses the EVC receipt when the "X-Parking-Separate-EVC-Form" property is "1" and the
     * session is charging; otherwise the standard receipt, filled either through the receipt
     * widget or the badge. Returns receiptForm.bf(), which refreshSessionView hands to
     * destroyFormOnStop.
     */
    protected String buildReceiptForm(final ParkingRecord record, final ParkingSession session, final boolean forPaying) {
        final com.codename1.l.r receiptForm;

        if ("1".equals(MobileApp.getProperty("X-Parking-Separate-EVC-Form")) && record.getSession().isCharging()) {
            receiptForm = this.formManager.getForm("parkingReceiptFormEVC");

            receiptForm.b("locationFullName", record.getInfo().getFullName());
            receiptForm.b("locationNumber", record.getSession().getFundsLabel());
            receiptForm.b("sessionData", record);
            runOnFormThread(new Runnable() {
                public void run() {
                    // Splits info at its first newline into header and footer. Example:
                    // "Done\nThanks" gives "Done" and "Thanks"; a newline at the start or the very
                    // end leaves the whole text as header.
                    String headerText = session.info != null ? session.info : "";
                    int separatorIndex = headerText.indexOf("\n");
                    String footerText = "";
                    if (separatorIndex > 0 && separatorIndex < headerText.length() - 1) {
                        footerText = headerText.substring(separatorIndex + 1);
                        headerText = headerText.substring(0, separatorIndex);
                    }

                    ParkingController.this.bindSession(receiptForm, session);

                    ParkingController.this.formManager.findList("headerText1", receiptForm).b(resolve(session.isInactive() ? "parkingReceiptChargingWasNotStarted" : "parkingReceiptChargingIsDone"));
                    ParkingController.this.formManager.findList("headerText2", receiptForm).b(headerText);
                    ParkingController.this.formManager.findList("headerText3", receiptForm).b(footerText);
                }
            });
        } else {
            receiptForm = this.formManager.getForm("parkingReceiptForm");
            final String title = resolve(session.isCharging() ? "receiptTitleChargingStopped" : "receiptTitleParkingStopped");
            // A session that is not inactive counts as stopped by the user and shows times and
            // cost. Only an inactive one gets footerText, with newlines turned into spaces.
            final boolean userSessionStopped = !session.isInactive();
            final String footerText = !userSessionStopped && session.info != null ? session.info.replace('\n', ' ') : null;

            if (this.usesReceiptWidget()) {
                runOnFormThread(new Runnable() {
                    public void run() {
                        ParkingReceipt receipt = (ParkingReceipt) receiptForm.e("receiptWidget");
                        // The widget is built once per form and kept under "receiptWidget". The
                        // static sections it replaces are hidden, and later calls only refill it.
                        if (receipt == null) {
                            receipt = new ParkingReceipt(ParkingController.this, formManager);
                            com.codename1.l.j vinRow = formManager.findComponent("vehicleInfoRow", (com.codename1.l.k) receiptForm);
                            com.codename1.l.k container = ParkingController.this.formManager.findContainer("receiptPanel", receiptForm);
                            container.a_("formContainer");
                            container.b(vinRow, receipt, null);
                            receiptForm.b("receiptWidget", (Object) receipt);

                            hideComponent((com.codename1.l.j) formManager.findContainer("receiptHeaderContainer", receiptForm));
                            hideComponent((com.codename1.l.j) formManager.findContainer("locationRow", receiptForm));
                            hideComponent((com.codename1.l.j) formManager.findContainer("durationLabelContainer", receiptForm));
                            hideComponent((com.codename1.l.j) formManager.findContainer("durationValuesContainer", receiptForm));
                            hideComponent((com.codename1.l.j) formManager.findContainer("costContainer", receiptForm));
                            hideComponent(formManager.findList("costTextArea", receiptForm));
                            hideComponent((com.codename1.l.j) formManager.findContainer("receiptFooterContainer", receiptForm));
                        }

                        receipt.setTitle(title);
                        receipt.setCarPlate(session.hasVehicle() ? session.plate : null);
                        receipt.setPropertyLines(record.getPartnerName(), getLocationText(session));
                        // Start and stop texts are each split into two parts with leftPart and
                        // rightPart; the last argument is the full stop-minus-start duration.
                        if (userSessionStopped) {
                            String duration = session.getSubject();
                            receipt.setTimes(StringUtil.leftPart(session.startTimeText), StringUtil.rightPart(session.startTimeText), StringUtil.leftPart(duration), StringUtil.rightPart(duration), DurationFormatter.formatDurationFull(asCallback(), session.getStopTime() - session.startTime, true, false, true));
                        }
                        receipt.setSessionDetails(userSessionStopped, session.cost, session.costRate, session.costPeriod, footerText);
                        receipt.refreshLayout();
                    }
                });
            } else {
                // Without the widget, the older labels are filled and the badge shows the times
                // and cost.
                com.codename1.l.ai receiptTitel = this.formManager.findList("receiptTitelLabel", receiptForm);
                if (receiptTitel != null) {
                    receiptTitel.b(title);
                }

                com.codename1.l.v licencePlateLabel = this.formManager.findTable("licensePlateLabel", receiptForm);
                com.codename1.l.v subjectTitelLabel = this.formManager.findTable("subjectTitelLabel", receiptForm);
                // Temporary tickets also show their plate; otherwise both labels are cleared.
                if (session.hasVehicle() || session.isTemporary()) {
                    if (licencePlateLabel != null) {
                        licencePlateLabel.b(session.plate);
                    }
                    if (subjectTitelLabel != null) {
                        subjectTitelLabel.b(resolve(session.isTemporary() ? "receiptTicket" : "receiptVehicle"));
                    }
                } else {
                    if (licencePlateLabel != null) {
                        licencePlateLabel.b("");
                    }
                    if (subjectTitelLabel != null) {
                        subjectTitelLabel.b("");
                    }
                }

                // Icon priority is bike, then ticket, then vehicle.
                if (subjectTitelLabel != null) {
                    if (session.isBike()) {
                        subjectTitelLabel.e(formManager.loadResource("bikeIcon.png"));
                    } else if (session.isTemporary()) {
                        subjectTitelLabel.e(formManager.loadResource("ticketIcon.png"));
                    } else {
                        subjectTitelLabel.e(formManager.loadResource("vehicleIcon.png"));
                    }
                }

                runOnFormThread(new Runnable() {
                    public void run() {
                        // The badge is built once per form and stored under "badge", placed
                        // relative to badgePlaceholder.
                        ReceiptPanel badge = (ReceiptPanel) receiptForm.e("badge");
                        if (badge == null) {
                            badge = createFormAdapter(true);
                            com.codename1.l.j testLabel = formManager.findComponent("badgePlaceholder", (com.codename1.l.k) receiptForm);
                            formManager.findContainer("receiptPanel", receiptForm).b(testLabel, badge, null);
                            receiptForm.b("badge", (Object) badge);
                        }

                        String textAreaText = record.getPartnerName() + "\n" + getLocationText(session);
                        com.codename1.l.ai locationTextArea = formManager.findList("locationTextArea", receiptForm);
                        if (locationTextArea != null) {
                            locationTextArea.b(textAreaText);
                        }

                        String duration = session.getSubject();
                        String costAmount;
                        String calculatedCostDetails;
                        // A validated amount and its details replace the plain cost; when details
                        // exist, updateCostInfo gets no rate or period.
                        if (session.hasValidatedAmount()) {
                            costAmount = session.validatedAmount;
                            calculatedCostDetails = session.validatedDetails;
                        } else {
                            costAmount = session.cost;
                            calculatedCostDetails = null;
                        }
                        // For an inactive session every slot except the record and zone info is
                        // null, so no times or cost are passed.
                        badge.setReceipt(
                                record, userSessionStopped ? resolve("receiptDuration") : null, userSessionStopped ? DurationFormatter.formatDurationFull(asCallback(), session.getStopTime() - session.startTime, true, false, true) : null,
                                userSessionStopped ? resolve("receiptStart") : null, userSessionStopped ? StringUtil.leftPart(session.startTimeText) : null, userSessionStopped ? StringUtil.rightPart(session.startTimeText) : null,
                                userSessionStopped ? resolve("receiptStop") : null, userSessionStopped ? StringUtil.leftPart(duration) : null, userSessionStopped ? StringUtil.rightPart(duration) : null,
                                userSessionStopped ? resolve("receiptCost") : null, userSessionStopped ? costAmount : null, userSessionStopped ? session.costRate : null, userSessionStopped ? session.costPeriod : null,
                                userSessionStopped ? calculatedCostDetails : null, null, record.getSession().getZoneInfo());
                        updateCostInfo(receiptForm, userSessionStopped, (calculatedCostDetails != null ? null : session.costRate), (calculatedCostDetails != null ? null : session.costPeriod), footerText);
                    }
                });
            }
        }

        return receiptForm.bf();
    }

    /**
     * Fills "receiptCostDetails" with the rate for %s1 and then the minutes for %s2. Example: rate
     * "2.00" and minutes "15" replace both markers in the template.
     */
    public String formatCostDetails(String rate, String minutes) {
        return StringUtil.replaceAll(StringUtil.replaceAll(this.resolve("receiptCostDetails"), "%s1", rate), "%s2", minutes);
    }

    /**
     * Task callback that only calls showFormContent in the background; its start, error and
     * success hooks do nothing.
     */
    private class FormCallback implements MobileApp.TaskCallback {

        private com.codename1.l.r form;

        FormCallback(com.codename1.l.r form) {
            this.form = form;
        }

        @Override
        public void doInBackground(MobileApp.CancellableTask task, Object result) throws Exception {
            ParkingController.this.showFormContent(form);
        }

        @Override
        public void onStart(MobileApp.CancellableTask task, Object result) {
        }

        @Override
        public void onError(MobileApp.CancellableTask task, Object result, Exception e) {
        }

        @Override
        public void onSuccess(MobileApp.CancellableTask task, Object result) {
        }
    }

}
