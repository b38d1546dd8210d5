package app.ui;

import com.codename1.l.aj;
import com.codename1.l.d_2;
import com.codename1.l.h.d;
import com.codename1.l.i_2;
import com.codename1.l.j;
import com.codename1.l.k;
import com.codename1.l.m;
import com.codename1.l.n;
import com.codename1.l.r;
import com.codename1.l.t;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The controller's base: the screen factory (UIBuilder) that MobileApp is handed. It builds the
 * bundle's forms and wires them to the controller's hooks, which it declares here with no-op
 * defaults (command handlers answer false). HOOKS says which hook belongs to which form, button,
 * command or form event; nothing else in the class knows a form by name.
 */
public abstract class AbstractComponentHandler extends com.codename1.l.h.e {
    /** Once, when the form is built from the bundle. */
    private static final String CREATED = "<created>";
    /** Each time the form is about to be shown (the engine's beforeShow calls onFormShowing). */
    private static final String SHOWING = "<showing>";
    /** Like SHOWING, for a form that has no SHOWING row of its own. */
    private static final String SHOWING_PLAIN = "<showing, no own row>";
    /** Each time the form has become the current form. */
    private static final String SHOWN = "<shown>";
    /** When another form is shown in the form's place. */
    private static final String LEFT = "<left>";

