/*
 * Saves the registration wizard's form state into a SettingsStore, restores it later, resets the
 * wizard forms, builds the email choice list and checks single fields. collectFormParams takes a
 * snapshot of text fields, checkboxes, combos and flags kept on the forms. buildClientCardRequest
 * adds client card keys on top of that snapshot for type "5". handleRegisterFormSubmit reads a
 * snapshot back: it first calls resetRegisterForm and then applyFormParams, or
 * restoreClientCardState for client card snapshots. The settings keys written on save must match
 * the keys read on restore, and the shared name lists keep the text field and checkbox keys in
 * step.
 */
package com.parking.app;

import com.b.permit.response.LanguageItem;
import com.app.payment.PhoneNumbers;
import com.parking.app.payment.cars.CarModelCatalog;
import com.selvevia.car.CarRegistrationFlow;
import com.codename1.l.ac;
import com.codename1.l.aj;
import com.codename1.l.e.d;
import com.codename1.l.e.g;
import com.codename1.l.g_2;
import com.codename1.l.h_2;
import com.codename1.l.k;
import com.codename1.l.r;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.SerialPair;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.cache.SettingsStore;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.collections.ObjectList;
import ee.brivono.framework.mobile.collections.Storage;
import ee.brivono.framework.mobile.menu.UiUtils;

import java.util.Hashtable;

/**
 * Has only static methods. All state lives on forms fetched by name from MobileApp and in the
 * controller, so the order of calls (reset before apply) decides which values win.
 */
public class RegistrationFormHelper {

    /** User info (name, email, address, etc.) */
    public static String[] getTextFieldNames() {
        // Each name is both a field name on registerForm and its settings key, and
        // collectFormParams, applyFormParams and resetRegisterForm all walk this list. A new array
        // is returned on every call, so a caller that changes it does not affect the others.
        return new String[]{
            "pinField", "nameField", "surnameField", "emailField", "email2Field",
            "companyNameField", "driverLicenseNumber", "regNoField",
            "addressStreetField", "addressLocalityField", "addressIndexField"
        };
    }

    /** Checkbox names (remember, agree, email invoices) */
    public static String[] getCheckboxNames() {
        // Collect and apply walk this list, but resetRegisterForm sets each of these three boxes
        // by hand to its own default.
        return new String[]{"rememberCheckbox", "agreeCheckbox", "emailInvoicesCheckbox"};
    }

    /** True for registration type "4". */
    public static boolean isWebRegistrationMode(String registrationType) {
        // Putting the constant first makes a null type return false instead of throwing.
        return "4".equals(registrationType);
    }

    /** Navigate to the card type chooser wizard step. */
    public static void openCardTypeChooser(final ParkingController controller) {
        controller.runOnFormThread(new Runnable() {
            @Override
            public void run() {
                controller.showForm("registerClientCardTypeChooseForm");
            }
        });
    }

    public static boolean isLoggedIn() {
        // Login is judged only by whether ParkingConfig.languageMapProperty is set, not by the
        // controller's account ID.
        return ParkingConfig.languageMapProperty != null;
    }

    /**
     * Runs the controller's registration callback for the selected subscription.
     * For type "5" it also passes whether a card number was entered.
     */
    public static void updateSubscriptionSelection(MobileApp app, ParkingController controller, String registrationType) {
        // A null selection is not rejected; it is passed on to createRegistrationCallback as it
        // is.
        String selectedType = (String) app.getForm("registerForm").e("selectedSubscription");
        boolean cardPresent = false;
        if ("5".equals(registrationType)) {
            String cardNumber = (String) app.getForm("registerSubscriptionSelectForm").e("cardNumber");
            // Only a null or zero-length number counts as absent here, so " " counts as a card.
            // buildClientCardRequest trims first and treats it as absent.
            cardPresent = cardNumber != null && cardNumber.length() > 0;
        }
        // The callback is built first and then handed to runTask. Any type other than "5" always
        // passes false for the card.
        controller.runTask(controller.createRegistrationCallback(registrationType, selectedType, cardPresent));
    }

    /** True if the form is flagged as updating a just-registered account. */
    public static boolean isJustRegisteredUpdate(r form) {
        Boolean justRegistered = (Boolean) form.e("isUpdatingJustRegisteredAccount");
        // Guarding null before unboxing makes a missing flag read as false instead of throwing.
        return justRegistered != null && justRegistered;
    }

