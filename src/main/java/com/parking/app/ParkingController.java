/*
 * Central controller for the parking app. initApp builds the MobileApp form manager, theme, config
 * object and shared Timer, and reads the platform properties that set top-up mode and map area.
 * Helper objects are created lazily by getters and each receives this controller, so they all work
 * on its shared state. Trigger maps are tested by isTriggerRequest and turned into request
 * parameters by buildTriggerParams, while the command router schedules at most one PollTask on the
 * timer. Flows are opened through runWhenIdle, which defers the action to a task and drops it if
 * the UI is blocked when that task runs.
 */
package com.parking.app;

import app.ui.AbstractComponentHandler;
import com.b.permit.response.PackageAmount;
import com.parking.app.core.PaymentMethods;
import com.b.permit.response.PaymentStatus;
import com.parking.app.core.PriceInfo;
import com.b.permit.response.ProductRecord;
import com.b.permit.response.PurchaseRecord;
import com.parking.app.reminder.ReminderManager;
import com.parking.app.support.SupportBridge;
import com.parking.app.support.SupportSession;
import com.parking.app.ui.AppMenuProvider;
import com.app.payment.QueryBackoff;
import com.parking.app.ui.ScreenState;
import com.parking.app.ui.StyleLoader;
import com.parking.app.ui.ValueCache;
import com.parking.app.ui.ViewCache;
import com.parking.app.ui.ViewSection;
import com.parking.app.ui.dialog.picker.PickerState;
import com.parking.app.widget.WidgetFactory;
import com.parking.app.widget.list.item.ListItemView;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.GpsLocation;
import ee.brivono.framework.mobile.LocationListener2;
import ee.brivono.framework.mobile.LocationTracker;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.Navigator;
import ee.brivono.framework.mobile.ObjectRegistry;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.UiBridge;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.collections.ObjectList;
import ee.brivono.framework.mobile.collections.Storage;
import ee.brivono.framework.mobile.config.check.HeaderCheck;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.DataRequest;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.menu.MenuProvider;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.model.Account2;
import ee.brivono.framework.mobile.model.NameFormatter;
import ee.brivono.framework.mobile.model.ParkingRecord;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.model.ParkingZoneParser;
import ee.brivono.framework.mobile.model.PaymentOption;
import ee.brivono.framework.mobile.model.ZoneList;
import ee.brivono.framework.mobile.net.ConnectionState;
import ee.brivono.framework.mobile.net.Session;
import ee.brivono.framework.mobile.notify.TimerProvider;
import ee.brivono.framework.params.ParamsHandler;

import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

