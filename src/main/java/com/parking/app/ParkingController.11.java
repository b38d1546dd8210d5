/*
 * Drives the parking app's payment-source, funding and post-registration screens. Server work goes
 * through requestOperationDefault and sendRequest, and the results are rendered on the form thread
 * via runOnFormThread. Each screen change is packaged as a TaskCallback. Its onStart puts a form
 * into the loading state with statusLabel, doInBackground stores its results in the callback's own
 * fields, and onSuccess reads those fields to show a form. Its onError stops loading and passes
 * the failure to handleError. The shared state is the cached account, the formManager, and
 * debugMode, which switches several paths over to ApplePayFlow. The registration routing is chosen
 * from the X-Parking-Web-Registration property.
 */
package com.parking.app;

import com.app.payment.CardGroup;
import com.app.payment.FormRenderer;
import com.app.payment.ItemRenderer;
import com.app.payment.ScreenBinding;
import com.app.payment.StyleConfig;
import com.app.payment.ValueHolder;
import com.parking.app.payment.funds.FundOrders;
import com.parking.app.nav.PackageChanger;
import com.parking.app.style.PartnerRegistration;
import com.parking.app.payment.map.MapOpener;
import com.b.permit.response.PaymentField;
import com.b.permit.response.PaymentMethod;
import com.b.permit.response.PaymentResponse;
import com.b.permit.response.PendingServiceResponse;
import com.b.permit.response.PurchaseRecord;
import ee.brivono.framework.mobile.ComponentTask;
import ee.brivono.framework.mobile.LinkParser;
import ee.brivono.framework.mobile.LocationListener2;
import ee.brivono.framework.mobile.MediaEngine;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.MobileApp.CancellableTask;
import ee.brivono.framework.mobile.MobileApp.TaskCallback;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.model.Account2;
import ee.brivono.framework.mobile.model.NameFormatter;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.ResourceResolver;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.data.StatusCodes;
import ee.brivono.framework.mobile.menu.MenuBuilder;
import ee.brivono.framework.mobile.net.StatusMessage;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.collections.Storage;
import ee.brivono.framework.mobile.notify.TimerProvider;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * A single instance is handed as ParkingController.this to PartnerRegistration, FundOrders,
 * ApplePayFlow, PackageChanger, MapOpener, RegistrationFormHelper and ItemRenderer, so those
 * helpers work against this controller's state and not against copies.
 */
public class ParkingController extends AppBase.AbstractComponentHandler implements NameFormatter, MobileApp.FormListener, LocationListener2, ee.brivono.framework.mobile.net.Session, ResourceResolver, HeaderSource, Availability, Gateway, SessionProvider, TimerProvider {
    private static int POLL_INTERVAL_MS = 250;
    private static int MAX_IMAGE_REDIRECTS = 2;
    private static Object lock = new Object();

    /**
     * When true, loadPaymentList preselects a top-up amount in every visible top-up field of the
     * returned payment methods.
     */
    private boolean dirty;

    private Storage session;
    private MapStore appConfig;
    private FormRenderer accountBuilder;
    MediaEngine navigator;
    private LinkParser accountSession2;
    private Task actionDispatcher;
    /**
     * Passed to applyFormLoading by each onStart that puts a form into the loading state.
     */
    com.codename1.l.v statusLabel;
    private com.codename1.l.p smallInfoValueStyle;
    private com.codename1.l.p labelFont;
    private com.codename1.l.t backgroundImage;
    private com.codename1.l.t assetForm;
    private com.codename1.l.t loadingImage;
    Timer refreshTimer;
    private ScheduledTask appState;
    private boolean isRegisterFlow;
    public boolean debugMode;
    StyleConfig primaryRow;
    public String title;
    protected MobileApp formManager;
    public PollTask listener;
    private Hashtable pendingParams = new Hashtable();
    private boolean showSplash = true;
    /**
     * Read by loadPaymentSources, showPaymentSources (allowNewSource), routeRegistrationForm and
     * hasPaymentSources. loadPaymentSources calls checkAccountStatus before reading it, so that
     * path sees the refreshed value.
     */
    public Account2 account = null;
    /**
     * routeAfterRegistration checks this flag: when it is false, the start form is shown at once
     * and no account refresh runs.
     */
    private boolean accountChecked = false;
    public PurchaseRecord currentUser = null;
    private boolean busy4 = false;
    boolean busy5 = false;
    Vector items2;

