package com.parking.app;

import com.codename1.l.aj;
import com.codename1.l.d_2;
import com.codename1.l.g_2;
import com.codename1.l.h_2;
import com.codename1.l.r;
import com.codename1.l.t;
import com.codename1.l.v;
import com.parking.app.action.SessionAction;
import com.parking.app.model.Language;
import com.b.permit.response.PaymentField;
import com.parking.app.model.PaymentRequest;
import com.b.permit.response.PaymentResponse;
import com.b.permit.response.PendingServiceResponse;
import com.parking.app.model.RegistrationResult;
import com.parking.app.model.User;
import com.parking.app.ui.FieldGroup;
import com.app.payment.FormRenderer;
import com.parking.app.ui.LoadingOverlay;
import com.parking.app.ui.PaymentFormView;
import com.parking.app.ui.forms.EmailField;
import com.parking.app.ui.login.LoginHelper;

import ee.brivono.framework.mobile.Connector;
import ee.brivono.framework.mobile.LinkParser;
import ee.brivono.framework.mobile.LocationListener2;
import ee.brivono.framework.mobile.MediaEngine;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.MobileApp.CancellableTask;
import ee.brivono.framework.mobile.MobileApp.TaskCallback;
import ee.brivono.framework.mobile.Pair;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.account.Account;
import ee.brivono.framework.mobile.model.NameFormatter;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.model.ServiceException;
import ee.brivono.framework.mobile.net.Session;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.request.RequestListener;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.collections.Storage;
import ee.brivono.framework.mobile.storage.StoreMap;
import ee.brivono.framework.mobile.timing.ThreadUtil;
import ee.brivono.framework.mobile.notify.TimerProvider;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

