/*
 * Runs the parking app's server-backed flows: SMS phone registration, payments, value card
 * activation, product purchase, account web access, asset search, zone verification, valet tickets
 * and location lookup. Most flows are a MobileApp.TaskCallback in which onStart puts a form into
 * its loading state, execute sends a named operation with a Hashtable of parameters, and onSuccess
 * or onError updates the forms and stops the loading state. The SMS and payment flows keep polling
 * by scheduling a fresh task of themselves through a ScheduledTask and fireLongEvent. The tasks
 * share the pauseCount request counter, the result fields that execute writes and onSuccess reads,
 * and the cached location lookup.
 */
package com.parking.app;

import com.codename1.l.h_2;
import com.b.permit.response.AmountHolder;
import com.b.permit.response.AssetListResponse;
import com.b.permit.response.LocationList;
import com.parking.app.response.PaymentMethod;
import com.b.permit.response.PaymentResponse;
import com.b.permit.response.PaymentStatus;
import com.b.permit.response.PendingServiceResponse;
import com.b.permit.response.PurchaseRecord;
import com.b.permit.response.RedemptionResponse;
import com.b.permit.response.SmsResponse;
import com.parking.app.support.FormState;
import com.parking.app.support.PartnerOption;
import com.app.payment.PhoneNumbers;
import com.app.payment.ResultListener;
import com.app.payment.SessionGroup;
import com.app.payment.SessionListModel;
import com.app.payment.StyleConfig;

import ee.brivono.framework.mobile.AppContext;
import ee.brivono.framework.mobile.AppStorage;
import ee.brivono.framework.mobile.GpsLocation;
import ee.brivono.framework.mobile.LocationListener2;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.ValueOption;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.data.Tracker;
import ee.brivono.framework.mobile.net.Session;
import ee.brivono.framework.mobile.model.Account2;
import ee.brivono.framework.mobile.model.NameFormatter;
import ee.brivono.framework.mobile.model.ParkingRecord;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.model.ParkingZoneParser;
import ee.brivono.framework.mobile.model.ServiceException;
import ee.brivono.framework.mobile.notify.TimerProvider;
import ee.brivono.framework.mobile.menu.UiUtils;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * Coordinates the parking UI flows with the server API.
 */