    /**
     * {form, event or component or command name, hook}. A name that is not an event is a button
     * (or text field) of the form, fired when pressed (a hook that takes a form gets the button's), or
     * a command of the form. The rows of "*"
     * hold for every form and run after the form's own rows. A command with no row goes to
     * handleCommand.
     */
    private static final String[][] HOOKS = {
        {"splashScreen", SHOWING, "beforeSplashForm"},
        {"splashScreen", SHOWN, "postSplashForm"},
        {"splashScreen", "splashLoginButton", "onSettingsCommand"},
        {"splashScreen", "splashRegisterButton", "onRegisterCommand"},
        {"splashScreen", "startUseInAppPaymentsButton", "onRegisterApplePayAccount"},

        {"settingsForm", SHOWING, "buildLoginForm"},
        {"settingsForm", SHOWING, "beforeLoginForm"},
        {"settingsForm", "continueButton", "submitSettingsForm"},
        {"settingsForm", "oneContinueButton", "submitSettingsForm"},
        {"settingsForm", "registerButton", "continueAccountFlow"},
        {"settingsForm", "forgotPINButton", "showForgotPinInfo"},
        {"settingsForm", "forgotPINButtonAsHyperlink", "showForgotPinInfo"},
        {"settingsForm", "backButton", "onCancelRegistrationCommand"},
        {"settingsForm", "upperBackButton", "onCancelRegistrationCommand"},

        {"errorForm", "retryButton", "onRestoreForm"},

        {"forgotPINForm", SHOWING, "buildForgotPinForm"},
        {"forgotPINForm", "smsButton", "showForgotPinSms"},
        {"forgotPINForm", "callButton", "dialSupportPhone"},
        {"forgotPINForm", "upperBackButton", "handleSettingsBack"},

        {"changePINForm", SHOWING, "populateChangePinForm"},
        {"changePINForm", "continueButton", "submitChangePin"},
        {"changePINForm", "upperBackButton", "goBackToPreviousForm"},

        {"registerForm", SHOWING, "beforeRegisterForm"},
        {"registerForm", SHOWING, "setupRegisterForm"},
        {"registerForm", SHOWING, "buildRegisterForm"},
        {"registerForm", "continueButton", "validateRegistrationForm"},
        {"registerForm", "oneContinueButton", "validateRegistrationForm"},
        {"registerForm", "termsButton", "onRegisterTerms"},
        {"registerForm", "backButton", "handleRegisterBack"},
        {"registerForm", "upperBackButton", "handleRegisterBack"},

        {"registerAccountTypeSelectForm", SHOWING, "buildAccountTypesForm"},
        {"registerAccountTypeSelectForm", "multilineTCLinkButton", "showTermsForm"},
        {"registerAccountTypeSelectForm", "upperBackButton", "onRegisterBackCommand"},

        {"registerSubscriptionSelectForm", SHOWING, "buildSubscriptionForm"},
        {"registerSubscriptionSelectForm", "upperBackButton", "onRegisterBackCommand"},

        {"registerPartnerSelectForm", SHOWING, "initBindings"},
        {"registerPartnerSelectForm", SHOWN, "releaseBindings"},
        {"registerPartnerSelectForm", "continueButton", "onPartnerSelect"},
        {"registerPartnerSelectForm", "cancelButton", "onBackPressed4"},
        {"registerPartnerSelectForm", "upperBackButton", "onBackPressed4"},

        {"registerClientCardTypeChooseForm", "upperBackButton", "onRegisterBackCommand"},

        {"registerClientCardEntryForm", "upperBackButton", "onRegisterBackCommand"},

        {"registerSMSVerificationForm", SHOWING, "populateSmsVerificationForm"},
        {"registerSMSVerificationForm", "continueButton", "submitRegistration"},

        {"registeredScreen", SHOWING, "populateRegisteredForm"},
        {"registeredScreen", "fundButton", "onFundOrHomeCommand"},
        {"registeredScreen", "activateVoucherButton", "onFundsForm2Next"},
        {"registeredScreen", "continueRegistrationButton", "onProceedPayment"},
        {"registeredScreen", "doneButton", "onDoneCommand"},

        {"registerDoneForm", SHOWING, "beforeRegisterDoneForm"},
        {"registerDoneForm", "doneButton", "onDoneCommand"},

        {"registerTermsForm", "acceptButton", "showTermsDialog"},
        {"registerTermsForm", "upperBackButton", "onRegisterBack"},

        {"registerTermsConditionsForm", SHOWING, "beforeTermsForm"},
        {"registerTermsConditionsForm", "acceptButton", "showTermsDialog"},
        {"registerTermsConditionsForm", "upperBackButton", "showRegisterForm"},

        {"viewTermsConditionsForm", "upperBackButton", "handleTermsBack"},

        {"termsConditionsChangedForm", SHOWING, "setupTermsChangedForm"},
        {"termsConditionsChangedForm", "continueButton", "acceptChangedTerms"},

        {"privacyForm", SHOWING, "initPrivacyForm"},
        {"privacyForm", "upperBackButton", "onAdminCommandFour"},

        {"registerCarSelectForm", "nextButton", "onCarSelectNext"},

        {"EVCarSelectForm", "nextButton", "onCarSelectNext"},
        {"EVCarSelectForm", "upperBackButton", "handleRoot"},

        {"registerCarConfirmForm", "continueButton", "onCarConfirmContinue"},

        {"registerAddCarForm", "continueButton", "onAddCarContinue"},

        {"adminCarsForm", "upperBackButton", "openAdminForm"},

        {"verifyForm", SHOWING, "beforeShowVerifyForm"},
        {"verifyForm", SHOWN, "onFormShown2"},
        {"verifyForm", "startVerifyButton", "onStartVerify"},
        {"verifyForm", "qrCodeButton", "onScanRequested"},
        {"verifyForm", "qrCodeButton2", "onScanRequested"},
        {"verifyForm", "locationDetermineToggleButton", "onLocationCommand"},
        {"verifyForm", "chooseAnotherButton", "onRestartVerification"},
        {"verifyForm", "enterLocationManuallyButton", "onRestartVerification"},
        {"verifyForm", "valetModeButton", "onValetCommand"},
        {"verifyForm", "gatePassButton", "handleOtherBack"},
        {"verifyForm", "addPaymentSourceButton", "showAccountStore"},
        {"verifyForm", "upperBackButton", "handleRoot"},
        {"verifyForm", "upperCarModelButton", "onVehicleSelect"},
        {"verifyForm", "upperLicensePlateButton", "onVehicleSelect"},

        {"assetSelectForm", "upperBackButton", "onVerifyBackCommand"},

        {"assetReviewForm", SHOWN, "onButtonsEntered"},
        {"assetReviewForm", "continueButton", "onStartForm"},
        {"assetReviewForm", "upperBackButton", "onVerifyBackCommand"},

        {"startForm", SHOWING, "refreshStartForm"},
        {"startForm", SHOWN, "onFormPrepared"},
        {"startForm", "startParkingButton", "handleBack"},
        {"startForm", "cancelButton", "handleVerifyBack"},
        {"startForm", "upperBackButton", "handlePreviousForm"},
        {"startFormCar", SHOWING, "refreshStartForm"},
        {"startFormCar", SHOWN, "onFormPrepared"},
        {"startFormCar", "startParkingButton", "handleBack"},
        {"startFormCar", "cancelButton", "handleVerifyBack"},
        {"startFormCar", "upperBackButton", "handlePreviousForm"},
        {"startFormID", SHOWING, "refreshStartForm"},
        {"startFormID", SHOWN, "onFormPrepared"},
        {"startFormID", "startParkingButton", "handleBack"},
        {"startFormID", "cancelButton", "handleVerifyBack"},
        {"startFormID", "upperBackButton", "handlePreviousForm"},
        {"startFormPBS", SHOWING, "refreshStartForm"},
        {"startFormPBS", SHOWN, "onFormPrepared"},
        {"startFormPBS", "startParkingButton", "handleBack"},
        {"startFormPBS", "cancelButton", "handleVerifyBack"},
        {"startFormPBS", "upperBackButton", "handlePreviousForm"},
        {"startFormTicket", SHOWING, "refreshStartForm"},
        {"startFormTicket", SHOWN, "onFormPrepared"},
        {"startFormTicket", "startParkingButton", "handleBack"},
        {"startFormTicket", "cancelButton", "handleVerifyBack"},
        {"startFormTicket", "upperBackButton", "handlePreviousForm"},
        {"startFormEVC", SHOWING, "refreshStartForm"},
        {"startFormEVC", SHOWN, "onFormPrepared"},
        {"startFormEVC", "startParkingButton", "handleBack"},
        {"startFormEVC", "cancelButton", "handleVerifyBack"},
        {"startFormEVC", "upperBackButton", "handlePreviousForm"},

        {"pendingForm", SHOWING, "refreshPendingBadge"},
        {"pendingForm", SHOWN, "refreshActionArea"},
        {"pendingForm", "tryAgainButton", "onPendingBack"},
        {"pendingForm", "waitSomeMoreButton", "openPendingForm"},

        {"sessionConfirmForm", SHOWING, "prepareConfirmForm"},
        {"sessionConfirmForm", SHOWN, "showStartConfirmDialog"},

        {"sessionsForm", SHOWING, "refreshTitle"},
        {"sessionsForm", SHOWN, "onStopFormShown"},

        {"stopForm", SHOWING, "initStopForm"},
        {"stopForm", SHOWN, "onStopFormOpen"},
        {"stopForm", "stopParkButton", "onStopCommand"},
        {"stopForm", "stopParkButton2", "onStopCommand"},
        {"stopForm", "extendButton", "onStopFormConfirm"},
        {"stopForm", "extendButton2", "onStopFormConfirm"},
        {"stopForm", "sightseeingButton", "showSightseeingInfo"},
        {"stopForm", "cancelButton", "onStopFormBack"},
        {"stopForm", "tryAgainButton", "onStopBack"},
        {"stopForm", "waitSomeMoreButton", "refreshSession"},
        {"stopForm", "titleButton", "handleSessionsTap"},
        {"stopForm", "upperBackButton", "handleSessionsBack"},

        {"stopFormEVC", SHOWING, "initStopForm"},
        {"stopFormEVC", SHOWN, "onStopFormEVCOpen"},
        {"stopFormEVC", "stopParkButton", "onStopCommand"},
        {"stopFormEVC", "stopParkButton2", "onStopCommand"},
        {"stopFormEVC", "extendButton", "onStopFormConfirm"},
        {"stopFormEVC", "extendButton2", "onStopFormConfirm"},
        {"stopFormEVC", "sightseeingButton", "showSightseeingInfo"},
        {"stopFormEVC", "cancelButton", "onStopFormBack"},
        {"stopFormEVC", "tryAgainButton", "onStopBack"},
        {"stopFormEVC", "waitSomeMoreButton", "refreshSession"},
        {"stopFormEVC", "titleButton", "handleSessionsTap"},
        {"stopFormEVC", "upperBackButton", "handleSessionsBack"},

        {"parkingReceiptForm", SHOWING, "initReceiptForm"},
        {"parkingReceiptForm", "upperBackButton", "handleSessionsBack"},
        {"parkingReceiptFormEVC", SHOWING, "initReceiptForm"},
        {"parkingReceiptFormEVC", "upperBackButton", "handleSessionsBack"},

        {"startErrorForm", SHOWING, "setupErrorForm"},
        {"startErrorForm", "okButton", "onStartErrorAction"},
        {"startErrorForm", "cancelButton", "onStartErrorCancel"},

        {"topupForm", SHOWING, "setupTopupNeededForm"},
        {"topupForm", "continueButton", "onTopupCommand"},

        {"valetLocationSelectForm", SHOWING, "beforeShowValetLocationSelectForm"},
        {"valetLocationSelectForm", "upperBackButton", "onVerifyBackCommand"},

        {"valetVerifyForm", SHOWING, "beforeShowValetVerifyForm"},
        {"valetVerifyForm", "continueButton", "onValetVerify"},
        {"valetVerifyForm", "qrCodeButton", "onScanRequested"},
        {"valetVerifyForm", "upperBackButton", "onSelectValetLocation"},

        {"valetStartForm", SHOWING, "prepareValetOptionsForm"},
        {"valetStartForm", SHOWING, "setupCancelForm"},
        {"valetStartForm", SHOWN, "onButtonsShown"},
        {"valetStartForm", "continueButton", "confirmValetOptions"},
        {"valetStartForm", "upperBackButton", "verifyValetTicket"},

        {"valetConfirmForm", SHOWING, "prepareValetConfirmForm"},
        {"valetConfirmForm", SHOWN, "onButtonsShown"},
        {"valetConfirmForm", "payButton", "payValetConfirm"},
        {"valetConfirmForm", "upperBackButton", "backToValetStart"},

        {"payForm1", "continueButton", "onSuspend"},
        {"payForm1", "upperBackButton", "onDeactivate"},
        {"payForm3", "continueButton", "isInData"},
        {"payForm3", "upperBackButton", "onDeactivate"},
        {"payForm4", "doneButton", "onDoneCommand"},
        {"payForm5", "doneButton", "onDoneCommand"},
        {"pendingPayForm", SHOWN, "onFormEvent"},

        {"fundsForm1", SHOWING, "setupPaymentForm"},
        {"fundsForm1", "paymentButton", "onShowFundsForm4"},
        {"fundsForm1", "fundButton", "onFundsNext"},
        {"fundsForm1", "topupButton", "onFundsForm2Next"},
        {"fundsForm1", "changePaymentTypeButton", "onChangePaymentType"},
        {"fundsForm1", "continueRegistrationButton", "onNavigateStart"},

        {"fundsForm2", SHOWING, "setupTopupForm"},
        {"fundsForm2", "continueButton", "onTopupCodeNext"},
        {"fundsForm2", "upperBackButton", "onCheckNext"},

        {"fundsForm3", SHOWING, "setupBadgeForm"},
        {"fundsForm3", "upperBackButton", "onCheckNext"},

        {"fundsForm4", SHOWING, "beforeShowFundsForm"},
        {"fundsForm4", "continueButton", "onFundsCommand"},

        {"registerCardForm", "continueButton", "onCardConfirm"},
        {"registerCardForm", "scanCardButton", "startCardScan"},
        {"registerCardForm", "backButton", "onBackCommand"},

        {"registerCardTopupForm", SHOWING, "onTopupFormShow"},
        {"registerCardTopupForm", "continueButton", "confirmCardSelection"},

        {"addPaymentSourceForm", SHOWING, "setupAddForm"},
        {"addPaymentSourceForm", "continueButton", "showCardRegistration"},

        {"paymentSourceTypeSelectForm", SHOWING, "onFormEntered3"},

        {"paymentSourcesForm", SHOWING, "refreshPaymentSources"},
        {"paymentSourcesForm", "addNewSourceButton", "showAccountStore"},
        {"paymentSourcesForm", "upperBackButton", "onNavigateFunds"},

        {"adminPaymentSourceForm", SHOWING, "buildPaymentSourceForm"},
        {"adminPaymentSourceForm", "setPrimaryButton", "onEditAdminSource"},
        {"adminPaymentSourceForm", "setSecondaryButton", "onAddAdminSource"},
        {"adminPaymentSourceForm", "cancelButton", "onConfirmDeleteSource"},
        {"adminPaymentSourceForm", "upperBackButton", "onShowAdminList"},

        {"paymentTypeAdminForm", "upperBackButton", "onShowPaymentSources"},

        {"accountStoreForm", SHOWING, "populateForm"},
        {"accountStoreForm", "accountStoreButton", "handleAccountStore"},
        {"accountStoreForm", "oneStoreButton", "showAdminForm"},
        {"accountStoreForm", "storeButton2", "showAdminForm"},
        {"accountStoreForm", "saveButton", "showAdminForm"},
        {"accountStoreForm", "backButton", "onBackCommand"},
        {"accountStoreForm", "nameEntryUpperBackButton", "onBackCommand"},
        {"accountStoreForm", "upperBackButton", "onBackCommand"},

        {"contactInfoForm", SHOWING, "initEditContactForm"},
        {"contactInfoForm", "continueButton", "validateContactForm"},
        {"contactInfoForm", "upperBackButton", "goToAdminForm"},

        {"packageChangeForm", SHOWING, "beforeSubscriptionSelectForm"},
        {"packageChangeForm", "multilineTCLinkButton", "showTermsForm"},
        {"packageChangeForm", "upperBackButton", "onAdminBack"},

        {"permitVerifyForm", SHOWING, "beforeShowPermitForm"},
        {"permitVerifyForm", "nextButton", "onPermitNextCommand"},
        {"permitVerifyForm", "enterManuallyButton", "onPermitEnterManually"},
        {"permitVerifyForm", "cancelButton", "goBackOrExit"},
        {"permitVerifyForm", "upperBackButton", "goBackOrExit"},

        {"permitPurchaseForm", SHOWING, "beforeShowPermitPayForm"},
        {"permitPurchaseForm", SHOWN, "afterShowPermitPayForm"},
        {"permitPurchaseForm", "payButton", "onPermitPayCommand"},
        {"permitPurchaseForm", "backButton", "onPermitBackCommand"},
        {"permitPurchaseForm", "upperBackButton", "onBackPressed"},

        {"permitAddWaitingListForm", SHOWING, "beforeShowPermitResultForm"},
        {"permitAddWaitingListForm", "confirmButton", "onPermitConfirmCommand"},
        {"permitAddWaitingListForm", "upperBackButton", "onBackPressed"},

        {"permitsForm", SHOWING, "beforeShowPermitListForm"},
        {"permitsForm", "upperBackButton", "goBackOrExit"},

        {"permitForm", SHOWING, "beforeShowPermitEditForm"},
        {"permitForm", SHOWN, "afterShowPermitEditForm"},
        {"permitForm", "editCarButton", "onPermitExtendCommand"},
        {"permitForm", "saveButton", "onPermitSaveCommand"},
        {"permitForm", "cancelButton", "onPermitCancelCommand"},
        {"permitForm", "renewButton", "onPermitRenewCommand"},
        {"permitForm", "deleteButton", "onPermitDeleteCommand"},
        {"permitForm", "upperBackButton", "onBackPressed"},

        {"historyForm", SHOWING, "initReportForm"},
        {"historyForm", "upperBackButton", "onAdminCommandOne"},

        {"historyItemViewForm", SHOWING, "styleReceiptFooter"},
        {"historyItemViewForm", "upperBackButton", "onHistoryBack"},

        {"payCitationForm", SHOWING, "setupCitationForm"},
        {"payCitationForm", "upperBackButton", "onAdminCommandThree"},

        {"adminForm", SHOWING, "setupAdminForm"},
        {"adminForm", "paymentMethodButton", "onShowAdminList"},
        {"adminForm", "manageAccountButton", "onShowAccountData"},
        {"adminForm", "logOutButton", "onLogOut"},
        {"adminForm", "upperBackButton", "onHomeKey"},

        {"bluetoothSettingsForm", SHOWING, "refreshDeviceList"},
        {"bluetoothSettingsForm", "addNewDeviceButton", "addBluetoothDevice"},
        {"bluetoothSettingsForm", "upperBackButton", "onAdminCommandTwo"},

        {"supportForm", SHOWING, "setupSupportForm"},
        {"supportForm", "upperBackButton", "backToAdminForm"},

        {"helpFeedbackForm", SHOWING, "setupFeedbackForm"},
        {"helpFeedbackForm", "sendButton", "onSendFeedback"},
        {"helpFeedbackForm", "upperBackButton", "handleSupportBack"},

        {"commentForm", SHOWING, "prepareCommentForm2"},
        {"commentForm", SHOWN, "onCommentFormShown"},
        {"commentForm", "submitButton", "submitComment"},
        {"commentForm", "upperBackButton", "handleCommentBack"},

        {"gatePassForm", "upperBackButton", "onVerifyBackCommand"},

        {"mapShowForm", SHOWN, "onFormCreated"},
        {"mapShowForm", "upperBackButton", "showMapFromBack"},

        {"infoTextForm", SHOWING, "beforeShowInfoForm"},
        {"infoTextForm", "upperBackButton", "onVerifyCommand"},

        {"infoScreen", SHOWING, "initInfoForm"},
        {"infoScreen", "upperBackButton", "onVerifyCommand"},

        {"*", CREATED, "onFormCreated"},
        {"*", SHOWING_PLAIN, "onFormEnter"},
        {"*", SHOWN, "onFormEntered"},
        {"*", SHOWN, "showPendingDialog"},
        {"*", LEFT, "onFormLeave"},
        {"*", "exitCommand", "onReleaseForm"},
    };

