/*
 * Drives the start, stop and verify screens through a MobileApp form manager. It checks the start
 * form's rows in controlNames order, turns a valid start form into a stop-form request, and opens
 * and fills stopForm or stopFormEVC for a ParkingRecord. Rows are found by a key derived from each
 * controlNames entry, so that array's order sets both the border order and the order of
 * missing-field checks. Back and navigation hooks route to named forms, and PollTask acts on tag
 * data according to the current form. Fields such as activeSession, cachedSubscription, retryCount
 * and listener carry state between these paths, and form filling is queued through
 * runOnFormThread.
 */
package com.parking.app;

import com.parking.app.model.UserRecord;
import com.parking.app.model.ZoneItem;
import com.parking.app.payment.AlternateStatusPanel;
import com.parking.app.payment.LocationOption;
import com.parking.app.payment.RowBorders;
import com.parking.app.payment.SessionStatusPanel;
import com.parking.app.payment.forms.FormInitializer;
import com.parking.app.reminder.CalendarReminders;
import com.parking.app.request.StopFormRequest;

import ee.brivono.framework.mobile.model.NameFormatter;
import ee.brivono.framework.mobile.model.ParkingPayment;
import ee.brivono.framework.mobile.model.ParkingRecord;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.model.ResponseParser;
import ee.brivono.framework.mobile.model.ParkingZoneParser;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.LocationListener2;
import ee.brivono.framework.mobile.MediaEngine;
import ee.brivono.framework.mobile.Outlet;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.net.Session;
import ee.brivono.framework.mobile.ui.StationList;
import ee.brivono.framework.mobile.ui.StationRecord;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.LabeledTarget;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.menu.MenuEntry;
import ee.brivono.framework.mobile.store.DataRecord;
import ee.brivono.framework.mobile.notify.TimerProvider;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ParkingController extends AbstractComponentHandler implements NameFormatter, MobileApp.FormListener,
        LocationListener2, Session, Resolver, HeaderSource, Availability, Gateway, SessionProvider, TimerProvider {

    /**
     * Shared by every instance. updateThumbDown passes it to StringUtil.readSetting together with
     * navigator.
     */
    static final Vector sessionStore = new Vector();

    /**
     * Ordered names that must each end in a five-character suffix such as Field or Combo. The row
     * key is built by cutting the last five characters and adding Row, so carField gives carRow
     * and locationCombo gives locationRow.
     */
    private static final String[] controlNames;

    private boolean compactLayout;

    Timer refreshTimer;

    /**
     * Passed with sessionStore to StringUtil.readSetting when updateThumbDown reads the
     * thumbDownUp value.
     */
    MediaEngine navigator;

    com.codename1.l.v statusLabel;

    int pendingCount = 0;

    /**
     * Compared by identity with currentPage in populateStopForm. When the two are the same object
     * and retryCount is 201, the cost is hidden and the panel's probe flag is false.
     */
    public ParkingZoneParser bookingData = null;

    /**
     * openWithConfig sets this to 204. populateStopForm gives the value 201 special treatment,
     * together with the currentPage check.
     */
    private int retryCount;

    CalendarReminders accountTable;

    private ScheduledTask appState;

    private ResponseParser currentPage;

    /**
     * Its a(...) result for the location text is part of the sum completeZoneSelection subtracts.
     * It is dereferenced without a null check, so it must be set before a stopForm is filled.
     */
    private com.codename1.l.p smallInfoValueStyle;

    /**
     * Its a(...) result for the label's bw() value is also subtracted in completeZoneSelection. It
     * too must be set before a stopForm is filled.
     */
    private com.codename1.l.p labelFont;

    /**
     * Holds the PollTask expected to run next. A running task hands this to its successor, or
     * clears it if it still holds this task.
     */
    public ParkingController.PollTask listener;

    private boolean commandDisabled;

    private com.codename1.l.t accountForm;

    private com.codename1.l.t backgroundImage;

    private boolean busy3;

    /**
     * Zero means no deadline. openSessionForm resets it to zero once the clock has passed it and
     * the session being opened has the id in lastSessionId.
     */
    private long deadline;

    private PermitController sessionState;

    private String lastSessionId;

    /**
     * When true and DeveloperOptions.skipsZoneCheck agrees, validateAndProceed skips
     * interceptStart.
     */
    public boolean debugMode;

    private String appName;

    /**
     * Built on the first stopForm fill and placed into stopContentFields1. Later fills reuse it
     * and only call update on it.
     */
    private SessionStatusPanel cachedSubscription;

    private int failureCount;

    private boolean busy7 = false;

    public String title;

    private ee.brivono.framework.params.ParamsHandler commandRouter;

    private boolean busy6 = false;

    public UserRecord currentUser = null;

    private boolean initialized;

    /**
     * Every form, container, field and combo lookup goes through this, always by name within a
     * given form.
     */
    protected MobileApp formManager;

    /**
     * The record most recently passed to openSessionForm.
     */
    protected ParkingRecord activeSession;

    /**
     * Passed to canStop and canExtend when openWithConfig works out the effective stop mode.
     */
    public ee.brivono.framework.mobile.model.Account2 account = null;

    /**
     * When set, its component's k() value is added to the container sum in populateStopForm.
     */
    private LabeledTarget formStyle;

    private static int pollIntervalMs = 250;

    long lastUpdateTime = 0;

    private static Object lock2 = new Object();

    private final Object lock = new Object();

    Vector items2;
    /**
     * While this is false, every PollTask that runs uncancelled queues a fresh PollTask with the
     * same tag data 100 ms later. Polling therefore repeats until this becomes true or the task is
     * cancelled.
     */
    public boolean hasSubscription;

    // Gives each visible row a border matching its position among the visible rows.
    private void hideAdvancedRows(final com.codename1.l.r form) {
        // Two passes are needed: the first counts the shown rows so the second can tell which
        // shown row is the last.
        int visibleCount = 0;

        for (int i = 0; i < this.controlNames.length; i++) {
            String fieldName = this.controlNames[i];
            // For example, accessCodeField drops its last five characters and becomes
            // accessCodeRow.
            String rowKey = fieldName.substring(0, fieldName.length() - 5) + "Row";
            com.codename1.l.j rowComponent = this.formManager.findComponent(rowKey,
                    (com.codename1.l.k) form);
            if (this.formManager.isShown(rowComponent)) {
                ++visibleCount;
            }
        }

        int visibleIndex = 0;
        for (int i = 0; i < this.controlNames.length; i++) {
            String fieldName = this.controlNames[i];
            String rowKey = fieldName.substring(0, fieldName.length() - 5) + "Row";
            com.codename1.l.j rowComponent = this.formManager.findComponent(rowKey,
                    (com.codename1.l.k) form);
            if (this.formManager.isShown(rowComponent)) {
                // RowBorders.create gets first and last flags. With three shown rows, positions 0,
                // 1 and 2 get (true, false), (false, false) and (false, true). A single shown row
                // gets true for both, and hidden rows are left untouched.
                rowComponent.aL().a(RowBorders.create(this.formManager,
                        visibleIndex == 0, visibleIndex == visibleCount - 1));
                ++visibleIndex;
            }
        }
    }

    private void refreshRowVisibility(com.codename1.l.r form) {
        // Hides every row named in controlNames except the one for locationCombo. This leaves
        // locationRow as it was, whatever its current visibility.
        for (int i = 0; i < this.controlNames.length; i++) {
            String fieldName = controlNames[i];
            if (!"locationCombo".equals(fieldName)) {
                String rowKey = fieldName.substring(0, fieldName.length() - 5) + "Row";
                com.codename1.l.j rowComponent = this.formManager.findContainer(rowKey, form);
                this.hideComponent(rowComponent);
            }
        }

        // Then hides locationInfoRow and buttonsContainer, shows largeCancelContainer, and passes
        // formTitelTextPadded to the title label's a_.
        this.hideComponent((com.codename1.l.j) this.formManager.findContainer(
                "locationInfoRow", form));
        this.showComponent((com.codename1.l.j) this.formManager.findContainer(
                "largeCancelContainer", form));
        this.hideComponent((com.codename1.l.j) this.formManager.findContainer(
                "buttonsContainer", form));
        this.formManager.findTextComponent("formTitelLabel", form).a_("formTitelTextPadded");
    }

    private void checkLocationSelection() {
        // Only a LocationOption selected in the combo moves input on to the first missing entry
        // after locationCombo. Any other selection does nothing.
        com.codename1.l.r form = this.formManager.getForm("startForm");
        com.codename1.l.h locationCombo = this.formManager.findComboBox("locationCombo", form);
        if (locationCombo.H() instanceof LocationOption) {
            this.handleFirstMissingField("locationCombo", form);
        }
    }

    private void handleFirstMissingField(String currentField, com.codename1.l.r form) {
        // Names ending in Field get focus. Names ending in Combo are opened, with the last flag
        // true only for locationCombo. Nothing happens when no entry is missing.
        String missingField = this.findNextMissingField(currentField, form);
        if (missingField != null) {
            if (missingField.endsWith("Field")) {
                this.focusField(this.formManager.findTextField(missingField, form));
            } else if (missingField.endsWith("Combo")) {
                this.openCombo(this.formManager.findComboBox(missingField, form), form,
                        "locationCombo".equals(missingField));
            }
        }
    }

    private String findNextMissingField(String currentField,
                                        com.codename1.l.r form) {
        // Scans controlNames strictly after currentField. If currentField is not in the array,
        // nothing is checked and null is returned.
        boolean foundCurrent = false;

        for (int i = 0; i < controlNames.length; i++) {
            String fieldName = controlNames[i];
            if (!foundCurrent) {
                if (fieldName.equals(currentField)) {
                    foundCurrent = true;
                }
                // The current entry itself is skipped, so checks start at the next name in order.
                continue;
            }

            String rowKey = fieldName.substring(0, fieldName.length() - 5) + "Row";
            // Entries whose row is not shown are never reported. Combos are never reported here
            // either, because only names ending in Field are tested for text.
            if (this.formManager.isShown(this.formManager.findContainer(rowKey,
                    form))) {
                if (fieldName.endsWith("Field")) {
                    String text = this.formManager.findTextField(fieldName, form).v();
                    // A field counts as empty when its v() text trims to length zero.
                    if (text.trim().length() == 0) {
                        // An empty field other than accessCodeField is missing at once. An empty
                        // access code is missing only when the combo holds a LocationOption whose
                        // zone has accessType R.
                        if (!"accessCodeField".equals(fieldName)) {
                            return fieldName;
                        }

                        com.codename1.l.h locationCombo = this.formManager.findComboBox("locationCombo", form);
                        Object selection = locationCombo.H();
                        if (selection instanceof LocationOption) {
                            ZoneItem zoneItem = ((LocationOption) selection).getZoneItem();
                            if (zoneItem != null) {
                                ParkingZoneParser zone = zoneItem.getZone();
                                if (zone != null && "R".equals(zone.accessType)) {
                                    return fieldName;
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    @Override
    protected boolean handleBack() {
        // A back action validates the start form as a fresh start, with no session and no forced
        // virtual stop.
        return this.proceedWithSession(null);
    }

    private boolean proceedWithSession(ParkingSession session) {
        return this.validateAndProceed(session, false);
    }

    public boolean validateAndProceed(ParkingSession session,
                                              boolean forceVirtualStop) {
        // Checks run in a fixed order and stop at the first gap with a resolved message. Only when
        // every check passes is a start request built and run. The result is true on every path,
        // including a selection that is not a LocationOption.
        boolean proceed = true;
        com.codename1.l.r form = this.formManager.getForm("startForm");
        com.codename1.l.h locationCombo = this.formManager.findComboBox("locationCombo", form);
        Object selection = locationCombo.H();

        if (selection instanceof LocationOption) {
            proceed = true;
            LocationOption locationOption = (LocationOption) selection;
            ZoneItem zoneItem = locationOption.getZoneItem();
            ParkingZoneParser zone = zoneItem != null
                    ? zoneItem.getZone()
                    : null;

            // A LocationOption without a zone skips validation and calls updateStartForm instead.
            if (zone == null) {
                this.updateStartForm();
                proceed = true;
            } else {
                // describeRequest picks the start form variant for the zone; only startFormCar has
                // its car row checked.
                String formKey = this.describeRequest(zone);
                String fieldName;
                if (formKey.equals("startFormCar") && this.formManager
                        .isShown(this.formManager.findContainer("carRow", form))) {
                    fieldName = "carField";
                    com.codename1.l.aj field = this.formManager
                            .findTextField(fieldName, form);
                    if (field.v().trim().length() == 0) {
                        // On an empty field, the registerMissingData message is shown, aQ() is
                        // called on that field, and the method returns before any later check.
                        this.showFormNow(this.resolve("registerMissingData"),
                                false);
                        field.aQ();
                        proceed = true;
                        return proceed;
                    }
                }

                if (this.formManager.isShown(this.formManager.findContainer("spaceRow", form))) {
                    fieldName = "spaceField";
                    com.codename1.l.aj field = this.formManager
                            .findTextField(fieldName, form);
                    if (field.v().trim().length() == 0) {
                        this.showFormNow(this.resolve("registerMissingData"),
                                false);
                        field.aQ();
                        proceed = true;
                        return proceed;
                    }
                }

                if (this.formManager.isShown(this.formManager.findContainer("idRow", form))) {
                    fieldName = "idField";
                    com.codename1.l.aj field = this.formManager
                            .findTextField(fieldName, form);
                    if (field.v().trim().length() == 0) {
                        this.showFormNow(this.resolve("registerMissingData"),
                                false);
                        field.aQ();
                        proceed = true;
                        return proceed;
                    }
                }

                // The access code field is looked up on every path because it is also passed to
                // buildStartRequest. It is required only for accessType R, and this check does not
                // look at whether its row is shown.
                fieldName = "accessCodeField";
                com.codename1.l.aj field = this.formManager.findTextField(fieldName, form);
                if ("R".equals(zone.accessType) && field.v().trim().length() == 0) {
                    this.showFormNow(this.resolve("registerMissingData"), false);
                    field.aQ();
                    proceed = true;
                    return proceed;
                }

                // For zones that require a subject, a shown subjectRow needs an Outlet selected in
                // subjectCombo. Otherwise errorPleaseSelectOutlet is shown.
                if (zone.requiresSubject()) {
                    com.codename1.l.j subjectRow = this.formManager
                            .findComponent("subjectRow", (com.codename1.l.k) form);
                    if (this.formManager.isShown(subjectRow)) {
                        com.codename1.l.h combo = this.formManager
                                .findComboBox("subjectCombo", form);
                        if (!(combo.H() instanceof Outlet)) {
                            this.showFormNow(this.resolve("errorPleaseSelectOutlet"),
                                    false);
                            proceed = true;
                            return proceed;
                        }
                    }
                }

                // interceptStart is consulted only for a fresh start: no session, no forced
                // virtual stop, and not debug mode with skipsZoneCheck on. If it returns true, no
                // request is run here.
                if (session == null && !forceVirtualStop && (!this.debugMode
                        || !DeveloperOptions.skipsZoneCheck(this)) && this.asParkingConfig().interceptStart(zone,
                        form)) {
                    proceed = true;
                    return proceed;
                }

                // Builds the request from the form, the option, the form variant, the access code
                // field and the optional session, and runs it as a stop form action.
                this.runStopFormAction(this.buildStartRequest(form, locationOption, formKey, field,
                        session));
            }
        }

        return proceed;
    }

    @Override
    protected boolean handleVerifyBack() {
        // Shows verifyForm with the arguments null, false and true, and always consumes the event.
        this.showVerifyForm(this.formManager.getForm("verifyForm"), null, false, true);
        return true;
    }

    @Override
    protected boolean handlePreviousForm() {
        return this.handlePreviousForm2(this.formManager.getForm("startForm"));
    }

    private boolean handlePreviousForm2(com.codename1.l.r form) {
        // The start form records its origin under previousFormName. mapCommand returns to the map,
        // asset forms are reopened by name, and verifyForm is reloaded, carrying inManual into
        // vOpenMode when previousExtra holds it. Any other or missing value also reloads verify.
        String formKey = (String) form.e("previousFormName");
        if (formKey != null) {
            if ("mapCommand".equals(formKey)) {
                this.showMapForm();
                return true;
            }

            if ("assetSelectForm".equals(formKey) || "assetReviewForm".equals(formKey)) {
                this.openForm(formKey);
                return true;
            }

            if ("verifyForm".equals(formKey)) {
                String openMode = (String) form.e("previousExtra");
                if (openMode != null && "inManual".equals(openMode)) {
                    this.formManager.getForm("verifyForm").b("vOpenMode", "inManual");
                }

                this.reloadVerify();
                return true;
            }
        }

        this.reloadVerify();
        return true;
    }

    @Override
    protected boolean handleSessionsBack() {
        this.openForm("sessionsForm");
        return true;
    }

    @Override
    protected boolean handleRoot() {
        this.reloadVerify();
        return true;
    }

    public void openCommentForm(ParkingRecord session) {
        // Opens the session form with the default StopFormRequest settings.
        openWithConfig(new StopFormRequest(session));
    }

    public void configurePinField(ParkingRecord session) {
        // Same as openCommentForm but with forceReload set, so the form is opened again even when
        // it is already current.
        openWithConfig(new StopFormRequest(session).setForceReload(true));
    }

    public void openWithConfig(StopFormRequest config) {
        ParkingRecord session = config.record;
        // A closed record goes to openClosedSession with the request's source, options and extras,
        // and nothing else happens.
        if (session.isClosed()) {
            openClosedSession(config.source, session, config.options, config.extras);
            return;
        }

        // Stop mode 1 falls back to 0 when the account cannot stop the session, and mode 2 falls
        // back when it cannot extend it. For example, mode 2 on a session that cannot be extended
        // opens the form with no confirmation queued. When the form is already current, the
        // original config.stopMode is used instead.
        int effectiveStopMode = config.stopMode;
        if (config.stopMode == 1 && !session.getSession().canStop(this.account)) {
            effectiveStopMode = 0;
        }

        if (config.stopMode == 2 && !session.getSession().canExtend(this.account)) {
            effectiveStopMode = 0;
        }

        // openSessionForm picks stopForm or stopFormEVC and queues the fill of that form before
        // this method decides how to show it.
        String formId = this.openSessionForm(session, null);
        this.retryCount = 204;
        com.codename1.l.r currentForm = this.formManager.getCurrentForm();
        // If the chosen form matches currentForm's bf() value and no reload was asked for, the
        // form is refreshed in place rather than opened again.
        if (formId.equals(currentForm.bf()) && !config.forceReload) {
            // Selects sessionsCommand on the current form's menu, passing exitCommand as well,
            // then stops loading and shows the confirmation for any non-zero requested mode.
            MobileApp.MenuForm.selectMenuItem(currentForm, "sessionsCommand", "exitCommand");
            this.stopLoading();
            if (config.stopMode != 0) {
                this.showStopConfirm(config.stopMode);
            }

            this.updateStopState(currentForm);
        } else {
            if (effectiveStopMode != 0) {
                int stopMode = effectiveStopMode;
                this.runOnFormThread(new Runnable() {
                    @Override
                    public void run() {
                        // The effective mode is stored on stopForm under showStopConfirmOnLoad, so
                        // it can be acted on when the form loads.
                        ParkingController.this.formManager.getForm("stopForm").b("showStopConfirmOnLoad", new Integer(stopMode));
                    }
                });
            }

            // keepHistory decides between openForm and replaceForm for the chosen form.
            if (config.keepHistory) {
                this.openForm(formId);
            } else {
                this.replaceForm(formId);
            }
        }
    }

    private void completeZoneSelection(ParkingRecord session, com.codename1.l.r form) {
        com.codename1.l.v labelView = this.formManager.findLabel("locationLabel", form);
        com.codename1.l.v valueView = this.formManager.findLabel("locationValue", form);
        // Fits the location label and value on one row. Starting from locationContainer's V()
        // value, it subtracts the measured value text, the measured label text, and the j(3) and
        // j(1) amounts of each. A negative remainder switches both to the Tiny names. For example,
        // 300 minus 180 and 140 with no other amounts leaves -20, so the Tiny names apply.
        if (labelView != null && valueView != null) {
            String locationText = session.getLocationName();
            com.codename1.l.k locationContainer = this.formManager.findContainer("locationContainer", form);
            // Both are set back to the normal names before the remainder is worked out.
            // setTextIfChanged below then changes them only when the text does not fit.
            labelView.a_("smallInfoLabel");
            valueView.a_("smallInfoValue");
            int available = locationContainer.V();
            available -= this.smallInfoValueStyle.a(locationText);
            available -= valueView.aL().j(3);
            available -= valueView.aL().j(1);
            available -= this.labelFont.a(labelView.bw());
            available -= labelView.aL().j(3);
            available -= labelView.aL().j(1);
            boolean shortText = available < 0;
            setTextIfChanged(valueView, shortText ? "smallInfoValueTiny" : "smallInfoValue");
            setTextIfChanged(labelView, shortText ? "smallInfoLabelTiny" : "smallInfoLabel");
            valueView.b(locationText);
        }
    }

    protected void populateStopForm(String formKey, com.codename1.l.r form,
                                    ParkingRecord session, ParkingSession parkingSession,
                                    PermitDetails config) {
        if ("stopForm".equals(formKey)) {
            // The status panel is created only once. It is the compact variant when
            // usesCompactStatusPanel says so; otherwise it is a SessionStatusPanel given form.W()
            // minus the summed W() of four containers plus the formStyle component's k(). A
            // missing container counts as 0.
            if (this.cachedSubscription == null) {
                int leftHeight = this.getContainerHeight(this.formManager.findContainer("halfButtonsContainer", form));
                leftHeight += this.getContainerHeight(this.formManager.findContainer("costContainer", form));
                leftHeight += this.getContainerHeight(this.formManager.findContainer("locationContainer", form));
                leftHeight += this.getContainerHeight(this.formManager.findContainer("countdownContainer", form));
                if (this.formStyle != null) {
                    leftHeight += this.formStyle.getComponent().k();
                }

                // A non-blank walletUrl property value turns on the panel's link flag.
                String walletUrl = MobileApp.getProperty("X-Parking-Passbook-URL");
                boolean hasWalletLink = walletUrl != null && walletUrl.trim().length() > 0;
                if (this.usesCompactStatusPanel()) {
                    this.cachedSubscription = new AlternateStatusPanel(this, this.formManager, hasWalletLink);
                } else {
                    this.cachedSubscription = new SessionStatusPanel(this, this.formManager,
                            form.W() - leftHeight, hasWalletLink, false);
                }

                com.codename1.l.j subscriptionItem = this.formManager.findComponent("sessionBadgeContainer", (com.codename1.l.k) form);
                com.codename1.l.k contentFields = this.formManager.findContainer("stopContentFields1", form);
                // The new panel is passed to stopContentFields1's b() together with
                // sessionBadgeContainer.
                contentFields.b(subscriptionItem, this.cachedSubscription, null);
            }

            com.codename1.l.k costContainer = this.formManager.findContainer("costContainer", form);
            com.codename1.l.k countdownContainer = this.formManager.findContainer("countdownContainer", form);
            boolean showCost = true;
            boolean showPaymentRequired = session.isPaymentRequired();
            // Status 4 hides both cost and countdown. Otherwise the countdown is shown, and the
            // cost is shown only for a session with no stop time that needs no payment and is not
            // the bookingData page at retry 201.
            if (parkingSession.getStatus() == 4) {
                showCost = false;
                this.hideComponent((com.codename1.l.j) costContainer);
                this.hideComponent((com.codename1.l.j) countdownContainer);
            } else {
                if (session.getStopTime() == null && !showPaymentRequired && (this.currentPage != this.bookingData || this.retryCount != 201)) {
                    showCost = true;
                    this.showComponent((com.codename1.l.j) costContainer);
                } else {
                    showCost = false;
                    this.hideComponent((com.codename1.l.j) costContainer);
                }

                this.showComponent((com.codename1.l.j) countdownContainer);
            }

            com.codename1.l.k costWithoutValidationContainer = this.formManager.findContainer("costWithoutValidationContainer", form);
            com.codename1.l.k validationDiscountContainer = this.formManager.findContainer("validationDiscountContainer", form);
            // The validation rows appear only together with a shown cost and a session that has
            // validation.
            if (showCost && session.hasValidation()) {
                this.showComponent((com.codename1.l.j) costWithoutValidationContainer);
                this.showComponent((com.codename1.l.j) validationDiscountContainer);
            } else {
                this.hideComponent((com.codename1.l.j) costWithoutValidationContainer);
                this.hideComponent((com.codename1.l.j) validationDiscountContainer);
            }

            com.codename1.l.k tryAgainButtonsContainer = this.formManager.findContainer("tryAgainButtons", form);
            // A PermitDetails config shows the retry buttons and stores its wait and retry actions
            // on them under definedAction. Without a config, the buttons are hidden.
            if (config != null) {
                com.codename1.l.d_2 waitButton = this.formManager.findButton(
                        "waitSomeMoreButton", form);
                if (waitButton != null) {
                    waitButton.b("definedAction", config.getWaitAction());
                }

                com.codename1.l.d_2 retryButton = this.formManager.findButton(
                        "tryAgainButton", form);
                if (retryButton != null) {
                    retryButton.b("definedAction", config.getRetryAction());
                }

                this.showComponent((com.codename1.l.j) tryAgainButtonsContainer);
            } else {
                this.hideComponent((com.codename1.l.j) tryAgainButtonsContainer);
            }

            // Read as (panel present and hiding details) or payment required. Either case hides
            // cost, countdown and location, whatever was chosen above.
            boolean statusKnown = this.cachedSubscription != null && this.cachedSubscription.hidesDetails() || showPaymentRequired;
            if (statusKnown) {
                this.hideComponent((com.codename1.l.j) costContainer);
                this.hideComponent((com.codename1.l.j) countdownContainer);
                this.hideComponent((com.codename1.l.j) this.formManager.findContainer("locationContainer", form));
            }

            // probe repeats the bookingData and 201 test used for the cost decision.
            boolean probe = this.currentPage != this.bookingData || this.retryCount != 201;
            // Cost text is passed only when cost is shown. The last flag tells the panel whether
            // the retry buttons are in use.
            this.cachedSubscription.update(session, probe, true, false,
                    showCost ? parkingSession.costText : null, showPaymentRequired,
                    config != null);
            this.completeZoneSelection(session, form);
            com.codename1.l.v costLabel = this.formManager.findLabel("infoLabel2", form);
            if (costLabel != null) {
                costLabel.b(this.resolve("expectedCostLabel"));
            }

            com.codename1.l.v costValue = this.formManager.findLabel("infoValue2", form);
            if (costValue != null) {
                // infoValue2 shows the validated cost when any validation amount is present, and
                // the plain cost otherwise.
                if (parkingSession.validationAmount != 0.0D) {
                    costValue.b(parkingSession.validatedCostText);
                } else {
                    costValue.b(parkingSession.costText);
                }
            }

            com.codename1.l.v costWithoutValidationLabel = this.formManager.findLabel("costWithoutValidationLabel", form);
            if (costWithoutValidationLabel != null) {
                String label = parkingSession.costText;
                // A null text leaves the label as it was, and the same holds for the discount
                // label below.
                if (label != null) {
                    costWithoutValidationLabel.b(label);
                }
            }

            com.codename1.l.v validationDiscountLabel = this.formManager.findLabel("validationDiscountLabel", form);
            if (validationDiscountLabel != null) {
                String label = parkingSession.discountText;
                if (label != null) {
                    validationDiscountLabel.b(label);
                }
            }

            form.J();
        } else if ("stopFormEVC".equals(formKey)) {
            // The EVC variant only fills in a stored registration for this session.
            this.updateThumbDown(form, parkingSession);
        }
    }

    private int getContainerHeight(com.codename1.l.k container) {
        // A missing container counts as 0 in the sums above.
        return container != null ? container.W() : 0;
    }

    private String openSessionForm(final ParkingRecord session, PermitDetails config) {
        // Records the session as active, picks the form key, and queues populateStopForm through
        // runOnFormThread. The key is returned to the caller, which then shows that form.
        final ParkingSession parkingSession = session.getSession();
        this.activeSession = session;
        // Clears an expired deadline, but only while reopening the session whose id matches
        // lastSessionId.
        if (this.deadline != 0L && System.currentTimeMillis() > this.deadline && this.lastSessionId != null && this.lastSessionId.equals(parkingSession.id)) {
            this.deadline = 0L;
        }

        // stopFormEVC is used only when the X-Parking-Separate-EVC-Form property is exactly 1 and
        // the session is charging.
        final String formKey = "1".equals(MobileApp.getProperty("X-Parking-Separate-EVC-Form")) && this.activeSession.getSession().isCharging() ? "stopFormEVC" : "stopForm";
        String capturedFormId = formKey;
        final PermitDetails capturedConfig = config;
        this.runOnFormThread(new Runnable() {
            @Override
            public void run() {
                com.codename1.l.r formx = ParkingController.this.formManager.getForm(capturedFormId);
                ParkingController.this.populateStopForm(capturedFormId, formx, session, parkingSession, capturedConfig);
            }
        });
        return formKey;
    }

    private void updateThumbDown(com.codename1.l.r form,
                                 ParkingSession parkingSession) {
        // The stored value is read as id:registration. For example, s1:ABC123 gives ABC123 for
        // session s1. A missing value, no colon, a leading colon or a different id all pass null
        // to fillCarForm.
        String vinCar = StringUtil.readSetting(this.navigator, sessionStore, "thumbDownUp");
        int index;
        String registration = null;
        if (vinCar != null) {
            index = vinCar.indexOf(":");
            if (index > 0) {
                if (index < vinCar.length() && vinCar.substring(0,
                        index).equals(parkingSession.id)) {
                    registration = vinCar.substring(index + 1);
                }
            }
        }

        this.fillCarForm(form, registration);
    }

    // Applies the UIID only when it differs from the current one.
    private static void setTextIfChanged(com.codename1.l.j label, String newValue) {
        if (!newValue.equals(label.ae())) {
            label.a_(newValue);
        }
    }

    @Override
    protected boolean handleSessionsTap() {
        this.openForm("sessionsForm");
        return true;
    }

    @Override
    protected boolean handleTermsBack() {
        this.openForm("registerTermsConditionsForm");
        return true;
    }

    @Override
    protected boolean handleFundsBack() {
        // Funds back goes through the terms dialog and returns the dialog's result.
        return this.showTermsDialog();
    }

    @Override
    protected boolean handleOtherBack() {
        // Runs the callback from buildGatePassCallback and consumes the event.
        this.perform(this.buildGatePassCallback());
        return true;
    }

    private void openForm2Internal(String formId) {
        this.getFormNavigator().open(formId);
    }

    public String formatLocation(DataRecord g) {
        // Builds text of the form location / id, number. The separator appears when either id or
        // number exists, and the number is dropped when it equals the id. For example, A, 12 and
        // 34 give A / 12, 34; A, 12 and 12 give A / 12; no location and only number 7 give " / 7".
        String locName = g.get("locationName");
        String carId = g.get("uniqueID");
        String carNo = g.get("carNo");
        StringBuffer s = new StringBuffer();
        if (locName != null) {
            s.append(locName);
        }

        if (carId != null || carNo != null) {
            s.append(" / ");
        }

        if (carId != null) {
            s.append(carId);
        }

        if (carNo != null && (carId == null || !carId.equals(carNo))) {
            if (carId != null) {
                s.append(", ");
            }

            s.append(carNo);
        }

        return s.toString();
    }

    @Override
    protected void onFormReady(com.codename1.l.r form) {
        this.showForm(form);
    }

    @Override
    protected void onFormCreated(com.codename1.l.r form) {
        // Every newly created form is handed to FormInitializer.apply together with this
        // controller.
        FormInitializer.apply(form, this);
    }

    // True once the current time is past the threshold and at least a minute after the last failure.
    private boolean isCooldownElapsed(long currentTimeMillis, long lastFailureMillis, long debounceMillis) {
        // For example, with now 100000, threshold 90000 and last failure 30000, 70000 ms have
        // passed since the failure, so the result is true. With last failure 50000 only 50000 ms
        // have passed, so it is false. A now equal to the threshold is also false.
        if (currentTimeMillis <= debounceMillis) {
            return false;
        }
        return currentTimeMillis - lastFailureMillis >= 60000L;
    }

    private com.codename1.l.z createSummary(com.codename1.l.r form) {
        // Fixed answers: no summary, and neither refresh nor sync is ever reported as needed.
        return null;
    }

    private boolean isRefreshPending() {
        return false;
    }

    private boolean isSyncRequired() {
        return false;
    }

    private void onSessionChanged(ParkingSession parkingSession) throws Exception {}

    private void setBusy(boolean busy) {}

    public void onFormShown(com.codename1.l.r form) {}

    protected boolean isStopAllowed() {
        return true;
    }

    public boolean isTagReading() {
        return false;
    }

    public void onStationSelected(StationRecord station) {}

    protected boolean isPaymentPending(ParkingPayment payment) {
        return false;
    }

    public long getPollInterval() {
        // A fixed interval of 60000 ms, one minute.
        return 60000L;
    }

    protected boolean isAutoRefreshEnabled() {
        return true;
    }

    public HeaderSource getHeaderSource() {
        // The controller serves as its own header source and resolver, matching the interfaces it
        // implements.
        return this;
    }

    public Resolver getResolver() {
        return this;
    }

    protected StationList loadStations() throws Exception {
        return null;
    }

    public void onFormBind(com.codename1.l.r form) {}

    protected boolean isOffline() {
        return false;
    }

    public boolean isLocked() {
        return false;
    }

    public boolean hasPendingSession() {
        return false;
    }

    protected MenuEntry getMenuEntry(int index) {
        return null;
    }

    protected MobileApp.TaskCallback createCallback(String name) {
        return null;
    }

    public boolean isValidCode(int code) {
        return true;
    }

    protected boolean negate(boolean value) {
        return !value;
    }

    public boolean isGuestMode() {
        // Every mode query in this group reports false.
        return false;
    }

    public boolean isDemoMode() {
        return false;
    }

    public boolean isFleetMode() {
        return false;
    }

    public boolean isKioskMode() {
        return false;
    }

    public boolean isTestMode() {
        return false;
    }

    public boolean isRoamingMode() {
        return false;
    }

    /**
     * Runs onFormLoaded2 for its form in the background task. The start, success and error hooks
     * do nothing.
     */
    private class FormCallback implements MobileApp.TaskCallback {

        private com.codename1.l.r form;

        FormCallback(com.codename1.l.r form) {
            this.form = form;
        }

        @Override
        public void doInBackground(MobileApp.CancellableTask task, Object tag)
                throws Exception {
            ParkingController.this.onFormLoaded2(this.form);
        }

        @Override
        public void onSuccess(MobileApp.CancellableTask task, Object tag) {
        }

        @Override
        public void onError(MobileApp.CancellableTask task, Object tag,
                            Exception error) {
        }

        @Override
        public void onStart(MobileApp.CancellableTask task, Object tag) {
        }
    }

    /**
     * A timer task that acts on one set of tag data against whichever form is current when it
     * runs.
     */
    private class PollTask extends TimerTask implements MobileApp.ThrowingRunnable {

        private boolean rescheduled;

        private boolean cancelled;

        private Hashtable tagData;

        public PollTask(Hashtable tagData) {
            this.tagData = tagData;
        }

        @Override
        public boolean cancel() {
            // Marks the task so that a later run does nothing, in addition to the TimerTask
            // cancel.
            this.cancelled = true;
            return super.cancel();
        }

        @Override
        public void run() {
            if (!this.cancelled) {
                if (!ParkingController.this.hasSubscription) {
                    // The successor is flagged as rescheduled, takes over listener if this task
                    // held it, and is posted to run after 100 ms.
                    ParkingController.PollTask next = ParkingController.this.new PollTask(this.tagData);
                    next.rescheduled = true;
                    if (ParkingController.this.listener == this) {
                        ParkingController.this.listener = next;
                    }

                    ParkingController.this.postDelayed(100L, next);
                }

                // Clears listener only when no successor took it over. With hasSubscription true
                // and this task recorded, listener ends up null.
                if (ParkingController.this.listener == this) {
                    ParkingController.this.listener = null;
                }

                com.codename1.l.r currentForm = ParkingController.this.formManager.getCurrentForm();
                com.codename1.l.r verifyForm = ParkingController.this.formManager.getForm("verifyForm");
                String tagType = (String) this.tagData.get("TECHNOLOGY");
                String fieldType = (String) this.tagData.get("tt");
                String status = (String) this.tagData.get("ts");
                String reason = (String) this.tagData.get("st");
                if (currentForm == verifyForm
                        || currentForm.bf().startsWith("startForm")) {
                    if (fieldType != null && status != null && !status.equals("*") && !status.equals("?")) {
                        ParkingController.this.playFeedback(1);
                        String messageKey = "messageTextTagRead";
                        if ("L".equals(fieldType)) {
                            messageKey = "messageTextCarTagRead";
                            com.codename1.l.r form = ParkingController.this.formManager.getForm("startFormCar");
                            ParkingController.this.updateCarForm(form, status);
                        } else if ("I".equals(fieldType)) {
                            messageKey = "messageTextIDTagRead";
                            com.codename1.l.r form = ParkingController.this.formManager.getForm("startFormID");
                            ParkingController.this.updateCarForm(form, status);
                        } else if ("N".equals(fieldType)) {
                            com.codename1.l.r form = ParkingController.this.formManager.getForm("startFormPBS");
                            ParkingController.this.updateCarForm(form, status);
                        }

                        ParkingController.this.showFormNow(ParkingController.this.resolve(messageKey), true);
                        return;
                    }
                }

                // Otherwise, st equal to X on the verify form, or either funds form being current,
                // plays feedback and runs a command task. Its name is the TECHNOLOGY value plus
                // Command, and the task uses the COMMAND value. Without COMMAND, nothing more
                // happens after the feedback.
                if (("X".equalsIgnoreCase(reason) && currentForm == verifyForm) || currentForm == ParkingController.this.formManager.findForm("fundsForm1", false)
                        || currentForm == ParkingController.this.formManager.findForm("fundsForm2", false)) {
                    ParkingController.this.playFeedback(1);
                    String tagId = (String) this.tagData.get("COMMAND");
                    if (tagId == null) {
                        return;
                    }

                    String formId = tagType + "Command";
                    ParkingController.this.perform(ParkingController.this.createCommandTask(tagId, formId));
                } else if (currentForm == verifyForm) {
                    // On the verify form without X, filtered ticket data starts a ticket task with
                    // the TICKET_SUBJECT value. Null filtered data does nothing.
                    Hashtable details = ParkingController.this.filterTicketData(this.tagData);
                    if (details != null) {
                        String tagStatus = (String) this.tagData.get("TICKET_SUBJECT");
                        ParkingController.this.perform(ParkingController.this.createTicketTask(details,
                                tagStatus));
                    }
                }
            }
        }
    }
}