    /**
     * Builds the saved state for the client card flow (registration type "5"),
     * or returns null when it does not apply.
     */
    public static SettingsStore buildClientCardRequest(
            String mode, final MobileApp app, final ParkingController controller,
            r form, Storage storage) {

        // mode must not be null, because equals is called on it. Any mode other than "5" gives
        // null and writes nothing.
        if (!mode.equals("5")) return null;

        String clientsNo = controller.getPhoneNumber();
        String clientsAuthToken = controller.getAccountId();
        // Both the phone number and the account ID are needed, because they are stored as
        // savedPhoneNumber and savedAuthToken for the later restore.
        if (clientsNo == null || clientsAuthToken == null) return null;

        // Skip when a subscription package or class ID has already been chosen
        r regForm = app.findForm("registerForm", false);
        // Either form may not exist yet, and then its check is skipped. A package or class ID
        // already chosen means there is no client card state worth saving.
        if (regForm != null) {
            Boolean didSelect = (Boolean) regForm.e("didSelectSubscriptionPackage");
            if (didSelect != null && didSelect.booleanValue()) return null;
        }
        r subsForm = app.findForm("registerSubscriptionSelectForm", false);
        if (subsForm != null) {
            Boolean classIDStored = (Boolean) subsForm.e("classIDStored");
            if (classIDStored != null && classIDStored.booleanValue()) return null;
        }

        // The current form's name decides both where the card number is read from and which form
        // the saved flow resumes on.
        String formName = form.bf();
        boolean isCardEntry = "registerClientCardEntryForm".equals(formName);

        String cardNumber = null;
        if (isCardEntry) {
            aj cardNumberField = app.findTextField("cardNumberField", form);
            // On the card entry form the number comes straight from its text field. Elsewhere it
            // comes from the value stored on the subscription select form, if that form exists.
            cardNumber = cardNumberField.v();
        } else if (subsForm != null) {
            cardNumber = (String) subsForm.e("cardNumber");
        }

        // A whitespace-only number becomes null, so it does not steer nextFormName toward the
        // subscription form. For example, "  " leads to the card type chooser when the user is on
        // registerForm.
        if (cardNumber != null && cardNumber.trim().length() == 0) cardNumber = null;

        // The base snapshot is taken under the current form name. The keys below then overwrite
        // formName, savedAuthToken and savedPhoneNumber with client card values.
        SettingsStore settings = collectFormParams(app, controller, storage, formName);
        // Example: on registerForm with no card number this gives
        // registerClientCardTypeChooseForm. With a card number, or when already on
        // registerSubscriptionSelectForm, it gives registerSubscriptionSelectForm. The card entry
        // form resumes on itself.
        String nextFormName = isCardEntry ? "registerClientCardEntryForm"
            : (cardNumber != null || "registerSubscriptionSelectForm".equals(formName))
            ? "registerSubscriptionSelectForm" : "registerClientCardTypeChooseForm";
        // handleRegisterFormSubmit checks this flag to send the snapshot to restoreClientCardState
        // instead of the normal restore.
        settings.setBoolean("clientCardMode", true);
        settings.setString("formName", nextFormName);
        settings.setString("savedAuthToken", clientsAuthToken);
        settings.setString("savedPhoneNumber", clientsNo);
        // An absent number is stored as "", and restoreClientCardState turns "" back into null.
        settings.setString("cardNumber", cardNumber != null ? cardNumber : "");
        // The account type comes from registerForm's selected subscription, and getForm is used
        // even though the checks above allowed that form to be missing.
        settings.setString("selAccountType", (String) app.getForm("registerForm").e("selectedSubscription"));
        return settings;
    }

    /** If loaded settings represent a client card flow, restores it. Returns true if handled. */
    private static boolean restoreClientCardState(
            SettingsStore settings, MobileApp app, ParkingController controller, CarModelCatalog storedCardsVector) {
        // The general restore runs first, so the fields are filled even when the checks below make
        // this method return false.
        applyFormParams(app, controller, settings, storedCardsVector);

        String savedAuthToken = settings.getString("savedAuthToken");
        String savedPhoneNumber = settings.getString("savedPhoneNumber");
        String savedCardNumber = settings.getString("cardNumber");
        // Undoes the "" encoding that buildClientCardRequest used for a missing card number.
        if (savedCardNumber != null && savedCardNumber.length() == 0) savedCardNumber = null;
        String selAccountType = settings.getString("selAccountType");
        String formName = settings.getString("formName");

        // A false return here leaves the forms only partly restored, because applyFormParams has
        // already run.
        if (savedAuthToken == null || savedPhoneNumber == null || formName == null
            || selAccountType == null) return false;
        // Only the three form names that buildClientCardRequest can produce are accepted; any
        // other name returns false.
        if (!"registerClientCardTypeChooseForm".equals(formName)
            && !"registerSubscriptionSelectForm".equals(formName)
            && !"registerClientCardEntryForm".equals(formName)) return false;

        r destForm = app.getForm("registerSubscriptionSelectForm");
        // The card number may be null here, while the text field below gets "" instead.
        destForm.b("cardNumber", savedCardNumber);
        destForm.b("selAccountType", selAccountType);

        aj cardField = app.findTextField("cardNumberField",
            app.getForm("registerClientCardEntryForm"));
        cardField.b(savedCardNumber != null ? savedCardNumber : "");

        r cardTypeChooseForm = app.getForm("registerClientCardTypeChooseForm");
        // Marks the chooser so its back step can return to login in the restored flow.
        cardTypeChooseForm.b("goBackToLogin", Boolean.TRUE);

        r registerForm = app.getForm("registerForm");
        registerForm.b("selectedSubscription", selAccountType);
        // Step 2 is set every time and replaces whatever step applyFormParams restored.
        registerForm.b("processedRegistrationStep", new Integer(2));

        // applyFormParams has already restored the session from the same settings, so this repeats
        // the same account ID and phone binding.
        restoreSavedSession(app, controller, settings);
        return true;
    }

