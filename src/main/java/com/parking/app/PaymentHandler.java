/*
 * Handles the wallet-charge confirmation step and the parking verify request used before a parking
 * form opens. tryFundPayment decides whether a zero-balance wallet account must confirm a charge
 * first. If so, it runs a background task that fetches the default charge amount and asks the
 * user. On confirmation it sets isConfirmed and calls validateAndProceed again. The static verify
 * callback calls parking_verify in the background and passes the result to verifyAndPay, which
 * either shows zone verify content through checkZoneVerify or opens the parking form.
 */
package com.parking.app;

import com.selvevia.car.CarRegistrationFlow;
import com.app.payment.ConnectorUtils;
import com.app.payment.ZoneEntry;
import com.b.permit.response.AmountHolder;
import com.b.permit.response.PaymentResponse;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.model.Account2;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.model.ParkingZoneParser;

import java.util.Hashtable;

public class PaymentHandler {
    private ParkingController controller;
    /**
     * Set only after the user confirms a wallet charge, and nothing in this class clears it, so
     * later tryFundPayment calls on the same handler return false.
     */
    private boolean isConfirmed = false;

    public PaymentHandler(ParkingController controller) {
        this.controller = controller;
    }

    /**
     * Returns true when it has started the confirmation task, in which case the caller must stop;
     * false means no confirmation is needed.
     */
    public boolean tryFundPayment(final ParkingZoneParser parser, final com.codename1.l.r parent) {
        final Account2 account = this.controller.getAccountStore();
        // Applies only when all of these hold: a loaded account with exactly zero available funds,
        // billing type "P", a funding type other than "R", and a zone whose partner is a wallet
        // partner.
        if (!this.isConfirmed && account != null && account.availableFunds == 0.0d) {
            if ("P".equals(account.billingType) && !"R".equals(account.fundingType)) {
                ParkingConfig appConfig = this.controller.getAppConfigLogic();
                if (appConfig.isWalletPartner(parser.partnerId)) {
                    ParkingSession info = this.controller.getCurrentRecord();
                    // a running session that already belongs to a wallet partner needs no fund check
                    if (info == null || info.sessionID == null || info.ownerPartnerID == null || !appConfig.isWalletPartner(info.ownerPartnerID)) {
                        this.controller.runTask(createFundCheckCallback(parent, parser));
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private MobileApp.TaskCallback createFundCheckCallback(final com.codename1.l.r form, final ParkingZoneParser parser) {
        return new MobileApp.TaskCallback() {
            private String defaultFunds = null;

            @Override
            public void onStart(MobileApp.CancellableTask task, Object data) {
                PaymentHandler.this.controller.resetCancelForm(form);
            }

            @Override
            public void doInBackground(MobileApp.CancellableTask task, Object data) throws Exception {
                // The active source at index 0 is read. If the account has no payment sources, no
                // request is made and defaultFunds stays null.
                Account2 account = PaymentHandler.this.controller.getAccountStore();
                String tag = null;
                if (!(account == null || account.parking == null || account.parking.paymentSources == null)) {
                    tag = account.parking.paymentSources.getActiveSourceId(0);
                }
                if (tag != null) {
                    Hashtable params = PaymentHandler.this.controller.getParams();
                    params.put("data", tag);
                    this.defaultFunds = ((PaymentResponse) PaymentHandler.this.controller.requestOperationDefault("account_fund_check", params)).defaultAmountText;
                }
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask task, Object data) {
                PaymentHandler.this.controller.setupCancelForm(form);
                // External zones use the "EVC" variant of the confirm text, and a missing default
                // amount leaves %optionalChargeAmount empty.
                String message = StringUtil.replaceAll(StringUtil.replaceAll(PaymentHandler.this.controller.resolve("confirmWalletPayment" + (parser.isExternalZone() ? "EVC" : "")), "%partner", parser.partnerName), "%optionalChargeAmount", this.defaultFunds != null ? this.defaultFunds : "");
                PaymentHandler.this.controller.showConfirmRun(PaymentHandler.this.controller.resolve("pleaseConfirmTitle"), message, PaymentHandler.this.controller.resolve("confirmButton"), PaymentHandler.this.controller.resolve("cancel"), new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the form thread. isConfirmed is set before validateAndProceed,
                        // so a repeat tryFundPayment call returns false instead of prompting
                        // again.
                        PaymentHandler.this.controller.runOnFormThread(new Runnable() {
                            @Override
                            public void run() {
                                PaymentHandler.this.isConfirmed = true;
                                PaymentHandler.this.controller.validateAndProceed((ParkingSession) null, true);
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(MobileApp.CancellableTask task, Object value, Exception error) {
                // The cancel form is restored on the form thread, and the error is passed to
                // handleError.
                PaymentHandler.this.controller.runOnFormThread(new Runnable() {
                    @Override
                    public void run() {
                        PaymentHandler.this.controller.setupCancelForm(form);
                    }
                });
                PaymentHandler.this.controller.handleError(task, error);
            }
        };
    }

    /**
     * Builds a callback for the parking_verify request, sent with services "parking", triggeredBy
     * "manual" and the given data and partner id.
     */
    public static MobileApp.TaskCallback createParkingVerifyCallback(final ParkingController controller2, final com.codename1.l.r form, final String data, final String partnerId) {
        return new MobileApp.TaskCallback() {
            private AmountHolder amountHolder;

            @Override
            public void onStart(MobileApp.CancellableTask task, Object value) {
                controller2.showLoading(form);
            }

            @Override
            public void doInBackground(MobileApp.CancellableTask task, Object value) throws Exception {
                Hashtable params = controller2.getParams();
                params.put("services", "parking");
                params.put("data", data);
                params.put("partnerID", partnerId);
                params.put("triggeredBy", "manual");
                this.amountHolder = controller2.toAmountHolder((ParkingZoneParser) controller2.requestOperationDefault("parking_verify", params));
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask task, Object value) {
                // verifyAndPay runs on the form thread with the holder that doInBackground stored.
                controller2.runOnFormThread(new Runnable() {
                    @Override
                    public void run() {
                        PaymentHandler.verifyAndPay(form, controller2, amountHolder, data, partnerId);
                    }
                });
            }

            @Override
            public void onError(MobileApp.CancellableTask task, Object value, Exception error) {
                controller2.stopLoading();
                controller2.handleError(task, error);
            }
        };
    }

    public static void verifyAndPay(com.codename1.l.r form, ParkingController controller2, AmountHolder result, String data, String partnerId) {
        // The parking form opens when there is no result or checkZoneVerify returns false;
        // otherwise checkZoneVerify has already shown the zone verify content.
        if (result == null || !checkZoneVerify(form, controller2, result.getAmount())) {
            controller2.openParkingForm(form.bf(), null, data, partnerId, result, false);
        }
    }

    public static boolean checkZoneVerify(com.codename1.l.r form, ParkingController controller2, ParkingZoneParser result) {
        // Returns true only in web registration mode, when one of the zone's listed outlet numbers
        // yields an entry whose country code equals the car summary name. That result is stored on
        // the form as "zoneVerifyData" before the content is shown. Any missing input returns
        // false.
        if (!RegistrationFormHelper.isWebRegistrationMode(controller2.getRegistrationType())) {
            return false;
        }
        String carId = CarRegistrationFlow.getCarSummaryName(controller2);
        if (carId == null || result == null || controller2.getTranslationManager() == null) {
            return false;
        }
        String zoneNumbers = result.handleText("outletNumbersList");
        if (zoneNumbers == null) {
            return false;
        }
        for (String n : ConnectorUtils.splitList(zoneNumbers)) {
            ZoneEntry zone = ConnectorUtils.buildOutputEntry(controller2, n);
            if (carId.equals(zone.getCountryCode())) {
                form.b("zoneVerifyData", result);
                controller2.showFormContent(form);
                return true;
            }
        }
        return false;
    }
}
