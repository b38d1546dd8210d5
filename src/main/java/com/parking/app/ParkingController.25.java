/*
 * Runs the parking app's funding, payment-source and session-start error screens by responding to
 * form events, filling widgets from the loaded account and server-supplied properties, and sending
 * account operations through task callbacks. Most server actions are wrapped in a
 * MobileApp.TaskCallback: onPrepare shows the status label on a form, execute builds a Hashtable
 * from getParams() with a "data" entry and sends it, and onComplete or onError stops loading and
 * then navigates or reports the error. Handlers share the account, currentPage, the result objects
 * and the style rows primaryRow, secondaryRow and currentMenu, so account must be loaded before
 * any of these forms is set up. Setup methods use isFormNotSetUp and markFormSetUp so that widget
 * construction runs once per form, while data-driven text and visibility are refreshed on every
 * call.
 */
package com.parking.app;

import com.parking.app.response.DataCache;
import com.b.permit.response.PaymentResponse;
import com.parking.app.response.PaymentStartResponse;
import com.b.permit.response.PaymentStatus;
import com.b.permit.response.PurchaseRecord;
import com.b.permit.response.RedemptionResponse;
import com.app.payment.HintComboModel;
import com.parking.app.style.LayoutResult;
import com.parking.app.style.PaymentTypes;
import com.app.payment.ScreenBinding;
import com.app.payment.SessionBadge;
import com.app.payment.StyleConfig;
import com.b.a.ticket.PendingResult;
import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.Determination;
import ee.brivono.framework.mobile.LocationListener;
import ee.brivono.framework.mobile.MediaEngine;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.model.Account;
import ee.brivono.framework.mobile.model.NameFormatter;
import ee.brivono.framework.mobile.model.ResponseParser;
import ee.brivono.framework.mobile.net.ParkingSession;
import ee.brivono.framework.mobile.net.SessionClient;
import ee.brivono.framework.mobile.notify.TimerProvider;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.net.Session;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

