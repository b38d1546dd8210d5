/*
 * Verifies a scanned tag and then runs a parking product purchase as a chain of background tasks
 * and form updates. createVerifyCallback turns the tag parameters into a product_verify request
 * and stores the reply in verifiedProduct. It then opens either the amount form or the pending
 * form. Each purchase step is a task from createPurchaseCallback with a numeric action, and the
 * user actions map to these as stage 1, 3 or 4. Each reply replaces purchaseResult, and its
 * fetchRatingUrl() value picks the next step: poll again after a delay, ask for a PIN, or show a
 * result form. verifiedProduct must be set before any purchase step, because building the reply
 * reads it.
 */
package com.app.payment;

import com.parking.app.ParkingController;
import com.b.permit.response.ProductRecord;
import com.b.permit.response.PurchaseRecord;
import com.codename1.l.aj;
import com.codename1.l.k;
import com.codename1.l.r;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.model.ServiceException;
import ee.brivono.framework.mobile.model.ResponseParser;
import ee.brivono.framework.mobile.model.ServiceException;

import java.util.Hashtable;

public class PaymentFlow {

    // Verifies a scanned product tag and then runs the purchase steps on the payment forms.
    private ParkingController app;
    /**
     * Used to look up forms and their fields by name.
     */
    private MobileApp formManager;

    /**
     * Set by parseTrigger to 1 for an ID tag, 2 for a LABEL tag or 3 for a command tag, and reset
     * to 0 after the verify query is built.
     */
    private int triggerType;
    private String triggerName;
    private String triggerValue;

    /**
     * When true, the PIN is read from settingsForm instead of payForm3, and the PIN prompt on
     * payForm3 is hidden.
     */
    private boolean fromSettings = false;

    /**
     * Set by the verify task and read when purchase replies are built and forms are filled;
     * showVerifyError clears it.
     */
    public ProductRecord verifiedProduct = null;
    /**
     * Cleared after each verify and replaced by each purchase or check reply; its fetchRatingUrl()
     * value decides the next step.
     */
    public PurchaseRecord purchaseResult = null;

    public PaymentFlow(ParkingController app, MobileApp formManager) {
        this.app = app;
        this.formManager = formManager;
    }

    /**
     * Parse tag parameters to determine what kind of trigger this is.
     * Returns false if the tag format is not recognised.
     */
    private boolean parseTrigger(Hashtable params) {
        String technology = (String) params.get("TECHNOLOGY");
        String id = (String) params.get("ID");
        // ID takes precedence over LABEL. For example, {TECHNOLOGY:"NFC", ID:"7", LABEL:"x"} gives
        // type 1, name "NFCID" and value "7".
        if (id != null) {
            triggerType = 1;
            triggerName = technology + "ID";
            triggerValue = id;
            return true;
        } else {
            String label = (String) params.get("LABEL");
            if (label != null) {
                triggerType = 2;
                triggerName = technology + "Label";
                triggerValue = label;
                return true;
            } else {
                String tt = (String) params.get("tt");
                String ts = (String) params.get("ts");
                if (tt != null && ts != null
                        && !ts.equals("*") && !ts.equals("?")) {
                }
                String st = (String) params.get("st");
                // equalsIgnoreCase returns false for a null st, so a tag without ID, LABEL or st
                // "X"/"x" is rejected. For a command tag the value comes from COMMAND.
                if (!"X".equalsIgnoreCase(st)) {
                    return false;
                } else {
                    triggerType = 3;
                    triggerName = technology + "Command";
                    triggerValue = (String) params.get("COMMAND");
                    return true;
                }
            }
        }
    }