    /** The hook methods the rows name, looked up once; a row naming no hook stops the class from loading. */
    private static final Map<String, Method> METHODS = new HashMap<String, Method>();

    static {
        for (int i = 0; i < HOOKS.length; i++) {
            String name = HOOKS[i][2];
            if (!METHODS.containsKey(name)) {
                METHODS.put(name, findHook(name));
            }
        }
    }

    private static Method findHook(String name) {
        try {
            return AbstractComponentHandler.class.getDeclaredMethod(name, r.class);
        } catch (NoSuchMethodException e) {
            try {
                return AbstractComponentHandler.class.getDeclaredMethod(name);
            } catch (NoSuchMethodException e2) {
                throw new IllegalStateException("no hook " + name);
            }
        }
    }

    private final String resPath;
    /** Forms whose SHOWING rows are running, so a hook that calls beforeShow itself does not run them again. */
    private final Set<r> showing = new HashSet<r>();

    /**
     * The start (initApp, the theme from the bundle at resPath, the bundle's first form) is queued on
     * the UI thread, so it runs once the subclass is constructed: the activity builds the
     * controller on that thread.
     */
    protected AbstractComponentHandler(String resPath) {
        this.resPath = resPath;
        n.d().a(new Runnable() {
            @Override
            public void run() {
                startApp();
            }
        });
    }