    /**
     * Wraps a single form whose content is shown from doInBackground. onStart, onError and
     * onSuccess do nothing, so a failure gets no loading reset and no error display here.
     */
    private class FormCallback implements TaskCallback {
        private com.codename1.l.r form;
        FormCallback(com.codename1.l.r value) {
            this.form = value;
        }
        @Override
        public void doInBackground(CancellableTask task, Object arg) throws Exception {
            showFormContent(form);
        }
        @Override
        public void onStart(CancellableTask task, Object arg) {}
        @Override
        public void onError(CancellableTask task, Object arg, Exception error) {}
        @Override
        public void onSuccess(CancellableTask task, Object arg) {
        }
    }
    /**
     * Builds the callback that leaves current and decides where to go next. The loading state is
     * drawn on target, and the destination is chosen from the previousForm value that current
     * carries.
     */
    private TaskCallback createNavigationCallback(final com.codename1.l.r current, final com.codename1.l.r target, final boolean refresh) {
        final TaskCallback callback = new TaskCallback() {
            private String previousForm;
            private ValueHolder paymentSources;
            private boolean skipNavigation;

            @Override
            public void onStart(CancellableTask task, Object arg) {
                applyFormLoading(target, statusLabel);
            }

            @Override
            public void doInBackground(CancellableTask task, Object arg) throws Exception {
                // Cleared on every background run so that onSuccess never acts on a skip decided
                // earlier.
                skipNavigation = false;
                if (refresh) {
                    // With refresh set, any pending fund-account operation is cancelled before the
                    // return route is worked out.
                    cancelFundAccount();
                }

                previousForm = (String)current.e("previousForm");
                // The && chain calls autoSelectFromAccount only when refreshing back from
                // registerForm. If it returns true, onSuccess does no navigation at all and leaves
                // the screen to that helper.
                if (refresh && "registerForm".equals(this.previousForm) && PartnerRegistration.autoSelectFromAccount(ParkingController.this)) {
                    this.skipNavigation = true;
                } else if ("paymentSourcesForm".equals(this.previousForm)) {
                    // Loaded here in the background rather than in onSuccess, because
                    // loadPaymentSources makes one server request per source.
                    this.paymentSources = loadPaymentSources();
                } else {
                    // A null value tells onSuccess not to take the payment-sources branch.
                    this.paymentSources = null;
                }
            }

            @Override
            public void onSuccess(CancellableTask task, Object arg) {
                // The branches are checked in order. startErrorForm with primaryRow set shows
                // primaryRow. A loaded source list is shown next. Any other name longer than one
                // character, for example "settingsForm", is reopened by name. A null, empty or
                // one-character name, or either register form, leads to the start form.
                if (!this.skipNavigation) {
                    if (primaryRow != null && "startErrorForm".equals(previousForm)) {
                        runOnFormThread(new Runnable() {
                            @Override
                            public void run() {
                                displayForm(primaryRow);
                            }
                        });
                    } else if (paymentSources != null) {
                        showPaymentSources(paymentSources);
                    } else if (!"registerForm".equals(previousForm) && !"registerSMSVerificationForm".equals(previousForm)) {
                        // The length check turns away null, empty and single-character names such
                        // as "-", and sends them to the start form.
                        if (previousForm != null && previousForm.length() > 1) {
                            showForm2(previousForm);
                        } else {
                            showStartForm();
                        }
                    } else {
                        showStartForm();
                    }

                }
            }

            @Override
            public void onError(CancellableTask task, Object arg, Exception error) {
                // Loading is stopped before handleError, so the error is reported on a form that
                // is no longer marked as loading.
                stopLoading();
                handleError(task, error);
            }
        };
        return callback;
    }

    @Override
    protected boolean onBackPressed4() {
        // Always reports the back press as handled, after leaving the navigation to
        // PartnerRegistration.goBack.
        PartnerRegistration.goBack(this);
        return true;
    }