@SuppressWarnings("unchecked")
public class ParkingController extends BaseController.AbstractComponentHandler implements NameFormatter, MobileApp.FormListener,
        LocationListener2, Session, Resolver, HeaderSource, Availability, Gateway, SessionProvider, TimerProvider {
    private static int pollIntervalMs = 250;
    private static int maxRetries = 2;
    /**
     * Compared with the data argument in the phone authentication error handler; only a request
     * whose data equals this value can lead to the already-registered prompt.
     */
    private static String anonymousName = "anonymous";
    private FormState formState;
    AppStorage storage;
    private AppContext appContext;
    /**
     * Passed to applyFormLoading, together with the form being loaded, by the onStart step of
     * every task.
     */
    com.codename1.l.v statusLabel;
    private FormRenderer formBuilder;
    private String appName;
    private com.codename1.l.t loadingImage;
    private com.codename1.l.t accountImage;
    private Tracker tracker;
    Timer refreshTimer;
    private ScheduledTask appState;
    /**
     * Set to the data each SMS poll carries forward, just before the next poll is scheduled. It is
     * cleared when the flow succeeds, when the server reports another status, when the task fails,
     * and when the user cancels the wait.
     */
    private String lastErrorMessage;
    /**
     * Time the current SMS wait is measured from, stored next to lastErrorMessage whenever another
     * poll is scheduled.
     */
    private long pendingTimestamp;
    /**
     * Task taken from a StyleConfig in applyPendingAction on the form thread, kept for use after
     * the form is prepared.
     */
    private MobileApp.TaskCallback pendingCallback;
    private GpsLocation lastLocation;
    /**
     * Last location lookup result; cachedAtMillis and lastLocation record when it was stored and
     * for which position, so findCachedDetermination can decide whether to reuse it.
     */
    private LocationList cachedDetermination;
    private long cachedAtMillis;
    private PermitController permitController;
    private StyleConfig currentMenu;
    public String title;
    protected MobileApp formManager;
    protected SessionListModel sessionManager;
    public PollTask listener;
    private boolean customOperationsEnabled;
    /**
     * Each of these three is written by the execute step of the payment, value card or product
     * purchase task and read back in that task's onSuccess. A later task of the same kind
     * overwrites the earlier result.
     */
    public PaymentStatus paymentResult = null;
    public RedemptionResponse priceRequest = null;
    public PurchaseRecord currentUser = null;
    private TermsHelper propertyModel;
    private SupportHelper supportHelper;
    private FeedbackEmailProvider dialogManager;
    Vector items;
    private final String baseUrl;
    /**
     * Request counter for the SMS authentication flow: every callback step returns early unless
     * its requestId equals this value. Incrementing it therefore silences all pending polls of the
     * older request.
     */
    private int pauseCount;
    private String currentAction;

    /**
     * Task callback that prepares the given form in its background step.
     */
    private class FormRefreshTask implements MobileApp.TaskCallback {
        private com.codename1.l.r form;

        FormRefreshTask(com.codename1.l.r form) {
            this.form = form;
        }

        @Override
        public void execute(MobileApp.CancellableTask task, Object context) throws Exception {
            // Only the background step does work. prepareForm runs off the UI thread, and the
            // start, error and success hooks are deliberately empty.
            ParkingController.this.prepareForm(form);
        }

        @Override
        public void onStart(MobileApp.CancellableTask task, Object context) {}

        @Override
        public void onError(MobileApp.CancellableTask task, Object context, Exception e) {}

        @Override
        public void onSuccess(MobileApp.CancellableTask task, Object context) {}
    }

    /**
     * Creates the phone authentication task, which polls the server until the SMS verification completes.
     * Results of a request that has been superseded (the request id no longer matches) are ignored.
     */
    private MobileApp.TaskCallback phoneAuthTask(int requestId, String data, String phoneNumber, boolean polling, long startTime) {
        // One poll of the SMS registration flow. The first call has polling false and shows the
        // loading state. Each later poll passes polling true and the time the wait started, so the
        // 20 second check spans the whole wait rather than one request.
        return new MobileApp.TaskCallback() {
            // Filled by execute and read by onSuccess of the same callback instance, so each poll
            // needs its own callback.
            SmsResponse response;

            @Override
            public void onStart(MobileApp.CancellableTask task, Object optionalParam) {
                // A stale request, one whose id no longer matches pauseCount after a cancel, stops
                // here without touching the UI. execute and onSuccess repeat the same check
                // because a cancel can happen between the steps.
                if (requestId != pauseCount) {
                    return;
                }
                if (formManager == null) {
                    return;
                }
                // Only the first request shows the verifying status and spinner. Polls run
                // silently so the form does not flicker every 2.5 seconds.
                if (!polling) {
                    Runnable showLoading = new Runnable() {
                        @Override
                        public void run() {
                            com.codename1.l.r currentForm = formManager.getCurrentForm();
                            applyFormLoading(currentForm, statusLabel);
                            if (usesFullSpinner()) {
                                showFormByName2(resolve("registerStatusVerifying"));
                            }
                            currentForm.J();
                        }
                    };
                    MobileApp.runOnUiThread(showLoading);
                }
            }

            @Override
            public void execute(MobileApp.CancellableTask task, Object optionalParam) throws Exception {
                if (requestId != pauseCount) {
                    return;
                }
                if (formManager == null) {
                    return;
                }
                // Only non-null arguments are sent, so a poll without a phone number sends just
                // the data value.
                Hashtable params = new Hashtable<>();
                if (phoneNumber != null) {
                    params.put("phoneNo", phoneNumber);
                }
                if (data != null) {
                    params.put("data", data);
                }
                response = (SmsResponse) requestOperationDefault("phone_auth", params);
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask task, Object optionalParam) {
                if (requestId != pauseCount) {
                    return;
                }
                if (formManager == null) {
                    return;
                }
                // The elapsed time is measured from startTime unless an SMS is sent in this step,
                // which restarts the clock.
                long now = startTime;
                if ("new".equals(response.status)) {
                    try {
                        // Status "new" means the server handed back an SMS number and text for the
                        // device to send. The wait is then timed from the moment the SMS went out.
                        sendSms(response.smsNumber, response.smsText);
                        now = System.currentTimeMillis();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        stopLoading();
                        final String defMessage;
                        // When the registration property has one of the five listed values, the
                        // message asks the user to enter the phone number. Any other value,
                        // including null, gets the plain SMS error message.
                        final String allowedRegistrationTypes = MobileApp.getProperty("X-Parking-Web-Registration");
                        if ("3".equals(allowedRegistrationTypes) || "5".equals(allowedRegistrationTypes) || "4".equals(allowedRegistrationTypes) || "6".equals(allowedRegistrationTypes) || "7".equals(allowedRegistrationTypes)) {
                            defMessage = resolve("errorPhoneAuthSMSEnterPhone");
                        } else {
                            defMessage = resolve("errorPhoneAuthSMS");
                        }
                        showRegistrationPrompt(defMessage);
                        return;
                    }
                } else {
                    // Any status other than "new" or "ongoing" ends polling. "success" logs in,
                    // and everything else returns to the register form with a status error.
                    if (!"ongoing".equals(response.status)) {
                        if ("success".equals(response.status)) {
                            runOnFormThread(new Runnable() {
                                @Override
                                public void run() {
                                    com.codename1.l.r verificationForm = formManager.getForm("registerSMSVerificationForm");
                                    hideLabel(formManager.findLabel("formTitle", verificationForm));
                                    hideLabel(formManager.findLabel("smsSendingInfo", verificationForm));
                                    verificationForm.J();
                                }
                            });
                            lastErrorMessage = null;
                            // The full number from the server and the number the user typed are
                            // both stored on the register form before login. The PIN has its
                            // spaces removed, so "12 34" is sent as "1234".
                            com.codename1.l.r registerForm = formManager.getForm("registerForm");
                            registerForm.b("registeredFullPhoneNo", response.fullPhoneNo);
                            // copy value for later use in the confirmation step
                            registerForm.b("userEnteredPhoneNo", phoneNumber);
                            runTask(loginTask(response.userId, StringUtil.replaceAll(formManager.findTextField("pinField", registerForm).v(), " ", ""),
                                    response.authToken, null, true, polling));
                            return;
                        }
                        // An unknown or failed status: the register form is shown again and the
                        // generic phone auth status error appears.
                        lastErrorMessage = null;
                        runOnFormThread(new Runnable() {
                            @Override
                            public void run() {
                                // show registration form again
                                showRegisterForm();
                            }
                        });
                        showFormNow(resolve("errorPhoneAuthStatus"), false);
                        return;
                    }
                    // For "ongoing", the original data is copied into message so the retry below
                    // sends the same data again.
                    response.message = data;
                    // after 20 seconds of polling offer the user to stop waiting
                    if (System.currentTimeMillis() - now > 20000L) {
                        runOnFormThread(new Runnable() {
                            @Override
                            public void run() {
                                com.codename1.l.f.g display = com.codename1.l.f.g.a();
                                if (getDisplayState(display) == 2) {
                                    showFormByName2(resolve("phoneVerificationTakesTooLong"));
                                    setCancelAction(new com.codename1.l.b.b_2() {
                                        @Override
                                        public void a(com.codename1.l.b.a_2 event) {
                                            runOnFormThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Cancelling bumps pauseCount, so the already
                                                    // scheduled poll and any in-flight steps fail their
                                                    // requestId check and stop.
                                                    pauseCount++;
                                                    lastErrorMessage = null;
                                                    stopLoading();
                                                }
                                            });
                                        }
                                    }, (CommandStyle) null);
                                }
                            }
                        });
                    }
                }
                final long registrationTime = now;
                // The next poll is scheduled only when message is non-null. It carries the same
                // requestId, phone number and start time, and uses polling true.
                if (response.message != null) {
                    final String message = response.message;
                    lastErrorMessage = message;
                    pendingTimestamp = registrationTime;
                    ScheduledTask retry = new ScheduledTask(ParkingController.this) {
                        @Override
                        public void fire() {
                            runTask(phoneAuthTask(requestId, message, phoneNumber, true, registrationTime));
                        }
                    };
                    fireLongEvent(retry, 2500L);
                }
            }

            @Override
            public void onError(MobileApp.CancellableTask task, Object optionalParam, Exception e) {
                if (requestId != pauseCount) {
                    return;
                }
                lastErrorMessage = null;
                if (formManager == null) {
                    return;
                }
                // ServiceException is the server's own error reply and is not printed. Any other
                // exception gets a stack trace.
                boolean userEr = (e instanceof ServiceException);
                if (!userEr) {
                    e.printStackTrace();
                }
                stopLoading();
                setProgressVisible(false);
                // anonymous registration of a phone number that already has an account
                if (anonymousName.equals(data) && phoneNumber != null && userEr) {
                    String code = ((ServiceException) e).error.code;
                    if ("illegal_access".equals(code) || "service_denied".equals(code)) {
                        String text = StringUtil.replaceAll(resolve("phoneIsAlreadyRegisteredMessage"), "%s", phoneNumber);
                        showConfirmRun(resolve("errorTitle"), text, resolve("settingsContinueCommand"), resolve("cancel"), new Runnable() {
                            @Override
                            public void run() {
                                runOnFormThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // display settings form with the updated phone number value
                                        com.codename1.l.r settingsForm = formManager.getForm("settingsForm");
                                        PhoneNumbers.bindPhone("phoneNoField", settingsForm, formManager, phoneNumber, ParkingController.this);
                                        formManager.findTextField("pinField", settingsForm).b("");
                                        showForm2("settingsForm");
                                    }
                                });
                            }
                        });
                        return;
                    }
                }
                // All other errors go through the generic error description for this task.
                describeErrorWithCause(describeTask(task), e);
            }
        };
    }

    /**
     * Requests the account balance and reports it to the given listener.
     */
    private void checkAccountFunds(final ResultListener resultListener) throws Exception {
        // The boolean flags passed to runAfterChecks decide which checks must pass before the
        // Runnable runs.
        runAfterChecks(true, false, false, new Runnable() {
            @Override
            public void run() {
                // The funds check is sent only when getSoleItem finds a location code, and that
                // code becomes the data parameter.
                final String zone = getSoleItem();
                if (zone != null) {
                    Hashtable params = getParams();
                    params.put("data", zone);
                    try {
                        PaymentResponse response = (PaymentResponse) requestOperationDefault("account_fund_check", params);
                        resultListener.onResult(response);
                    } catch (Exception ex) {
                        resultListener.onError(ex);
                    }
                } else {
                    // With no single location the listener still gets a callback, with a null
                    // response, so callers must handle null.
                    resultListener.onResult((PaymentResponse) null);
                }
            }
        });
    }

    /**
     * Starts a payment, or checks the state of a started one, and keeps polling until it completes.
     */
    private MobileApp.TaskCallback paymentTask(final com.codename1.l.r activateForm, final String data, final PaymentMethod method,
            final String transactionId, final boolean extendAllowed, final String paymentData, final boolean confirmed,
            final ParkingSession session) {
        // One step of the payment flow. With transactionId null it starts a payment; otherwise it
        // checks the state of the payment with that id. Unfinished payments reschedule this task
        // with the id the server returned.
        return new MobileApp.TaskCallback() {
            @Override
            public void onStart(MobileApp.CancellableTask task, Object context) {
                MobileApp.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The loading state and the starting message appear only on the first
                        // call. Polls just refresh the form. With extendAllowed the form is not
                        // put into its loading state.
                        if (transactionId == null) {
                            if (!extendAllowed) {
                                applyFormLoading(activateForm, statusLabel);
                            }
                            showFormByName2(resolve("paymentStatusStarting"));
                        }
                        activateForm.J();
                    }
                });
            }

            @Override
            public void execute(MobileApp.CancellableTask task, Object context) throws Exception {
                Hashtable params = getParams();
                // A check uses the cached-default request path, while a start is always sent
                // uncached with data "methodId,data". For example, method id 7 and data "X" give
                // "7,X". method is read only in this start branch.
                if (transactionId != null) {
                    params.put("data", transactionId);
                    paymentResult = (PaymentStatus) requestOperationDefault("payment_check", params);
                } else {
                    params.put("data", method.getId() + "," + data);
                    paymentResult = (PaymentStatus) sendRequestNoCache("payment_start", params);
                }
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask task, Object context) {
                // There are three outcomes: done and successful, done and failed, or still
                // running, which schedules another poll.
                boolean done = paymentResult.isDone();
                if (done && paymentResult.isSuccess()) {
                    // With extendAllowed, a successful payment is only the first step. The status
                    // text is cleared and the task from buildPaymentTask runs next with the same
                    // form, data and session.
                    if (extendAllowed) {
                        runOnFormThread(new Runnable() {
                            @Override
                            public void run() {
                                showFormByName2("");
                                runTask(buildPaymentTask(activateForm, paymentData, confirmed, session));
                            }
                        });
                        return;
                    }
                    // When a StyleConfig is pending, its task and form are taken up and the
                    // server's message is shown as a success. Otherwise the flow ends by appending
                    // to fundsForm3.
                    if (currentMenu != null) {
                        applyPendingAction(currentMenu);
                        showFormNow(paymentResult.message, true);
                        return;
                    }
                    append2("fundsForm3", "resizingContent");
                } else if (done && paymentResult.isFailed()) {
                    // On failure, an extend flow resets the form through setupCancelForm, while
                    // other flows just stop loading. Both then show the server message as an
                    // error.
                    if (extendAllowed) {
                        runOnFormThread(new Runnable() {
                            @Override
                            public void run() {
                                setupCancelForm(activateForm);
                            }
                        });
                    } else {
                        stopLoading();
                    }
                    showFormNow(paymentResult.message, false);
                } else {
                    // still executing
                    if (paymentResult.getState() == 2) {
                        showFormByName2(StringUtil.replaceAll(resolve("paymentStatusFinalising"), "%s", paymentResult.detail));
                    } else {
                        showFormByName2(resolve("paymentStatusProcessing"));
                    }
                    // Polls pass a null method and data, which is fine because those are read only
                    // when transactionId is null. The server's paymentId becomes the transactionId
                    // from here on.
                    final String externalId = paymentResult.paymentId;
                    ScheduledTask poll = new ScheduledTask(ParkingController.this) {
                        @Override
                        public void fire() {
                            runTask(paymentTask(activateForm, (String) null, (PaymentMethod) null, externalId, extendAllowed,
                                    paymentData, confirmed, session));
                        }
                    };
                    // The first poll after starting waits 2500 ms and every later check waits 5000
                    // ms. A payment started at time 0 is therefore checked at about 2.5 s, 7.5 s
                    // and 12.5 s, plus request time.
                    fireLongEvent(poll, transactionId == null ? 2500L : 5000L);
                }
            }

            @Override
            public void onError(MobileApp.CancellableTask task, Object context, Exception e) {
                // Errors reset the form the same way a failed payment does, then go to the shared
                // error handler.
                if (extendAllowed) {
                    runOnFormThread(new Runnable() {
                        @Override
                        public void run() {
                            setupCancelForm(activateForm);
                        }
                    });
                } else {
                    stopLoading();
                }
                handleError(task, e);
            }
        };
    }

    public void applyPendingAction(final StyleConfig menu) {
        runOnFormThread(new Runnable() {
            @Override
            public void run() {
                // Both steps run on the form thread, so pendingCallback is set before prepareForm
                // sees the form.
                pendingCallback = menu.getTask();
                prepareForm(menu.getForm());
            }
        });
    }

    private void showPendingAction(StyleConfig menu) {
        final com.codename1.l.r form = menu.getForm();
        prepareForm(form);
        setupCancelForm(form);
    }

    /**
     * Returns the only location code of the account when the account has no balance, no zone and
     * exactly one matching location; otherwise null.
     */
    final String getSoleItem() {
        // The code is returned only when the balance is exactly 0.0, the entries list is not empty
        // and as long as the codes list, the zone is null or blank, and the account is an admin.
        // For example, balance 0.0, one entry and one code, zone "  " and admin true return the
        // code at index 0. A balance of 0.5 returns null.
        Account2 accountStore = getAccountStore();
        if (accountStore.balance == 0.0 && !accountStore.parking.locations.entries.isEmpty()
                && accountStore.parking.locations.codes.size() == accountStore.parking.locations.entries.size()
                && (accountStore.parking.zone == null || accountStore.parking.zone.trim().length() == 0) && accountStore.isAccountAdmin) {
            return accountStore.parking.locations.getCode(0);
        }
        return null;
    }

    /**
     * Activates the value card whose code was entered in the funds form.
     */
    private MobileApp.TaskCallback activateValueCardTask() {
        return new MobileApp.TaskCallback() {
            String ticketNumber;

            @Override
            public void onStart(MobileApp.CancellableTask task, Object context) {
                // The card code is read in onStart and kept in a field, because execute reads only
                // the field, not the form.
                com.codename1.l.r fundsForm = formManager.getForm("fundsForm2");
                ticketNumber = formManager.findTextField("topupCodeField", fundsForm).v().trim();
                // keep at most 20 characters
                if (ticketNumber.length() > 20) {
                    ticketNumber = ticketNumber.substring(0, 20);
                }
                applyFormLoading(fundsForm, statusLabel);
            }

            @Override
            public void execute(MobileApp.CancellableTask task, Object context) throws Exception {
                Hashtable params = getParams();
                params.put("data", ticketNumber);
                // Sent uncached; the response is stored in priceRequest before the flow moves on
                // to fundsForm3.
                priceRequest = (RedemptionResponse) sendRequestNoCache("valuecard_activate", params);
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask task, Object context) {
                stopLoading();
                append2("fundsForm3", "resizingContent");
            }

            @Override
            public void onError(MobileApp.CancellableTask task, Object context, Exception e) {
                stopLoading();
                handleError(task, e);
            }
        };
    }

    private MobileApp.TaskCallback productPurchaseTask(final String data, String secondary) {
        return new MobileApp.TaskCallback() {
            @Override
            public void onStart(MobileApp.CancellableTask task, Object context) {
                com.codename1.l.r formFocused = formManager.getCurrentForm();
                applyFormLoading(formFocused, statusLabel);
            }

            @Override
            public void execute(MobileApp.CancellableTask task, Object context) throws Exception {
                Hashtable params = getParams();
                // isCommand "1" is sent along with the product data on every purchase request.
                params.put("isCommand", "1");
                params.put("data", data);
                currentUser = (PurchaseRecord) requestOperationDefault("product_purchase", params);
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask task, Object context) {
                // Only state 4 appends to fundsForm3 and stops loading. Any other state takes no
                // action here.
                if (currentUser.getState() == 4) {
                    append2("fundsForm3", "resizingContent");
                    stopLoading();
                }
            }

            @Override
            public void onError(MobileApp.CancellableTask task, Object context, Exception e) {
                stopLoading();
                handleError(task, e);
            }
        };
    }

    /**
     * Creates a task opening the account web page.
     * @param action page to request access for, the home page if null
     * @return task instance
     */
    private MobileApp.TaskCallback webAccessTask(String action) {
        // Leaves out the group id, so the page URL gets no "#" part.
        return webAccessPageTask(action, null);
    }

    private MobileApp.TaskCallback webAccessPageTask(final String action, final String groupId) {
        return new MobileApp.TaskCallback() {
            PendingServiceResponse response;

            @Override
            public void onStart(MobileApp.CancellableTask task, Object context) {
                applyFormLoading(formManager.getCurrentForm(), statusLabel);
            }

            @Override
            public void execute(MobileApp.CancellableTask task, Object context) throws Exception {
                Hashtable params = getParams();
                // A null action asks for the "home" page.
                params.put("data", action == null ? "home" : action);
                response = (PendingServiceResponse) requestOperationDefault("account_web_access", params);
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask task, Object context) {
                stopLoading();
                // The language code is added as a further "&language=" parameter after the
                // returned url, and a group id adds a fragment. For example, language "en" and
                // group "g1" add "&language=en#g1".
                openWebView(new StringBuilder().append(response.url).append("&language=").append(resolve("language_code"))
                        .append(groupId != null ? "#" + groupId : "").toString(), (com.codename1.l.r) null, false);
            }

            @Override
            public void onError(MobileApp.CancellableTask task, Object context, Exception e) {
                stopLoading();
                handleError(task, e);
            }
        };
    }

    private MobileApp.TaskCallback assetSearchTask(final SessionGroup group) {
        return new MobileApp.TaskCallback() {
            @Override
            public void onStart(MobileApp.CancellableTask task, Object context) {
                com.codename1.l.r startForm = formManager.getForm("startForm");
                applyFormLoading(startForm, statusLabel);
                startForm.J();
            }

            @Override
            public void execute(MobileApp.CancellableTask task, Object context) throws Exception {
                Hashtable params = getParams();
                params.put("services", "parking");
                // The data is the group's query followed by two commas and 50, so the query "Q" is
                // sent as "Q,,50".
                params.put("data", group.getQuery() + ",,50");
                AssetListResponse response = (AssetListResponse) requestOperationDefault("asset_search", params);
                // The assets are stored on the group in the background step, so onSuccess only has
                // to refresh the location combo from them.
                group.setAssets(response.assets, ParkingController.this);
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask task, Object context) {
                stopLoading();
                com.codename1.l.r startForm = formManager.getForm("startForm");
                refreshCombo(formManager.findCombo("locationCombo", startForm), startForm, true);
            }

            @Override
            public void onError(MobileApp.CancellableTask task, Object context, Exception e) {
                stopLoading();
                handleError(task, e);
            }
        };
    }

    @Override
    public boolean hasCustomOperations() {
        // Reports the customOperationsEnabled flag as it stands.
        if (customOperationsEnabled) {
            return true;
        }
        return false;
    }

    /**
     * Verifies the parking zone of the group with the selected partner.
     */
    private MobileApp.TaskCallback parkingVerifyTask(final SessionGroup info, final PartnerOption partner) {
        return new MobileApp.TaskCallback() {
            @Override
            public void onStart(MobileApp.CancellableTask task, Object context) {
                com.codename1.l.r startForm = formManager.getForm("startForm");
                applyFormLoading(startForm, statusLabel);
                startForm.J();
            }

            @Override
            public void execute(MobileApp.CancellableTask task, Object context) throws Exception {
                Hashtable params = getParams();
                params.put("services", "parking");
                params.put("data", info.getQuery());
                // The partner id is sent with triggeredBy "manual", and the same id is stored with
                // the verification result.
                params.put("partnerID", partner.getPartner().id);
                params.put("triggeredBy", "manual");
                ParkingZoneParser amountList = (ParkingZoneParser) requestOperationDefault("parking_verify", params);
                // A null parser result is passed on as a null AmountHolder, through
                // toAmountHolder.
                info.setVerification(toAmountHolder(amountList), partner.getPartner().id);
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask task, Object context) {
                stopLoading();
                runOnFormThread(new Runnable() {
                    @Override
                    public void run() {
                        // If no zone was verified after the request, the zone selection is shown
                        // instead.
                        if (!hasVerifiedZone()) {
                            showZoneSelection();
                        }
                    }
                });
            }

            @Override
            public void onError(MobileApp.CancellableTask task, Object context, Exception e) {
                stopLoading();
                handleError(task, e);
            }
        };
    }

    public AmountHolder toAmountHolder(ParkingZoneParser amountList) {
        // Null in gives null out, so callers do not have to check before converting.
        if (amountList == null) {
            return null;
        }
        return new AmountHolder(amountList);
    }

    private void openValetTicket(final String ticketNumber) {
        runOnFormThread(new Runnable() {
            @Override
            public void run() {
                // A ticket already known to sessionManager is not paid again. The app goes back to
                // start and offers to view the existing payment.
                final ParkingRecord ticket = sessionManager.findByTicket(ticketNumber);
                // if the ticket is already paid, offer access to its payment
                if (ticket != null) {
                    resetToStart();
                    String text = StringUtil.replaceAll(resolve("valetTicketAlreadypaidError"), "%s", ticketNumber);
                    showConfirmRun(resolve("valetTicketNumberAlreadyPaid"), text, resolve("valetViewPayment"), resolve("cancel"), new Runnable() {
                        @Override
                        public void run() {
                            showParkingRecord(ticket);
                        }
                    });
                } else {
                    com.codename1.l.r startForm = formManager.getForm("valetStartForm");
                    // A new ticket number is put into valetStartForm in upper case, so "ab12" is
                    // shown as "AB12".
                    formManager.findComponent("ticketNumber", startForm).b(ticketNumber.toUpperCase());
                    showForm2("valetStartForm");
                }
            }
        });
    }

    @Override
    protected void prepareValetOptionsForm(com.codename1.l.r registerForm) {
        showFormContent(registerForm);
        // The combo hints and pointer bindings are set only when needsResizing reports true for
        // the form, while the title bar, title text and footer are set on every call.
        if (needsResizing(registerForm)) {
            com.codename1.l.t arrowImg = formManager.getImage("enterArrow.png");
            com.codename1.l.t pressedArrowImg = formManager.getImage("enterArrowPressed.png");
            final String formName = registerForm.bf();
            final h_2 durationCombo = formManager.findCombo("durationCombo", registerForm);
            durationCombo.b("comboDialogKey", resolve("valetHintDurationCombo"));
            bindComboPointer(formManager.findIcon("durationLabel", registerForm), durationCombo, formManager.findIcon("durationPointer", registerForm),
                    pressedArrowImg, arrowImg, formName);
            final h_2 rateCombo = formManager.findCombo("rateCombo", registerForm);
            rateCombo.b("comboDialogKey", resolve("valetHintRateCombo"));
            bindComboPointer(formManager.findIcon("rateLabel", registerForm), rateCombo, formManager.findIcon("ratePointer", registerForm),
                    pressedArrowImg, arrowImg, formName);
            // The duration choices are refreshed after both combos are bound, on the same form.
            updateValetDurations(registerForm);
        }
        initTitleBar(registerForm, true);
        formManager.findLabel("formTitle", registerForm).b(resolve("valetOptionsFormTitle"));
        setFooter(registerForm, "fullFormFooter");
    }

    @Override
    protected boolean verifyValetTicket() {
        com.codename1.l.r startForm = formManager.getForm("valetStartForm");
        // The ticket number moves from valetStartForm into startZoneField of the verify form
        // before that form is shown.
        String ticketNumber = formManager.findComponent("ticketNumber", startForm).bw();
        com.codename1.l.r verifyForm = formManager.getForm("valetVerifyForm");
        formManager.findTextField("startZoneField", verifyForm).b(ticketNumber);
        showForm2("valetVerifyForm");
        return true;
    }

    @Override
    protected void prepareValetConfirmForm(com.codename1.l.r registerForm) {
        showFormContent(registerForm);
        // show the zone logo if available, otherwise the title text
        com.codename1.l.v iconLabel = formManager.findComponent("operatorIcon", registerForm);
        com.codename1.l.ai titleLabel = formManager.findLabel("formTitleText", registerForm);
        // The logo is read from the icon component's zoneLogo property. When it is null, the title
        // text takes its place and the icon is hidden.
        com.codename1.l.t icon = (com.codename1.l.t) iconLabel.e("zoneLogo");
        if (icon == null) {
            hideComponent(iconLabel);
            showLabel(titleLabel);
            titleLabel.b(resolve("pleaseConfirmTitle"));
        } else {
            showComponent(iconLabel);
            hideLabel(titleLabel);
            // The logo is centred using three times the value that ad() gives for
            // valetTicketLabel.
            UiUtils.centerIcon(formManager.findComponent("valetTicketLabel", registerForm).ad() * 3, icon, iconLabel);
        }
        registerForm.J();
    }

    @Override
    protected boolean confirmValetOptions() {
        com.codename1.l.r startForm = formManager.getForm("valetStartForm");
        // Both combos must hold a ValueOption, and the duration is checked first. A missing choice
        // shows its error and returns false without starting a payment.
        if (!(formManager.findCombo("durationCombo", startForm).H() instanceof ValueOption)) {
            showFormNow(resolve("valetErrorPleaseSelectDuration"), false);
            return false;
        }
        if (!(formManager.findCombo("rateCombo", startForm).H() instanceof ValueOption)) {
            showFormNow(resolve("valetErrorPleaseSelectRate"), false);
            return false;
        }
        // The payment starts from valetStartForm with no payment data, confirmed false and no
        // session.
        runTask(buildPaymentTask(startForm, (String) null, false, (ParkingSession) null));
        return true;
    }

    @Override
    protected boolean backToValetStart() {
        showForm2("valetStartForm");
        return true;
    }

    @Override
    protected boolean payValetConfirm() {
        // Same as confirmValetOptions, but the loading state goes on valetConfirmForm and no combo
        // checks are made.
        runTask(buildPaymentTask(formManager.getForm("valetConfirmForm"), (String) null, false, (ParkingSession) null));
        return true;
    }

    /**
     * Returns a previously determined location if it is still fresh or was made for the same position.
     */
    public LocationList getCachedDetermination(GpsLocation location) {
        return findCachedDetermination(location, false);
    }

    public LocationList findCachedDetermination(GpsLocation location, boolean longSurvey) {
        // The cache is reused when its age is below the query timeout for the survey kind, or when
        // the new location has exactly the same accuracy, latitude and longitude as the cached
        // one, whatever its age. Without a cached result, or with a null location and an expired
        // cache, the method returns null.
        if (cachedDetermination != null && ((System.currentTimeMillis() - cachedAtMillis) < CacheSettings.getQueryTimeout(longSurvey) ||
                (location != null && lastLocation != null && (lastLocation.getAccuracy() == location.getAccuracy())
                        && (lastLocation.getLatitude() == location.getLatitude()) && (lastLocation.getLongitude() == location.getLongitude())))) {
            return cachedDetermination;
        }
        return null;
    }

    /**
     * Set the cached determination info.
     */
    public void setCachedDetermination(LocationList list, GpsLocation location) {
        // A null list is ignored, so a failed lookup keeps the previous result and its time and
        // position.
        if (list != null) {
            cachedDetermination = list;
            cachedAtMillis = System.currentTimeMillis();
            lastLocation = location;
        }
    }

    /**
     * Requests a location determination for the given position from the server and caches it.
     */
    public LocationList determineLocation(GpsLocation location) throws Exception {
        Hashtable params = getParams();
        // The data is latitude, longitude, the letter L and the accuracy cut to an int. For
        // example, 10.5, 20.25 and accuracy 12.8 give "10.5,20.25,L,12".
        params.put("data", location.getLatitude() + "," + location.getLongitude() + ",L," + ((int) location.getAccuracy()));

        LocationList spaces = (LocationList) requestOperationDefault("location_determine", params);
        // Every successful lookup refreshes the cache with this position, so
        // findCachedDetermination can reuse it for the same position later.
        setCachedDetermination(spaces, location);

        return spaces;
    }
}
