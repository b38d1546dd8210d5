/*
 * Keeps a phone text field and its CountryCodeSelector combo in step; the combo is stored on the
 * field under "countryCombo", so every public method can find it again. bindCountryCombo creates
 * the combo once and wires callbacks. Field callbacks run syncCountryPrefix, which selects the
 * country whose dial code the '+' input starts with, and normalizePhone, which rewrites "00" and
 * local input into "+code" form. Combo changes rewrite the prefix in the field. finalizePhone and
 * validatePhone normalize the same way before reading the text, and validatePhone then checks the
 * allowed characters and the digit count.
 */
package com.app.payment;

import com.codename1.l.aj;
import com.codename1.l.e.g;
import com.codename1.l.j;
import com.codename1.l.k;
import com.codename1.l.r;
import com.parking.app.ParkingConfig;
import com.parking.app.ParkingController;
import com.app.core.logic.device.DeviceUtil;
import com.b.a.ticket.TokenResult;
import com.parking.app.ui.CountryCodeSelector;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.SerialPair;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.net.Marker;

import java.util.Hashtable;
import java.util.Vector;

public class PhoneNumbers {

    /**
     * Flat table of triples: ISO code, dial code without '+', and sample number. Country index n
     * uses slots 3n, 3n+1 and 3n+2, so the seven rows give indexes 0 to 6; index 5, for example,
     * yields "lu", "352" and "628 000 000". No dial code is a prefix of another, so parsePhone
     * matches at most one row. New rows must keep both that property and the triple layout.
     */
    private static final String[] countryTable = { //
            "at", "43", "0664 000000", // Austria
            "be", "32", "0470 00 00 00", // Belgium
            "ch", "41", "078 000 00 00", // Switzerland
            "de", "49", "01500 0000000", // Germany
            "fr", "33", "06 00 00 00 00", // France
            "lu", "352", "628 000 000", // Luxembourg
            "nl", "31", "06 00000000" }; // Netherlands

    /**
     *
     * @param fieldName e.g. "regMobileNumber"
     */
    public static void bindPhone(String fieldName, r r,
            MobileApp context, String text, ParkingController controller) {
        // Same as bindPhoneWithCursor with showCursor false.
        bindPhoneWithCursor(fieldName, r, context, text, false, controller);
    }

    public static void bindPhoneWithCursor(String fieldName, r r,
            MobileApp context, String text, boolean showCursor, ParkingController controller) {
        aj phoneTextField = context
                .findTextField(fieldName, r);
        // The text is set before the combo sync so the sync reads the new value; with showCursor
        // the text length is then passed to B, as setPhoneText does.
        phoneTextField.b(text);
        CountryCodeSelector combo = (CountryCodeSelector) phoneTextField
                .e("countryCombo");
        if (combo != null) {
            syncCountryPrefix(phoneTextField, combo, controller);
        }
        if (showCursor) {
            phoneTextField.B(phoneTextField.v().length());
        }
    }

    public static void applyCountryCode(aj phoneTextField, String countryCode) {
        CountryCodeSelector combo = (CountryCodeSelector) phoneTextField
                .e("countryCombo");
        if (combo != null) {
            // Matches countryCode exactly against the lowercase table codes, without the
            // lowercasing indexOfCountryLower does. An unknown code gives -1, so verifyCountry
            // keeps the current selection only if its "+code" starts with the field's digits, and
            // otherwise falls back to the last entry.
            verifyCountry(phoneTextField, combo, indexOfCountry(countryCode),
                    digitsOnly(phoneTextField.v()));
        }
    }

    public static void applyDefaultCountry(aj phoneTextField, ParkingController controller) {
        CountryCodeSelector combo = (CountryCodeSelector) phoneTextField
                .e("countryCombo");
        if (combo != null) {
            // Uses the device country, then the configured default; if that country is missing
            // from the combo list, selectCountryByIndex leaves the selection as it was.
            selectCountryByIndex(phoneTextField, combo,
                    defaultCountryIndex(controller));
        }
    }

    public static void setComboEnabled(boolean enabled,
            aj phoneTextField, ParkingController controller) {
        CountryCodeSelector combo = (CountryCodeSelector) phoneTextField
                .e("countryCombo");
        if (combo != null) {
            if (enabled) {
                controller.showComponent(combo);
            } else {
                controller.hideComponent(combo);
            }
        }
    }