    /**
     * onStart shows loading, doInBackground builds the query and calls product_verify, and
     * onSuccess picks the next form; any exception thrown in the background reaches onError.
     */
    public MobileApp.TaskCallback createVerifyCallback(final Hashtable params) {
        return new MobileApp.TaskCallback() {

            @Override
            public void onStart(MobileApp.CancellableTask task, Object result) {
	        app.showLoading(formManager.getPlatformForm());
	    }

            @Override
            public void doInBackground(MobileApp.CancellableTask callback, Object result) throws Exception {
                // The localized "errorQRInvalid" text becomes the exception message, which onError
                // shows.
                if (!parseTrigger(params)) {
                    throw new Exception(app.resolve("errorQRInvalid"));
                }
                Hashtable query = app.getParams();
                // Stays true only for label triggers, which add isLabel and possibly partnerID to
                // the query.
                boolean isLabel = true;
                if (triggerType == 1) {
                    query.put("isID", "1");
                    isLabel = false;
                } else if (triggerType == 2) {
                } else if (triggerType == 3) {
                    query.put("isCommand", "1");
                    isLabel = false;
                } else {
                    r startForm = formManager.getForm("startForm");
                    aj tagCodeField = formManager.findSpinner("tagCodeField", startForm);
                    triggerValue = tagCodeField.v();
                }
                // The trigger fields are cleared once copied into the query, so a later verify
                // starts from parseTrigger again.
                query.put("triggeredBy", triggerName);
                triggerType = 0;
                triggerName = "";
                if (isLabel) {
                    query.put("isLabel", "1");
                    // partnerID is sent as "-" only when the app property is present.
                    String partnerKey = MobileApp.getProperty("X-Parking-Ecosystem-ID");
                    if (partnerKey != null) {
                        query.put("partnerID", "-");
                    }
                }
                query.put("data", triggerValue);
                verifiedProduct = (ProductRecord) app.requestOperationDefault("product_verify", query);
                // Clearing the old purchase matters because createPurchaseCallback switches to
                // product_check whenever a previous purchaseResult has strategy 2.
                purchaseResult = null;
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask callback, Object result) {
                // A product that already carries a cost text skips amount entry and starts the
                // purchase as stage 0. Otherwise loading stops and payForm1 collects the amount.
                if (verifiedProduct.costText != null) {
                    showPendingStage(0);
                } else {
                    app.stopLoading();
                    showAmountForm();
                }
            }

            @Override
            public void onError(MobileApp.CancellableTask callback, Object result, Exception ex) {
                // Service errors are expected replies and are not printed, but both kinds end
                // loading and show an info message.
                if (!(ex instanceof ServiceException)) {
                    ex.printStackTrace();
                }
                app.stopLoading();
                app.showInfoMessage(app.buildFormCallback(callback), false);
            }
        };
    }

    /**
     * The badge on pendingPayForm is filled on the form thread before the form is shown, and the
     * stage is passed along for restorePendingStage to resume with.
     */
    private void showPendingStage(final int stage) {
        app.runOnFormThread(new Runnable() {
            @Override
            public void run() {
                r form = formManager.getForm("pendingPayForm");
                form.b("stage", new Integer(stage));
                fillInfoBadge(form, true, app.resolve("pleaseWaitTitle"));
            }
        });
        app.showForm("pendingPayForm");
    }

    /**
     * Resumes the purchase flow at the stage stored on the given form.
     */
    public void restorePendingStage(r form) {
        app.setCurrentForm(form);
        app.showLoading(form);
        Integer stage = (Integer) form.e("stage");
        // The stored stage becomes the purchase action, with no service id and no prior delay.
        app.runTask(createPurchaseCallback(stage.intValue(), null, null, 0L));
    }