    /** Whether stored HSLs exist for the selected subscription. */
    public static boolean hasStoredHsls(MobileApp app, MapStore storedHSLs) {
        String selectedSubscription = (String) app.getForm("registerForm").e("selectedSubscription");
        // The key is the subscription plus "_HSLs"; for example, subscription "A" is looked up as
        // "A_HSLs". A null subscription or map gives false.
        return selectedSubscription != null && storedHSLs != null
            && storedHSLs.get(selectedSubscription + "_HSLs") != null;
    }

    /**
     * Writes the form name first, so the snapshot records it even when registerForm does not
     * exist. Every other key is written only for a field or flag that is present, so
     * applyFormParams leaves missing ones as resetRegisterForm set them.
     */
    public static SettingsStore collectFormParams(MobileApp app, ParkingController controller,
            Storage storage, String formName) {
        SettingsStore settings = new SettingsStore(storage);
        settings.setString("formName", formName);

        r form = app.findForm("registerForm", false);
        if (form != null) {
            // Car state follows the controller's registration type, while the block at the end of
            // this method follows the property instead.
            if (isWebRegistrationMode(controller.getRegistrationType())) {
                CarRegistrationFlow.saveCarState(app, form, settings);
            }

            String[] textFieldNames = getTextFieldNames();
            for (int i = 0; i < textFieldNames.length; i++) {
                aj textField = app.findTextField(textFieldNames[i], form);
                // A missing field leaves its key out, so on restore that field stays empty.
                if (textField != null) {
                    String value = textField.v();
                    settings.setString(textFieldNames[i], value);
                }
            }

            aj phoneField = app.findTextField("phoneField", form);
            if (phoneField != null) {
                // The phone is saved in finalized form, with the country code kept apart so
                // applyFormParams can apply it after binding the number.
                settings.setString("phoneField", PhoneNumbers.finalizePhone(phoneField, controller));
                settings.setString("phoneFieldCountryCode", PhoneNumbers.getSelectedCountryCode(phoneField));
            }

            String[] checkboxNames = getCheckboxNames();
            for (int i = 0; i < checkboxNames.length; i++) {
                g_2 checkBox = app.findCheckBox(checkboxNames[i], form);
                if (checkBox != null) {
                    settings.setBoolean(checkboxNames[i], checkBox.G());
                }
            }

            h_2 emailSelectCombo = app.findComboBox("emailSelectCombo", form);
            if (emailSelectCombo != null) {
                Object selectedItem = emailSelectCombo.H();
                // Only pairs give a value: an email, or "OTHER" for the last entry. The prompt at
                // the top of the list is not a pair, so choosing it saves null.
                if (selectedItem instanceof SerialPair) {
                    SerialPair sp = (SerialPair) selectedItem;
                    settings.setString("emailSelectCombo", sp.getSecond());
                } else {
                    settings.setString("emailSelectCombo", (String) null);
                }
            }

            h_2 languageCombo = app.findComboBox("languageCombo", form);
            if (languageCombo != null) {
                Object selectedItem = languageCombo.H();
                // The language code is saved, not the displayed item. Any item that is not a
                // LanguageItem saves null.
                String code = (selectedItem instanceof LanguageItem)
                    ? ((LanguageItem) selectedItem).getCode() : null;
                settings.setString("languageCombo", code);
            }

            h_2 countryCombo = app.findComboBox("countryCombo", form);
            if (countryCombo != null) {
                Object selectedItem = countryCombo.H();
                // The country is saved as the second value of the pair, which applyFormParams
                // hands back as preselectedVal.
                String country = (selectedItem instanceof SerialPair)
                    ? ((SerialPair) selectedItem).getSecond() : null;
                settings.setString("countryCombo", country);
            }

            // These wizard flags are copied only when set. Booleans stay booleans, but the step is
            // stored as a string and parsed back on restore.
            String openedFromBack = (String) form.e("openedFromBackCommand");
            if (openedFromBack != null) {
                settings.setString("openedFromBackCommand", openedFromBack);
            }

            String selectedSubscription = (String) form.e("selectedSubscription");
            if (selectedSubscription != null) {
                settings.setString("selectedSubscription", selectedSubscription);
            }

            String selectedPreStoredSubscription = (String) form.e("selectedPreStoredSubscription");
            if (selectedPreStoredSubscription != null) {
                settings.setString("selectedPreStoredSubscription", selectedPreStoredSubscription);
            }

            Boolean selSubsIsCorp = (Boolean) form.e("selSubsIsCorp");
            if (selSubsIsCorp != null) {
                settings.setBoolean("selSubsIsCorp", selSubsIsCorp.booleanValue());
            }

            Boolean subsSelectedAsAccountType = (Boolean) form.e("subsSelectedAsAccountType");
            if (subsSelectedAsAccountType != null) {
                settings.setBoolean("subsSelectedAsAccountType", subsSelectedAsAccountType.booleanValue());
            }

            Boolean didSelectSubscriptionPackage = (Boolean) form.e("didSelectSubscriptionPackage");
            if (didSelectSubscriptionPackage != null) {
                settings.setBoolean("didSelectSubscriptionPackage", didSelectSubscriptionPackage.booleanValue());
            }

            Integer processedRegistrationStep = (Integer) form.e("processedRegistrationStep");
            if (processedRegistrationStep != null) {
                settings.setString("processedRegistrationStep", processedRegistrationStep.toString());
            }

            Boolean anonRegistration = (Boolean) form.e("anonRegistration");
            if (anonRegistration != null) {
                settings.setBoolean("anonRegistration", anonRegistration.booleanValue());
            }

            // Saved only when an account ID exists. settingsForm must contain phoneNoField,
            // because that field is read without a null check.
            String clientToken = controller.getAccountId();
            if (clientToken != null) {
                r settingsForm = app.getForm("settingsForm");
                settings.setString("savedAuthToken", clientToken);
                aj phoneNoField = app.findTextField("phoneNoField", settingsForm);
                settings.setString("savedPhoneNumber", phoneNoField.v());
            }
        }

        // This block runs even when registerForm is absent. It can replace the
        // selectedSubscription written above with the type of the first checked button.
        if ("4".equals(MobileApp.getProperty("X-Parking-Web-Registration"))) {
            r accountTypeForm = app.findForm("registerAccountTypeSelectForm", false);
            if (accountTypeForm != null) {
                // The account type is the "type" value of the first checkable button in the panel,
                // as found by UiUtils.findFirstCheckable. If no button is found, nothing is saved.
                ac accountTypeButton = UiUtils.findFirstCheckable(
                    app.findContainer("buttonsPanel", accountTypeForm));
                if (accountTypeButton != null) {
                    String accountType = (String) accountTypeButton.e("type");
                    settings.setString("selectedAccount", accountType);
                }
            }

            r subsForm = app.findForm("registerSubscriptionSelectForm", false);
            if (subsForm != null) {
                // Read from the subscription form itself, which buildClientCardRequest and
                // restoreClientCardState also use for selAccountType.
                String selAccountType = (String) subsForm.e("selAccountType");
                if (selAccountType != null) {
                    settings.setString("selAccountType", selAccountType);
                }

                ac subsButton = UiUtils.findFirstCheckable(
                    app.findContainer("buttonsPanel", subsForm));
                if (subsButton != null) {
                    String subsType = (String) subsButton.e("type");
                    settings.setString("selectedSubscription", subsType);
                }
            }
        }

        return settings;
    }

