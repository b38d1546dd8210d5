/*
 * Validates and lays out the rows of a payment-source entry form, and decides where the app goes
 * after such a form is submitted. prepareForm uses the form id, the registration type and the
 * account status to build the flags in a FormNavigation. routeAfterSubmit later reads those flags
 * to pick a message and the next screen. styleFormFields shows or hides each row of a
 * TicketRegistry and links the editable rows to each other. validateRows checks the same rows
 * before submit, flags each failing row's renderer with "enterRowLabelError" and reports only the
 * first error message, with parseAmount reading numbers for the minimum-amount check.
 */
package com.parking.app;

import com.codename1.l.aj;
import com.app.payment.CardGroup;
import com.app.payment.FormDefaults;
import com.app.payment.TicketRegistry;
import com.parking.app.payment.funds.FundOrders;
import com.b.permit.response.FormNavigation;
import com.b.permit.response.PaymentField;
import com.b.permit.response.PaymentMethod;
import com.b.permit.response.PaymentResponse;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.SerialPair;
import ee.brivono.framework.mobile.StringUtil;

import java.util.Calendar;
import java.util.Date;

public class FormUtils {
    // accepts digits with a single decimal point and at most two decimals
    private static double parseAmount(ParkingController controller2, String data) throws NumberFormatException {
        // The locale's decimal separator is mapped to '.' first, so the checks and
        // Double.parseDouble below see one format, and surrounding whitespace is trimmed.
        String decSep = StringUtil.replaceAll(data, controller2.resolve("localeDecimalSeparator"), ".").trim();
        int decimalsPos = decSep.lastIndexOf('.');
        // The last point must sit in the final three positions: "12.34" has length 5 and the point
        // at index 2, and 2 >= 5 - 3 passes, while "12.345" has 2 >= 6 - 3 false and fails as too
        // many digits.
        if (decimalsPos < 0 || decimalsPos >= decSep.length() - 3) {
            int commas = 0;
            for (int i = 0; i < decSep.length(); i++) {
                char c = decSep.charAt(i);
                if (c == '.') {
                    commas++;
                } else if (c < '0' || c > '9') {
                    throw new NumberFormatException("iilegal character, only [0-9.} allowed");
                }
            }
            // Only the last point was position-checked, so an earlier extra point, as in "1.2.34",
            // is caught here by the count.
            if (commas > 1) {
                throw new NumberFormatException("too many commas");
            }
            // A minus sign or exponent is rejected by the loop, so only plain non-negative
            // decimals get here; an empty or blank input passes both checks and makes
            // Double.parseDouble throw NumberFormatException.
            return Double.parseDouble(decSep);
        }
        throw new NumberFormatException("too many digits");
    }

    public static FormNavigation prepareForm(String formId, ParkingController controller2, PaymentResponse result) throws Exception {
        boolean startError;
        boolean fromRegister;
        boolean accountSetup;
        boolean doCheckSession = true;
        // If this is the start-error form and a primary row exists, the account branch is skipped:
        // fromRegister and accountSetup stay false and doCheckSession keeps its initial true, so
        // the status check below still runs.
        if ("startErrorForm".equals(formId)) {
            startError = controller2.getPrimaryRow() != null;
        } else {
            startError = false;
        }
        if (!startError) {
            String regType = controller2.getRegistrationType();
            boolean registrationForm;
            if (controller2.isRegistrationForm(formId)) {
                accountSetup = true;
                registrationForm = true;
            } else {
                // The payment-sources form skips the account status check and needs no setup,
                // unless the registration type is "4"; all other forms refresh the status before
                // asking needsAccountSetup.
                if ("paymentSourcesForm".equals(formId) && !"4".equals(regType)) {
                    accountSetup = false;
                } else {
                    controller2.checkAccountStatus();
                    accountSetup = controller2.needsAccountSetup(formId);
                }
                registrationForm = false;
            }
            // doCheckSession is used as a one-shot flag here: when it is still true it becomes
            // fromRegister and is cleared, otherwise it is reset to registrationForm. Traced
            // through, fromRegister ends true only when the type is not "4" and the form is a
            // registration form or needs setup. The later status check runs only for registration
            // forms of type "4".
            if ("4".equals(regType) || !controller2.isRegistrationForm(formId) && !accountSetup) {
                doCheckSession = false;
            }
            if (doCheckSession) {
                fromRegister = true;
                doCheckSession = false;
            } else {
                fromRegister = false;
                doCheckSession = registrationForm;
            }
        } else {
            fromRegister = false;
            accountSetup = false;
        }

        // Reached with true either on the start-error path or for a type "4" registration form.
        if (doCheckSession) {
            controller2.checkAccountStatus();
        }
        // Runs after the status checks; a null result skips the reorder.
        if ("paymentTypeAdminForm".equals(formId) && result != null) {
            FundOrders.moveFundFirst(controller2, result.sourceId);
        }
        return new FormNavigation(startError, fromRegister, null, null, accountSetup);
    }