public class ParkingController extends AbstractComponentHandler implements NameFormatter,
        MobileApp.FormListener, LocationListener2, Session, Resolver, HeaderSource, Availability, Gateway,
        SessionProvider, TimerProvider {

    /**
     * Task callback that only reacts to success, by refreshing the form it was built with. Start,
     * error and cancel do nothing, so a failed or cancelled request leaves that form exactly as it
     * was.
     */
    private class RefreshFormCallback implements MobileApp.TaskCallback {
        private com.codename1.l.r form;

        RefreshFormCallback(com.codename1.l.r form) {
            this.form = form;
        }

        @Override
        public void onSuccess(MobileApp.Request request, Object result) throws Exception {
            ParkingController.this.refreshForm(form);
        }

        @Override
        public void onStart(MobileApp.Request request, Object result) {}

        @Override
        public void onError(MobileApp.Request request, Object result, Exception error) {}

        @Override
        public void onCancel(MobileApp.Request request, Object result) {}
    }

    /**
     * Set to the controller whose initApp last ran, and null before any initApp.
     */
    static ParkingController instance;
    /**
     * Filled once by PreferenceKeys in the static initializer, and shared by every controller
     * instance.
     */
    static final Vector sessionStore = new Vector<>();
    private static int pollIntervalMs = 250;
    private static int maxRetries = 2;
    private static String anonymousName = "anonymous";
    private static Object lock2 = new Object();
    /**
     * Assigned in the static initializer, since a static final field must be set exactly once
     * there.
     */
    private static final String[] controlNames;
    private boolean busy;
    private Vector pendingItems;
    /**
     * True when X-Parking-TopUp-ForceAuto is "2" or "3". It is not private, so other code in the
     * package can read or change it.
     */
    boolean forceAutoTopUp;
    /**
     * True only for "3", so whenever this is true forceAutoTopUp is also true after initApp.
     */
    private boolean forceAutoTopUpOnly;
    private boolean started;
    private Storage storage;
    private ViewCache viewCache;
    private boolean ready;
    private String webRegistrationUrl;
    private boolean initialized;
    private MapStore appConfig;
    private StyleLoader styleLoader;
    LocationTracker locationTracker;
    private Navigator navigator;
    private Task mainTask;
    /**
     * Null until initApp runs, and getAppConfigLogic throws while it is null.
     */
    ParkingConfig appConfigLogic;
    com.codename1.l.v statusView;
    private int failureCount;
    private String authToken;
    ReminderManager reminderManager;
    private ZoneList zoneList;
    private ZoneList nearbyZoneList;
    private com.codename1.l.p labelFont;
    private com.codename1.l.p smallInfoValueStyle;
    private boolean screenLocked;
    private int screenDensity;
    PriceInfo priceInfo;
    private MenuProvider menuProvider;
    private TermsHelper propertyModel;
    private String sessionToken;
    Task backgroundTask;
    long lastRefreshTime;
    private ConnectionManager connectionManager;
    String currentAction;
    private com.codename1.l.t titleLabel;
    private com.codename1.l.t subtitleLabel;
    private com.codename1.l.t infoLabel;
    private com.codename1.l.t detailLabel;
    private com.codename1.l.t hintLabel;
    private com.codename1.l.t statusLabel;
    private DataRequest zoneRequest;
    private DataRequest accountRequest;
    private DataRequest parkingRequest;
    private DataRequest priceRequest;
    /**
     * Created in initApp, or earlier by the command router if commands arrive first. fireLongEvent
     * and fireDateEvent drop their events while it is null.
     */
    Timer refreshTimer;
    private ScheduledTask expiryTask;
    private ScheduledTask idleTask;
    private ScheduledTask counterTask;
    com.codename1.l.v mainView;
    private boolean refreshPending;
    private PaymentOption paymentOption;
    private String pendingFormName;
    private long pendingTimestamp;
    private MobileApp.TaskCallback pendingCallback;
    private GpsLocation lastLocation;
    private PaymentMethods paymentMethods;
    private long lastErrorTime;
    private com.codename1.l.t rowButton1;
    private com.codename1.l.t rowButton2;
    private com.codename1.l.t rowButton3;
    private ConnectionState connectionState;
    private FormHelper formHelper;
    private DataRequest historyRequest;
    private boolean offlineMode;
    private Boolean subscriptionActive;
    private ListItemView listItemView;
    private com.codename1.l.z formLayout;
    private com.codename1.l.r currentForm;
    public boolean debugMode;
    private ObjectList locationList;
    private ScreenState currentScreen;
    ScreenState previousScreen;
    ScreenState pendingScreen;
    private SupportSession supportSession;
    private Task syncTask;
    private Task uploadTask;
    private ViewSection activeSection;
    public String deviceToken;
    public long deadlineMillis;
    /**
     * Taken from X-Parking-Map-Area, with an empty value turned into null, so code needs only a
     * null check.
     */
    protected String mapArea;
    public MobileApp.TaskCallback dialogCallback;
    public boolean hasSubscription;
    public boolean customOperationsEnabled;
    /**
     * Created in initApp. Before that, getTranslationManager returns null.
     */
    protected MobileApp formManager;
    public String title;
    public com.codename1.l.t errorLabel;
    protected QueryBackoff sessionManager;
    /**
     * Holds the single PollTask. While it is non-null the command router ignores any new command
     * maps.
     */
    public PollTask listener;
    protected ParkingRecord activeSession;
    private boolean headerCheckEnabled;
    private final Object lock = new Object();
    int pendingCount = 0;
    private boolean clockWarningAcknowledged = false;
    private boolean clockWarningShown = false;
    private Hashtable formCache = new Hashtable<>();
    private boolean showSplash = true;
    GpsLocation currentLocation = null;
    GpsLocation secondaryCredential = null;
    long lastUpdateTime = 0L;
    /**
     * While this is non-null, requestLocation starts no location task, even when forced.
     */
    GpsLocation activeProfile = null;
    long lastActionTime = 0L;
    private boolean busy7 = false;
    public Account2 account = null;
    ParkingSession currentParking = null;
    private boolean accountChecked = false;
    public ParkingZoneParser bookingData = null;
    public PaymentStatus paymentResult = null;
    public PurchaseRecord currentUser = null;
    public ProductRecord productRecord = null;
    public PackageAmount packageAmount = null;
    private boolean carsLoaded = false;
    boolean menuShown = false;
    boolean historyLoaded = false;
    private Object syncLock = new Object();
    private boolean shutdown = false;
    private Hashtable cachedValues = new Hashtable<>();
    /**
     * Always false here, because the only constructor sets both finals to false.
     */
    public final boolean isDebugBuild;
    private final boolean isTestMode;
    private AppConfigWriter dialogHelper;
    private FeedbackEmailProvider dialogManager;
    private ZendeskSupport cachedResult;
    private AppRatingController infoState;
    private PaymentHandler preferencesHelper;
    private ParamsHandler commandRouter;
    private boolean isLocked;
    private String lastSessionId;
    int pageIndex;
    private MapStore callbackMap;
    private int requestCounter;
    boolean isReconnecting;
    private boolean confirmed;
    private boolean hadTimeoutTask;
    private String statsOverlay;
    Vector cars;
    private com.codename1.l.d_2[] commandList;
    private com.codename1.l.t currentFormTarget;
    private WidgetFactory widgetFactory;
    private long deadline;
    private String lastErrorMessage;
    private ValueCache valueCache;
    private int errorCount;
    private final String originalUiidKey;
    private final String originalTextKey;
    private final int firstStep;
    private final int secondStep;
    private final int thirdStep;
    private Hashtable appConfig2;
    private boolean credentialRequested;
    private GpsLocation requestedLocation;
    private long credentialRequestTime;
    private PickerState pickerState;
    private SupportBridge supportBridge;
    private Hashtable pages;
    private int pauseCount;
    private Hashtable configValues;
    private boolean accepted;
    private boolean hasBeenAddedToContainer;
    private com.codename1.l.t topLabel;
    private com.codename1.l.t bottomLabel;
    /**
     * Read by requestLocation: when true, only a forced request starts a location task.
     */
    private boolean locationDisabled;
    boolean pendingRestart;
    int pendingRequests;
    private final int maxRows;
    private Vector makes;
    private boolean inRegisterFlow;
    private String appName;

    static {
        // Runs once, when the class loads and before any instance exists, so sessionStore already
        // holds the preference keys when the first controller is built.
        PreferenceKeys.addPreferenceKeys(sessionStore);
        controlNames = new String[]{"locationCombo", "carSelectCombo", "carField", "subjectCombo", "spaceField", "idField",
                "accessCodeField", "durationCombo"};
    }

    /**
     * Stores appName and passes the name to the superclass. The heavy setup waits for initApp, so
     * the timer, form manager and config stay null until it runs.
     */
    public ParkingController(String name, String appName) {
        super(name);
        isDebugBuild = false;
        isTestMode = false;
        dialogHelper = null;
        dialogManager = null;
        cachedResult = null;
        infoState = null;
        preferencesHelper = null;
        // The router turns an incoming command map into a PollTask scheduled on the shared timer.
        commandRouter = new ParamsHandler() {
            @Override
            public void handle(Hashtable cmds) {
                if (ParkingController.this.listener != null) {
                    // The first map wins: while a PollTask exists, later maps are ignored and not
                    // queued.
                    return;
                }
                ParkingController.this.listener = new PollTask(cmds);
                // The timer is created here if commands arrive before initApp has built it.
                if (ParkingController.this.refreshTimer == null) {
                    ParkingController.this.refreshTimer = new Timer();
                }
                // Runs the poll task after 10 ms on the controller's timer.
                ParkingController.this.schedule(10L, ParkingController.this.listener);
            }
        };
        isLocked = false;
        lastSessionId = null;
        pageIndex = 1;
        callbackMap = null;
        requestCounter = 0;
        isReconnecting = false;
        confirmed = false;
        hadTimeoutTask = false;
        statsOverlay = null;
        cars = null;
        commandList = null;
        currentFormTarget = null;
        widgetFactory = null;
        deadline = 0L;
        lastErrorMessage = null;
        // Created at construction, unlike most helpers, so it is never null.
        valueCache = new ValueCache();
        errorCount = 0;
        originalUiidKey = "originalUIID";
        originalTextKey = "originalText";
        firstStep = 1;
        secondStep = 2;
        thirdStep = 3;
        appConfig2 = new Hashtable<>();
        credentialRequested = false;
        requestedLocation = null;
        credentialRequestTime = 0L;
        pickerState = null;
        supportBridge = null;
        pages = new Hashtable<>();
        // The pause counter starts at 1, not 0.
        pauseCount = 1;
        configValues = new Hashtable<>();
        accepted = false;
        hasBeenAddedToContainer = false;
        topLabel = null;
        bottomLabel = null;
        locationDisabled = false;
        pendingRestart = false;
        pendingRequests = 0;
        maxRows = 2;
        makes = null;
        inRegisterFlow = false;
        this.appName = appName;
    }

    /**
     * Schedules the task once, after the given time, on the UI thread. If refreshTimer is still
     * null, the event is dropped without any notice.
     */
    public void fireLongEvent(ScheduledTask task, long time) {
        if (refreshTimer != null) {
            UiUtils.runOnUiThreadSafe(new Runnable() {
                @Override
                public void run() {
                    task.scheduleOnce(time);
                }
            });
        }
    }

    /**
     * Same as fireLongEvent but with an absolute Date. It is also dropped while refreshTimer is
     * null.
     */
    public void fireDateEvent(ScheduledTask task, Date time) {
        if (refreshTimer != null) {
            UiUtils.runOnUiThreadSafe(new Runnable() {
                @Override
                public void run() {
                    task.scheduleAt(time);
                }
            });
        }
    }

    /**
     * Built on the first call and cached afterwards, like the getters below it. Each helper
     * receives this controller, so all helpers share one state.
     */
    public AppConfigWriter getDialogHelper() {
        if (dialogHelper == null) {
            dialogHelper = new AppConfigWriter(this);
        }
        return dialogHelper;
    }

    /**
     * Returns the FeedbackEmailProvider cached in dialogManager, whatever the method name
     * suggests.
     */
    public FeedbackEmailProvider getTimerHelper() {
        if (dialogManager == null) {
            dialogManager = new FeedbackEmailProvider(this);
        }
        return dialogManager;
    }

    /**
     * Returns the support helper cached in cachedResult, built on the first call.
     */
    public ZendeskSupport getMenuHelper() {
        if (cachedResult == null) {
            cachedResult = new ZendeskSupport(this);
        }
        return cachedResult;
    }

    /**
     * Returns the AppRatingController cached in infoState.
     */
    public AppRatingController getSettingsHelper() {
        if (infoState == null) {
            infoState = new AppRatingController(this);
        }
        return infoState;
    }

    public TermsHelper getPropertyModel() {
        if (propertyModel == null) {
            propertyModel = new TermsHelper(this);
        }
        return propertyModel;
    }

    /**
     * Returns the PaymentHandler cached in preferencesHelper.
     */
    public PaymentHandler getPreferencesHelper() {
        if (preferencesHelper == null) {
            preferencesHelper = new PaymentHandler(this);
        }
        return preferencesHelper;
    }

    /**
     * Returns the form manager built in initApp, which is null before that.
     */
    public MobileApp getTranslationManager() {
        return formManager;
    }

    /**
     * Returns the app's config logic instance.
     *
     * @throws RuntimeException if this method is called before it's
     * initialized.
     */
    public ParkingConfig getAppConfigLogic() {
        // Fails fast instead of returning null, so a call made too early shows up at its caller.
        if (appConfigLogic == null) {
            throw new RuntimeException("Error: getAppConfigLogic() called before it's initialized. May not call it at this point!");
        }
        return appConfigLogic;
    }

    /**
     * FormHelper is built on the first call, like the helpers above.
     */
    public FormHelper getFormHelper() {
        if (formHelper == null) {
            formHelper = new FormHelper(this);
        }
        return formHelper;
    }

    /**
     * Checks the keys in a fixed order: ID first, then LABEL, then a command when st is "S".
     * Example: {TECHNOLOGY:"T", LABEL:"A1"} has no ID, so the label branch runs and the result is
     * isLabel=1, triggeredBy "TLabel", data "A1". If none of the three cases match, it returns
     * null without calling refreshAfterDelay.
     */
    public Hashtable buildTriggerParams(Hashtable p) {
        String data = (String) p.get("ID");
        final String tech = (String) p.get("TECHNOLOGY");
        String triggeredBy;
        // 1 = triggered by ID, 2 = by label, 3 = by command
        int type;
        if (data != null) {
            // A refresh is scheduled in every accepted case, before the parameter map is built.
            refreshAfterDelay(1);
            triggeredBy = tech + "ID";
            type = 1;
        } else {
            data = (String) p.get("LABEL");
            if (data != null) {
                refreshAfterDelay(1);
                triggeredBy = tech + "Label";
                type = 2;
            } else {
                // The comparison ignores case, and a missing st also ends here with null. An st of
                // "X", which isTriggerRequest accepts, is therefore rejected by this method.
                if (!"S".equalsIgnoreCase((String) p.get("st"))) {
                    return null;
                }
                refreshAfterDelay(1);
                triggeredBy = tech + "Command";
                // COMMAND may be missing. Hashtable.put rejects null values, so a null data here
                // makes the put below throw a NullPointerException.
                data = (String) p.get("COMMAND");
                type = 3;
            }
        }

        final Hashtable params = new Hashtable<>();
        if (type == 1) {
            params.put("isID", "1");
        } else if (type == 2) {
            params.put("isLabel", "1");
            // A partnerID of "-" is added only for labels, and only when the ecosystem property is
            // set.
            if (MobileApp.getProperty("X-Parking-Ecosystem-ID") != null) {
                params.put("partnerID", "-");
            }
        } else if (type == 3) {
            params.put("isCommand", "1");
        }
        params.put("triggeredBy", triggeredBy);
        params.put("data", data);
        return params;
    }

    /**
     * The tests run in order, and the first that decides wins. Example: tt="z", ts="*" skips the
     * first test because "*" and "?" count as wildcards. With st="X" and ID="5", it returns false
     * because no COMMAND is present, and the ID test is never reached.
     */
    public static boolean isTriggerRequest(Hashtable params) {
        final String tech = (String) params.get("TECHNOLOGY");
        String targetType = (String) params.get("tt");
        String targetSubject = (String) params.get("ts");
        String subjectType = (String) params.get("st");
        if (targetType != null && targetSubject != null &&
                !targetSubject.equals("*") &&
                !targetSubject.equals("?")) {
            return true;
        }
        // For st "X" the result depends only on COMMAND, and later tests cannot override it.
        if ("X".equalsIgnoreCase(subjectType)) {
            return (String) params.get("COMMAND") != null;
        }
        if ((String) params.get("ID") != null) {
            return true;
        }
        if ((String) params.get("LABEL") != null) {
            return true;
        }
        // An st of "S" on its own counts as a trigger, matching the command branch of
        // buildTriggerParams.
        if ("S".equalsIgnoreCase(subjectType)) {
            return true;
        }
        return false;
    }

    @Override
    public String format(ParkingZoneParser action) {
        return action.locationInfo != null && action.locationInfo.partnerName != null
                ? (action.locationInfo.partnerName + (action.locationInfo.accessControlMode != null ? ", " +
                action.locationInfo.accessControlMode : ""))
                : "";
    }

    /**
     * True once a parking request object exists.
     */
    public boolean hasParkingRequest() {
        return parkingRequest != null;
    }

    @Override
    public Timer getTimer() {
        return refreshTimer;
    }

    /**
     * The order matters here. The timer and form manager come first, the style loader needs the
     * form manager, and setupTheme needs both the loader and the menu provider.
     */
    @Override
    protected void initApp() {
        initialized = true;
        pendingItems = null;
        instance = this;
        refreshTimer = new Timer();
        String translationMap = MobileApp.getProperty("X-Parking-Languages-Translation-Map");
        String localeMap = MobileApp.getProperty("X-Parking-Locale-To-Languages-Translation-Map");
        // Other code can find this form manager through ObjectRegistry under "LWUITUtilInstance",
        // which is registered below.
        this.formManager = new MobileApp(this, this, translationMap, localeMap, false);
        com.codename1.l.f.g resources = com.codename1.l.f.g.a();
        // The header check flag is computed once, at startup.
        headerCheckEnabled = HeaderCheck.isEnabled(getHeaderSource());
        appConfigLogic = new ParkingConfig();
        styleLoader = new StyleLoader(resources, this.formManager, 1.0);
        menuProvider = new AppMenuProvider();
        this.formManager.setupTheme(resources, styleLoader, menuProvider.getClass());
        ObjectRegistry.put("LWUITUtilInstance", this.formManager);
        webRegistrationUrl = MobileApp.getProperty("X-Parking-Web-Registration");
        String forceAuto = MobileApp.getProperty("X-Parking-TopUp-ForceAuto");
        // Example: a property value of "2" gives forceAutoTopUp true and forceAutoTopUpOnly false.
        forceAutoTopUp = "2".equals(forceAuto) || "3".equals(forceAuto);
        forceAutoTopUpOnly = "3".equals(forceAuto);
        mapArea = MobileApp.getProperty("X-Parking-Map-Area");
        if (mapArea != null && mapArea.length() == 0) {
            mapArea = null;
        }
        // The screen density is read once and cached.
        screenDensity = UiUtils.getScreenDensity();
    }

    public String sessionName(ParkingSession session) {
        return session.getDisplayName();
    }

    /**
     * force overrides locationDisabled, but it never overrides an existing activeProfile.
     */
    private void requestLocation(boolean force) {
        if ((force || !locationDisabled) && activeProfile == null) {
            runTask(createLocationTask(false, 3));
        }
    }

    // Runs the action only when no message box or blocking state prevents it
    private void runWhenIdle(Runnable action) {
        // The checks run when the task executes, not when runWhenIdle is called, so they see the
        // state at that later moment.
        runTask(new Runnable() {
            @Override
            public void run() {
                // A blocked state drops the action silently.
                if (ParkingController.this.isBlocked(true)) {
                    return;
                }
                if (UiBridge.isMessageBoxOpen()) {
                    // With a message box open, the action is only logged and dropped, and it is
                    // not retried.
                    System.out.println("can't continue as there is an open message box");
                } else if (ParkingController.this.canContinue()) {
                    // Open pickers are closed before the action runs.
                    ParkingController.this.closePickers();
                    action.run();
                }
            }
        });
    }

    /**
     * Turns the UI bridge off, then invokes the named close command on the object registered as
     * "appClassInstance".
     */
    private void closePickers() {
        UiBridge.setActive(false);
        try {
            UiBridge.getCommand("now-ui:closeOpenPickerDialogs").invoke(ObjectRegistry.get("appClassInstance"));
        } catch (Exception e) {
            // Failures are logged and not rethrown, so runWhenIdle still runs its action.
            logError("cancelOpenPickersEx", e);
        }
    }

    /**
     * Opens the label flow once the UI is idle. The second argument, 2, is the same number
     * buildTriggerParams uses for labels.
     */
    private void openLabel(String label) {
        runWhenIdle(new Runnable() {
            @Override
            public void run() {
                ParkingController.this.startFlow(label, 2, false, 4);
            }
        });
    }

    /**
     * Opens a flow with no target, using 1 as the second argument.
     */
    private void openDefault() {
        runWhenIdle(new Runnable() {
            @Override
            public void run() {
                ParkingController.this.startFlow(null, 1, false, 4);
            }
        });
    }

    /**
     * Opens the command flow with 3, the number buildTriggerParams uses for commands. The last
     * argument is 2 here, not the 4 used by the other openers.
     */
    private void openCommand(String command) {
        runWhenIdle(new Runnable() {
            @Override
            public void run() {
                ParkingController.this.startFlow(command, 3, false, 2);
            }
        });
    }
}