    /**
     * Reset the register form to its initial state.
     */
    public static void resetRegisterForm(MobileApp app, ParkingController controller,
            String registrationType, boolean keepLoggedIn) {
        // Returns registerForm and the client card forms to their starting values, applying only
        // the resets whose forms and fields exist. handleRegisterFormSubmit calls this before
        // restoring a snapshot, so keys missing from the snapshot fall back to these defaults.
        r form = app.findForm("registerForm", false);
        if (form != null) {
            // The EV car values are cleared along with the text fields so a new registration does
            // not carry over the previous car.
            form.b("EVCarOutlet", (Object) null);
            form.b("EVCarID", (Object) null);
            form.b("EVCarIsAutoCharged", (Object) null);

            String[] textFieldNames = getTextFieldNames();
            for (int i = 0; i < textFieldNames.length; i++) {
                aj textField = app.findTextField(textFieldNames[i], form);
                if (textField != null) {
                    textField.b("");
                }
            }

            g_2 rememberCheckbox = app.findCheckBox("rememberCheckbox", form);
            if (rememberCheckbox != null) {
                // Remember starts checked, while agree and email invoices start unchecked.
                rememberCheckbox.d(true);
            }

            g_2 saveDetailsCheckbox = app.findCheckBox("agreeCheckbox", form);
            if (saveDetailsCheckbox != null) {
                saveDetailsCheckbox.d(false);
            }

            g_2 emailCheckbox = app.findCheckBox("emailInvoicesCheckbox", form);
            if (emailCheckbox != null) {
                emailCheckbox.d(false);
            }

            form.b("userEnteredPhoneNo", (Object) null);
            form.b("registeredFullPhoneNo", (Object) null);
            // Clearing the step means a later restore with no saved step leaves it null.
            form.b("processedRegistrationStep", (Object) null);
        }

        r registerForm = app.getForm("registerForm");
        // From here on getForm is used, so registerForm is fetched even when the lookup above
        // found nothing.
        registerForm.b("anonRegistration", keepLoggedIn ? Boolean.TRUE : Boolean.FALSE);

        String defaultPhone = controller.translate("defaultPhoneNumberPrefix");
        String detectedPhone;
        // The device line number is tried only when the property is "1". An exception, null or
        // blank result falls back to the translated default prefix.
        if ("1".equals(MobileApp.getProperty("X-Parking-Register-Detect-PhoneNo"))) {
            try {
                detectedPhone = (String) ConnectionManager.openConnection("now-ui:getDeviceLineNumber?")
                    .run2(StringUtil.cacheGet("appClassInstance"));
                if (detectedPhone == null) detectedPhone = null;
            } catch (Exception ex) {
                ex.printStackTrace();
                detectedPhone = null;
            }
            if (detectedPhone == null || detectedPhone.trim().length() <= 0) {
                detectedPhone = defaultPhone;
            }
        } else {
            detectedPhone = defaultPhone;
        }

        aj phoneField = app.findTextField("phoneField", registerForm);
        if (phoneField != null) {
            // The default country is applied before the phone is bound, so the detected or default
            // number is shown against that country.
            PhoneNumbers.applyDefaultCountry(phoneField, controller);
        }
        PhoneNumbers.bindPhoneWithCursor("phoneField", registerForm, app, detectedPhone, true, controller);

        h_2 emailSelectCombo = app.findComboBox("emailSelectCombo", registerForm);
        if (emailSelectCombo != null) {
            aj emailField = app.findTextField("emailField", registerForm);
            aj email2Field = app.findTextField("email2Field", registerForm);
            k emailSelectContainer = app.findContainer("emailSelectContainer", registerForm);

            // Whenever the email combo exists, both email fields go through configurePinField and
            // the combo is hidden, with its container too when there is one.
            controller.configurePinField(emailField);
            controller.configurePinField(email2Field);

            if (emailSelectContainer != null) {
                controller.hideComponent(emailSelectCombo);
                controller.hideComponent(emailSelectContainer);
            } else {
                controller.hideComponent(emailSelectCombo);
            }
        }

        h_2 countryCombo = app.findComboBox("countryCombo", registerForm);
        if (countryCombo != null && countryCombo.I().a() > 0) {
            countryCombo.a(0);
        }

        if (!keepLoggedIn) {
            // With keepLoggedIn true the controller's registration state is kept, and
            // anonRegistration above is set to TRUE.
            controller.resetRegistrationState();
        }

        // Type "4" also touches the buttons panels of both selection forms. These are the same
        // panels whose first checked button collectFormParams reads and to which applyFormParams
        // adds buttons.
        if ("4".equals(registrationType)) {
            r subscriptionForm = app.getForm("registerSubscriptionSelectForm");
            k subsButtonsPanel = app.findContainer("buttonsPanel", subscriptionForm);
            subsButtonsPanel.I();

            r accountTypeForm = app.getForm("registerAccountTypeSelectForm");
            k accountButtonsPanel = app.findContainer("buttonsPanel", accountTypeForm);
            accountButtonsPanel.I();
        }

        // Passing false clears the selected and pre-stored subscriptions, sets every flag to FALSE
        // and writes openedFromBackCommand as "0".
        setRegisterFormState(app, false, null, false, false, null, false);

        // Reset client card forms
        if ("5".equals(registrationType)) {
            // Clearing cardNumber and classIDStored here means a later buildClientCardRequest no
            // longer returns early because of a class ID left over from an earlier run.
            r cardEntryForm = app.findForm("registerClientCardEntryForm", false);
            if (cardEntryForm != null) {
                aj cardNumberField = app.findTextField("cardNumberField", cardEntryForm);
                cardNumberField.b("");
            }
            r subsForm = app.findForm("registerSubscriptionSelectForm", false);
            if (subsForm != null) {
                subsForm.b("cardNumber", (Object) null);
                subsForm.b("classIDStored", (Object) null);
            }
            r cardTypeChooseForm = app.findForm("registerClientCardTypeChooseForm", false);
            if (cardTypeChooseForm != null) {
                cardTypeChooseForm.b("goBackToLogin", (Object) null);
            }
        }
    }