    public static void routeAfterSubmit(final ParkingController controller2, final MobileApp app2, final String formId, final FormNavigation navigation, PaymentResponse result) {
        // In debug mode the stored payment choice is reset unless the result is a test card.
        if (controller2.debugMode && !ApplePayFlow.isTestCard(result)) {
            ApplePayFlow.resetPaymentChoice(controller2);
        }
        // There are three exclusive routes. An added payment shows the success message and then
        // opens the primary row. A registration flow hands over to the verify form. Every other
        // case shows the message without a callback and then picks the next screen.
        if (navigation.isAddedPayment()) {
            showPaymentAddedMessage(controller2, result, new Runnable() {
                @Override
                public void run() {
                    controller2.displayForm(controller2.getPrimaryRow());
                }
            });
        } else if (navigation.isFromRegister()) {
            // The verify form's properties are set inside runOnFormThread, while showStartForm is
            // called right after on the current thread.
            controller2.runOnFormThread(new Runnable() {
                @Override
                public void run() {
                    com.codename1.l.r form = app2.getForm("verifyForm");
                    form.b("comeFromRegister", "1");
                    // Alert text and url are copied only as a pair; if either one is null, neither
                    // is set.
                    if (navigation.getAlertText() != null && navigation.getAlertUrl() != null) {
                        form.b("alertText", navigation.getAlertText());
                        form.b("alertUrl", navigation.getAlertUrl());
                    }
                }
            });
            controller2.showStartForm();
        } else {
            showPaymentAddedMessage(controller2, result, null);
            if ("verifyForm".equals(formId)) {
                controller2.navigateHome();
            } else if (!"4".equals(controller2.getRegistrationType()) || (!navigation.isTermsForm() && !"registerTermsForm".equals(formId))) {
                if (controller2.hasPendingSession()) {
                    controller2.openSession((String) null);
                } else {
                    controller2.navigateFunds();
                }
            } else {
                controller2.navigateHome();
            }
        }
    }

    private static void showPaymentAddedMessage(ParkingController controller2, PaymentResponse result, Runnable successAction) {
        // The template's "%s" is filled with the method name plus, when present, a space and the
        // description: method "Visa" with description "*1234" gives "Visa *1234". A test card in
        // debug mode gets the activated text instead, and successAction may be null, as the
        // fallback route passes.
        controller2.showMessageWithCallback(controller2.debugMode && ApplePayFlow.isTestCard(result) ? ApplePayFlow.getActivatedMessage() : StringUtil.replaceAll(controller2.resolve("paymentSourceWasAddedMessage"), "%s", result.methodName + (result.description != null ? " " + result.description : "")), successAction, true);
    }