    /**
     * Rebuilds the country selection list.
     */
    public static boolean refreshCountryList(ParkingController controller,
            aj phoneTextField, Hashtable mapTemplate) {
        // Returns false when no combo is attached. The new model gets the same country selected by
        // matching ISO codes, and the field gets that country's sample again. When the old
        // selection was not a country pair or has no match, the last entry, the one non-pair added
        // by buildCountryOptions, is selected and resetCountry runs. The model reaches combo.a
        // only after its selection is set.
        CountryCodeSelector combo = (CountryCodeSelector) phoneTextField
                .e("countryCombo");
        if (combo != null) {
            g listModel = buildCountryOptions(controller,
                    mapTemplate);
            // track the "selected" entry while updating list
            Object tmp = combo.H();
            boolean selectionWasCopied = false;
            if (tmp instanceof SerialPair) {
                SerialPair selected = (SerialPair) tmp;
                // The loop does not break, but ISO codes are unique in the table, so at most one
                // entry matches.
                for (int i = 0; i < listModel.a(); i++) {
                    Object obj = listModel.a(i);
                    if (obj instanceof SerialPair) {
                        SerialPair op = (SerialPair) obj;
                        if (selected.getSecond().equals(op.getSecond())) {
                            // select the same entry in new list (keep validity)
                            listModel.c(i);
                            selectionWasCopied = true;
                            // the phone field must exactly be still what the
                            // combo is set to
                            int idx = indexOfCountry(selected.getSecond());
                            if (idx >= 0) {
                                setPhoneTextRaw(phoneTextField,
                                        countryExample(idx));
                            }
                        }
                    }
                }
            }
            combo.loadLabels(controller, mapTemplate);
            if (!selectionWasCopied) {
                // fall back to last item
                listModel.c(listModel.a() - 1);
                resetCountry(phoneTextField, combo);
            }
            combo.a(listModel);
            return true;
        } else {
            return false;
        }
    }

    public static String finalizePhone(aj phoneTextField,
            ParkingController controller) {
        // Without a combo the text is returned as entered; with one, "00" and local input are
        // first rewritten into "+code" form.
        CountryCodeSelector combo = (CountryCodeSelector) phoneTextField
                .e("countryCombo");
        // correct numbers starting with "00"
        if (combo != null) {
            normalizePhone(phoneTextField, combo, controller);
        }
        return phoneTextField.v();
    }

    public static String getSelectedCountryCode(aj phoneTextField) {
        // Null when no combo is attached or the selected entry is not a SerialPair, such as the
        // trailing entry from buildCountryOptions.
        CountryCodeSelector combo = (CountryCodeSelector) phoneTextField
                .e("countryCombo");
        if (combo != null) {
            Object entry = combo.H();
            if (entry instanceof SerialPair) {
                SerialPair selected = (SerialPair) entry;
                // return ISO Code like "de" or "nl" for the phone number
                return selected.getSecond();
            }
        }
        return null;
    }

    public static TokenResult validatePhone(aj phoneTextField,
            ParkingController controller) {
        // The TokenResult carries the resolved error text and null on failure, or null and the
        // number on success. With a combo the field is normalized first, and if the selection is
        // not a country pair the text must start with '+'; without a combo only isInvalidPhone
        // applies. For example, "0151 1234" with no country selected fails the '+' check, while
        // with "de" selected it becomes "+491511234" and passes.
        CountryCodeSelector combo = (CountryCodeSelector) phoneTextField
                .e("countryCombo");
        // correct numbers starting with "00"
        if (combo != null) {
            normalizePhone(phoneTextField, combo, controller);
            Object selectedObj = combo.H();
            if (!(selectedObj instanceof SerialPair)) {
                String text = phoneTextField.v().trim();
                if (!text.startsWith("+")) {
                    return new TokenResult(
                            controller
                                    .resolve("errorPleaseEnterInternationalPhoneNumber"),
                            null);
                }
            }
        }
        String phoneNo = phoneTextField.v();
        if (isInvalidPhone(phoneNo)) {
            return new TokenResult(
                    controller.resolve("errorInvalidPhoneNumber"), null);
        } else {
            return new TokenResult(null, phoneNo);
        }
    }


