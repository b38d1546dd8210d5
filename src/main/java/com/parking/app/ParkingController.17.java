/*
 * Connects the parking app's forms to the server-side session operations. It reads the values the
 * user entered on the start forms, then starts, stops, cancels and restarts parking sessions
 * through MobileApp.TaskCallback objects. Blocking requests run in doInBackground, and every form
 * change is posted back with runOnFormThread. The shared session list, activeSession, paymentState
 * and the last server clock response are kept in step as sessions change. When a session refresh
 * fails with an IOException, a retry loop takes over; it backs off up to 30 seconds and stops when
 * a newer retry starts or the form manager's revision moves on.
 */
package com.parking.app;

import com.codename1.l.h_2;
import com.parking.app.config.ConfigBuilder;
import com.app.payment.ErrorListener;
import com.app.payment.PaymentFlow;
import com.app.payment.Refreshable;
import com.app.payment.SelectionListener2;
import com.app.payment.SessionListModel;
import com.app.payment.ValidationException;
import com.b.a.c.splash.SplashImageManager;
import com.parking.app.reminder.BoolCallback;
import com.parking.app.reminder.CalendarReminders;
import com.b.permit.response.DeltaResponse;
import com.b.permit.response.PurchaseRecord;
import com.b.permit.response.StateHolder;
import com.b.permit.response.TextElement;

import ee.brivono.framework.mobile.model.ComboItem;
import ee.brivono.framework.mobile.GpsLocation;
import ee.brivono.framework.mobile.LocationListener2;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.model.Account;
import ee.brivono.framework.mobile.model.Deposit;
import ee.brivono.framework.mobile.model.ParkingInfo;
import ee.brivono.framework.mobile.model.ParkingRecord;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.model.ParkingZone;
import ee.brivono.framework.mobile.model.ParkingZoneParser;
import ee.brivono.framework.mobile.model.ServiceException;
import ee.brivono.framework.mobile.net.Session;
import ee.brivono.framework.mobile.notify.PauseGate;
import ee.brivono.framework.mobile.notify.TimerProvider;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;

import app.ui.AbstractComponentHandler;

/**
 * One controller object serves all of these framework interfaces, and nearly every method below
 * works through formManager to find, show and change forms.
 */
