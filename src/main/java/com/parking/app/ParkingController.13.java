/*
 * Coordinates the parking app's login, registration, funding, car-discovery and language-change
 * flows, and keeps the session state they share: the account, auth token, location fixes, pending
 * command or link, and the form manager. A login runs as a task callback from loginCallback:
 * prepare shows a status form, execute saves the phone number and PIN choice, then either submits
 * the register form or calls checkAccount. Both routes end in afterCheck, which looks up any
 * active parking, branches on the web-registration mode, loads notices and calls
 * continueAfterLogin to choose the next screen. checkAccount builds the account_check data list
 * and recovers once from an ask_pay_confirm error before storing the account and refreshing state.
 * changeLanguage rebuilds the forms and logs in again on the UI thread while the calling thread
 * blocks until that work ends.
 */
package com.parking.app;

import com.parking.app.flow.ConfirmListener;
import com.parking.app.flow.SessionStore;
import com.parking.app.model.FundingOffer;

import ee.brivono.framework.mobile.AccountLoader;
import ee.brivono.framework.mobile.LocationFix;
import ee.brivono.framework.mobile.LocationProvider;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StatusPoller;
import ee.brivono.framework.mobile.Store;
import ee.brivono.framework.mobile.StoreUtil;
import ee.brivono.framework.mobile.ZoneMap;
import ee.brivono.framework.mobile.api.Account;
import ee.brivono.framework.mobile.api.ParkingCheck;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.api.ServerResponse;
import ee.brivono.framework.mobile.model.ServiceException;
import ee.brivono.framework.mobile.model.DataListener;
import ee.brivono.framework.mobile.model.ErrorListener;
import ee.brivono.framework.mobile.model.UpdateListener;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * Receives framework callbacks through the listener interfaces it implements, and holds the
 * mutable state that the login task, car discovery and funding code read and change across calls.
 */
