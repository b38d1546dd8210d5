/*
 * Coordinates the parking app's screens and service calls. Menu command names are routed to
 * form-opening methods, and background task callbacks load map and help data, then post UI work
 * back through runOnFormThread. Every service call goes through sendRequestFull, which builds a
 * BookingResult connection from request headers, the device id and the resolved language. It then
 * answers from QueryCache or parses an XML response, and on success records the page and any new
 * auth token, which getParams then sends in place of the PIN. Error text for failed tasks is built
 * from resolved templates, and IO failures are also reported to a crash-report connection.
 */
package com.parking.app;

import com.codename1.l.h_2;
import com.parking.app.parser.RequestFactory;
import com.parking.app.data.MapOptions;
import com.selvevia.car.CarRegistrationFlow;
import com.b.permit.response.AmountHolder;
import com.parking.app.response.ResultEntry;
import com.app.payment.FormRenderer;
import com.app.payment.Marker;

import ee.brivono.framework.core.FrameworkClient;
import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.DurationFormatter;
import ee.brivono.framework.mobile.LinkParser;
import ee.brivono.framework.mobile.LocationException;
import ee.brivono.framework.mobile.MediaEngine;
import ee.brivono.framework.mobile.MediaPlayer2;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.PageState;
import ee.brivono.framework.mobile.ParkingSpinner;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.Task2;
import ee.brivono.framework.mobile.collections.ObjectList;
import ee.brivono.framework.mobile.collections.PropertyMap;
import ee.brivono.framework.mobile.collections.Storage;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.ChannelRecord;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.LabeledTarget;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.data.StringMap;
import ee.brivono.framework.mobile.menu.MenuBuilder;
import ee.brivono.framework.mobile.menu.MenuConfig;
import ee.brivono.framework.mobile.menu.MenuState;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.model.Account2;
import ee.brivono.framework.mobile.model.BookingResult;
import ee.brivono.framework.mobile.model.CarInfo;
import ee.brivono.framework.mobile.model.DurationSource;
import ee.brivono.framework.mobile.model.FileList;
import ee.brivono.framework.mobile.model.NameFormatter;
import ee.brivono.framework.mobile.model.ParkingZoneParser;
import ee.brivono.framework.mobile.model.Placemark;
import ee.brivono.framework.mobile.model.Reservation;
import ee.brivono.framework.mobile.model.ResponseParser;
import ee.brivono.framework.mobile.model.ServiceException;
import ee.brivono.framework.mobile.model.ZoneDetails;
import ee.brivono.framework.mobile.net.Countable;
import ee.brivono.framework.mobile.net.ServiceError;
import ee.brivono.framework.mobile.net.Session;
import ee.brivono.framework.mobile.notify.TimerProvider;
import ee.brivono.framework.mobile.ui.BaseRecord;
import ee.brivono.framework.mobile.ui.IntRecord;
import ee.brivono.framework.mobile.ui.ItemRecord;
import ee.brivono.framework.mobile.ui.MapItem;
import ee.brivono.framework.mobile.ui.MapViewAction;
import ee.brivono.framework.mobile.ui.RecordHolder;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * Implements many framework provider interfaces so that this one object can be handed to framework
 * helpers, such as ParkingZoneParser in dispatchMapCommand, as their session, resolver and
 * connection source.
 */
