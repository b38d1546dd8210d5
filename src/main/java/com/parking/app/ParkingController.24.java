/*
 * Builds and refreshes the app's login, forgot-PIN, account-type, subscription, settings and
 * payment-source forms, and loads configuration files stored on the server. Each form builder does
 * its one-time wiring (listeners, component swaps, masks) only while the "formIsSetUp" property is
 * absent, then marks the form, then refreshes texts and visibility on every build. Server files
 * are found by name in the list from createAccountOperation and fetched with "file_get" by id;
 * they are parsed either as "station:field=value" lines into stationList or as JSON into
 * appConfig. The forgot-PIN, SMS and dial actions read appConfig. Longer work runs through runTask
 * with TaskCallback objects, whose execute does the work while onStart, onError and onSuccess
 * drive progress display and the next form.
 */
package com.parking.app;

import com.parking.app.payment.AccountTypeItem;
import com.app.payment.FormRenderer;
import com.app.payment.HistoryRowRenderer;
import com.app.payment.StationInfo;
import com.parking.app.nav.PackageChanger;
import com.selvevia.car.CachedCarMap;
import com.b.permit.response.PurchaseRecord;
import com.b.a.ticket.ResponseBuilder;
import com.b.a.ticket.TokenResult;
import com.parking.app.ui.HyperlinkLabel;
import com.parking.app.ui.IconTextLabel;
import com.parking.app.ui.StackedBorderLayout;
import com.app.cache.page.PageCache;