    private void startApp() {
        initApp();
        d res;
        try {
            res = d.d(resPath);
        } catch (IOException e) {
            throw new IllegalStateException("resource bundle " + resPath + ": " + e.getMessage(), e);
        }
        applyTheme(res);
        // initApp publishes the form engine it created under this name.
        MobileApp engine = (MobileApp) StringUtil.cacheGet("LWUITUtilInstance");
        engine.showFormNamed(res.b()[0]);
    }

    /** Builds the form (UIBuilder.createContainer) and wires its buttons, commands and show events to the hooks. */
    @Override
    public k a(d res, String name) {
        k c = super.a(res, name);
        if (c instanceof r) {
            final r form = (r) c;
            bindComponents(form, name);
            bindCommands(form, name);
            form.i(new com.codename1.l.b.b_2() {
                @Override
                public void a(com.codename1.l.b.a_2 evt) {
                    runHooks(form, SHOWN);
                }
            });
            runHooks(form, CREATED);
        }
        return c;
    }

    /**
     * Called with each form about to be shown (the engine's beforeShow): the hooks of the form that is
     * left, then the form's own SHOWING hooks.
     */
    protected void onFormShowing(final r form) {
        if (!showing.add(form)) {
            return;
        }
        try {
            r previous = n.d().y();
            if (previous != null && previous != form && !(previous instanceof m)) {
                runHooks(previous, LEFT);
            }
            if (!runHooks(form, SHOWING)) {
                runHooks(form, SHOWING_PLAIN);
            }
            if (previous == form) {
                // Shown again while current: the show listener stays silent, so the SHOWN hooks run
                // once the show has ended (the engine shows forms on the UI thread).
                n.d().a(new Runnable() {
                    @Override
                    public void run() {
                        if (n.d().y() == form) {
                            runHooks(form, SHOWN);
                        }
                    }
                });
            }
        } finally {
            showing.remove(form);
        }
    }