    /**
     * Builds the list model of email options for the emailSelectCombo.
     */
    public static d buildEmailOptions(ParkingController controller, ObjectList emails) {
        // The list starts with a translated prompt that is a plain String, then one pair per email
        // with the email as both label and value, then an "OTHER" pair. For example, two emails
        // give four entries. refreshEmailOptions and applyFormParams depend on this order.
        d options = new d();
        options.a(controller.translate("selectYourEmail"));
        if (emails != null) {
            for (int i = 0; i < emails.size(); i++) {
                // Every element of emails must be a String, or the cast throws.
                String overlayEmail = (String) emails.get(i);
                SerialPair emailPair = new SerialPair(overlayEmail, overlayEmail);
                options.a(emailPair);
            }
        }
        SerialPair enterEmailPair = new SerialPair(
            controller.translate("registerEnterOtherEmail"), "OTHER");
        options.a(enterEmailPair);
        return options;
    }

    /**
     * Refresh the email option labels for the given language map.
     */
    public static void refreshEmailOptions(ParkingController controller,
                                    h_2 emailSelectCombo, Hashtable languageMap) {
        d options = (d) emailSelectCombo.I();
        // With only one entry there is no separate last entry to relabel. For a list of four,
        // index 0 and index 3 are replaced and the emails in between are kept.
        if (options.a() > 1) {
            String topLabel = controller.requestString("selectYourEmail", languageMap);
            options.a(0, topLabel);

            String bottomLabel = controller.requestString("registerEnterOtherEmail", languageMap);
            SerialPair enterEmailPair = new SerialPair(bottomLabel, "OTHER");
            // A new "OTHER" pair is built instead of relabelling the old one, so the value stays
            // "OTHER" in every language.
            options.a(options.a() - 1, enterEmailPair);
        }
    }