    /**
     * Sends account_fund_cancel with data and then reloads the sources in the same background
     * phase. The list shown afterwards therefore reflects the cancellation, or the error path runs
     * if either step throws.
     */
    private TaskCallback createFundCancelCallback(final String data) {
        final TaskCallback callback = new TaskCallback() {
            private ValueHolder result;

            @Override
            public void onStart(CancellableTask task, Object arg) {
                // The admin source form is shown first so that the loading state is applied to it
                // and not to whatever was on screen.
                com.codename1.l.r form = formManager.showComponentForm("adminPaymentSourceForm");
                applyFormLoading(form, statusLabel);
            }

            @Override
            public void doInBackground(CancellableTask task, Object arg) throws Exception {
                Hashtable params = getParams();
                params.put("data", data);
                requestOperationDefault("account_fund_cancel", params);
                result = loadPaymentSources();
            }

            @Override
            public void onSuccess(CancellableTask task, Object arg) {
                showPaymentSources(this.result);
            }

            @Override
            public void onError(CancellableTask task, Object arg, Exception error) {
                stopLoading();
                handleError(task, error);
            }
        };
        return callback;
    }

    /**
     * Reorders funding sources through FundOrders.reorderFunds with the chosen index, sourceId and
     * the current sources. The list that method returns is what gets rendered.
     */
    private TaskCallback createPaymentCallback(final int index, final String sourceId, final Vector sources) {
        final TaskCallback callback = new TaskCallback() {
            private ValueHolder result;

            @Override
            public void onStart(CancellableTask task, Object arg) {
                com.codename1.l.r form = formManager.showComponentForm("adminPaymentSourceForm");
                applyFormLoading(form, statusLabel);
            }

            @Override
            public void doInBackground(CancellableTask task, Object arg) throws Exception {
                result = FundOrders.reorderFunds(ParkingController.this, index, sourceId, sources);
            }

            @Override
            public void onSuccess(CancellableTask task, Object arg) {
                showPaymentSources(this.result);
            }

            @Override
            public void onError(CancellableTask task, Object arg, Exception error) {
                // On failure, adminPaymentSourceForm is shown again before loading stops, so the
                // user stays on that form when the error appears.
                formManager.showComponentForm("adminPaymentSourceForm");
                stopLoading();
                handleError(task, error);
            }
        };
        return callback;
    }

    /**
     * Builds one entry per source by pairing ids and names by position. The loop stops at the
     * shorter vector, so 3 ids and 2 names give 2 entries. An account without parking data yields
     * an empty holder, and a failed account_fund_check for any source aborts the whole load.
     */
    public ValueHolder loadPaymentSources() throws Exception {
        ValueHolder result = new ValueHolder();
        checkAccountStatus();
        // this.account is copied to a local once, after checkAccountStatus has run, so every check
        // below uses the same object.
        Account2 account = this.account;
        if (account != null && account.parking != null) {
            Vector sourceIds = account.parking.session.getSourceIds();
            Vector sourceNames = account.parking.session.getSourceNames();

            for(int i = 0; i < sourceIds.size() && i < sourceNames.size(); i++) {
                ScreenBinding binding = buildSourceEntry(sourceIds.elementAt(i), (String)sourceNames.elementAt(i));
                // In debugMode, test cards are stored as binding.getBinding() itself rather than
                // as the ScreenBinding wrapper.
                if (debugMode && ApplePayFlow.isTestCard(binding.getBinding())) {
                    result.setItem(binding.getBinding());
                } else {
                    result.setItem(binding);
                }
            }

        }
        return result;
    }

    /**
     * Fetches a single source's details with account_fund_check, using o as the data parameter,
     * and pairs them with an optional image.
     */
    private ScreenBinding buildSourceEntry(Object o, String displayName) throws Exception {
        Hashtable params = getParams();
        params.put("data", o);
        PaymentResponse response = (PaymentResponse)requestOperationDefault("account_fund_check", params);
        // A blank or whitespace-only displayName keeps the server's methodName. Any other value
        // replaces it.
        if (displayName != null && displayName.trim().length() > 0) {
            response.methodName = displayName;
        }

        com.codename1.l.t image = null;
        if (response.methodImage != null && response.methodImage.trim().length() > 0) {
            // An image failure is only logged. The entry is still built with a null image, so one
            // bad image never drops a payment source.
            try {
                image = loadCachedImage(response.methodImage);
            } catch (Exception e) {
                logError("image query error", e);
            }
        }

        return new ScreenBinding(response, image);
    }