    /**
     * The action picks the request. A negative action checks serviceId, 3 confirms, 4 declines,
     * and 1 adds amount or subject extras. Other values send just the product code and sales
     * place; the scheduled repeat uses 2. totalDelay is the previous poll delay, with 0 meaning
     * none yet.
     */
    private MobileApp.TaskCallback createPurchaseCallback(final long action, final String inquiry, final String serviceId, final long totalDelay) {
        return new MobileApp.TaskCallback() {

            @Override
            public void doInBackground(MobileApp.CancellableTask callback, Object result) throws Exception {
                Hashtable query = app.getParams();
                String endpoint = "product_purchase";
                String data = null;
                // A check is sent for negative actions (by serviceId) or when the previous reply
                // asked to keep polling (by packageId); otherwise a purchase is sent.
                if (action < 0L) {
                    endpoint = "product_check";
                    data = serviceId;
                } else if (purchaseResult != null && purchaseResult.fetchRatingUrl() == 2) {
                    endpoint = "product_check";
                    data = purchaseResult.packageId;
                }
                // A reply is built only when no check id was chosen.
                String reply = data;
                if (reply == null) {
                    if (action == 3L) {
                        // With consent inquiry "ask_pay_confirm", the reply is ",,Y" and no PIN is
                        // read. Otherwise at most two PIN characters are sent, so a PIN "1234"
                        // gives ",,12,".
                        if ("ask_pay_confirm".equals(purchaseResult.pendingServiceConsentInquiry2)) {
                            reply = ",,Y";
                        } else {
                            r form = formManager.getForm(fromSettings ? "settingsForm" : "payForm3");
                            aj pinField = formManager.findSpinner("pinField", form);
                            String pin = pinField.v();
                            String pin2 = ",," + pin.substring(0, Math.min(pin.length(), 2));
                            reply = pin2 + ",";
                        }
                    } else if (action == 4L) {
                        reply = ",,N";
                    } else {
                        // For example, productCode "P1" and salesPlaceId "S9" give "P1,S9".
                        reply = verifiedProduct.productCode + ",";
                        if (verifiedProduct.salesPlaceId != null) {
                            reply = reply + verifiedProduct.salesPlaceId;
                        }
                        // Continuing that example, action 1 with strategy 2 and amount "5" (not
                        // fromSettings) gives "P1,S9,,5". With strategy 4 and subject "abc" it
                        // gives "P1,S9,,,subject:abc".
                        if (action == 1L && verifiedProduct.fetchRatingUrl() == 2) {
                            String reply2 = reply + ",";
                            if (fromSettings) {
                                r vehicleForm = formManager.getForm("settingsForm");
                                aj pinField = formManager.findSpinner("pinField", vehicleForm);
                                String pin = pinField.v();
                                reply2 = reply2 + pin.substring(0, Math.min(pin.length(), 2));
                            }
                            r amountForm = formManager.getForm("payForm1");
                            aj amountField = formManager.findSpinner("amountField", amountForm);
                            reply = reply2 + "," + amountField.v();
                        } else if (action == 1L && verifiedProduct.fetchRatingUrl() == 4) {
                            r amountForm = formManager.getForm("payForm1");
                            aj subjectField = formManager.findSpinner("subjectField", amountForm);
                            reply = reply + ",,,subject:" + (subjectField != null ? subjectField.v() : "");
                        }
                    }
                }
                // After showVerifyError nulls verifiedProduct, the check is sent without this
                // partnerID.
                if (verifiedProduct != null) {
                    query.put("partnerID", verifiedProduct.partnerId);
                }
                query.put("data", reply);
                purchaseResult = (PurchaseRecord) app.requestOperationDefault(endpoint, query);
            }

            @Override
            public void onError(MobileApp.CancellableTask callback, Object result, Exception ex) {
                // A service error with a pending consent inquiry and a non-empty service id starts
                // a check for that service. A service error with only a pending URL shows that
                // message and ends the flow.
                boolean serviceError = ex instanceof ServiceException;
                ResponseParser moreInfoResult = app.getPendingResult();
                if (!serviceError) {
                    ex.printStackTrace();
                } else {
                    if (moreInfoResult.pendingServiceConsentInquiry != null && moreInfoResult.pendingServiceID != null
                            && moreInfoResult.pendingServiceID.length() > 0) {
                        app.showInfoMessage(app.buildFormCallback(callback), true);
                        showVerifyError(moreInfoResult);
                        return;
                    } else {
                        if (moreInfoResult.pendingServiceURL != null) {
                            app.setCurrentForm((r) null);
                            app.isError();
                            app.showMessage(app.buildFormCallback(callback), moreInfoResult.pendingServiceURL);
                            String msgId = moreInfoResult.pendingServiceID;
                            if (msgId == null || msgId.length() <= 0) {
                            }
                            return;
                        }
                    }
                }
                // An authorization error code sends the user back to the PIN form with the
                // message. Any other error clears the current form first.
                if (serviceError && ((ServiceException) ex).url.startsWith("err_product_auth")) {
                    showPinForm();
                } else {
                    app.setCurrentForm((r) null);
                    app.isError();
                }
                app.showInfoMessage(app.buildFormCallback(callback), false);
            }

            @Override
            public void onStart(MobileApp.CancellableTask arg0, Object arg1) {
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask callback, Object result) {
                // Strategy 2 keeps polling, 3 asks for a PIN, 4 opens payForm4, and 5 or 6 open
                // payForm5; other values leave the current form as it is.
                int strategy = purchaseResult.fetchRatingUrl();
                if (strategy == 2) {
                    app.runOnFormThread(new Runnable() {

                        @Override
                        public void run() {
                            r form3 = formManager.getForm("pendingPayForm");
                            fillInfoBadge(form3, true, purchaseResult.info);
                        }

                    });
                    // The first poll waits 2500 ms. Later polls pass the previous delay to
                    // computeBackoffMs, so the next task receives 2500, then whatever that
                    // returns.
                    long delay = 2500L;
                    if (totalDelay <= 0L) {
                        delay = 2500L;
                    } else {
                        delay = app.computeBackoffMs(totalDelay);
                    }
                    long totalDelay2 = delay;
                    // Poll the purchase state again after the delay
                    ScheduledTask tmpHandler = new ScheduledTask(app) {

		        @Override
		        public void execute() {
		            // A negative action is kept so a service-id check keeps checking the same
		            // service. Otherwise action 2 is used, and the strategy-2 purchaseResult makes
		            // it a product_check by packageId.
		            app.runTask(createPurchaseCallback(action < 0L ? action : 2L, null, serviceId, totalDelay2));
		        }
	            };
	            app.postDelayed(delay, tmpHandler);
                } else if (strategy == 3) {
                    showPinForm();
                } else if (strategy == 4) {
                    showForm4();
                } else if (strategy == 5 || strategy == 6) {
                    showForm5();
                }
            }

        };
    }