    /**
     * Puts a snapshot from collectFormParams back into registerForm, which is fetched with getForm
     * and so is always present. Only keys found in the settings overwrite the form, so it should
     * run after resetRegisterForm.
     */
    public static void applyFormParams(MobileApp app, ParkingController controller,
            SettingsStore settings, CarModelCatalog storedCardsVector) {
        r form = app.getForm("registerForm");

        // Car state is restored only in type "4", matching the condition collectFormParams used
        // when saving it.
        if (isWebRegistrationMode(controller.getRegistrationType())) {
            CarRegistrationFlow.restoreCarState(controller, app, form, settings, storedCardsVector);
        }

        String[] textFieldNames = getTextFieldNames();
        for (int i = 0; i < textFieldNames.length; i++) {
            aj textField = app.findTextField(textFieldNames[i], form);
            if (textField != null) {
                String value = settings.getString(textFieldNames[i]);
                // A missing key leaves the field as it was, usually empty after a reset.
                if (value != null) {
                    textField.b(value);
                }
            }
        }

        aj phoneField = app.findTextField("phoneField", form);
        if (phoneField != null) {
            // The country combo is bound before the number. The saved country code is applied last
            // and is passed on even when it is null.
            PhoneNumbers.bindCountryCombo("phoneField", form, app, controller);
            String storedPhone = settings.getString("phoneField");
            if (storedPhone != null) {
                PhoneNumbers.bindPhoneWithCursor("phoneField", form, app, storedPhone, true, controller);
            }
            String storedCountryCode = settings.getString("phoneFieldCountryCode");
            PhoneNumbers.applyCountryCode(phoneField, storedCountryCode);
        }

        String[] checkboxNames = getCheckboxNames();
        for (int i = 0; i < checkboxNames.length; i++) {
            g_2 checkBox = app.findCheckBox(checkboxNames[i], form);
            if (checkBox != null) {
                Boolean value = settings.getBoolean(checkboxNames[i]);
                if (value != null) {
                    checkBox.d(value.booleanValue());
                }
            }
        }

        h_2 languageCombo = app.findComboBox("languageCombo", form);
        if (languageCombo != null) {
            String languageCode = settings.getString("languageCombo");
            if (languageCode != null) {
                // The language is not selected here; its code is only stored as presetLanguage on
                // the combo.
                languageCombo.b("presetLanguage", languageCode);
            }
        }

        h_2 emailSelectCombo = app.findComboBox("emailSelectCombo", form);
        if (emailSelectCombo != null) {
            boolean isOther = false;
            String savedEmailValue = settings.getString("emailSelectCombo");
            if (savedEmailValue != null) {
                g emailOptions = emailSelectCombo.I();
                // Starts at 1 to skip the plain String prompt. Every later entry must be a
                // SerialPair, as buildEmailOptions makes them, or the cast throws.
                for (int i = 1; i < emailOptions.a(); i++) {
                    Object item = emailOptions.a(i);
                    SerialPair sp = (SerialPair) item;
                    String secondStr = sp.getSecond();
                    if (savedEmailValue.equals(secondStr)) {
                        emailSelectCombo.a(i);
                        // Choosing "OTHER" sets up both email text fields the same way
                        // resetRegisterForm does.
                        if ("OTHER".equals(savedEmailValue)) {
                            isOther = true;
                            aj emailField = app.findTextField("emailField", form);
                            aj email2Field = app.findTextField("email2Field", form);
                            controller.configurePinField(emailField);
                            controller.configurePinField(email2Field);
                        }
                    }
                }
                // Container style depends on whether the "other email" option is selected
                k emailSelectContainer = app.findContainer("emailSelectContainer", form);
                if (emailSelectContainer != null) {
                    if (isOther) {
                        // The container's style depends on whether "OTHER" is chosen, and it
                        // changes only when a saved email value exists.
                        emailSelectContainer.a_("smallPaddedContainer");
                    } else {
                        emailSelectContainer.a_("smallPaddedContainerNoBottom");
                    }
                }
            }
        }

        h_2 countryCombo = app.findComboBox("countryCombo", form);
        if (countryCombo != null) {
            String storedCountry = settings.getString("countryCombo");
            // preselectedVal is written even when no country was saved, so it can be null.
            countryCombo.b("preselectedVal", storedCountry);
        }

        // Restore saved user info (auth token + phone number)
        restoreSavedSession(app, controller, settings);

        // Restore form navigation state
        Boolean didSelectSubscriptionPackage = settings.getBoolean("didSelectSubscriptionPackage");
        // Each navigation value is written back only when it is present, so the values
        // resetRegisterForm set stay in place when the snapshot lacks them.
        if (didSelectSubscriptionPackage != null) {
            form.b("didSelectSubscriptionPackage", didSelectSubscriptionPackage);
        }
        String openedFromBackCommand = settings.getString("openedFromBackCommand");
        if (openedFromBackCommand != null) {
            form.b("openedFromBackCommand", openedFromBackCommand);
        }
        String selectedSubscription = settings.getString("selectedSubscription");
        if (selectedSubscription != null) {
            form.b("selectedSubscription", selectedSubscription);
        }
        String selectedPreStoredSubscription = settings.getString("selectedPreStoredSubscription");
        if (selectedPreStoredSubscription != null) {
            form.b("selectedPreStoredSubscription", selectedPreStoredSubscription);
        }
        Boolean selSubsIsCorp = settings.getBoolean("selSubsIsCorp");
        if (selSubsIsCorp != null) {
            form.b("selSubsIsCorp", selSubsIsCorp);
        }
        Boolean subsSelectedAsAccountType = settings.getBoolean("subsSelectedAsAccountType");
        if (subsSelectedAsAccountType != null) {
            form.b("subsSelectedAsAccountType", subsSelectedAsAccountType);
        }
        Boolean anonRegistration = settings.getBoolean("anonRegistration");
        if (anonRegistration != null) {
            form.b("anonRegistration", anonRegistration);
        }
        String processedStepStr = settings.getString("processedRegistrationStep");
        if (processedStepStr != null) {
            try {
                // The step was saved as a string. If it fails to parse, the error is logged and
                // the step keeps the null that the reset left.
                form.b("processedRegistrationStep", new Integer(Integer.parseInt(processedStepStr)));
            } catch (Exception e) {
                ParkingController.logError("Parse error for REGISTER_FORM_PROCESSED_REGISTRATION_STEP", e);
            }
        }

        // For mode 4: restore account type and subscription selection buttons
        if ("4".equals(MobileApp.getProperty("X-Parking-Web-Registration"))) {
            // The saved selections are rebuilt as new button objects that carry only the saved
            // "type" and are added to each buttons panel. The panels' original buttons are not
            // used.
            String selectedAccount = settings.getString("selectedAccount");
            if (selectedAccount != null) {
                r accountTypeForm = app.getForm("registerAccountTypeSelectForm");
                k buttonsPanel = app.findContainer("buttonsPanel", accountTypeForm);
                ac button = new ac();
                button.E(true);
                button.b("type", selectedAccount);
                buttonsPanel.p(button);
            }

            r subsForm = app.getForm("registerSubscriptionSelectForm");
            // selAccountType is written even when it is null, unlike the guarded keys above.
            subsForm.b("selAccountType", settings.getString("selAccountType"));
            String subsAccountType = settings.getString("selectedSubscription");
            if (subsAccountType != null) {
                k buttonsPanel = app.findContainer("buttonsPanel", subsForm);
                ac button = new ac();
                button.E(true);
                button.b("type", subsAccountType);
                buttonsPanel.p(button);
            }
        }
    }