    /**
     * Two layouts are supported. When the form has no paymentSourcesList field, a button is built
     * for each source by hand. Otherwise the holder is given to the list together with an
     * ItemRenderer. The title and the add-source buttons are then set for both layouts, and the
     * form is shown last.
     */
    private void showPaymentSources(final ValueHolder sources) {
        runOnFormThread(new Runnable() {
            @Override
            public void run() {
                final com.codename1.l.r form = formManager.showComponentForm("paymentSourcesForm");
                com.codename1.l.w list = formManager.findContainerField("paymentSourcesList", form);
                boolean useColumns;
                if (list == null) {
                    com.codename1.l.k container = formManager.findContainer("sourcesListContainer", form);
                    com.codename1.l.k buttonContainer = formManager.findContainer("sourcesListContainerListButtons", form);
                    // sourcesListContainer is preferred, with one wrapper per button and the
                    // "Button" style. Without it, sourcesListContainerListButtons takes the
                    // buttons directly with the "listButton" style.
                    if (container != null) {
                        container.I();
                        useColumns = false;
                    } else {
                        buttonContainer.I();
                        useColumns = true;
                    }

                    // total and sourceIndex are final copies so that each click listener opens its
                    // own source with the list size at build time. For example, the third of five
                    // buttons calls openPaymentSource(binding, 2, 5).
                    final int total = sources.getSize();
                    for(int index = 0; index < total; index++) {
                        final ScreenBinding binding = (ScreenBinding)sources.getItem(index);
                        String styleName;
                        if (useColumns) {
                            styleName = "listButton";
                        } else {
                            styleName = "Button";
                        }

                        String name = binding.getBinding().getDisplayName(false);
                        final int sourceIndex = index;
                        com.codename1.l.b.b_2 listener = new com.codename1.l.b.b_2() {
                            @Override
                            public void a(com.codename1.l.b.a_2 event) {
                                openPaymentSource(binding, sourceIndex, total);
                            }
                        };

                        com.codename1.l.t icon;
                        // Sources whose binding reports an error get errorIcon.png. All others get
                        // no icon.
                        if (binding.getBinding().hasError()) {
                            icon = formManager.loadResource("errorIcon.png");
                        } else {
                            icon = null;
                        }

                        com.codename1.d.c button = new com.codename1.d.c();
                        // The text style name is the button style plus "Text", giving "ButtonText"
                        // or "listButtonText".
                        button.a(styleName + "Text");
                        button.c(name);
                        if (icon != null) {
                            button.a(icon);
                        }

                        button.a(listener);
                        button.a_(styleName);
                        if (useColumns) {
                            buttonContainer.p(button);
                        } else {
                            com.codename1.l.k wrapper = new com.codename1.l.k();
                            wrapper.p(button);
                            container.p(wrapper);
                        }
                    }

                    form.J();
                } else if (!debugMode || !ApplePayFlow.isPayAsYouGo(ParkingController.this)) {
                    list.a(sources);
                    list.a(new ItemRenderer(formManager, ParkingController.this));
                    // An empty holder hides the list, and the title below then reads
                    // currentlyYouHaveNoPaymentSources.
                    if (sources.getSize() > 0) {
                        showComponent((com.codename1.l.j) list);
                    } else {
                        hideComponent((com.codename1.l.j) list);
                    }
                } else {
                    hideComponent((com.codename1.l.j) list);
                }

                com.codename1.l.ai titleLabel = formManager.findStaticLabel("formTitelText", form);
                String titleText;
                if (sources.getSize() <= 0) {
                    titleText = resolve("currentlyYouHaveNoPaymentSources");
                } else {
                    titleText = resolve("paymentSourcesTitle");
                }

                // In debugMode, a non-null Apple Pay warning replaces whichever title was chosen
                // from the source count.
                if (debugMode) {
                    String warning = ApplePayFlow.getApplePayWarning(ParkingController.this);
                    if (warning != null) {
                        titleText = warning;
                    }
                }

                setLabelText(form, titleLabel, titleText);
                com.codename1.l.k buttonGroup = formManager.findContainer("onlyOneButtonContainer", form);
                com.codename1.l.k lowerButtons = formManager.findContainer("lowerButtons", form);
                // In single-button mode, onlyOneButtonContainer is visible only when the account
                // allows new sources, and lowerButtons is hidden. Otherwise onlyOneButtonContainer
                // is hidden, lowerButtons is shown, and addNewSourceButton follows allowNewSource.
                if (isSingleButtonMode()) {
                    if (account.allowNewSource) {
                        showComponent((com.codename1.l.j) buttonGroup);
                    } else {
                        hideComponent((com.codename1.l.j) buttonGroup);
                    }

                    hideComponent((com.codename1.l.j) lowerButtons);
                } else {
                    hideComponent((com.codename1.l.j) buttonGroup);
                    com.codename1.l.d_2 addSource = formManager.findRadio("addNewSourceButton", form);
                    if (account.allowNewSource) {
                        showComponent(addSource);
                    } else {
                        hideComponent(addSource);
                    }

                    showComponent((com.codename1.l.j) lowerButtons);
                }

                // Called after every component has been configured, so the form appears already in
                // its final state.
                showForm2("paymentSourcesForm");
            }
        });
    }