    /**
     * Returns true when no checked field fails. Only the first failure's message is kept, but
     * every failing row is still flagged. On failure the method calls form.J(), shows the message
     * and returns false.
     */
    public static boolean validateRows(com.codename1.l.r form, PaymentMethod model, TicketRegistry view, ParkingController controller2) {
        String error = null;
        boolean rowInvalid = false;
        int count = model.fields.size();
        for (int i = 0; i < count; i++) {
            PaymentField field = (PaymentField) model.fields.elementAt(i);
            // Only fields whose topupKind equals the registry's current limit are checked, and
            // rowInvalid is reset for each field so one bad row does not flag the next.
            if (field.topupKind() == view.getLimit()) {
                rowInvalid = false;
                // A visible top-up field must hold a SerialPair; anything else, including null,
                // gets the select-amount error.
                if (field.isVisibleTopup()) {
                    Object value = view.getTextComponent(model, field).H();
                    if (!(value instanceof SerialPair)) {
                        rowInvalid = true;
                        if (error == null) {
                            error = controller2.resolve("errorPleaseSelectReplenishmentAmount");
                        }
                    }
                } else if (field.isEditable()) {
                    aj rowComponent = view.getContainerComponent(model, field);
                    // A mandatory editable field fails when its trimmed text is empty. The card
                    // number field ("PAN") gets its own message, and other fields get a message
                    // built from the field name.
                    if (field.mandatory && rowComponent.v().trim().length() == 0) {
                        rowInvalid = true;
                        if (error == null) {
                            if ("PAN".equals(field.refName)) {
                                error = controller2.resolve("pleaseFillInCardNumberError");
                            } else {
                                error = controller2.formatFieldError(field.name);
                            }
                        }
                    }
                    // The minimum check runs only when the field is still valid and has a min. Any
                    // parse failure from parseAmount, such as three decimals or a letter, is
                    // reported as an invalid amount rather than as below minimum.
                    if (field.min != null && !rowInvalid) {
                        try {
                            if (parseAmount(controller2, rowComponent.v()) < field.getMinAmount()) {
                                rowInvalid = true;
                                if (error == null) {
                                    error = StringUtil.replaceAll(StringUtil.replaceAll(controller2.resolve("errorPleaseEnterMinimumValue"), "%s1", controller2.formatMoney(field.min)), "%s2", field.name != null ? field.name.toLowerCase() : null);
                                }
                            }
                        } catch (Exception e) {
                            rowInvalid = true;
                            if (error == null) {
                                error = StringUtil.replaceAll(controller2.resolve("errorTheEnteredAmountIsInvalid"), "%s", field.name);
                            }
                        }
                    }
                    // Numeric fields with a non-blank format are checked in two steps. First,
                    // spaces are skipped and any other non-digit stops the loop with an error.
                    // Second, the digit count must reach the number of '#' in the format: for
                    // "#### ####" (eight '#'), "1234 567" has seven digits and fails, while extra
                    // digits are not rejected.
                    if (field.format != null && field.format.trim().length() > 0 && !rowInvalid && field.isNumeric()) {
                        String value = rowComponent.v();
                        int digits = 0;
                        int j = 0;
                        while (!rowInvalid && j < value.length()) {
                            char c = value.charAt(j);
                            if (c != ' ') {
                                digits++;
                                if (c < '0' || c > '9') {
                                    rowInvalid = true;
                                    if (error == null) {
                                        error = StringUtil.replaceAll(controller2.resolve("errorTheFieldIsDigitsOnly"), "%s", field.name);
                                    }
                                }
                            }
                            j++;
                        }
                        if (!rowInvalid) {
                            int lengthInFormat = 0;
                            for (int j2 = 0; j2 < field.format.length(); j2++) {
                                if (field.format.charAt(j2) == '#') {
                                    lengthInFormat++;
                                }
                            }
                            if (digits < lengthInFormat) {
                                rowInvalid = true;
                                if (error == null) {
                                    error = StringUtil.replaceAll(StringUtil.replaceAll(controller2.resolve("errorTheFieldMustBeInFormat"), "%s1", field.name), "%s2", field.format);
                                }
                            }
                        }
                    }
                } else if (field.isMmYyFormat() && field.mandatory) {
                    if (view.getTextComponent(model, field).G() == 0) {
                        rowInvalid = true;
                        if (error == null) {
                            error = StringUtil.replaceAll(controller2.resolve("errorPleaseSelectTheValue"), "%s", field.name);
                        }
                    }
                    // The date must not lie in the past, and this is checked only when a
                    // subscription exists; value3 is expected as MM/YYYY, so substring(3) skips
                    // the slash.
                    if (controller2.getSubscription() != null && !rowInvalid) {
                        // value is formatted as MM/YYYY
                        String value3 = String.valueOf(view.getComponentValue(model, field));
                        int month = Integer.parseInt(value3.substring(0, 2));
                        int year = Integer.parseInt(value3.substring(3));
                        Calendar cal = Calendar.getInstance();
                        // Now is shifted back by getValetDelay seconds (times 1000 for
                        // milliseconds). Calendar.MONTH is zero-based, hence the + 1. The current
                        // month itself passes, while within the same year a month one lower fails.
                        cal.setTime(new Date(System.currentTimeMillis() - controller2.getValetDelay() * 1000L));
                        int currentYear = cal.get(1);
                        int currentMonth = cal.get(2) + 1;
                        if (year < currentYear || (year == currentYear && month < currentMonth)) {
                            rowInvalid = true;
                            if (error == null) {
                                error = StringUtil.replaceAll(controller2.resolve("errorMayNotBeInPast"), "%s", field.name);
                            }
                        }
                    }
                }
                // Every failing row has "enterRowLabelError" passed to its renderer, not only the
                // first one.
                if (rowInvalid) {
                    view.getRendererOf(model, field).a_("enterRowLabelError");
                }
            }
        }
        if (error == null) {
            return true;
        }
        // Reached only if some row failed, since every rowInvalid = true also fills error when it
        // is still null.
        form.J();
        controller2.showInfoMessage(error, false);
        return false;
    }

