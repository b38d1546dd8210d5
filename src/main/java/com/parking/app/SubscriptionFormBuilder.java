/*
 * Builds the account-type and subscription selection screen from a configuration map of texts.
 * loadAccountConfig runs buildSubscriptionSelection on the form thread. That method picks a root
 * type and a candidate type list, then hands them to buildAccountTypesList, which either fills a
 * list or rebuilds the buttons panel through buildAccountTypeButtons and addSubscriptionButton.
 * loadAccountTypeHeaders then sets titles, checkmark rows, footers and the more-info link. Texts
 * are looked up by keys joined from a prefix, an account type and the language code. A RequestArgs
 * object carries the theme, images and already-added types across one batch of buttons.
 */
package com.parking.app;

import com.codename1.l.ac;
import com.codename1.l.ai;
import com.codename1.l.d.d;
import com.codename1.l.f.e;
import com.codename1.l.f.g;
import com.parking.app.payment.AccountTypeOption;
import com.parking.app.nav.PackageChanger;
import com.parking.app.response.AccountTypeTexts;
import com.b.permit.response.PackageSelection;
import com.parking.app.ui.CheckmarkRow;
import com.parking.app.ui.HyperlinkLabel;
import com.parking.app.ui.SubscriptionButtonWithInfo;
import com.app.parking.gui.form.priceplan.PackageSelectButton;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.model.Account2;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.menu.ComponentCopier;
import ee.brivono.framework.mobile.menu.UiUtils;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Stateless helper: every member is static and state lives only in the form, the configuration map
 * and the per-call RequestArgs.
 */
public class SubscriptionFormBuilder {

    /**
     * Sends regLookupItem through a connection task only when it is non-null. The query flag is
     * added only for registration, and any failure is printed rather than thrown, so callers carry
     * on.
     */
    public static void saveAccountId(ParkingController app, boolean isRegistration, String regLookupItem) {
        if (regLookupItem != null) {
            try {
                // For registration the URL ends in "?isRegistration=1"; otherwise it ends in a
                // bare "?".
                Task crashTask = ConnectionManager.openConnection("now-crashreport:saveAccountId?" + (isRegistration ? "isRegistration=1" : ""));
                // A null task means nothing is sent and no error is reported.
                if (crashTask != null) {
                    crashTask.run2(regLookupItem);
                }
            } catch (Exception e) {
                StringUtil.printError("now-crashreport:saveAccountId error: ", e);
            }
        }
    }

    /**
     * Account type "C" gets the contact field keys; any other type, including a null one, gets
     * name/surname. acc must be non-null. Example: type "C" with "Ann" and "Lee" gives
     * "\ncontactFirstname:Ann\ncontactSurname:Lee".
     */
    public static String buildContactName(Account2 acc, String firstName, String lastName) {
        return "C".equals(acc.accountType) ? "\ncontactFirstname:" + firstName + "\ncontactSurname:" + lastName : "\nname:" + firstName + "\nsurname:" + lastName;
    }