    /** Restore saved auth token + phone number from settings. */
    private static void restoreSavedSession(MobileApp app, ParkingController controller, SettingsStore settings) {
        // Nothing is restored without an account ID, and the phone number is bound only after the
        // account ID has been set. The values are final so the Runnable below can capture them.
        final String savedAuthToken = settings.getString("savedAuthToken");
        if (savedAuthToken != null) {
            controller.setAccountId(savedAuthToken);
            final String savedPhoneNumber = settings.getString("savedPhoneNumber");
            if (savedPhoneNumber != null) {
                controller.runOnFormThread(new Runnable() {
                    @Override
                    public void run() {
                        // The phone is bound on settingsForm's phoneNoField, the same field
                        // collectFormParams reads savedPhoneNumber from.
                        PhoneNumbers.bindPhone("phoneNoField", app.getForm("settingsForm"), app, savedPhoneNumber, controller);
                    }
                });
            }
        }
    }

    /** Reset the register flow state back to the initial registerForm. */
    public static void resetRegisterFlow(ParkingController controller) {
        // If the controller returns no MobileApp, the state is left as it is and no form is shown.
        MobileApp app = controller.getTranslationManager();
        if (app != null) {
            // With openedFromBackCommand true, only that flag changes to "1"; the subscription
            // selections and other flags are kept.
            setRegisterFormState(app, true, null, false, false, null, false);
            controller.showForm("registerForm");
        }
    }

    public static void setRegisterFormState(MobileApp app, boolean openedFromBackCommand,
            String selectedSubscription, boolean selectedSubscriptionIsCorporate,
            boolean subscriptionSelectedAsAccountType, String selectedPreStoredSubscription,
            boolean didSelectSubscriptionPackage) {
        // Does nothing when registerForm does not exist. The back-command flag is stored as the
        // string "1" or "0", and the other values are written only when it is "0". For example,
        // resetRegisterFlow passes true, so only "1" is written.
        r form = app.findForm("registerForm", false);
        if (form != null) {
            form.b("openedFromBackCommand", openedFromBackCommand ? "1" : "0");
            if (!openedFromBackCommand) {
                form.b("selectedSubscription", selectedSubscription);
                form.b("selectedPreStoredSubscription", selectedPreStoredSubscription);
                form.b("subsSelectedAsAccountType",
                    subscriptionSelectedAsAccountType ? Boolean.TRUE : Boolean.FALSE);
                form.b("selSubsIsCorp",
                    selectedSubscriptionIsCorporate ? Boolean.TRUE : Boolean.FALSE);
                form.b("didSelectSubscriptionPackage",
                    didSelectSubscriptionPackage ? Boolean.TRUE : Boolean.FALSE);
            }
        }
    }