    /** Runs the rows of the form's name and of "*" for the event; true if the form had a row of its own. */
    private boolean runHooks(r form, String event) {
        boolean own = false;
        for (int i = 0; i < HOOKS.length; i++) {
            if (HOOKS[i][1].equals(event) && (HOOKS[i][0].equals(form.bf()) || HOOKS[i][0].equals("*"))) {
                own |= !HOOKS[i][0].equals("*");
                invoke(HOOKS[i][2], form);
            }
        }
        return own;
    }

    private void bindComponents(r form, String formName) {
        for (int i = 0; i < HOOKS.length; i++) {
            if (HOOKS[i][0].equals(formName) && !HOOKS[i][1].startsWith("<")) {
                final String hook = HOOKS[i][2];
                j cmp = a(HOOKS[i][1], form);
                if (cmp instanceof d_2) {
                    // As the button's command, the binding survives ComponentCopier's swaps.
                    d_2 button = (d_2) cmp;
                    HookCommand command = new HookCommand(button.bw(), button.bx(), 0, hook, form);
                    button.a(command);
                    // The device's back key does what the form's Back button does (the upper one first).
                    if (HOOKS[i][1].equals("upperBackButton") || HOOKS[i][1].equals("backButton") && form.getBackCommand() == null) {
                        form.setBackCommand(command);
                    }
                } else if (cmp instanceof aj) {
                    ((aj) cmp).a(new com.codename1.l.b.b_2() {
                        @Override
                        public void a(com.codename1.l.b.a_2 evt) {
                            invoke(hook, null);
                        }
                    });
                }
            }
        }
    }

