/*
 * Prepares the payment-source and account forms that the handler base shows, working through
 * formBinder lookups by component name. The top-up form reads the payment method selected in the
 * register or add-source form, hides or shows its amount field and footer note, and builds a title
 * from that method's amount field. The account form is populated in two phases. A one-time setup,
 * guarded by isFormNotSetUp and markFormSetUp, sets hints, defaults and a language listener. A
 * per-show pass then fills values from account and sets which fields are required or visible from
 * the account type, the form's "formFlow" property and fopMode. Card data left in pendingCardData
 * is handed on once, when the pending dialog hook next runs.
 */
package com.parking.app;

import com.codename1.l.h_2;
import com.b.permit.response.LanguageItem;
import com.b.permit.response.PaymentField;
import com.b.permit.response.PaymentMethod;
import com.b.permit.response.PurchaseRecord;
import com.app.payment.CardGroup;
import com.app.payment.FormDefaults;
import com.parking.app.ui.FormUtils;
import com.parking.app.ui.Presenter;
import com.app.payment.TicketRegistry;
import com.parking.app.ui.ViewModel;
import com.parking.app.style.PartnerRegistration;
import ee.brivono.framework.mobile.FormEngine;
import ee.brivono.framework.mobile.KeyValueItem;
import ee.brivono.framework.mobile.LocationListener2;
import ee.brivono.framework.mobile.MediaEngine;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.model.Account2;
import ee.brivono.framework.mobile.model.NameFormatter;
import ee.brivono.framework.mobile.navigation.NavController;
import ee.brivono.framework.mobile.net.ParkingSession;
import ee.brivono.framework.mobile.net.Session;
import ee.brivono.framework.mobile.notify.TimerProvider;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Overrides the handler base's form hooks to prepare the payment and account forms. Most steps
 * look a component up by name and quietly skip it when the lookup returns null, so forms that lack
 * a component still render.
 */