    /**
     * verifiedProduct is cleared so the check carries no partnerID, and action -10 makes it a
     * product_check for the pending service id.
     */
    private void showVerifyError(final ResponseParser moreInfoResult) {
        verifiedProduct = null;

        app.runTask(createPurchaseCallback(-10L, moreInfoResult.pendingServiceConsentInquiry,
                moreInfoResult.pendingServiceID, 0L));
    }

    /**
     * Stage 1 becomes action 1, which adds the amount or subject entered on payForm1.
     */
    public void startVerify() {
        showPendingStage(1);
    }

    public boolean confirmPayment() {
        // No PIN is needed when consent is asked or the PIN comes from settings. This reads
        // purchaseResult, so a purchase reply must already exist.
        if ("ask_pay_confirm".equals(purchaseResult.pendingServiceConsentInquiry2) || fromSettings) {
            showPendingStage(3);
            return true;
        } else {
            r form = formManager.getForm("payForm3");
            aj pinField = formManager.findSpinner("pinField", form);
            String pin = pinField.v().trim();
            // An empty PIN shows a field error using the label without a trailing colon ("PIN:"
            // becomes "PIN") and does not advance. Every path returns true.
            if (pin.length() == 0) {
                String title = app.resolve("merchant.payPINLabel");
                if(title.endsWith(":")) title = title.substring(0, title.length() - 1);
                app.showInfoMessage(app.formatFieldError(title), false);
                return true;
            }
        }
        showPendingStage(3);
        return true;
    }

    /**
     * Stage 4 becomes action 4, which sends the ",,N" decline reply.
     */
    public boolean cancelPayment() {
        showPendingStage(4);
        return true;
    }

    private void showForm4() {
        showPendingForm("payForm4", false);
    }

    private void showForm5() {
        showPendingForm("payForm5", true);
    }

    /**
     * payForm4 is shown without the badge header and payForm5 with it, both showing the latest
     * purchase info.
     */
    private void showPendingForm(final String formName, final boolean showHeader) {
        app.runOnFormThread(new Runnable() {
            @Override
            public void run() {
                final r paymentFeedbackForm = formManager.getForm(formName);
                fillInfoBadge(paymentFeedbackForm, showHeader, purchaseResult.info);
                paymentFeedbackForm.J();
            }
        });
        app.showForm(formName);
    }

