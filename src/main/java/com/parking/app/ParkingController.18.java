/*
 * Drives the app's screens. Framework hooks named before…Form and postSplashForm prepare each form
 * as it is shown, and on…Command hooks answer commands, each returning true. TaskCallback objects
 * carry slower registration work through onStart, execute, and then onSuccess or onError, both of
 * which stop the loading indicator. Registration paths branch on the registerMode string, and the
 * one-time splash setup is keyed on loadingImage and statusLabel still being null. Small persisted
 * values, such as per-language text overrides and the calendar-access flag, are kept as string
 * records under sessionStore, read and written through StringUtil with navigator.
 */
package com.parking.app;

import com.codename1.l.h.d;
import com.parking.app.payment.AccountTypeItem;
import com.app.payment.FormRenderer;
import com.app.payment.HistoryRowRenderer;
import com.app.payment.PaymentFlow;
import com.app.payment.PendingActionRunner;
import com.app.cache.page.PageCache;
import com.parking.app.nav.PackageChanger;
import com.parking.app.style.PartnerRegistration;
import com.b.a.c.splash.SplashImageManager;
import com.parking.app.permit.FundingAccount;
import com.b.permit.response.PurchaseRecord;
import com.b.a.ticket.ResponseBuilder;
import com.parking.app.ui.HyperlinkLabel;
import com.selvevia.car.CachedCarMap;
import com.selvevia.car.CarRegistrationFlow;

import ee.brivono.framework.mobile.LocationListener2;
import ee.brivono.framework.mobile.MediaEngine;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.NativeBridge;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.collections.Storage;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.menu.ComponentCopier;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.model.Account2;
import ee.brivono.framework.mobile.model.NameFormatter;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.net.Session;
import ee.brivono.framework.mobile.notify.TimerProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