    /** Replaces the bundle's commands with ones that act: their row's hook, else handleCommand. */
    private void bindCommands(r form, String formName) {
        List<i_2> commands = new ArrayList<i_2>();
        for (int i = 0; i < form.cz(); i++) {
            commands.add(form.u(i));
        }
        // Form.d adds at the front, so the commands go back last first and keep their order.
        for (int i = commands.size() - 1; i >= 0; i--) {
            i_2 cmd = commands.get(i);
            String hook = null;
            for (int row = 0; row < HOOKS.length && hook == null; row++) {
                if (HOOKS[row][1].equals(cmd.b()) && (HOOKS[row][0].equals(formName) || HOOKS[row][0].equals("*"))) {
                    hook = HOOKS[row][2];
                }
            }
            form.g(cmd);
            form.d(new HookCommand(cmd.b(), cmd.c(), cmd.a(), hook, form));
        }
    }

    private class HookCommand extends i_2 {
        private final String hook;
        private final r form;

        HookCommand(String name, t icon, int id, String hook, r form) {
            super(name, icon, id);
            this.hook = hook;
            this.form = form;
        }

        @Override
        public void a(com.codename1.l.b.a_2 evt) {
            if (hook != null) {
                invoke(hook, form);
            } else {
                handleCommand(b());
            }
        }
    }