public class ParkingController extends AppCore.AbstractComponentHandler implements NameFormatter, MobileApp.FormListener, ee.brivono.framework.mobile.LocationListener2, Session, Resolver,
        HeaderSource, Availability, Gateway, SessionProvider, TimerProvider {
    /**
     * Static, so every instance shares it. Together with navigator it addresses the stored records
     * "rememberPIN", "authToken" and "PIN" that are read and written in sendRequestFull.
     */
    static final Vector sessionStore = new Vector();
    private static int delayMillis = 250;
    private static int retryCount = 2;
    /**
     * While true, buildSpinnerForm passes no verify-form component to the MenuBuilder.
     */
    private boolean busy;
    /**
     * Passed to DurationFormatter.createFormatter each time getSession is called.
     */
    private Storage session;
    private String startMode;
    private FormRenderer accountBuilder;
    MediaEngine navigator;
    private LinkParser accountSession2;
    private Task sessionManager;
    CarCatalog carCatalog;
    com.codename1.l.v statusLabel;
    /**
     * Set from every response that carries a token. Once non-null, getParams sends it instead of
     * the PIN read from the settings form.
     */
    private String authToken;
    /**
     * Holds the last successful response that was neither transient nor requested with
     * ignoreErrorFlag.
     */
    private ResponseParser currentPage;
    /**
     * Holds the last failed response and is returned by getPendingResult. Within this class it is
     * never cleared, so it can outlive later successful calls.
     */
    private ResponseParser lastError;
    private MenuConfig menuConfig;
    long lastActivityTime;
    private MediaPlayer2 beepSound;
    private com.codename1.l.t backgroundImage;
    private com.codename1.l.t assetForm;
    private com.codename1.l.t titleArea;
    private com.codename1.l.t addressField;
    private com.codename1.l.t buttonTheme;
    private LabeledTarget formStyle;
    private LabeledTarget mapFieldC;
    private LabeledTarget backButtonOverlay;
    private LabeledTarget stateDropdown;
    Timer refreshTimer;
    private ScheduledTask scheduledTask;
    com.codename1.l.v statusLabel2;
    /**
     * While true, getDate returns null whatever commandHandler holds; setDate clears it.
     */
    private boolean commandDisabled;
    private FileList commandHandler;
    private Boolean cachedAgreement;
    public String title;
    protected String appName2;
    protected MobileApp formManager;
    public com.codename1.l.t errorLabel;
    /**
     * When true, RequestFactory gets the first chance to answer each request in sendRequestFull.
     */
    private boolean customOperationsEnabled;
    private Hashtable pendingParams = new Hashtable();
    private boolean showSplash = true;
    long lastUpdateTime = 0L;
    long lastCheckTime = 0L;
    private boolean pendingUpdate = false;
    /**
     * Cleared together with accountChecked by resetSettingsForm. buildCarDialog and fillCarForm
     * read carPlate from it and skip that step while it is null.
     */
    public Account2 account = null;
    private boolean accountChecked = false;
    public ResultEntry currentEntry = null;
    boolean mapActive = false;
    private Object lock = new Object();
    private SessionHelper sessionHelper;
    private FrameworkClient frameworkClient;
    /**
     * currentForm and currentFormTarget are written only by showFormWithTarget.
     */
    private String currentForm;
    private com.codename1.l.t currentFormTarget;
    private Hashtable settingsTable;
    /**
     * Plates in this list are added to the car dialog as they are, without trimming, and the last
     * one becomes the preselected entry.
     */
    private Vector carList;

    /**
     * Background callback whose only work is showFormContent on the given form, run from
     * doInBackground. The start, error and success hooks do nothing, so failures are not reported
     * through this callback.
     */
    private class FormCallback implements MobileApp.TaskCallback {
        private com.codename1.l.r form;

        FormCallback(com.codename1.l.r form1) {
            form = form1;
        }

        @Override
        public void doInBackground(MobileApp.CancellableTask task, Object data) throws Exception {
            showFormContent(form);
        }

        @Override
        public void onStart(MobileApp.CancellableTask task, Object data) {
        }

        @Override
        public void onError(MobileApp.CancellableTask task, Object data, Exception ex) {
        }

        @Override
        public void onSuccess(MobileApp.CancellableTask task, Object data) {
        }
    }

    /**
     * The Runnable is created and run at once on the calling thread, so no extra thread is
     * involved. zone must be non-null in both branches, and reservations must be non-null when
     * showZone is false. A pending verification takes priority and shows verifyForm instead.
     */
    private void dispatchMapCommand(boolean showZone, ZoneDetails zone, String userLocation, ObjectList reservations, int menuCommand) {
        new Runnable() {
            @Override
            public void run() {
                if (ParkingController.this.needsVerification()) {
                    ParkingController.this.showForm2("verifyForm");
                } else {
                    String callbackCommand = null;

                    // Example: menuCommand 17 yields "mapLocationDetection", while any other
                    // value, such as 3, yields "mapCommand".
                    if (menuCommand == 17) {
                        callbackCommand = "mapLocationDetection";
                    } else {
                        callbackCommand = "mapCommand";
                    }
                    if (showZone) {
                        ParkingController.this.openParkingForm(callbackCommand, null, userLocation, zone.zoneCode, new AmountHolder(new ParkingZoneParser(ParkingController.this, zone, ParkingController.this.getSession())), false);
                    } else {
                        // Each Placemark becomes a Reservation built from its item id and title
                        // together with the zone code, so the selection list keeps the order of
                        // reservations.
                        Vector itemList = new Vector();
                        for (int i = 0; i < reservations.size(); i++) {
                            Placemark is = (Placemark) reservations.get(i);
                            itemList.addElement(new Reservation(ParkingController.this.getConnectionManager(), is.item.id, zone.zoneCode, is.title));
                        }
                        ParkingController.this.showAssetSelect(callbackCommand, itemList, zone.zoneName);
                    }
                }
            }
        }.run();
    }

    /**
     * Uses the defaults of sendRequestFull: errors are not ignored, a fresh callback object is
     * built from the path, and cached answers are allowed.
     */
    public ResponseParser sendRequest(String path, Hashtable params, String translateName, String listElement) throws Exception {
        return sendRequestFull(path, params, translateName, listElement, false, null, false);
    }

    @Override
    public BookingResult getConnection() {
        return createParkingConfig(false);
    }

    /**
     * Builds a new connection description on each call from the service URL and partner headers,
     * the device id and the resolved language code. The API version is fixed, and ignoreCache
     * carries the forceRefresh flag from sendRequestFull.
     */
    public BookingResult createParkingConfig(boolean ignoreCache) {
        BookingResult connection = new BookingResult();
        connection.serviceUrl = MobileApp.getHeader("X-Parking-Service-URL");
        connection.partnerId = MobileApp.getHeader("X-Parking-Partner-ID");
        connection.deviceId = MobileApp.getDeviceId();
        connection.languageCode = resolve("language_code");
        connection.apiVersion = "2.6";
        connection.ignoreCache = ignoreCache;
        return connection;
    }

    /**
     * showParkingDuration and hideParkingDuration differ only in the flag they pass to
     * setDurationShown for the same timer id.
     */
    public void showParkingDuration(int timerId) {
        setDurationShown(true, timerId);
    }

    public void hideParkingDuration(int timerId) {
        setDurationShown(false, timerId);
    }

    /**
     * onStart shows loading on the active form. doInBackground reads the MapOptions values and
     * calls createReader, then hands the construction of the map page to runOnFormThread.
     * Exceptions thrown inside that Runnable are caught and logged as "mapError" there, so they
     * never reach onError. Only failures before the hand-off are logged as "mapShowError" and stop
     * loading.
     */
    public MobileApp.TaskCallback buildMapListener(final MapOptions extra) {
        return new MobileApp.TaskCallback() {
            @Override
            public void onStart(MobileApp.CancellableTask task, Object data) {
                ParkingController.this.applyFormLoading(formManager.getActiveForm(), statusLabel);
            }

            @Override
            public void doInBackground(MobileApp.CancellableTask task, Object data) throws Exception {
                // The values are copied into final locals so the anonymous Runnable below can
                // capture them.
                final IntRecord mapViewListener = createReader();
                final boolean allowRent = extra.isRentAllowed();
                final boolean allowMultipleSelect = extra.isMultipleSelectAllowed();
                final MapItem menuItem = extra.getMenuItem();
                final int caller = extra.getCaller();
                final String defaultText = extra.getDefaultText();
                final MapViewAction mapAction = extra.getMapAction();
                runOnFormThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            boolean rentAllowed = allowRent;
                            BaseRecord currentRecord = new BaseRecord(allowRent, allowMultipleSelect, menuItem, caller, defaultText, mapAction, appName2, getMapContext(), mapViewListener, null, null) {
                            };
                            // Alignment 2 selects errorLabel with "invertedspin" spinners, unless
                            // the spinner-mode check in buildSpinnerForm matches "fullCircle".
                            MenuBuilder m = buildSpinnerForm("mapCommand", false, 2, caller);
                            // The page, together with the map state and default listener, is
                            // passed to the "now-map:show?" connection through run2.
                            Task context = ConnectionManager.openConnection("now-map:show?");
                            ItemRecord mapState = new ItemRecord(m.createView(com.codename1.l.n.d()), currentRecord, createMapRequest(), getCachedResult(), getMapState());
                            context.run2(new RecordHolder(mapState, m.createPage(), createDefaultListener()));
                        } catch (Exception e) {
                            ParkingController.logError("mapError", e);
                        }
                    }
                });
            }

            @Override
            public void onError(MobileApp.CancellableTask task, Object data, Exception ex) {
                // Clears showSplash before logging, so the splash is not shown again after a
                // failed map load.
                showSplash = false;
                ParkingController.logError("mapShowError", ex);
                stopLoading();
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask task, Object data) {
            }
        };
    }

    /**
     * Pairs a cache-allowing connection with the credentials from getParams, which holds either
     * the auth token or the PIN.
     */
    public ChannelRecord createMapRequest() {
        return new ChannelRecord(getConnection(), new StringMap(getParams()));
    }

    /**
     * Replaces every "%s" in the resolved "valetDurationOption" template with the formatted
     * duration, always allowing manual input.
     */
    private String formatValetDuration(int t1) {
        return StringUtil.replaceAll(resolve("valetDurationOption"), "%s", formatDuration(t1, true));
    }

    public String formatDuration(int t1, boolean allowManualInput) {
        return DurationFormatter.formatDuration(asCallback(), t1, allowManualInput);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DurationSource getSession() {
        // The Countable reports the account store's autoStopPeriod, or -1 when getAccountStore
        // returns null, and is asked each time count is called rather than once.
        return DurationFormatter.createFormatter(asCallback(), session, false,
                new Countable() {
                    @Override
                    public int count() {
                        Account2 as = ParkingController.this.getAccountStore();
                        return as != null ? as.autoStopPeriod : -1;
                    }
                });
    }

    private void resetSettingsForm() {
        // The form is shown first. Then the cached account and its checked flag are cleared.
        showForm2("settingsForm");
        accountChecked = false;
        account = null;
    }

    public boolean showMapForm() {
        // Passes no map action and location source 1; checkAndOpenForm ignores both in the shown
        // code path and always returns true.
        return checkAndOpenForm((MapViewAction) null, 1);
    }

    public boolean hasRegion() {
        return ThemeHelper.isEnabled(startMode);
    }

    /**
     * Tries three routes in order and always returns true. The car-selection flow is tried only
     * for a logged-in user with a region. Otherwise isFormReadyWithWait is tried, and as the last
     * resort the booking helper's main screen is shown.
     */
    protected boolean checkAndOpenForm(MapViewAction cmd, int locationSource) {
        if (isLoggedIn() && hasRegion() && CarRegistrationFlow.startCarSelectionIfNeeded(this, formManager)) {
            return true;
        }
        if (isFormReadyWithWait()) {
            return true;
        }
        getBookingHelper().showMain();
        return true;
    }

    @Override
    protected boolean goBackOrExit() {
        getBookingHelper().back();
        return true;
    }

    /**
     * commandAlignment chooses both the spinners and the bottom height. For example, 1 gives
     * backgroundImage with "spin" and height 1, 2 gives errorLabel with "invertedspin" and height
     * 2, and 0 gives no spinners and height 0. When the call with "NOWSpinnerMode" returns
     * "fullCircle", spinners are dropped and the height becomes 8 whatever the alignment. A null
     * name also drops the header options and the verify form.
     */
    protected MenuBuilder buildSpinnerForm(String name, boolean zoom, int commandAlignment, int location) {
        int mobileBottomHeight = commandAlignment;
        MenuState n = getCommandBar(location);
        com.codename1.l.x verifyForm = !busy && name != null ? formManager.getForm("verifyForm").cH() : null;
        MenuBuilder m;
        ParkingSpinner[] spinners;
        if ("fullCircle".equals(com.codename1.l.f.g.a().b("NOWSpinnerMode", "normal"))) {
            spinners = null;
            mobileBottomHeight = 8;
        } else if (commandAlignment > 0) {
            spinners = UiUtils.createSpinners(commandAlignment == 1 ? backgroundImage : errorLabel, commandAlignment == 1 ? "spin" : "invertedspin", formManager);
        } else {
            spinners = null;
        }
        // A null titleArea contributes 0 in place of its value; the Task2 passed here does nothing
        // when run.
        m = new MenuBuilder(name != null ? menuConfig.headerOptions() : null, verifyForm, formStyle,
                null, backButtonOverlay, stateDropdown, mapFieldC, titleArea != null ? titleArea.k() : 0, name, spinners, mobileBottomHeight, menuConfig.spinnerOptions(), zoom,
                new Task2() {
                    @Override
                    public void run() {
                    }
                }, n, location, false,
                FormSupport.create(this));
        return m;
    }

    protected PageState startCommand(String title, boolean showBackOrHelp, int mobileBottomHeight, Marker ui, int bookingState) {
        // Builds a fresh MenuBuilder for the title, with bookingState as its location, and returns
        // only its page.
        return buildSpinnerForm(title, showBackOrHelp, mobileBottomHeight, bookingState).createPage();
    }

    private void handleCommand(String name) {
        // Loading is stopped before dispatching, so an unknown command name still clears the
        // spinner and otherwise does nothing.
        stopLoading();
        if ("parkingCommand".equals(name)) {
            openParking(true);
        } else if ("balanceCommand".equals(name)) {
            navigateFunds();
        } else if ("settingsCommand".equals(name)) {
            navigateDefault();
        } else if ("helpCommand".equals(name)) {
            showHelp();
        } else if ("mapCommand".equals(name)) {
            showMapForm();
        } else if ("sessionsCommand".equals(name)) {
            openSessionForm((String) null);
        } else if ("routePlannerCommand".equals(name)) {
            openRoutePlanner();
        }
    }

    /**
     * The help settings are fetched in the background. On success, the web page keyed by language
     * is preferred; for example, language_code "en" looks up "helpWeb_en". A missing or empty
     * value falls back to the local helpForm. On failure the task error is shown and the start
     * error screen is opened.
     */
    private MobileApp.TaskCallback buildHelpListener() {
        return new MobileApp.TaskCallback() {
            private PropertyMap helpSettings;

            @Override
            public void onStart(MobileApp.CancellableTask task, Object data) {
                ParkingController.this.applyFormLoading(formManager.getActiveForm(), statusLabel);
            }

            @Override
            public void doInBackground(MobileApp.CancellableTask task, Object data) throws Exception {
                helpSettings = getMapHelper();
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask task, Object data) {
                stopLoading();
                String helpPage = (String) helpSettings.get("helpWeb_" + resolve("language_code"));
                if (helpPage != null && helpPage.length() > 0) {
                    navigateToFormWithMode(true, helpPage, 15, "helpCommand");
                } else {
                    showForm2("helpForm");
                }
            }

            @Override
            public void onError(MobileApp.CancellableTask task, Object data, Exception ex) {
                stopLoading();
                ParkingController.this.showTaskError(task, ex);
                showStartError(15);
            }
        };
    }

    public boolean showHelp() {
        // Always returns true because the help task is only started here and its outcome arrives
        // later in the callback.
        runNow(buildHelpListener());
        return true;
    }

    @Override
    protected boolean showMapFromBack() {
        return showMapForm();
    }

    /**
     * forceRefresh true makes the connection ignore the cache and skips QueryCache's answer only
     * as far as that method honours ignoreCache.
     */
    public ResponseParser sendRequestNoCache(String path, Hashtable params) throws Exception {
        return sendRequestFull(path, params, null, null, false, null, true);
    }

    /**
     * Sends a service request and keeps the authentication token of its response.
     */
    public ResponseParser sendRequestFull(String path, Hashtable params, String translateName, String listElement, boolean ignoreErrorFlag, ResponseParser requestData, boolean forceRefresh) throws Exception {
        // A non-null answer from RequestFactory is returned directly, skipping the token handling
        // and setInitialized below.
        if (customOperationsEnabled) {
            ResponseParser resp = RequestFactory.createRequest(this, path, params, translateName, listElement, ignoreErrorFlag, requestData, forceRefresh);
            if (resp != null) {
                return resp;
            }
        }

        // Fails before any network work when no form manager is attached.
        if (formManager == null) {
            throw new LocationException();
        }
        BookingResult connection = createParkingConfig(forceRefresh);
        // Without caller-supplied response data, the object built from the path receives the
        // parsed result.
        if (requestData == null) {
            requestData = buildFormCallbackFor(path);
        }
        // The XML request is made only when QueryCache did not already fill requestData for this
        // path, params and connection.
        if (!QueryCache.getInstance().checkQueryCached(path, params, connection, requestData)) {
            XmlRequestHelper.parseXmlResponse(path, params, translateName, listElement, requestData, connection);
        }
        if (requestData.hasError()) {
            lastError = requestData;
            // After a failed call that sent a PIN while "rememberPIN" is stored as "1", an
            // "account_check" for authentication data is run. Any exception from it is only
            // logged, and the ServiceException below is still thrown.
            if (lastError.authChallenge != null) {
                if (params != null && params.containsKey("PIN") && "1".equals(StringUtil.readRecord(navigator, sessionStore, "rememberPIN"))) {
                    try {
                        Hashtable paramsScan = getParams();
                        paramsScan.put("data", "authentication");
                        execute("account_check", paramsScan);
                    } catch (Exception e) {
                        logError("auth_check ex", e);
                    }
                }
            }
            throw new ServiceException(requestData);
        }
        else if (!requestData.isTransient() && !ignoreErrorFlag) {
            currentPage = requestData;
        }
        String accessToken = requestData.getAuthToken();
        if (accessToken != null) {
            authToken = accessToken;
            // The token is persisted only when "rememberPIN" is "1", and it is rewritten only when
            // it differs from the stored one.
            if ("1".equals(StringUtil.readRecord(navigator, sessionStore, "rememberPIN"))) {
                if (!accessToken.equals(StringUtil.readRecord(navigator, sessionStore, "authToken"))) {
                    StringUtil.writeRecordSync(navigator, sessionStore, "authToken", accessToken);
                }
                String staySignedIn = StringUtil.readRecord(navigator, sessionStore, "PIN");
                // A stored PIN is replaced by asterisks of the same length, so "1234" becomes
                // "****". A value already starting with '*' is treated as masked and left alone.
                if (staySignedIn != null && staySignedIn.length() > 0 && staySignedIn.charAt(0) != '*') {
                    StringUtil.writeRecordSync(navigator, sessionStore, "PIN", StringUtil.repeatChar('*', staySignedIn.length()));
                }
            }
        }
        // Runs after every successful request handled here, whether or not a token came back.
        setInitialized();
        return requestData;
    }

    @Override
    public FileList getDate() {
        if (commandDisabled) {
            return null;
        }
        return commandHandler;
    }

    @Override
    public void setDate(FileList fileList) {
        commandDisabled = false;
        commandHandler = fileList;
    }

    public ResponseParser getPendingResult() {
        return lastError;
    }

    /**
     * Removes only space characters, so "12 34" becomes "1234"; tabs and other whitespace stay.
     */
    public static String stripSpaces(String s) {
        return StringUtil.replaceAll(s, " ", "");
    }

    private String readPinField() {
        // The PIN is always read from the "pinField" of the "settingsForm", whichever form is
        // active.
        return stripSpaces(formManager.findTextField("pinField", formManager.getForm("settingsForm")).v());
    }

    @Override
    public Hashtable getParams() {
        Hashtable params = new Hashtable();
        params.put("phoneNo", getPhoneNumber());
        if (authToken != null) {
            params.put("authToken", authToken);
        } else {
            params.put("PIN", readPinField());
        }
        return params;
    }

    public String buildFormCallback(MobileApp.CancellableTask task) {
        // Produces a user message for the task's own error and message, with no extra exception to
        // fall back on.
        return describeErrorWithCause(task, (Exception) null);
    }

    /**
     * The task's recorded error wins over ex. The message comes from the task, or is null without
     * one, in which case describeThrowableMessage uses the exception's string form.
     */
    public String describeErrorWithCause(MobileApp.CancellableTask task, Exception ex) {
        Exception cause;
        if (task != null) {
            cause = task.getError();
        } else {
            cause = null;
        }
        return describeThrowableMessage(cause != null ? cause : ex, task != null ? task.getMessage() : null);
    }

    public String describeThrowable(Throwable t) {
        return describeThrowableMessage(t, t.getMessage());
    }

    /**
     * A null message becomes "" + t, which is "null" when t is also null. IOException fills the
     * "errorServer" template and is reported as non-fatal; SAXException fills "errorResponse";
     * anything else is shown as the raw message.
     */
    public String describeThrowableMessage(Throwable t, String message) {
        if (message == null) {
            message = "" + t;
        }
        StringBuffer msg = new StringBuffer();
        if (t != null && t instanceof IOException) {
            msg.append(StringUtil.replaceAll(resolve("errorServer"), "%s", message));
            logNonFatal(t != null ? t.toString() : "", message);
        } else if (t != null && t instanceof SAXException) {
            msg.append(StringUtil.replaceAll(resolve("errorResponse"), "%s", message));
        } else {
            msg.append(message);
        }
        return msg.toString();
    }

    /**
     * Sends to the crash-report connection and never throws, since failures are only logged. When
     * tag already ends with msg, tag is sent alone to avoid repeating the text. For example, tag
     * "java.io.IOException: timeout" with msg "timeout" sends just the tag. Otherwise "tag msg" is
     * sent.
     */
    private void logNonFatal(String tag, String msg) {
        try {
            Task context = ConnectionManager.openConnection("now-crashreport:logNonFatalEx?");
            if (context != null) {
                if (tag != null && msg != null && tag.endsWith(msg)) {
                    context.run2(tag);
                } else {
                    context.run2(tag + " " + msg);
                }
            }
        } catch (Exception e) {
            logError("now-crashreport:logNonFatalEx error: ", e);
        }
    }

    /**
     * Parse errors append the message after the "errorResponse" text without "%s" substitution and
     * are not reported. IO and other errors are reported with the tag "IOEx: true" or "IOEx:
     * false".
     */
    public String describeHttpError(ServiceError error) {
        String message = error.getMessage();
        if (message == null) {
            message = "" + error;
        }
        StringBuffer msg = new StringBuffer();
        boolean shownMessage = false;
        if (error.isIoError()) {
            msg.append(StringUtil.replaceAll(resolve("errorServer"), "%s", message));
        } else if (error.isParseError()) {
            shownMessage = true;
            msg.append(resolve("errorResponse"));
            msg.append(message);
        } else {
            msg.append(message);
        }
        if (!shownMessage) {
            logNonFatal("IOEx: " + error.isIoError(), message);
        }
        return msg.toString();
    }

    /**
     * These visibility helpers delegate to formManager with the same fixed arguments for showing
     * and hiding.
     */
    public boolean hasComponent(com.codename1.l.j component) {
        return formManager.isShown(component);
    }

    public void showComponent(com.codename1.l.j component) {
        formManager.showComponent(component, 0, -1);
    }

    public void setComponentVisible(boolean visible, com.codename1.l.j component) {
        if (visible) {
            showComponent(component);
        } else {
            hideComponent(component);
        }
    }

    public void hideComponent(com.codename1.l.j component) {
        formManager.hideComponent(component, 0, -1);
    }

    /**
     * Dispatches on the form's name. For "startFormCar", a null text only pre-fills an empty car
     * field from the account's plate, while a non-null text always overwrites the field. The other
     * known forms set their space or id field only when text is non-null. Unknown forms are left
     * untouched.
     */
    public void fillCarForm(com.codename1.l.r form, String text) {
        String formName = form.bf();
        if ("startFormCar".equals(formName)) {
            com.codename1.l.aj carText = formManager.findTextField("carField", form);
            if (text == null) { // natural pre-fill
                String carVal = carText.v();
                if ((carVal == null || carVal.length() == 0) && account != null && account.carPlate != null) {
                    carText.b(account.carPlate);
                }
            } else {
                carText.b(text);
            }

            h_2 carCombo = formManager.findComboBox("carCombo", form);
            // Once the catalog has entries, the combo gets the sorted cars plus an
            // "enterAnotherCar" entry. Whether data.a() exceeds 1 then decides which of the combo
            // and the text field is shown; the other is hidden. With an empty catalog only the
            // combo is hidden, and the text field keeps its visibility.
            if (carCatalog.hasEntries()) {
                com.codename1.l.e.d data = buildCarDialog();
                data.a(resolve("enterAnotherCar"));
                carCombo.a(data);
                if (data.a() > 1) {
                    hideComponent(carText);
                    showComponent(carCombo);
                } else {
                    showComponent(carText);
                    hideComponent(carCombo);
                }
            } else {
                hideComponent(carCombo);
            }
        } else if ("startFormPBS".equals(formName) || "startFormEVC".equals(formName)) {
            if (text != null) {
                formManager.findTextField("spaceField", form).b(text);
            }
        } else if ("startFormID".equals(formName)) {
            if (text != null) {
                formManager.findTextField("idField", form).b(text);
            }
        }

    }

    /**
     * Hashtable keys remove duplicate names, and blank names are skipped. The preselection is
     * decided in steps: the first non-blank account car, then the account plate if it is in the
     * list, then the last entry of carList. Example: cars " XYZ " and "ABC", plate "XYZ", carList
     * ["QQQ"] give keys {XYZ, ABC, QQQ} with "QQQ" preselected, which after sorting to [ABC, QQQ,
     * XYZ] is index 1. Without a cars list an empty model is returned.
     */
    public com.codename1.l.e.d buildCarDialog() {
        Account2 store = getAccountStore();
        if (store != null && store.carsList != null && store.carsList.items != null) {
            Hashtable data = new Hashtable();
            String firstCar = null;
            for (int i = 0; i < store.carsList.items.size(); i++) {
                String carEntry = ((CarInfo) store.carsList.items.elementAt(i)).name.trim();
                if (carEntry.length() > 0) {
                    if (firstCar == null) {
                        firstCar = carEntry;
                    }
                    data.put(carEntry, "");
                }
            }
            // preselect the account's car if it is in the list
            if (account != null && account.carPlate != null) {
                String carEntry = account.carPlate.trim();
                if (carEntry.length() > 0 && data.containsKey(carEntry)) {
                    firstCar = account.carPlate.trim();
                }

            }
            Vector carList = this.carList;
            if (carList != null) {
                for (int i = 0; i < carList.size(); i++) {
                    String vector = (String) carList.elementAt(i);
                    data.put(vector, "");
                    if (i == carList.size() - 1) {
                        firstCar = vector;
                    }
                }
            }
            Vector vector = new Vector();
            Enumeration enums = data.keys();
            while (enums.hasMoreElements()) {
                vector.addElement(enums.nextElement());
            }
            // The index is searched after sorting, so it matches the final order even if the sort
            // connection fails and the order of the Hashtable keys is kept.
            sortVector(vector, "String");
            com.codename1.l.e.d dialog2 = new com.codename1.l.e.d(vector);
            int currentIndex = 0;

            for (int i = 0; i < vector.size(); i++) {
                if (firstCar != null && firstCar.equals(vector.elementAt(i))) {
                    currentIndex = i;
                }
            }
            dialog2.c(currentIndex);
            return dialog2;
        } else {
            return new com.codename1.l.e.d();
        }
    }

    /**
     * Sorts the vector in place through the "now-util:sort" connection, with the type passed in
     * the query. Any exception, including from a null connection, is logged rather than thrown.
     */
    public void sortVector(Vector l, String type) {
        try {
            Task context = ConnectionManager.openConnection("now-util:sort?type=" + type);
            context.run2(l);
        } catch (Exception e) {
            logError("now-util:sort error: ", e);
        }
    }

    /**
     * Does nothing when no beepSound is loaded. Otherwise it loops the sound count - 1 times on
     * the form thread, so count 3 calls setLoop(2). Exceptions from playback are printed and not
     * passed on.
     */
    public void refreshAfterDelay(final int count) {
        if (beepSound == null) {
            return;
        }
        runOnFormThread(new Runnable() {
            @Override
            public void run() {
                try {
                    beepSound.setLoop(count - 1);
                    beepSound.play(StringUtil.cacheGet("appClassInstance"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private com.codename1.l.v buildDefaultForm() {
        // Each call builds a new instance around backgroundImage with the fixed settings applied
        // in isPlanFlagEnabled.
        return isPlanFlagEnabled(backgroundImage);
    }

    private com.codename1.l.v isPlanFlagEnabled(com.codename1.l.t planFlag) {
        com.codename1.l.v v = new com.codename1.l.v(planFlag);
        v.s(4);

        v.aL().b(4);
        v.aL().a(com.codename1.l.p.a(0, 0, 8));
        v.u(5);
        v.t(3);
        return v;
    }

    private void showFormView(com.codename1.l.k formLayout, com.codename1.l.j splashView, com.codename1.l.v label) {
        // The setup runs only when label is not statusLabel2 or label.af() is not formLayout.
        // Repeat calls with the same pair skip it and only repeat the final formLayout.J() call.
        // splashView is kept on the label under "$original$".
        if (statusLabel2 != label || label.af() != formLayout) {
            statusLabel2 = label;
            label.b("");
            label.a(new com.codename1.l.c.a_2(10000, splashView.W()));
            formLayout.b(splashView, label, null);
            label.h(splashView.bf() + "_INVIS_");
            label.b("$original$", splashView);
        }
        formLayout.J();
    }

    public void showFormByName2(String name) {
        // Same as showFormWithTarget with no target.
        showFormWithTarget(name, (com.codename1.l.t) null);
    }

    public void showFormWithTarget(String formName, com.codename1.l.t target) {
        // Passes the name to statusLabel and records both name and target for later use.
        statusLabel.b(formName);
        this.currentForm = formName;
        this.currentFormTarget = target;
    }

    /**
     * Builds a new button on each call, labeled from the resolved "tryAgainCommand" text and
     * positioned from accountBuilder.layoutFor. The caller's listener is attached directly.
     */
    public com.codename1.l.d_2 buildHelpdeskCommandText(com.codename1.l.b.b_2 listener) {
        com.codename1.l.d_2 tryAgain = new com.codename1.l.d_2();
        tryAgain.a_("CapitalButton");
        tryAgain.b(resolve("tryAgainCommand"));
        com.codename1.l.c.a_2 position = accountBuilder.layoutFor(tryAgain);
        tryAgain.l(position.b());
        tryAgain.a(listener);
        tryAgain.k(position.a());
        return tryAgain;
    }

    /**
     * The caller's listener is wrapped so that each event is re-posted through runOnFormThread,
     * whichever thread delivers it. The returned button is the one passed to showMessageDialog
     * with the resolved "changeOutletCommand" text.
     */
    private com.codename1.l.d_2 callHelpdesk(com.codename1.l.b.b_2 listener) {
        com.codename1.l.d_2 tryAgain = new com.codename1.l.d_2();
        String coach = resolve("changeOutletCommand");
        showMessageDialog(tryAgain, new com.codename1.l.b.b_2() {
            @Override
            public void a(com.codename1.l.b.a_2 evt) {
                runOnFormThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.a(evt);
                    }
                });
            }
        }, coach, false);
        return tryAgain;
    }
}