    public static boolean handleRegisterFormSubmit(MobileApp app, ParkingController controller,
            SettingsStore settings, CarModelCatalog storedCardsVector) {
        // The registration type comes from the property here, while applyFormParams decides car
        // restore from the controller's type.
        String registrationType = MobileApp.getProperty("X-Parking-Web-Registration");

        // Client card mode
        Boolean clientCardMode = settings.getBoolean("clientCardMode");
        // Client card snapshots are checked before the form name, since their formName always
        // names one of the client card forms. The null check guards the unboxing.
        if (clientCardMode != null && clientCardMode) {
            resetRegisterForm(app, controller, registrationType, false);
            return restoreClientCardState(settings, app, controller, storedCardsVector);
        }

        String formName = settings.getString("formName");
        if (formName != null) {
            // Only these wizard forms are restored. Resetting first clears the controller's
            // registration state, and applyFormParams then sets the saved account ID again through
            // restoreSavedSession.
            if ("registerForm".equals(formName) || "registerAccountTypeSelectForm".equals(formName)
                || "registerSubscriptionSelectForm".equals(formName)
                || "registerSMSVerificationForm".equals(formName)
                || "registerCarSelectForm".equals(formName)
                || "registerCarConfirmForm".equals(formName)
                || "registerCarOutletForm".equals(formName)
                || "registerCarQuestionForm".equals(formName)
                || "registerAddCarForm".equals(formName)) {
                    // Reset register form state
                    resetRegisterForm(app, controller, registrationType, false);

                    // Restore the saved settings
                    applyFormParams(app, controller, settings, storedCardsVector);
                    return true;
            }
        }
        // A missing or unlisted form name returns false and leaves the forms untouched.
        return false;
    }

    /** Registration number field must not be empty. */
    public static boolean validateRegNoField(MobileApp app, ParkingController controller, String fieldName, r form) {
        // A missing field counts as valid. Text that is empty after trimming fails with a
        // translated field label built by formatFieldError, and the field is looked up again
        // before aQ is called on it.
        aj field = app.findTextField(fieldName, form);
        if (field != null) {
            String val = field.v().trim();
            if (val.length() == 0) {
                controller.showInfoMessage(controller.formatFieldError(controller.translate("registerRegNo")), false);
                app.findTextField(fieldName, form).aQ();
                return false;
            }
        }
        return true;
    }

    /** Address street field must not be empty. */
    public static boolean validateAddressStreetField(MobileApp app, ParkingController controller, String fieldName, r form) {
        // Follows the same rule as validateRegNoField; only the label key registerAddressStreet
        // differs.
        aj field = app.findTextField(fieldName, form);
        if (field != null) {
            String val = field.v().trim();
            if (val.length() == 0) {
                controller.showInfoMessage(controller.formatFieldError(controller.translate("registerAddressStreet")), false);
                app.findTextField(fieldName, form).aQ();
                return false;
            }
        }
        return true;
    }

    /** Address locality field must not be empty. */
    public static boolean validateAddressLocalityField(MobileApp app, ParkingController controller, String fieldName, r form) {
        // Follows the same rule, with the label key registerAddressLocality.
        aj field = app.findTextField(fieldName, form);
        if (field != null) {
            String val = field.v().trim();
            if (val.length() == 0) {
                controller.showInfoMessage(controller.formatFieldError(controller.translate("registerAddressLocality")), false);
                app.findTextField(fieldName, form).aQ();
                return false;
            }
        }
        return true;
    }

    /** Address index field must not be empty. */
    public static boolean validateAddressIndexField(MobileApp app, ParkingController controller, String fieldName, r form) {
        // Follows the same rule, with the label key registerAddressIndex.
        aj field = app.findTextField(fieldName, form);
        if (field != null) {
            String val = field.v().trim();
            if (val.length() == 0) {
                controller.showInfoMessage(controller.formatFieldError(controller.translate("registerAddressIndex")), false);
                app.findTextField(fieldName, form).aQ();
                return false;
            }
        }
        return true;
    }

    // ---- Form validation helpers ----

    public static boolean validateCountrySelected(MobileApp app, ParkingController controller, String fieldName, r form) {
        // A missing combo counts as valid. Any selection that is not a SerialPair, including a
        // null or a plain-text entry, counts as no country chosen.
        h_2 cb = app.findComboBox(fieldName, form);
        if (cb != null) {
            Object sel = cb.H();
            if (!(sel instanceof SerialPair)) {
                controller.showInfoMessage(controller.translate("registerErrorPleaseSelectCountry"), false);
                return false;
            }
        }
        return true;
    }

    public static boolean validateEmailFormat(String fieldName, r form, ParkingController controller) {
        // With no MobileApp the check is skipped and true is returned. Otherwise the field must
        // exist, because its text is read without a null check.
        MobileApp app = controller.getTranslationManager();
        if (app != null) {
            aj emailField = app.findTextField(fieldName, form);
            String emailValue = emailField.v().trim();

            // Checking the trimmed value is left entirely to the framework call in this condition.
            // A false result shows the translated regex error and returns false.
            if (!com.codename1.l.i.b_2.a().a(emailValue)) {
                controller.showInfoMessage(controller.translate("invalidEmailRegexError"), false);
                emailField.aQ();
                return false;
            }
        }
        return true;
    }

    /** Clear the "in register flow" flag from settings. */
    public static void clearInRegisterFlow(ParkingController controller) {
        try {
            // The flag is written as "0". A failure is only logged, so callers cannot tell whether
            // the flag was cleared.
            controller.saveConfig("inRegisterFlow", "0");
        } catch (Exception ex) {
            ParkingController.logError("ex set IS_IN_REGISTER_FLOW_KEY", ex);
        }
    }
}
