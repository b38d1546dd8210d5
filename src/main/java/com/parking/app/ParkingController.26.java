/*
 * Drives the parking app's forms by responding to their before-show and after-show hooks and to
 * their commands. Slow work is wrapped in MobileApp.TaskCallback objects passed to runTask:
 * onStart shows progress, doInBackground loads data, and onSuccess or onError hides the progress
 * and then fills combos or reports the failure. showVerifyForm is the main entry point; in order,
 * it chooses between the open guard, web registration, the account store, a GPS permission
 * request, automatic location, and a plain form open. Permit commands and hooks are all forwarded
 * to the controller returned by getPermitController. The handlers share the account, formManager,
 * locationList and a few flags, and the values stored under keys such as vOpenMode and selLocation
 * carry data between handlers.
 */
package com.parking.app;

import com.codename1.l.h_2;
import com.app.payment.ConnectorUtils;
import com.app.payment.FormDefaults;
import com.app.payment.HintComboModel;
import com.app.payment.SessionBadge;
import com.app.payment.StationInfo;
import com.app.payment.StyleConfig;
import com.parking.app.common.analytics.AnalyticsLogger;
import com.parking.app.common.gps.GpsAuthorization;
import com.parking.app.common.prompt.LocationPrompt;
import com.b.a.c.splash.SightseeingDialog;
import com.parking.app.features.ValetModeAction;
import com.parking.app.features.registration.web.WebRegistrationFlow;
import ee.brivono.framework.mobile.MediaEngine;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.net.ConnectionListener;
import ee.brivono.framework.mobile.net.DataProvider;
import ee.brivono.framework.mobile.net.ResourceProvider;
import ee.brivono.framework.mobile.ui.ButtonBinder;
import ee.brivono.framework.mobile.ui.ComponentUtil;
import ee.brivono.framework.mobile.ui.HintHelper;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