public class ParkingController extends FormHandlerBase.AbstractComponentHandler implements NameFormatter,
        MobileApp.FormListener, LocationListener, Session, Resolver, HeaderSource, Availability, Gateway,
        SessionProvider, TimerProvider {
    private static int defaultInterval = 250;
    private static Object sharedLock = new Object();
    private String outletId;
    private SessionClient sessionClient;
    private LayoutResult layoutModel;
    MediaEngine navigator;
    private Task actionDispatcher;
    com.codename1.l.v statusLabel;
    /**
     * Compared by identity, not equality, in setupBadgeForm to decide which of paymentResult,
     * currentUser or priceRequest supplies the badge detail.
     */
    private ResponseParser currentPage;
    long lastRefreshTime;
    private com.codename1.l.t splashBackground;
    private com.codename1.l.t detailLabel;
    Timer refreshTimer;
    private Determination cachedDetermination;
    private DataCache appDataCache;
    private long cachedAtMillis;
    private com.codename1.l.t hintLabel;
    private com.codename1.l.t assetForm;
    private com.codename1.l.t busyLabel;
    private ScheduledTask appState;
    public boolean debugMode;
    private ParkingSession activeMapSession;
    /**
     * Set to the chosen style by startTopupFlow before topupForm loads, and cleared by
     * onShowFundsForm4, so it is non-null only while a session-start top-up is in progress.
     */
    private StyleConfig currentMenu;
    /**
     * The start-error handlers show these rows: secondaryRow when the error form's flowType is 1
     * or after auto top-up is switched on, and primaryRow for any other flow type outside 3 and 4.
     */
    StyleConfig primaryRow;
    StyleConfig secondaryRow;
    private PendingResult paymentHelper;
    private Task dateFormatter;
    private Task dateTimeFormatter;
    public String title;
    protected MobileApp formManager;
    private final Object lock = new Object();
    private Hashtable pendingParams = new Hashtable<>();
    long lastUpdateTime = 0L;
    public Account account = null;
    public PaymentStatus paymentResult = null;
    public RedemptionResponse priceRequest = null;
    public PurchaseRecord currentUser = null;
    /**
     * Set to true only in autoTopSetListener's onComplete, after every top-up source has been
     * processed.
     */
    boolean autoTopupEnabled = false;
    private String keyName;
    Vector items;
    private Hashtable infoFileMap;
    private boolean isReconnecting;
    private boolean isLocked;
    private com.codename1.l.t infoLabel;
    private com.codename1.l.t loadingImage;
    private boolean inRegisterFlow;
    boolean refreshPending;
    int retryCount;

    /**
     * Task callback whose only work is showing the held form's content from execute; its prepare,
     * error and complete steps are empty, so a failure raises no message and no loading state is
     * cleared.
     */
    private class FormCallback implements MobileApp.TaskCallback {
        private com.codename1.l.r form;

        FormCallback(com.codename1.l.r form1) {
            form = form1;
        }

        @Override
        public void execute(MobileApp.CancellableTask context, Object payload) throws Exception {
            ParkingController.this.showFormContent(form);
        }

        @Override
        public void onPrepare(MobileApp.CancellableTask context, Object payload) {
        }

        @Override
        public void onError(MobileApp.CancellableTask context, Object payload, Exception error) {
        }

        @Override
        public void onComplete(MobileApp.CancellableTask context, Object payload) {
        }
    }

    /**
     * Looks up a callable through ConnectionManager and invokes it on the object cached as
     * "appClassInstance". Any exception, including a null result or a non-Boolean value that fails
     * the cast or unboxing, yields false, so the notification wording is the default in
     * setupErrorForm and onStartErrorCancel.
     */
    public boolean usesCalendarReminder() {
        try {
            return ((Boolean) ConnectionManager.openConnection(
                    "now-ui:usesCalendarInsteadNotification?").invoke(StringUtil.cacheGet("appClassInstance")))
                    .booleanValue();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Builds the callback that saves the auto top-up flag for the source selected in the form's
     * "paymentSourcesModel". The "data" value is "sourceId,flag,amount", where the flag is "1" or
     * "0"; for example source "S1", enabled, amount 20 gives "S1,1,20". The autoTopupCheckbox
     * receives s(false) in onPrepare and s(true) in onComplete; on error resetSettingsForm runs
     * instead.
     */
    private MobileApp.TaskCallback autoTopupListener(final com.codename1.l.r form, final boolean enabled) {
        return new MobileApp.TaskCallback() {
            @Override
            public void onPrepare(MobileApp.CancellableTask context, Object payload) {
                ParkingController.this.showFormWithStatus(form, ParkingController.this.statusLabel);
                ParkingController.this.formManager.findStaticLabel("autoTopupCheckbox", form).s(false);
            }

            @Override
            public void execute(MobileApp.CancellableTask context, Object payload) throws Exception {
                Hashtable hashtable = ParkingController.this.getParams();
                ScreenBinding screenBinding = (ScreenBinding) form.e("paymentSourcesModel");
                PaymentResponse paymentResponse = screenBinding.getSelectedSource();
                hashtable.put("data", new StringBuilder().append(screenBinding.getSelectedSource().sourceId).append(",")
                        .append(enabled ? "1" : "0").append(",").append(paymentResponse.autoTopupAmount).toString());
                ParkingController.this.requestOperationDefault("account_fund_modify", hashtable);
            }

            @Override
            public void onComplete(MobileApp.CancellableTask context, Object payload) {
                ParkingController.this.stopLoading();
                ParkingController.this.formManager.findStaticLabel("autoTopupCheckbox", form).s(true);
            }

            @Override
            public void onError(MobileApp.CancellableTask context, Object payload, Exception error) {
                ParkingController.this.stopLoading();
                ParkingController.this.handleError(context, error);
                ParkingController.this.resetSettingsForm();
            }
        };
    }

    /**
     * Add and edit run the same payment callback on the source selected in adminPaymentSourceForm,
     * with the admin sources list; they differ only in the first argument, 1 here and 0 in
     * onEditAdminSource.
     */
    @Override
    protected boolean onAddAdminSource() {
        runFormAction(createPaymentCallback(1, ((ScreenBinding) formManager.findForm("adminPaymentSourceForm")
                .e("paymentSourcesModel")).getSelectedSource().sourceId,
                account.wallet.paymentSources.getAdminSources()));
        return true;
    }

    @Override
    protected boolean onEditAdminSource() {
        runFormAction(createPaymentCallback(0, ((ScreenBinding) formManager.findForm("adminPaymentSourceForm")
                .e("paymentSourcesModel")).getSelectedSource().sourceId,
                account.wallet.paymentSources.getAdminSources()));
        return true;
    }

    @Override
    protected boolean onShowAdminList() {
        runFormAction(createRefreshCallback());
        return true;
    }

    @Override
    protected boolean onNavigateFunds() {
        navigateFunds();
        return true;
    }

    @Override
    protected boolean onShowPaymentSources() {
        openForm(formManager.findForm("paymentSourcesForm"));
        return true;
    }

    /**
     * The model is captured before the dialog opens, but the selected source is read inside the
     * Runnable, so the id sent is the one selected at the moment the user confirms.
     */
    @Override
    protected boolean onConfirmDeleteSource() {
        final ScreenBinding screenBinding = (ScreenBinding) formManager.findForm("adminPaymentSourceForm")
                .e("paymentSourcesModel");
        showConfirmRun(localize("pleaseConfirmTitle"), localize("doYouWishToDeleteThePaymentSource"),
                localize("deletePaymentSourceCommand"), localize("cancel"),
                new Runnable() {
                    @Override
                    public void run() {
                        ParkingController.this.runFormAction(
                                ParkingController.this.createFundCancelCallback(screenBinding.getSelectedSource().sourceId));
                    }
                });
        return true;
    }

    @Override
    protected void setupPaymentForm(com.codename1.l.r form) {
        prepareForm(form);
        // The change-payment-type button and its separator appear together, only when
        // PaymentTypeAdmin reports a source for this controller.
        boolean changeAllowed = PaymentTypes.PaymentTypeAdmin.hasPaymentSource(this);
        setComponentVisible(changeAllowed, formManager.findButton("changePaymentTypeButton", form));
        setComponentVisible(changeAllowed, formManager.findLabel("changePaymentTypeSeparLabel", form));
        com.codename1.l.ai creditFundsInfo = formManager.findMultilineLabel("creditFundsInfo", form);
        com.codename1.l.v creditFundsValue = formManager.findLabel("creditFundsValue", form);
        // Each footnoted amount appends one more "*" to suffix, so marks stay distinct: when both
        // the credit branch and positive rewards apply, credit funds get "*" and rewards get "**";
        // when only rewards apply, rewards get "*".
        String suffix = "";
        boolean isAccountTypeA = "A".equals(account.accountType);
        boolean showTopupSubtitle = true;
        boolean hideFundButton = false;
        // Branch taken only when accountType is not "A", paymentType is "P" and status is "A";
        // here the payment button depends on topupSources, while the else branch uses status and
        // fundingSources.
        if (!isAccountTypeA && "P".equals(account.paymentType) && "A".equals(account.status)) {
            // In debugMode with a credit label available, a zero creditBalance shows that label
            // with a null value and no footnote; a non-zero balance shows fundsText under the
            // standard label.
            if (debugMode && FundsLabels.getCreditLabel(this) != null) {
                com.codename1.l.v creditFundsLabel = formManager.findLabel("creditFundsLabel", form);
                if (account.creditBalance == 0.0) {
                    creditFundsLabel.b(FundsLabels.getCreditLabel(this));
                    creditFundsValue.b((String) null);
                } else {
                    creditFundsValue.b("" + account.fundsText);
                    creditFundsLabel.b(localize("fundsCreditFundsLabel"));
                }
                creditFundsInfo.b((String) null);
            } else {
                if (debugMode) {
                    formManager.findLabel("creditFundsLabel", form).b(localize("fundsCreditFundsLabel"));
                }
                suffix = new StringBuilder().append(suffix).append("*").toString();
                creditFundsValue.b(account.fundsText + suffix);
                creditFundsInfo.b(suffix + " " + localize("fundsFundingA"));
            }
            if (account.wallet.paymentSources.topupSources.isEmpty()) {
                hideComponent(formManager.findButton("paymentButton", form));
            } else {
                showComponent(formManager.findButton("paymentButton", form));
            }
        } else {
            creditFundsValue.b(account.fundsText);
            creditFundsInfo.b((String) null);
            if ("R".equals(account.status)) {
                hideComponent(formManager.findButton("paymentButton", form));
            } else if (!account.wallet.paymentSources.fundingSources.isEmpty()) {
                com.codename1.l.d_2 paymentButton = formManager.findButton("paymentButton", form);
                // The payment button is hidden only when the "X-Parking-Credited-No-Topup"
                // property is "1" and creditedAmount is above zero; any other property value keeps
                // it visible.
                if (!("1".equals(MobileApp.getProperty("X-Parking-Credited-No-Topup"))
                        && account.creditedAmount > 0.0)) {
                    showComponent(paymentButton);
                } else {
                    hideComponent(paymentButton);
                }
            } else {
                hideComponent(formManager.findButton("paymentButton", form));
            }
        }
        com.codename1.l.d_2 fundButton = formManager.findButton("fundButton", form);
        // fundFlag is true whenever no-app-funding is on, so in that branch the fund button stays
        // visible only if a non-blank top-up system is configured; that system id is stored on the
        // button as "topupSystemProp", which onFundsNext reads. Example: property "1" with a blank
        // system hides both the button and the subtitle; property absent with fundingEnabled true
        // shows the button without the subtitle.
        boolean noAppFunding = "1".equals(MobileApp.getProperty("X-Parking-No-App-Funding"));
        boolean fundFlag = noAppFunding || !account.fundingEnabled;
        if (noAppFunding) {
            String topupSystem = MobileApp.getProperty("X-Parking-TopUp-Pmt-System");
            if (topupSystem != null && topupSystem.trim().length() > 0) {
                fundButton.b("topupSystemProp", topupSystem);
            } else {
                hideFundButton = fundFlag;
                showTopupSubtitle = false;
            }
        } else {
            hideFundButton = fundFlag;
            showTopupSubtitle = false;
        }
        com.codename1.l.ai fundingSubtitle = formManager.findMultilineLabel("fundingTopupSubtitle", form);
        if (showTopupSubtitle) {
            fundingSubtitle.b(localize("fundingTopupSubtitle"));
            showComponent(fundingSubtitle);
        } else {
            hideComponent(fundingSubtitle);
        }
        if (hideFundButton) {
            hideComponent(fundButton);
        } else {
            showComponent(fundButton);
        }
        com.codename1.l.d_2 continueButton = formManager.findButton("continueRegistrationButton", form);
        com.codename1.l.ai registeredInfo = formManager.findMultilineLabel("registeredInfo", form);
        // Continue-registration elements replace the two "or" labels only when the
        // web-registration property is "2" and the account still needs funding.
        if ("2".equals(MobileApp.getProperty("X-Parking-Web-Registration")) && account.needsFunding()) {
            showComponent(continueButton);
            showComponent(formManager.findLabel("continueOrLabel", form));
            hideComponent(formManager.findLabel("orLabel1", form));
            hideComponent(formManager.findLabel("orLabel2", form));
            registeredInfo.b(localize("registeredNeedsFunding"));
            showComponent(registeredInfo);
        } else {
            hideComponent(continueButton);
            hideComponent(formManager.findLabel("continueOrLabel", form));
            showComponent(formManager.findLabel("orLabel1", form));
            showComponent(formManager.findLabel("orLabel2", form));
            hideComponent(registeredInfo);
        }
        com.codename1.l.k buttons = (com.codename1.l.k) formManager.findInContainer("buttons", (com.codename1.l.k) form);
        buttons.a((com.codename1.l.c.a_2) null);
        buttons.J();
        // creditFundsInfo is tested only after every branch above has set its text, so it is
        // hidden whenever no footnote or info text was assigned.
        if (creditFundsInfo.v().trim().length() == 0) {
            hideComponent(creditFundsInfo);
        } else {
            showComponent(creditFundsInfo);
        }
        com.codename1.l.ai rewardsFundsInfo = formManager.findMultilineLabel("rewardsFundsInfo", form);
        com.codename1.l.v rewardsFundsValue = formManager.findLabel("rewardsFundsValue", form);
        com.codename1.l.v rewardsFundsLabel = formManager.findLabel("rewardsFundsLabel", form);
        // A zero rewards balance hides both rewards widgets; a positive one adds the next footnote
        // mark; a negative one is shown as plain text without info.
        if (account.wallet.rewardsBalance == 0.0) {
            hideComponent(rewardsFundsValue);
            hideComponent(rewardsFundsLabel);
            rewardsFundsInfo.b((String) null);
        } else {
            showComponent(rewardsFundsLabel);
            showComponent(rewardsFundsValue);
            if (account.wallet.rewardsBalance > 0) {
                suffix = new StringBuilder().append(suffix).append("*").toString();
                rewardsFundsValue.b(account.wallet.rewardsText + suffix);
                rewardsFundsInfo.b(suffix + " " + localize("fundsRewardsFundsInfo"));
            } else {
                rewardsFundsValue.b(account.wallet.rewardsText);
                rewardsFundsInfo.b((String) null);
            }
        }
        if ("1".equals(MobileApp.getProperty("X-Parking-No-Voucher"))) {
            hideComponent(formManager.findButton("topupButton", form));
        }
        // The fund button's label follows the same decision as the subtitle: a configured top-up
        // system gets the payment command, otherwise existing admin sources give the admin label,
        // else the plain fund command.
        if (showTopupSubtitle) {
            fundButton.b(localize("fundsPaymentCommand"));
        } else if (account.wallet.paymentSources.getAdminSources().size() > 0) {
            fundButton.b(localize("adminPaymentSources"));
        } else {
            fundButton.b(localize("fundsFundCommand"));
        }
        form.J();
    }

    @Override
    protected boolean onChangePaymentType() {
        PaymentTypes.PaymentTypeAdmin.openPaymentTypeAdmin(this);
        return true;
    }

    /**
     * Sends "payment_start" with "data" set to an empty first field followed by the system id; for
     * example "SYS" gives ",SYS". The response object is created per execute call and read in
     * onComplete to navigate to its startTarget.
     */
    private MobileApp.TaskCallback createPaymentStartCallback(final String systemId) {
        return new MobileApp.TaskCallback() {
            private PaymentStartResponse pendingResponse;

            @Override
            public void onPrepare(MobileApp.CancellableTask context, Object payload) {
                ParkingController.this.refreshForm(ParkingController.this.formManager.getCurrentForm());
            }

            @Override
            public void execute(MobileApp.CancellableTask context, Object payload) throws Exception {
                Hashtable hashtable = ParkingController.this.getParams();
                hashtable.put("data", "," + systemId);
                pendingResponse = new PaymentStartResponse();
                ParkingController.this.sendRequestFull("payment_start", hashtable, null, null, true, pendingResponse, false);
            }

            @Override
            public void onComplete(MobileApp.CancellableTask context, Object payload) {
                ParkingController.this.stopLoading();
                ParkingController.this.navigateTo(pendingResponse.startTarget, (com.codename1.l.r) null);
            }

            @Override
            public void onError(MobileApp.CancellableTask context, Object payload, Exception error) {
                ParkingController.this.stopLoading();
                ParkingController.this.handleError(context, error);
            }
        };
    }

    /**
     * A top-up system stored on fundsForm1's fund button takes priority and starts payment;
     * otherwise existing admin sources open the admin list via the refresh callback, and only when
     * there are none is fundsForm1 opened.
     */
    @Override
    protected boolean onFundsNext() {
        com.codename1.l.r fundsForm1 = formManager.findForm("fundsForm1");
        com.codename1.l.d_2 fundButton = formManager.findButton("fundButton", fundsForm1);
        if (fundButton != null) {
            String topupSystem = (String) fundButton.e("topupSystemProp");
            if (topupSystem != null) {
                runFormAction(createPaymentStartCallback(topupSystem));
                return true;
            }
        }
        if (account.wallet.paymentSources.getAdminSources().size() > 0) {
            runFormAction(createRefreshCallback());
        } else {
            openForm(formManager.findForm("fundsForm1"));
        }
        return true;
    }

    /**
     * Clearing currentMenu marks this load as a plain funds visit, unlike startTopupFlow, which
     * stores a style before loading topupForm.
     */
    @Override
    protected boolean onShowFundsForm4() {
        currentMenu = null;
        loadFundsForm("fundsForm4");
        return true;
    }

    private void loadFundsForm(String formName) {
        runFormAction(createFormLoadCallback(formName));
    }

    /**
     * Loads a funds form: execute runs "account_fund_check" for the first payment source, then
     * installs a HintComboModel built from that response on the named form's paymentAmountCombo.
     * fundsForm4 is shown inside "resizingContent", other forms by name, and only topupForm resets
     * the settings form on error.
     */
    private MobileApp.TaskCallback createFormLoadCallback(final String formName) {
        return new MobileApp.TaskCallback() {
            @Override
            public void onPrepare(MobileApp.CancellableTask context, Object payload) {
                com.codename1.l.r form = ParkingController.this.formManager.getCurrentForm();
                ParkingController.this.showFormWithStatus(form, ParkingController.this.statusLabel);
            }

            @Override
            public void execute(MobileApp.CancellableTask context, Object payload) throws Exception {
                Hashtable hashtable = ParkingController.this.getParams();
                hashtable.put("data", ParkingController.this.account.wallet.paymentSources.getSourceId(0));
                final PaymentResponse accountResponse = (PaymentResponse) ParkingController.this
                        .requestOperationDefault("account_fund_check", hashtable);
                // The combo update is posted through runOnFormThread instead of being applied
                // inside execute; the response is final so the Runnable can capture it.
                ParkingController.this.runOnFormThread(new Runnable() {
                    @Override
                    public void run() {
                        com.codename1.l.r form = ParkingController.this.formManager.findForm(formName);
                        ParkingController.this.formManager.findCombo("paymentAmountCombo", form)
                                .a(new HintComboModel(ParkingController.this, accountResponse));
                    }
                });
            }

            @Override
            public void onComplete(MobileApp.CancellableTask context, Object payload) {
                ParkingController.this.stopLoading();
                if ("fundsForm4".equals(formName)) {
                    ParkingController.this.showFormIn(formName, "resizingContent");
                } else {
                    ParkingController.this.showNamedForm(formName);
                }
            }

            @Override
            public void onError(MobileApp.CancellableTask context, Object payload, Exception error) {
                ParkingController.this.stopLoading();
                ParkingController.this.handleError(context, error);
                if ("topupForm".equals(formName)) {
                    ParkingController.this.resetSettingsForm();
                }
            }
        };
    }

    /**
     * The formName parameter is sent as the "data" value of "account_fund_check", and the result
     * is handed to the existing combo model. Both fundsForm4 combos receive s(false) in onPrepare
     * and s(true) in onComplete after setFundCheck; on error they get no s(true) here and
     * resetSettingsForm runs instead.
     */
    private MobileApp.TaskCallback createAmountCallback(final String formName, final HintComboModel comboModel) {
        return new MobileApp.TaskCallback() {
            private PaymentResponse checkResponse;

            @Override
            public void onPrepare(MobileApp.CancellableTask context, Object payload) {
                com.codename1.l.r form = ParkingController.this.formManager.findForm("fundsForm4");
                ParkingController.this.formManager.findCombo("paymentAmountCombo", form).s(false);
                ParkingController.this.formManager.findCombo("paymentSourcesCombo", form).s(false);
                ParkingController.this.showFormWithStatus(form, ParkingController.this.statusLabel);
            }

            @Override
            public void execute(MobileApp.CancellableTask context, Object payload) throws Exception {
                Hashtable hashtable = ParkingController.this.getParams();
                hashtable.put("data", formName);
                checkResponse = (PaymentResponse) ParkingController.this.requestOperationDefault("account_fund_check", hashtable);
            }

            @Override
            public void onComplete(MobileApp.CancellableTask context, Object payload) {
                comboModel.setFundCheck(checkResponse);
                com.codename1.l.r form = ParkingController.this.formManager.findForm("fundsForm4");
                ParkingController.this.formManager.findCombo("paymentAmountCombo", form).s(true);
                ParkingController.this.formManager.findCombo("paymentSourcesCombo", form).s(true);
                ParkingController.this.stopLoading();
            }

            @Override
            public void onError(MobileApp.CancellableTask context, Object payload, Exception error) {
                ParkingController.this.stopLoading();
                ParkingController.this.handleError(context, error);
                ParkingController.this.resetSettingsForm();
            }
        };
    }

    @Override
    protected boolean onFundsForm2Next() {
        showFormIn("fundsForm2", "resizingContent");
        return true;
    }

    /**
     * The setup block only marks the form; the code label and empty field text are written on
     * every call, so each visit starts with a blank voucher code.
     */
    @Override
    protected void setupTopupForm(com.codename1.l.r form) {
        prepareForm(form);
        if (isFormNotSetUp(form)) {
            markFormSetUp(form);
        }
        formManager.findMultilineLabel("topupCodeLabel", form).b(localize("fundsTopupCodeLabel"));
        formManager.findMultilineLabel("topupCodeField", form).b("");
        setLabelText(form, (com.codename1.l.ai) null, localize("activateVoucherTitle"));
        onFormShown(form);
        form.J();
    }

    /**
     * The code is read from fundsForm2; an empty or whitespace-only entry shows a notice and sends
     * no request.
     */
    @Override
    protected boolean onTopupCodeNext() {
        com.codename1.l.r fundsForm2 = formManager.findForm("fundsForm2");
        if (formManager.findTextField("topupCodeField", fundsForm2).v().trim().length() == 0) {
            showNotice(localize("fundsTopupCodeShort"), false);
        } else {
            runFormAction(valueCardActivationCallback());
        }
        return true;
    }

    @Override
    protected boolean onStartSessionClick() {
        // onStartFailedRetry passes the same arguments, so a retry repeats this exact start
        // request.
        runFormAction(createStartCallback(false, false, false, false, 4, false));
        return true;
    }

    /**
     * The badge is created once and stored on infoContent under "badgeContainer" so later calls
     * reuse it. The detail is chosen by identity: paymentResult's when currentPage is
     * paymentResult, currentUser's when it is currentUser, otherwise priceRequest's, which then
     * must be non-null.
     */
    @Override
    protected void setupBadgeForm(com.codename1.l.r form) {
        prepareForm(form);
        com.codename1.l.k infoContent = formManager.findContainer("infoContent", form);
        if (isFormNotSetUp(form)) {
            com.codename1.l.k badgeContainer = formManager.findContainer("badgeContainer", form);
            SessionBadge badge = new SessionBadge(this, formManager, false, false);
            infoContent.b(badgeContainer, badge, null);
            infoContent.b("badgeContainer", (Object) badge);
            markFormSetUp(form);
        }
        ((SessionBadge) infoContent.e("badgeContainer")).setDetail(currentPage == paymentResult ? paymentResult.badgeInfo
                : (currentPage == currentUser ? currentUser.badgeInfo : priceRequest.badgeInfo));
        form.J();
    }

    @Override
    protected boolean onStartFailedRetry() {
        runFormAction(createStartCallback(false, false, false, false, 4, false));
        return true;
    }

    @Override
    protected boolean onCheckNext() {
        return navigateHome();
    }

    @Override
    protected boolean onProceedPayment() {
        return navigateFunds();
    }

    @Override
    protected boolean onNavigateStart() {
        return navigateStart();
    }

    /**
     * Shuts down the form manager and reports the event as handled.
     */
    @Override
    protected boolean onReleaseForm() {
        formManager.shutdown();
        return true;
    }

    /**
     * With no funding sources, the user sees a message and is sent to the funds screens on
     * acknowledging it; otherwise the style is kept in currentMenu and topupForm is loaded.
     */
    private void startTopupFlow(StyleConfig style) {
        if (account.wallet.paymentSources.fundingSources.isEmpty()) {
            showMessageWithCallback(localize("sessionWasNotStartedNoFunds"), new Runnable() {
                @Override
                public void run() {
                    ParkingController.this.navigateFunds();
                }
            }, false);
        } else {
            currentMenu = style;
            loadFundsForm("topupForm");
        }
    }

    /**
     * The error badge is built once and stored on the form as "errorBadge". Wording depends on the
     * form's "flowType": 3 or 4 gives calendar or notification text, chosen by
     * usesCalendarReminder; null or any other value gives insufficient-funds text, with 1 asking
     * to enable top-up and all others asking to add a payment source. Buttons are relabelled only
     * if present.
     */
    @Override
    protected void setupErrorForm(com.codename1.l.r form) {
        String errorTitle;
        String errorMessage;
        String okCommand;
        String cancelCommand;
        prepareForm(form);
        if (isFormNotSetUp(form)) {
            com.codename1.l.k badgeContainer = formManager.findContainer("badgeContainer", form);
            SessionBadge badge = new SessionBadge(this, formManager, false, true);
            form.b("errorBadge", (Object) badge);
            formManager.findContainer("paymentContent", form).b(badgeContainer, badge, null);
            markFormSetUp(form);
        }
        Integer flowType = (Integer) form.e("flowType");
        SessionBadge badge = (SessionBadge) form.e("errorBadge");
        if (flowType == null || !(flowType.intValue() == 3 || flowType.intValue() == 4)) {
            okCommand = localize("startOkCommand");
            cancelCommand = localize("startErrorCancelCommand");
            boolean flowFlag = flowType != null && flowType.intValue() == 1;
            errorTitle = localize("sessionWasNotStartedInsufficientFunds");
            errorMessage = localize(flowFlag ? "sessionWasNotStartedEnableTopup" : "sessionWasNotStartedAddPaymentSource");
        } else {
            boolean useCalendar = usesCalendarReminder();
            errorTitle = localize(useCalendar ? "errorFailedToUpdateCalendarReminder" : "errorFailedToAddExpirationNotification");
            errorMessage = localize(useCalendar ? "pleaseEnableCalendarAccess" : "pleaseEnableNotificationsAccess");
            okCommand = localize(useCalendar ? "enableCalendarAccessForIOSCommand" : "enableNotificationsIOSCommand");
            cancelCommand = localize("disableReminders");
        }
        com.codename1.l.d_2 okButton = formManager.findButton("okButton", form);
        if (okButton != null) {
            okButton.b(okCommand);
        }
        com.codename1.l.d_2 cancelButton = formManager.findButton("cancelButton", form);
        if (cancelButton != null) {
            cancelButton.b(cancelCommand);
        }
        badge.setMessage(errorTitle, errorMessage);
        form.J();
    }

    /**
     * Handles the OK action of startErrorForm, branching on the same flowType values as
     * setupErrorForm. For 3 and 4 the reminder callback runs with a Runnable that goes to the
     * start screen for 4 or calls navigateToForm(null) for 3; 1 shows secondaryRow and anything
     * else, including null, shows primaryRow.
     */
    @Override
    protected boolean onStartErrorAction() {
        final Integer flowType = (Integer) formManager.findForm("startErrorForm").e("flowType");
        final boolean isFlowFour = flowType != null && flowType.intValue() == 4;
        if (flowType != null && flowType.intValue() == 3 || isFlowFour) {
            runFormAction(createCalendarReminderCallback(0, new Runnable() {
                @Override
                public void run() {
                    if (isFlowFour) {
                        ParkingController.this.navigateStart();
                    } else {
                        ParkingController.this.navigateToForm((String) null);
                    }
                }
            }, 4));
        } else if (flowType != null && flowType.intValue() == 1) {
            displayForm(secondaryRow);
        } else {
            displayForm(primaryRow);
        }
        return true;
    }

    /**
     * Enables auto top-up on every top-up source in turn: a fund check fetches the source's id and
     * amount, then a modify request sends "id,1,amount" using the same Hashtable with "data"
     * overwritten. A failure on one source is logged and the loop continues, so onError fires only
     * for errors outside the per-source try.
     */
    private MobileApp.TaskCallback autoTopSetListener() {
        return new MobileApp.TaskCallback() {
            @Override
            public void onPrepare(MobileApp.CancellableTask context, Object payload) {
                ParkingController.this.showFormWithStatus(ParkingController.this.formManager.getCurrentForm(),
                        ParkingController.this.statusLabel);
            }

            @Override
            public void execute(MobileApp.CancellableTask context, Object payload) throws Exception {
                Enumeration keys = ParkingController.this.account.wallet.paymentSources.topupSources.keys();
                while (keys.hasMoreElements()) {
                    Object key = keys.nextElement();
                    try {
                        Hashtable hashtable = ParkingController.this.getParams();
                        hashtable.put("data", key);
                        PaymentResponse fundCheck = (PaymentResponse) ParkingController.this.requestOperationDefault(
                                "account_fund_check", hashtable);
                        hashtable.put("data", fundCheck.sourceId + ",1," + fundCheck.autoTopupAmount);
                        ParkingController.this.requestOperationDefault("account_fund_modify", hashtable);
                    } catch (Exception ex) {
                        ParkingController.logError("ignoredAutoTopSetEx", ex);
                    }
                }
            }

            @Override
            public void onComplete(MobileApp.CancellableTask context, Object payload) {
                ParkingController.this.autoTopupEnabled = true;
                ParkingController.this.applyResult(ParkingController.this.secondaryRow);
            }

            @Override
            public void onError(MobileApp.CancellableTask context, Object payload, Exception error) {
                ParkingController.this.stopLoading();
                ParkingController.this.handleError(context, error);
            }
        };
    }

    /**
     * Handles the cancel action of startErrorForm. For 4 it returns to the start screen and for 3
     * it calls updateReminders(null, 0, false, 2); both then show enable-access instructions
     * chosen by usesCalendarReminder. For 1 it runs the auto top-up sequence, and otherwise it
     * opens add-payment-source with the partner stored on the form as "addSourceToPartner".
     */
    @Override
    protected boolean onStartErrorCancel() {
        com.codename1.l.r form = formManager.findForm("startErrorForm");
        Integer flowType = (Integer) form.e("flowType");
        boolean isFlowFour = flowType != null && flowType.intValue() == 4;
        if (flowType != null && flowType.intValue() == 3 || isFlowFour) {
            if (isFlowFour) {
                navigateStart();
            } else {
                updateReminders(null, 0, false, 2);
            }
            showNotice(localize(usesCalendarReminder() ? "calendarAccessEnableInstructionsIOS"
                    : "notificationsEnableInstructionsIOS"), true);
        } else if (flowType != null && flowType.intValue() == 1) {
            runFormAction(autoTopSetListener());
        } else {
            openAddPaymentSource(form, (String) form.e("addSourceToPartner"));
        }
        return true;
    }

    public StyleConfig getPrimaryRow() {
        return primaryRow;
    }

    /**
     * The badge, its fixed insufficient-funds message and the top-up fields are built once, while
     * the sources combo model is rebuilt on every call from the current source names, so newly
     * added sources appear.
     */
    @Override
    protected void setupTopupNeededForm(com.codename1.l.r form) {
        prepareForm(form);
        if (isFormNotSetUp(form)) {
            com.codename1.l.k badgeContainer = formManager.findContainer("badgeContainer", form);
            SessionBadge badge = new SessionBadge(this, formManager, true, true);
            badge.setMessage(localize("sessionWasNotStartedInsufficientFunds"),
                    localize("sessionWasNotStartedNeedsFunding"));
            formManager.findContainer("paymentContent", form).b(badgeContainer, badge, null);
            formManager.findMultilineLabel("topupLabel", form).b(localize("fundsPaymentAmountLabel"));
            setupTopupFields(form);
            markFormSetUp(form);
        }
        formManager.findCombo("paymentSourcesCombo", form)
                .a(new com.codename1.l.e.d(account.wallet.paymentSources.getSourceNames()));
        form.J();
    }

}