    private void invoke(String hook, r form) {
        Method method = METHODS.get(hook);
        try {
            if (method.getParameterTypes().length == 0) {
                method.invoke(this);
            } else {
                method.invoke(this, form);
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(hook + ": " + cause, cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(hook + ": " + e, e);
        }
    }

    // ---- the start

    /** Runs first, on the UI thread, once the controller is constructed. */
    protected void initApp() {
    }

    /** Gets the opened bundle after initApp, before the first form is shown. */
    protected void applyTheme(d theme) {
    }

    /** A command of a form that HOOKS binds to no hook (the main menu commands). */
    protected void handleCommand(String name) {
    }

    // ---- command handlers: true when the command was handled

    protected boolean acceptChangedTerms() {
        return false;
    }

    protected boolean addBluetoothDevice() {
        return false;
    }

    protected boolean backToAdminForm() {
        return false;
    }

    protected boolean backToValetStart() {
        return false;
    }

    protected boolean onCarSelectNext(r form) {
        return false;
    }

    protected boolean onPermitEnterManually() {
        return false;
    }

    protected boolean onCarConfirmContinue(r form) {
        return false;
    }

    protected boolean onAddCarContinue() {
        return false;
    }

    protected boolean onVehicleSelect() {
        return false;
    }

    protected boolean confirmCardSelection() {
        return false;
    }

    protected boolean confirmValetOptions() {
        return false;
    }

    protected boolean continueAccountFlow() {
        return false;
    }

    protected boolean dialSupportPhone() {
        return false;
    }

    protected boolean goBackOrExit() {
        return false;
    }

    protected boolean goBackToPreviousForm() {
        return false;
    }

    protected boolean goToAdminForm() {
        return false;
    }

    protected boolean handleAccountStore() {
        return false;
    }

    protected boolean handleAdminBack() {
        return false;
    }

    protected boolean handleBack() {
        return false;
    }

    protected boolean handleCommentBack() {
        return false;
    }

    protected boolean handleFundsBack() {
        return false;
    }

    protected boolean handleOtherBack() {
        return false;
    }

    protected boolean handlePendingForm() {
        return false;
    }

    protected boolean handlePreviousForm() {
        return false;
    }

    protected boolean handleRegisterBack() {
        return false;
    }

    protected boolean handleRoot() {
        return false;
    }

    protected boolean handleSessionsBack() {
        return false;
    }

    protected boolean handleSessionsTap() {
        return false;
    }

    protected boolean handleSettingsBack() {
        return false;
    }

    protected boolean handleSupportBack() {
        return false;
    }

    protected boolean handleSupportClose() {
        return false;
    }

    protected boolean handleTermsBack() {
        return false;
    }

    protected boolean handleVerifyBack() {
        return false;
    }

    public boolean hasCustomOperations() {
        return false;
    }

    protected boolean isInData() {
        return false;
    }

    protected boolean onAddAdminSource() {
        return false;
    }

    protected boolean onAdminBack() {
        return false;
    }

    protected boolean onAdminCommandFour() {
        return false;
    }

    protected boolean onAdminCommandOne() {
        return false;
    }

    protected boolean onAdminCommandThree() {
        return false;
    }

    protected boolean onAdminCommandTwo() {
        return false;
    }

    protected boolean onBackCommand() {
        return false;
    }

    protected boolean onBackKey() {
        return false;
    }

    protected boolean onBackPressed() {
        return false;
    }

    protected boolean onBackPressed4() {
        return false;
    }

    protected boolean onCancelRegistrationCommand() {
        return false;
    }

    protected boolean onCardConfirm() {
        return false;
    }

    protected boolean onChangePaymentType() {
        return false;
    }

    protected boolean onCheckNext() {
        return false;
    }

    public boolean onClearPin() {
        return false;
    }

    protected boolean onCloseMenuCommand() {
        return false;
    }

    protected boolean onConfirmDeleteSource() {
        return false;
    }

    protected boolean onDeactivate() {
        return false;
    }

    protected boolean onDoneCommand() {
        return false;
    }

    protected boolean onEditAdminSource() {
        return false;
    }

    protected boolean onForwardPressed() {
        return false;
    }

    protected boolean onFundOrHomeCommand() {
        return false;
    }

    protected boolean onFundsCommand() {
        return false;
    }

    protected boolean onFundsForm2Next() {
        return false;
    }

    protected boolean onFundsNext() {
        return false;
    }

    protected boolean onHistoryBack() {
        return false;
    }

    protected boolean onHomeKey() {
        return false;
    }

    protected boolean onLocationCommand() {
        return false;
    }

    protected boolean onLogOut() {
        return false;
    }

    protected boolean onMenuKey() {
        return false;
    }

    protected boolean onNavigateFunds() {
        return false;
    }

    protected boolean onNavigateStart() {
        return false;
    }

    protected boolean onOpenSettings() {
        return false;
    }

    protected boolean onParkCommand() {
        return false;
    }

    protected boolean onPartnerSelect() {
        return false;
    }

    protected boolean onPaymentCommand() {
        return false;
    }

    protected boolean onPendingBack() {
        return false;
    }

    protected boolean onPermitBackCommand() {
        return false;
    }

    protected boolean onPermitCancelCommand() {
        return false;
    }

    protected boolean onPermitConfirmCommand() {
        return false;
    }

    protected boolean onPermitDeleteCommand() {
        return false;
    }

    protected boolean onPermitExtendCommand() {
        return false;
    }

    protected boolean onPermitNextCommand() {
        return false;
    }

    protected boolean onPermitPayCommand() {
        return false;
    }

    protected boolean onPermitRenewCommand() {
        return false;
    }

    protected boolean onPermitSaveCommand() {
        return false;
    }

    protected boolean onProceedPayment() {
        return false;
    }

    protected boolean onRefresh() {
        return false;
    }

    protected boolean onRegisterApplePayAccount() {
        return false;
    }

    protected boolean onRegisterBack() {
        return false;
    }

    protected boolean onRegisterBackCommand() {
        return false;
    }

    protected boolean onRegisterCommand() {
        return false;
    }

    protected boolean onRegisterTerms() {
        return false;
    }

    protected boolean onReleaseForm() {
        return false;
    }

    protected boolean onRestartVerification() {
        return false;
    }

    protected boolean onRestoreForm() {
        return false;
    }

    protected boolean onScanRequested() {
        return false;
    }

    protected boolean onSelectValetLocation() {
        return false;
    }

    protected boolean onSendFeedback() {
        return false;
    }

    protected boolean onSettingsCommand() {
        return false;
    }

    protected boolean onShowAccountData() {
        return false;
    }

    protected boolean onShowAdminList() {
        return false;
    }

    protected boolean onShowFundsForm4() {
        return false;
    }

    protected boolean onShowPaymentSources() {
        return false;
    }

    protected boolean onStartErrorAction() {
        return false;
    }

    protected boolean onStartErrorCancel() {
        return false;
    }

    protected boolean onStartFailedRetry() {
        return false;
    }

    protected boolean onStartForm() {
        return false;
    }

    protected boolean onStartSessionClick() {
        return false;
    }

    protected boolean onStartVerify() {
        return false;
    }

    protected boolean onStopBack() {
        return false;
    }

    protected boolean onStopCommand() {
        return false;
    }

    protected boolean onStopFormBack() {
        return false;
    }

    /**
     * The reminder's stop action, which names no session: the Stop button of the session's form in
     * front (its row's hook, which asks to confirm); with no session's form in front, nothing.
     */
    protected void stopParking() {
        r form = n.d().y();
        for (int i = 0; form != null && i < HOOKS.length; i++) {
            if (HOOKS[i][0].equals(form.bf()) && HOOKS[i][1].equals("stopParkButton")) {
                invoke(HOOKS[i][2], form);
            }
        }
    }

    protected boolean onStopFormConfirm() {
        return false;
    }

    protected boolean onSuspend() {
        return false;
    }

    protected boolean onTopupCodeNext() {
        return false;
    }

    protected boolean onTopupCommand() {
        return false;
    }

    protected boolean onValetCommand() {
        return false;
    }

    protected boolean onValetVerify() {
        return false;
    }

    protected boolean onVerifyBackCommand() {
        return false;
    }

    protected boolean onVerifyCommand() {
        return false;
    }

    protected boolean openAdminForm() {
        return false;
    }

    protected boolean openPendingForm() {
        return false;
    }

    protected boolean openRegisterCardForm() {
        return false;
    }

    protected boolean openTermsUrl() {
        return false;
    }

    protected boolean payValetConfirm() {
        return false;
    }

    protected boolean refreshSession() {
        return false;
    }

    protected boolean returnToHistoryForm() {
        return false;
    }

    protected boolean showAdminForm() {
        return false;
    }

    protected boolean showCardRegistration() {
        return false;
    }

    protected boolean showForgotPinInfo() {
        return false;
    }

    protected boolean showForgotPinSms() {
        return false;
    }

    protected boolean showMapFromBack() {
        return false;
    }

    protected boolean showRegisterForm() {
        return false;
    }

    protected boolean showRegisterTerms() {
        return false;
    }

    protected boolean showSightseeingInfo() {
        return false;
    }

    protected boolean showTermsDialog() {
        return false;
    }

    protected boolean showTermsForm() {
        return false;
    }

    protected boolean startCardScan() {
        return false;
    }

    protected boolean submitChangePin() {
        return false;
    }

    protected boolean submitComment() {
        return false;
    }

    protected boolean submitRegistration() {
        return false;
    }

    protected boolean submitSettingsForm() {
        return false;
    }

    protected boolean validateContactForm() {
        return false;
    }

    protected boolean validateRegistrationForm() {
        return false;
    }

    protected boolean verifyValetTicket() {
        return false;
    }

    // ---- form hooks

    protected void afterShowPermitEditForm(r form) {
    }

    protected void afterShowPermitPayForm(r form) {
    }

    protected void beforeLoginForm(r form) {
    }

    protected void beforeRegisterDoneForm(r form) {
    }

    protected void beforeRegisterForm(r form) {
    }

    protected void beforeShowFundsForm(r form) {
    }

    protected void beforeShowInfoForm(r form) {
    }

    protected void beforeShowPermitEditForm(r form) {
    }

    protected void beforeShowPermitForm(r form) {
    }

    protected void beforeShowPermitListForm(r form) {
    }

    protected void beforeShowPermitPayForm(r form) {
    }

    protected void beforeShowPermitResultForm(r form) {
    }

    protected void beforeShowValetLocationSelectForm(r form) {
    }

    protected void beforeShowValetVerifyForm(r form) {
    }

    protected void beforeShowVerifyForm(r form) {
    }

    protected void beforeSplashForm(r form) {
    }

    protected void beforeSubscriptionSelectForm(r form) {
    }

    protected void beforeTermsForm(r form) {
    }

    protected void buildAccountTypesForm(r form) {
    }

    protected void buildForgotPinForm(r form) {
    }

    protected void buildLoginForm(r form) {
    }

    protected void buildPaymentSourceForm(r form) {
    }

    protected void buildRegisterForm(r form) {
    }

    protected void buildSubscriptionForm(r form) {
    }

    protected void initBindings(r form) {
    }

    protected void initEditContactForm(r form) {
    }

    protected void initInfoForm(r form) {
    }

    protected void initPrivacyForm(r form) {
    }

    protected void initReceiptForm(r form) {
    }

    protected void initReportForm(r form) {
    }

    protected void initStopForm(r form) {
    }

    protected void onButtonsEntered(r form) {
    }

    protected void onButtonsShown(r form) {
    }

    public void onCommentFormShown(r form) {
    }

    protected void onFormClosed(r form) {
    }

    protected void onFormCreated(r form) {
    }

    protected void onFormEnter(r form) {
    }

    protected void onFormEntered(r form) {
    }

    protected void onFormEntered3(r form) {
    }

    protected void onFormEvent(r form) {
    }

    public void onFormLeave(r form) {
    }

    protected void onFormLoad(r form) {
    }

    protected void onFormLoaded2(r form) {
    }

    protected void onFormPaused(r form) {
    }

    protected void onFormPrepared(r form) {
    }

    protected void onFormReady(r form) {
    }

    protected void onFormResumed(r form) {
    }

    public void onFormShown2(r form) {
    }

    protected void onShowForm(r form) {
    }

    protected void onStopFormOpen(r form) {
    }

    protected void onStopFormShown(r form) {
    }

    protected void onStopFormEVCOpen(r form) {
    }

    public void setupCancelForm(r form) {
    }

    protected void onTopupFormShow(r form) {
    }

    protected void populateChangePinForm(r form) {
    }

    protected void populateForm(r form) {
    }

    protected void populateRegisteredForm(r form) {
    }

    protected void populateSmsVerificationForm(r form) {
    }

    protected void postSplashForm(r form) {
    }

    public void prepareCommentForm2(r form) {
    }

    protected void prepareConfirmForm(r form) {
    }

    protected void prepareValetConfirmForm(r form) {
    }

    protected void prepareValetOptionsForm(r form) {
    }

    protected void refreshActionArea(r form) {
    }

    protected void refreshDeviceList(r form) {
    }

    protected void refreshPaymentSources(r form) {
    }

    protected void refreshPendingBadge(r form) {
    }

    protected void refreshStartForm(r form) {
    }

    protected void refreshTitle(r form) {
    }

    protected void releaseBindings(r form) {
    }

    protected void setupAddForm(r form) {
    }

    protected void setupAdminForm(r form) {
    }

    protected void setupBadgeForm(r form) {
    }

    protected void setupCitationForm(r form) {
    }

    protected void setupErrorForm(r form) {
    }

    protected void setupFeedbackForm(r form) {
    }

    protected void setupPaymentForm(r form) {
    }

    protected void setupRegisterForm(r form) {
    }

    protected void setupSupportForm(r form) {
    }

    protected void setupTermsChangedForm(r form) {
    }

    protected void setupTopupForm(r form) {
    }

    protected void setupTopupNeededForm(r form) {
    }

    public void showAccountStore(r form) {
    }

    protected void showPendingDialog(r form) {
    }

    protected void showStartConfirmDialog(r form) {
    }

    protected void styleReceiptFooter(r form) {
    }
}