public class ParkingController extends AbstractComponentHandler implements ee.brivono.framework.mobile.account.AccountListener,
        MobileApp.FormListener, ee.brivono.framework.mobile.StateListener, ee.brivono.framework.mobile.event.InputListener,
        ee.brivono.framework.mobile.net.RequestHandler, ee.brivono.framework.mobile.net.ResponseHandler, ConnectionListener,
        DataProvider, ResourceProvider, ee.brivono.framework.mobile.notify.TimerProvider {

    private static int pollIntervalMs = 250;
    private static final String[] controlNames;
    private boolean suspended;
    private boolean locked;
    private ee.brivono.framework.mobile.data.SessionData session;
    private String registrationMode;
    private com.parking.app.common.AccountFormBuilder accountBuilder;
    MediaEngine navigator;
    /**
     * When this is null, beforeShowValetVerifyForm hides the QR button and uses the title text
     * without QR; otherwise the QR button is shown.
     */
    private Task actionDispatcher;
    private com.codename1.l.t backgroundImage;
    private com.codename1.l.t assetForm;
    private com.codename1.l.t loadingImage;
    private com.codename1.l.t accountForm;
    private ee.brivono.framework.mobile.net.RequestQueue formStyle;
    private ee.brivono.framework.mobile.net.RequestQueue carPicker;
    private ee.brivono.framework.mobile.net.RequestQueue pendingRequests;
    Timer refreshTimer;
    private ScheduledTask appState;
    private PermitController sessionState;
    /**
     * The valet locations task's onSuccess copies this list into the location combo after
     * loadValetLocations has run in the background, so it must not be null by then.
     */
    private ee.brivono.framework.mobile.data.ItemList locationList;
    /**
     * onCloseMenuCommand closes this menu and clears the field, so closing twice does nothing the
     * second time.
     */
    private StyleConfig currentMenu;
    private com.parking.app.common.ZoneTracker zoneTracker;
    public String zoneCode;
    /**
     * beforeShowVerifyForm sets this to true on every show of the verify form.
     */
    public boolean hasSubscription;
    protected MobileApp formManager;

    private final Object lock = new Object();
    int pendingCount = 0;
    long lastActivityTime = 0L;
    private boolean busy = false;
    public ee.brivono.framework.mobile.account.Account account = null;
    public com.parking.app.model.UserProfile currentUser = null;
    private String outletId;
    int pageIndex;
    private Hashtable appConfig2;
    private final int maxRows;
    private Vector carList;
    /**
     * When true, isZoneEmpty returns false at once, so the valet command does nothing.
     * beforeShowVerifyForm resets it to false on every show.
     */
    private boolean hasHistory;
    private String appName;

    /**
     * Task callback whose background step only calls reloadForm on the form it was built with; the
     * start, success and error callbacks are empty, so nothing visible happens on the UI side.
     */
    private class FormCallback implements MobileApp.TaskCallback {
        private com.codename1.l.r form;

        FormCallback(com.codename1.l.r fForm) {
            form = fForm;
        }

        @Override
        public void doInBackground(MobileApp.CancellableTask task, Object result) throws Exception {
            reloadForm(form);
        }

        @Override
        public void onSuccess(MobileApp.CancellableTask task, Object result) {
        }

        @Override
        public void onStart(MobileApp.CancellableTask task, Object result) {
        }

        @Override
        public void onError(MobileApp.CancellableTask task, Object result, Exception err) {
        }

    }

    /**
     * Label text and the source listener are set up only on the first show. On every show, both
     * combos get s(true) and the sources combo gets a new model built from the account's source
     * names, so sources added since the last show appear. The account and its payment must be
     * non-null.
     */
    @Override
    protected void beforeShowFundsForm(com.codename1.l.r form) {
        setupForm(form);
        if (isFirstShow(form)) {
            formManager.findLabel("paymentAmountLabel", form).b(translate("fundsPaymentAmountLabel"));
            addPaymentSourceListener(form);
            markShown(form);
        }
        formManager.findComboBox("paymentAmountCombo", form).s(true);
        formManager.findComboBox("paymentSourcesCombo", form).s(true);
        formManager.findComboBox("paymentSourcesCombo", form).a(new com.codename1.l.e.d(account.payment.sources.getNames()));
        form.J();
    }

    /**
     * The listener reads the amount combo's model when the event fires rather than when the
     * listener is created, and casts it to HintComboModel, so that combo must always hold a model
     * of that type. The selected index is turned into a source id through sources.getId, which
     * relies on the combo order matching the order of the source names.
     */
    private void addPaymentSourceListener(com.codename1.l.r form) {
        formManager.findComboBox("paymentAmountCombo", form).b("comboDialogKey", translate("topupAmountHint"));
        h_2 sourcesCombo = formManager.findComboBox("paymentSourcesCombo", form);
        com.codename1.l.b.b_2 listener = new com.codename1.l.b.b_2() {

            @Override
            public void a(com.codename1.l.b.a_2 event) {
                HintComboModel model = (HintComboModel) formManager.findComboBox("paymentAmountCombo", form).I();
                String s = account.payment.sources.getId(sourcesCombo.G());
                // reload the amounts when the selected source is not covered by the current list
                if (!model.hasAmountsFor(s)) {
                    runTask(createAmountsTask(s, model));
                }
            }
        };
        ComponentUtil.addSelectionListener(sourcesCombo, listener);

    }

    /**
     * Top-up and funds commands share startPayment and differ only in the form whose combos are
     * read: topupForm here and fundsForm4 below.
     */
    @Override
    protected boolean onTopupCommand() {
        startPayment(formManager.getForm("topupForm"));
        return true;
    }

    @Override
    protected boolean onFundsCommand() {
        startPayment(formManager.getForm("fundsForm4"));
        return true;
    }

    /**
     * The selected amount must be a PaymentAmount. A hint entry or null selection fails the
     * instanceof check and shows the missing-amount message instead of starting a task. The source
     * id comes from the selected index of the sources combo, and the remaining createPaymentTask
     * arguments are fixed nulls and false.
     */
    private void startPayment(com.codename1.l.r form) {
        Object obj = formManager.findComboBox("paymentAmountCombo", form).H();
        if (!(obj instanceof com.parking.app.model.PaymentAmount)) {
            showMessage(translate("fundsPaymentAmountMissing"), false);
        } else {
            com.parking.app.model.PaymentAmount amount = (com.parking.app.model.PaymentAmount) obj;
            int sourceIdx = formManager.findComboBox("paymentSourcesCombo", form).G();
            runTask(createPaymentTask(form, (String) account.payment.sources.getId(sourceIdx), amount, null, false, null, false, null));
        }
    }

    @Override
    protected boolean onCloseMenuCommand() {
        if (currentMenu != null) {
            closeMenu(currentMenu);
            currentMenu = null;
        }
        return true;
    }

    /**
     * Starts the parking task with all flags false and the fixed value 4. The command is always
     * reported as handled.
     */
    @Override
    protected boolean onParkCommand() {
        runTask(createParkingTask(false, false, false, false, 4, false));
        return true;
    }

    private void goToVerify() {
        showVerifyForm(false, false);
    }

    public void openVerifyForm(boolean keepCurrentBackstackEntry) {
        showVerifyForm(keepCurrentBackstackEntry, false);
    }

    /**
     * The checks run in a fixed order, and each one can end the call: first the open guard, then
     * web registration interception, then the account-store condition. The account store is used
     * only for an account in state A with web registration, when the web-registration property is
     * 3, 5, 6 or 7, the funding mode is not 0, and app funding is not disabled.
     */
    public void showVerifyForm(boolean keepCurrentBackstackEntry, boolean veryPrecise) {
        if (getOpenGuard().intercept(keepCurrentBackstackEntry)) {
            return;
        }
        if (ThemeHelper.isWebRegistrationMode(registrationMode) && WebRegistrationFlow.intercept(this, formManager)) {
            return;
        }

        // web-registered accounts without app funding go through the account store first
        if (account != null && "A".equals(account.state) && account.webRegistration
                && ("3".equals(formManager.getProperty("X-Parking-Web-Registration")) || "5".equals(formManager.getProperty("X-Parking-Web-Registration"))
                || "6".equals(formManager.getProperty("X-Parking-Web-Registration"))
                || "7".equals(formManager.getProperty("X-Parking-Web-Registration")))
                && !("0".equals(formManager.getProperty("X-Parking-Funding-Mode")))
                && !("1".equals(formManager.getProperty("X-Parking-No-App-Funding")))) {
            prepareAccountStore("verifyForm", keepCurrentBackstackEntry);
        } else {
            boolean handled = false;
            // When parking is already active, only the analytics log is written and the form opens
            // directly. Otherwise a required GPS authorization or an automatic location start
            // replaces opening the form.
            if (!isParkingActive()) {
                if (GpsAuthorization.isRequired(this)) {
                    GpsAuthorization.request(this, true);
                    handled = true;
                } else if (canAutoLocate()) {
                    com.codename1.l.r verifyForm = formManager.getForm("verifyForm");
                    // This reads the open mode stored on verifyForm before it is shown;
                    // beforeShowVerifyForm clears it again on show, so an inManual value affects
                    // only the next call.
                    String mode = (String) verifyForm.e("vOpenMode");
                    if (mode == null || !"inManual".equals(mode)) {
                        ParkingLocator.start(this, veryPrecise);
                        handled = true;
                    }
                }
            } else {
                AnalyticsLogger.log();
            }
            if (!handled) {
                showForm("verifyForm", keepCurrentBackstackEntry);
            }
        }
    }

    /**
     * keepCurrentBackstackEntry chooses between replacing the current form and opening a new one
     * on top of it.
     */
    public void showForm(String id, boolean keepCurrentBackstackEntry) {
        if (keepCurrentBackstackEntry) {
            formManager.replaceForm(id);
        } else {
            openForm(id);
        }
    }

    public void openAccountStore(String id) {
        prepareAccountStore(id, false);
    }

    /**
     * The account must be non-null, because account.state is read first. The country list is
     * loaded only when the account is in state C and the web-registration property is 5. When
     * showVerifyForm takes this path the state is A, so it goes straight to showAccountStore.
     */
    private void prepareAccountStore(final String formName, final boolean keepCurrentBackstackEntry) {
        final boolean a = "C".equals(account.state) && "5".equals(formManager.getProperty("X-Parking-Web-Registration"));
        if (a) {
            runTask(new MobileApp.TaskCallback() {

                private com.codename1.l.e.g countryModel;
                private ee.brivono.framework.mobile.data.RegistrationData registrationData;

                @Override
                public void onStart(MobileApp.CancellableTask task, Object result) {
                    showProgress(formManager.getCurrentForm());
                }

                @Override
                public void doInBackground(MobileApp.CancellableTask task, Object result) throws Exception {
                    registrationData = loadRegistrationData();
                    if (a) {
                        // The country model is built from the loaded registration data and the
                        // value of com.codename1.l.f.g.a().c().
                        countryModel = createCountryModel(registrationData, com.codename1.l.f.g.a().c());
                    }
                }

                @Override
                public void onSuccess(MobileApp.CancellableTask task, Object result) {
                    hideProgress();
                    // The country model is applied inside runLater, and showAccountStore is queued
                    // separately right after. Both run only on success; an error only hides the
                    // progress and hands the failure to handleTaskError.
                    runLater(new Runnable() {

                        @Override
                        public void run() {
                            com.codename1.l.r accountStore = formManager.getForm("accountStoreForm");
                            if (a) {
                                formManager.findComboBox("countryCombo", accountStore).a(countryModel);
                            }
                        }
                    });
                    showAccountStore(formName, keepCurrentBackstackEntry);
                }

                @Override
                public void onError(MobileApp.CancellableTask task, Object result, Exception err) {
                    hideProgress();
                    handleTaskError(task, err);
                }

            });
        } else {
            showAccountStore(formName, keepCurrentBackstackEntry);
        }
    }

    /**
     * Inside MobileApp.callSerially, the caller's form name is stored under formFlow on
     * accountStoreForm before that form is shown. The form is then either replaced or opened,
     * following keepCurrentBackstackEntry.
     */
    private void showAccountStore(final String formName, final boolean keepCurrentBackstackEntry) {
        MobileApp.callSerially(new Runnable() {

            @Override
            public void run() {
                formManager.getForm("accountStoreForm").b("formFlow", formName);
                if (keepCurrentBackstackEntry) {
                    formManager.replaceForm("accountStoreForm");
                } else {
                    openForm("accountStoreForm");
                }
            }
        });
    }

    @Override
    protected boolean onVerifyCommand() {
        goToVerify();
        return true;
    }

    @Override
    protected void beforeShowInfoForm(com.codename1.l.r form) {
        setupForm(form);
    }

    @Override
    protected boolean onLocationCommand() {
        LocationPrompt.open(formManager, this);
        return true;
    }

    /**
     * Decides in stages, and each later stage may override the earlier ones. If funding in
     * registration is disabled, the answer is false. A missing account or payment also gives
     * false. The base rule requires app funding to be enabled, no sources, and a balance of 0 or
     * below. Credited clients are then excused, and the two mandatory properties can then force
     * true. Finally, a matching class id excuses the user.
     */
    protected boolean isPaymentSourceRequired() {
        MobileApp formManagerI = formManager;
        if ("1".equals(formManagerI.getProperty("X-Parking-No-Funding-In-Registration"))) {
            return false;
        }
        boolean needPayment = false;
        ee.brivono.framework.mobile.account.Account acc = getAccount();
        if (acc == null || acc.payment == null) {
            return needPayment;
        }
        MobileApp formManagerJ = formManager;
        needPayment = !"1".equals(formManagerJ.getProperty("X-Parking-No-App-Funding")) && acc.payment.sources.items.isEmpty() && acc.balance <= 0.0;
        MobileApp formManagerK = formManager;
        // A credited client (type C) is excused unless the credited-needs-source property is 1 and
        // the client has no pending or active source.
        if (needPayment && "C".equals(acc.clientType)
                && (!"1".equals(formManagerK.getProperty("X-Parking-Credited-Client-Needs-Source")) || acc.payment.sources.hasPendingOrActive)) {
            needPayment = false;
        }
        MobileApp formManagerL = formManager;
        if (!needPayment && "1".equals(formManagerL.getProperty("X-Parking-Payment-Source-Is-Mandatory")) && acc.payment.sources.items.isEmpty()) {
            needPayment = true;
        }
        MobileApp formManagerM = formManager;
        if (!needPayment && "1".equals(formManagerM.getProperty("X-Parking-Pending-Or-Active-Payment-Source-Is-Mandatory")) && !acc.payment.sources.hasPendingOrActive) {
            needPayment = true;
        }
        if (needPayment) {
            String userClass = acc.classId;
            if (userClass != null && userClass.length() > 0) {
                MobileApp formManagerN = formManager;
                // Example: the property "*VIP, STAFF" with class id PARK-VIP gives "*VIP", which
                // matches by suffix, so the result is false. With class id STAFF the exact match
                // gives false. The loop has no break, but a match can only set false, so later
                // entries cannot undo it.
                String proId = formManagerN.getProperty("X-Parking-PaymentSource-Not-Mandatory-ClassIDs");
                if (proId != null) {
                    String[] classIds = StringUtil.split(proId, ",");
                    for (int i = 0; i < classIds.length; i++) {
                        String classId = classIds[i].trim();
                        // "*suffix" matches class ids ending with the suffix
                        boolean match = classId.startsWith("*") && userClass.endsWith(classId.substring(1)) || classId.equals(userClass);
                        if (match) {
                            needPayment = false;
                        }
                    }
                }
            }
        }
        return needPayment;
    }

    /**
     * Tries up to three header styles from largest to smallest. Each time it compares the
     * container's V() with the component's ac() after a style change. The smallest style is
     * applied without checking again, and a null container keeps the first style.
     */
    private void fitHeaderText(com.codename1.l.v cmpt, String headerText) {
        cmpt.A(false);
        cmpt.a_("headerText1NoMargin");
        cmpt.b(headerText);
        int preferredSize = cmpt.ac();
        com.codename1.l.k container = cmpt.af();
        // fall back to smaller header styles while the text does not fit
        if (container != null && container.V() < preferredSize) {
            cmpt.a_("headerText1NoMarginMedium");
            preferredSize = cmpt.ac();
            if (container.V() < preferredSize) {
                cmpt.a_("headerText1NoMarginSmaller");
            }
        }
    }

    /**
     * The asset list is filled into assetSelectForm, and only a neutral command built from
     * neutralAction is set, before the form is opened.
     */
    private void showAssetSelect(String title, Vector list, String neutralAction) {
        com.codename1.l.r assetSelect = formManager.getForm("assetSelectForm");
        AssetSelection.fill(this, formManager, assetSelect, title, list);
        setFormCommands(assetSelect, null, null, null, ConnectorUtils.createCommand(this, neutralAction));
        openForm("assetSelectForm");
    }

    /**
     * Shows the verify fields and buttons and hides the location-determine containers before
     * calling determineLocation. A false result from determineLocation is returned unchanged. On
     * success, when autoLocate is set, startLocating runs only after LocationPrompt's
     * confirmation.
     */
    private boolean prepareLocationDetermine(com.codename1.l.r form, String campusId, boolean isStreet, boolean autoLocate) {
        showComponent((com.codename1.l.j) formManager.findContainer("buttons", form));
        showComponent((com.codename1.l.j) formManager.findContainer("verifyFieldsUpperContainer", form));
        hideComponent((com.codename1.l.j) formManager.findContainer("locationDetermineUpperContainer", form));
        hideComponent((com.codename1.l.j) formManager.findContainer("locationDetermineButtonsContainer", form));
        if (!determineLocation(form, campusId, isStreet)) {
            return false;
        } else {
            if (autoLocate) {
                LocationPrompt.confirmThenRun(form, this, new Runnable() {
                    @Override
                    public void run() {
                        startLocating(form);
                    }
                });
            }
        }
        return true;
    }

    /**
     * Called once, on the verify form's first show. Each component is looked up and skipped when
     * it is null, so forms without a valet button, image button or zone field still work. The zone
     * field gets an adapter that overrides nothing.
     */
    protected void initVerifyForm(com.codename1.l.r verifyForm) {
        com.codename1.l.d_2 valetButton = formManager.findButton("valetModeButton", verifyForm);
        if (valetButton != null) {
            ButtonBinder.bind(valetButton, new ValetModeAction(), verifyForm);
        }
        com.codename1.l.d_2 editImageBtn = formManager.findButton("editImageButton", verifyForm);
        if (editImageBtn != null) {
            editImageBtn.b("");
        }
        com.codename1.l.aj zoneField = formManager.findTextField("startZoneField", verifyForm);
        if (zoneField != null) {
            ComponentUtil.setTextFieldAdapter(zoneField, new ee.brivono.framework.mobile.event.TextFieldAdapter() {
            });
        }
    }

    /**
     * The badge is built with the fixed flags false and true.
     */
    protected SessionBadge createBadge() {
        SessionBadge badge = new SessionBadge(this, formManager, false, true);
        return badge;
    }

    /**
     * The selection listener is attached only on the first show, but both title labels are set on
     * every show.
     */
    @Override
    protected void beforeShowValetLocationSelectForm(com.codename1.l.r form) {
        setupForm(form);

        if (isFirstShow(form)) {
            h_2 locationCombo = formManager.findComboBox("locationSelectCombo", form);
            locationCombo.b("comboDialogKey", translate("valetSelectLocationHint"));
            com.codename1.l.b.b_2 listener = new com.codename1.l.b.b_2() {

                @Override
                public void a(com.codename1.l.b.a_2 event) {
                    // Only a StationInfo selection reacts, so picking the leading hint entry does
                    // nothing. The station is stored under selLocation on valetVerifyForm, where
                    // beforeShowValetVerifyForm reads it, and the start form's duration and rate
                    // combos are rebuilt before valetVerifyForm opens.
                    Object obj = locationCombo.H();
                    if (obj instanceof StationInfo) {
                        com.codename1.l.r verifyForm = formManager.getForm("valetVerifyForm");
                        verifyForm.b("selLocation", obj);
                        formManager.findTextField("startZoneField", verifyForm).b("");
                        StationInfo station = (StationInfo) obj;
                        com.codename1.l.r startForm = formManager.getForm("valetStartForm");
                        h_2 durationCombo = formManager.findComboBox("durationCombo", startForm);
                        com.codename1.l.e.d durationModel = new com.codename1.l.e.d<>();
                        durationModel.a(translate("hintRequired"));
                        // durations are given in minutes, comma separated
                        String[] durations = StringUtil.split(station.getDurations(), ",");
                        for (int i = 0; i < durations.length; i++) {
                            String cur = durations[i].trim();
                            if (cur.length() > 0) {
                                try {
                                    int min = Integer.parseInt(cur);
                                    String durationStr = formatDuration(min * 60);
                                    durationModel.a(new ee.brivono.framework.mobile.SerialPair(durationStr, cur));
                                } catch (Exception e) {
                                    logError("parseErrForMinute: " + i, e);
                                }
                            }
                        }
                        durationCombo.a(durationModel);
                        h_2 rateCombo = formManager.findComboBox("rateCombo", startForm);
                        com.codename1.l.e.d rateComboModel = new com.codename1.l.e.d<>();
                        rateComboModel.a(translate("hintRequired"));
                        for (int i = 0; i < station.getRates().size(); i++) {
                            rateComboModel.a(station.getRates().get(i));
                        }
                        rateCombo.a(rateComboModel);
                        formManager.findLabel("fullFormFooterNote", startForm).b(station.getFooterNote());
                        openForm("valetVerifyForm");
                    }
                }
            };
            ComponentUtil.addSelectionListener(locationCombo, listener);
            markShown(form);
        }
        formManager.findLabel("hugeTitle", form).b(translate("valetVerifyTitle"));

        formManager.findLabel("formTitelText", form).b(translate("valetVerifyFormLocationSelectTitle"));
    }

    /**
     * Returns false when history is set or the verify form's zone field holds text that is not
     * only whitespace. Whitespace-only text is cleared to an empty string. A missing zone field
     * counts as empty.
     */
    private boolean isZoneEmpty() {
        boolean zoneIsEmpty = true;
        if (hasHistory) {
            return false;
        }
        com.codename1.l.aj zoneField = formManager.findTextField("startZoneField", formManager.getForm("verifyForm"));
        if (zoneField != null) {
            if (zoneField.v().trim().length() > 0) {
                zoneIsEmpty = false;
            } else {
                zoneField.b("");
            }
        }
        return zoneIsEmpty;
    }

    /**
     * Acts only when the zone is empty. A valet button that carries infoFileId opens the
     * sightseeing dialog task instead of loading valet locations. The command is always reported
     * as handled.
     */
    @Override
    protected boolean onValetCommand() {
        boolean zoneIsEmpty = isZoneEmpty();
        if (zoneIsEmpty) {
            com.codename1.l.r verifyForm = formManager.getForm("verifyForm");
            com.codename1.l.d_2 valetButton = formManager.findButton("valetModeButton", verifyForm);
            String fileId = null;
            if (valetButton != null) {
                fileId = (String) valetButton.e("infoFileId");
                if (fileId != null) {
                    runTask(SightseeingDialog.createTask(this, formManager, verifyForm, fileId));
                    return true;
                }
            }
            runTask(createValetLocationsTask());
        }
        return true;
    }

    @Override
    protected boolean onVerifyBackCommand() {
        goToVerify();
        return true;
    }

    /**
     * Loading is shown on start. On success, the location combo model is rebuilt with a leading
     * hint entry followed by every entry of locationList, and valetLocationSelectForm is opened.
     * On error, the loading is hidden and the failure goes to handleTaskError.
     */
    private MobileApp.TaskCallback createValetLocationsTask() {
        return new MobileApp.TaskCallback() {

            @Override
            public void onStart(MobileApp.CancellableTask task, Object result) {
                showLoading();

            }

            @Override
            public void doInBackground(MobileApp.CancellableTask task, Object result) throws Exception {
                loadValetLocations();
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask task, Object result) {
                hideLoading();
                runLater(new Runnable() {
                    @Override
                    public void run() {
                        com.codename1.l.r locationForm = formManager.getForm("valetLocationSelectForm");
                        h_2 locationCombo = formManager.findComboBox("locationSelectCombo", locationForm);
                        com.codename1.l.e.d locationModel = new com.codename1.l.e.d<>();
                        locationModel.a(translate("hintRequired"));
                        for (int i = 0; i < locationList.size(); i++) {
                            locationModel.a(locationList.get(i));
                        }
                        locationCombo.a(locationModel);
                    }
                });
                openForm("valetLocationSelectForm");
            }

            @Override
            public void onError(MobileApp.CancellableTask task, Object result, Exception err) {
                hideLoading();
                handleTaskError(task, err);
            }
        };
    }

    /**
     * On the first show, the zone field gets its input style, a listener that calls
     * onZoneChanged(false), and a hint key made from its ae() value plus "Hint". On every show,
     * the title is filled with the selected station name.
     */
    @Override
    protected void beforeShowValetVerifyForm(com.codename1.l.r form) {
        setupForm(form);
        hideProgress();
        com.codename1.l.d_2 qrButton = formManager.findButton("qrCodeButton", form);
        com.codename1.l.aj zoneField = formManager.findTextField("startZoneField", form);
        com.codename1.l.ai titleLabel = formManager.findLabel("formTitelText", form);
        if (isFirstShow(form)) {
            com.codename1.l.aj startZoneField = formManager.findTextField("startZoneField", form);
            if (startZoneField != null) {
                FormDefaults.applyInputStyle(formManager, startZoneField, 4);
                startZoneField.a(new com.codename1.l.b.b_2() {
                    @Override
                    public void a(com.codename1.l.b.a_2 event) {
                        onZoneChanged(false);
                    }
                });
                HintHelper.setHintKey(startZoneField, startZoneField.ae() + "Hint");

            }
            markShown(form);
        }
        String locationName;
        StationInfo station = (StationInfo) form.e("selLocation");
        if (station != null) {
            locationName = station.getName();
        } else {
            // With no station stored under selLocation, the literal text null is put into the
            // title.
            locationName = "null";
        }
        if (actionDispatcher == null) {
            hideComponent(qrButton);
            if (zoneField != null) {
                // Without an action dispatcher, the buttons container gets j() with three times
                // the zone field's W() value.
                formManager.findContainer("buttons", form).j(zoneField.W() * 3);
            }
            if (titleLabel != null) {
                titleLabel.b(StringUtil.replace(translate("valetVerifyFormTitelWithoutQR"), "%s", locationName));
            }
        } else {
            if (titleLabel != null) {
                titleLabel.b(StringUtil.replace(translate("valetVerifyFormTitel"), "%s", locationName));
            }
            showComponent(qrButton);
        }
    }

    /**
     * The permit hooks and commands below only call setupForm or setupPlainForm and then hand off
     * to the permit controller, which holds the permit state.
     */
    @Override
    protected void beforeShowPermitForm(com.codename1.l.r form) {
        setupForm(form);
        getPermitController().initPermitForm(form);
    }

    @Override
    protected boolean onPermitNextCommand() {
        return getPermitController().onPermitNext();
    }

    @Override
    protected boolean onPermitBackCommand() {
        return getPermitController().onPermitBack();
    }

    @Override
    protected void beforeShowPermitListForm(com.codename1.l.r form) {
        setupForm(form);
        getPermitController().initPermitListForm(form);
    }

    @Override
    protected void beforeShowPermitEditForm(com.codename1.l.r form) {
        setupPlainForm(form);
        getPermitController().initPermitEditForm(form);
    }

    @Override
    protected void afterShowPermitEditForm(com.codename1.l.r form) {
        getPermitController().onPermitEditShown(form);
    }

    @Override
    protected boolean onPermitSaveCommand() {
        return getPermitController().onPermitSave();
    }

    @Override
    protected boolean onPermitCancelCommand() {
        return getPermitController().onPermitCancel();
    }

    @Override
    protected boolean onPermitRenewCommand() {
        return getPermitController().onPermitRenew();
    }

    @Override
    protected boolean onPermitDeleteCommand() {
        return getPermitController().onPermitDelete();
    }

    @Override
    protected boolean onPermitExtendCommand() {
        return getPermitController().onPermitExtend();
    }

    @Override
    protected void beforeShowPermitPayForm(com.codename1.l.r form) {
        setupForm(form);
        getPermitController().initPermitPayForm(form);
    }

    @Override
    protected void beforeShowPermitResultForm(com.codename1.l.r form) {
        setupForm(form);
        getPermitController().initPermitResultForm(form);
    }

    @Override
    protected void afterShowPermitPayForm(com.codename1.l.r form) {
        getPermitController().onPermitPayShown();
    }

    /**
     * Pay and confirm ignore any result from the permit controller and always return true, unlike
     * the other permit commands, which return the controller's answer.
     */
    @Override
    protected boolean onPermitPayCommand() {
        getPermitController().onPermitPay();
        return true;
    }

    @Override
    protected boolean onPermitConfirmCommand() {
        getPermitController().onPermitConfirm();
        return true;
    }

    /**
     * The badge is looked up under badgeContainer on the container of the same name, so that
     * container must exist on the form. On the first call, a badge with empty texts is created and
     * inserted into startContentFields1, and later calls return the same instance.
     */
    public SessionBadge getBadge(com.codename1.l.r form) {
        com.codename1.l.k subscriptionPanel = formManager.findContainer("badgeContainer", form);
        SessionBadge badge = (SessionBadge) subscriptionPanel.e("badgeContainer");
        // the badge is created once and kept as a client property of its container
        if (badge == null) {
            badge = createBadge();
            badge.setTexts("", "");
            formManager.findContainer("startContentFields1", form).b(subscriptionPanel, badge.getComponent(), null);
            subscriptionPanel.b("badgeContainer", (Object) badge);
        }
        return badge;
    }

    /**
     * On every show, hasHistory is reset to false and hasSubscription is set to true. The first
     * show also runs initVerifyForm.
     */
    @Override
    protected void beforeShowVerifyForm(com.codename1.l.r form) {
        setupForm(form);
        com.codename1.l.d_2 qrButton = formManager.findButton("qrCodeButton", form);
        if (qrButton != null) {
            ComponentUtil.applyButtonStyle(qrButton);
        }
        hasHistory = false;
        hideProgress();
        hasSubscription = true;
        if (isFirstShow(form)) {
            initVerifyForm(form);
            markShown(form);
        }
        // The open mode is read and then cleared, so it applies to this one show only.
        // fromOutletChange stops here, before the badge, location, vehicle and start-button steps.
        String type = (String) form.e("vOpenMode");
        form.b("vOpenMode", (Object) null);
        if (type != null && type.equals("fromOutletChange")) {
            return;
        }
        getBadge(form);

        // The open mode is passed as the campus id, with isStreet and autoLocate both false. Only
        // a successful location determination sets verifyFormMustCallToSetManulOpenMode.
        if (prepareLocationDetermine(form, type, false, false)) {
            form.b("verifyFormMustCallToSetManulOpenMode", Boolean.TRUE);
        }
        // Vehicles and the start button are refreshed even when location determination failed.
        refreshVehicles(form, false);
        updateStartButton(form);
    }
}