    private void fillInfoBadge(r form, boolean showHeader, String info) {
        k infoContainer = formManager.findContainer("infoContent", form);
        // markFormSetUp makes this block run once per form, so later calls reuse the badge created
        // here instead of adding another.
        if (app.isFormNotSetUp(form)) {
            // Replace the placeholder container with the badge on first use
            k badgeContainer = formManager.findContainer("badgeContainer", form);
            SessionBadge cmp = new SessionBadge(app, formManager, false, showHeader);
            infoContainer.b(badgeContainer, cmp, null);
            infoContainer.b("badgeContainer", (Object) cmp);
            app.markFormSetUp(form);
        }
        SessionBadge cmp = (SessionBadge) infoContainer.e("badgeContainer");
        cmp.setText(info);
        form.J();
    }

    private void showAmountForm() {
        app.runOnFormThread(new Runnable() {
            @Override
            public void run() {
                r form = formManager.getForm("payForm1");
                aj amountField = formManager.findSpinner("amountField", form);
                amountField.b("");
                String formatString1 = app.resolve("merchant.payReadyInfo");
                // For example, a template "Pay %s1 at %s2" with product "Day pass" and partner
                // "Lot A" gives "Pay Day pass at Lot A".
                String formatString2 = StringUtil.replaceAll(formatString1, "%s1", verifiedProduct.productName);
                String formatString3 = StringUtil.replaceAll(formatString2, "%s2", verifiedProduct.partnerName);
                formManager.findList("payInfo", form).b(formatString3);
                // The amount section is shown only for strategy 2, which is the case where action
                // 1 appends the amount to the reply.
                boolean rewardsCapable = verifiedProduct.fetchRatingUrl() == 2;
                if (rewardsCapable) {
                    app.showComponent(formManager.findContainer("amountContent", form));
                } else {
                    app.hideComponent(formManager.findContainer("amountContent", form));
                }

                form.J();
            }
        });

        app.showForm("payForm1");
    }

    private void showPinForm() {

        app.runOnFormThread(new Runnable() {
            @Override
            public void run() {
                r form = formManager.getForm("payForm3");
                aj pinField = formManager.findSpinner("pinField", form);
                pinField.b("");
                // The PIN prompt is hidden under the same conditions in which confirmPayment and
                // the confirm reply skip the PIN.
                if(fromSettings || "ask_pay_confirm".equals(purchaseResult.pendingServiceConsentInquiry2)) {
                    app.hideComponent(formManager.findTable("pinLabel", form));
                    app.hideComponent(pinField);
                } else {
                    app.showComponent(formManager.findTable("pinLabel", form));
                    app.showComponent(pinField);
                }

                String title = "";
                // The product name is preferred as the title, falling back to the purchase info.
                if (verifiedProduct != null && verifiedProduct.productName != null) {
                    title = verifiedProduct.productName;
                } else if (purchaseResult != null) {
                    title = purchaseResult.info;
                }

                formManager.findList("formTitle", form).b(title);

                // A rewards cost marks the credit cost with "*" and explains the rewards part.
                // Otherwise a total above the base cost marks the total and explains fees; for
                // example, totalCost 12 over cost 10 takes the fees branch. An equal total shows
                // the total with the note cleared.
                if (purchaseResult.rewardsCost > 0) {
                    formManager.findTable("actualCostValue", form).b(purchaseResult.creditCostText + "*");
                    String payInfo = app.resolve("merchant.payActualCostInfo");
                    payInfo = StringUtil.replaceAll(payInfo, "%s1", purchaseResult.rewardsCostText);
                    formManager.findList("actualCostInfo", form).b("* " + payInfo);
                } else if (purchaseResult.totalCost > purchaseResult.cost) {
                    formManager.findTable("actualCostValue", form).b(purchaseResult.totalCostText + "*");
                    String payInfo = app.resolve("merchant.payActualCostInfoFees");
                    payInfo = StringUtil.replaceAll(payInfo, "%s1", purchaseResult.costText);
                    formManager.findList("actualCostInfo", form).b("* " + payInfo);
                } else {
                    formManager.findTable("actualCostValue", form).b(purchaseResult.totalCostText);
                    formManager.findList("actualCostInfo", form).b("");
                }

                form.J();
            }
        });
        app.showForm("payForm3");
    }
}
