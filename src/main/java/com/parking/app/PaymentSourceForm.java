/*
 * Fills the "adminPaymentSourceForm" screen for one payment source and then shows it. Each widget
 * is looked up by name on that form and shown or hidden based on the source's binding state,
 * whether it is the primary source, the showSecondary switch and the account's funding type. The
 * status badge is created on the first call and cached on the data container, so later calls reuse
 * it.
 */
package com.parking.app;

import com.codename1.l.ai;
import com.app.payment.ScreenBinding;
import com.app.payment.SessionBadge;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.model.Account2;

public class PaymentSourceForm {
    /**
     * Order matters here: the top-up checkbox step can clear hasDefaultAmountText, and the
     * set-primary and set-secondary steps set anyButtons, which decides the "or" label at the end.
     */
    public static void populatePaymentSourceForm(ScreenBinding paymentSourcesModel, boolean isPrimarySource, boolean showSecondary, MobileApp app2, boolean autoTopupEnabled, ParkingController controller2) {
        com.codename1.l.v label;
        boolean none = false;
        boolean anyButtons = false;
        com.codename1.l.r paymentSourceForm = app2.getForm("adminPaymentSourceForm");
        paymentSourceForm.b("paymentSourcesModel", paymentSourcesModel);
        com.codename1.l.v desc = app2.findLabel("paymentSourceDesc", paymentSourceForm);
        // A form with a "paymentSourceDesc" label gets the binding's display name; otherwise the
        // method name and description go to two separate components.
        if (desc != null) {
            desc.b(paymentSourcesModel.getBinding().getDisplayName(false));
        } else {
            com.app.payment.FormUtils.setTextOfComponent(app2, "paymentMethodName", paymentSourceForm, paymentSourcesModel.getBinding().methodName);
            com.app.payment.FormUtils.setTextOfComponent(app2, "paymentMethodDescription", paymentSourceForm, paymentSourcesModel.getBinding().description);
        }
        ai htmlTextView = app2.findTextArea("primaryNotes", paymentSourceForm);
        com.codename1.l.d_2 setPrimaryButton = app2.findButton("setPrimaryButton", paymentSourceForm);
        boolean hasDefaultAmountText = false;
        com.codename1.l.v topupAmountLabel = app2.findLabel("topupAmount", paymentSourceForm);
        // The default amount counts only when the label exists and the text is non-blank.
        if (topupAmountLabel != null && paymentSourcesModel.getBinding().defaultAmountText != null && paymentSourcesModel.getBinding().defaultAmountText.trim().length() > 0) {
            topupAmountLabel.b(paymentSourcesModel.getBinding().defaultAmountText);
            hasDefaultAmountText = true;
        }
        com.codename1.l.g_2 topupCheckbox = app2.findCheckBox("autoTopupCheckbox", paymentSourceForm);
        if (topupCheckbox != null) {
            // The checkbox is hidden when auto top-up is enabled both in the app and on the
            // source. Otherwise it is hidden for a missing account or funding type "R", which also
            // hides the default amount container. In the remaining case it is shown after d()
            // receives autoEnabled.
            if (autoTopupEnabled && paymentSourcesModel.getBinding().autoEnabled) {
                controller2.hideComponent(topupCheckbox);
            } else {
                Account2 account = controller2.getAccountStore();
                if (account == null || "R".equals(account.fundingType)) {
                    controller2.hideComponent(topupCheckbox);
                    hasDefaultAmountText = false;
                } else {
                    topupCheckbox.d(paymentSourcesModel.getBinding().autoEnabled);
                    controller2.showComponent(topupCheckbox);
                }
            }
        }
        com.codename1.l.k defaultAmountContainer = app2.findContainer("defaultAmountContainer", paymentSourceForm);
        if (hasDefaultAmountText) {
            controller2.showComponent(defaultAmountContainer);
        } else {
            controller2.hideComponent(defaultAmountContainer);
        }
        com.codename1.l.k badgeCont = app2.findContainer("badgeContainer", paymentSourceForm);
        com.codename1.l.k formBody = app2.findContainer("dataContainer", paymentSourceForm);
        // the badge is created once and cached on the data container
        SessionBadge badge = (SessionBadge) formBody.e("badgeContainer");
        // On a repeat call the cached badge is found, so no second badge is added to the
        // container.
        if (badge == null) {
            badge = new SessionBadge(controller2, app2, false, true);
            formBody.b(badgeCont, badge.asComponent(), null);
            formBody.b("badgeContainer", (Object) badge);
        }
        // Invalid takes precedence over pending, and pending over cancelled; a source in none of
        // these states hides the badge.
        if (paymentSourcesModel.getBinding().isInvalid()) {
            badge.setTitleAndBody(controller2.resolve("thisPaymentSourceIsInvalid"), "");
            controller2.showComponent(badge.asComponent());
        } else if (paymentSourcesModel.getBinding().isPending()) {
            badge.setTitleAndBody(controller2.resolve("thisPaymentSourceIsPending"), "");
            controller2.showComponent(badge.asComponent());
        } else if (paymentSourcesModel.getBinding().isCancelled()) {
            badge.setTitleAndBody(controller2.resolve("thisPaymentSourceIsCancelled"), "");
            controller2.showComponent(badge.asComponent());
        } else {
            controller2.hideComponent(badge.asComponent());
        }
        // The primary note shows only for an active primary source.
        if (!isPrimarySource || !paymentSourcesModel.getBinding().isActive()) {
            controller2.hideComponent(htmlTextView);
        } else {
            controller2.showComponent(htmlTextView);
            htmlTextView.b(controller2.resolve("thisIsPrimaryPaymentSource"));
        }
        com.codename1.l.k setPrimaryButtonContainer = app2.findContainer("setPrimaryButtonContainer", paymentSourceForm);
        // Set-primary and set-secondary never show together: the first needs an active non-primary
        // source, the second an active primary source with showSecondary. Either one sets
        // anyButtons.
        if (isPrimarySource || !paymentSourcesModel.getBinding().isActive()) {
            controller2.hideComponent(setPrimaryButton);
            controller2.hideComponent(setPrimaryButtonContainer);
        } else {
            anyButtons = true;
            controller2.showComponent(setPrimaryButton);
            controller2.showComponent(setPrimaryButtonContainer);
        }
        com.codename1.l.k setSecondaryButtonContainer = app2.findContainer("setSecondaryButtonContainer", paymentSourceForm);
        com.codename1.l.d_2 setSecondaryButton = app2.findButton("setSecondaryButton", paymentSourceForm);
        if (!showSecondary || !isPrimarySource || !paymentSourcesModel.getBinding().isActive()) {
            controller2.hideComponent(setSecondaryButton);
            controller2.hideComponent(setSecondaryButtonContainer);
        } else {
            anyButtons = true;
            controller2.showComponent(setSecondaryButton);
            controller2.showComponent(setSecondaryButtonContainer);
        }
        com.codename1.l.k twoButtonsContainer = app2.findContainer("twoButtonsContainer", paymentSourceForm);
        com.codename1.l.d_2 cancelButton = app2.findButton("cancelButton", paymentSourceForm);
        com.codename1.l.k cancelButtonContainer = app2.findContainer("cancelButtonContainer", paymentSourceForm);
        // A cancellable source hides the plain cancel button and shows the two-button container,
        // and a non-cancellable source does the reverse; both branches look up the same "orLabel".
        if (paymentSourcesModel.getBinding().cancellable) {
            controller2.hideComponent(cancelButton);
            controller2.showComponent(cancelButtonContainer);
            controller2.showComponent(twoButtonsContainer);
            label = app2.findLabel("orLabel", paymentSourceForm);
        } else {
            controller2.showComponent(cancelButton);
            controller2.hideComponent(cancelButtonContainer);
            controller2.hideComponent(twoButtonsContainer);
            label = app2.findLabel("orLabel", paymentSourceForm);
        }
        // The "or" label shows only when a set button is shown and the source is not cancellable.
        if (anyButtons && !paymentSourcesModel.getBinding().cancellable) {
            none = true;
        } else {
            none = false;
        }
        if (none) {
            controller2.showComponent(label);
        } else {
            controller2.hideComponent(label);
        }
        controller2.showForm("adminPaymentSourceForm");
    }
}