public class ParkingController extends FormHandlers.AbstractComponentHandler
        implements NameFormatter, FormEngine.ActionListener, LocationListener2,
        Session, Resolver, HeaderSource, Availability, Gateway, SessionProvider,
        TimerProvider {

    static ParkingController instance;
    private static int pollIntervalMs = 250;
    private static int maxRetries = 2;
    private static String anonymousName = "anonymous";
    private static Object sharedLock = new Object();
    private boolean busy;
    private Vector items;
    private boolean started;
    private NavController navController;
    private Presenter presenter;
    /**
     * Compared in populateForm with the strings "3" to "7". Any other value, null included, leaves
     * every isFlow flag false, so only the rules that don't depend on the mode apply.
     */
    private String fopMode;
    private ViewModel viewModel;
    MediaEngine mediaEngine;
    private MobileApp app;
    private Task task;
    /**
     * Read and cleared by showPendingDialog, so a stored value is passed to jumpToRegisterCardForm
     * at most once.
     */
    private ParkingSession pendingCardData;
    private PollTask pollTask;
    private com.codename1.l.z localeBundle;
    public String title;
    protected FormEngine formBinder;
    public ParkingController.Delegate delegate;
    private final Object lock = new Object();
    int phase = 0;
    private boolean clockWarningAcknowledged = false;
    private boolean clockWarningShown = false;
    private Hashtable screenState = new Hashtable<>();
    /**
     * populateForm reads accountType and registered from this object without a null check, so it
     * must be set before the account form is populated.
     */
    public Account2 account = null;
    public PurchaseRecord purchaseRecord = null;
    Vector pendingItems;
    /**
     * Final with no initializer, so the language requires every constructor to assign it.
     */
    private final int maxPinLength;
    private final int minHeight;

    /**
     * Wraps one form so that the action engine's background step calls showFormContent on it. The
     * start, error and success callbacks do nothing.
     */
    private class FormCallback implements FormEngine.ActionCallback {

        private com.codename1.l.r form;

        FormCallback(com.codename1.l.r formToShow) {
            this.form = formToShow;
        }

        @Override
        public void doInBackground(FormEngine.ActionContext ctx, Object value) throws Exception {
            ParkingController.this.showFormContent(form);
        }

        @Override
        public void onStart(FormEngine.ActionContext ctx, Object value) {
        }

        @Override
        public void onError(FormEngine.ActionContext ctx, Object value, Exception ex) {
        }

        @Override
        public void onSuccess(FormEngine.ActionContext ctx, Object value) {
        }
    }

    /**
     * Delegates to setupTopupFormListener each time the top-up form is shown, so the amount field,
     * note and title follow the currently selected method.
     */
    @Override
    protected void onTopupFormShow(com.codename1.l.r formToSetup) {
        setupTopupFormListener(formToSetup);
    }

    /**
     * Always localizes the form and restyles its footer. The amount-field and title logic runs
     * only when the method combo's model is a CardGroup. With any other model, both are left as
     * they were the last time the form was set up.
     */
    private void setupTopupFormListener(com.codename1.l.r formToSetup) {
        // Decides which form supplies the method combo. A form whose bf() equals
        // "registerCardTopupForm" uses registerCardForm, and every other form uses
        // addPaymentSourceForm.
        boolean isTopupMode = "registerCardTopupForm".equals(formToSetup.bf());

        localizeForm(formToSetup);
        applyFooterStyle(formToSetup);

        com.codename1.l.r registerForm = formBinder.getForm(isTopupMode ? "registerCardForm" : "addPaymentSourceForm");
        h_2 methodCombo = formBinder.findScroll("cardTypeCombo", registerForm);
        com.codename1.l.e.g ml = methodCombo.I();
        if (ml instanceof CardGroup) {
            CardGroup cg = (CardGroup) ml;
            // true = amount input hidden, info note shown
            boolean tAmtHidden = true;
            TicketRegistry itemLoader = cg.group(1);
            Object selItem = methodCombo.H();
            String titleTxt = null;
            PaymentMethod styleMethod = null;
            if (selItem instanceof PaymentMethod) {
                styleMethod = (PaymentMethod) selItem;
            }
            // Styles the fields before the visibility decisions below, so the hide and show calls
            // that follow are applied on top of the styling and are not overwritten by it.
            PaymentForms.styleFormFields(this, formBinder, cg, styleMethod, itemLoader, formToSetup);

            if (styleMethod != null) {
                // Find the visible top-up amount field of the selected method and count all of them.
                PaymentField fieldAmount = null;
                int topupAmountFieldCount = 0;
                // Counts every field whose topupKind is 1 and remembers the visible one among
                // them. When several are visible, the last one in the list wins.
                for (int fi = 0; fi < styleMethod.fields.size(); fi++) {
                    PaymentField tf = (PaymentField) styleMethod.fields.elementAt(fi);
                    if (tf.topupKind() == 1) {
                        topupAmountFieldCount++;
                        if (tf.isVisibleTopup()) {
                            fieldAmount = tf;
                        }
                    }
                }
                // Worked cases: one kind-1 field that is visible gives count 1, so its wrapper is
                // hidden and the note shown. Two kind-1 fields with one visible gives count 2, so
                // the wrapper is shown and the note hidden. Kind-1 fields that are all invisible
                // leave fieldAmount null, so the note is hidden.
                if (fieldAmount != null) {
                    // The wrapper button is located through the registry position of this method
                    // and field pair, not by component name.
                    com.codename1.l.d_2 amtWrapper = itemLoader.buttonAt(itemLoader.indexOf(styleMethod, fieldAmount));
                    if (topupAmountFieldCount == 1) {
                        hideComponent(amtWrapper);
                    } else {
                        showComponent(amtWrapper);
                        tAmtHidden = false;
                    }
                } else {
                    tAmtHidden = false;
                }
            } else {
                tAmtHidden = false;
            }
            // A form without "fullFormFooterNote" skips the note entirely. The amount-field
            // decision above still applies.
            com.codename1.l.ai topupFooterLabel = formBinder.findList("fullFormFooterNote", formToSetup);
            if (topupFooterLabel != null) {
                if (tAmtHidden) {
                    topupFooterLabel.b(resolve("paymentSource.topupAmountInfo"));
                    showComponent(topupFooterLabel);
                } else {
                    hideComponent(topupFooterLabel);
                }
            }
            // Form title: "top-up", or "top-up X" when the method has an amount field.
            com.codename1.l.ai titleLabel = formBinder.findList("formTitle", formToSetup);
            if (styleMethod != null) {
                // Only when the registry finds an amount field for the selected method does the
                // title use the template with "%s" replaced by formatMoney of that field's min. In
                // every other case the plain top-up title is used.
                PaymentField fopField = itemLoader.findAmountField(styleMethod);
                if (fopField != null) {
                    String fopTopUpText = resolve("paymentSourceTopupWithAmountTitle");
                    titleTxt = StringUtil.replace(fopTopUpText, "%s", formatMoney(fopField.min));
                }
            }
            titleLabel.b(titleTxt == null ? resolve("paymentSourceTopupTitle") : titleTxt);
            formToSetup.J();
        }
    }

    /**
     * Localizes the form on every call, but applies the footer style only the first time per form,
     * as tracked by the set-up marker.
     */
    @Override
    protected void setupAddForm(com.codename1.l.r addForm) {
        localizeForm(addForm);

        if (isFormNotSetUp(addForm)) {
            applyFooterStyle(addForm);
            markFormSetUp(addForm);
        }

        com.codename1.l.ai upperTitleLabel = formBinder.findList("upperFormTitle", addForm);
        if (upperTitleLabel != null) {
            upperTitleLabel.b(resolve("paymentSourceAddTitle"));
        }

        com.codename1.l.ai innerTitleLabel = formBinder.findList("innerFormTitle", addForm);
        if (innerTitleLabel != null) {
            innerTitleLabel.b(resolve("paymentSourceAddSubtitle"));
        }
    }

    /**
     * Every load of the form requests a new load through scheduleLoad(true). No state is kept here
     * between loads.
     */
    @Override
    protected void onFormLoad(com.codename1.l.r formSource) {
        scheduleLoad(true);
    }

    /**
     * Clears the field before jumping, so a second call made during or after the jump finds null
     * and does nothing.
     */
    @Override
    protected void showPendingDialog(com.codename1.l.r activeForm) {
        if (this.pendingCardData != null) {
            ParkingSession cd = this.pendingCardData;
            this.pendingCardData = null;
            jumpToRegisterCardForm(activeForm, cd);
        }
    }

    private void applyFooterStyle(com.codename1.l.r formSource) {
        setComponentStyle(formSource, "fullFormFooter");
    }

    /**
     * Pairs with releaseBindings. The form is registered with PartnerRegistration here, and its
     * location combo is restored there.
     */
    @Override
    protected void initBindings(com.codename1.l.r b) {
        PartnerRegistration.setupForm(b, this, formBinder);
    }

    @Override
    protected void releaseBindings(com.codename1.l.r formRef) {
        PartnerRegistration.restoreLocationCombo(formRef, this, formBinder);
    }

    /**
     * Looks the named component up in the form and does nothing when it, or the object returned by
     * its aL().d() chain, is null. Public, and used for the footer by applyFooterStyle.
     */
    public void setComponentStyle(com.codename1.l.r isForm, String titleLabelName) {
        com.codename1.l.j titleLabel = formBinder.findComponent(titleLabelName, (com.codename1.l.k) isForm);
        if (titleLabel != null) {
            com.codename1.l.t titleLS = titleLabel.aL().d();
            if (titleLS != null) {
                titleLabel.j(titleLS.k());
            }
        }
    }

    /**
     * Sets the text of the account store button according to the form flow, from
     * the given locale bundle or, when it is null, from the current one.
     */
    private void setStoreButtonCommand(com.codename1.l.r formReference, Hashtable localeOverlay) {
        com.codename1.l.d_2 addReg = formBinder.findRadio("accountStoreButton", formReference);
        if (addReg == null) {
            return;
        }
        // Both "toCommentEntry" and "addHelp" give the continue command. Every other flow value,
        // null included, gives the store-to-admin command.
        String flow = (String) formReference.e("formFlow");
        String localeKey;
        if ("toCommentEntry".equals(flow)) {
            localeKey = "registerContinueCommand";
        } else if ("addHelp".equals(flow)) {
            localeKey = "registerContinueCommand";
        } else {
            localeKey = "accountStoreToAdminCommand";
        }
        // A non-null overlay reads the text from that bundle through requestString. A null
        // overlay, as populateForm passes, falls back to resolve and the current locale.
        addReg.b(localeOverlay != null ? requestString(localeKey, localeOverlay) : resolve(localeKey));
    }

    /**
     * Localizes the labels, hints and button texts of the account form with the
     * given locale bundle.
     */
    private void localizeRegisterForm(com.codename1.l.r formInstance, Hashtable bundleHash) {
        // Parallel to langKeys: the name at index i gets the text for the key at index i. For
        // example, "emailFieldDecorator" gets "registerEmailLabel", the same text as "emailLabel".
        // The loop runs over compNames.length, so the two arrays must stay the same length.
        String[] compNames = {"surnameLabel", "phoneNoLabel", "emailLabel", "companyNameLabel",
                "nameLabel", "languageLabel",
                "upperTitleLeftLabel", "upperTitleRightLabel",
                "emailFieldDecorator", "companyNameFieldDecorator", "nameFieldDecorator", "surnameFieldDecorator"};
        String[] langKeys = {"registerSurnameLabel", "registerPhoneNoLabel", "registerEmailLabel", "registerCompanyNameLabel",
                "registerNameLabel", "languageLabel",
                "ekoAccountDataTitle1", "ekoAccountDataTitle2",
                "registerEmailLabel", "registerCompanyNameLabel", "registerNameLabel", "registerSurnameLabel"};
        for (int i = 0; i < compNames.length; i++) {
            com.codename1.l.v lbl = formBinder.findTable(compNames[i], formInstance);
            if (lbl != null) {
                lbl.b(requestString(langKeys[i], bundleHash));
            }
        }
        com.codename1.l.d_2 btnStore2 = formBinder.findRadio("storeButton2", formInstance);
        if (btnStore2 != null) {
            btnStore2.b(requestString("accountSaveCommand", bundleHash));
        }
        com.codename1.l.d_2 btnOneStore = formBinder.findRadio("oneStoreButton", formInstance);
        if (btnOneStore != null) {
            btnOneStore.b(requestString("accountStoreCommand", bundleHash));
        }
        com.codename1.l.d_2 btnBack = formBinder.findRadio("backButton", formInstance);
        if (btnBack != null) {
            btnBack.b(requestString("accountStoreBackCommand", bundleHash));
        }
        com.codename1.l.d_2 btnSave = formBinder.findRadio("saveButton", formInstance);
        if (btnSave != null) {
            btnSave.b(requestString("accountSaveCommand", bundleHash));
        }
        // Passes the same bundle on, so the store button follows the language chosen here rather
        // than the current locale.
        setStoreButtonCommand(formInstance, bundleHash);
        h_2 langCombo = formBinder.findScroll("languageCombo", formInstance);
        if (langCombo != null) {
            langCombo.b("comboDialogKey", requestString("hint_registerForm_languageCombo", bundleHash));
        }
        // The admin flow gets the edit-account title. Every other flow, null included, gets the
        // store-form title.
        setLabelText(formInstance, formBinder.findList("formTitle", formInstance),
                "adminForm".equals((String) formInstance.e("formFlow")) ? requestString("editAccountInfoCommand", bundleHash)
                        : requestString("accountStoreFormTitel", bundleHash));
        populateLanguageCombo(langCombo, bundleHash);
        com.codename1.l.v upperTitle = formBinder.findTable("upperTitleLabel", formInstance);
        // "upperTitleLabel" is relabelled only when bw() already yields a non-empty string. An
        // empty label stays empty.
        if (upperTitle != null && upperTitle.bw().length() > 0) {
            upperTitle.b(requestString("ekoAccountDataTitle", bundleHash));
        }
        // Parallel to hintKeys in the same way as the label arrays above. A field that is missing
        // is skipped, and its hint key goes unused.
        String[] fieldNames = {"nameField", "surnameField", "emailField", "driverLicenseNumber", "companyNameField",
                "regNoField", "addressStreetField", "addressLocalityField", "addressIndexField"};
        String[] hintKeys = {"registerNameFieldHint", "registerSurnameFieldHint", "registerEmailFieldHint", "registerDriverLicenseHint",
                "registerCompanyNameFieldHint", "registerRegNo", "registerAddressStreet", "registerAddressLocality",
                "registerAddressIndex"};
        for (int i = 0; i < fieldNames.length; i++) {
            com.codename1.l.aj sp = formBinder.findSpinner(fieldNames[i], formInstance);
            if (sp != null) {
                sp.d(requestString(hintKeys[i], bundleHash));
            }
        }
        h_2 countryCombo = formBinder.findScroll("countryCombo", formInstance);
        // The country combo is updated and given its hint only when the lookup finds it and
        // formBinder.isNotReplaced accepts it.
        if (countryCombo != null && formBinder.isNotReplaced(countryCombo)) {
            updateCountryCombo(countryCombo, bundleHash);
            setComboHints(countryCombo, bundleHash, "hint_accountStoreForm_countryCombo");
        }
        formInstance.J();
    }

    /**
     * The first block runs once per form. Everything after it runs on every call, so values and
     * required flags are refreshed from account each time the form is populated.
     */
    @Override
    protected void populateForm(com.codename1.l.r formInstance) {
        updateTitleBar(formInstance);
        h_2 languageCombo = formBinder.findScroll("languageCombo", formInstance);
        // Exactly one of these flags is true only when fopMode is "3" to "7". Otherwise they are
        // all false.
        boolean isFlow3 = "3".equals(fopMode);
        boolean isFlow4 = "4".equals(fopMode);
        boolean isFlow5 = "5".equals(fopMode);
        boolean isFlow6 = "6".equals(fopMode);
        boolean isFlow7 = "7".equals(fopMode);
        // One-time setup: hints, defaults, field registration and the language listener. Running
        // it again would bind a second listener to the language combo.
        if (isFormNotSetUp(formInstance)) {
            com.codename1.l.aj companyNameField = formBinder.findSpinner("companyNameField", formInstance);
            if (companyNameField != null) {
                companyNameField.d(resolve("registerCompanyNameFieldHint"));
                FormDefaults.applyDefaultsAt(formBinder, companyNameField, 1);
            }
            com.codename1.l.aj nameField = formBinder.findSpinner("nameField", formInstance);
            if (nameField != null) {
                if (isFlow7 || isFlow4) {
                    nameField.b(1572864);
                }
                nameField.d(resolve("registerNameFieldHint"));
                FormDefaults.applyDefaultsAt(formBinder, nameField, 1);
            }
            com.codename1.l.aj surnameField = formBinder.findSpinner("surnameField", formInstance);
            if (surnameField != null) {
                if (isFlow7 || isFlow4) {
                    surnameField.b(1572864);
                }
                surnameField.d(resolve("registerSurnameFieldHint"));
                FormDefaults.applyDefaultsAt(formBinder, surnameField, 1);
            }
            com.codename1.l.aj emailField = formBinder.findSpinner("emailField", formInstance);
            emailField.b(524289);
            FormDefaults.applyDefaultsAt(formBinder, emailField, 2);
            com.codename1.l.aj emailField2 = formBinder.findSpinner("email2Field", formInstance);
            if (emailField2 != null) {
                emailField2.b(524289);
                FormDefaults.applyDefaultsAt(formBinder, emailField2, 2);
            }

            // All six fields are registered through registerField, including "regNoField", which
            // gets no hint or defaults above.
            registerField(formBinder.findSpinner("companyNameField", formInstance));
            registerField(formBinder.findSpinner("regNoField", formInstance));
            registerField(formBinder.findSpinner("nameField", formInstance));
            registerField(formBinder.findSpinner("surnameField", formInstance));
            registerField(formBinder.findSpinner("emailField", formInstance));
            registerField(formBinder.findSpinner("email2Field", formInstance));
            // Choosing a language re-localizes the form with that language's bundle.
            if (languageCombo != null) {
                UiUtils.bindListener(languageCombo, new com.codename1.l.b.b_2() {
                    @Override
                    public void a(com.codename1.l.b.a_2 evt) {
                        Object sel = languageCombo.H();
                        if (sel instanceof LanguageItem) {
                            LanguageItem li = (LanguageItem) sel;
                            Hashtable newReg = loadExtraLocales(li.getLanguage());
                            if (newReg != null) {
                                localizeRegisterForm(formInstance, newReg);
                            }
                        }
                    }
                });
            }
            markFormSetUp(formInstance);
        }

        // The country combo is shown only for a registered account with accountType "C" while
        // fopMode is "5". It is hidden in every other case.
        h_2 countryLabel = formBinder.findScroll("countryCombo", formInstance);
        boolean isCorporate = "C".equals(account.accountType);
        if (account.registered) {
            if (isCorporate) {
                if (isFlow5) {
                    showComponent(countryLabel);
                } else {
                    hideComponent(countryLabel);
                }
            } else {
                hideComponent(countryLabel);
            }
        } else {
            hideComponent(countryLabel);
        }

        // Each populate re-localizes with the bundle from com.codename1.l.f.g.a().c(). Texts set
        // earlier by the language listener are therefore replaced by the current bundle's texts on
        // the next populate.
        if (languageCombo != null) {
            Hashtable currentReg = com.codename1.l.f.g.a().c();
            localizeRegisterForm(formInstance, currentReg);
            populateLanguageCombo(languageCombo, currentReg);
        }
        com.codename1.l.v phoneLabel = formBinder.findTable("phoneNumberLabel", formInstance);
        if (phoneLabel != null) {
            phoneLabel.b(getPhoneNumber());
        }
        com.codename1.l.v companyNameLabel = formBinder.findTable("companyNameLabel", formInstance);
        com.codename1.l.aj companyNameField = formBinder.findSpinner("companyNameField", formInstance);
        // Stores the corporate flag on the form as a property, alongside "formFlow", where other
        // code working on the form can read it.
        formInstance.b("isCorporate", new Boolean(isCorporate));
        com.codename1.l.aj nameField = formBinder.findSpinner("nameField", formInstance);
        com.codename1.l.aj emailField = formBinder.findSpinner("emailField", formInstance);
        com.codename1.l.aj emailField2 = formBinder.findSpinner("email2Field", formInstance);
        com.codename1.l.v emailLabel = formBinder.findTable("emailLabel", formInstance);
        com.codename1.l.v nameLabel = formBinder.findTable("nameLabel", formInstance);
        com.codename1.l.v surnameLabel = formBinder.findTable("surnameLabel", formInstance);
        com.codename1.l.aj surnameField = formBinder.findSpinner("surnameField", formInstance);
        com.codename1.l.aj regNoField = formBinder.findSpinner("regNoField", formInstance);
        com.codename1.l.aj addressStreet = formBinder.findSpinner("addressStreetField", formInstance);
        com.codename1.l.aj addressLocality = formBinder.findSpinner("addressLocalityField", formInstance);
        com.codename1.l.aj addressIndex = formBinder.findSpinner("addressIndexField", formInstance);
        com.codename1.l.aj driverLicenseNumber = formBinder.findSpinner("driverLicenseNumber", formInstance);

        String formFlow = (String) formInstance.e("formFlow");
        com.codename1.l.d_2 weatherButton = formBinder.findRadio("nameEntryUpperBackButton", formInstance);
        boolean hasWeatherButton = false;
        // Only the "addHelp" flow relabels this button as back-to-settings. The flag tells
        // FormUtils.updateTitleStyle which case applies.
        if (weatherButton != null && formFlow != null && "addHelp".equals(formFlow)) {
            weatherButton.b(resolve("backToSettingsCommand"));
            hasWeatherButton = true;
        }
        if (weatherButton != null) {
            FormUtils.updateTitleStyle(formBinder, this, formInstance, weatherButton, hasWeatherButton);
        }
        boolean registered = account.registered;
        boolean entryFlow = "addHelp".equals(formFlow) || "toCommentEntry".equals(formFlow);
        // Values and required flags are set only in the entry flows or for a registered account.
        // Any other combination takes the final else branch, which clears every required flag and
        // fills nothing.
        boolean upperFormFlow = entryFlow || registered;
        if (upperFormFlow) {
            boolean supportScaleUpdate = true;
            // supportScaleUpdate turns false only in mode "3" within an entry flow when menuHelper
            // reports that email isn't required for the stored account. That hides the email label
            // and makes both email fields optional.
            if (isFlow3 && entryFlow && !menuHelper().requiresEmail(getAccountStore())) {
                supportScaleUpdate = false;
            }
            // Email is required unless it isn't supported or this is a corporate account in mode
            // "7". For example, a private account in mode "7" still needs the email field.
            if (supportScaleUpdate && (!isFlow7 || !isCorporate)) {
                markRequired(formInstance, emailField);
            } else {
                clearRequired(formInstance, emailField);
            }
            // The second email field is also optional for corporate accounts in mode "6" and for
            // every account in mode "7".
            if (supportScaleUpdate && (!isFlow6 || !isCorporate) && !isFlow7) {
                markRequired(formInstance, emailField2);
            } else {
                clearRequired(formInstance, emailField2);
            }
            if (supportScaleUpdate) {
                showComponent(emailLabel);
            } else {
                hideComponent(emailLabel);
            }
            boolean isForceNameSize = false;
            // && binds tighter than ||, so the test reads: corporate in mode "6", any account in
            // modes "4" or "5", or a private account in mode "7".
            if (isFlow6 && isCorporate || isFlow5 || isFlow4 || isFlow7 && !isCorporate) {
                isForceNameSize = true;
            }
            if (isFlow3 && entryFlow && menuHelper().requiresName(getAccountStore())) {
                isForceNameSize = true;
            }

            if (isForceNameSize) {
                markRequired(formInstance, nameField);
                showComponent(nameLabel);
                showComponent(surnameLabel);
                markRequired(formInstance, surnameField);
            } else {
                clearRequired(formInstance, nameField);
                hideComponent(nameLabel);
                hideComponent(surnameLabel);
                clearRequired(formInstance, surnameField);
            }
            showComponent(driverLicenseNumber);
            if (isCorporate) {
                // For corporate accounts, the company name is required in modes "3" to "7" and
                // optional when no mode matches.
                if (isFlow6 || isFlow5 || isFlow3 || isFlow4 || isFlow7) {
                    markRequired(formInstance, companyNameField);
                    showComponent(companyNameLabel);
                } else {
                    clearRequired(formInstance, companyNameField);
                    hideComponent(companyNameLabel);
                }
                if (companyNameField != null) {
                    if (isFlow3) {
                        emailField.f(companyNameField);
                        nameField.g(companyNameField);
                    }
                    // Corporate accounts put account.name into the company field and contactName
                    // into the name field. A private account puts account.name into the name field
                    // instead. Values are trimmed, and null becomes an empty string.
                    String corpValue = account.name != null ? account.name.trim() : "";
                    companyNameField.b(corpValue);
                }
                if (nameField != null) {
                    String customerValue = account.contactName != null ? account.contactName.trim() : "";
                    nameField.b(customerValue);
                }
                if (isFlow5 && driverLicenseNumber != null) {
                    driverLicenseNumber.f(companyNameField);
                }
                if (driverLicenseNumber != null) {
                    String driverValue = account.contactDriverLicense != null ? account.contactDriverLicense : "";
                    driverLicenseNumber.b(driverValue);
                }
                if (surnameField != null) {
                    surnameField.b(account.contactSurname != null ? account.contactSurname.trim() : "");
                }
                if (regNoField != null) {
                    regNoField.b(account.regNo != null ? account.regNo : "");
                }
                // The registration number is required for corporate accounts in modes "5", "6" and
                // "7" only.
                if (isFlow5 || isFlow6 || isFlow7) {
                    markRequired(formInstance, regNoField);
                } else {
                    clearRequired(formInstance, regNoField);
                }
                if (addressStreet != null) {
                    addressStreet.b(account.street != null ? account.street : "");
                }
                // The street, locality and postal index fields are required only for corporate
                // accounts in mode "5". They are filled in every corporate case.
                if (isFlow5) {
                    markRequired(formInstance, addressStreet);
                } else {
                    clearRequired(formInstance, addressStreet);
                }
                if (addressLocality != null) {
                    addressLocality.b(account.locality != null ? account.locality : "");
                }
                if (isFlow5) {
                    markRequired(formInstance, addressLocality);
                } else {
                    clearRequired(formInstance, addressLocality);
                }
                if (addressIndex != null) {
                    addressIndex.b(account.postalIndex != null ? account.postalIndex : "");
                }
                if (isFlow5) {
                    markRequired(formInstance, addressIndex);
                } else {
                    clearRequired(formInstance, addressIndex);
                }
                if (countryLabel != null) {
                    com.codename1.l.e.g comboModel = countryLabel.I();
                    int selectedIndex = -1;

                    // Keeps the last index whose KeyValueItem key equals account.country. A null
                    // country never matches.
                    for (int i = 0; i < comboModel.a(); i++) {
                        Object item = comboModel.a(i);
                        if (item instanceof KeyValueItem && account.country != null
                                && account.country.equals(((KeyValueItem) item).getKey())) {
                            selectedIndex = i;
                        }
                    }
                    // If country is not in list, add it
                    if (selectedIndex == -1 && account.country != null && account.country.length() > 0) {
                        comboModel.a(new KeyValueItem(account.country, account.country));
                        selectedIndex = comboModel.a() - 1;
                    }
                    if (selectedIndex >= 0) {
                        countryLabel.a(selectedIndex);
                    } else {
                        countryLabel.a(0);
                    }
                }
            } else {
                clearRequired(formInstance, companyNameField);
                hideComponent(companyNameLabel);

                // A private account in mode "5" passes null to f on the driver licence field, the
                // field that corporate accounts link to companyNameField in that mode.
                if (isFlow5 && driverLicenseNumber != null) {
                    driverLicenseNumber.f((com.codename1.l.j) null);
                }
                if (driverLicenseNumber != null) {
                    String idcodeValue = account.driverLicense != null ? account.driverLicense : "";
                    driverLicenseNumber.b(idcodeValue);
                }
                if (nameField != null) {
                    String firstNameValue = account.name != null ? account.name.trim() : "";
                    nameField.b(firstNameValue);
                }
                // Looks "surnameField" up again instead of reusing surnameField above. Both
                // lookups use the same name on the same form.
                com.codename1.l.aj surnameField2 = formBinder.findSpinner("surnameField", formInstance);
                if (surnameField2 != null) {
                    surnameField2.b(account.surname != null ? account.surname.trim() : "");
                }
                clearRequired(formInstance, regNoField);
                clearRequired(formInstance, addressStreet);
                clearRequired(formInstance, addressLocality);
                clearRequired(formInstance, addressIndex);
            }
            // The stored email fills the first field, and the confirmation field is always
            // emptied, so it has to be typed again on each populate.
            if (emailField != null) {
                String emailValue = account.email != null ? account.email.trim() : "";
                emailField.b(emailValue);
            }
            com.codename1.l.aj emailField2Recheck = formBinder.findSpinner("email2Field", formInstance);
            if (emailField2Recheck != null) {
                emailField2Recheck.b("");
            }
        } else {
            clearRequired(formInstance, companyNameField);
            hideComponent(companyNameLabel);
            hideComponent(emailLabel);
            clearRequired(formInstance, emailField);
            clearRequired(formInstance, emailField2);
            hideComponent(nameLabel);
            clearRequired(formInstance, nameField);
            hideComponent(surnameLabel);
            clearRequired(formInstance, surnameField);
            clearRequired(formInstance, regNoField);
            clearRequired(formInstance, addressStreet);
            clearRequired(formInstance, addressLocality);
            clearRequired(formInstance, addressIndex);
            clearRequired(formInstance, driverLicenseNumber);
        }
        // Chain the input fields and pick their upper/mid/lower styles for the flow.
        if (isFlow6) {
            if (isCorporate) {
                emailField.f((com.codename1.l.j) null);
                emailField.a_("lowerTextInputSmaller");
            } else {
                emailField.f(emailField2);
                emailField.a_("upperTextInputSmaller");
            }
        } else if (isFlow7) {
            if (isCorporate) {
                regNoField.f((com.codename1.l.j) null);
                regNoField.a_("lowerTextInputSmaller");
            } else {
                nameField.a_("upperTextInputSmaller");
                emailField.f((com.codename1.l.j) null);
                emailField.a_("lowerTextInputSmaller");
            }
        } else if (isFlow3) {
            // Mode "3" gives email the middle style when the name field passes isNotReplaced, and
            // the upper style otherwise. Surname links to email only when email passes that check.
            if (formBinder.isNotReplaced(nameField)) {
                emailField.a_("midTextInputSmaller");
            } else {
                emailField.a_("upperTextInputSmaller");
            }
            if (!formBinder.isNotReplaced(emailField)) {
                surnameField.a_("lowerTextInputSmaller");
                surnameField.f((com.codename1.l.j) null);
            } else {
                surnameField.a_("midTextInputSmaller");
                surnameField.f(emailField);
            }
        }
        // Without "formTitle", this whole block is skipped, including the one-button and
        // two-button switch and the footer note.
        com.codename1.l.ai title = formBinder.findList("formTitle", formInstance);
        if (title != null) {
            com.codename1.l.ai footerNotice = formBinder.findList("footerNotes", formInstance);
            // The admin flow shows the two-button layout and, for corporate accounts only, a
            // footer note prefixed with a newline. Every other flow uses the single store button
            // and hides the note.
            if ("adminForm".equals(formFlow)) {
                setLabelText(formInstance, title, resolve("editAccountInfoCommand"));
                hideComponent(formBinder.findRadio("oneStoreButton", formInstance));
                showComponent(formBinder.findContainer("twoButtonsLine", formInstance));
                showComponent(formBinder.findContainer("twoButtonsContainer", formInstance));
                hideComponent(formBinder.findContainer("oneButtonsContainer", formInstance));
                if (footerNotice != null) {
                    if (isCorporate) {
                        footerNotice.b("\n" + resolve("corporateAccountStoreFooter"));
                        showComponent(footerNotice);
                    } else {
                        hideComponent(footerNotice);
                    }
                }
            } else {
                String title2 = "accountStoreFormTitel";
                // Entry flows choose the title from menuHelper: name and email both required gives
                // the name-and-email title, name only gives the name title, and email only or
                // neither keeps the store title. The company field is hidden in both entry flows.
                if (entryFlow) {
                    Account2 respectACCOUNT = getAccountStore();
                    boolean bc = menuHelper().requiresName(respectACCOUNT);
                    boolean w = menuHelper().requiresEmail(respectACCOUNT);
                    if (bc && w) {
                        title2 = "enterNameAndEmailVerifyFormTitel";
                    } else if (bc && !w) {
                        title2 = "enterYourNameFormTitel";
                    }
                    hideComponent(companyNameField);
                }
                setLabelText(formInstance, title, resolve(title2));
                showComponent(formBinder.findRadio("oneStoreButton", formInstance));
                hideComponent(formBinder.findContainer("twoButtonsLine", formInstance));
                hideComponent(formBinder.findContainer("twoButtonsContainer", formInstance));
                showComponent(formBinder.findContainer("oneButtonsContainer", formInstance));
                hideComponent(footerNotice);
            }
        }
        com.codename1.l.v upperPhoneLabel = formBinder.findTable("upperPhoneNumberLabel", formInstance);
        com.codename1.l.v phoneLabelV = formBinder.findTable("phoneNumberViewLabel", formInstance);

        // The verify flow and both entry flows hide the phone labels. Every other flow shows the
        // phone number again on each populate.
        boolean isVerifyFlow = "verifyForm".equals(formFlow) || entryFlow;
        if (!isVerifyFlow) {
            if (phoneLabelV != null) {
                showComponent(phoneLabelV);
                phoneLabelV.b(getPhoneNumber());
            }
            if (upperPhoneLabel != null) {
                showComponent(upperPhoneLabel);
            }
        } else {
            hideComponent(phoneLabelV);
            hideComponent(upperPhoneLabel);
        }
        // In mode "4", emailField is passed to f with the name field for private accounts and the
        // company field for corporate ones. No earlier branch calls f on emailField in this mode.
        if (isFlow4) {
            emailField.f(!isCorporate ? nameField : companyNameField);
        }
        // A null overlay makes the store button use resolve and the current locale, which matches
        // the re-localization done earlier in this populate.
        setStoreButtonCommand(formInstance, null);
        // Runs after every value, style and visibility change above, and before the form's final J
        // call.
        onFormShown(formInstance);
        formInstance.J();
    }

    /**
     * Always calls goBack and then returns true.
     */
    @Override
    protected boolean onBackCommand() {
        goBack();
        return true;
    }
}