public class ParkingController extends BaseApp.AbstractComponentHandler implements NameFormatter,
        MobileApp.FormListener, LocationListener2,
        Session, Resolver,
        HeaderSource, Availability, Gateway,
        SessionProvider, TimerProvider {

    static final Vector sessionStore = new Vector();

    private static int defaultInterval = 250;
    private static int defaultCount = 2;

    boolean busy2;

    private Storage storage;

    private FormRenderer accountBuilder;

    MediaEngine navigator;

    private LinkParser accountSession2;

    private Task backgroundTask;

    RegistrationConfig registrationConfig;

    v progressDialog;

    private String authToken;

    private boolean ready;

    private t configCache;

    private RequestListener requestListener;

    Timer timer;

    private ScheduledTask appState;

    private PermitController sessionState;

    private LoadingOverlay cachedSubscription;

    public String title;

    protected MobileApp formManager;

    public t errorLabel;

    public Account account = null;

    private boolean accountChecked = false;

    public User currentUser = null;

    boolean isConfirming = false;

    public final boolean isDebugBuild;

    private boolean hasDestinationsCheckbox;

    Vector commentKeys;

    private final int adminFormStep;

    private Hashtable cachedValues;

    private Hashtable appConfig2;

    private class FormCallback implements TaskCallback {

        private r form;

        FormCallback(r form) {
            this.form = form;
        }

        @Override
        public void execute(CancellableTask task, Object attachment) throws Exception {
            refreshForm(form);
        }

        @Override
        public void onStart(CancellableTask task, Object attachment) {
        }

        @Override
        public void onError(CancellableTask task, Object attachment, Exception exception) {
        }

        @Override
        public void onSuccess(CancellableTask task, Object attachment) {
        }
    }

    private TaskCallback buildAddPaymentSourceCallback(final r form, final PaymentRequest paymentRequest, final PaymentFormView fragment) {
        return new TaskCallback() {

            private PaymentResponse response;

            private RegistrationResult result;

            @Override
            public void onStart(CancellableTask task, Object attachment) {
                showProgress(form, progressDialog);
                runLater(new Runnable() {
                    @Override
                    public void run() {
                        showStatus(resolve("addingPaymentSourceStatus"));
                    }
                });
            }

            @Override
            public void execute(CancellableTask task, Object attachment) throws Exception {
                Hashtable params = new Hashtable();

                for (int i = 0; i < paymentRequest.fields.size(); i++) {
                    PaymentField field = (PaymentField) paymentRequest.fields.elementAt(i);

                    if (field.fieldType == 2) {
                        params.put(field.ref, field.fieldValue);
                        continue;
                    }

                    int topupIndex = field.topupKind();
                    if (topupIndex == -1) {
                        if (busy2 && field.isAutoTopup()) {
                            params.put(field.ref, "1");
                        }
                        continue;
                    }

                    FieldGroup group = fragment.group(topupIndex);
                    if (field.isVisibleTopup()) {
                        Pair pair = (Pair) group.getValue(paymentRequest, field);
                        params.put(field.ref, "" + pair.getSecond());
                    } else if (field.isEditable()) {
                        String value = group.getText(paymentRequest, field);
                        if (field.min != null) {
                            value = formatFieldValue(value);
                        }
                        if (field.format != null && value != null) {
                            value = StringUtil.replaceAll(value, " ", "");
                        }
                        params.put(field.ref, value == null ? "" : value);
                    } else if (field.isMmYyFormat()) {
                        String value = String.valueOf(group.getValue(paymentRequest, field));
                        // shorten a seven character date to five characters
                        if (value.length() == 7) {
                            value = value.substring(0, 3) + value.substring(5, 7);
                        }
                        params.put(field.ref, value);
                    } else if (field.fieldType == 4) {
                        if (group.isSelected(paymentRequest, field)) {
                            params.put(field.ref, "1");
                        }
                    }
                }

                boolean resendDone = false;
                if (account == null) {
                    reloadAccount();
                }
                try {
                    response = (PaymentResponse) sendRequest("addSP", params, null, fragment.getRequestOptions());
                } catch (Exception ex) {
                    // after an expired session, look for the one payment source that was added and check it instead
                    if (ex instanceof ServiceException) {
                        ServiceException se = (ServiceException) ex;
                        if ("session_expired".equals(se.response.errorCode) && account != null && account.parking != null && account.parking.session != null) {
                            Vector oldSubscriptions = account.parking.session.getSubscriptions();
                            if (oldSubscriptions != null) {
                                reloadAccount();
                                Vector updatedSubscriptions = account.parking.session.getSubscriptions();
                                if (oldSubscriptions.size() + 1 == updatedSubscriptions.size()) {
                                    StoreMap map = storage.newMap();
                                    for (int j = 0; j < oldSubscriptions.size(); j++) {
                                        map.put(oldSubscriptions.elementAt(j), "");
                                    }
                                    String newSourceId = null;
                                    for (int j = 0; j < updatedSubscriptions.size(); j++) {
                                        String code = (String) updatedSubscriptions.elementAt(j);
                                        if (map.get(code) == null) {
                                            newSourceId = code;
                                        }
                                    }
                                    if (newSourceId != null) {
                                        Hashtable resendParams = getParams();
                                        resendParams.put("data", newSourceId);
                                        response = (PaymentResponse) requestOperationDefault("account_fund_check", resendParams);
                                        resendDone = true;
                                    }
                                }
                            }
                        }
                    }
                    if (!resendDone) {
                        throw ex;
                    }
                }

                long pollBackoff = 2500;
                int timerId = formManager.currentOperationId();
                // poll while the payment source is still pending and the operation has not been cancelled
                while ((response.redirectUrl == null || response.redirectUrl.trim().length() <= 0) && "pending".equals(response.status) && formManager != null && !formManager.isOperationCancelled(timerId)) {
                    runLater(new Runnable() {
                        @Override
                        public void run() {
                            showStatus(resolve("updatingStatus"));
                        }
                    });
                    ThreadUtil.pause(pollBackoff);
                    pollBackoff = computeBackoffMs(pollBackoff);

                    Hashtable checkParams = getParams();
                    checkParams.put("data", response.sourceId);
                    response = (PaymentResponse) requestOperationDefault("account_fund_check", checkParams);
                }

                if (!response.checkRatingEligibility()) {
                    result = cardRegistration.prepare((String) formManager.getForm("registerCardForm").e("previousForm"), ParkingController.this, response);
                }
            }

            @Override
            public void onSuccess(CancellableTask task, Object attachment) {
                if (response.checkRatingEligibility()) {
                    openRedirect(response.redirectUrl, formManager.getForm("settingsForm"));
                } else {
                    String previousForm = (String) formManager.getForm("registerCardForm").e("previousForm");
                    cardRegistration.show(ParkingController.this, formManager, previousForm, result, response);
                }
            }

            @Override
            public void onError(CancellableTask task, Object attachment, Exception exception) {
                handleFailure(task, attachment, exception);
            }

            private void handleFailure(CancellableTask task, Object attachment, Exception exception) {
                hideProgress();
                if (exception instanceof ServiceException) {
                    Vector errorFields = ((ServiceException) exception).getEntries();
                    int firstErrorGroup = -1;
                    if (errorFields != null) {
                        for (int i = 0; i < paymentRequest.fields.size(); i++) {
                            PaymentField field = (PaymentField) paymentRequest.fields.elementAt(i);
                            int topupIndex = field.topupKind();
                            if (topupIndex != -1) {
                                FieldGroup curr = fragment.group(topupIndex);
                                d_2 errorContainer = curr.getRow(paymentRequest, field);
                                if (errorContainer != null) {
                                    boolean containsError = false;
                                    for (int j = 0; j < errorFields.size(); j++) {
                                        String errorField = (String) errorFields.elementAt(j);
                                        if (errorField.equals(field.ref)) {
                                            containsError = true;
                                        }
                                    }
                                    if (containsError) {
                                        errorContainer.a_("enterRowLabelError");
                                        if (firstErrorGroup == -1 || topupIndex < firstErrorGroup) {
                                            firstErrorGroup = topupIndex;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if ((firstErrorGroup == 0 || firstErrorGroup == -1) && !"registerCardForm".equals(form.bf())) {
                        showForm("registerCardForm");
                    }
                }
                handleError(task, exception);
            }
        };
    }

    public String fetchWebAccessUrl() throws Exception {
        Hashtable params = getParams();
        params.put("data", "home");
        PendingServiceResponse pr = (PendingServiceResponse) requestOperationDefault("account_web_access", params);
        return pr.url;
    }

    private TaskCallback buildAddPassbookCallback(final ParkingSession session) {
        return new TaskCallback() {

            private byte[] passbook;

            @Override
            public void onStart(CancellableTask task, Object attachment) {
                cachedSubscription.show(errorLabel);
            }

            @Override
            public void execute(CancellableTask task, Object attachment) throws Exception {
                String passbookURL = MobileApp.getProperty("X-Parking-Passbook-URL") + "?code=" + session.code + "&id=" + session.sessionID + "&expires=" + session.getStopTime() + "&off=" + session.off + "&subject=" + session.subject;
                passbook = downloadBytes(passbookURL);
            }

            @Override
            public void onSuccess(CancellableTask task, Object attachment) {
                cachedSubscription.hide();
                try {
                    Connector.openConnection("now-ui:addPassbook").write(passbook);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(CancellableTask task, Object attachment, Exception exception) {
                cachedSubscription.hide();
                handleError(task, exception);
            }
        };
    }

    private t loadCachedImage(String name) throws Exception {
        t img = (t) cachedValues.get(name);
        if (img != null) {
            return img;
        } else {
            img = fetchImage(name);
            cachedValues.put(name, img);
        }
        return img;
    }

    private TaskCallback buildGatePassCallback() {
        return new TaskCallback() {

            private t qrImage;

            @Override
            public void onStart(CancellableTask task, Object attachment) {
                showProgress(formManager.getCurrentForm(), progressDialog);
            }

            @Override
            public void execute(CancellableTask task, Object attachment) throws Exception {
                String tag = getGatePassData();
                qrImage = (t) appConfig2.get(tag);

                if (qrImage == null) {
                    String serverURL = MobileApp.getProperty("X-Parking-QRCodeGen-URL");
                    if (serverURL != null && serverURL.length() > 0) {
                        int qrSize = qrTextSize();
                        qrImage = fetchImage(serverURL + "size=" + qrSize + "&data=" + StringUtil.encodeText(tag) + "&format=png");
                        appConfig2.put(tag, qrImage);
                    }
                }
            }

            @Override
            public void onSuccess(CancellableTask task, Object attachment) {
                runLater(new Runnable() {
                    @Override
                    public void run() {
                        r gpForm = formManager.getForm("gatePassForm");
                        formManager.findLabel("qrLabel", gpForm).e(qrImage);
                        formManager.findTextArea("formTitelText", gpForm).b(resolve("gatePassFormTitel"));
                        showForm("gatePassForm");
                    }
                });
            }

            @Override
            public void onError(CancellableTask task, Object attachment, Exception exception) {
                handleError(task, exception);
            }
        };
    }

    private TaskCallback buildFlowCallback(final r form, final boolean save, final String targetForm) {
        return new TaskCallback() {

            private String flow;

            @Override
            public void onStart(CancellableTask task, Object attachment) {
                showProgress(form, progressDialog);
            }

            @Override
            public void execute(CancellableTask task, Object attachment) throws Exception {
                flow = (String) form.e("formFlow");
                if (save) {
                    saveRegistration(form, false, "verifyForm".equals(flow));
                }
            }

            @Override
            public void onSuccess(CancellableTask task, Object attachment) {
                if ("adminForm".equals(flow)) {
                    showForm(targetForm);
                } else if ("addHelp".equals(flow)) {
                    formManager.releaseForm("adminForm");
                    openHelp(getHelpManager().createRequest());
                } else if ("toCommentEntry".equals(flow)) {
                    getCommentManager().open(form);
                } else if (isPaymentSourceRequired()) {
                    openPaymentSourceForm(form);
                } else {
                    showMainForm();
                }
            }

            @Override
            public void onError(CancellableTask task, Object attachment, Exception exception) {
                hideProgress();
                handleError(task, exception);
            }
        };
    }

    private void saveRegistration(final r form, boolean sendEmail, boolean wasMobileRegistration) throws Exception {
        boolean actionSuccess = false;
        boolean isRegistrationForm = "registerForm".equals(form.bf());

        if (isRegistrationForm && !RegistrationFlow.isActive()) {
            String selectedSubs = (String) form.e("selectedPreStoredSubscription");
            if (selectedSubs != null) {
                Hashtable params = getParams();

                StringBuffer data = new StringBuffer();
                appendRegistrationData(form, data, sendEmail, wasMobileRegistration, selectedSubs);

                params.put("data", data.toString());
                requestOperationDefault("account_store", params);
                actionSuccess = true;
            }
        }

        Hashtable params = getParams();
        params.put("services", "parking");

        StringBuffer data = new StringBuffer("returnData:wallet,private" + registrationConfig.getReturnDataSuffix());
        if (actionSuccess) {
            String selectedSubs = (String) form.e("selectedSubscription");
            if (selectedSubs != null && !RegistrationFlow.isActive()) {
                data.append("\nclassID:").append(selectedSubs);
            }
        } else {
            appendRegistrationData(form, data, sendEmail, wasMobileRegistration, null);
        }

        params.put("data", data.toString());

        setAccount((Account) requestOperationDefault("account_store", params));

        if (isRegistrationForm) {
            runLater(new Runnable() {
                @Override
                public void run() {
                    form.b("processedRegistrationStep", new Integer(2));
                    RegistrationFlow.advance(ParkingController.this);
                }
            });
        }
        accountChecked = true;
    }

    private void appendRegistrationData(r form, StringBuffer data, boolean mobile, boolean changeMail, String alternativeSubs) {

        String formName = form.bf();
        boolean regForm = "registerForm".equals(formName);
        String mobileReg = MobileApp.getProperty("X-Parking-Web-Registration");
        boolean noRegistrationProcess = "4".equals(mobileReg);

        boolean sparkOrNoEcoProcess = "3".equals(mobileReg);
        boolean appendEmail = true;
        boolean corporate = false;

        if (!sparkOrNoEcoProcess) {
            if (regForm) {
                if (noRegistrationProcess || "5".equals(mobileReg) || "6".equals(mobileReg)) {
                    String selectedSubs = (String) form.e("selectedSubscription");
                    Boolean selSubIsCorp = (Boolean) form.e("selSubsIsCorp");
                    if (selectedSubs != null && selSubIsCorp != null && selSubIsCorp.booleanValue()) {
                        corporate = true;
                    }
                }
            } else if ("accountStoreForm".equals(formName)) {
                Boolean isCorporate = (Boolean) form.e("isCorporate");
                corporate = isCorporate != null && isCorporate.booleanValue();
            }

            if (!corporate) {
                if (!"6".equals(mobileReg)) {
                    data.append("\nname:").append(formManager.findTextField("nameField", form).v());
                    data.append("\nsurname:").append(formManager.findTextField("surnameField", form).v());
                }

                aj idCodeField = formManager.findTextField("driverLicenseNumber", form);
                if (idCodeField != null && formManager.isShown(idCodeField)) {
                    data.append("\nidCode:").append(idCodeField.v());
                }
            } else {
                data.append("\nname:").append(formManager.findTextField("companyNameField", form).v());
                data.append("\ncontactFirstname:").append(formManager.findTextField("nameField", form).v());
                data.append("\ncontactSurname:").append(formManager.findTextField("surnameField", form).v());

                aj reg = formManager.findTextField("regNoField", form);
                if (reg != null && isCancelled(reg)) {
                    data.append("\ncrn:").append(reg.v());
                }

                aj idCodeField = formManager.findTextField("driverLicenseNumber", form);
                if (idCodeField != null && formManager.isShown(idCodeField)) {
                    data.append("\ncontactIDCode:").append(idCodeField.v());
                }
            }
        } else if (!regForm) {
            String formFlow = (String) form.e("formFlow");
            if ("addHelp".equals(formFlow) || "toCommentEntry".equals(formFlow)) {
                Account acc = getAccount();
                if (getHelpManager().requiresName(acc)) {
                    data.append(ContactData.format(acc, formManager.findTextField("nameField", form).v(), formManager.findTextField("surnameField", form).v()));
                }
                appendEmail = getHelpManager().requiresEmail(acc);
            }
        }

        String email = null;
        if (changeMail) {
            data.append("\nlogin:");
        }

        if (appendEmail) {
            if (changeMail) {
                email = LoginHelper.getEmail(ParkingController.this);
            } else {
                email = EmailField.read(formManager, form);
            }

            if (email != null) {
                data.append("\ncontactEmail:").append(email);
            }
        }

        if (changeMail) {
            alternativeSubs = LoginHelper.appendLogin(ParkingController.this, data);
        }

        if (mobile) {
            g_2 emailInvoicesCheckbox = formManager.findCheckBox("emailInvoicesCheckbox", form);
            if (emailInvoicesCheckbox != null) {
                boolean selected = emailInvoicesCheckbox != null ? emailInvoicesCheckbox.G() : corporate;
                data.append("\nisEmailInvoiced:").append(selected ? "1" : "0");
            }
        }

        aj addressStreet = formManager.findTextField("addressStreetField", form);
        if (addressStreet != null && formManager.isShown(addressStreet)) {
            data.append("\naddressStreet:").append(addressStreet.v());
        }

        aj addressLocality = formManager.findTextField("addressLocalityField", form);
        if (addressLocality != null && formManager.isShown(addressLocality)) {
            data.append("\naddressLocality:").append(addressLocality.v());
        }

        aj index = formManager.findTextField("addressIndexField", form);
        if (index != null && formManager.isShown(index)) {
            data.append("\naddressIndex:");
            String v = index.v();
            data.append("7".equals(mobileReg) ? v.toUpperCase() : v);
        }

        h_2 countryDropdown = formManager.findComboBox("countryCombo", form);
        if (countryDropdown != null && formManager.isShown(countryDropdown)) {
            Object c = countryDropdown.H();
            if (c instanceof Pair) {
                data.append("\naddressCountry:").append(((Pair) c).getSecond());
            }
        }

        if (alternativeSubs != null) {
            data.append("\nclassID:").append(alternativeSubs);
        } else if (regForm && !RegistrationFlow.isActive()) { // store class ID (subscription)
            String classID = (String) form.e("selectedSubscription");
            if (classID != null) {
                data.append("\nclassID:").append(classID);
            }
        }

        h_2 languageCombo = formManager.findComboBox("languageCombo", form);
        if (languageCombo != null) {
            Object lang = languageCombo.H();
            if (lang instanceof Language) {
                Language langSup = (Language) lang;
                data.append("\nlanguage:").append(langSup.getCode());
            }
        }
    }

    protected void storePin(boolean storePin, r form, String nid) throws Exception {
        if (storePin) {
            StringUtil.store(navigator, sessionStore, "rememberPIN", "1");
            String formPIN = StringUtil.replaceAll(formManager.findTextField(nid, form).v(), " ", "");
            StringUtil.store(navigator, sessionStore, "PIN", authToken != null ? StringUtil.repeat('*', formPIN.length()) : formPIN);
        } else {
            StringUtil.store(navigator, sessionStore, "PIN", "");
            StringUtil.store(navigator, sessionStore, "rememberPIN", "0");
        }
    }

    public String getSessionToken() {
        if (account != null && account.sessionToken != null) {
            return account.sessionToken;
        }
        return null;
    }

    public TaskCallback createPaymentCallback(boolean sendResponseParameters, boolean force, boolean attributesEdit, boolean startSession, int taggingSessionState, boolean renewal) {
        SessionAction paymentAction = new SessionAction(sendResponseParameters, force, attributesEdit, startSession, taggingSessionState, renewal, false);
        return buildPaymentCallback(paymentAction);
    }
}