    /**
     * Builds the selection form on the form thread, rethrows any build error on the calling
     * thread, submits a non-null selection and returns the form handle chosen by the build.
     */
    public static String loadAccountConfig(final ParkingController app, final MobileApp framework, final boolean isRegistration, final String regAccountType, 
            final String prevAccountType, final String regLookupItem, final String mapHandle1, final boolean useInfopage, final boolean includeOnlyAccountTypeButtons, 
            final PackageSelection choosePackageAddin, final boolean allowDisabledPlans) throws Exception {
        final MapStore texts = app.getAppConfig();
        // One-element arrays let the anonymous Runnable hand back its result and exception, since
        // captured locals must be final.
        final FormResult[] result = new FormResult[1];
        final Exception[] ex = new Exception[1];
        // result[0] and ex[0] are read straight after this call, so the code depends on
        // runOnFormThread having run the Runnable by the time it returns.
        app.runOnFormThread(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = buildSubscriptionSelection(app, framework, isRegistration, regAccountType, prevAccountType, regLookupItem, 
                            mapHandle1, useInfopage, texts, includeOnlyAccountTypeButtons, choosePackageAddin, allowDisabledPlans);
                } catch (Exception e) {
                    ex[0] = e;
                }
            }
        });
        // A build error is raised before any selection is submitted. One example is the
        // packageChangeErrorChangeNotAllowedForAccountType message for an unmapped previous type.
        if (ex[0] != null) {
            throw(ex[0]);
        }
        // A form built without a selection is shown without calling PackageChanger.
        if (result[0] != null && result[0].getSelection() != null) {
            PackageChanger.submitPackageChoice(app, result[0].getSelection());
        }
        // The handle is null when no candidate type list was found in the configuration.
        return result[0].getFormHandle();
    }

    /**
     * Looks up title, description and footer for one type under several prefixes. The prefix
     * "invisible" is tried first, then each entry of "accountTypes" in order, stopping once both
     * title and description are found. Example: type "X", language "en" and list "a,b" try
     * "invisible_X_title_en", then "a_X_title_en", then "b_X_title_en". The result is null for a
     * null or empty type, or when no prefix has both texts. The footer may be null.
     */
    private static AccountTypeTexts findAccountTexts(ParkingController app, String preselectedAccountType, MapStore texts) {
        // Find texts also for account types that are not in the configured type lists
        if (preselectedAccountType != null && preselectedAccountType.length() > 0) {
            // The language code picks the text variant; every key tried ends in it.
            String languageCode = app.resolve("language_code");
            // Search the texts under every configured account type prefix, starting with "invisible"
            String confgTypes350 = (String) texts.get("accountTypes");
            String[] confgTypes350List = confgTypes350 != null ? StringUtil.splitTokens(confgTypes350, ",") : new String[0];
            String title2 = null;
            String desc2 = null;
            String footer2 = null;
            String accountPrefix = null;
            // Starting at -1 adds the "invisible" prefix before the list, so the loop runs at
            // least once even when the list is empty.
            for (int i = -1; (title2 == null || desc2 == null) && i < confgTypes350List.length; i++) {
                String accountType350 = i == -1 ? "invisible" : confgTypes350List[i];
                accountPrefix = accountType350 + "_" + preselectedAccountType + "_";
                title2 = (String) texts.get(accountPrefix + "title_" + languageCode);
                desc2 = (String) texts.get(accountPrefix + "desc_" + languageCode);
                footer2 = (String) texts.get(accountPrefix + "descfooter_" + languageCode);
            }
            // Title and description are required together; the returned prefix is the one whose
            // keys matched, so callers can look up more texts under it.
            if (title2 != null && desc2 != null && accountPrefix != null) {
                return new AccountTypeTexts(desc2, title2, footer2, accountPrefix);
            }
        }
        return null;
    }

    /**
     * Chooses the root type and the candidate types, then builds the form named by the chosen
     * handle. A package change (prevAccountType non-null) maps the previous type through
     * "accountTypeMapping_<type>" and fails when no mapping exists. Otherwise regAccountType is
     * the root. Without a root, "accountTypes" is tried first, then "subscriptions" outside
     * registration.
     */
    private static FormResult buildSubscriptionSelection(ParkingController app, MobileApp framework, boolean isRegistration,
            String regAccountType, String prevAccountType, String regLookupItem, String mapHandle, boolean useInfopage, 
            MapStore texts, boolean includeOnlyAccountTypeButtons, PackageSelection choosePackageAddin,
            boolean allowDisabledPlans) throws Exception {
        String languageCode = app.resolve("language_code");
        String rootType;
        if (prevAccountType != null) {
            // Example: previous type "B" reads "accountTypeMapping_B"; its value becomes the root
            // type.
            String accountType350 = (String) texts.get("accountTypeMapping_" + prevAccountType);
            if (accountType350 == null) {
                throw(new Exception(app.resolve("packageChangeErrorChangeNotAllowedForAccountType")));
            }
            rootType = accountType350;
        } else {
            rootType = regAccountType;
        }

        String buttonPrefix = null;
        String formHandle = null;
        String[] candidateTypes = null;

        if (rootType != null) {
            // Example: root "private" reads "private_HSLs" with the info page, else "privates".
            String typesList350Key = useInfopage ? rootType + "_HSLs" : rootType + "s";
            String typesList350 = (String) texts.get(typesList350Key);
            // A missing list leaves candidateTypes and formHandle null, so no form is built and a
            // FormResult with null handle and selection comes back.
            if (typesList350 != null) {
                candidateTypes = StringUtil.splitTokens(typesList350, ",");
                // A configured but empty list is a hard error rather than an empty screen.
                if (candidateTypes.length == 0) {
                    throw(new Exception("Config error, " + typesList350Key + " empty"));
                }
                // Root-type lists always open the form named by regLookupItem.
                formHandle = regLookupItem;
                buttonPrefix = rootType;
            }
        } else {
            // "accountTypes" is the default type list
            String accountTypes350 = (String) texts.get("accountTypes");
            if (accountTypes350 != null) {
                String accountTypesIgnored350 = (String) texts.get("accountTypes_ignored");
                // The ignored value is removed as a raw substring, not as a token. Example:
                // "a,b,c" with ignored "b" becomes "a,,c", leaving the separating commas in place.
                if (accountTypesIgnored350 != null && accountTypes350.indexOf(accountTypesIgnored350) >= 0) {
                    accountTypes350 = StringUtil.replaceAll(accountTypes350, accountTypesIgnored350, "");
                }
                // Extra account type appended to the configured list
                String accountTypesExtra350 = (String) texts.get("accountTypes_extra");
                // Example: "a,b" with extra "x" gives "a,b,x"; the extra types come last.
                String allTypes350 = accountTypesExtra350 != null ? accountTypes350 + "," + accountTypesExtra350 : accountTypes350;
                String[] accountTypes350Candidates = StringUtil.splitTokens(allTypes350, ",");
                if (accountTypes350Candidates.length > 0) {
                    candidateTypes = accountTypes350Candidates;
                    // The default list opens the form named by mapHandle and uses the button key
                    // prefix "accountType".
                    formHandle = mapHandle;
                    buttonPrefix = "accountType";
                }
            }
            // Runs only when "accountTypes" gave nothing; during registration there is no
            // fallback.
            if (candidateTypes == null && !isRegistration) {
                // Not registration, show subscriptions for existing account
                String confgSubtypes350 = (String) texts.get("subscriptions");
                if (confgSubtypes350 != null) {
                    String[] confgTypes350List = StringUtil.splitTokens(confgSubtypes350, ",");
                    if (confgTypes350List.length > 0) {
                        candidateTypes = confgTypes350List;
                        formHandle = regLookupItem;
                        buttonPrefix = "subscription";
                    }
                }
            }
        }

        String selection = null;

        // Both a form handle and candidate types are needed; otherwise nothing is built.
        if (formHandle != null && candidateTypes != null) {
            com.codename1.l.r form = framework.getForm(formHandle);

            if ("registerSubscriptionSelectForm".equals(formHandle)) {
                // Remember what type of account we are in, to be able to change later
                form.b("selAccountType", rootType);
            }

            // includeOnlyAccountTypeButtons is passed on as useDefaultType, and disabledAccounts
            // is null here.
            selection = buildAccountTypesList(framework, form, candidateTypes, texts, buttonPrefix, languageCode, rootType, isRegistration, mapHandle, formHandle, app, regLookupItem, includeOnlyAccountTypeButtons, choosePackageAddin, null);
            // Headers are set after the buttons. buttonPrefix goes in as that method's rootType,
            // rootType as accountTypeRoot, and allowDisabledPlans as packageChange.
            loadAccountTypeHeaders(buttonPrefix, framework, form, texts, languageCode, app, rootType, choosePackageAddin, allowDisabledPlans);
        }
        return new FormResult(formHandle, selection);
    }


    /**
     * Maps description markers to logo images, taking the "_pressed" variant when isOn is set.
     * Images that fail to load are left out, so the table may be empty. The tables feed each
     * button's descImagesMap and descImagesMapPressed.
     */
    private static Hashtable loadCardImages(MobileApp mob, boolean isOn) {
        Hashtable result = new Hashtable();
        final String BASE = MobileApp.getEmptyString() + "/logo_";
        String sub = isOn ? "_pressed" : "";
        // Example: isOn true loads BASE + "travelcard_pressed.png".
        com.codename1.l.t image = mob.loadRawImage(BASE + "travelcard" + sub + ".png");
        if (image != null) {
            result.put("%TravelCard", image);
        }
        image = mob.loadRawImage(BASE + "mtccard" + sub + ".png");
        if (image != null) {
            result.put("%MultiTankCard", image);
        }
        image = mob.loadRawImage(BASE + "theNewMotion" + sub + ".png");
        if (image != null) {
            result.put("theNewMotion,", image);
        }
        image = mob.loadRawImage(BASE + "evbox" + sub + ".png");
        if (image != null) {
            result.put("EV-Box,", image);
        }
        return result;
    }
    
    /**
     * Turns a percent theme constant into a factor: 80 gives 0.8, and an unset constant defaults
     * to 100, giving 1.0.
     */
    public static Double getButtonLineScale(g appTheme) {
        // Theme constant in percent, 100 means unscaled
        int buttonLineScaleFactor = appTheme.a("subscriptionButtonLineScaleFactor", 100);
        // The 1.0 factor forces floating division, so 85 gives 0.85 instead of 0.
        return new Double(1.0 * buttonLineScaleFactor / 100.0);
    }

    /**
     * Decides whether one type may be shown, records it in addedAccountTypes and appends its
     * button to parentContainer. In info-button mode it adds a SubscriptionButtonWithInfo whose
     * click starts web registration or opens registerForm. Otherwise it adds an ac button carrying
     * texts, styles, images and flags under string keys.
     */
    private static void addSubscriptionButton(RequestArgs args, String accountTypePrefix, String accountType,
            String name, String desc, String descSub, boolean selected, com.codename1.l.k parentContainer, boolean isRegistration, int counter, String accountTypeTextPrefix) {
        // A hidden account type never gets a button
        if (SubscriptionFilter.hiddenAccountType != null && SubscriptionFilter.hiddenAccountType.equals(accountType)) {
            return;
        }
        
        // With a PackageSelection, requested and current packages are allowed with a marker text,
        // and available ones are allowed without text. Every type is allowed when the selection
        // has no entries. Any other type returns here without a button and without being recorded.
        boolean allowed = true;
        String infoText = null;
        // Without a PackageSelection, every type that is not hidden is allowed and gets no marker
        // text.
        if (args.packageSelection != null) {
            if (args.packageSelection.isRequested(accountType)) {
                allowed = true; // enabled button with a text marking the requested package
                infoText = args.app.resolve("subscription.requestedPackage");
            } else if (args.packageSelection.isSelected(accountType)) {
                allowed = true; // enabled button with a text marking the current package
                infoText = args.app.resolve("subscription.yourCurrentPackage");
            } else if (args.packageSelection.isAvailable(accountType) || !args.packageSelection.hasEntries()) {
                // No restriction applies to this package
            } else {
                allowed = new Boolean(false);
            }
        }
        if (!allowed) {
            return;
        }
        // Recorded only after the checks, so a rejected type can come in again from a later pass
        // and is rejected by the same checks.
        args.addedAccountTypes.put(accountType, accountType); // Prevent adding this plan again as a "disabled" plan
        // Example: prefix "accountType" and type "gold" read "accountType_gold_start_class".
        // Prefix "subscription" reads "accountType_subscription_start_class" for every button.
        String buttonTextKey = "accountType".equals(accountTypePrefix) ? accountType : accountTypePrefix;
        String preSelClass = (String) args.texts.get("accountType_" + buttonTextKey + "_start_class");

        // Info buttons take their flags from keys "<prefix>_<type>_…", while the other branch uses
        // accountTypeTextPrefix; the two differ for types whose texts came from findAccountTexts.
        if (args.infoButtons) {
            SubscriptionButtonWithInfo buttonWithInfo = new SubscriptionButtonWithInfo(name, args.theme.a("subscriptionButtonWithInfoSub"));
            buttonWithInfo.setSubtitle(desc);
            String isCorporate = (String) args.texts.get(accountTypePrefix + "_" + accountType + "_isCorporate");
            // For register, this flag is used to redirect form to select before register
            String isSelectBeforeRegistration = (String) args.texts.get(accountTypePrefix + "_" + accountType + "_isSelectBeforeRegistration");
            buttonWithInfo.a(new com.codename1.l.b.b_2() {
                @Override
                public void a(com.codename1.l.b.a_2 evt) {
                    // Flag "1" hands the type to the web registration callback with the URL from
                    // property X-Parking-Web-Registration. Any other value fills the register form
                    // state locally.
                    if ("1".equals(isSelectBeforeRegistration)) {
                        args.app.runTask(args.app.createRegistrationCallback(MobileApp.getProperty("X-Parking-Web-Registration"), accountType, false));
                    } else {                           
                        RegistrationFormHelper.setRegisterFormState(args.framework, false, accountType, "1".equals(isCorporate), args.alternate, preSelClass, !isRegistration);
                        // Only registration type "5" passes null under selAccountType on the
                        // selection form; the lookup passes false as its second argument.
                        if ("5".equals(args.app.getRegistrationType())) {
                            // Clear the remembered account type of the selection form
                            com.codename1.l.r register350Form = args.framework.findForm("registerSubscriptionSelectForm", false);
                            if (register350Form != null) {
                                register350Form.b("selAccountType", (Object) null);
                            }
                        }
                        // Goto the given registration form:
                        args.app.showForm("registerForm");
                    }
                }
            });
            parentContainer.p(buttonWithInfo);

        } else {
            // A null name gives an empty button text; other names are trimmed.
            String buttonText = name != null ? name.trim() : null;
            if (buttonText == null) {
                buttonText = "";
            }
            ac button = new ac(buttonText);
            String titleAboveToken = (String) args.texts.get(accountTypeTextPrefix + "title_above");
            // Only the value "1" sets titleAbove. Because args is shared across the batch, one
            // such type leaves it true for every later button.
            if (!"1".equals(titleAboveToken)) {
                button.b("titleOnRadioLine", Boolean.TRUE);
            } else {
                args.titleAbove = true;
            }
            String titleExtraToken = (String) args.texts.get(accountTypeTextPrefix + "title_extra_" + args.languageCode);
            if (titleExtraToken != null) {
                button.b("titleExtraText", titleExtraToken);
                button.b("titleExtraTextStyle", args.theme.a("subscriptionButtonTitleExtraText"));
            }
            String descHighlightedToken = (String) args.texts.get(accountTypeTextPrefix + "desc_highlighted_" + args.languageCode);
            if (descHighlightedToken != null) {
                e descHighlightedStyle = args.theme.a("subscriptionButtonDescHighlighted");
                button.b("descHightlightedText", descHighlightedToken);
                button.b("descHightlightedStyle", descHighlightedStyle);
            }

            if (args.tinyFont != null) {
                button.b("descTinierTextFont", args.tinyFont);
            }
            // The footer text is only shown when it is not blank:
            if (descSub != null && descSub.trim().length() > 0) {
                button.b("descTinierText", descSub);
            }

            button.b("desc", desc);
            // customPlanName is always passed as null here.
            button.b("customPlanName", null);
            button.b("type", accountType);
            button.b("descScaleFactor", args.lineScale);
            if (args.alternate) {
                button.b("alternateAccount", Boolean.TRUE);
            }
            button.b("subsSpecialBottomPadding", Boolean.TRUE);

            String isCorporate = (String) args.texts.get(accountTypeTextPrefix + "isCorporate");
            button.b("isCorp", isCorporate != null && "1".equals(isCorporate) ? Boolean.TRUE : Boolean.FALSE);
            button.b("preSelClass", preSelClass);
            button.b("descFont", args.descFont);
            button.b("selImage", args.selectedImage);
            button.b("unSelImage", args.unselectedImage);
            button.b("descImagesMap", args.descImages);
            button.b("descImagesMapPressed", args.descImagesPressed);

            // infoText is set only for the requested or current package, so only those buttons get
            // the marker text and the s(true) call below.
            if (infoText != null) {
                button.b("textBelowDesc", infoText);
            }
            button.b("descTopPadding", args.descTopPadding);
            button.d("subscription");
            if (infoText != null) {
                button.s(true);
            }
            if (selected) {
                button.E(true);
            }
            // Enable the select button when a package is chosen:
            button.a(new com.codename1.l.b.b_2() {
                @Override
                public void a(com.codename1.l.b.a_2 evt) {
                    if (args.selectButton != null) {
                        args.selectButton.s(true);
                    }
                }
            });

            // Buttons without description get the plain style when the theme asks for it:
            boolean isAbsoluteNoDescAccount = desc == null || desc.length() == 0;
            if (isAbsoluteNoDescAccount && args.desclessSpecial) {
                button.a_(args.theme.b("NOWSubscriptionRadioButtonWithoutInfo", "subscriptionButtonWithoutInfo"));
                com.codename1.l.k containerSub = new com.codename1.l.k();
                // The wrapper container is why findSelectedAccountType also looks at the first
                // child of nested containers.
                containerSub.p(button);
                parentContainer.p(containerSub);

            } else {
                // Example: icon token " car " gives "Pcar.png" and "Pcar_active.png"; with no
                // token, "Pdefault.png" and "Pdefault_active.png" are used.
                String iconToken = (String) args.texts.get(accountTypePrefix + "_" + accountType + "_icon");
                iconToken = iconToken == null ? "default" : iconToken;
                String iconId = iconToken.trim();
                String activeIconId = "P" + iconId + "_active.png";
                iconId = "P" + iconId + ".png";
                com.codename1.l.t icon = args.framework.loadImage(iconId);
                com.codename1.l.t selected350Icon = args.framework.loadImage(activeIconId);
                button.b("icon", icon);
                button.b("activeIcon", selected350Icon);
                button.b("descStyle", args.theme.a("subscriptionButtonDesc"));
                button.b("descBoldStyle", args.theme.a("subscriptionButtonDescBold"));
                button.a_(args.buttonStyle);
                parentContainer.p(button);
            }
        }
    }
    
    /**
     * Prefers the price text over the description under the same prefix. Example: prefix
     * "accountType_gold_" and "en" read "accountType_gold_price_en", then
     * "accountType_gold_desc_en". The result is null when both are missing.
     */
    private static String getButtonPrice(RequestArgs args, String accountTypeTextPrefix) {
        String disabledSpecialDesc = (String) args.texts.get(accountTypeTextPrefix + "price_" + args.languageCode);
        return disabledSpecialDesc != null ? disabledSpecialDesc : (String) args.texts.get(accountTypeTextPrefix + "desc_" + args.languageCode);
    }

    /**
     * Loads theme styles, fonts and images once into a RequestArgs shared by every button of this
     * call, then adds buttons in three passes. First comes the current package when it is missing
     * from types, then each configured type, then package ids from choosePackageAddin not yet
     * added. Disabled packages are gathered into a two-column grid, followed by an optional denied
     * header.
     */
    private static void buildAccountTypeButtons(MobileApp framework, ParkingController app, com.codename1.l.k buttonsPanel, String[] types, 
            MapStore texts, String accountTypePrefix, String languageCode, String preSelectType, boolean infoButtons, com.codename1.l.d_2 selectSubscriptionButton, 
            String selectSubscriptionCommand, boolean alternate, PackageSelection choosePackageAddin, boolean isRegistration, com.codename1.l.r form, Hashtable disabledAccounts) {
        // Prepare reuse of styles from the theme:
        g appTheme = g.a();
        e subscriptionButtonDesc = appTheme.a("subscriptionButtonDesc");
        com.codename1.l.p captionFont = subscriptionButtonDesc.l();
        com.codename1.l.p captionFontTiny = appTheme.a("subscriptionButtonDescTinyFont").l();
        // The value read at index 0 is passed to every button as descTopPadding.
        int descTopPaodding = subscriptionButtonDesc.i(0);
        Integer descTopPaoddingInteger = new Integer(descTopPaodding);
        String NOWSpecialForDesclessSubscriptionButtons = appTheme.b("NOWSpecialForDesclessSubscriptionButtons", "1");
        boolean descNotRequiredExceptForFooter = "1".equals(NOWSpecialForDesclessSubscriptionButtons);
        
        com.codename1.l.t selectedAccountTypeImage = framework.loadImage("subscriptionRadioSelected.png");
        com.codename1.l.t unselectedAccountTypeImage = framework.loadImage("subscriptionRadioUnselected.png");
        Double buttonLineScale = getButtonLineScale(appTheme);
        
        // Card logos are only used with the default subscription button style:
        String subscriptionButtonStyle = appTheme.b("NOWSubscriptionRadioButton", "subscriptionButton");
        Hashtable onImages = null;
        Hashtable offImages = null;
        if ("subscriptionButton".equals(subscriptionButtonStyle)) {
            offImages = loadCardImages(framework, false);
            onImages = loadCardImages(framework, true);
        }
        
        RequestArgs args = new RequestArgs(app, framework, infoButtons, appTheme, texts, alternate, buttonLineScale, selectedAccountTypeImage, unselectedAccountTypeImage, captionFont, offImages, onImages, descTopPaoddingInteger, selectSubscriptionButton, descNotRequiredExceptForFooter, subscriptionButtonStyle, choosePackageAddin, captionFontTiny, languageCode, form);
        // The vector exists only when disabledAccounts is given; addDisabledPackage fills it.
        Vector changableDisabledPackages = disabledAccounts != null ? new Vector() : null;
        
        // The counter grows once per button added, across all three passes.
        int alwaysShownPackagesInPage = 0;
        if (choosePackageAddin != null) {
            String existingFlexPackage = choosePackageAddin.getSelectedId();
            // Show the current package even when it is missing from the configured types list:
            if (existingFlexPackage != null) {
                // forceShow stays true only when the current package id matches no trimmed entry
                // of types. It is then shown first and unselected.
                boolean forceShow = true;
                for (int i = 0; forceShow && i < types.length; i++) {
                    if (existingFlexPackage.equals(types[i].trim())) {
                        forceShow = false;
                    }
                }
                if (forceShow) {
                    AccountTypeTexts curAccTexts = findAccountTexts(app, existingFlexPackage, texts);
                    // Without texts the current package is not shown here, but the pass over
                    // choosePackageAddin ids can still add it.
                    if (curAccTexts != null) {
                        addSubscriptionButton(args, accountTypePrefix, 
                            existingFlexPackage, 
                            curAccTexts.getTitle(), 
                            curAccTexts.getDesc(), 
                            curAccTexts.getFooter(), 
                            false, 
                            buttonsPanel, 
                            isRegistration, alwaysShownPackagesInPage++, curAccTexts.getPrefix());
                    }
                }
            }
        }
        
        for (int i = 0; i < types.length; i++) {
            String accountType = types[i].trim();

            // Example: prefix "subscription", type "basic" and "en" read
            // "subscription_basic_desc_en", "…_descfooter_en" and "…_title_en".
            String disabledSpecialDesc = (String) texts.get(accountTypePrefix + "_" + accountType + "_desc_" + languageCode);
            String disabledSpecialDescSub = (String) texts.get(accountTypePrefix + "_" + accountType + "_descfooter_" + languageCode);
            String disabledSpecialTitle = (String) texts.get(accountTypePrefix + "_" + accountType + "_title_" + languageCode);
            if (disabledSpecialDesc != null) {
                // Replaces the two characters backslash and n.
                disabledSpecialDesc = StringUtil.replaceAll(disabledSpecialDesc, "\\n", "\n"); // convert \n from config to newline
            }
            // A type needs a title or a description. Because of short-circuiting,
            // addDisabledPackage is asked only then. A true result means the type was handled as
            // disabled and gets no normal button.
            if ((disabledSpecialTitle != null || disabledSpecialDesc != null) && !addDisabledPackage(args, disabledAccounts, accountType, changableDisabledPackages, accountTypePrefix, disabledSpecialTitle, appTheme)) {
                // The preselected type must equal the trimmed entry exactly.
                boolean selected = preSelectType != null && preSelectType.equals(accountType);
                addSubscriptionButton(args, accountTypePrefix, accountType, disabledSpecialTitle, disabledSpecialDesc, disabledSpecialDescSub, selected, buttonsPanel, isRegistration, alwaysShownPackagesInPage++, accountTypePrefix + "_" + accountType + "_");
            }
        }
        if (choosePackageAddin != null) {
            // Add all packages that are not configured
            Vector additionalPackages = choosePackageAddin.getIds();
            for (int i = 0; i < additionalPackages.size(); i++) {
                String nonConfiguredPackage = (String) additionalPackages.elementAt(i);
                // addedAccountTypes holds every type already given a button or a disabled entry.
                if (!args.addedAccountTypes.containsKey(nonConfiguredPackage)) {
                    // Only add package if it not added above
                    String disabledSpecialDesc = choosePackageAddin.getName(nonConfiguredPackage);
                    if (disabledSpecialDesc == null) {
                        disabledSpecialDesc = nonConfiguredPackage;
                    }
                    // A null vector means a disabled unconfigured package is only marked as added,
                    // with no grid entry.
                    if (!addDisabledPackage(args, disabledAccounts, nonConfiguredPackage, null, accountTypePrefix, disabledSpecialDesc, appTheme)) {
                        AccountTypeTexts curAccTexts = findAccountTexts(app, nonConfiguredPackage, texts);
                        if (curAccTexts == null) {
                            String textPrefix = accountTypePrefix + "_" + nonConfiguredPackage + "_";
                            // Following the argument order in findAccountTexts, the package name
                            // fills the description slot and a single space the title slot. That
                            // description is never empty, so the button takes the icon branch, not
                            // the descless style.
                            curAccTexts = new AccountTypeTexts(disabledSpecialDesc, " ", null, textPrefix);
                        }
                        addSubscriptionButton(args, accountTypePrefix, nonConfiguredPackage, curAccTexts.getTitle(), curAccTexts.getDesc(), curAccTexts.getFooter(), false, buttonsPanel, isRegistration, alwaysShownPackagesInPage++, curAccTexts.getPrefix());
                    }
                }
            }
        }
        
        com.codename1.l.k buttonsContainer = framework.findContainer("lowerButtonsContainer", form);
        if (buttonsContainer != null) {
            buttonsContainer.I();
        }
        // A form property can redirect the denied header into a custom footer instead of
        // lowerButtonsContainer.
        com.codename1.l.k customFooter = (com.codename1.l.k) form.e("customFooterContainerProp");
        if (customFooter != null) {
            buttonsContainer = customFooter;
        }
        
        if (changableDisabledPackages != null && !changableDisabledPackages.isEmpty()) {
            // Add the disabled packages to a 2-column container:
            int rows = (int) Math.ceil((double) changableDisabledPackages.size() / 2.0);
            d gridLayout = new d(rows, 2);
            com.codename1.l.k labelContainer = new com.codename1.l.k(gridLayout);
            for (int i = 0; i < changableDisabledPackages.size(); i++) {
                labelContainer.p((com.codename1.l.j) changableDisabledPackages.elementAt(i));
            }
            buttonsPanel.p(labelContainer);
            
            com.codename1.l.d.b_2 spacerLayout = new com.codename1.l.d.b_2(2);
            com.codename1.l.k spacerContainer = new com.codename1.l.k(spacerLayout);
            spacerContainer.a_("priceChangeFooterContainerWithoutTopBottom");
            buttonsPanel.n(spacerContainer);

            // The denied header is added only when it is non-empty. It goes into the footer
            // container when one was found, else into the buttons panel.
            String deniedHeader = (String) texts.get("packageSelectMembershipDeniedHeader_" + languageCode);
            if (deniedHeader != null && deniedHeader.length() > 0) {
                com.codename1.d.d descLabel = new com.codename1.d.d(deniedHeader);
                descLabel.a_("packageSelectMembershipDeniedDescContainer");
                descLabel.a("packageSelectMembershipDeniedDesc");
                if (buttonsContainer != null) {
                    buttonsContainer.p(descLabel);
                } else {
                    buttonsPanel.p(descLabel);
                }
            }
        }
    }
    
    /**
     * Returns false, so the caller adds a normal button, when the type is not in disabledAccounts
     * or is the requested or current package. Otherwise it marks the type as added and, when a
     * vector is given, appends a PackageSelectButton built from title, monthly fee, price text and
     * disabled styles. It then returns true.
     */
    private static boolean addDisabledPackage(RequestArgs args, Hashtable disabledAccounts, String accountType, Vector changableDisabledPackages, String accountTypePrefix, String disabledSpecialTitle, g appTheme) {
        if (disabledAccounts == null || !disabledAccounts.containsKey(accountType)) {
            return false;
        }
        if (args.packageSelection != null && (args.packageSelection.isRequested(accountType) || args.packageSelection.isSelected(accountType))) {
            return false; // requested and current packages are shown as normal buttons
        }
        
        String disabledTextPrefix = accountTypePrefix + "_" + accountType + "_";
        args.addedAccountTypes.put(accountType, accountType);
                        
        String disabledSpecialDesc = getButtonPrice(args, disabledTextPrefix);
        if (changableDisabledPackages != null) {
            // The parity flag is true when the vector size is even before adding. The 1st, 3rd and
            // 5th entries get true, matching the left column of the two-column grid.
            PackageSelectButton changesPlan = new PackageSelectButton(args.framework, args.app, disabledSpecialTitle, (String) args.texts.get(disabledTextPrefix + "monthly_fee"), disabledSpecialDesc, appTheme.a("disabledPackageSelectTitle"), appTheme.a("disabledPackageSelectDesc"), args.lineScale, (changableDisabledPackages.size() % 2) == 0, (String) args.texts.get(disabledTextPrefix + "plan_name_" + args.languageCode));
            changableDisabledPackages.addElement(changesPlan);
        }
        return true;
    }    
    
    /**
     * Fills title, subtitle, checkmark rows, footers, the requested-package info and the more-info
     * link. rootType here is the button prefix and must be non-empty for the capitalisation.
     * Example: "accountType" becomes "AccountType" and reads "selectAccountTypeTitle2_en";
     * "subscription" reads "selectSubscriptionTitle_en".
     */
    private static void loadAccountTypeHeaders(String rootType, MobileApp framework, com.codename1.l.r form, 
            MapStore options2, String languageCode, ParkingController app, String accountTypeRoot, PackageSelection choosePackageAddin, boolean packageChange) {
        String upperRoot = rootType.substring(0, 1).toUpperCase() + rootType.substring(1);
        ai formHeader = framework.findTextArea("formTitelText", form);
        boolean use2 = "AccountType".equals(upperRoot);
        String headerText = (String) options2.get("select" + upperRoot + "Title" + (use2 ? "2" : "") + "_" + languageCode);
        String descText = (String) options2.get("select" + upperRoot + "Subtitle" + (use2 ? "2" : "") + "_" + languageCode);
        if (descText != null) {
            descText = StringUtil.replaceAll(descText, "\\n", "\n"); // convert \n from config to newline
        }
        String moreInfoText = (String) options2.get("subscriptionMoreInfoText_" + languageCode);
        String moreInfoUrl = (String) options2.get("subscriptionMoreInfoLink_" + languageCode);

        ai footer = framework.findTextArea("footerSubtitle", form);
        
        // Checkmark rows are read from index 0 until the first missing key, e.g.
        // "subscriptionHeader0_en", then "subscriptionHeader1_en". A gap stops the loading, and
        // packageChange switches to the "packageChangeHeader" keys.
        com.codename1.l.k checkmarkList = framework.findContainer("headerContainer", form);
        if (checkmarkList != null) {
            checkmarkList.I();
            app.showComponent(checkmarkList);
            int checkmarkNr = 0;
            boolean loadCheckmarks = true;
            while (loadCheckmarks) {
                String text = (String) options2.get((packageChange ? "packageChangeHeader" : "subscriptionHeader") + (checkmarkNr++ + "_" + languageCode));
                if (text != null) {
                    CheckmarkRow checkmarkRow = new CheckmarkRow(framework, text, "smallBulletPointText", false);
                    checkmarkList.p(checkmarkRow);
                } else {
                    loadCheckmarks = false;
                }
            }
        }

        // This container is hidden on every build of the form.
        app.setComponentVisible(false, framework.findContainer("paymentMethodRestrictionButtonContainer", form));

        com.codename1.l.v footer2 = framework.findLabel("footerSubtitle2", form);
        ai descLabel = framework.findTextArea("formSubtitle", form);
        // Info text about a requested package change
        String ignoreTopmostText = null;
        // Every id with a request time and a name overwrites the text, so the last one in getIds
        // order wins. %name and %date in the resolved template are replaced with the package name
        // and request time.
        if (choosePackageAddin != null) {
            Vector allAccounts = choosePackageAddin.getIds();
            for (int i = 0; i < allAccounts.size(); i++) {
                String accountType = (String) allAccounts.elementAt(i);
                String validFrom = choosePackageAddin.getRequestTime(accountType);
                if (validFrom != null) {
                    String desc = choosePackageAddin.getName(accountType);
                    if (desc != null) {
                        String infoTextTemplate = app.resolve("subscrions.requestedPackageFooterInfo");
                        String infoText = StringUtil.replaceAll(StringUtil.replaceAll(infoTextTemplate, "%name", desc), "%date", validFrom);
                        ignoreTopmostText = infoText;
                    }
                }
            }
        }
        // When the form has a footerSubtitle, the info text goes to upperInfoTextContainer and the
        // footers are filled. Otherwise the info text is set on upperInfoText directly.
        if (footer != null) {
            String footerText = (String) options2.get("select" + upperRoot + "Footer_" + languageCode);
            if (footerText != null) {
                footerText = StringUtil.replaceAll(footerText, "\\n", "\n"); // convert \n from config to newline
            }
            com.codename1.l.k upperInfoContainer = framework.findContainer("upperInfoTextContainer", form);
            if (ignoreTopmostText != null) {
                framework.findTextArea("upperInfoText", form).b(ignoreTopmostText);
                app.showComponent(upperInfoContainer);
            } else {
                app.hideComponent(upperInfoContainer);
            }
            // Null or blank footer texts hide their component rather than showing an empty one.
            if (footerText != null && footerText.trim().length() > 0) {
                footer.b(footerText);
                app.showComponent(footer);
            } else {
                app.hideComponent(footer);
            }
            if (footer2 != null) {
                String footer2Text = (String) options2.get("select" + upperRoot + "Footer2_" + languageCode);
                if (footer2Text != null && footer2Text.trim().length() > 0) {
                    footer2.b(footer2Text);
                    app.showComponent(footer2);
                } else {
                    app.hideComponent(footer2);
                }
            }
        } else {
            ai infoText = framework.findTextArea("upperInfoText", form);
            if (infoText != null) {
                if (ignoreTopmostText != null) {
                    infoText.b(ignoreTopmostText);
                    app.showComponent(infoText);
                } else {
                    app.hideComponent(infoText);
                }
            }
        }
        // The header style follows the subtitle. With a subtitle and a root type it is
        // "formHeaderSmaller2". Without a subtitle it is "formHeaderSmallerBottomPadded" for a
        // root type, else "formHeader".
        if (descLabel != null) {
            if (descText != null && descText.length() > 0) {
                app.showComponent(descLabel);
                descLabel.b(descText);
                if (formHeader != null && accountTypeRoot != null) {
                    formHeader.a_("formHeaderSmaller2");
                }
            } else {
                app.hideComponent(descLabel);
                if (formHeader != null) {
                    formHeader.a_(accountTypeRoot != null ? "formHeaderSmallerBottomPadded" : "formHeader");
                }
            }
        }
        // Set form title and (sub) title:
        app.setLabelTexts(form, formHeader, headerText, descLabel, descText);
         
        // The link needs both text and URL non-blank. A button that is not a HyperlinkLabel is
        // copied into a new HyperlinkLabel, and the URL action is set on that copy.
        com.codename1.l.d_2 moreInfoButton = framework.findButton("moreInfoButton", form);
        if (moreInfoButton != null) {
            if (moreInfoText == null || moreInfoText.trim().length() == 0 || moreInfoUrl == null || moreInfoUrl.trim().length() == 0) {
                app.hideComponent(moreInfoButton);
            } else {
                moreInfoButton.b(moreInfoText);
                if (!(moreInfoButton instanceof HyperlinkLabel)) {
                    com.codename1.l.d_2 betterMoreInfo = new HyperlinkLabel();
                    ComponentCopier.copyContainer(moreInfoButton, betterMoreInfo, form);
                    moreInfoButton = betterMoreInfo;
                }
                ((HyperlinkLabel) moreInfoButton).setAction(moreInfoUrl);
                app.showComponent(moreInfoButton);
            }
        }
    }


    /**
     * Scans the buttons panel for the first ac child whose G() returns true, unwrapping containers
     * to their first child. It returns that child's "type" value when it matches a trimmed entry
     * of types. It is called before the panel is rebuilt, which carries an earlier choice over
     * into the new buttons. The result is null when nothing matches.
     */
    private static String findSelectedAccountType(MobileApp framework, com.codename1.l.r form, String[] types) {

        com.codename1.l.k buttonsPanel = PackageChanger.getButtonsPanel(framework, form);
        if (buttonsPanel != null) {
            for (int i = 0; i < buttonsPanel.by(); i++) {
                com.codename1.l.j e = buttonsPanel.b(i);
                if (e instanceof com.codename1.l.k) {
                    // Buttons may be wrapped in a container, check only its first child:
                    com.codename1.l.k con = (com.codename1.l.k) e;
                    if (con.by() > 0) {
                        e = con.b(0);
                    }
                }
                if (e instanceof ac) {
                    ac button = (ac) e;
                    if (button.G()) {
                        String type = (String) button.e("type");
                        for (int type2 = 0; type2 < types.length; type2++) {
                            if (types[type2].trim().equals(type)) {
                                return type;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * Works in two modes. A form with an "accountTypesList" list gets one AccountTypeOption per
     * type that has a title. Any other form gets its buttons panel rebuilt, with the previous
     * choice carried over, optional headers, alternate types and the continue-button flags. Both
     * modes return null.
     */
    private static String buildAccountTypesList(MobileApp framework, com.codename1.l.r form, String[] types, MapStore texts, 
            String accountTypePrefix, String languageCode, String accountTypeRoot, boolean isRegistration, 
            String mapHandle, String formHandle, ParkingController app, String subscriptionFormHandle, 
            boolean useDefaultType, PackageSelection choosePackageAddin, Hashtable disabledAccounts) {
        
        com.codename1.l.w list = framework.findFormList("accountTypesList", form);
        if (list != null) {
            com.codename1.l.e.g listData = new com.codename1.l.e.d();
            for (int i = 0; i < types.length; i++) {
                String accountType = types[i].trim();
                // The start class key always uses "accountType_", whatever the prefix.
                String accountStartClass = (String) texts.get("accountType_" + accountType + "_start_class");
                String disabledSpecialDesc = (String) texts.get(accountTypePrefix + "_" + accountType + "_desc_" + languageCode);
                String disabledSpecialTitle = (String) texts.get(accountTypePrefix + "_" + accountType + "_title_" + languageCode);
                if (disabledSpecialTitle != null) {
                    String isCorporate = (String) texts.get(accountTypePrefix + "_" + accountType + "_isCorporate");
                    listData.a(new AccountTypeOption(accountType, disabledSpecialTitle, disabledSpecialDesc, "1".equals(isCorporate), accountStartClass));
                }
            }
            list.a(listData);
        } else {
            // Read before the panel is rebuilt below, since the rebuild replaces the buttons that
            // hold the choice.
            String selectedAccountType = findSelectedAccountType(framework, form, types);

            com.codename1.l.k buttonsPanel = framework.findContainer("buttonsPanel", form);
            buttonsPanel.I();
            // Example: prefix "accountType" reads "accountTypesDefault". It is used only when
            // useDefaultType is set and no previous choice was found.
            if (selectedAccountType == null && useDefaultType && selectedAccountType == null) {
                // No selection yet, use the configured default type
                selectedAccountType = (String) texts.get(accountTypePrefix + "sDefault");
            }
            // The header and the alternate types appear only for new accounts, i.e. when there is
            // no root type.
            if (accountTypeRoot == null) {
                String accountTypesHeader = (String) texts.get("accountTypesHeader_" + languageCode);
                if (accountTypesHeader != null && accountTypesHeader.trim().length() > 0) {
                    ai subscriptionTitle2 = new ai(accountTypesHeader);
                    subscriptionTitle2.c(false);
                    subscriptionTitle2.s(false);
                    subscriptionTitle2.a_("subscriptionButtonsTitle");
                    buttonsPanel.p(subscriptionTitle2);
                }
            }
            
            // Info buttons appear only during registration on the form opened from mapHandle, so
            // mapHandle must be non-null whenever this branch runs.
            boolean withInfoButtons = isRegistration && mapHandle.equals(formHandle);

            com.codename1.l.d_2 selectSubscriptionButton = framework.findButton("selectSubscriptionButton", form);
            String selectSubscriptionCommand = app.resolve(formHandle.equals(subscriptionFormHandle) ? "selectSubscriptionCommand" : "selectAccountTypeCommand");
            boolean isNewAccount = accountTypeRoot == null;
            buildAccountTypeButtons(framework, app, buttonsPanel, types, texts, accountTypePrefix, languageCode, selectedAccountType, withInfoButtons, selectSubscriptionButton, selectSubscriptionCommand, false, choosePackageAddin, isNewAccount, form, disabledAccounts);

            // Alternate types are appended after the main buttons with prefix
            // "alternateAccountType", the alternate flag set and no package selection.
            if (accountTypeRoot == null) {
                String subHeader = (String) texts.get("alternateAccountTypesHeader_" + languageCode);
                if (subHeader != null && subHeader.trim().length() > 0) {
                    ai subscriptionTitle2 = new ai(subHeader);
                    subscriptionTitle2.a_("subscriptionButtonsTitle");
                    subscriptionTitle2.c(false);
                    subscriptionTitle2.s(false);
                    buttonsPanel.p(subscriptionTitle2);
                }
                String alternateSwitchPrefix = (String) texts.get("alternateAccountTypes");
                if (alternateSwitchPrefix != null) {
                    buildAccountTypeButtons(framework, app, buttonsPanel, StringUtil.splitTokens(alternateSwitchPrefix, ","), texts, "alternateAccountType", languageCode, selectedAccountType, withInfoButtons, selectSubscriptionButton, selectSubscriptionCommand, true, null, isNewAccount, form, disabledAccounts);
                }
            }

            Boolean isInRegisterFlow = (Boolean) form.e("isInRegisterFlow");
            boolean registration = isInRegisterFlow != null && isInRegisterFlow;

            // With a single package it is selected automatically during registration:
            Vector subscriptions = UiUtils.collectCheckables(buttonsPanel);
            boolean enableSubscriptionContinue;
            if (subscriptions.size() == 1) {
                ac subscription = (ac) subscriptions.elementAt(0);
                if (subscription.be()) {
                    if (registration) {
                        subscription.E(true);
                        enableSubscriptionContinue = true;
                    } else {
                        enableSubscriptionContinue = subscription.G();
                    }
                } else {
                    enableSubscriptionContinue = true;
                }
            } else if (!subscriptions.isEmpty()) {
                enableSubscriptionContinue = false;
                registration = false;
            } else {
                enableSubscriptionContinue = true;
            }
            // These form flags are reset on every build, so values from a previous build do not
            // carry over.
            form.b("packageWasAutomaticallySelected", Boolean.FALSE);
            form.b("isWith1PreselectedPackage", enableSubscriptionContinue ? Boolean.TRUE : Boolean.FALSE);
            form.b("IS_REGISTRATION_WITH_ONE_PACKAGE", registration ? Boolean.TRUE : Boolean.FALSE);
            form.b("continueButtonSelectsPackageId", (Object) null);
            com.codename1.l.k nextPanel = framework.findContainer("singleSelectionContinueButtonContainer", form);
            com.codename1.l.k customContinueContainer = (com.codename1.l.k) form.e("specialContinueButtonContainer");
            // A special continue container set on the form replaces the default one, which is
            // hidden.
            if (customContinueContainer != null) {
                app.hideComponent(nextPanel);
                nextPanel = customContinueContainer;
            }
            
            // The continue container is shown only when the form is in the register flow and has
            // at most one package.
            app.setComponentVisible(registration, nextPanel);
        }
        return null;
    }

    /**
     * Returns false when there is no account store.
     */
    public static boolean isPlanFlagEnabled(ParkingController app) {
        Account2 acc = app.getAccountStore();
        return acc != null ? acc.planFlagEnabled : false;
    }
}