    /**
     * Reloads all payment sources while the current platform form shows the loading state, then
     * renders them.
     */
    private TaskCallback createRefreshCallback() {
        TaskCallback callback = new TaskCallback() {
            private ValueHolder sources;

            @Override
            public void onStart(CancellableTask task, Object arg) {
                com.codename1.l.r current = formManager.getPlatformForm();
                applyFormLoading(current, statusLabel);
            }

            @Override
            public void doInBackground(CancellableTask task, Object arg) throws Exception {
                this.sources = loadPaymentSources();
            }

            @Override
            public void onSuccess(CancellableTask task, Object arg) {
                showPaymentSources(this.sources);
            }

            @Override
            public void onError(CancellableTask task, Object arg, Exception error) {
                stopLoading();
                handleError(task, error);
            }
        };
        return callback;
    }

    /**
     * showForm runs on every entry. The ApplePayFlow setup runs the first time for each form, and
     * again only if markFormSetUp has not left isFormNotSetUp false.
     */
    @Override
    protected void onFormEntered3(com.codename1.l.r form) {
        showForm(form);
        if (isFormNotSetUp(form)) {
            ApplePayFlow.showPaymentSources(this, form, formManager);
            markFormSetUp(form);
        }

    }

    /**
     * Passes a null fundingId, so fetchFundingAccount is asked about the account's funding without
     * a specific id.
     */
    public void showAccountStore(com.codename1.l.r form) {
        showFormOrLegacy(form, null);
    }

    private void showFormOrLegacy(com.codename1.l.r form, String fundingId) {
        // In debugMode, ApplePayFlow.showPaymentForm gets the first chance. The server-backed
        // account store callback runs when debugMode is off or that method returns false.
        if (!debugMode || !ApplePayFlow.showPaymentForm(form, fundingId, this, formManager)) {
            runCallback(createAccountStoreCallback(form, form.bf(), fundingId));
        }

    }

    /**
     * formName decides where the user lands. On success, accountStoreForm is replaced by
     * verifyForm for showCardRegistration, and any other name is used as given. On failure,
     * accountStoreForm reloads the verify screen while other forms just stop loading.
     */
    public TaskCallback createAccountStoreCallback(final com.codename1.l.r completionForm, final String formName, final String fundingId) {
        TaskCallback callback = new TaskCallback() {
            private PendingServiceResponse response;

            @Override
            public void onStart(CancellableTask task, Object arg) {
                applyFormLoading(completionForm, statusLabel);
            }

            @Override
            public void doInBackground(CancellableTask task, Object arg) throws Exception {
                response = fetchFundingAccount(fundingId);
            }

            @Override
            public void onSuccess(CancellableTask task, Object arg) {
                String covenientFormName;
                if ("accountStoreForm".equals(formName)) {
                    covenientFormName = "verifyForm";
                } else {
                    covenientFormName = formName;
                }

                showCardRegistration(response, covenientFormName);
            }

            @Override
            public void onError(CancellableTask task, Object arg, Exception error) {
                if ("accountStoreForm".equals(formName)) {
                    reloadVerify();
                } else {
                    stopLoading();
                }

                handleError(task, error);
            }
        };
        return callback;
    }