    /**
     * Walks every component of the registry, showing and configuring the rows that belong to the
     * current method and hiding the rest. Returns true only when a model is given and no row is
     * shown; with a null model it always returns false.
     */
    public static boolean styleFormFields(ParkingController controller2, MobileApp app2, CardGroup front, PaymentMethod model, TicketRegistry view, com.codename1.l.r form) {
        PaymentField currentField;
        aj rowComponent;
        boolean anyVisible = false;
        boolean conflict = false;
        aj currentComponent = null;
        for (int i = 0; i < view.getComponentCount(); i++) {
            com.codename1.l.j component = view.getComponent(i);
            // Without a model, a row belongs when its ticket count equals the card group's card
            // count; with a model, it belongs when getTicketAt finds a field. conflict carries
            // this show-or-hide decision for the rest of the loop.
            if (model == null) {
                if (view.countTicketsAt(i) != front.cardCount()) {
                    currentField = null;
                    conflict = false;
                } else {
                    currentField = view.getTicket(i);
                    conflict = true;
                }
            } else {
                PaymentField itemFind = view.getTicketAt(model, i);
                if (itemFind == null) {
                    conflict = false;
                    currentField = itemFind;
                } else {
                    conflict = true;
                    currentField = itemFind;
                }
            }
            if (conflict) {
                controller2.showComponent(component);
                // For a com.codename1.l.k component, the renderer row is shown only when the
                // statuses at that index are uniform (no model) or the field requires entry (with
                // a model).
                if (component instanceof com.codename1.l.k) {
                    com.codename1.l.d_2 row = view.getRenderer(i);
                    if (model == null) {
                        if (view.hasUniformStatusAt(i)) {
                            controller2.showComponent(row);
                        } else {
                            controller2.hideComponent(row);
                        }
                    } else if (currentField.isEntryRequired()) {
                        controller2.showComponent(row);
                    } else {
                        controller2.hideComponent(row);
                    }
                }
                if (currentField.isEditable()) {
                    rowComponent = view.getRowAt(i);
                    // The hint key follows mandatory. Without a model, the field format is used
                    // only when the codes at the index are uniform; otherwise an empty format is
                    // set.
                    rowComponent.d(controller2.resolve(currentField.mandatory ? "hintEnterRequired" : "hintOptional"));
                    if (model == null) {
                        if (view.hasUniformCodeAt(i)) {
                            rowComponent.b("fieldFormatProperty", currentField.format);
                            rowComponent.b("nOCutLongTextProperty", Boolean.TRUE);
                        } else {
                            rowComponent.b("fieldFormatProperty", "");
                        }
                    } else if (currentField.format != null) {
                        rowComponent.b("fieldFormatProperty", currentField.format);
                        rowComponent.b("nOCutLongTextProperty", Boolean.TRUE);
                    } else {
                        rowComponent.b("fieldFormatProperty", "");
                    }
                    if (currentField.isNumeric()) {
                        rowComponent.b(2);
                        FormDefaults.applyDefaultsAt(app2, rowComponent, 4);
                    } else if (currentField.isDecimal()) {
                        rowComponent.b(5);
                        FormDefaults.applyDefaultsAt(app2, rowComponent, 5);
                        FormDefaults.applyDefaultsAt(app2, rowComponent, 5);
                    } else {
                        rowComponent.b(0);
                        FormDefaults.applyDefaultsAt(app2, rowComponent, 1);
                    }
                    // chain the editable fields for focus traversal
                    rowComponent.g(currentComponent);
                    // rowComponent.g receives the previous editable row (null for the first one),
                    // and that previous row's f receives this one. Hidden rows touch neither call,
                    // so they leave the chain intact.
                    if (currentComponent != null) {
                        currentComponent.f(rowComponent);
                    }
                    currentComponent = rowComponent;
                } else {
                    // A shown non-editable field ends the chain: the last editable row's f gets
                    // null, and the next editable row starts a new chain.
                    if (currentComponent != null) {
                        currentComponent.f((com.codename1.l.j) null);
                    }
                    currentComponent = null;
                }
                anyVisible = true;
            }
            if (!conflict) {
                controller2.hideComponent(component);
            }
        }
        form.J();
        if (model == null || anyVisible) {
            return false;
        }
        return true;
    }
}
