package com.b.permit.response;

/**
 * Where FormUtils.routeAfterSubmit goes after a payment source was added, as FormUtils.prepareForm
 * worked it out, with an optional alert for the verify form.
 */
public class FormNavigation {

    private final boolean addedPayment;
    private final boolean fromRegister;
    private final String alertText;
    private final String alertUrl;
    private final boolean termsForm;

    public FormNavigation(boolean addedPayment, boolean fromRegister, String alertText, String alertUrl,
            boolean termsForm) {
        this.addedPayment = addedPayment;
        this.fromRegister = fromRegister;
        this.alertText = alertText;
        this.alertUrl = alertUrl;
        this.termsForm = termsForm;
    }

    public boolean isAddedPayment() {
        return addedPayment;
    }

    public boolean isFromRegister() {
        return fromRegister;
    }

    public String getAlertText() {
        return alertText;
    }

    public String getAlertUrl() {
        return alertUrl;
    }

    public boolean isTermsForm() {
        return termsForm;
    }
}