    private static boolean isInvalidPhone(String text) {
        // The limit comes from the "PhoneNo-Len-Limit" property; if reading or parsing it throws,
        // 15 stays. Any character other than digits, '+', '-', '(', ')' and space fails at once;
        // otherwise 5 up to the limit digits, inclusive, pass. For example, "+49 (0) 151-1234" has
        // 10 digits and passes, "+43 12" has 4 and fails, and a '/' anywhere fails.
        int PhoneNoLenLimit = 15;
        try {
            String limit = ParkingConfig.getPropertyOrDefault("PhoneNo-Len-Limit","15");
            PhoneNoLenLimit =Integer.parseInt(limit);
        } catch (Exception x1) {

        }
        int digits = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                digits++;
            } else if (c != '+' && c != '-' && c != '(' && c != ')' && c != ' ') {
                return true;
            }
        }
        if (digits > PhoneNoLenLimit) {
            return true;
        }

        if (digits < 5) {
            return true;
        }

        return false;
    }

    public static void bindCountryCombo(String phoneFiledName,
            r r, MobileApp context,
            ParkingController controller) {
        // Needs a container named fieldName plus "Container" and the text field; if either is
        // missing nothing happens. The "countryCombo" check returns before anything is added, so
        // repeated calls never add a second combo or duplicate callbacks. The combo goes into the
        // container's "West" slot and is stored on the field. An empty field gets the default
        // country, while existing text selects the country of its '+' prefix. Each callback reads
        // field and combo afresh and keeps no state beyond them and the controller.
        k containerOfCombo = context
                .findContainer(phoneFiledName + "Container", r);
        if (containerOfCombo != null) {
            final aj phoneTextField = context
                    .findTextField(phoneFiledName, r);
            if (phoneTextField != null) {
                boolean alreadyBinded = phoneTextField.e("countryCombo") != null;
                if (alreadyBinded) {
                    return;
                }

                // create combo with country entries
                final CountryCodeSelector combo = createCountryCombo(
                        controller, context);
                // align combo height with text field
                combo.a_(phoneTextField.ae());
                // callback for title of dialog
                combo.b("comboDialogKey",
                        controller.resolve("phoneCountrySelectTitle"));


                // add combo to the left of the text field
                containerOfCombo.b((Object) "West", (j) combo);
                // remeber the combo field for later re-binding
                phoneTextField.b("countryCombo", combo);
                // apply initial selection
                if (phoneTextField.v().trim().length() == 0) {
                    // apply default country
                    selectCountryByIndex(phoneTextField, combo,
                            defaultCountryIndex(controller));
                } else {
                    // we have initial text, apply country
                    syncCountryPrefix(phoneTextField, combo, controller);
                }

                // listener for track phone field contents and reflect it in combo
                phoneTextField.b(new com.codename1.l.b.d() {
                    public void a(int type, int index) {
                        syncCountryPrefix(phoneTextField, combo, controller);
                    }
                });

                UiUtils.bindNoOp(phoneTextField, new Marker() {
                });
                phoneTextField
                        .a(new com.codename1.l.b.b_2() {
                            public void a(com.codename1.l.b.a_2 evt) {
                                normalizePhone(phoneTextField, combo, controller);
                            }
                        });
                phoneTextField
                        .b("editingCompletedActionListener",
                                new com.codename1.l.b.b_2() {
                                    public void a(com.codename1.l.b.a_2 evt) {
                                        normalizePhone(phoneTextField, combo,
                                                controller);
                                    }
                                });

                // listener for combo changes (update phone field)
                UiUtils.setActionListener(combo,
                        new com.codename1.l.b.b_2() {
                            public void a(com.codename1.l.b.a_2 evt) {
                                // The prefix is rewritten first and the zeros after it are dropped
                                // next, so a local "0612345" with "nl" chosen becomes "+310612345"
                                // and then "+31612345".
                                applyCountryPrefix(phoneTextField, combo);
                                // strip out leading "0" letter
                                trimCountryPrefix(phoneTextField, combo);
                            }
                        });
            }
        }
    }

    private static int defaultCountryIndex(ParkingController controller) {
        // Tries the device country lowercased, then ParkingConfig.getDefaultCountry lowercased,
        // then the "Default-Country" property matched exactly. A failure in the device lookup is
        // logged, and the next source is tried. If none of them names a table country, it logs and
        // returns 0, the "at" row.
        try {
            String isoCode = DeviceUtil.getDeviceCountry();
            int countryIdx = indexOfCountryLower(isoCode);
            if (countryIdx >= 0) {
                return countryIdx;
            }
        } catch (Exception x1) {
            ParkingController.logError("now-util:getDeviceCountry", x1);
        }
        int countryIdx;
        countryIdx = indexOfCountryLower(ParkingConfig.getDefaultCountry(controller));
        if (countryIdx >= 0) {
            return countryIdx;
        }
        String defltCtry = ParkingConfig.getProperty("Default-Country");
        if (defltCtry != null) {
            countryIdx = indexOfCountry(defltCtry);
            if (countryIdx >= 0) {
                return countryIdx;
            }
        }
        ParkingController.logStackTrace("Error: default country not detected");
        return 0;
    }

    private static int indexOfCountryLower(String isoCode) {
        // Lowercases before the exact match, so "DE" gives 3; null or an unknown code gives -1.
        if (isoCode != null) {
            int idx = indexOfCountry(isoCode.toLowerCase());
            if (idx >= 0) {
                return idx;
            }
        }
        return -1;
    }


    private static void normalizePhone(aj phoneTextField,
            CountryCodeSelector combo, ParkingController controller) {
        // check if automatic selection is required and triggers selection
        syncCountryPrefix(phoneTextField, combo, controller);
        // fetch phone number
        String digits = digitsOnly(phoneTextField.v());
        if (digits.startsWith("00")) {
            // international dialing prefix
            String gsm = "+" + (digits.length() > 2 ? digits.substring(2) : "");
            setPhoneText(phoneTextField, gsm);
            // re-sync combo with the new prefix
            syncCountryPrefix(phoneTextField, combo, controller);
            trimCountryPrefix(phoneTextField, combo);
        } else if (digits.startsWith("+")) {
            // allow entering fractional part, e.g. +49
            trimCountryPrefix(phoneTextField, combo);
        } else {

            // plain local number, check if we missed the country prefix
            Object sel = combo.H();

            if (sel instanceof SerialPair) {
                SerialPair selected = (SerialPair) sel;
                int idx = indexOfCountry(selected.getSecond());
                if (idx >= 0) {
                    String dialedPrefix = digits;
                    dialedPrefix = stripLeadingZeros(dialedPrefix);

                    String withoutPrefix = countryDialCode(idx);
                    if (dialedPrefix.startsWith(withoutPrefix)) {
                        dialedPrefix = suffixAfter(dialedPrefix, withoutPrefix);
                    }
                    dialedPrefix = stripLeadingZeros(dialedPrefix);

                    if (dialedPrefix.length() > 0) {
                        setPhoneText(phoneTextField, "+" + withoutPrefix + dialedPrefix);
                    } else {
                        setPhoneText(phoneTextField, "");
                    }
                }
            }

        }

    }

    private static void trimCountryPrefix(aj phoneTextField,
            CountryCodeSelector combo) {
        // Stripping leading zeros only affects input that does not start with '+'. If the result
        // starts with the selected "+code", each pass removes the character right after the code
        // while it is '0', so "+4900151" becomes "+49151". The field is rewritten only when the
        // result differs from the digit string, so spacing survives when nothing is dropped.
        String digits = digitsOnly(phoneTextField.v());
        String ret = stripLeadingZeros(digits);

        Object sel = combo.H();
        if (sel instanceof SerialPair) {
            SerialPair selected = (SerialPair) sel;
            int idx = indexOfCountry(selected.getSecond());
            if (idx >= 0) {
                String withoutPrefix = "+" + countryDialCode(idx);
                if (ret.startsWith(withoutPrefix)) {
                    int pos = withoutPrefix.length();
                    // drop zeros following the country prefix
                    while (pos < ret.length() && ret.charAt(pos) == '0') {
                        String suffix = (pos + 1 < ret.length()) ? ret.substring(pos + 1) : "";
                        ret = withoutPrefix + suffix;
                    }
                }
            }
        }

        // update phone field
        if (!digits.equals(ret)) {
            setPhoneText(phoneTextField, ret);
        }
    }

    private static String stripLeadingZeros(String prefix) {
        // Removes every leading '0': "007" gives "7", while "000" and "" give "".
        while (prefix.startsWith("0")) {
            if (prefix.length() > 1) {
                prefix = prefix.substring(1);
            } else {
                prefix = "";
            }
        }
        return prefix;
    }

    private static String suffixAfter(String num, String prefix) {
        // Callers check startsWith first; returns "" when num is no longer than prefix, as with
        // "49" after "49".
        String suffix = num.length() > prefix.length() ? num.substring(prefix
                .length()) : "";
        return suffix;
    }

    private static String countryExample(int countryIndex) {
        // These accessors do no bounds check; callers pass loop indexes or indexes already checked
        // against -1.
        return countryTable[countryIndex * 3 + 2];
    }

    private static String countryDialCode(int countryIndex) {
        return countryTable[countryIndex * 3 + 1];
    }

    private static String countryCode(int countryIndex) {
        return countryTable[countryIndex * 3];
    }

    private static void setPhoneText(com.codename1.l.aj phoneTextField,
            String text) {
        // After the text is set, its length goes to B, the same call bindPhoneWithCursor makes for
        // its cursor.
        phoneTextField.b(text);
        phoneTextField.B(text.length());
    }

    private static int indexOfCountry(String isoCode) {
        if (isoCode != null) {
            // Visits only the ISO slots, in steps of 3, and returns the row number: "fr" sits at
            // slot 12, which gives 4. Matching is case-sensitive, and null gives -1.
            for (int i = 0; i < countryTable.length; i += 3) {
                if (isoCode.equals(countryTable[i])) {
                    return i / 3;
                }
            }
        }
        return -1;
    }

    private static void applyCountryPrefix(aj phoneTextField,
            CountryCodeSelector combo) {
        // With a country pair selected and non-blank text, '+' input has its matched dial code
        // swapped for the selected one, so "+32470123" with "nl" becomes "+31470123". '+' input
        // with no known code, like "+1", is cleared. Other input gets "+code" prepended. The
        // sample number is then applied even for blank text. A selection that is not a known
        // country goes to resetCountry instead.
        Object objSel = combo.H();
        if (objSel instanceof SerialPair) {
            SerialPair selected = (SerialPair) objSel;
            int idx = indexOfCountry(selected.getSecond());
            if (idx >= 0) {
                if (phoneTextField.v().trim().length() > 0) {
                    // get parsed data
                    String prefix = "+" + countryDialCode(idx);

                    ParsedPhone parsed = parsePhone(phoneTextField);
                    if (parsed.isInternational()) {
                        // its already blank (i.e. only "+40"), set empty text
                        if (parsed.getNationalNumber() != null) {
                            setPhoneText(phoneTextField, prefix
                                    + parsed.getNationalNumber());
                        } else {
                            setPhoneText(phoneTextField, "");
                        }
                    } else {
                        // simply prepend prefix of selected country
                        setPhoneText(phoneTextField, prefix
                                + phoneTextField.v());
                    }
                }
                // use example as default text for this country
                setPhoneTextRaw(phoneTextField, countryExample(idx));
                return;
            }
        }
        // bad selection, reset contents
        resetCountry(phoneTextField, combo);
    }

    private static void setPhoneTextRaw(com.codename1.l.aj phoneTextField,
            String text) {
        phoneTextField.d(text);
        phoneTextField.aD();
    }

    private static void syncCountryPrefix(aj phoneTextField,
            CountryCodeSelector combo, ParkingController controller) {
        // field has only fraction like "+40"
        // field starts with "+" e.g. "+49"?
        ParsedPhone parsed = parsePhone(phoneTextField);
        if (parsed.isInternational()) {
            // set combo entry according to the chosen prefix
            verifyCountry(phoneTextField, combo, parsed.getCountryIndex(),
                    parsed.getDigits());
        } else {
            // normal input text, nothing to check
        }
    }

    private static void verifyCountry(aj phoneTextField,
            CountryCodeSelector combo, int countryIdx, String digitPrefix) {
        // Selects the row when the index is valid and present in the combo. Otherwise the current
        // selection stays if its "+code" starts with digitPrefix, so "+4" keeps "de" and empty
        // digits keep any selection. Failing that, the last entry is selected and resetCountry
        // runs, as for "+1" while "de" is selected.
        boolean selected = countryIdx >= 0
                && selectCountryByIndex(phoneTextField, combo, countryIdx);
        if (selected) {
            // combo selection has been copied from phone prefix
        } else {
            // combo selection is inconsistent with phone content
            // tolerate if it the countryCode starts with the prefix (+49 vs
            // +491)
            Object objSel = combo.H();
            if (objSel instanceof SerialPair) {
                SerialPair selPair = (SerialPair) objSel;
                int selIdx = indexOfCountry(selPair.getSecond());
                if (selIdx >= 0) {
                    String prefix = "+" + countryDialCode(selIdx);
                    if (prefix.startsWith(digitPrefix)) {
                        // nothing to do, combo is in sync with prefix
                        return;
                    }
                }
            }
            // when all else fails, reset combo to last entry
            g listModel = combo.I();
            // set last entry
            listModel.c(listModel.a() - 1);
            resetCountry(phoneTextField, combo);
        }
    }

    private static void resetCountry(aj phoneTextField,
            CountryCodeSelector combo) {
        setPhoneTextRaw(phoneTextField, combo.bz());
    }

    private static boolean selectCountryByIndex(aj phoneTextField,
            CountryCodeSelector combo, int idx) {
        // Range-checks against the seven rows, then searches the model by ISO code, because the
        // sorted list order need not match table order. Returns true after selecting and applying
        // the sample; false leaves selection and text as they were.
        if (idx >= 0 && idx < countryTable.length / 3) {
            String isoCode = countryCode(idx);
            g listModel = combo.I();
            // choose chosen country
            for (int i = 0; i < listModel.a(); i++) {
                Object obj = listModel.a(i);
                if (obj instanceof SerialPair
                        && isoCode.equals(((SerialPair) obj).getSecond())) {
                    listModel.c(i);
                    setPhoneTextRaw(phoneTextField, countryExample(idx));
                    return true;
                }
            }
        }
        // leave selected entry untouched
        return false;
    }

    private static ParsedPhone parsePhone(aj phoneTextField) {
        // check if automatic selection is required
        String text = phoneTextField.v();
        String digits = digitsOnly(text);
        // Everything after '+' is compared with each dial code; the loop has no break, but at most
        // one row can match. "+33612" gives index 4 and "612", while "+3" or "+" give -1 and null
        // yet still count as international. Input without '+' gives -1, null and false.
        if (digits.startsWith("+") && digits.length() > 0) {
            String number = digits.substring(1);
            // use example from country code prefix as default, avoid empty
            // telephone fraction
            int countryIdx = -1;
            String nationalNumber = null;
            for (int i = 0; i < countryTable.length; i += 3) {
                int idx = i / 3;
                String prefix = countryDialCode(idx);
                // prefix choosen?
                if (number.startsWith(prefix)) {
                    // get phone fraction after prefix
                    nationalNumber = prefix.length() < number.length() ? number
                            .substring(prefix.length())
                            : "";
                    countryIdx = idx;
                }
            }
            return new ParsedPhone(countryIdx, nationalNumber, true, text,
                    digits);
        } else {
            return new ParsedPhone(-1, null, false, text, digits);
        }
    }

    private static String digitsOnly(String text) {
        StringBuffer sb = new StringBuffer();
        // Keeps '+' wherever it occurs, so "+49 (0) 151" gives "+490151".
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9' || c == '+') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static CountryCodeSelector createCountryCombo(
            ParkingController controller, MobileApp context) {
        g listModel = buildCountryOptions(controller,
                null);
        CountryCodeSelector ret = new CountryCodeSelector(
                context, listModel, controller, false);
        return ret;
    }

    private static g buildCountryOptions(
            ParkingController controller, Hashtable mapTemplate) {
        Vector vec = new Vector();
        // Each row's title comes from the "countrySelectOption" text with %country and
        // %phonePrefix replaced, paired with its ISO code, and the pairs are sorted by the
        // controller. The "otherCountryPhoneNumber" text goes in after them as the only entry that
        // is not a SerialPair. This is why other methods treat the last index as the fallback and
        // check instanceof.
        for (int i = 0; i < countryTable.length; i += 3) {
            int idx = i / 3;
            String ISOCode = countryCode(idx);
            String title = controller.requestString("countrySelectOption",
                    mapTemplate);
            title = StringUtil.replaceAll(title, "%country", controller.resolve("country_" + ISOCode));
            title = StringUtil.replaceAll(title, "%phonePrefix", "+" + countryDialCode(idx));
            SerialPair sp = new SerialPair(title, ISOCode);
            vec.addElement(sp);
        }

        controller.sortVector(vec, null);

        g listModel = new com.codename1.l.e.d();
        for (int i = 0; i < vec.size(); i++) {
            listModel.a(vec.elementAt(i));
        }
        listModel.a(controller.requestString("otherCountryPhoneNumber", mapTemplate));
        return listModel;
    }

}