public class ParkingController extends AppBase.AbstractComponentHandler implements ee.brivono.framework.mobile.api.ResponseListener,
        MobileApp.FormListener, ee.brivono.framework.mobile.AppListener,
        ee.brivono.framework.mobile.event.InputCollectionHandler, ee.brivono.framework.mobile.model.AppCreationHandler,
        ee.brivono.framework.mobile.model.AppStateHandler, DataListener, ErrorListener,
        UpdateListener, ee.brivono.framework.mobile.runtime.AppActionHandler {
    /**
     * loadAccount passes this static reference, not the receiver, as the first argument to
     * AccountLoader.load.
     */
    static ParkingController instance;
    // keys of the values kept in the local store
    static final Vector storeKeys = new Vector<>();
    /**
     * Passed to formManager.hideProgress when a non-registration login fails, before the PIN or
     * general error is shown.
     */
    private static int errorDelay = 250;
    private boolean started;
    private com.parking.app.flow.FlowState flowState;
    /**
     * Compared with "2", "3", "4", "5" and "7" in continueAfterLogin to decide between the
     * registered screen, reopening registration, or the verify form.
     */
    private String registrationMode;
    private ee.brivono.framework.mobile.config.RegistrationConfig registrationConfig;
    private com.parking.app.flow.ZoneView zoneView;
    /**
     * Backing store for every StoreUtil call in this class, together with storeKeys.
     */
    Store navigator;
    private LocationProvider locationProvider;
    private ZoneMap zoneMap;
    Features actionDispatcher;
    com.codename1.l.v statusLabel;
    /**
     * discoverCar sends no request while this is null, and checkAccount adds "authentication" to
     * the account_check data while it is null.
     */
    private String authToken;
    /**
     * handleError reads redirectUrl, redirectForm and errorCode from it to decide whether to retry
     * the login silently or rerun it as a registration.
     */
    private ServerResponse lastResponse;
    private int screenIndex;
    com.parking.app.model.PendingState paymentState;
    private ee.brivono.framework.mobile.service.ServiceState serviceState;
    private com.codename1.l.t dialog;
    Timer refreshTimer;
    private StatusPoller poller;
    private long lastPollTime;
    public boolean errorFormEnabled;
    private com.parking.app.flow.CachedScreen cachedScreen;
    public String title;
    public boolean loginCompleted;
    protected MobileApp formManager;
    protected SessionStore sessionManager;
    public ParkingController.PollTask pollTask;
    private final Object lock = new Object();
    private boolean foreground = true;
    /**
     * currentLocation and secondaryCredential are passed with lastUpdateTime to
     * LocationHelper.latest as the third and fourth fallbacks of a forced discoverCar.
     */
    LocationFix currentLocation = null;
    LocationFix secondaryCredential = null;
    long lastUpdateTime = 0L;
    /**
     * The preferred fix for car discovery; a non-forced discoverCar does nothing while it is null,
     * and a stale request is reset only when carSubscriber differs from it.
     */
    LocationFix activeProfile = null;
    /**
     * Replaced by setAccount after each successful account_check; afterCheck and
     * continueAfterLogin read its active parking, status, verification and language.
     */
    public Account account = null;
    /**
     * Becomes true only after checkAccount has stored an account, and stays false when the
     * ask_pay_confirm path resumes parking and returns early.
     */
    private boolean accountChecked = false;
    public com.parking.app.model.User currentUser = null;
    boolean backgrounded = false;
    private Object stateLock = new Object();
    private boolean refreshPending = false;
    private Hashtable formCache = new Hashtable<>();
    private final boolean compactMode;
    private RegistrationStore registrationStore;
    private ee.brivono.framework.base.Platform platform;
    /**
     * A command held until a mode 0 login finishes; continueAfterLogin clears it only when
     * commandCallback returns a callback for it, so an unmatched command stays pending.
     */
    private String pendingCommand;
    /**
     * prepare copies this into the login callback's generation; modes 2 and 4 drop their final
     * navigation when the two values no longer match.
     */
    int loginGeneration;
    /**
     * While true, isReady returns false and discoverCar sends nothing.
     */
    boolean closed;
    Vector pendingItems;
    /**
     * credentialRequested, carSubscriber and credentialRequestTime together stop discoverCar from
     * sending a second request while one is outstanding, until the five-minute reset in
     * discoverCar applies.
     */
    private boolean credentialRequested;
    private LocationFix carSubscriber;
    private long credentialRequestTime;
    private com.parking.app.flow.card.command.CommandHandler commandHandler;
    private com.parking.app.login.ApiClient apiClient;
    /**
     * discoverCar sends nothing while this is true.
     */
    private boolean inRegisterFlow;
    /**
     * Consumed once after a mode 0 login: it is cleared before openLink runs, so a link is tried
     * at most once.
     */
    private String pendingLink;

    /**
     * Task callback whose only work is calling reloadForm for the form given at construction; its
     * prepare, failed and done hooks do nothing, so a failed reload is not reported.
     */
    private class FormReloadCallback implements MobileApp.TaskCallback {
        private com.codename1.l.r form;

        FormReloadCallback(com.codename1.l.r form) {
            this.form = form;
        }

        @Override
        public void execute(MobileApp.CancellableTask task, Object data) throws Exception {
            ParkingController.this.reloadForm(form);
        }

        @Override
        public void prepare(MobileApp.CancellableTask task, Object data) {}

        @Override
        public void failed(MobileApp.CancellableTask task, Object data, Exception error) {}

        @Override
        public void done(MobileApp.CancellableTask task, Object data) {}
    }

    /**
     * The option values are copied into locals when the callback is built, so later changes to
     * options are not seen, except for getHook, which is read only when continueAfterLogin reaches
     * the verify branch for mode 0.
     */
    private MobileApp.TaskCallback loginCallback(com.parking.app.login.LoginOptions options) {
        boolean markLoggedIn = options.markLoggedIn();
        boolean register = options.isRegistration();
        boolean fromRegisterForm = options.isFromRegisterForm();
        boolean silent = options.isSilent();
        int mode = options.getMode();
        boolean quiet = options.isQuiet();
        boolean skipNotices = options.skipNotices();
        return new MobileApp.TaskCallback() {
            private com.parking.app.flow.notice.Notice notice;
            private int generation;
            private boolean hasLoggedIn;
            private int delay;
            private int requestId;
            private boolean registerFormSent;
            private ParkingSession pendingParking;
            // Set when a registration branch or the PIN-changed dialog takes over the flow, so
            // that continueAfterLogin then does nothing.
            private boolean handled = false;

            @Override
            public void prepare(MobileApp.CancellableTask task, Object data) {
                // A silent login returns before generation is captured, so generation keeps its
                // default 0 and the mode 2 and 4 check in continueAfterLogin passes only while
                // loginGeneration is also 0.
                if (silent) {
                    return;
                }
                generation = ParkingController.this.loginGeneration;
                // A registration shows the status-storing form only when isStatusStoringShown is
                // true, and never re-shows the current form with statusLabel.
                if (register) {
                    if (ParkingController.this.isStatusStoringShown()) {
                        ParkingController.this.displayForm(
                                ParkingController.this.createStatusForm(ParkingController.this.text("registerStatusStoring"), quiet));
                    }
                    return;
                }
                com.codename1.l.r form = ParkingController.this.formManager.currentForm();
                int currentMode = mode;
                ParkingController.this.showForm(form, ParkingController.this.statusLabel);
            }

            @Override
            public void execute(MobileApp.CancellableTask task, Object data) throws Exception {
                // Modes 0, 5, 501 and 502 are the main login modes; the same set gates notice
                // loading and the loginIndicator finish in afterCheck.
                if ((mode == 0 || mode == 5 || mode == 501 || mode == 502) && !register
                        && ParkingController.this.isTrackingAllowed()) {
                    LocationHelper.start(ParkingController.this);
                }
                // Cleared on every execution so that a notice loaded by an earlier run of this
                // callback is not shown again.
                notice = null;
                com.codename1.l.r settingsForm = ParkingController.this.formManager.getForm("settingsForm");
                String storedPhone = StoreUtil.read(ParkingController.this.navigator, ParkingController.storeKeys, "phoneNo");
                hasLoggedIn = "1".equals(StoreUtil.read(ParkingController.this.navigator, ParkingController.storeKeys, "hasLoggedIn"));
                // On a first run with no stored phone and no login, for example storedPhone null
                // and hasLoggedIn absent, "0" is written explicitly; afterCheck later writes "1".
                if ((storedPhone == null || storedPhone.length() == 0) && !hasLoggedIn) {
                    StoreUtil.write(ParkingController.this.navigator, ParkingController.storeKeys, "hasLoggedIn", "0");
                }
                String phoneNo = ParkingController.this.formManager.getTextField("phoneNoField", settingsForm).v().trim();
                // The stored phoneNo is overwritten from the settings form's phoneNoField,
                // trimmed, before any server call of this login.
                StoreUtil.write(ParkingController.this.navigator, ParkingController.storeKeys, "phoneNo", phoneNo);
                com.codename1.l.g_2 rememberBox = ParkingController.this.formManager.getCheckBox("rememberCheckbox", settingsForm);
                boolean verify = true;
                // Remembering the PIN is the default when the form has no rememberCheckbox.
                boolean remember = rememberBox == null || rememberBox.G();
                ParkingController.this.rememberPin(remember, settingsForm, "pinField");
                delay = 2500;
                requestId = ParkingController.this.formManager.currentRequestId();
                registerFormSent = false;
                // The whole account step is skipped when the request captured above is already
                // stale; no error is reported and afterCheck never runs.
                if (ParkingController.this.formManager != null && !ParkingController.this.formManager.isRequestStale(requestId)) {
                    // Modes 0, 15, 501 and 502 refresh state again before continueAfterLogin;
                    // every other mode continues right after the account step.
                    boolean refresh = mode == 0 || mode == 15 || mode == 501 || mode == 502;
                    // A one-element array so the afterCheck Runnable can see an assignment made
                    // later, in the register-form branch; when that branch already stored the
                    // account, afterCheck does not call AccountSync.store a second time.
                    boolean[] accountStored = {false};
                    boolean refreshAfter = refresh;
                    // Runs after the account check or the register-form refresh completes, and
                    // carries the rest of the login through to continueAfterLogin.
                    Runnable afterCheck = new Runnable() {
                        @Override
                        public void run() {
                            if (!accountStored[0]) {
                                AccountSync.store(ParkingController.this, fromRegisterForm, ParkingController.this.getLoginId());
                            }
                            try {
                                if (!hasLoggedIn) {
                                    StoreUtil.write(ParkingController.this.navigator, ParkingController.storeKeys, "hasLoggedIn", "1");
                                    hasLoggedIn = true;
                                }
                                // With an active parking, its reference is checked with
                                // parking_check and wrapped into pendingParking; a non-null
                                // pendingParking makes continueAfterLogin open pendingForm instead
                                // of any other screen.
                                if (ParkingController.this.account.hasActiveParking()) {
                                    Hashtable params = ParkingController.this.requestParams();
                                    params.put("data", ParkingController.this.account.activeParking.reference);
                                    ParkingCheck check = (ParkingCheck) ParkingController.this.callService("parking_check", params);
                                    com.parking.app.model.ParkingInfo info = ParkingController.this.parkingInfo(check);
                                    pendingParking = new ParkingSession(check, info.getZone(),
                                            ParkingController.this.parkingLabel(check));
                                } else {
                                    pendingParking = null;
                                }
                                // Registration branches on X-Parking-Web-Registration: "3" and "7"
                                // go to verification or funding, "5" and "6" go to subscription
                                // selection, and any other value falls through to the normal path
                                // below.
                                if (register) {
                                    String webRegistration = MobileApp.getProperty("X-Parking-Web-Registration");
                                    if ("3".equals(webRegistration) || "7".equals(webRegistration)) {
                                        // Both sub-branches return, so notices, the mode 4 permit
                                        // flow, refreshState and continueAfterLogin are all
                                        // skipped for web-registration modes "3" and "7".
                                        if ("1".equals(MobileApp.getProperty("X-Parking-No-Funding-In-Registration"))) {
                                            ParkingController.this.runOnUi(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ParkingController.this.formManager.getForm("verifyForm").b("comeFromRegister", "1");
                                                    ParkingController.this.openVerifyFromRegistration();
                                                }
                                            });
                                        } else {
                                            // The funding offer is fetched on the task's thread;
                                            // openFunding then chooses between the API callback
                                            // and the funding page, with "registerForm" as the
                                            // target.
                                            FundingOffer offer = ParkingController.this.requestAccountFund();
                                            ParkingController.this.openFunding(offer, "registerForm");
                                            handled = true;
                                        }
                                        return;
                                    }
                                    if ("5".equals(webRegistration) || "6".equals(webRegistration)) {
                                        handled = true;
                                        // Only mode "5" with a selectable subscription goes
                                        // straight to selectSubscription; "6", or "5" when
                                        // selection is not possible, shows the subscription list
                                        // on the UI thread, and "5" first clears the form's
                                        // cardNumber entry.
                                        if ("5".equals(webRegistration) && RegistrationFlow.canSelectSubscription(
                                                ParkingController.this.formManager, ParkingController.this.registrationConfig)) {
                                            RegistrationFlow.selectSubscription(ParkingController.this);
                                        } else {
                                            ParkingController.this.runOnUi(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if ("5".equals(webRegistration)) {
                                                        ParkingController.this.formManager.getForm("registerSubscriptionSelectForm")
                                                                .b("cardNumber", (Object) null);
                                                    }
                                                    RegistrationFlow.showSubscriptions(ParkingController.this.formManager,
                                                            ParkingController.this, webRegistration);
                                                }
                                            });
                                        }
                                        return;
                                    }
                                }
                                if ((mode == 0 || mode == 5 || mode == 501 || mode == 502) && !skipNotices) {
                                    notice = com.parking.app.flow.notice.NoticeLoader.load(ParkingController.this.formManager,
                                            ParkingController.this);
                                }
                                // Mode 4 starts the permit flow here, but still continues to
                                // continueAfterLogin, which for mode 4 ends in openFormWithState.
                                if (mode == 4) {
                                    com.parking.app.flow.permit.PermitFlow.start(ParkingController.this);
                                }
                                if ((mode == 0 || mode == 5 || mode == 501 || mode == 502) && !skipNotices) {
                                    ParkingController.this.loginIndicator().finish();
                                }
                                // refreshAfter is the mode-dependent refresh flag; in both
                                // branches continueAfterLogin runs last, and it does nothing if
                                // handled was set.
                                if (refreshAfter) {
                                    ParkingController.this.refreshState(true, new Runnable() {
                                        @Override
                                        public void run() {
                                            continueAfterLogin();
                                        }
                                    });
                                } else {
                                    continueAfterLogin();
                                }
                                return;
                            } catch (Exception e2) {
                                handleError(e2, ParkingController.this.errorText(e2));
                                return;
                            }
                        }
                    };
                    try {
                        // The register-form route runs once per execution: registerFormSent keeps
                        // it from submitting the register form again in this run.
                        if (fromRegisterForm && !registerFormSent) {
                            com.codename1.l.r registerForm = ParkingController.this.formManager.getForm("registerForm");
                            // With a pre-stored subscription, the account is checked first with
                            // data "private"; a status other than "A" while the PIN was not kept
                            // means the number is already registered with a different PIN.
                            if ((String) registerForm.e("selectedPreStoredSubscription") != null) {
                                Hashtable params = ParkingController.this.requestParams();
                                params.put("data", "private");
                                Account checkedAccount = (Account) ParkingController.this.callService("account_check", params);
                                if (!"A".equals(checkedAccount.status) && !RegistrationFlow.isPinKept(registerForm)) {
                                    // After the message, a normal login (markLoggedIn true, mode
                                    // 0) is started on the UI thread; handled stops this execution
                                    // from doing any more.
                                    ParkingController.this.showMessage(
                                            StoreUtil.replace(ParkingController.this.text("phoneIsAlreadyRegisteredPINWasChanged"), "%s",
                                                    ParkingController.this.getPhoneNumber()),
                                            null, new Runnable() {
                                        @Override
                                        public void run() {
                                            ParkingController.this.runOnUi(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ParkingController.this.runTask(ParkingController.this.buildLoginCallback(
                                                            true, false, false, false, 0, false));
                                                }
                                            });
                                        }
                                    }, false, ParkingController.this.text("errorTitle"));
                                    handled = true;
                                    return;
                                }
                                // Stores the account under the loginId just returned and marks
                                // accountStored so that afterCheck skips its own store.
                                AccountSync.store(ParkingController.this, fromRegisterForm, checkedAccount.loginId);
                                accountStored[0] = true;
                            }
                            // Submits the register form, starts the login indicator and then
                            // refreshes state without a forced refresh, with afterCheck as the
                            // continuation; no further account_check is made on this route.
                            ParkingController.this.submitForm(registerForm, true, true);
                            ParkingController.this.loginIndicator().begin();
                            registerFormSent = true;
                            ParkingController.this.refreshState(false, afterCheck);
                        } else {
                            // withPsr is true for modes outside 1 to 3 unless notices are skipped;
                            // applyLanguage is false for a registration or modes 1 to 4. Example:
                            // mode 0, not registering, notices on gives checkAccount(true, true,
                            // false, afterCheck); mode 2 gives checkAccount(false, false, false,
                            // afterCheck).
                            ParkingController.this.checkAccount((mode < 1 || mode > 3) && !skipNotices,
                                    register || mode >= 1 && mode <= 4 ? false : verify, false, afterCheck);
                        }
                    } catch (Exception e1) {
                        handleError(e1, ParkingController.this.errorText(e1));
                    }
                }
            }

            // Routes to the next screen, in this order: pending parking, registered screen,
            // reopening registration, pending command or link, home, then the mode-specific form.
            // Every path ends in a single navigation.
            private void continueAfterLogin() {
                if (handled) {
                    return;
                }
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // A pending parking takes priority over everything and returns before
                        // markLoggedIn is applied, so loginCompleted stays unchanged on this path.
                        if (pendingParking != null) {
                            ParkingController.this.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    ParkingController.this.paymentState = new com.parking.app.model.PendingState(pendingParking,
                                            true, true, "normalFormAfetrParkignCheck", false);
                                    ParkingController.this.navigateTo("pendingForm");
                                }
                            });
                            return;
                        }
                        if (markLoggedIn) {
                            ParkingController.this.loginCompleted = true;
                        }
                        if (register) {
                            ParkingController.this.formManager.show("registeredScreen");
                        } else {
                            // Accounts with status "A" under registration modes 3, 4, 5 or 7 are
                            // sent back to registration unless X-Parking-No-Registration is "1",
                            // in which case routing continues below.
                            if (("4".equals(ParkingController.this.registrationMode) || "5".equals(ParkingController.this.registrationMode)
                                    || "7".equals(ParkingController.this.registrationMode)
                                    || "3".equals(ParkingController.this.registrationMode))
                                    && "A".equals(ParkingController.this.account.status)) {
                                if (!"1".equals(MobileApp.getProperty("X-Parking-No-Registration"))) {
                                    ParkingController.this.runOnUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            ParkingController.this.openRegistration(true);
                                        }
                                    });
                                    return;
                                }
                            }
                            // Once logged in, the settings form no longer offers continue,
                            // register or the "or" separator.
                            com.codename1.l.r settingsForm = ParkingController.this.formManager.getForm("settingsForm");
                            ParkingController.this.hideComponent(ParkingController.this.formManager.getButton("continueButton", settingsForm));
                            ParkingController.this.hideComponent(ParkingController.this.formManager.getButton("registerButton", settingsForm));
                            ParkingController.this.hideComponent(ParkingController.this.formManager.getLabel("orLabel", settingsForm));
                            int currentMode = mode;
                            boolean verify = false;
                            if (currentMode == 0) {
                                if (ParkingController.this.pendingCommand != null) {
                                    MobileApp.TaskCallback callback = ParkingController.this.commandCallback(
                                            ParkingController.this.pendingCommand);
                                    if (callback != null) {
                                        ParkingController.this.pendingCommand = null;
                                        ParkingController.this.runTask(callback);
                                        return;
                                    }
                                }
                                if (ParkingController.this.pendingLink != null) {
                                    String link = ParkingController.this.pendingLink;
                                    ParkingController.this.pendingLink = null;
                                    boolean[] opened = new boolean[1];
                                    ParkingController.this.runOnUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            opened[0] = ParkingController.this.openLink(link, null);
                                        }
                                    });
                                    if (opened[0]) {
                                        return;
                                    }
                                }
                            }
                            // Modes other than 4, 5, 501 and 502 go home whenever sessions exist,
                            // after resetting SessionsFlow; showHome then chooses the active
                            // session or the session list.
                            if (mode != 4 && mode != 5 && mode != 501 && mode != 502
                                    && ParkingController.this.sessionManager.size() > 0) {
                                com.parking.app.flow.session.SessionsFlow.reset();
                                ParkingController.this.showHome();
                            } else {
                                int formMode = mode;
                                String formName;
                                // Mode to screen: 15 gives sessionsForm, 500 opens the main view,
                                // 1 and 3 give fundsForm1, 2 and 4 give fundsForm1 with
                                // "resizingContent" when the login generation is still current,
                                // and everything else gives verifyForm.
                                if (formMode != 15) {
                                    if (formMode == 500) {
                                        ParkingController.this.mainView().open();
                                        return;
                                    }
                                    switch (formMode) {
                                        case 1:
                                        case 3:
                                            formName = "fundsForm1";
                                            break;
                                        case 2:
                                        case 4:
                                            if (generation != ParkingController.this.loginGeneration) {
                                                return;
                                            }
                                            ParkingController.this.openFormWithState("fundsForm1", "resizingContent");
                                            return;
                                        default:
                                            formName = "verifyForm";
                                            if (mode == 0) {
                                                int showVerify;
                                                // For mode 0, registration mode "2" with a verified
                                                // account shows registeredScreen; otherwise the
                                                // login hook gets the first chance to take over the
                                                // verify step.
                                                if ("2".equals(ParkingController.this.registrationMode)
                                                        && ParkingController.this.account.isVerified()) {
                                                    formName = "registeredScreen";
                                                    showVerify = 0;
                                                } else {
                                                    formName = "verifyForm";
                                                    showVerify = 1;
                                                }
                                                if (showVerify != 0) {
                                                    com.parking.app.login.LoginHook hook = options.getHook();
                                                    if (hook != null && hook.run(ParkingController.this)) {
                                                        return;
                                                    }
                                                }
                                            }
                                            break;
                                    }
                                } else {
                                    formName = "sessionsForm";
                                }
                                // The second argument is true for modes 0 and 502; for example
                                // mode 5 gives showVerifyForm(true, false).
                                if ("verifyForm".equals(formName)) {
                                    ParkingController.this.showVerifyForm(true, mode == 0 || register || mode == 502 ? true : verify);
                                } else {
                                    ParkingController.this.openForm(formName);
                                }
                            }
                        }
                    }
                };
                // A loaded notice is shown first and runs the routing as its continuation; without
                // one, routing runs at once.
                if (notice != null) {
                    com.parking.app.flow.notice.NoticeLoader.show(ParkingController.this, notice, runnable);
                } else {
                    runnable.run();
                }
            }

            @Override
            public void failed(MobileApp.CancellableTask task, Object data, Exception error) {
                handleError(error, ParkingController.this.taskErrorMessage(task));
            }

            // A non-service exception is printed and then handled like any other failure. The
            // silent retry applies only to a service exception or a null error while the last
            // response carries a redirect: it waits ten seconds, reruns the login silently with
            // the same mode and quiet flag, and ignores any Throwable from that.
            private void handleError(Exception error, String message) {
                if (!(error instanceof ServiceException) && error != null) {
                    error.printStackTrace();
                } else if (silent && (ParkingController.this.lastResponse.redirectUrl != null
                        || ParkingController.this.lastResponse.redirectForm != null)) {
                    try {
                        ee.brivono.framework.mobile.runtime.Threads.sleep(10000L);
                        ParkingController.this.runTask(ParkingController.this.buildLoginCallback(false, false, false, true, mode, quiet));
                    } catch (Throwable e2) {}
                    return;
                }
                if (register) {
                    // When the register form is rejected with err_invalid_data_accounttype, the
                    // login is rerun as a registration (register true, mode 0) rather than showing
                    // an error.
                    if (fromRegisterForm && ParkingController.this.lastResponse != null
                            && ParkingController.this.lastResponse.errorCode != null
                            && ParkingController.this.lastResponse.errorCode.equals("err_invalid_data_accounttype")) {
                        ParkingController.this.runTask(ParkingController.this.buildLoginCallback(false, true, false, false, 0, quiet));
                        return;
                    }
                    ParkingController.this.closeProgress();
                    ParkingController.this.clearSession(true);
                    ParkingController.this.showError(message, error);
                } else {
                    // Progress is hidden in both of its forms before the error is shown; a PIN
                    // error then has pinField updated with an empty string through callSerially
                    // and sends the user to settingsForm instead of ErrorFlow.
                    ParkingController.this.formManager.hideProgress(ParkingController.errorDelay);
                    ParkingController.this.closeProgress();
                    boolean pinError = ParkingController.this.isPinError(error);
                    if (pinError) {
                        MobileApp.callSerially(new Runnable() {
                            @Override
                            public void run() {
                                com.codename1.l.r settingsForm = ParkingController.this.formManager.getForm("settingsForm");
                                ParkingController.this.formManager.getTextField("pinField", settingsForm).b("");
                            }
                        });
                        ParkingController.this.showPinError(message);
                    }
                    if (!pinError) {
                        com.parking.app.flow.error.ErrorFlow.show(message, error, ParkingController.this, true);
                    } else {
                        ParkingController.this.openForm("settingsForm");
                    }
                }
            }

            @Override
            public void done(MobileApp.CancellableTask task, Object data) {}
        };
    }

    public void showHome() {
        showHomeForm(false);
    }

    /**
     * Non-empty sessions show the active session directly, or sessionsForm when none is active; a
     * null or empty session store leads to showVerifyForm(false, verify).
     */
    public void showHomeForm(boolean verify) {
        SessionStore sessions = this.sessionManager;
        String formName;
        if (sessions != null && sessions.size() > 0) {
            ParkingSession session = sessions.getActive();
            if (session != null) {
                showSession(session);
                return;
            }
            formName = "sessionsForm";
        } else {
            formName = "verifyForm";
        }
        if ("verifyForm".equals(formName)) {
            showVerifyForm(false, verify);
        } else {
            openForm(formName);
        }
    }

    /**
     * The dedicated errorForm is used only when it is enabled and ErrorScreen reports it
     * available; otherwise a confirm dialog offers OK and forgot-PIN, and any result whose
     * confirmed flag is false runs forgotPin on the UI thread, whatever dismissed holds.
     */
    private void showPinError(String message) {
        if (errorFormEnabled && ErrorScreen.isAvailable(this)) {
            openForm("errorForm");
            return;
        }
        confirm(text("errorTitle"), message, text("infoOkCommand"), text("forgotPINCommand"), null, new ConfirmListener() {
            @Override
            public void onResult(boolean confirmed, boolean dismissed) {
                if (!confirmed) {
                    ParkingController.this.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            ParkingController.this.forgotPin();
                        }
                    });
                }
            }
        });
    }

    /**
     * A non-forced discovery, so nothing is sent unless tracking is enabled and an active profile
     * exists.
     */
    public void requestCarDiscovery() {
        discoverCar(false);
    }

    /**
     * With force, discovery runs even when tracking is off, as long as an auth token exists, and
     * the fix falls back from activeProfile to lastKnownFix, then currentLocation, then
     * secondaryCredential.
     */
    public void discoverCar(boolean force) {
        boolean enabled = isTrackingEnabled();
        if (!enabled && !force) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        // a request pending for more than five minutes may be sent again
        if (credentialRequested && Math.abs(credentialRequestTime - currentTimeMillis) > 300000
                && carSubscriber != this.activeProfile && isCarRequestExpired(force)) {
            credentialRequested = false;
        }
        // Every condition must hold: not registering, forms present, not closed, a profile or
        // force, no outstanding request, and either force with a token or tracking enabled.
        if (!inRegisterFlow && formManager != null && !closed && (force || this.activeProfile != null) && !credentialRequested
                && (force && this.authToken != null || enabled)) {
            LocationFix fix = this.activeProfile;
            if (force && fix == null) {
                fix = lastKnownFix();
            }
            if (force && fix == null) {
                fix = LocationHelper.latest(currentLocation, lastUpdateTime, currentTimeMillis);
            }
            if (force && fix == null) {
                fix = LocationHelper.latest(secondaryCredential, lastUpdateTime, currentTimeMillis);
            }
            if (fix != null) {
                String phoneNumber = getPhoneNumber();
                String authToken = this.authToken;
                if (phoneNumber != null && authToken != null) {
                    // State is marked before the request and rolled back when CarDiscovery.request
                    // returns false, so a refused request can be retried at once while an accepted
                    // one blocks retries until the five-minute reset.
                    credentialRequested = true;
                    carSubscriber = fix;
                    credentialRequestTime = currentTimeMillis;
                    if (!com.parking.app.flow.car.CarDiscovery.request(formManager, this, phoneNumber, authToken, fix)) {
                        credentialRequested = false;
                    }
                }
            }
        }
    }

    public boolean isReady() {
        return formManager != null && !closed;
    }

    public ee.brivono.framework.mobile.api.AccountInfo loadAccount() throws Exception {
        return AccountLoader.load(instance, this);
    }

    public FundingOffer requestAccountFund() throws Exception {
        return requestPartnerFund(null);
    }

    /**
     * Unless X-Parking-Funding-Mode is "1", the data entry is a comma plus the mode, with "3" as
     * the default. Example: property null gives ",3", "2" gives ",2", and "1" sets neither data
     * nor psrAPIOps. A null or blank partnerId becomes "*".
     */
    public FundingOffer requestPartnerFund(String partnerId) throws Exception {
        Hashtable hashtable = requestParams();
        String fundingMode = MobileApp.getProperty("X-Parking-Funding-Mode");
        if (fundingMode == null || !"1".equals(fundingMode)) {
            hashtable.put("data",
                    new StringBuilder().append(",").append(fundingMode == null || fundingMode.length() <= 0 ? "3" : fundingMode).toString());
            hashtable.put("psrAPIOps", "account_fund,payment_start");
        }
        hashtable.put("partnerID", partnerId == null || partnerId.trim().length() <= 0 ? "*" : partnerId);
        hashtable.put("services", "parking");
        return (FundingOffer) callService("account_fund", hashtable);
    }

    /**
     * The "API" mode runs a funding task against registerCardForm; any other mode opens the page
     * built by fundingUrl. The target is passed through unchanged in both cases.
     */
    public void openFunding(FundingOffer offer, String target) {
        com.codename1.l.r form = formManager.getForm("registerCardForm");
        if ("API".equals(offer.mode)) {
            runTask(fundingCallback(offer.address, form, target, false));
        } else {
            openFundingPage(fundingUrl(offer.address), target);
        }
    }

    /**
     * Builds the comma-separated account_check data list. Example: web registration "1", withPsr
     * true, no cars, a token present, no authentication needed and no ID cards gives "wallet,psr";
     * with the property unset the list starts "wallet,private".
     */
    public void checkAccount(boolean withPsr, boolean applyLanguage, boolean refresh, Runnable then) throws Exception {
        Hashtable hashtable = requestParams();
        hashtable.put("services", "parking");
        StringBuffer buffer = new StringBuffer("wallet");
        String webRegistration = MobileApp.getProperty("X-Parking-Web-Registration");
        if (!"1".equals(webRegistration) && !"2".equals(webRegistration)) {
            buffer.append(",private");
        }
        if (withPsr) {
            buffer.append(",psr");
        }
        if (actionDispatcher.hasCars()) {
            buffer.append(",cars");
        }
        if (authToken == null || actionDispatcher.needsAuthentication()) {
            buffer.append(",authentication");
        }
        if (Features.hasIdCards()) {
            buffer.append(",idcards");
        }
        hashtable.put("data", buffer.toString());
        Account checkedAccount;
        try {
            checkedAccount = (Account) callService("account_check", hashtable);
        } catch (ServiceException error) {
            // Only an ask_pay_confirm response is recovered from; every other service error, or
            // one without a response, propagates to the caller.
            if (error.response == null || !"ask_pay_confirm".equals(error.response.action)) {
                throw error;
            }
            String operation = error.response.operation;
            boolean extend = "parking_extend".equals(operation);
            boolean start = "parking_start".equals(operation);
            String reference = error.response.reference;
            // Without a start or extend operation and a non-blank reference, the pending payment
            // is cancelled, and a failing cancel is only logged.
            if (!extend && !start || reference == null || reference.trim().length() <= 0) {
                try {
                    callService("parking_cancel", requestParams());
                } catch (Exception e1) {
                    logError("ask_pay_confirm cancel ex", e1);
                }
            } else {
                Hashtable params = requestParams();
                params.put("data", reference);
                ParkingCheck check = (ParkingCheck) callService("parking_check", params);
                // A parking in state 5 is resumed and the method returns before setAccount, so
                // accountChecked, card setup, language and refreshState with then are all skipped
                // on this path.
                if (check.getState() == 5) {
                    resumeParking(check, null, start);
                    return;
                }
            }
            // The account check is retried exactly once after recovery; a second failure
            // propagates.
            checkedAccount = (Account) callService("account_check", hashtable);
        }
        setAccount(checkedAccount);
        if (RegistrationFlow.needsCard(webRegistration)) {
            com.parking.app.flow.card.CardSetup.start(this);
        }
        accountChecked = true;
        // The account's language is enforced only when the caller asks for it,
        // X-Parking-Enforce-User-Language is "1", and it differs from the current language_code
        // text; the new language is saved.
        if (applyLanguage) {
            if ("1".equals(MobileApp.getProperty("X-Parking-Enforce-User-Language")) && !text("language_code").equals(account.language)) {
                changeLanguage(null, account.language, true);
            }
        }
        // refresh and then pass straight to refreshState, which is how the login's afterCheck
        // continuation runs after a normal account check.
        refreshState(refresh, then);
    }

    public com.parking.app.login.ApiClient getApiClient() {
        return apiClient;
    }

    public void setApiClient(com.parking.app.login.ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public com.parking.app.flow.card.command.CommandHandler getCommandHandler() {
        return commandHandler;
    }

    public void setCommandHandler(com.parking.app.flow.card.command.CommandHandler commandHandler) {
        this.commandHandler = commandHandler;
    }

    /**
     * Applies the language, optionally saves it under deviceLanguage with failures only logged,
     * then resets the forms and logs in again on the UI thread, blocking the caller until that
     * finishes.
     */
    private void changeLanguage(String formName, String language, boolean save) {
        formManager.setLanguage(language, MobileApp.getProperty("X-Parking-Extra-Locales"), localeOptions());
        if (save) {
            try {
                StoreUtil.write(navigator, storeKeys, "deviceLanguage", language);
            } catch (Exception e1) {
                logError("SELECTED_APP_LANGUAGE_KEY save failed", e1);
            }
        }
        String phoneNumber = getPhoneNumber();
        // Phone number and PIN are read before resetForms so that the new login uses the values
        // from the forms as they were before the reset.
        String pin = this.formManager.getTextField("pinField", this.formManager.getForm("settingsForm")).v();
        this.formManager.resetForms(formName);
        // Dropped so that no screen cached under the old language is reused.
        cachedScreen = null;
        boolean[] done = {false};
        // rebuild the forms on the UI thread and log in again, then wait until that is finished
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Shows and initialises the splash screen, then the requested form (or the splash
                // screen again when formName is null), before logging in with the saved phone
                // number and PIN.
                try {
                    com.codename1.l.r splash = ParkingController.this.formManager.getForm("splashScreen");
                    ParkingController.this.displayForm(splash);
                    ParkingController.this.initForm(splash);
                    com.codename1.l.r form = ParkingController.this.formManager.getForm(formName != null ? formName : "splashScreen");
                    ParkingController.this.showForm(form, ParkingController.this.statusLabel);
                    ParkingController.this.login(phoneNumber, pin);
                } finally {
                    // In a finally block so the waiting caller is released even when building the
                    // forms or logging in throws.
                    synchronized (done) {
                        done[0] = true;
                        done.notify();
                    }
                }
            }
        });
        synchronized (done) {
            // The loop guards against spurious wakeups, and an interrupt is ignored so the caller
            // keeps waiting until done[0] is set.
            while (!done[0]) {
                try {
                    done.wait();
                } catch (InterruptedException e1) {}
            }
        }
    }
}