    /**
     * Loads the payment methods for accountId. A thrown exception, a null response and an empty
     * method list are all treated as "no methods": the fund account is cancelled in the background
     * and fundAccountCallback(true) runs on success. Errors from loadPaymentList therefore never
     * reach onError here.
     */
    private TaskCallback createPaymentListCallback(final String accountId, final com.codename1.l.r form, final String paymentType, final boolean refreshForm) {
        TaskCallback callback = new TaskCallback() {
            private PaymentResponse response;

            @Override
            public void onStart(CancellableTask task, Object arg) {
                // With refreshForm set, the defaults of the current platform form are reapplied on
                // the form thread before loading begins.
                if (refreshForm) {
                    runOnFormThread(new Runnable() {
                        @Override
                        public void run() {
                            applyFormDefaults(formManager.getPlatformForm());
                        }
                    });
                }

            }

            @Override
            public void doInBackground(CancellableTask task, Object arg) throws Exception {
                try {
                    response = loadPaymentList(accountId);
                } catch (Exception e) {
                    // Logged and discarded on purpose, so that a failing payment_list request
                    // falls back to the fund-account flow rather than showing an error.
                    e.printStackTrace();
                    response = null;
                }

                if (response != null && response.methodsList.items.isEmpty()) {
                    response = null;
                }

                if (response == null) {
                    cancelFundAccount();
                }

            }

            @Override
            public void onSuccess(CancellableTask task, Object arg) {
                if (response == null) {
                    runCallback(fundAccountCallback(true));
                } else {
                    runOnFormThread(new Runnable() {
                        @Override
                        public void run() {
                            CardGroup cards = createPaymentMethodModel(form, response, accountId, paymentType);
                            // When there is exactly one card and group 0 is not that same method,
                            // the user goes straight to top-up with that card and form is never
                            // shown.
                            if (cards.cardCount() == 1) {
                                PaymentMethod only = cards.firstCard();
                                if (!cards.group(0).isSameMethod(only)) {
                                    startCardTopup(formManager.getPlatformForm(), cards, only);
                                    return;
                                }
                            }

                            formManager.showForm(form);
                        }
                    });
                }

            }

            @Override
            public void onError(CancellableTask task, Object arg, Exception error) {
                stopLoading();
                handleError(task, error);
            }
        };
        return callback;
    }

    /**
     * Syncs server time, then requests payment_list for accountId. When dirty is set, it
     * preselects top-up amounts. Finally, every method's description is overwritten with the
     * wallet's fundingType from an account_check request made with data "wallet".
     */
    private PaymentResponse loadPaymentList(String accountId) throws Exception {
        syncServerTime();
        PaymentResponse response = (PaymentResponse)sendRequest("payment_list", null, null, accountId);
        Vector methods;
        int i;
        if (dirty) {
            methods = response.methodsList.items;

            for(i = 0; i < methods.size(); ++i) {
                PaymentMethod method = (PaymentMethod)methods.elementAt(i);
                Vector fields = method.fields;

                for(int j = 0; j < fields.size(); ++j) {
                    PaymentField field = (PaymentField)fields.elementAt(j);
                    if (field.isVisibleTopup()) {
                        // Example: a list of "5, ,10,20" and a field value of 7. The tokens are
                        // trimmed and the blank one is skipped. 5 fails because 7 is above it, so
                        // 10 is chosen, fieldType becomes 2 and fieldValue becomes "10". With a
                        // value of 25, nothing is chosen and the field stays as it was.
                        String[] tokens = StringUtil.splitTokens(field.list, ",");
                        String selected = null;

                        // Preselect the first listed amount that is not below the field's value
                        for(int k = 0; selected == null && k < tokens.length; ++k) {
                            String trimmed = tokens[k].trim();
                            if (trimmed.length() > 0) {
                                double current = field.fetchRatingUrl();
                                // A token that does not parse as a number throws
                                // NumberFormatException out of loadPaymentList.
                                // createPaymentListCallback treats that like an empty list.
                                double threshold = Double.parseDouble(trimmed);
                                if (current <= threshold) {
                                    selected = trimmed;
                                }
                            }
                        }

                        if (selected != null) {
                            field.fieldType = 2;
                            field.fieldValue = selected;
                        }
                    }
                }
            }
        }

        Hashtable hashtable = getParams();
        hashtable.put("data", "wallet");
        // This request is made on every call, whether or not dirty is set, so each returned method
        // gets its description from the wallet.
        Account2 wallet = (Account2)requestOperationDefault("account_check", hashtable);
        methods = response.methodsList.items;

        for(i = 0; i < methods.size(); ++i) {
            PaymentMethod method = (PaymentMethod)methods.elementAt(i);
            method.description = wallet.fundingType;
        }

        return response;
    }