public class ParkingController extends AbstractComponentHandler implements ParkingZoneParser, MobileApp.FormListener,
        LocationListener2, Session, Resolver, HeaderSource, Availability, Gateway, SessionProvider, TimerProvider {
    static ParkingController instance;
    private static int refreshDelayMs = 250;
    private static Object lock2 = new Object();
    /**
     * setFormFieldsEnabled matches these names by suffix: names ending in "Field" are looked up as
     * text fields, names ending in "Combo" as combo boxes, and any other name is skipped.
     */
    private static final String[] controlNames;

    private PaymentFlow paymentSession;
    private boolean started;
    ParkingConfig config;
    /**
     * Shown by resetCancelForm and by the stop callback's onStart while a cancel or stop request
     * is running.
     */
    com.codename1.l.v retryLabel;
    /**
     * The stop callback sets this when a stop succeeds while the stop form is still the current
     * form.
     */
    private int retryCount;
    CalendarReminders accountTable;
    /**
     * Added to the y coordinate of every background image drawn by paintBackground, so a non-zero
     * value shifts the image vertically.
     */
    private int backgroundOffsetY;
    /**
     * Set by handleSessionUpdate for a pending session just before pendingForm is shown, so later
     * steps can pick up the record and its flags.
     */
    StateHolder paymentState;
    long releaseTime;
    /**
     * handlePendingForm consumes this name once and always clears it, even when opening the form
     * throws.
     */
    String pendingFormName;
    private com.codename1.l.t assetForm;
    Timer refreshTimer;
    private ScheduledTask appState;
    /**
     * Together with detailLabel and hintLabel, this caches one background image per paint mode;
     * each is loaded on the first paint that needs it.
     */
    private com.codename1.l.t splashBackground;
    private com.codename1.l.t detailLabel;
    private com.codename1.l.t hintLabel;
    /**
     * Non-null only while a retry callback's doInBackground is running; its finally block resets
     * it.
     */
    private com.codename1.l.r currentForm2;
    public String displayText;
    public MobileApp.TaskCallback pendingCallback;
    protected MobileApp formManager;
    protected SessionListModel sessionList;
    public ParkingController.PollTask pollTask;
    private boolean customOperationsEnabled;
    /**
     * clockWarningShown blocks a second clock warning while one is already on screen, and the
     * dismiss action resets it.
     */
    private boolean clockWarningAcknowledged = false;
    private boolean clockWarningShown = false;
    long refreshTime = 0L;
    ParkingSession activeSession = null;
    public PurchaseRecord purchase = null;
    /**
     * Last time_check response. While it is null, syncServerTime always fetches a new one.
     */
    public DeltaResponse clockSource = null;
    private AppRatingController infoState;

    private boolean startFormActiveFlag;
    /**
     * Generation counter for retry loops: each new loop increments it, and an older loop that sees
     * a different value stops itself.
     */
    private int errorCode2;

    /**
     * These three fields are reset by handleSession whenever it starts loading splash data for a
     * session with an owner partner ID.
     */
    private boolean credentialRequested;
    private GpsLocation carSubscriber;
    private long credentialRequestTime;
    private Hashtable infoFileMap;

    /**
     * Only doInBackground does anything: it runs prepareForm off the form thread. The start,
     * success and error hooks are empty, so a failure in prepareForm produces no visible reaction.
     */
    private class FormCallback implements MobileApp.TaskCallback {
        private com.codename1.l.r form;

        FormCallback(com.codename1.l.r form) {
            this.form = form;
        }

        @Override
        public void doInBackground(MobileApp.CancellableTask task, Object source) throws Exception {
            ParkingController.this.prepareForm(this.form);
        }

        @Override
        public void onStart(MobileApp.CancellableTask task, Object source) {
        }

        @Override
        public void onError(MobileApp.CancellableTask task, Object source, Exception ex) {
        }

        @Override
        public void onSuccess(MobileApp.CancellableTask task, Object source) {
        }
    }

    /**
     * Returns the value the user gave on the start form that matches the zone. With isNumeric the
     * value is bare; otherwise it has a leading comma, e.g. carField "ABC123" gives ",ABC123".
     * getStartFormName picks the text field. On non-car forms, when that field is missing or its
     * row is hidden, the subjectCombo selection is used if subjectRow is shown. Otherwise the
     * zone's short name is used, then its full name, then "". An unrecognised form name leaves
     * both textField and rowName null and drops into the same fallback path.
     */
    private String findFormValue(ParkingZone zone, com.codename1.l.r form, boolean isNumeric) {
        String inputRowName = this.getStartFormName(zone);
        h_2 cb = null;
        com.codename1.l.aj textField = null;
        String rowName = null;
        String value = "";
        if (inputRowName.equals("startFormCar")) {
            textField = this.formManager.findTextField("carField", form);
            rowName = "carRow";
        } else if (inputRowName.equals("startFormPBS") || inputRowName.equals("startFormEVC")) {
            textField = this.formManager.findTextField("spaceField", form);
            rowName = "spaceRow";
        } else if (inputRowName.equals("startFormID")) {
            textField = this.formManager.findTextField("idField", form);
            rowName = "idRow";
        } else if (inputRowName.equals("startFormTicket")) {
            textField = this.formManager.findTextField("idField", form);
            rowName = "idRow";
        }

        String fallback;
        // The car form always uses its text field. Every other form falls back when the field is
        // absent or its row is not shown.
        if (!inputRowName.equals("startFormCar") && (textField == null || rowName != null
                && !this.formManager.isShown(this.formManager.findComponent(rowName, (com.codename1.l.k) form)))) {
            if (!this.formManager.isShown(this.formManager.findComponent("subjectRow", (com.codename1.l.k) form))) {
                fallback = zone.details.shortName;
                if (fallback == null || fallback.length() == 0) {
                    fallback = zone.details.name;
                }

                if (fallback == null) {
                    fallback = "";
                }
                // Clearing the field makes the fallback branch below run even when a field exists
                // but its row is hidden.
                textField = null;
            } else {
                cb = this.formManager.findComboBox("subjectCombo", form);
                fallback = null;
            }
        } else {
            fallback = null;
        }

        if (cb != null) {
            com.codename1.l.e.g model = cb.I();
            // Adds the leading comma; the numeric case below replaces the whole value with the
            // bare selected item.
            value = value + ",";
            Object selectedItem = model.a(model.b());
            if (isNumeric) {
                value = "" + selectedItem;
            } else if (selectedItem instanceof ComboItem) {
                value = value + ((ComboItem) selectedItem).getValue();
            } else {
                value = value + selectedItem.toString();
            }
        } else if (textField != null) {
            String text = textField.v();
            // Only the car form looks at the car selection combo; other forms use the typed text
            // as it is.
            if (inputRowName.equals("startFormCar")) {
                boolean carSelectVisible = this.formManager.isShown(
                        this.formManager.findComponent("carSelectRow", (com.codename1.l.k) form));
                if (carSelectVisible) {
                    h_2 carSelectCombo = this.formManager.findComboBox("carSelectCombo", form);
                    if (carSelectCombo != null
                            && carSelectCombo.G() != carSelectCombo.I().a() - 1
                            && carSelectCombo.x() > 1) {
                        // Prefer the car chosen in the selection combo over the typed text
                        text = (String) carSelectCombo.H();
                    }
                }
            }
            // Numeric mode returns the text bare, e.g. "12". Otherwise it gets a comma in front,
            // e.g. ",12".
            if (isNumeric) {
                value = text;
            } else {
                value = value + "," + text;
            }
        } else if (fallback != null) {
            if (isNumeric) {
                value = fallback;
            } else {
                value = value + "," + fallback;
            }
        }

        return value;
    }

    /**
     * Counterpart of resetCancelForm, run after a cancel request ends either way: it hides the
     * progress indicator and the large cancel container, shows the buttons again and re-enables
     * the inputs.
     */
    public void setupCancelForm(com.codename1.l.r form) {
        this.hideProgress();
        hideComponent((com.codename1.l.j) this.formManager.findContainer("largeCancelContainer", form));
        showComponent((com.codename1.l.j) this.formManager.findContainer("buttonsContainer", form));
        this.setFormEnabled(form, true);
        form.J();
    }

    /**
     * The form's own name decides which controls are toggled.
     */
    private void setFormEnabled(com.codename1.l.r form, boolean enabled) {
        String formName = form.bf();
        this.setFormFieldsEnabled(form, formName, enabled);
    }

    /**
     * Each form kind gets different treatment. For startFormEVC, only the direct children of
     * outletPanel that are instances of d_2 are toggled. For valetStartForm, only durationCombo
     * and rateCombo are toggled, and both must exist because their lookups are not null-checked.
     * valetConfirmForm and the two admin car forms are left alone. Every other form has each
     * listed control found by name, and controls that are absent are skipped.
     */
    protected void setFormFieldsEnabled(com.codename1.l.r form, String formName, boolean enabled) {
        int i;
        if ("startFormEVC".equals(formName)) {
            com.codename1.l.k panel = this.formManager.findContainer("outletPanel", form);

            for (i = 0; i < panel.by(); ++i) {
                com.codename1.l.j child = panel.b(i);
                if (child instanceof com.codename1.l.d_2) {
                    child.s(enabled);
                }
            }
        } else if ("valetStartForm".equals(formName)) {
            this.formManager.findComboBox("durationCombo", form).s(enabled);
            this.formManager.findComboBox("rateCombo", form).s(enabled);
        } else if (!"valetConfirmForm".equals(formName) && !"adminCarsForm".equals(formName)
                && !"adminCarForm".equals(formName)) {
            for (i = 0; i < controlNames.length; ++i) {
                String name = controlNames[i];
                if (name.endsWith("Field")) {
                    com.codename1.l.aj textField = this.formManager.findTextField(name, form);
                    if (textField != null) {
                        textField.c(enabled);
                    }
                } else if (name.endsWith("Combo")) {
                    h_2 cb = this.formManager.findComboBox(name, form);
                    if (cb != null) {
                        cb.s(enabled);
                    }
                }
            }
        }

    }

    /**
     * Puts the form into its busy state for a cancel: both containers are hidden, the inputs are
     * disabled and retryLabel is shown. The cancel callback's onStart calls it before the request
     * is sent.
     */
    public void resetCancelForm(com.codename1.l.r form) {
        hideComponent((com.codename1.l.j) this.formManager.findContainer("largeCancelContainer", form));
        hideComponent((com.codename1.l.j) this.formManager.findContainer("buttonsContainer", form));
        this.setFormEnabled(form, false);
        this.showLabel(form, this.retryLabel);
    }

    /**
     * The session is always registered through handleSession. A pending session stops there.
     * Otherwise the server time is synced when syncTime is set, and a session that is not yet
     * completed is added to sessionList on the form thread.
     */
    private void handleSessionStart(final ParkingRecord record, boolean syncTime) {
        handleSession(record);
        if (!record.getSession().isPending()) {
            if (syncTime) {
                this.syncServerTime();
            }

            if (!record.getSession().isCompleted()) {
                this.runOnFormThread(new Runnable() {
                    @Override
                    public void run() {
                        ParkingController.this.sessionList.addSession(record);
                    }
                });
            }
        }

    }

    /**
     * The branches are tried in order: state 5 goes to the start form; stopFlag with a pending
     * session goes to pendingForm; most other cases open the session form; only a completed
     * session that has details and is reached with stopFlag set goes to its info form and then the
     * comment form.
     */
    private void handleSessionUpdate(final ParkingRecord record, final boolean activeFlag, boolean stopFlag,
            String referralCode) {
        if (record.getSession().getState() == 5) {
            this.runOnFormThread(new Runnable() {
                @Override
                public void run() {
                    // When another form is showing, the session is stored on startForm as
                    // "waitingSession" and startForm is shown. When startForm is already current,
                    // proceedWithSession handles the session directly.
                    if (!"startForm".equals(ParkingController.this.formManager.getCurrentForm().bf())) {
                        com.codename1.l.r startForm = ParkingController.this.formManager.getForm("startForm");
                        startForm.b("waitingSession", record.getSession());
                        ParkingController.this.showForm2("startForm");
                    } else {
                        ParkingController.this.proceedWithSession(record.getSession());
                    }

                }
            });
        } else if (stopFlag && record.getSession().isPending()) {
            // The pending record is kept in paymentState so pendingForm can continue with it after
            // it is shown.
            this.paymentState = new StateHolder(record, activeFlag, false, referralCode, false);
            this.showFormByName("pendingForm");
        } else if (!record.hasDetails() || !stopFlag || !record.getSession().isCompleted()) {
            this.activeSession = record.getSession();
            this.runOnFormThread(new Runnable() {
                @Override
                public void run() {
                    // The reminder state is set to the inverse of activeFlag.
                    ParkingController.updateReminderState(ParkingController.this, !activeFlag);
                }
            });
            record.getSession().isCompleted();
            // For an active session, the session form opens only inside runEvcCheck's callback,
            // after the clock warning check. The boolean the callback receives is not used.
            if (activeFlag) {
                this.runEvcCheck(record, true, new BoolCallback() {
                    @Override
                    public void onToggled(boolean status) {
                        ParkingController.this.showClockWarning();
                        ParkingController.this.openSessionForm(new ConfigBuilder(record).setRetryOnFailure(true));
                    }
                });
            } else {
                // A session that is not active reports its reminder as turned off, passing only
                // this session's ID in the middle array. This happens only when accountTable
                // exists, EVC is available and the session has a reminder.
                if (this.accountTable != null && this.isEvcAvailable() && record.getSession().hasReminder()) {
                    this.updateTurnedOffWarnings(new String[0], new String[]{record.getSession().sessionID},
                            new String[0]);
                }

                this.openSessionForm(new ConfigBuilder(record).setRetryOnFailure(true));
            }

        } else {
            // The info form is shown at once. The comment form is queued on the form thread, so it
            // opens after the info form.
            this.showFormNow(record.getSession().info, false);
            this.runOnFormThread(new Runnable() {
                @Override
                public void run() {
                    ParkingController.this.openCommentForm();
                }
            });
        }
    }

    public String getExpiresText(ParkingSession session) {
        // Charging sessions get the charging wording and all other sessions the parking wording.
        return this.resolve(session.isCharging() ? "chargingExpiresAt" : "parkingExpiresAt");
    }

    public String getExpiresPrefix(ParkingSession session) {
        return this.resolve(session.isCharging() ? "chargingExpiresPrefix" : "parkingExpiresPrefix");
    }

    public String getLocationNumberDesc(ParkingSession session) {
        // Every "%s" in the resolved template is replaced with the session's location number.
        return StringUtil.replaceAll(this.resolve("shortLocationNumberDesc"), "%s", session.getLocationNumber());
    }

    /**
     * onStart puts the form in its busy state, and doInBackground sends parking_cancel with the
     * session ID under "data". On both success and error, setupCancelForm is queued on the form
     * thread to restore the form. On error, handleError is also called after the restore has been
     * queued.
     */
    private MobileApp.TaskCallback createCancelCallback(final com.codename1.l.r form, final ParkingSession session) {
        return new MobileApp.TaskCallback() {
            @Override
            public void onStart(MobileApp.CancellableTask task, Object source) {
                ParkingController.this.resetCancelForm(form);
            }

            @Override
            public void doInBackground(MobileApp.CancellableTask task, Object source) throws Exception {
                Hashtable par = ParkingController.this.getParams();
                par.put("data", session.sessionID);
                ParkingController.this.requestOperationDefault("parking_cancel", par);
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask task, Object source) {
                ParkingController.this.runOnFormThread(new Runnable() {
                    @Override
                    public void run() {
                        ParkingController.this.setupCancelForm(form);
                    }
                });
            }

            @Override
            public void onError(MobileApp.CancellableTask task, Object source, Exception ex) {
                ParkingController.this.runOnFormThread(new Runnable() {
                    @Override
                    public void run() {
                        ParkingController.this.setupCancelForm(form);
                    }
                });
                ParkingController.this.handleError(task, ex);
            }
        };
    }

    public MobileApp.TaskCallback createFormCallback(com.codename1.l.r form, String formName, boolean flag,
            ParkingSession session) {
        // Equivalent to createStepCallback with step 0.
        return this.createStepCallback(form, formName, flag, session, 0);
    }

    public MobileApp.TaskCallback createStepCallback(final com.codename1.l.r form, String formName, final boolean flag,
            final ParkingSession session, final int step) {
        return new ParkingController$64(this, form, step, formName, flag, session);
    }

    public void showStartError(final int reason) {
        this.runOnFormThread(new Runnable() {
            @Override
            public void run() {
                com.codename1.l.r errorForm = ParkingController.this.formManager.getForm("startErrorForm");
                // The reason is stored on startErrorForm under "flowType".
                errorForm.b("flowType", new Integer(reason));
            }
        });
        this.showForm2("startErrorForm");
    }

    /**
     * Sends account_check for "wallet,private" followed by the configured suffix, limited to the
     * "parking" service, and applies the returned Account. Any failure of the request is thrown to
     * the caller before applyAccount runs.
     */
    public void checkAccountStatus() throws Exception {
        Hashtable par = this.getParams();
        par.put("data", "wallet,private" + config.getAccountCheckSuffix());
        par.put("services", "parking");
        Account acc = (Account) this.requestOperationDefault("account_check", par);
        this.applyAccount(acc);
    }

    /**
     * When sessionList has entries, calls openSession with a null ID and returns true. With an
     * empty list it does nothing and returns false.
     */
    final boolean clearPendingIfAny() {
        if (this.sessionList.getCount() > 0) {
            this.openSession((String) null);
            return true;
        } else {
            return false;
        }
    }

    /**
     * For a non-network error, the owner is refreshed at once and the error is shown. For an
     * IOException, the owner is not refreshed; the error is reported, the "networkErrorRestoring"
     * status is shown and a retry task starts. Once a retry succeeds, the status is cleared and
     * the owner is refreshed if it is not up to date. If the retry fails for another reason,
     * errorListener receives the error.
     */
    private void handleSessionError(String message, final Exception exception, final Refreshable owner,
            final ErrorListener errorListener) {
        boolean isNetworkError = exception instanceof IOException;
        if (!isNetworkError) {
            owner.refresh();
        }

        if (isNetworkError) {
            this.handleServiceError(message, exception);
            this.setStatusMessage(this.resolve("networkErrorRestoring"));
            MobileApp.TaskCallback taskCallback = this.createRetryCallback(this.formManager.getCurrentForm(),
                    new Runnable() {
                        @Override
                        public void run() {
                            ParkingController.this.setStatusMessage("");
                            if (!owner.isUpToDate()) {
                                owner.refresh();
                            }

                        }
                    }, errorListener);
            this.runTask(taskCallback);
        } else {
            this.showErrorMessage(message, exception);
        }

    }

    /**
     * doInBackground repeats a cycle until it is told to stop. Each cycle waits on PauseGate,
     * recomputes the wait and calls processSessions. An IOException starts another cycle. A normal
     * return ends the loop, and any other exception is thrown to onError. The loop also ends when
     * formManager is null or its revision has gone stale.
     */
    private MobileApp.TaskCallback createRetryCallback(final com.codename1.l.r form, final Runnable onRetry,
            final ErrorListener errorListener) {
        return new MobileApp.TaskCallback() {
            @Override
            public void doInBackground(MobileApp.CancellableTask task, Object source) throws Exception {
                // Example: if a second retry starts while the first is still waiting, the counter
                // goes from 1 to 2. The first loop then sees requestId 1 != 2, throws
                // ValidationException and exits quietly.
                ++ParkingController.this.errorCode2;
                final int requestId = ParkingController.this.errorCode2;
                ParkingController.this.currentForm2 = form;

                try {
                    // The revision is captured once so the loop can notice that the UI has moved
                    // on since the retry started.
                    final int currentRevision = ParkingController.this.formManager.getRevision();
                    long iterationTimeoutMs = 2500L;
                    boolean done = false;

                    // Clears any earlier signal, so only a signal raised after the loop starts can
                    // shorten the first wait.
                    PauseGate.consumeFlag();

                    do {
                        PauseGate.pause(iterationTimeoutMs);
                        // A signal during the wait resets the delay to 2500 ms. Without one,
                        // computeBackoffMs derives the next delay from the current one.
                        if (PauseGate.consumeFlag()) {
                            iterationTimeoutMs = 2500L;
                        } else {
                            iterationTimeoutMs = ParkingController.this.computeBackoffMs(iterationTimeoutMs);
                        }

                        // Caps the wait at 30 seconds; e.g. a computed 40000 ms becomes 30000 ms.
                        if (iterationTimeoutMs > 30000L) {
                            iterationTimeoutMs = 30000L;
                        }

                        boolean shouldRetry = false;

                        try {
                            // a newer retry has started, so this one stops
                            if (requestId != ParkingController.this.errorCode2) {
                                throw new ValidationException();
                            }

                            ParkingController.this.processSessions(true, null, null,
                                    new SelectionListener2() {
                                        @Override
                                        public void onSelected(ParkingRecord record, boolean flag,
                                                               ParkingSession session, ParkingInfo info, int code) {
                                            // onRetry runs only when processSessions reports a
                                            // selection through this listener.
                                            onRetry.run();
                                        }
                                    }, 2, null);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            shouldRetry = true;
                        }

                        // Reaching this point without an IOException means processSessions
                        // returned normally, so there is nothing left to retry.
                        if (!shouldRetry) {
                            done = true;
                        }

                        if (ParkingController.this.formManager == null
                                || ParkingController.this.formManager.isStale(currentRevision)) {
                            done = true;
                        }
                    } while (!done);
                } finally {
                    // Runs on every exit, including the ValidationException from a superseded
                    // loop.
                    ParkingController.this.currentForm2 = null;
                }

            }

            @Override
            public void onError(MobileApp.CancellableTask task, Object source, Exception ex) {
                // ValidationException marks a loop that a newer retry replaced, so it is dropped
                // silently. Every other error clears the status and goes to errorListener with the
                // task's description.
                if (!(ex instanceof ValidationException)) {
                    ParkingController.this.setStatusMessage("");
                    errorListener.onError(ParkingController.this.describeTask(task), ex);
                }

            }

            @Override
            public void onStart(MobileApp.CancellableTask task, Object source) {
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask task, Object source) {
            }
        };
    }

    /**
     * Runs parking_start again for the record saved in paymentState. It then wraps the resulting
     * session in a new ParkingRecord, using the source's info and an offset from
     * computeOffsetSeconds.
     */
    private ParkingRecord buildRestartedSession(StateHolder paymentState, ParkingSession session,
            com.codename1.l.r form, boolean ignoreFailures) throws Exception {
        ParkingSession outSession = this.processSession(paymentState.getSource(), "parking_start", null,
                paymentState.getSource().getInfo(), session, form, true,
                ignoreFailures || paymentState.isActive() ? false : true, 1);
        ParkingRecord source = paymentState.getSource();
        ParkingRecord result = new ParkingRecord(source, outSession, source.getInfo(),
                this.computeOffsetSeconds(outSession));
        return result;
    }

    private MobileApp.TaskCallback createRestartCallback(final com.codename1.l.r form, final StateHolder paymentState,
            final boolean ignoreFailures) {
        return new ParkingController$69(this, ignoreFailures, form, paymentState);
    }

    /**
     * Fetches the server time when no response exists yet or when the time zone offset is large.
     * Failures are printed and swallowed, so callers continue without the new value.
     */
    final void syncServerTime() {
        if (this.clockSource == null || this.isTimeZoneOffsetLarge()) {
            try {
                this.fetchServerTime();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    private void fetchServerTime() throws Exception {
        Hashtable par = this.getParams();
        // Sends the device clock in whole seconds; e.g. 12345678 ms is sent as "12345".
        par.put("data", Long.toString(System.currentTimeMillis() / 1000L));
        this.clockSource = (DeltaResponse) this.requestOperationDefault("time_check", par);
    }

    /**
     * Minutes come from getValetDelay()/60, truncated toward zero, so -90 gives -1 and shows the
     * "behind" warning with 1. A value of 0 counts as ahead. Only one warning can be on screen at
     * a time because clockWarningShown stays set until the message's action resets it.
     */
    private void showClockWarning() {
        if (this.isTimeZoneOffsetLarge()) {
            int minutes = this.getValetDelay() / 60;
            if (!this.clockWarningShown) {
                this.clockWarningShown = true;
                this.clockWarningAcknowledged = true;
                this.showMessage(StringUtil.replaceAll(this.resolve(minutes < 0 ? "phoneClockIsBehindWarning"
                        : "phoneClockIsAheadWarning"), "%s", "" + Math.abs(minutes)), null, new Runnable() {
                            @Override
                            public void run() {
                                ParkingController.this.clockWarningShown = false;
                                ParkingController.this.clockWarningAcknowledged = true;
                            }
                        }, true);
            }
        }

    }

    /**
     * Every record is registered, and a zone image is loaded when the record has details. Sessions
     * with a non-empty zoneType also have their text key warmed in the cache. When an owner
     * partner ID is present, credential tracking is reset and splash data is loaded; any failure
     * there is logged, not thrown.
     */
    public void handleSession(ParkingRecord record) {
        ParkingSession session = record.getSession();
        this.registerSession(record);
        if (record.hasDetails()) {
            this.loadZoneImage(record);
        }

        if (session != null && session.zoneType != null && session.zoneType.length() != 0) {
            // The returned text is ignored; the call only fills the local language cache.
            this.getCachedText(session.getTextKey());
            if (session.ownerPartnerID != null) {
                try {
                    this.credentialRequested = true;
                    this.credentialRequestTime = System.currentTimeMillis();
                    this.carSubscriber = null;
                    SplashImageManager.loadSplashIntoCache(this.formManager, this, this.infoFileMap, record);
                } catch (Exception ex) {
                    this.logError("getSessSightseeingInfoErr: ", ex);
                }
            }

        }
    }

    /**
     * When custom operations are enabled, always returns null. Otherwise it returns the local text
     * if present, or fetches the text from the server and stores it. A failed fetch stores
     * nothing, so the next call asks the server again.
     */
    private String getCachedText(String key) {
        if (this.customOperationsEnabled) {
            return null;
        } else {
            String text = this.getLocalizedText(key);
            if (text == null) {
                text = this.fetchText(key);
                if (text != null) {
                    this.saveLanguageVariable(key, text);
                }
            }

            return text;
        }
    }

    /**
     * A failed get_text request is printed and logged, and null is returned instead of an
     * exception.
     */
    private String fetchText(String key) {
        Hashtable par = this.getParams();
        par.put("data", key);

        try {
            TextElement el = (TextElement) this.requestOperationDefault("get_text", par);
            return el.text;
        } catch (Exception ex) {
            ex.printStackTrace();
            this.logError("get_text err: ", ex);
            return null;
        }
    }

    /**
     * A ServiceException from parking_cancel is logged and ignored. Any other exception is thrown
     * to the caller.
     */
    private void cancelParkingSession(String sessionId) throws Exception {
        Hashtable par = this.getParams();
        par.put("data", sessionId);

        try {
            this.requestOperationDefault("parking_cancel", par);
        } catch (Exception ex) {
            if (!(ex instanceof ServiceException)) {
                throw ex;
            }
            this.logError("parkingCancelExIgnored", ex);
        }

    }

    /**
     * doInBackground cancels the session, then reads the server's copy with parking_check. A copy
     * with a changed end time is registered as a new record. When handleActiveSession takes over
     * the result, onSuccess does nothing further.
     */
    private MobileApp.TaskCallback createStopCallback(final ParkingRecord record, final String nextForm) {
        return new MobileApp.TaskCallback() {
            private ParkingRecord updatedRecord;
            private boolean handled;

            @Override
            public void onStart(MobileApp.CancellableTask task, Object source) {
                com.codename1.l.r stopForm = ParkingController.this.formManager.getForm("stopForm");
                ParkingController.this.showLabel(stopForm, ParkingController.this.retryLabel);
            }

            @Override
            public void doInBackground(MobileApp.CancellableTask task, Object source) throws Exception {
                // Reset on every run, so a value left over from an earlier run cannot suppress
                // onSuccess.
                this.handled = false;

                try {
                    // The cancel has to happen before parking_check so the check reflects the
                    // stopped state.
                    ParkingController.this.cancelParkingSession(record.getSession().sessionID);
                    Hashtable par = ParkingController.this.getParams();
                    par.put("data", record.getSession().sessionID);
                    ParkingSession checked = (ParkingSession) ParkingController.this
                            .requestOperationDefault("parking_check", par);
                    if (ParkingController.this.handleActiveSession(checked, (ParkingZone) null)) {
                        this.handled = true;
                        return;
                    }

                    // A replacement record, with a fresh offset from computeSessionOffset, is
                    // built only when the checked end time differs from the held one.
                    if (checked.endTime != record.getSession().endTime) {
                        int offset = ParkingController.computeSessionOffset(ParkingController.this, checked);
                        this.updatedRecord = new ParkingRecord(record, checked, record.getInfo(), offset,
                                record.getOrigin());
                        ParkingController.this.handleSession(this.updatedRecord);
                    }
                } finally {
                    // The session cache is cleared on every exit path, including early returns and
                    // exceptions.
                    ParkingController.this.clearSessionCache();
                }

            }

            @Override
            public void onSuccess(MobileApp.CancellableTask task, Object source) {
                if (!this.handled) {
                    ParkingController.this.runOnFormThread(new Runnable() {
                        @Override
                        public void run() {
                            // The runnable reads updatedRecord, which is set only in the end-time
                            // branch of doInBackground.
                            ParkingController.this.activeSession = updatedRecord.getSession();
                            ParkingController.refreshSessionView(ParkingController.this, updatedRecord, null);
                            // finishStop posts its own runnable, so progress hiding and navigation
                            // happen after this runnable finishes.
                            finishStop(true);
                            ParkingController.onSessionStopped(ParkingController.this, updatedRecord);
                            if (nextForm != null) {
                                ParkingController.this.showFormNow(nextForm, true);
                            }

                        }
                    });
                }
            }

            @Override
            public void onError(MobileApp.CancellableTask task, Object source, Exception ex) {
                this.finishStop(false);
                ParkingController.this.handleError(task, ex);
            }

            // After a successful stop with the stop form still current, only retryCount is set. In
            // every other case, including every error, onStopFormBack runs. Progress is hidden in
            // both cases.
            private void finishStop(final boolean showReceipt) {
                ParkingController.this.runOnFormThread(new Runnable() {
                    @Override
                    public void run() {
                        ParkingController.this.hideProgress();
                        com.codename1.l.r current = ParkingController.this.formManager.getCurrentForm();
                        if (showReceipt && current != null && "stopForm".equals(current.bf())) {
                            ParkingController.this.retryCount = 204;
                        } else {
                            ParkingController.this.onStopFormBack();
                        }

                    }
                });
            }
        };
    }

    /**
     * Without checkData, a new ParkingInfo is built from the zone and the zone's validation
     * message is passed on. With checkData, the record's own info is used and no message is
     * passed. Start code 1 is always used.
     */
    private MobileApp.TaskCallback createExtendedCallback(com.codename1.l.r form, Deposit chosenDeposit,
            ParkingRecord session, ParkingZone zone, boolean flag, Hashtable checkData) {
        return this.createSessionCallback(form, session, chosenDeposit,
                checkData == null ? new ParkingInfo(this, zone) : session.getInfo(), null, 1, flag,
                checkData == null ? zone.validationMessage : null, null, checkData);
    }

    protected MobileApp.TaskCallback createSessionCallback(final com.codename1.l.r form, ParkingRecord session,
            final Deposit chosenDeposit, ParkingInfo outlet, final String reason, final int startCode,
            final boolean flag, final String validationMsg, ParkingSession preview, Hashtable checkData) {
        return new ParkingController$72(this, session, preview, checkData, chosenDeposit, reason, flag, outlet, form,
                validationMsg, startCode);
    }

    /**
     * The expire runnable adds the record to sessionList, updates the reminder state and switches
     * to stopForm on the form thread. With end reminders enabled, it runs only inside
     * runEvcCheck's callback, after the clock warning check.
     */
    private void stopParkingSession(final ParkingRecord stopped) {
        final Runnable expire = new Runnable() {
            @Override
            public void run() {
                ParkingController.this.runOnFormThread(new Runnable() {
                    @Override
                    public void run() {
                        ParkingController.this.sessionList.addSession(stopped);
                        ParkingController.updateReminderState(ParkingController.this,
                                !ParkingController.this.isEndReminderEnabled());
                        ParkingController.switchToForm(ParkingController.this, "stopForm");
                    }
                });
            }
        };
        if (this.isEndReminderEnabled()) {
            this.runEvcCheck(stopped, false, new BoolCallback() {
                @Override
                public void onToggled(boolean status) {
                    ParkingController.this.showClockWarning();
                    expire.run();
                }
            });
        } else {
            expire.run();
        }

    }

    private void logValidationException(ValidationException ex) {
        // Only prints the stack trace; nothing is shown to the user.
        ex.printStackTrace();
    }

    private MobileApp.TaskCallback createNavigateCallback(final ParkingRecord record, final com.codename1.l.r form,
            final boolean flag) {
        return new ParkingController$75(this, form, record, flag);
    }

    @Override
    protected void onFormEntered(com.codename1.l.r form) {
        form.J();
        form.aD();
    }

    /**
     * Always returns true. A pending form name opens in the settings web view when an end URL is
     * configured, passing the current form's name. Otherwise navigation is reset, a payment
     * callback is stored in pendingCallback and the form is opened.
     */
    @Override
    protected boolean handlePendingForm() {
        if (this.formManager != null) {
            ((com.codename1.l.m) this.formManager.getForm("messageBox")).bO();
            if (this.pendingFormName != null) {
                try {
                    if (null != this.getWebViewEndUrl()) {
                        com.codename1.l.r current = this.formManager.getCurrentForm();
                        this.openSettingsWebView(this.appendLanguage(this.pendingFormName),
                                current != null ? current.bf() : null);
                    } else {
                        this.formManager.resetNavigation();
                        this.pendingCallback = this.createPaymentCallback(false, false, false, false,
                                this.formManager.getCurrentForm() == this.formManager.loadForm("fundsForm1", false)
                                        ? 1 : 0, false);
                        this.openForm(this.appendLanguage(this.pendingFormName), (com.codename1.l.r) null);
                    }
                } finally {
                    // Cleared in finally, so a form that failed to open is not opened again on the
                    // next call.
                    this.pendingFormName = null;
                }
            }
        }

        return true;
    }

    /**
     * Mode priority is splash, then shaded, then plain, then the default image. Plain mode fills
     * the bounds with a fixed colour and returns without drawing an image. Each image is loaded
     * once and cached in its field; if a load returns null, nothing is drawn and the load is tried
     * again on the next paint.
     */
    private void paintBackground(com.codename1.l.s graphics, com.codename1.l.f.e style,
            com.codename1.l.c.d bounds, boolean splash, boolean shaded, boolean plain, com.codename1.l.r form) {
        com.codename1.l.t image;
        if (splash) {
            if (this.splashBackground == null) {
                this.splashBackground = this.formManager.loadImage(MobileApp.getResourcePath()
                        + "/background_image_splash.jpg");
            }
        } else if (shaded) {
            if (this.hintLabel == null) {
                this.hintLabel = this.formManager.loadImage(MobileApp.getResourcePath()
                        + "/background_image_shaded.jpg");
            }
        } else if (plain) {
            graphics.a(16777215);
            graphics.d(bounds.e(), bounds.f(), bounds.c().a(), bounds.c().b());
            return;
        } else if (this.detailLabel == null) {
            this.detailLabel = this.formManager.loadImage(MobileApp.getResourcePath() + "/background_image.jpg");
        }

        // The same priority is applied again to pick the cached image that was loaded above.
        if (splash) {
            image = this.splashBackground;
        } else if (shaded) {
            image = this.hintLabel;
        } else {
            image = this.detailLabel;
        }

        if (image != null) {
            int x = bounds.e();
            int y = bounds.f();
            // The shift moves only the image's y position; its width and height still come from
            // the bounds.
            y += this.backgroundOffsetY;
            int width = bounds.c().a();
            int height = bounds.c().b();
            graphics.a(image, x, y, width, height);
        }

    }

}