public class ParkingController extends AppStateMachine.AbstractComponentHandler implements NameFormatter, MobileApp.FormListener,
        LocationListener2, Session, Resolver, HeaderSource, Availability, Gateway,
        SessionProvider, TimerProvider {
    /**
     * Static store passed to every StringUtil record read and write here, so all instances of this
     * class share the same records.
     */
    static final Vector sessionStore = new Vector();

    private static int pollIntervalMillis = 250;
    /**
     * Besides its name, this value is the version prefix of the stored languageVariables record,
     * so changing it makes previously saved overrides unreadable.
     */
    private static int maxRetries = 2;
    private boolean busy;
    private Vector pendingItems;

    boolean busy2;
    private boolean formInitialized;
    private boolean formsLoaded;
    private Storage session;
    private PaymentFlow accountSession;
    /**
     * Selects the registration branch: "3"/"7" open registerForm, "5"/"6" run the
     * subscription-selection callback, web modes go to car registration, and any other value needs
     * SMS support.
     */
    private String registerMode;
    private boolean started;
    private MapStore appConfig;
    private FormRenderer accountBuilder;
    MediaEngine navigator;
    /**
     * Stays null until postSplashForm builds it with buildDefaultForm; once set, later
     * postSplashForm calls only run pending actions. It is also handed to applyFormLoading as the
     * loading display.
     */
    com.codename1.l.v statusLabel;
    private String authToken;
    /**
     * While null, beforeSplashForm runs its one-time setup, which assigns this field.
     */
    private com.codename1.l.t loadingImage;
    private com.codename1.l.t backgroundImage;
    Timer refreshTimer;
    private ScheduledTask backButtonOverlay;
    private boolean isRegisterFlow;
    private Boolean cachedAgreement;

    private CachedCarMap flowState;
    private com.codename1.l.r currentForm2;
    public String title;
    protected MobileApp formManager;
    /**
     * Holds the inverted spinner image chosen in beforeSplashForm, despite the field's name.
     */
    public com.codename1.l.t errorLabel;
    public PollTask listener;
    private final Object lock = new Object();
    int pendingCount = 0;
    /**
     * Cleared by the register and settings commands; nothing shown here reads it.
     */
    private boolean showSplash = true;
    /**
     * When true, isSmsSupported returns false without asking the native layer.
     */
    private boolean smsUnavailable = false;
    public Account2 account = null;
    private boolean accountChecked = false;
    public PurchaseRecord currentUser = null;
    private final boolean isTestMode;
    private boolean settingsLoaded;
    private String outletId;
    int pageIndex;
    private MapStore callbackMap;
    boolean closed;


    private boolean confirmed;
    private boolean menuOpen;

    Vector items2;
    private long credentialRequestTime;
    private String appName;

    /**
     * Callback whose execute step shows the stored form's content; its start, error and success
     * steps do nothing.
     */
    private class FormCallback implements MobileApp.TaskCallback {
        private com.codename1.l.r form;

        FormCallback(com.codename1.l.r form) {
            this.form = form;
        }

        @Override
        public void execute(MobileApp.CancellableTask task, Object result) throws Exception {
            ParkingController.this.showFormContent(form);
        }

        @Override
        public void onStart(MobileApp.CancellableTask task, Object result) {

        }

        @Override
        public void onError(MobileApp.CancellableTask task, Object result, Exception e) {

        }

        @Override
        public void onSuccess(MobileApp.CancellableTask task, Object result) {
        }
    }

    /**
     * Draws the style's image either through paintBackground for position "scaled" or scaled to
     * cover areaW by areaH and shifted up by the status bar; nothing is drawn when the style has
     * no image.
     */
    private void layoutSplashImage(com.codename1.l.s s, com.codename1.l.f.e style, com.codename1.l.c.d bounds, String position, boolean hasStatus, boolean showLabel, boolean isUpdateState, com.codename1.l.r form) {
        if ("scaled".equals(position)) {
            paintBackground(s, style, bounds, hasStatus, showLabel, isUpdateState, form);
        } else {
            boolean isTop = "top".equals(position);
            int statusH = UiUtils.getStatusBarHeight();
            int offsetX = bounds.e();
            int offsetY = bounds.f();
            int areaW = bounds.c().a();
            int areaH = bounds.c().b();
            com.codename1.l.t img = style.d();
            if (img != null) {
                // An image already at least areaW by img.k()-minus-status-bar is drawn unscaled,
                // moved up by the status bar height.
                if (img.j() >= areaW && img.k() - statusH >= areaH) {
                    s.a(img, offsetX, offsetY - statusH);
                } else {
                    // Scales first to match areaH, and switches to matching areaW when that would
                    // leave the image narrower than the area, so the area is always covered.
                    // Example: areaW 720, areaH 1200, img.j() 400, img.k() 800 gives 1.5, but
                    // 400*1.5=600 < 720, so the scale becomes 1.8.
                    double scale = (((double) areaH) * 1.0d) / ((double) img.k());
                    boolean isWidthScaled = false;
                    if (((double) img.j()) * scale < ((double) areaW)) {
                        scale = (((double) areaW) * 1.0d) / ((double) img.j());
                        isWidthScaled = true;
                    }
                    int offset = (int) (((double) statusH) * scale);
                    // For a width-matched image not pinned to the top, the overflow is centred
                    // instead. With the numbers above: (800*1.8 - 1200)/2 = 120 pixels shifted up.
                    // Otherwise the shift is the status bar height times the scale.
                    if (isWidthScaled && !isTop) {
                        offset = (((int) (((double) img.k()) * scale)) - areaH) / 2;
                    }
                    s.a(img, offsetX, offsetY - offset, (int) (((double) img.j()) * scale), (int) (((double) img.k()) * scale));
                }
            }
        }
    }

    // Picks the first splash image whose size covers the given width and height, else the largest one
    public String splashImageName(int width, int height) {
        int newIndex;
        int[] widthVals = {240, 320, 360, 480, 640, 768};
        int[] heightVals = {427, 480, 639, 855, 1136, 1280};
        String[] imageNames = {"splash_240px.png", "splash_320px.png", "splash_360px.png", "splash_480px.png", "splash_640px.png", "splash_768px.png"};
        int min = 0;
        int index = widthVals.length - 1;
        // The loop keeps index at the last slot until a size fits, then breaks on the next pass.
        // Example: 360x640 fails 240x427, 320x480 and 360x639 (640 > 639), matches 480x855 and
        // returns "splash_480px.png"; 800x1400 fits none and ends with slot 5.
        while (true) {
            if (min >= widthVals.length) {
                newIndex = index;
                break;
            }
            newIndex = index;
            if (index != widthVals.length - 1) {
                break;
            }
            if (width <= widthVals[min] && height <= heightVals[min]) {
                newIndex = min;
            }
            min++;
            index = newIndex;
        }
        return imageNames[newIndex];
    }

    private void drawSplashImage(com.codename1.l.r form, int width, int height) {
        String name = splashImageName(width, height);
        com.codename1.l.t image = SplashImageManager.getImage(name);
        // Falls back to reading the file from the resource path when SplashImageManager has no
        // image under that name.
        if (image == null) {
            String resourcePath = MobileApp.getResourcePath();
            InputStream is = com.codename1.l.n.d().a(d.class, resourcePath + "/" + name);
            try {
                image = com.codename1.l.t.b(is);
            } catch (IOException e) {
                logError("createSplashImageEx", e);
            }
        }
        if (image != null) {
            com.codename1.l.t scaled = image.f(width, height);
            form.aL().a(scaled);
        }
    }

    @Override
    protected boolean onPaymentCommand() {
        ApplePayFlow.attach(this, formManager);
        return true;
    }

    /**
     * Runs on every splash display; the spinner and layout setup happen only while loadingImage is
     * null, while the logo, hidden payment container and onFormShown run every time.
     */
    @Override
    protected void beforeSplashForm(com.codename1.l.r form) {
        loadLogoImage(form);

        hideComponent((com.codename1.l.j) this.formManager.findContainer("inAppPaymentSolutionContainer", form));
        if (loadingImage == null) {
            applyTitle(form, true);
            MobileApp.MenuForm.selectMenuItem(form, null, "exitCommand");
            this.formManager.findFormComponent("splashScreen", form);
            int w2 = this.formManager.getDisplayWidth();
            int h2 = this.formManager.getDisplayHeight();
            this.formManager.findLabel("splashLogoLabel", form);
            String position = MobileApp.getProperty("X-Parking-Splash-Position");
            // An unset position counts as non-scaled. The listener redraws the splash image using
            // the display size read when it fires, not the size captured here.
            if (position == null || !"scaled".equals(position)) {
                drawSplashImage(form, w2, h2);
                form.i(new com.codename1.l.b.b_2() {
                    @Override
                    public void a(com.codename1.l.b.a_2 event) {
                        int w = ParkingController.this.formManager.getDisplayWidth();
                        int h = ParkingController.this.formManager.getDisplayHeight();
                        ParkingController.this.drawSplashImage(form, w, h);
                    }
                });
            }
            form.a(new com.codename1.l.c.a_2(w2, h2));
            form.J();
            form.a((com.codename1.l.c.a_2) null);
            hideComponent(this.formManager.findTextArea("introTextArea", form));
            // With registration turned off, the "or" label is blanked to a single space rather
            // than removed, and the register button is hidden.
            if ("1".equals(MobileApp.getProperty("X-Parking-No-Registration"))) {
                com.codename1.l.v orLabel = this.formManager.findLabel("splashOrLabel", form);
                if (orLabel != null) {
                    orLabel.b(" ");
                }
                hideComponent(this.formManager.findButton("splashRegisterButton", form));
            }
            // Theme constant NOWSpinner names the spinner images and defaults to "spinnerBB".
            String spinnerBaseName = com.codename1.l.f.g.a().b("NOWSpinner", "spinnerBB");
            if ("scalingSpinner".equals(spinnerBaseName)) {
                String imgNameSuffix = "Medium";
                // The suffix follows the value of O(): 10 or 20 give Low, 40 High, 50 VH, 60 HD,
                // and any other value keeps Medium. For example, 40 loads "spinnerHigh" and
                // "invertedSpinnerHigh".
                switch (com.codename1.l.n.d().O()) {
                    case 10:
                    case 20:
                        imgNameSuffix = "Low";
                        break;
                    case 40:
                        imgNameSuffix = "High";
                        break;
                    case 50:
                        imgNameSuffix = "VH";
                        break;
                    case 60:
                        imgNameSuffix = "HD";
                        break;
                }
                this.loadingImage = this.formManager.getImage("spinner" + imgNameSuffix);
                // If either lookup yields null, loadingImage may stay null and the setup block
                // runs again on the next display.
                this.errorLabel = this.formManager.getImage("invertedSpinner" + imgNameSuffix);
            } else {
                this.loadingImage = this.formManager.getImage(spinnerBaseName);
                this.errorLabel = this.formManager.getImage("inv" + spinnerBaseName);
            }
            // Theme constant NOWOnlyInvertedSpinner set to 1 makes both images the inverted one.
            if (1 == com.codename1.l.f.g.a().a("NOWOnlyInvertedSpinner", 0)) {
                this.loadingImage = this.errorLabel;
            }
            hideComponent(this.formManager.findComponent("buttons", (com.codename1.l.k) form));
        }
        onFormShown(form);
    }

    /**
     * Starts loading, then consumes the one-shot mustOpenForgotPinSMSSending flag. It is cleared
     * before sendPinSms, so a later display does not resend.
     */
    @Override
    protected void beforeLoginForm(com.codename1.l.r form) {
        scheduleLoad(true);
        form.J();
        Boolean mustShow = (Boolean) form.e("mustOpenForgotPinSMSSending");
        if (mustShow != null && mustShow.booleanValue()) {
            form.b("mustOpenForgotPinSMSSending", (Object) null);
            sendPinSms();
        }
    }

    @Override
    protected void postSplashForm(com.codename1.l.r form) {
        // A non-null statusLabel means the splash form was already handled, so only the pending
        // action runs.
        if (this.statusLabel != null) {
            PendingActionRunner.runPendingAction(form, this);
            return;
        }
        this.statusLabel = buildDefaultForm();
        try {
            // Asks the native layer whether a jailbreak warning is due; a null answer counts as
            // no.
            Boolean mustShowWarning = (Boolean) NativeBridge.openConnection("now-ui:needsToShowJailBreakedWarning").invoke(StringUtil.cacheGet("appClassInstance"));
            if (mustShowWarning != null && mustShowWarning.booleanValue()) {
                showMessageDialog(resolve("iOSJailBreakedWarning"), null, new Runnable() {

                    @Override
                    public void run() {
                        try {
                            NativeBridge.openConnection("now-ui:setSeenJailBreakedWarning").invoke(StringUtil.cacheGet("appClassInstance"));
                        } catch (Exception e) {
                            ParkingController.logError("setSeenJailBreakedWarning failed", e);
                        }

                        ParkingController.this.showMainForm(form);
                    }
                }, true, resolve("warningTitle"));
                // Returning here leaves showMainForm to the dialog's Runnable, which first records
                // through the native layer that the warning was seen; a failure of that call is
                // only logged.
                return;
            }
        } catch (Exception e2) {
            logError("needsToShowJailBreakedWarning failed", e2);
        }
        showMainForm(form);
    }

    /**
     * Resets started before applying the loading display and starting the splash load.
     */
    private void showMainForm(com.codename1.l.r form) {
        this.started = false;
        applyFormLoading(form, this.statusLabel);
        startSplashLoading();
    }

    /**
     * Returns false after showing the start error, so callers only need to stop their branch.
     */
    private boolean ensureSmsSupported() {
        if (isSmsEnabled()) {
            return true;
        }
        showStartError(resolve("errorPhoneAuthSMSNotSupported"));
        return false;
    }

    private boolean isSmsEnabled() {
        MobileApp mobileApp = this.formManager;
        // The X-Parking-SMS-Disabled property overrides whatever the device reports.
        if ("1".equals(MobileApp.getProperty("X-Parking-SMS-Disabled"))) {
            return false;
        }
        return isSmsSupported();
    }

    private boolean isSmsSupported() {
        if (this.smsUnavailable) {
            return false;
        }
        try {
            // A null answer fails to unbox, and that exception is caught like any other, so the
            // result is false.
            return ((Boolean) NativeBridge.openConnection("now-ui:isSMSSupported").invoke(StringUtil.cacheGet("appClassInstance"))).booleanValue();
        } catch (Exception e) {
            logError("isSMSSupported failed", e);
            return false;
        }
    }


    /**
     * Returns {template, car label}. A stored override under the session's text key wins;
     * otherwise the default text depends on whether the session is charging.
     */
    public String[] buildCarStatusStrings(ParkingSession session) {
        String type = getLocalizedText(session.getTextKey());
        if (type == null) {
            if (session.isCharging()) {
                type = resolve("yourCarIsCharging");
            } else {
                type = resolve("yourCarIsParking");
            }
        }
        return new String[]{type, session.getCarLabel()};
    }

    public String formatCarStatus(ParkingSession session) {
        String[] strings = buildCarStatusStrings(session);
        // Only the "{0}" placeholder is filled. For example, a template "Parked: {0}" with label
        // "ABC" gives "Parked: ABC".
        return StringUtil.replaceAll(strings[0], "{0}", strings[1]);
    }

    /**
     * Re-reads and parses the whole stored record on every call; gives null for an unknown key, or
     * when the record belongs to another language or version.
     */
    public String getLocalizedText(String key) {
        return (String) loadLanguageVariables().get(key);
    }

    /**
     * The flag counts as set only when the stored value is exactly "1".
     */
    public boolean isCalAccessDisabled() {
        return "1".equals(StringUtil.readStringOrDefault(this.navigator, sessionStore, "calAccessDisabled"));
    }

    public void disableCalAccess() throws Exception {
        postProperty("calAccessDisabled", "1");
    }

    // Stored as "<version><language>_key|value|key|value|..."
    private Hashtable loadLanguageVariables() {
        Hashtable vars = new Hashtable();
        String languageCode = resolve("language_code");
        String data = StringUtil.readStringOrDefault(this.navigator, sessionStore, "languageVariables");
        // For language code "en" the prefix is "2en_". A record with any other prefix yields an
        // empty table, so switching language drops the old overrides.
        String prefix = maxRetries + languageCode + "_";
        if (data != null && data.startsWith(prefix)) {
            String[] splitData = StringUtil.splitTokens(data.substring(prefix.length()), "|");
            // Reads tokens in key/value pairs; a trailing unpaired token is ignored.
            for (int i = 0; i + 1 < splitData.length; i += 2) {
                vars.put(splitData[i], splitData[i + 1]);
            }
        }
        return vars;
    }

    private void saveLanguageVariable(String key, String value) {
        // The pipe is the record's separator, so any pipe in the value is stored as a semicolon.
        String value2 = value.replace('|', ';');
        // Reads the current record and rewrites it whole with the new entry. Pairs are written in
        // Hashtable order, each followed by "|".
        Hashtable vars = loadLanguageVariables();
        vars.put(key, value2);
        String languageCode = resolve("language_code");
        StringBuffer sb = new StringBuffer(maxRetries + languageCode + "_");
        Enumeration keys = vars.keys();
        while (keys.hasMoreElements()) {
            String varKey = (String) keys.nextElement();
            sb.append(varKey + "|" + ((String) vars.get(varKey)) + "|");
        }
        try {
            StringUtil.writeRecordSync(this.navigator, sessionStore, "languageVariables", sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Drops the auth token and account, marks the account as unchecked, and clears the payment
     * list and response builder.
     */
    public void resetRegistrationState() {
        this.authToken = null;
        this.account = null;
        this.accountChecked = false;
        loadPaymentList((PageCache) null);
        setResponseBuilder((ResponseBuilder) null);
    }

    /**
     * Starts registration without the partner-email step.
     */
    @Override
    protected boolean onRegisterCommand() {
        this.showSplash = false;
        navigateRegistrationStep(false);
        return true;
    }

    /**
     * Sends the user to the first registration step for registerMode after resetting the register
     * form; for modes "3"/"7" with checkPartner set, a stored partner email can complete the step
     * and end it here.
     */
    private void navigateRegistrationStep(boolean checkPartner) {
        RegistrationFormHelper.resetRegisterForm(this.formManager, this, this.registerMode, checkPartner);
        if ("3".equals(this.registerMode) || "7".equals(this.registerMode)) {
            if (checkPartner && PartnerRegistration.applyStoredEmail(this)) {
                return;
            }
            append2("registerForm", "buttons");
        } else if (RegistrationFormHelper.isWebRegistrationMode(this.registerMode)) {
            CarRegistrationFlow.startCarRegistration(this, this.formManager);
        } else if ("5".equals(this.registerMode) || "6".equals(this.registerMode)) {
            applyCallback(createRegistrationCallback(this.registerMode, (String) null, false));
        } else if (ensureSmsSupported()) {
            append2("registerForm", "buttons");
        }
    }

    /**
     * Uses the X-Parking-Web-Registration property as the target; if it is unset, the target is
     * null and onSuccess falls to the registerForm branch.
     */
    private MobileApp.TaskCallback createWebRegistrationCallback(final String category, boolean forSubscription) {
        MobileApp mobileApp = this.formManager;
        return createRegistrationCallback(MobileApp.getProperty("X-Parking-Web-Registration"), category, forSubscription);
    }

    /**
     * The list listener, renderer and hyperlink copy are added only on the first display, guarded
     * by isFormNotSetUp and markFormSetUp, so repeat visits do not stack listeners.
     */
    @Override
    protected void beforeSubscriptionSelectForm(com.codename1.l.r form) {
        showForm(form);
        final com.codename1.l.r form2 = form;

        com.codename1.l.d_2 infoButton = this.formManager.findButton("moreInfoButton", form2);
        boolean isFormNotSetUp = isFormNotSetUp(form);
        if (isFormNotSetUp) {
            final com.codename1.l.w accountTypes = this.formManager.findList("accountTypesList", form2);
            if (accountTypes != null) {
                accountTypes.a(new com.codename1.l.b.b_2() {
                    @Override
                    public void a(com.codename1.l.b.a_2 event) {
                        // Only a non-null selection from H() starts the register callback, which
                        // receives that item's id.
                        AccountTypeItem item = (AccountTypeItem) accountTypes.H();
                        if (item != null) {
                            ParkingController.this.applyCallback(PackageChanger.createRegisterCallback(form2, item.getId(), ParkingController.this));
                        }
                    }
                });
                accountTypes.a(new HistoryRowRenderer(this.formManager, this));
            }
            // The instanceof check keeps the button from being copied into a new HyperlinkLabel
            // twice.
            if (infoButton != null && !(infoButton instanceof HyperlinkLabel)) {
                ComponentCopier.copyContainer(infoButton, new HyperlinkLabel(), form2);
            }
            markFormSetUp(form);
        }
        com.codename1.l.k previousTargetForm = PackageChanger.getButtonsPanel(this.formManager, form);

        // Passes s() whether the panel from getButtonsPanel has a checked subscription; this runs
        // on every display.
        if (this.formManager.findButton("selectSubscriptionButton", form2) != null) {
            this.formManager.findButton("selectSubscriptionButton", form2).s(hasCheckedSubscription(previousTargetForm));
        }
        setLabelText(form, this.formManager.findTextArea("formTitle", form2), resolve("choosePackageTitle"));
        onFormShown(form);
        form2.J();
    }

    /**
     * Builds the async subscription-selection step: a loading display on the current form, a
     * selection build, then navigation chosen from the result.
     */
    public MobileApp.TaskCallback createRegistrationCallback(final String target, final String text, final boolean flag) {
        return new MobileApp.TaskCallback() {
            // Carries execute's result to onSuccess; it stays null if nothing was built.
            private String entry;

            @Override
            public void onStart(MobileApp.CancellableTask task, Object result) {
                ParkingController.this.applyFormLoading(ParkingController.this.formManager.getCurrentForm(), ParkingController.this.statusLabel);
            }

            @Override
            public void execute(MobileApp.CancellableTask task, Object result) throws Exception {
                // Only target "5" sets the builder's boolean argument; "6" and the other modes
                // pass false.
                boolean isFive = "5".equals(target);
                entry = SubscriptionFormBuilder.buildSubscriptionSelection(ParkingController.this, ParkingController.this.formManager, isFive, text, null, "registerSubscriptionSelectForm", "registerAccountTypeSelectForm", flag, true, null, false);
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask task, Object result) {
                ParkingController.this.stopLoading();
                if (entry != null) {
                    ParkingController.this.showForm2(entry);
                } else if ("5".equals(target) || "6".equals(target)) {
                    ParkingController.this.applyCallback(ParkingController.this.createStoreClassIdCallback(ParkingController.this.formManager.getCurrentForm(), (String) null));
                } else {
                    RegistrationFormHelper.setRegisterFormState(ParkingController.this.formManager, false, null, false, false, null, false);
                    ParkingController.this.showForm2("registerForm");
                }
            }

            @Override
            public void onError(MobileApp.CancellableTask task, Object result, Exception exception) {
                ParkingController.this.stopLoading();
                ParkingController.this.handleError(task, exception);
            }
        };
    }

    private void returnToRegisterForm() {
        // Differs from the success path in createRegistrationCallback only by passing true as the
        // first state flag.
        RegistrationFormHelper.setRegisterFormState(this.formManager, true, null, false, false, null, false);
        showForm2("registerForm");
    }

    /**
     * Back navigation inside registration. Mode "5" steps back according to auth token, stored
     * HSLs and card number; mode "6" returns to registerForm; other modes rebuild the selection
     * once an account type was chosen.
     */
    @Override
    protected boolean onRegisterBackCommand() {
        if ("5".equals(this.registerMode)) {
            com.codename1.l.r selForm = this.formManager.getForm("registerSubscriptionSelectForm");
            // Without an auth token, mode "5" returns to account-type selection.
            if (this.authToken == null) {
                showForm2("registerAccountTypeSelectForm");
            } else if (RegistrationFormHelper.hasStoredHsls(this.formManager, this.appConfig)) {
                String number = (String) selForm.e("cardNumber");
                // An empty or missing cardNumber leads back to the card-type chooser; otherwise to
                // card entry.
                if (number == null || number.length() <= 0) {
                    showForm2("registerClientCardTypeChooseForm");
                } else {
                    showForm2("registerClientCardEntryForm");
                }
            } else {
                returnToRegisterForm();
            }
        } else if ("6".equals(this.registerMode)) {
            returnToRegisterForm();
        } else if (((String) this.formManager.getForm("registerSubscriptionSelectForm").e("selAccountType")) == null) {
            if (RegistrationFormHelper.isWebRegistrationMode(this.registerMode)) {
                CarRegistrationFlow.showCarSelection(this, this.formManager);
            } else {
                resetRegisterFlow();
            }
        } else {
            applyCallback(createRegistrationCallback(this.registerMode, (String) null, false));
        }
        return true;
    }

    @Override
    protected boolean onCancelRegistrationCommand() {
        resetRegisterFlow();
        return true;
    }

    public void onSettingsPressed() {
        openSettingsForm();
    }

    /**
     * Shows the form, then in execute optionally stores the chosen package before applying the
     * default funding account to form.bf().
     */
    private MobileApp.TaskCallback createStoreClassIdCallback(final com.codename1.l.r form, final String classId) {
        return new MobileApp.TaskCallback() {
            @Override
            public void onStart(MobileApp.CancellableTask task, Object result) {
                ParkingController.this.showFormNow(form);
            }

            @Override
            public void execute(MobileApp.CancellableTask task, Object result) throws Exception {
                // A null classId skips the submission, the classIDStored flag and the
                // inRegisterFlow reset.
                if (classId != null) {
                    PackageChanger.submitPackageChoice(ParkingController.this, classId);
                    form.b("classIDStored", Boolean.TRUE);
                    try {
                        // A failed inRegisterFlow write is only logged, so the funding-account
                        // step still runs.
                        ParkingController.this.postProperty("inRegisterFlow", "0");
                    } catch (Exception e) {
                        ParkingController.logError("setInRegFlow", e);
                    }
                }
                // Always runs; an exception here reaches onError, which stops loading and hands
                // the task to handleError.
                FundingAccount fundingAccount = ParkingController.this.fetchDefaultFundingAccount();
                ParkingController.this.applyFundingAccount(fundingAccount, form.bf());
            }

            @Override
            public void onError(MobileApp.CancellableTask task, Object result, Exception exception) {
                ParkingController.this.stopLoading();
                ParkingController.this.handleError(task, exception);
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask task, Object result) {
                ParkingController.this.stopLoading();
            }
        };
    }

    @Override
    protected boolean onSettingsCommand() {
        this.showSplash = false;
        append2("settingsForm", "buttons");
        return true;
    }

    /**
     * Reloads extra locales for the language code already in use.
     */
    protected boolean onLanguageCommand() {
        loadExtraLocales(resolve("language_code"));
        return true;
    }

    /**
     * Sizes all four button styles from the image in the default style only; a button without one
     * is left unchanged.
     */
    private void scaleButtonIcons(com.codename1.l.d_2 button) {
        com.codename1.l.f.e defaultStyle = button.aL();
        com.codename1.l.t img = defaultStyle.d();
        if (img != null) {
            com.codename1.l.f.e[] styles = {button.aL(), button.aM(), button.aP(), button.aO()};
            // The first value is img.j() times 1.18, truncated: 40 gives 47. The other two use the
            // halved difference between img.k() and l().a() of the default style, floored at zero:
            // 50 and 30 give 10, while 30 and 50 give 0.
            for (int i = 0; i < styles.length; i++) {
                styles[i].a(1, (int) (((double) img.j()) * 1.18d));
                int gap = (img.k() - defaultStyle.l().a()) / 2;
                if (gap < 0) {
                    gap = 0;
                }
                styles[i].a(0, gap);
                styles[i].a(2, gap);
            }
        }
    }

    @Override
    protected void beforeTermsForm(com.codename1.l.r form) {
        showForm(form);
        this.formManager.findTextArea("formTitle", form).b(resolve("registerTermsConditionsText"));
        final com.codename1.l.d_2 termsButton = this.formManager.findButton("termsConditionsButton", form);
        // Icon scaling and the click listener are added once per form; the title text and
        // styleTermsButton run on every display.
        if (isFormNotSetUp(form)) {
            scaleButtonIcons(termsButton);
            termsButton.a(new com.codename1.l.b.b_2() {
                @Override
                public void a(com.codename1.l.b.a_2 event) {
                    com.codename1.l.r viewForm = ParkingController.this.formManager.getForm("viewTermsConditionsForm");
                    // When by() on the view form's content container returns 1, the terms are
                    // fetched through createTermsCallback; otherwise the view form opens directly.
                    if (ParkingController.this.formManager.findContainer("content", viewForm).by() == 1) {
                        ParkingController.this.applyCallback(ParkingController.this.createTermsCallback());
                    } else {
                        ParkingController.this.showForm2("viewTermsConditionsForm");
                    }
                }
            });
        }
        styleTermsButton(termsButton);
    }

    @Override
    protected void beforeRegisterForm(com.codename1.l.r form) {
        showForm(form);
    }

    @Override
    protected void beforeRegisterDoneForm(com.codename1.l.r form) {
        showForm(form);
        com.codename1.l.ai label = this.formManager.findTextArea("formTitle", form);
        // Both text areas are optional; a missing one is skipped.
        if (label != null) {
            label.b(resolve("registerDoneTitle"));
        }
        com.codename1.l.ai label2 = this.formManager.findTextArea("registerInfoText", form);
        if (label2 != null) {
            label2.b(resolve("registerDoneInfoText"));
        }
    }

}
