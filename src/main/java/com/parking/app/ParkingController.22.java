/*
 * Drives the parking app's registration screens. It translates form labels, hints, buttons and
 * combos, builds the country and language pickers from app properties, and checks the account
 * store form before the next step runs in the background. localizeForm is the main path: it fills
 * each element it finds by name, then calls populateLanguageCombo, updateCountryCombo and
 * setComboHints for whichever combos exist. validateForm reads the form's corporate and flow
 * values and the X-Parking-Web-Registration property to build an ordered list of field names, and
 * checks them in turn. Only when every check passes does it hand the form to buildFlowCallback and
 * startBackgroundTask.
 */
package com.parking.app;

import com.app.payment.PhoneNumbers;
import com.b.permit.response.LanguageItem;
import com.b.permit.response.PurchaseRecord;
import com.codename1.l.h_2;
import ee.brivono.framework.mobile.LocationHandler;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.SerialPair;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.collections.ObjectList;
import ee.brivono.framework.mobile.collections.Storage;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.model.NameFormatter;
import ee.brivono.framework.mobile.model.UserAccount;
import ee.brivono.framework.mobile.net.Session;
import ee.brivono.framework.mobile.notify.TimerProvider;
import java.util.Hashtable;

public class ParkingController extends AppBase.AbstractComponentHandler
        implements NameFormatter, MobileApp.FormListener, LocationHandler, Session, Resolver,
        HeaderSource, Availability, Gateway, SessionProvider, TimerProvider {

    private static int pollIntervalMs = 250;

    /**
     * Supplies the ObjectList that validateForm fills with the names of the fields to check.
     */
    private Storage session;
    private Task actionDispatcher;
    /**
     * Picks the first register title in localizeForm: registerPhoneAndPINTitle when false,
     * registerPINTitle when true.
     */
    private boolean isOffline;

    private ScheduledTask appState;

    public String title;

    /**
     * Looks up forms, and their labels, buttons, combos, fields and checkboxes, by name; every
     * localization and validation step goes through it.
     */
    protected MobileApp formManager;

    long lastActionTime = 0l;
    /**
     * validateForm reads isAccountAdmin from this account, so it must be set before that method
     * runs.
     */
    public UserAccount account = null;
    public PurchaseRecord currentUser = null;

    private final String baseUrl;
    private final String originalTextKey;

    private final int adminFormStep;

    private Hashtable cachedValues;

    private Hashtable appConfig2;

    /**
     * Task callback whose background step shows the given form's content; the start, error and
     * success hooks are empty, so this callback does nothing when showFormContent fails.
     */
    private class FormCallback implements MobileApp.TaskCallback {

        private com.codename1.l.r form;

        FormCallback(com.codename1.l.r form) {
            this.form = form;
        }

        @Override
        public void doInBackground(MobileApp.CancellableTask task, Object data) throws Exception {
            showFormContent(form);
        }

        @Override
        public void onStart(MobileApp.CancellableTask task, Object data) {
        }

        @Override
        public void onError(MobileApp.CancellableTask task, Object data, Exception err) {
        }

        @Override
        public void onSuccess(MobileApp.CancellableTask task, Object result) {
        }
    }

    /**
     * Rebuilds the country combo for the current language and keeps the earlier choice: the value
     * is captured before the new model is set, then matched by key. An exception from
     * buildCountryItems is logged before the combo gets a new model.
     */
    private void updateCountryCombo(h_2 combo,
                                    Hashtable cache) {
        try {
            MapStore appConfig = getAppConfig();

            Object selectedValue = combo.H();
            com.codename1.l.e.g model = buildCountryItems(appConfig, cache);
            combo.a(model);

            if (selectedValue != null) {

                // A SerialPair choice is matched against the new entries by getSecond(), so the
                // same country stays chosen after a language change; a value of any other kind
                // leads to combo.a(0).
                if (selectedValue instanceof SerialPair) {
                    SerialPair cached = (SerialPair) selectedValue;
                    // Starting at 1 skips the selectCountry prompt, which buildCountryItems adds
                    // before the pairs and which would fail the SerialPair cast. The loop does not
                    // stop at a match, so if two keys repeat, the last one wins.
                    for (int i = 1; i < model.a(); i++) {
                        if (((SerialPair) model.a(i)).getSecond().equals(
                                cached.getSecond())) {
                            combo.a(i);
                        }
                    }
                } else {
                    combo.a(0);
                }
            }
        } catch (Exception ex) {
            logError("updateCountryComboToLanguageEx", ex);
        }
    }

    /**
     * Pairs display names with keys from two comma-separated app properties: countriesList holds
     * the keys, and countries_<language_code> holds the names in the same order. For example,
     * countriesList "A,B" with countries_en "Alpha,Beta" gives the prompt, then (Alpha, A) and
     * (Beta, B). A missing or blank property, or lists of different lengths, throw an Exception
     * instead of returning a partial model.
     */
    private com.codename1.l.e.g buildCountryItems(MapStore appConfig, 
            Hashtable cache) throws Exception {

        String countriesList = (String) appConfig.get("countriesList");
        if (countriesList == null || countriesList.trim().length() == 0) {
            throw new Exception("property countriesList not given");
        }
        String[] keys = StringUtil.splitTokens(countriesList, ",");

        String countriesKey = "countries_" + requestString("language_code", cache);
        String countryNames = (String) appConfig.get(countriesKey);
        if (countryNames == null || countryNames.trim().length() == 0) {
            throw new Exception("property " + countriesKey + " not given");
        }
        String[] values = StringUtil.splitTokens(countryNames, ",");
        if (values.length != keys.length) {
            throw new Exception("countriesList and " + countriesKey + " have different count");
        }
        
        com.codename1.l.e.d model = new com.codename1.l.e.d<SerialPair>();
        // The prompt goes in first, which is why updateCountryCombo starts matching at 1.
        model.a(requestString("selectCountry", cache));
        for (int i = 0; i < values.length; i++) {
            model.a(new SerialPair(values[i], keys[i]));
        }

        return model;
    }

    @Override
    protected boolean showRegisterForm() {
        showForm("registerForm");
        return true;
    }

    /**
     * Builds the language combo from X-Parking-Languages-Translation-Map. Entries are split on ';'
     * and each entry on ':'; the part at index 1 is the language code, labelled with the
     * inLanguage_<code> translation. For an entry "x:en" the code is "en", so every entry needs a
     * part after ':'.
     */
    private void populateLanguageCombo(h_2 combo,
                                       Hashtable cache) {
        String[] languageNames = StringUtil.splitTokens(MobileApp.getProperty("X-Parking-Languages-Translation-Map"), ";");
        com.codename1.l.e.d model = new com.codename1.l.e.d();
        String defaultLanguage = requestString("language_code", cache);
        // Stays -1 when no entry matches the current language_code, and then no position is passed
        // to the model; if a code is listed twice, the later entry's position wins.
        int index = -1;
        for (int i = 0; i < languageNames.length; i++) {
            String languageCode = StringUtil.splitTokens(languageNames[i], ":")[1];
            model.a(new LanguageItem(languageCode, requestString("inLanguage_" + languageCode, cache)));
            if (languageCode.equals(defaultLanguage)) {
                index = i;
            }
        }

        if (index >= 0) {
            model.c(index);
        }
        combo.a(model);

        PickerDialogs.setComboDialogKeys(combo, 
                                         "hint_registerForm_languageCombo",
                                         cache, this);
   
    }

    @Override
    protected boolean showTermsForm() {
        // The terms open as an external URL from X-Parking-TC-URL, not as a form, so no form is
        // passed.
        openUrl(MobileApp.getProperty("X-Parking-TC-URL"), (com.codename1.l.r) null);
        return true;
    }

    // A valid PIN is 4 to 10 digits.
    private boolean isInvalidPin(String phoneNumber) {

        // Returns true for invalid input: "123" fails here on length, "12a4" fails in the loop at
        // 'a', and "0000" passes both checks. A null argument throws NullPointerException.
        if (phoneNumber.length() < 4 || phoneNumber.length() > 10) {
            return true;
        }

        for (int i = 0; i < phoneNumber.length(); i++) {
            char c = phoneNumber.charAt(i);
            // Only ASCII '0' to '9' count; other Unicode digits are rejected.
            if (c < '0' || c > '9') {
                return true;
            }
        }

        return false;
    }

    /**
     * Fills every text on a form from the translation table. It looks up each element by name and
     * skips any the form lacks, so the same routine serves forms that share only some elements.
     */
    private void localizeForm(com.codename1.l.r form,
            Hashtable cache) {

        // texts and translationKeys are parallel arrays: the element at position i gets the
        // translation at the same i, so both must keep the same order and length. The loop is
        // bounded by texts, so a shorter translationKeys throws ArrayIndexOutOfBoundsException.
        // Keys repeat where a label and its field decorator share wording.
        String[] texts = new String[] { 
                                      "phoneNumberNoticeLabel",
                                      "surnameLabel",
                                      "emailLabel", 
                                      "phoneNoLabel",
                                      "pinLabel",
                                      "companyNameLabel",
                                      "nameLabel",
                                      "languageLabel", 
                                      "upperTitleLeftLabel",
                                      "upperTitleRightLabel",
                                      "emailFieldDecorator",
                                      "phoneFieldDecorator",
                                      "pinFieldDecorator",
                                      "companyNameFieldDecorator",
                                      "nameFieldDecorator",
                                      "surnameFieldDecorator"
                                       };

        String[] translationKeys = new String[] 
            { 
              "registerPhoneNumberNotice",
              "registerSurnameLabel",
              "registerEmailLabel", 
              "registerPhoneNoLabel", 
              "registerPINLabel",
              "registerCompanyNameLabel",
              "registerNameLabel",
              "languageLabel",
              "ekoAccountDataTitle1", 
              "ekoAccountDataTitle2",
              "registerEmailLabel",
              "registerPhoneNoLabel", 
              "registerPINLabel",
              "registerCompanyNameLabel",
              "registerNameLabel",
              "registerSurnameLabel"
            };

        for (int i = 0; i < texts.length; i++) {
            com.codename1.l.v label = this.formManager.findLabelOnForm(texts[i], form);
            if (label != null) {
                label.b(requestString(
                        translationKeys[i], cache));
            }
        }

        // Only the first title depends on isOffline; the email title always uses
        // registerEmailTitle.
        setFormTitles(form, this.formManager.getFormText("formTitle", form),
                requestString(!isOffline ? "registerPhoneAndPINTitle" : "registerPINTitle", cache), 
                this.formManager.getFormText("registerEmailTitle", form),
                requestString("registerEmailTitle", cache));

        com.codename1.l.d_2 button = this.formManager.findButtonOnForm(
                    "oneContinueButton", form);
        if (button != null) {
            button.b(requestString(
                    "registerContinueCommand", cache));
        }

        button = this.formManager.findButtonOnForm("backButton", form);
        if (button != null) {
            button.b(requestString(
                    "registerFormBackCommand", cache));
        }

        button = this.formManager.findButtonOnForm("continueButton", form);
        if (button != null) {
            button.b(requestString(
                    "registerContinueCommand", cache));
        }

        button = this.formManager.findButtonOnForm("termsButton", form);
        if (button != null) {
            button.b(requestString(
                    "termsConditionsCommand", cache));
        }

        // The language combo model is rebuilt on every localization, so its chosen entry follows
        // the current language_code whenever that code is listed.
        h_2 languageCombo = this.formManager.findComboOnForm("languageCombo", form);
        if (languageCombo != null) {
            populateLanguageCombo(languageCombo, cache);
        }

        com.codename1.l.g_2 agreeCheckbox = this.formManager.findCheckboxOnForm("agreeCheckbox", form);
        if (agreeCheckbox != null) {  
            agreeCheckbox.b(requestString(
                    "registerAgreeCheckbox", cache));
        }

        agreeCheckbox = this.formManager.findCheckboxOnForm("rememberCheckbox", form);
        if (agreeCheckbox != null) {
            agreeCheckbox.b(requestString(
                    "registerRememberCheckbox", cache));
        }

        agreeCheckbox = this.formManager.findCheckboxOnForm("emailInvoicesCheckbox", form);
        if (agreeCheckbox != null) {
            agreeCheckbox.b(requestString(
                    "registerEmailInvoices", cache));
        }

        com.codename1.l.aj field = this.formManager.findFieldOnForm("pinField", form);
        if (field != null) {
            field.d(requestString(
                    "registerPINFieldHint", cache));
        }

        com.codename1.l.v l = this.formManager.findLabelOnForm("titleLabel", form);
        if (l != null && l.bw().length() >= 0) {
            l.b(requestString(
                    "ekoRegisterTitle", cache));
        }

        // A second pair of parallel arrays, reusing the same variables, for input field hints; the
        // same order and length rule applies.
        texts = new String[] { 
                                   "phoneField", 
                                   "nameField", 
                                   "surnameField", 
                                   "emailField",
                                   "driverLicenseNumber",
                                   "companyNameField",
                                   "regNoField",
                                   "addressStreetField",
                                   "addressLocalityField",
                                   "addressIndexField"
                                 };

        translationKeys = new String[] { 
                                   "registerPhoneHint", 
                                   "registerNameFieldHint", 
                                   "registerSurnameFieldHint",
                                   "registerEmailFieldHint",
                                   "registerDriverLicenseHint", 
                                   "registerCompanyNameFieldHint",
                                   "registerRegNo",
                                   "registerAddressStreet",
                                   "registerAddressLocality",
                                   "registerAddressIndex"
                                   };

        for (int i = 0; i < texts.length; i++) {
            com.codename1.l.aj etf = this.formManager.findFieldOnForm(texts[i], form);
                if (etf != null) {
                    // For phoneField the hint is set only when PhoneNumbers.refreshCountryList
                    // returns false. Because && short-circuits, that call is never made for other
                    // fields, and they always get their hint.
                    if (!("phoneField".equals(texts[i]) && PhoneNumbers
                            .refreshCountryList(this, etf, cache))) {
                        etf.d(requestString(
                                translationKeys[i], cache));
                }
            }
        }

        h_2 combo = this.formManager.findComboOnForm("countryCombo", form);
        // The country combo is refreshed only when formManager reports it usable;
        // updateCountryCombo keeps its earlier selection.
        if (combo != null && this.formManager.isComboUsable(combo)) {
            updateCountryCombo(combo, cache);
            setComboHints(combo, cache, "hint_registerForm_countryCombo");
        }

        combo = this.formManager.findComboOnForm("emailSelectCombo", form);
        if (combo != null) {
            RegistrationFormHelper.refreshEmailOptions(
                    this, combo, cache);
            setComboHints(combo, cache, "hint_registerForm_emailSelectCombo");
        }

        form.J();
    }

    /**
     * Stores three texts on the combo under fixed names: the dialog text from the given key, plus
     * the shared select and closePickerDialog translations stored as okTextKey and cancelTextKey.
     */
    private void setComboHints(h_2 combo,
            Hashtable defaultTexts,
            String comboDialogTextKey) {

        combo.b("comboDialogKey", requestString(
                comboDialogTextKey, defaultTexts));

        combo.b("okTextKey", requestString("select", 
                defaultTexts));
        combo.b("cancelTextKey",
                requestString("closePickerDialog", defaultTexts));
    }

    @Override
    protected boolean showAdminForm() {
        // Passes adminForm as the origin handed to the next step; the result is ignored because
        // validateForm always returns true.
        validateForm("adminForm");
        return true;
    }

    // Checks the account store form fields required by the web registration mode,
    // then continues the registration flow.
    private boolean validateForm(String origin) {
        // Always returns true. A failed check leaves the method early without starting the
        // background step.
        com.codename1.l.r source = this.formManager
                .getForm("accountStoreForm");

        h_2 languageCombo = this.formManager.findComboOnForm(
                "languageCombo", source);

        // When the chosen language differs from the resolved language_code, the app switches
        // language for accountStoreForm and stops loading; validation then goes on with the same
        // form.
        if (languageCombo != null) {
            Object selectedvalue = languageCombo.H();
            if (selectedvalue instanceof LanguageItem) {
                LanguageItem item = (LanguageItem) selectedvalue;
                if (!item.getLanguageCode().equals(
                        resolve("language_code"))) {
                    changeLanguage("accountStoreForm", item.getLanguageCode(), true);
                    stopLoading();
                }
            }
        }

        // A missing isCorporate value counts as false.
        Boolean corporateValue = (Boolean) source.e("isCorporate");
        boolean isCorporation = corporateValue != null
                && corporateValue;

        String webRegistrationValue = MobileApp.getProperty("X-Parking-Web-Registration");
        boolean isEbsRegistration = "6".equals(webRegistrationValue);
        boolean isWebParkingRegistration = "7".equals(webRegistrationValue);
        // If this flag is false and neither flow below forces it, the field list stays empty and
        // the form moves on with no checks.
        boolean hasFullAdminPermissions = (account.isAccountAdmin);
        
        String formFlow = (String) source.e("formFlow");
        // The addHelp and toCommentEntry flows always get the field checks, whatever the account's
        // flag; the forced value is also what buildFlowCallback receives.
        boolean missingCommentDataAdd = "addHelp".equals(formFlow) || "toCommentEntry".equals(formFlow);
        if (missingCommentDataAdd) {
            hasFullAdminPermissions = true;
        }

        // Field names in the order they are checked; the first failure stops validation, so the
        // order decides which check fails first.
        ObjectList fields = this.session.newList();

        if (hasFullAdminPermissions) {

            // When the property is "6" (isEbsRegistration), corporate forms check company,
            // registration number, name, surname and email; other forms check the email and its
            // repeat.
            if (isEbsRegistration) {
                if (isCorporation) {
                    fields.add("companyNameField");
                    fields.add("regNoField");
                    
                    fields.add("nameField");
                    fields.add("surnameField");
                    
                    fields.add("emailField");
                } else {
                    fields.add("emailField");
                    fields.add("email2Field");
                }
            } else if (isWebParkingRegistration) {
                if (isCorporation) {
                    fields.add("companyNameField");
                    fields.add("regNoField");
                } else {
                    fields.add("nameField");
                    fields.add("surnameField");
                    fields.add("emailField");
                    fields.add("emailField");
                }
            } else {
                // All other property values land here: "3" sets isOwapRegistration, which drops
                // the company check and the usual name checks, and "5" adds driver licence,
                // registration number, address and country checks.
                boolean isOwapRegistration = "3".equals(webRegistrationValue);

                boolean nameFieldsRelated = !isOwapRegistration;
                boolean emailRelated;

                // In the OWAP add flows, name and surname are listed first only if the stored
                // account lacks credentials. nameFieldsRelated is then cleared so they are not
                // listed again below, and the email checks depend on isBlankDetail.
                if (isOwapRegistration && missingCommentDataAdd) {

                    UserAccount account = getAccountStore();

                    if (getMenuHelper()
                            .isMissingCredentials(account)) {
                        fields.add("nameField");
                        fields.add("surnameField");
                        nameFieldsRelated = false;
                    }

                    emailRelated = getMenuHelper().isBlankDetail(
                            account);
                } else {
                    emailRelated = true;
                }

                boolean companyNameRelated = isCorporation
                        && !isOwapRegistration;

                boolean regNoRelated = isCorporation
                        && ("5".equals(webRegistrationValue) ||
                            "6".equals(webRegistrationValue));

                boolean addressRelated = isCorporation
                        && ("5".equals(webRegistrationValue));
                
                boolean driverLicenseRelated = "5".equals(webRegistrationValue);

                if (emailRelated) {
                    fields.add("emailField");
                    fields.add("email2Field");
                }

                if (driverLicenseRelated) {
                    fields.add("driverLicenseNumber");
                }

                // The company name is listed only if it already fails here, so validateCompanyName
                // runs twice: once to decide, then again in the loop.
                if (companyNameRelated && !validateCompanyName(
                        "companyNameField", source)) {
                    fields.add("companyNameField");
                }

                if (nameFieldsRelated) {
                    fields.add("nameField");
                }

                if (nameFieldsRelated) {
                    fields.add("surnameField");
                }

                if (regNoRelated) {
                    fields.add("regNoField");
                }

                // Example: a corporate form with value "5" lists emailField, email2Field,
                // driverLicenseNumber, companyNameField if invalid, nameField, surnameField,
                // regNoField, the three address fields and countryCombo.
                if (addressRelated) {
                    fields.add("addressStreetField");
                }

                if (addressRelated) {
                    fields.add("addressLocalityField");
                }

                if (addressRelated) {
                    fields.add("addressIndexField");
                }

                if (addressRelated) {
                    fields.add("countryCombo");
                }
            }
        }

        for (int i = 0; i < fields.size(); i++) {
            String point = (String) fields.get(i);
            // Every branch that lists email2Field lists emailField just before it, so the email is
            // checked for content before checkEmailMatch compares the repeat with it.
            if (point.equals("emailField")) {
                if (!validateEmailNotEmpty(point, source)) {
                    return true;
                }
            }

            if (point.equals("email2Field")) {
                if (!checkEmailMatch(point, "emailField",
                        source)) {
                    return true;
                }
            }

            if (point.equals("driverLicenseNumber")) {
                if (!validateDriverLicense(point, source)) {
                    return true;
                }
            }

            if (point.equals("companyNameField")) {
                if (!validateCompanyName(point, source)) {
                    return true;
                }
            }

            if (point.equals("nameField")) {
                if (!isNameValid(point, source)) {
                    return true;
                }
            }

            if (point.equals("surnameField")) {
                if (!isSurnameValid(point, source)) {
                    return true;
                }
            }

            if (point.equals("regNoField")) {
                if (!RegistrationFormHelper.validateRegNoField(
                        this.formManager, this, point, source)) {
                    return true;
                }
            }

            if (point.equals("addressStreetField")) {
                if (!RegistrationFormHelper.validateAddressStreetField(
                        this.formManager, this, point, source)) {
                    return true;
                }
            }

            if (point.equals("addressLocalityField")) {
                if (!RegistrationFormHelper.validateAddressLocalityField(
                        this.formManager, this, point, source)) {
                    return true;
                }
            }

            if (point.equals("addressIndexField")) {
                if (!RegistrationFormHelper.validateAddressIndexField(
                        this.formManager, this, point, source)) {
                    return true;
                }
            }

            if (point.equals("countryCombo")) {
                if (!RegistrationFormHelper.validateCountrySelected(
                        this.formManager, this, point, source)) {
                    return true;
                }
            }
        }

        // Reached only when every listed field passed; the next step runs in the background with
        // the form, the effective permission flag and the origin.
        startBackgroundTask(buildFlowCallback(source,
                hasFullAdminPermissions, origin));

        return true;
    }
}