    /**
     * Returns the trimmed property value, or null when the property is missing or blank. For
     * example, " x " gives "x" and "  " gives null.
     */
    private String getWebViewEndUrl() {
        String endUrl = MobileApp.getProperty("X-Parking-Funding-In-WebView-End-URL");
        if (endUrl != null) {
            endUrl = endUrl.trim();
            if (endUrl.length() > 0) {
                return endUrl;
            }
        }

        return null;
    }

    /**
     * Without an end URL, the URL is opened in settingsForm through openForm. With one, a web view
     * task is opened via MapOpener on the form thread, and its execute callback stops loading.
     */
    private void openSettingsWebView(String url, String header) {
        final String endUrl = getWebViewEndUrl();
        if (endUrl == null) {
            openForm(url, formManager.showComponentForm("settingsForm"));
        } else {
            runOnFormThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MenuBuilder b = buildSpinnerForm(null, false,1, 10);
                        // "&sessionBlank=3" is joined with an ampersand, so url is expected to
                        // already carry a query part. A Splash-Position of "scaled" sets the
                        // corresponding ComponentTask flag.
                        ComponentTask task = new ComponentTask(header, b.getContent(), StatusMessage.of(url + "&sessionBlank=3"), null, 0, "scaled".equals(MobileApp.getProperty("X-Parking-Splash-Position")), false, endUrl,10, false, isValidCode(10), isLoggedIn()) {
                            @Override
                            public void execute() {
                                runOnFormThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopLoading();
                                    }
                                });
                            }
                        };
                        MapOpener.openMap(true, task, b, ParkingController.this);
                    } catch (Exception e) {
                        // Any failure while building or opening the web view is logged under
                        // webViewOpenErr, and no error is shown to the user.
                        logError("webViewOpenErr", e);
                    }

                }
            });
        }

    }

    /**
     * Opens url in a web view task with a back button titled title. z is passed straight to
     * MapOpener.openMap, and status is handed to the task and to isValidCode.
     */
    public void showWebViewWithBack(boolean z,final String title, final String url,final int status) {
        try {
            MenuBuilder menu = buildSpinnerForm(null, true, 1, status);
            // isExpired() is consulted only for statuses that StatusCodes.isRetryableCode accepts.
            // Every other status passes false.
            ComponentTask task = new ComponentTask(null, menu.getContent(), StatusMessage.create(url, false), createBackButton(true, title), 16777215, "scaled".equals(MobileApp.getProperty("X-Parking-Splash-Position")), false, null,status, StatusCodes.isRetryableCode(status) ?  isExpired() : false, isValidCode(status), isLoggedIn()) {
                @Override
                public void execute() {
                    runOnFormThread(new Runnable() {
                        @Override
                        public void run() {
                            stopLoading();
                        }
                    });
                }
            };
            MapOpener.openMap(z,task, menu, ParkingController.this);
        } catch (Exception e) {
            logError("showWebviewWithBackButton", e);
        }

    }

    /**
     * When the account was checked before, its status is refreshed in the background and then the
     * screen is chosen by routeRegistrationForm. Otherwise the start form is shown without any
     * request.
     */
    private void routeAfterRegistration(final String formName) {
        if (!accountChecked) {
            showStartForm();
        } else {
            runCallback(new TaskCallback() {
                @Override
                public void onStart(CancellableTask task, Object arg) {
                    applyFormLoading(formManager.getPlatformForm(), statusLabel);
                }

                @Override
                public void doInBackground(CancellableTask task, Object arg) throws Exception {
                    checkAccountStatus();
                }

                @Override
                public void onSuccess(CancellableTask task, Object arg) {
                    stopLoading();
                    routeRegistrationForm(formName);
                }

                @Override
                public void onError(CancellableTask task, Object arg, Exception error) {
                    handleError(task, error);
                }
            });
        }
    }

    private void openRegisterCardForm2() {
        runOnFormThread(new Runnable() {
            @Override
            public void run() {
                // The current platform form is captured as the loading target before
                // registerCardForm is shown. The navigation callback then reads previousForm from
                // registerCardForm, with refresh set.
                com.codename1.l.r platformForm = formManager.getPlatformForm();
                com.codename1.l.r registerCardForm = formManager.showComponentForm("registerCardForm");
                TaskCallback task = createNavigationCallback(registerCardForm, platformForm, true);
                runCallback(task);
            }
        });
    }

    /**
     * Reads the account through getAccountStore rather than the account field. The result is false
     * when the account or its parking data is missing, and true when parking info is null.
     */
    public boolean isAccountUnlinked() {
        Account2 account = getAccountStore();
        return account != null && account.parking != null ? account.parking.info == null : false;
    }

    /**
     * The rules are checked in order. packageChangeForm and then web registration "4" with a
     * register form come first. verifyForm goes home. When the property is neither "5" nor "6",
     * the current package decides between the change form and funds. Only "5" or "6" reach the
     * subscription and registerDoneForm checks. For example, "5" with "registerPlanForm" and a
     * registered session shows registerDoneForm.
     */
    private void routeRegistrationForm(final String formName) {
        runOnFormThread(new Runnable() {
            @Override
            public void run() {
                MobileApp formManager = ParkingController.this.formManager;
                String webRegistration = MobileApp.getProperty("X-Parking-Web-Registration");
                if ("packageChangeForm".equals(formName)) {
                    PackageChanger.showPackageChangeForm(ParkingController.this);
                } else if ("4".equals(webRegistration) && isRegistrationForm(formName)) {
                    PackageChanger.openChangeForm(ParkingController.this, true);
                } else if ("verifyForm".equals(formName)) {
                    navigateHome();
                } else if (!"5".equals(webRegistration) && !"6".equals(webRegistration)) {
                    if (PackageChanger.isCurrentPackage(ParkingController.this)) {
                        PackageChanger.openChangeForm(ParkingController.this, true);
                    } else {
                        navigateFunds();
                    }
                } else if ("registerSubscriptionSelectForm".equals(formName)) {
                    // This is reached only when the property is "5" or "6". An already registered
                    // session skips subscription selection and goes to registerDoneForm.
                    if (account.parking.session.registered) {
                        showForm2("registerDoneForm");
                    } else {
                        RegistrationFormHelper.updateSubscriptionSelection(ParkingController.this.formManager, ParkingController.this, webRegistration);
                    }

                } else if (formName != null && formName.startsWith("register") && account.parking.session.registered) {
                    showForm2("registerDoneForm");
                } else {
                    navigateHome();
                }
            }
        });
    }

    /**
     * Null-safe, so a null name is never treated as a registration form.
     */
    public boolean isRegistrationForm(String formName) {
        return formName != null && formName.startsWith("register");
    }

    /**
     * The single "-" name counts like a register form. Either way, a registered payment session is
     * also required.
     */
    public boolean needsAccountSetup(String formName) {
        return (isRegistrationForm(formName) || "-".equals(formName)) && hasPaymentSources();
    }

    public boolean hasPaymentSources() {
        Account2 account = this.account;
        // Returns false when the account, its parking data or its session is missing, rather than
        // failing on the null.
        return account != null && account.parking != null && account.parking.session != null ? account.parking.session.isRegistered() : false;
    }

}