import ee.brivono.framework.mobile.AppUtils;
import ee.brivono.framework.mobile.BackgroundWorker;
import ee.brivono.framework.mobile.Comparator2;
import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.GpsLocation;
import ee.brivono.framework.mobile.LocationListener2;
import ee.brivono.framework.mobile.MediaEngine;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.SerialPair;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.collections.ObjectList;
import ee.brivono.framework.mobile.collections.Storage;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.menu.ComponentCopier;
import ee.brivono.framework.mobile.menu.TextFieldHints;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.s.text.MaskFormatter;
import ee.brivono.framework.mobile.model.FileInfo;
import ee.brivono.framework.mobile.model.FileList;
import ee.brivono.framework.mobile.model.HttpClient;
import ee.brivono.framework.mobile.model.NameFormatter;
import ee.brivono.framework.mobile.model.StreamConsumer;
import ee.brivono.framework.mobile.net.Marker;
import ee.brivono.framework.mobile.net.Session;
import ee.brivono.framework.mobile.notify.TimerProvider;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class ParkingController extends BaseApp.AbstractComponentHandler implements NameFormatter, MobileApp.FormListener, LocationListener2, Session, Resolver, HeaderSource, Availability, Gateway, SessionProvider, TimerProvider {

    private static int MINIMUM_ACTION_INTERVAL = 250;
    private static int RETRY_COUNT = 2;

    private com.codename1.l.t backgroundImage;
    /**
     * Cleared by submitSettingsForm when the PIN field holds no '*' characters; while it is null,
     * buildLoginForm empties a PIN field that still shows '*' characters.
     */
    private String authToken;


    int pageIndex;
    public String currentAction;
    private MapStore callbackMap;

    private ResponseBuilder apiClient;

    private Hashtable cacheMap = new Hashtable();
    private ScheduledTask appState;
    long lastActionTime = 0;
    private boolean showSplash = true;
    private GpsLocation lastLocation;
    private String appName;
    private Hashtable serverConfig;

    protected MobileApp formManager;
    private final Object lock = new Object();
    /**
     * Filled lazily by getAppConfig from app_config.json and null until then; sendPinSms and
     * dialSupportPhone read this field directly and do not trigger loading.
     */
    private MapStore appConfig;

    private long credentialRequestTime;

    private String lastErrorMessage;

    private FileList commandHandler;

    private CachedCarMap flowState;

    private PageCache pageCache;

    ParkingConfig accountState;

    /**
     * Handed to showProgress when the forgot-PIN action starts.
     */
    com.codename1.l.v progressLabel;

    private boolean initialized;

    int pendingCount = 0;

    private String lastSessionId;

    /**
     * Built once by loadPartnerConfig; a non-null value makes later calls skip both the download
     * and the parsing.
     */
    private ObjectList stationList;

    /**
     * Supplies the maps and lists that loadPartnerConfig fills.
     */
    private Storage session;
    MediaEngine navigator;

    private MobileApp.TaskCallback pendingCallback;
    private long pendingTimestamp;
    /**
     * Static, so every instance shares it; passed with navigator to AppUtils.readRecord to look up
     * the "hasLoggedIn" record in buildLoginForm.
     */
    static final Vector sessionRecords = new Vector();

    private FormRenderer accountBuilder;
    private boolean busy;

    private int pauseCount;
    public PurchaseRecord currentUser = null;

    private Task pendingTask;
    private BackgroundWorker backgroundWorker;
    private String statusText;
    
  /**
   * Callback whose only work is to call showFormContent for the form it was built with; the start,
   * error and success hooks do nothing.
   */
  private class FormCallback implements MobileApp.TaskCallback {

        private com.codename1.l.r form;

        FormCallback(com.codename1.l.r f) {
            form = f;
        }

        @Override
        public void execute(MobileApp.CancellableTask task, Object value) throws Exception {
            showFormContent(form);
        }

        @Override
        public void onStart(MobileApp.CancellableTask task, Object value) {
        }

        @Override
        public void onError(MobileApp.CancellableTask task, Object value, Exception err) {
        }

        @Override
        public void onSuccess(MobileApp.CancellableTask task, Object value) {
        }
    }

    /**
     * Used with markFormSetUp as a one-time guard. Builders add listeners only inside the guarded
     * block, so building the same form again does not register duplicate listeners.
     */
    public boolean isFormNotSetUp(com.codename1.l.r f) {
        return f.e("formIsSetUp") == null;
    }

    public void markFormSetUp(com.codename1.l.r f) {
        f.b("formIsSetUp", Boolean.TRUE);
    }

    /**
     * Follows the same order as the other builders: onFormShown first, then the title text, then
     * finishForm.
     */
    @Override
    protected void buildForgotPinForm(com.codename1.l.r form) {
        onFormShown(form);
        setLabelText(form, formManager.findTextArea("formTitle", form), resolve("forgotPINCommand"));
        finishForm(form);

        form.J();
    }

    @Override
    protected boolean handleSettingsBack() {
        showForm("settingsForm");
        return true;
    }

    /**
     * Builds a "now-ui:dial" request from the encoded Support-Phone value in appConfig and invokes
     * it with the "appClassInstance" global. Any exception is only logged under "dialEx", and the
     * method returns true either way.
     */
    @Override
    protected boolean dialSupportPhone() {
        try {
            Task task = ConnectionManager.openConnection("now-ui:" + "dial?phoneNumber="+ AppUtils.encodeParameter((String)appConfig.get("Support-Phone")));
            task.invoke(AppUtils.getGlobal("appClassInstance"));
        } catch (Exception err) {
            logError("dialEx", err);
        }

        return true;
    }

    /**
     * Runs as a task. When appConfig has not been loaded yet, execute does nothing and the task
     * still counts as successful.
     */
    private void sendPinSms() {
        runTask(new MobileApp.TaskCallback() {
            @Override
            public void execute(MobileApp.CancellableTask task, Object value) throws Exception {
                // The field is read once into a local, so the null check and both lookups use the
                // same map.
                MapStore propertyReset = appConfig;
                if (propertyReset != null) {
                    splitSmsNumber((String) propertyReset.get("PIN-SMS-Number"), (String) propertyReset.get("PIN-SMS-Message"));
                }
            }

            @Override
            public void onError(MobileApp.CancellableTask task, Object value, Exception err) {
                logError("sms failed", err);
                showFormNow(resolve("smsSendingFailed"), false);
                // After the failure message, the forgot-PIN action runs again, which rebuilds and
                // shows forgotPINForm.
                runTask(createForgotPinAction());
            }

            @Override
            public void onStart(MobileApp.CancellableTask task, Object value) {
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask task, Object value) {
            }
        });
    }

    /**
     * The flag is put on settingsForm before showForm, so it is already on the form when the form
     * is shown.
     */
    @Override
    protected boolean showForgotPinSms() {
        formManager.getForm("settingsForm").b("mustOpenForgotPinSMSSending", Boolean.TRUE);
        showForm("settingsForm");
        return true;
    }

    /**
     * Parses valet_app_config.txt into StationInfo objects. For example, "north:rate1=2.50,60"
     * gives station "north", field "rate1" and value "2.50,60". The text is split at the first
     * comma into cost "2.50" and "60", and SerialPair("60", "2.50") is appended to that station's
     * rate list. A repeated scalar field overwrites the earlier one, while rate lines accumulate.
     */
    private void loadPartnerConfig() throws Exception {

        if (stationList == null) {
            String[] lines = readServerFileLines("valet_app_config.txt");
            // lines look like "<station>:<field>=<value>"; each station gets an array of its fields
            MapStore table = session.newMap();

            ObjectList names = session.newList(); // station names in the order they first appear
            for (int i = 0; i < lines.length; i++) {
                int idx = lines[i].indexOf("=");
                // Lines with no '=' or with '=' as the first character are skipped.
                if (idx > 0) {
                    String key = lines[i].substring(0, idx).trim();
                    // When '=' is the last character, the value is the empty string.
                    String val = idx + 1 < lines[i].length() ? lines[i].substring(idx + 1) : "";
                    val = val.trim();
                    idx = key.indexOf(":");
                    // The key must have a ':' that is neither its first nor its last character, so
                    // "north:" and ":name" are both skipped.
                    if (idx > 0 && idx < key.length() - 1) {
                        String stationName = key.substring(0, idx);
                        Object []info = (Object [])table.get(stationName);
                        if (info == null) {
                            // Slots are 0 name, 1 partner, 2 footer, 3 rate list, 4 durationMins,
                            // 5 id.
                            info = new Object[6];
                            table.put(stationName, info);
                            names.add(stationName);
                        }
                        String k = key.substring(idx + 1);
                        if ("name".equals(k)) {
                            info[0] = val;
                        } else if ("partner".equals(k)){
                            info[1] = val;
                        } else if ("footer".equals(k)){
                            // Turns literal backslash-n sequences in the file into real line
                            // breaks.
                            info[2] = AppUtils.replace(val, "\\n", "\n");
                        } else if (k.startsWith("rate")) {
                            int jdx = val.indexOf(",");
                            // A rate value needs a comma with text on both sides; "2.50," or ",60"
                            // is dropped without an error.
                            if (jdx > 0 && jdx < val.length() - 1) {
                                String cost = val.substring(0, jdx);
                                String w = val.substring(jdx + 1);
                                ObjectList rates;
                                if (info[3] == null) {
                                    rates = session.newList();
                                    info[3] = rates;
                                } else {
                                    rates = (ObjectList)info[3];
                                }
                                rates.add(new SerialPair(w, cost));
                            }
                        } else if ("durationMins".equals(k)){
                            info[4] = val;
                        } else if ("id".equals(k)){
                            info[5] = val;
                        }
                    }
                }
            }
            ObjectList l = session.newList();
            // Stations keep the order in which they first appeared in the file.
            for (int i=0; i<names.size(); i++) {
                Object [] info = (Object [])table.get((String)names.get(i));
                boolean infoOK = true;
                // A station missing any of the six slots is left out entirely; for example, a
                // station with no valid rate line never gets slot 3 filled.
                for (int n = 0; n<info.length; n++) {
                    if (info[n] == null) {
                        infoOK = false;
                    }
                }
                if (infoOK) {
                    l.add(new StationInfo((String)info[0], (String)info[1], (String)info[2], (ObjectList)info[3], (String)info[4], (String)info[5]));
                }
            }
            // Attaches a comparator that orders StationInfo entries by getName().
            l.setCallback(new Comparator2() {
                @Override
                public int compare(Object a, Object b) {
                    StationInfo sa = (StationInfo)a;
                    StationInfo sb = (StationInfo)b;
                    return sa.getName().compareTo(sb.getName());
                }
            });
            stationList = l;
        }
     
    }

    /**
     * Fetches the server file list on every call, matches the file name exactly, and splits the
     * "file_get" response on "\n". Throws if no file has that name.
     */
    private String[] readServerFileLines(final String fileName) throws Exception {
        FileList list = createAccountOperation();
        for (int i = 0; i < list.files.size(); i++) {
            FileInfo file = (FileInfo) list.files.elementAt(i);
            if (fileName.equals(file.name)) {
                Hashtable hash = new Hashtable();
                // The request identifies the file by its id, sent under the "data" key.
                hash.put("data", file.id);
                String data = requestStringResponse("file_get", hash);

                return AppUtils.splitTokens(data, "\n");
            }
        }
        throw new Exception(resolve("errorResponse") + " missing server file " + fileName);
    }


    /**
     * Uses the same lookup as readServerFileLines, but streams the response into the
     * "parseJSONProperties" task. If the parse gives null, the loop moves on to any other entry
     * with the same name, and throws only when none yields a map.
     */
    private MapStore loadServerJsonConfig(final String fileName) throws Exception {
        FileList list = createAccountOperation();
        for (int i = 0; i < list.files.size(); i++) {
            FileInfo file = (FileInfo) list.files.elementAt(i);
            if (fileName.equals(file.name)) {
                Hashtable hash = new Hashtable();
                hash.put("data", file.id);

                // A one-element array lets the anonymous consumer hand the parsed map back,
                // because it can only capture final locals.
                final MapStore[] result = new MapStore[1];

                HttpClient.sendRequestInternal("file_get", hash, null, null, getConnection(), null, new StreamConsumer() {
                    @Override
                    public void consume(InputStream is) throws Exception {
                        Task t  = ConnectionManager.openConnection("now-util:"+"parseJSONProperties");
                        result[0] = (MapStore)t.invoke(is);
                    }
                }, null, null);

                if (result[0] != null) {
                    return result[0];
                }
            }
        }
        throw new Exception(resolve("errorResponse") + " missing server file " + fileName);
    }



    /**
     * A failed load throws and leaves appConfig null, so the next call tries again.
     */
    public MapStore getAppConfig() throws Exception {
        if (appConfig == null) {
            appConfig = loadServerJsonConfig("app_config.json");
        }
        return appConfig;
    }

    public MapStore getCachedAppConfig() {
        return appConfig;
    }


    /**
     * onStart shows progress; execute loads the config and requires "smsForgotInfo_" plus the
     * language code. A missing property becomes an exception, which goes to onError, while success
     * opens forgotPINForm.
     */
    private MobileApp.TaskCallback createForgotPinAction() {
        return new MobileApp.TaskCallback() {
            @Override
            public void onStart(MobileApp.CancellableTask task, Object value) {
                showProgress(formManager.getCurrentForm(), progressLabel);
            }

            @Override
            public void execute(MobileApp.CancellableTask task, Object value) throws Exception {
                final MapStore config = getAppConfig();
                final String languageCode = resolve("language_code");

                String smsInfo = (String)config.get("smsForgotInfo_" + languageCode);
                if (smsInfo == null) {
                    throw new Exception(resolve("errorResponse") + " server file app_config.json is missing property: " + "smsForgotInfo_" + languageCode);
                }

                // Component updates are posted through runOnFormThread instead of being made
                // directly from execute.
                runOnFormThread(new Runnable() {
                    @Override
                    public void run() {
                        com.codename1.l.r form = formManager.getForm("forgotPINForm");
                        com.codename1.l.ai infoText = formManager.findTextArea("infoText", form);

                        String noSmsInfo = (String)config.get("smsForgotInfoWithoutSMSSupport_" + languageCode);
                        // When the no-SMS text is missing or blank, the normal SMS info text is
                        // shown instead.
                        if (noSmsInfo == null || noSmsInfo.trim().length() == 0) {
                            noSmsInfo = smsInfo;
                        }

                        String smsButtonText = (String)config.get("smsForgotSMSButton_" + languageCode);
                        String phoneNumber = (String)config.get("PIN-SMS-Number");
                        String text = (String)config.get("PIN-SMS-Message");
                        String callNumber  = (String)config.get("Support-Phone");
                        String callButtonText = (String)config.get("smsForgotCallButton_" + languageCode);

                        com.codename1.l.d_2 smsButton = formManager.findButton("smsButton", form);
                        if (smsButton != null) {
                            // The SMS button gets an empty label when its text, the PIN-SMS number
                            // or the PIN-SMS message is missing. For example, with no
                            // "PIN-SMS-Number" the label is "", and the check below then hides the
                            // button.
                            smsButton.b(smsButtonText == null || phoneNumber == null || text == null ? "":smsButtonText);
                        }
                        com.codename1.l.d_2 callButton = formManager.findButton("callButton", form);
                        if (callButton != null) {
                            callButton.b(callButtonText == null || callNumber == null ? "":callButtonText);
                        }

                        // The SMS button and the SMS info text appear only when SMS is supported
                        // and the button has a non-empty label; otherwise the no-SMS text is used.
                        if (isSmsSupported() && smsButton != null && smsButton.bw().length() > 0) {
                            showComponent(smsButton);
                            infoText.b(AppUtils.replace(smsInfo, "\\n", "\n"));
                        } else {
                            hideComponent(smsButton);
                            infoText.b(AppUtils.replace(noSmsInfo, "\\n", "\n"));
                        }

                        // The call button follows the same rule, using dial support and the label
                        // set above.
                        if (UiUtils.isDialSupported() && callButton != null && callButton.bw().length() > 0) {
                            showComponent(callButton);
                        } else {
                            hideComponent(callButton);
                        }
                    }
                });
            }

            @Override
            public void onError(MobileApp.CancellableTask task, Object value, Exception err) {
                stopLoading();
                handleError(task, err);
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask task, Object value) {
                stopLoading();
                showForm("forgotPINForm");
            }
        };
    }

    @Override
    protected boolean showForgotPinInfo() {
        runTask(createForgotPinAction());
        return true;
    }

    /**
     * Picks the image by language code; for example, with language code "en" it loads
     * "welcome_en.png".
     */
    private void loadLogoImage(com.codename1.l.r form) {
        com.codename1.l.v label = formManager.findLabel("logoLabel", form);
        if (label != null) {
            label.e(formManager.getImage("welcome_" + resolve("language_code") + ".png"));
        }
    }



    @Override
    protected void buildLoginForm(final com.codename1.l.r form) {

        onFormShown(form);
        final com.codename1.l.aj pinField = formManager.findTextField("pinField", form);
        // One-time wiring for this form; everything after this block runs on every build.
        if (isFormNotSetUp(form)) {
            if (form.w() instanceof com.codename1.l.d.a_2) {
                form.a(new StackedBorderLayout());
                
            }
            com.codename1.l.aj phoneField = formManager.findTextField("phoneNoField", form);
            // The mask is stored on the field as "fieldFormatProperty" and is reapplied to the PIN
            // on every build further down.
            String pinFormatMask = ParkingConfig.createPinMask(formManager);
            if (pinFormatMask != null) {
                pinField.b("fieldFormatProperty", pinFormatMask);
            }

            prepareField(pinField);
            UiUtils.bindNoOp(pinField, new Marker() {});

            if (pinField != null) {
                // Each event copies the field's current value into its "userEnteredValue"
                // property.
                pinField.a(new com.codename1.l.b.b_2() {
                    @Override
                    public void a(com.codename1.l.b.a_2 evt) {
                        pinField.b("userEnteredValue", pinField.v());
                    }
                });
            }

            
            markFormSetUp(form);

            com.codename1.l.d_2 forgotPIN = formManager.findButton("forgotPINButton", form);
            // The instanceof check keeps the swap from happening again if the button has already
            // been replaced by an IconTextLabel copy.
            if (forgotPIN != null && !(forgotPIN instanceof IconTextLabel)) {
                ComponentCopier.copyContainer(forgotPIN, new IconTextLabel(), form);
            }

            com.codename1.l.d_2 forgotPINLink = formManager.findButton("forgotPINButtonAsHyperlink", form);
            if (forgotPINLink != null && !(forgotPINLink instanceof HyperlinkLabel)) {
                ComponentCopier.copyContainer(forgotPINLink, new HyperlinkLabel(), form);
            }

            // smaller input styles get the smaller hint style
            if (phoneField != null && "upperTextInputSmaller".equals(phoneField.ae())) {
                TextFieldHints.setHintUI(phoneField, "TextHintSmaller");
            }
            if (pinField != null && "lowerTextInputSmaller".equals(pinField.ae())) {
                TextFieldHints.setHintUI(pinField, "TextHintSmaller");
            }
        }
        loadLogoImage(form);

        showComponent(formManager.findButton("continueButton", form));
        showComponent(formManager.findButton("registerButton", form));
        showComponent(formManager.findLabel("orLabel", form));

        // without an auth token a masked PIN is cleared
        if (authToken == null) {
            // Spaces are removed before scanning, so "12 **" counts as masked and the field is
            // emptied.
            String pinNumber = AppUtils.replace(pinField.v(), " ", "");
            boolean isMasked = false;
            for (int i = 0; i < pinNumber.length(); i++) {
                if (pinNumber.charAt(i) == '*') {
                    isMasked = true;
                }
            }
            if (isMasked) {
                pinField.b("");
            }
        }
        String pinFormat = (String)pinField.e("fieldFormatProperty");
        if (pinFormat != null) {
            // Reformats the PIN, with spaces removed, against the stored mask, so the field
            // follows the mask whatever it held before.
            pinField.b(MaskFormatter.format(pinFormat, AppUtils.replace(pinField.v(), " ", "")));
        }
        
            
        com.codename1.l.t cb = formManager.getImage("pinCharBg.png");
        if ("pinInputField".equals(pinField.ae()) && cb != null) {
            form.J();
        }
        
        setLabelText(form, formManager.findTextArea("formTitel", form), resolve("loginTitleText"));

        // Setting this property to "1" turns registration off completely, regardless of the login
        // state.
        String imei = MobileApp.getProperty("X-Parking-No-Registration");
        // Counts as logged in only with a valid phone number and a stored "hasLoggedIn" record
        // other than "0".
        boolean hasLoggedIn = isValidPhone(formManager.findTextField("phoneNoField", form).v()) && !"0".equals(AppUtils.readRecord(navigator, sessionRecords, "hasLoggedIn"));
        // Example: property not "1", valid phone and record "1" gives hasLoggedIn true, so
        // registration is offered only when "X-Parking-Show-Always-SignUp" is "1".
        boolean showRegister = !"1".equals(imei) && (!hasLoggedIn || "1".equals(MobileApp.getProperty("X-Parking-Show-Always-SignUp")));

        // Forms with a back button offer registration through the two-button line and relabel the
        // back button, recording its target in "buttonGoesToRegister". Forms without one use the
        // separate register button and the "or" label.
        com.codename1.l.d_2 backButton = formManager.findButton("backButton", form);
        if (backButton != null) {
            if (showRegister) {
                hideComponent(formManager.findButton("oneContinueButton", form));
                showComponent((com.codename1.l.j)formManager.findComponent("twoButtonsLine", form));
                if (hasLoggedIn) {
                    backButton.b(resolve("splashRegisterCommand"));
                    backButton.b("buttonGoesToRegister", Boolean.TRUE);
                } else {
                    backButton.b(resolve("loginBackCommand"));
                    backButton.b("buttonGoesToRegister", Boolean.FALSE);
                }
            } else {
                showComponent(formManager.findButton("oneContinueButton", form));
                hideComponent((com.codename1.l.j)formManager.findComponent("twoButtonsLine", form));
            }
        } else {
            com.codename1.l.d_2 registerButton = formManager.findButton("registerButton", form);
            com.codename1.l.v orLabel = formManager.findLabel("orLabel", form);

            if (showRegister) {
                showComponent(registerButton);
                showComponent(orLabel);
                
                if (registerButton != null) {
                    registerButton.b(resolve("loginRegisterCommand"));
                    // continueAccountFlow reads "newUser" on settingsForm's register button to
                    // route to handleBack; this code only ever sets it.
                    registerButton.b("newUser", "1");
                }
            } else {
                hideComponent(registerButton);
                hideComponent(orLabel);
            }
        }

        finishForm(form);
        form.J();
    }

    
    @Override
    protected void buildAccountTypesForm(final com.codename1.l.r form) {
        // Read before setupSelectButton, which marks the form as set up; reading it afterwards
        // would mean the list listener is never added.
        boolean notSetUp = isFormNotSetUp(form);
        final com.codename1.l.w accountTypes = formManager.findList("accountTypesList", form);
        if (accountTypes != null && notSetUp) {
            accountTypes.a(new com.codename1.l.b.b_2() {
                @Override
                public void a(com.codename1.l.b.a_2 evt) {
                    AccountTypeItem found = (AccountTypeItem)accountTypes.H();
                    if (found != null) {
                        // Picking an account type stores its id, name and type for the register
                        // form and then opens registerForm.
                        RegistrationFormHelper.setRegisterFormState(formManager, false, found.getId(), found.getName(), true, found.getType(), false);
                        showForm("registerForm");
                    }
                }
            });
            accountTypes.a(new HistoryRowRenderer(formManager, this));

        }
        
        setupSelectButton(form, "selectAccountTypeCommand", notSetUp);
    }


    @Override
    protected void buildSubscriptionForm(final com.codename1.l.r form) {
        boolean notSetUp = isFormNotSetUp(form);
        final com.codename1.l.w accountTypes = formManager.findList("accountTypesList", form);
        if (accountTypes != null && notSetUp) {
            accountTypes.a(new com.codename1.l.b.b_2() {
                @Override
                public void a(com.codename1.l.b.a_2 evt) {
                    AccountTypeItem found = (AccountTypeItem)accountTypes.H();
                    if (found != null) {
                        // Picking a subscription runs the subscription task with the chosen item's
                        // id instead of moving to another form.
                        runTask(createSubscriptionCallback(form, found.getId()));
                    }
                }
            });
            accountTypes.a(new HistoryRowRenderer(formManager, this));

        }
        
        setupSelectButton(form, "selectSubscriptionCommand", notSetUp);
    }

    /**
     * Shared tail of the account-type and subscription builders: one-time component swaps and
     * marking, then the select button updated from the options panel, then finishForm.
     */
    private void setupSelectButton(com.codename1.l.r form, String key, boolean notSetUp) {
        onFormShown(form);
        com.codename1.l.d_2 moreInfo = formManager.findButton("moreInfoButton", form);

        if (notSetUp) {
            if (moreInfo != null && !(moreInfo instanceof HyperlinkLabel)) {
                ComponentCopier.copyContainer(moreInfo, new HyperlinkLabel(), form);
            }
            // Only registerSubscriptionSelectForm wires its terms link, which calls reloadLanguage
            // when triggered.
            if ("registerSubscriptionSelectForm".equals(form.bf())) {
                com.codename1.l.d_2 tc = formManager.findButton("multilineTCLinkButton", form);
                if (tc != null) {
                    ComponentCopier.attachListener(tc, form, new com.codename1.l.b.b_2() {
                        @Override
                        public void a(com.codename1.l.b.a_2 evt) {
                            reloadLanguage();
                        }
                    });
                }
            }
            markFormSetUp(form);
        }
        com.codename1.l.k panel = PackageChanger.getButtonsPanel(formManager, form);

        com.codename1.l.d_2 selectSubscriptionButton = formManager.findButton("selectSubscriptionButton", form);
        if (selectSubscriptionButton != null) {
            selectSubscriptionButton.s(hasCheckedSubscription(panel));
        }

        finishForm(form);
        form.J();
    }


    /**
     * Looks only one level deep. A child container is replaced by its first child before testing,
     * so an option wrapped in a panel is still found; deeper nesting is not searched.
     */
    private boolean hasCheckedSubscription(com.codename1.l.k panel) {
        boolean hasChecked = false;
        for (int i =0; i<panel.by(); i++) {
            com.codename1.l.j c = panel.b(i);
            if (c instanceof com.codename1.l.k) {
                com.codename1.l.k _panel = (com.codename1.l.k)c;
                if (_panel.by() > 0) {
                    c = _panel.b(0);
                }
            }
            if (c instanceof com.codename1.l.ac && ((com.codename1.l.ac)c).G()) {
                hasChecked = true;
            }
        }
        return hasChecked;
    }

    /**
     * Checks in order: phone not blank, handleSession gives no error, PIN not blank. The first
     * failure shows its message, calls aQ() on that field and stops.
     */
    private boolean validateSettingsInput() {
        com.codename1.l.r form = formManager.getForm("settingsForm");
        if (formManager.findTextField("phoneNoField", form).v().trim().length() == 0) {
            showFormNow(formatFieldError(resolve("yourPhoneNumber")), false);
            formManager.findTextField("phoneNoField", form).aQ();
            return false;
        }
        com.codename1.l.aj f = formManager.findTextField("phoneNoField", form);
        TokenResult token = handleSession(f);
        if (token.getError() != null) {
            showFormNow(token.getError(), false);
            f.aQ();
            return false;
        }


        if (formManager.findTextField("pinField", form).v().trim().length() == 0) {
            showFormNow(formatFieldError(resolve("settingsPINLabel")), false);
            formManager.findTextField("pinField", form).aQ();
            return false;
        }
        return true;
    }

    @Override
    protected boolean submitSettingsForm() {
        if (validateSettingsInput()) {
            com.codename1.l.r form = formManager.getForm("settingsForm");
            // drop the auth token only if the PIN field was edited (no mask characters left)
            String pin = AppUtils.replace(formManager.findTextField("pinField", form).v(), " ", "");
            boolean edited = true;
            for (int i = 0; i < pin.length(); i++) {
                if (pin.charAt(i) == '*'){
                    edited = false;
                }
            }
            if (edited) {
                authToken = null;
            }
            runTask(createDefaultCallback());
        }
        return true;
    }

    /**
     * Public, so code outside this class can get the same callback that submitSettingsForm runs.
     */
    public MobileApp.TaskCallback createDefaultCallback() {
        return createFormCallback(true, false, false, false, 0, false);
    }

    /**
     * A register button without "newUser" means an existing user, who is validated and then sent
     * to the "accountData" web access task. Otherwise the result of handleBack is returned.
     */
    @Override
    protected boolean continueAccountFlow() {
        com.codename1.l.r form = formManager.getForm("settingsForm");
        if (formManager.findButton("registerButton", form).e("newUser") == null) {
            if (validateSettingsInput()) {
                runTask(webAccessCallback("accountData"));
            }
        } else {
            return handleBack();
        }

        return true;
    }

    

    /**
     * Builds the payment-source form; the checkbox listener and the description swap are added
     * once, while the checkbox state and the top-up label are set on every build.
     */
    @Override
    protected void buildPaymentSourceForm(com.codename1.l.r form) {
        onFormShown(form);
        setLabelText(form, formManager.findTextArea("formTitle", form), resolve("paymentSourceTitel"));
        com.codename1.l.g_2 autoTopupCheckbox = formManager.findCheckBox("autoTopupCheckbox", form);
        if (isFormNotSetUp(form)) {
            if (autoTopupCheckbox != null) {
                autoTopupCheckbox.a(new com.codename1.l.b.b_2() {
                    @Override
                    public void a(com.codename1.l.b.a_2 evt) {
                        // The checkbox value is read when the event fires, so the task receives
                        // the state after the change.
                        runTask(autoTopupListener(form, autoTopupCheckbox.G()));
                    }
                });
            }
            
            com.codename1.l.j description = formManager.findChild("paymentMethodDescription", (com.codename1.l.k) form);
            if (description != null) {
                // Replaces the description component with a copy into a com.codename1.d.d
                // instance, once per form.
                ComponentCopier.copyContainer(description, new com.codename1.d.d(), form);
            }
            
            markFormSetUp(form);
        }

        if (autoTopupCheckbox != null) {
            // Applied on every build, so whatever state the checkbox had the last time the form
            // was shown is reset here.
            autoTopupCheckbox.s(true);
        }
        com.codename1.l.ai topupAmountLabelTextArea = formManager.findTextArea("topupAmountLabelTextArea", form);
        if (topupAmountLabelTextArea != null) {
            topupAmountLabelTextArea.b(resolve("topupAmountLabel"));
        }

        finishForm(form);
        form.J();
    }



}
