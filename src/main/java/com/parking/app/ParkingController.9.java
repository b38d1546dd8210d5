/*
 * Prepares the app's forms and runs the startup flow that leads to login or registration.
 * initForms opens the GPS connection, reads the stored phone number, PIN and auth token, and
 * attaches listeners to the settings, sessions, stop, verify and start forms. On first
 * initialization, when no phone number is passed in, it also registers the app and opens the beep
 * player, the link parser and the QR scanner. startAppFlow then uses the phone and PIN fields that
 * initForms filled: it handles a handoff offer, chooses registration or login, and resumes a saved
 * registration flow. Form state lives in formManager, and stored values are read through
 * recordStore together with storeRecords.
 */
package com.parking.app;

import com.codename1.l.h_2;
import com.app.payment.FormDefaults;
import com.app.payment.FormRenderer;
import com.app.payment.PhoneNumbers;
import com.app.payment.QueryBackoff;
import com.app.payment.RouteEntry;
import com.app.payment.SessionListModel;
import com.app.payment.SessionListRow;
import com.parking.app.payment.cars.CarModelCatalog;
import com.parking.app.payment.info.AppInfoDisplayer;
import com.parking.app.reminder.CalendarReminders;
import com.b.a.ticket.ActionDispatcher;
import com.b.a.ticket.RequestConfig;
import com.b.a.ticket.TokenResult;
import com.parking.app.widgets.PointerButton;
import com.parking.app.widgets.RowButton;
import com.parking.app.widgets.extras.PopupMenuInstaller;
import com.selvevia.car.CarRegistrationFlow;
import com.selvevia.car.CarSelectionListener;
import ee.brivono.framework.params.ParamsHandler;
import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.LinkParser;
import ee.brivono.framework.mobile.LocationListener2;
import ee.brivono.framework.mobile.MediaEngine;
import ee.brivono.framework.mobile.MediaPlayer2;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.StateListener;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.cache.SettingsStore;
import ee.brivono.framework.mobile.collections.Storage;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.LabeledTarget;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.data.ServicePartnerReader;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.handoff.Handoff;
import ee.brivono.framework.mobile.handoff.HandoffTarget;
import ee.brivono.framework.mobile.handoff.Offer;
import ee.brivono.framework.mobile.menu.ComponentCopier;
import ee.brivono.framework.mobile.menu.FormStylizer;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.model.NameFormatter;
import ee.brivono.framework.mobile.model.ParkingRecord;
import ee.brivono.framework.mobile.model.ResponseParser;
import ee.brivono.framework.mobile.net.Session;
import ee.brivono.framework.mobile.notify.TimerProvider;
import java.util.Timer;
import java.util.Vector;

/**
 * Main controller of the parking app: prepares the forms and runs the startup and registration flow.
 */
public class ParkingController extends ControllerBase.AbstractComponentHandler implements NameFormatter, MobileApp.FormListener,
        LocationListener2, Session, Resolver, HeaderSource, Availability, Gateway, SessionProvider, TimerProvider {

    static ParkingController instance;
    /**
     * Shared list passed with recordStore to every StringUtil record read, such as phoneNo,
     * rememberPIN, PIN and authToken.
     */
    static final Vector storeRecords = new Vector();
    private static int pollIntervalMs = 250;
    private static int maxRetries = 2;

    /**
     * Start form controls; the row name is the control name without its five-letter suffix.
     */
    private static final String[] controlNames;

    boolean busy2;

    private boolean busy3;

    /**
     * Passed to the getRegisterFlowState connection when startAppFlow resumes a saved registration
     * flow.
     */
    private Storage session;

    /**
     * handleRegisterFlow compares this with "5" and "6" and passes it to isWebRegistrationMode;
     * getRegistrationType returns it unchanged.
     */
    private String registrationType;

    /**
     * bindRowInput registers each row's pointer state listener here, keyed by the row's control.
     */
    private FormRenderer renderer;

    /**
     * Record source for the phone number, the remember-PIN flag, the PIN and the auth token.
     */
    MediaEngine recordStore;

    /**
     * Stays null when LinkParser is not available, or when creating or starting it throws.
     */
    private LinkParser linkParser;

    /**
     * Stays null when the QR connection cannot be opened.
     */
    private Task qrScanTask;

    /**
     * Restored from the stored record only on first initialization, and replaced by a pending
     * token in continueLogin. A stored PIN that starts with '*' is kept only while this is
     * non-null.
     */
    private String authToken;

    /**
     * Null unless end reminders are enabled when initForms runs.
     */
    CalendarReminders accountTable;

    private ResponseParser lastError;

    private ResponseParser previousError;

    private boolean suspended;

    private int retryCount;

    /**
     * Null when the GPS connection fails to open; the refresh scheduling in initForms needs it to
     * be non-null.
     */
    Task gpsBridge;

    /**
     * Player for the beep sound.
     */
    private MediaPlayer2 beepSound;

    private LabeledTarget primaryTarget;

    /**
     * When this is null, initForms hides the stop form's titleButton.
     */
    private LabeledTarget mapFieldC;

    Timer refreshTimer;

    private ScheduledTask appState;

    public String lastInput;

    /**
     * The form manager.
     */
    protected MobileApp formManager;

    public String deviceToken;

    /**
     * List model for the sessions list, created in initForms with the ongoing-only flag taken from
     * an app property.
     */
    protected SessionListModel sessionManager;
    public PollTask listener;

    int pendingCount = 0;

    private boolean loggedIn = false;

    /**
     * continueLogin sets this to false when no valid phone number is present.
     */
    private boolean showSplash = true;

    boolean resumed = false;

    /**
     * Handed to LinkParser.create as its command handler.
     */
    private ParamsHandler commandRouter;

    private boolean initialized;
    /**
     * The handoff target's isReady reports this value.
     */
    boolean closed;

    private boolean autoLogin;

    Vector pendingItems;

    private String lastSessionId;
    private QueryBackoff carRegistry;
    /**
     * Name of a pending map action. clearPendingCode consumes it only when handleMapAction accepts
     * it.
     */
    private String appName;

    /**
     * Task callback that shows the given form's content in its background step.
     */
    private class FormCallback implements MobileApp.TaskCallback {

        /**
         * Form whose content the background step shows.
         */
        private com.codename1.l.r form;

        FormCallback(com.codename1.l.r f) {
            form = f;
        }

        @Override
        public void doInBackground(MobileApp.CancellableTask task, Object argument) throws Exception {
            // Only the background step does any work. The start, error and success callbacks below
            // are empty, so a failure here produces no message from this callback.
            ParkingController.this.showFormContent(form);
        }

        @Override
        public void onStart(MobileApp.CancellableTask task, Object argument) {
            // do nothing
        }

        @Override
        public void onError(MobileApp.CancellableTask task, Object argument, Exception error) {
            // do nothing
        }

        @Override
        public void onSuccess(MobileApp.CancellableTask task, Object argument) {
            // do nothing
        }
    }

    /**
     * Sets up every form. A null phoneNo means first initialization: the phone number, token and
     * PIN are read from storage, and the app registration and the media, link and QR connections
     * are opened. Given values skip the token restore and those connections. pin falls back to the
     * stored PIN when null.
     */
    private void initForms(String phoneNo, String pin) {
        try {
            // The GPS connection is opened first because the refresh scheduling just below depends
            // on whether it succeeded.
            gpsBridge = ConnectionManager.openConnection("gps:");
        } catch (Exception e) {
            e.printStackTrace();
            gpsBridge = null;
        }

        deviceToken = ServicePartnerReader.getServicePartnerId(this);

        // A refresh is scheduled only when retries are enabled, GPS opened, and the OS property is
        // not "iOS".
        if (isRetryEnabled() && null != gpsBridge) {
            MobileApp manager = formManager;
            if (!"iOS".equals(MobileApp.getProperty("OS"))) {
                // readRecordOrThrow may throw. Any exception here skips the refresh silently and
                // setup continues.
                try {
                    String phone;
                    if (phoneNo == null) {
                        // No phone number given: read the stored one
                        phone = StringUtil.readRecordOrThrow(recordStore, storeRecords, "phoneNo");
                    } else {
                        phone = phoneNo;
                    }
                    boolean rememberPin = "1".equals(StringUtil.readRecord(recordStore, storeRecords, "rememberPIN"));
                    // A blank phone number or an unremembered PIN means no refresh. For example, a
                    // stored phone of "   " trims to length 0, so scheduleRefresh is not called.
                    if (phone != null && phone.trim().length() != 0 && rememberPin) {
                        scheduleRefresh(false, 3);
                    }
                } catch (Exception x) {
                }
            }
        }

        // Activate the softkeys
        com.codename1.l.t imgClear = formManager.loadResource("glyph_clear.png");
        com.codename1.l.t imgBackspace = formManager.loadResource("glyph_backspace.png");
        com.codename1.l.t imgShift = formManager.loadResource("glyph_shift.png");

        String okText = resolve("keyboardOK");
        String nextText = resolve("next");
        formManager.setSoftkeys(okText, nextText, imgClear, imgBackspace, imgShift);
        com.codename1.l.aj.l("commandT9");
        com.codename1.l.aj.k("commandClear");
        formManager.syncPureTouch();
        MobileApp.MenuForm.setShowIcons(true);

        formManager.getForm("messageBox");
        com.codename1.l.r tmpForm = formManager.getForm("settingsForm");
        com.codename1.l.aj phoneNoF = formManager.findSpinner("phoneNoField", tmpForm);
        phoneNoF.d(resolve("settingsPhoneNoHint"));
        phoneNoF.m("123");
        phoneNoF.b(3);
        FormDefaults.applyDefaultsAt(formManager, phoneNoF, 3);
        com.codename1.l.aj pinF = formManager.findSpinner("pinField", tmpForm);
        pinF.m("123");
        FormDefaults.applyDefaultsAt(formManager, pinF, 4);
        tmpForm = formManager.getForm("fundsForm1");
        tmpForm = formManager.getForm("fundsForm2");

        // This lookup uses fundsForm2, because the fundsForm1 reference is overwritten before it
        // is used.
        com.codename1.l.aj topupCodeField = formManager.findSpinner("topupCodeField", tmpForm);
        FormDefaults.applyDefaults(formManager, topupCodeField);

        // form sessionsForm
        com.codename1.l.r sessionsFormTmp = formManager.getForm("sessionsForm");
        final com.codename1.l.w sessionsListTmp = formManager.findLabel("sessionsList", sessionsFormTmp);
        // The same flag later decides the mode of the calendar reminders.
        boolean ongoingOnly = "1".equals(MobileApp.getProperty("X-Parking-Separate-EVC-Form"));
        sessionManager = new SessionListModel(formManager, this, sessionsListTmp, ongoingOnly);
        sessionsListTmp.a(sessionManager);
        sessionsListTmp.a(new SessionListRow(formManager, this));
        sessionsListTmp.a(new com.codename1.l.b.b_2() {
            @Override
            public void a(com.codename1.l.b.a_2 e) {
                RouteEntry record = (RouteEntry) sessionsListTmp.H();
                // A null record is ignored, so selecting nothing opens no session details.
                if (record != null) // sanity check
                {
                    ParkingController.this.showSessionDetails(record.getSessionId());
                }
            }
        });

        // form stopForm
        tmpForm = formManager.getForm("stopForm");

        if (mapFieldC == null) {
            com.codename1.l.d_2 tmp = formManager.findRadio("titleButton", tmpForm);
            hideComponent(tmp);
        }

        // Both countdown labels are null-checked, so a stop form without them still initializes.
        com.codename1.l.v tmpT = formManager.findTable("stopCountdownLabel", tmpForm);
        if (tmpT!=null) tmpT.A(false);
        tmpT = formManager.findTable("stopCountdownHeaderLabel", tmpForm);
        if (tmpT!=null) tmpT.A(false);

        // form verifyForm
        tmpForm = formManager.getForm("verifyForm");
        final com.codename1.l.aj startZoneFieldTmp = formManager.findSpinner("startZoneField", tmpForm);
        if (startZoneFieldTmp != null) {
            // clear the field when focus moved to one of the upper buttons, otherwise validate the zone
            startZoneFieldTmp.a(new com.codename1.l.b.b_2() {
                @Override
                public void a(com.codename1.l.b.a_2 e) {
                    // The form is fetched again inside the listener because tmpForm is reassigned
                    // later and is not final. A null manager or a null form turns the event into a
                    // no-op.
                    if (formManager != null) {
                        com.codename1.l.r tmpForm1 = formManager.getForm("verifyForm");
                        if (tmpForm1 != null) {
                            com.codename1.l.j formFocusedComponent = tmpForm1.cw();
                            if (formFocusedComponent != null) {
                                String name = formFocusedComponent.bf();
                                if ("upperCarModelButton".equals(name) || "upperLicensePlateButton".equals(name) || "upperBackButton".equals(name)) {
                                    startZoneFieldTmp.b("");
                                    return;
                                }
                            }

                            // Reached only when focus is not on one of the three upper buttons, so
                            // leaving the field toward them clears it without validating.
                            ParkingController.this.validateZoneField(false);
                        }
                    }
                }
            });
            // The hint style name is the value from ae() with "Hint" appended.
            FormStylizer.setHintUI(startZoneFieldTmp, startZoneFieldTmp.ae()+"Hint");
        }

        // form startForm
        tmpForm = formManager.getForm("startForm");

        hideComponent(
                formManager.findComponent("locationNumberRow", (com.codename1.l.k) tmpForm));

        // set action listeners for fields & local variables
        final com.codename1.l.t pointerRightImage = formManager.loadResource("enterArrow.png");
        final com.codename1.l.t pointerDownImage = formManager.loadResource("enterArrowPressed.png");
        String commonRowName;
        int length = controlNames.length;

        // For each start-form control, this hides its row, binds an action that fits its suffix,
        // and wires the row's label and pointer buttons. For example, "carSelectCombo" has 14
        // characters, and removing 5 gives "carSelect", so the loop uses carSelectRow,
        // carSelectPointer and carSelectLabel. A name shorter than five characters would make
        // substring throw.
        for (int i = 0; i < length; i++) {
        	com.codename1.l.j field;
            final String controlName = controlNames[i];
            commonRowName = controlName.substring(0, controlName.length() - 5);//5 = "Field".length();

            // Every row starts hidden; the car combo's last entry later shows carRow again.
            hideComponent(formManager.findComponent(commonRowName + "Row", (com.codename1.l.k) tmpForm));
            final com.codename1.l.d_2 pointerButton = formManager.findRadio(commonRowName+ "Pointer", tmpForm);
            // field stays null for a name that ends in neither "Field" nor "Combo", and that null
            // is what bindRowInput receives.
            field = null;

            if (controlName.endsWith("Field")) {
                final com.codename1.l.aj f = formManager.findSpinner(controlName, tmpForm);
                field = f;
                // Text fields always delegate to handleFieldAction, using startForm looked up at
                // event time.
                UiUtils.bindListener(f, new com.codename1.l.b.b_2() {
                    @Override
                    public void a(com.codename1.l.b.a_2 e) {
                        final com.codename1.l.r formTmp = formManager.getForm("startForm");
                        handleFieldAction(controlName, formTmp);
                    }
                });
            } else if (controlName.endsWith("Combo")) {
                final h_2 f = formManager.findCombo(controlName, tmpForm);

                field = f;
                {
                    UiUtils.setActionListener(f, new com.codename1.l.b.b_2() {
                        @Override
                        public void a(com.codename1.l.b.a_2 e) {
                            final com.codename1.l.r formTmp = formManager.getForm("startForm");
                            if ("carSelectCombo".equals(controlName)) {
                                // the last entry of the car combo asks for a car number to be typed in
                                final h_2 combo = formManager.findCombo("carSelectCombo", formTmp);
                                if (combo.G() == combo.I().a() - 1) {
                                    // The branch clears the car number, shows carRow, empties the
                                    // label, and lays the form out before activating the field.
                                    // The return means handleFieldAction is not called for this
                                    // choice.
                                    final com.codename1.l.aj field = formManager.findSpinner("carField", formTmp);
                                    field.b(""); // clear the car number field

                                    // show car number field
                                    showComponent(formManager.findComponent("carRow", (com.codename1.l.k) formTmp));

                                    formManager.findTable("carSelectLabel", formTmp).b("");
                                    // resize and move black pointer button
                                    if (isAlternateStyle()) layoutPointerButton(formTmp);

                                    // remove prompt and reposition other elements
                                    repositionRows(formTmp);

                                    formTmp.J(); // reposition other elements

                                    // activate car number field
                                    ParkingController.activateField(field);
                                    return;
                                }
                                // Any other entry hides carRow and restores the label, but only
                                // when isNotReplaced reports true for carRow. The code then falls
                                // through to the else branch below, so handleFieldAction also runs
                                // for the car combo.
                                if (formManager.isNotReplaced(formManager.findComponent("carRow", (com.codename1.l.k) formTmp))) {

                                    // hide the car number row
                                    hideComponent(formManager.findComponent("carRow", (com.codename1.l.k) formTmp));

                                    // change car number label field
                                    formManager.findTable("carSelectLabel", formTmp).b(resolve("startCarLabel"));

                                    // resize and move black pointer button
                                    if (isAlternateStyle()) layoutPointerButton(formTmp);

                                    // remove prompt and reposition other elements
                                    repositionRows(formTmp);
                                    formTmp.J(); // reposition other elements

                                }
                            }
                            // The location combo never reaches handleFieldAction. It opens the
                            // location info form only while the location is unchanged.
                            if ("locationCombo".equals(controlName)) {
                                // show the location info form unless the location was already changed
                                if (!isLocationChanged()) {
                                    showLocationInfo();
                                }
                            } else {
                                handleFieldAction(controlName, formTmp);
                            }
                        }
                    });
                }
            }//else if end
            final com.codename1.l.j target = field;
            // add number/one label action: focus traversal
            String tableId = commonRowName + "Label";

            // The row's label button is found by the row name plus "Label", for example
            // carSelectLabel, and is wired together with the row's pointer button.
            com.codename1.l.d_2 b = formManager.findRadio(tableId, tmpForm);
            bindRowInput(b, target, pointerButton, pointerDownImage, pointerRightImage, "startForm");
        }

        // updatePointerIcon accepts null, so a start form without this pointer is tolerated.
        updatePointerIcon(formManager.findRadio( "locationInfoPointer", tmpForm));

        // changes to car field
        com.codename1.l.aj tmpField = formManager.findSpinner("carField", tmpForm);
        tmpField.d(resolve("hintRequired"));
        FormDefaults.applyDefaultsAt(formManager, tmpField, 1);
        // changes to accesscode field
        tmpField = formManager.findSpinner("accessCodeField", tmpForm);
        tmpField.m("123");
        FormDefaults.applyDefaultsAt(formManager, tmpField, 6);

        tmpField = formManager.findSpinner("spaceField", tmpForm);
        tmpField.d(resolve("hintRequired"));
        FormDefaults.applyDefaults(formManager, tmpField);

        tmpField = formManager.findSpinner("idField", tmpForm);
        tmpField.d(resolve("hintRequired"));
        tmpField.m("123");
        tmpField.b(2);
        FormDefaults.applyDefaultsAt(formManager, tmpField, 6);

        // form stopForm
        tmpForm = formManager.getForm("stopForm");

        // Any exception in this block skips the rest of it without a message. For example, a throw
        // from readRecordOrThrow leaves both the phone field and the PIN field unset.
        try {
            final com.codename1.l.r settingsFormRef = formManager.getForm("settingsForm");
            String phoneText;
            boolean modified = false;
            if (phoneNo == null) {
                // No phone number given: read the stored one
                phoneText = StringUtil.readRecordOrThrow(recordStore, storeRecords, "phoneNo");
                // If there is no phone number, use the default prefix.
                if (phoneText == null || phoneText.length() == 0) {
                    // With no stored number the default prefix is shown, and modified records that
                    // it was defaulted, which matters for the remember-PIN default below. For
                    // example, a stored "" becomes the prefix, and modified becomes true.
                    phoneText = resolve("defaultPhoneNumberPrefix");
                    modified = true;
                }
            } else {
                phoneText = phoneNo;
            }

            // The token is restored only on first initialization. A non-empty record becomes the
            // token, while an empty or missing record sets it to null.
            if (phoneNo == null) {
                // Restore the stored auth token.
                String token = StringUtil.readRecord(recordStore, storeRecords, "authToken");
                if (token != null && token.length() > 0) {
                    this.authToken = token;
                } else {
                    this.authToken = null;
                }
            }
            final String phoneValue = phoneText;
            // The phone value is copied into a final local so the Runnable can use it, and the
            // write happens on the form thread.
            runOnFormThread(new Runnable() {
                @Override
                public void run() {
                    PhoneNumbers.bindPhoneWithCursor("phoneNoField", settingsFormRef, formManager, phoneValue, true, ParkingController.this);
                }
            });

            boolean rememberPin = "1".equals(StringUtil.readRecord(recordStore, storeRecords, "rememberPIN"));
            String pinText;
            if (pin == null) {
                pinText = StringUtil.readRecord(recordStore, storeRecords, "PIN");
            } else {
                pinText = pin;
            }

            // The PIN is kept only when the stored flag is "1". For example, a PIN of "*abc" with
            // no auth token becomes "".
            if (!rememberPin) {
                pinText = "";
            } else if (pinText.length() > 0 && pinText.charAt(0) == '*' && authToken == null) {
                // Leading asterisk only works when we have an auth token.
                pinText = "";
            }

            // This default can only tick the checkbox. pinText was already chosen from the stored
            // flag above, so no PIN is restored by it.
            if (modified || phoneText == null || phoneText.length() == 0) {
                // Without a stored phone number the checkbox may default to checked.
                if ("1".equals(MobileApp.getProperty("X-Parking-Remember-PIN-Default"))) {
                    rememberPin = true;
                }
            }

            // The checkbox is optional on the settings form, so a missing one is skipped.
            com.codename1.l.g_2 checkBox = formManager.findStaticLabel("rememberCheckbox", settingsFormRef);
            if (checkBox != null) {
                checkBox.d(rememberPin);
            }

            final String pinValue = pinText;
            // The PIN is written on the form thread, like the phone number above.
            runOnFormThread(new Runnable() {
                @Override
                public void run() {
                    formManager.findSpinner("pinField", settingsFormRef).b(pinValue);
                }
            });
        } catch (Exception allGreatBecauseNotReqInThisModel) {
        }

        // Reminders exist only while end reminders are enabled; otherwise the reference is
        // cleared.
        if (isEndReminderEnabled()) {
            accountTable = new CalendarReminders(this,ongoingOnly);
        } else {
            accountTable = null;
        }

        // Registration happens only on first initialization. A failure shows the error text in a
        // message but does not stop the rest of setup.
        if (phoneNo == null) {
            try {
                // Register application: Associate installation identifier with URL.
                formManager.registerApplication(
                        MobileApp.getProperty("X-Parking-App-ID"),
                        "exampleapp://" + MobileApp.getProperty("X-Parking-System-ID"));
            } catch (Throwable error) {
                showFormNow(resolve("errorInitAppRegister")+error.getMessage(), false);
            }
        }

        com.codename1.l.r tmpForm1 = formManager.getForm("verifyForm");
        final com.codename1.l.aj verifyFormZoneField = formManager.findSpinner("startZoneField", tmpForm1);
        // A zone field with the numeric-zone property set to "1" gets the plain defaults;
        // otherwise it gets the defaults at index 1.
        if (verifyFormZoneField!=null) {
            if ("1".equals(MobileApp.getProperty("X-Parking-Numeric-Zone-Code"))) FormDefaults.applyDefaults(formManager, verifyFormZoneField);
            else                        FormDefaults.applyDefaultsAt(formManager, verifyFormZoneField, 1);
        }

        // These connections open only on first initialization, and each one is left null when
        // opening it fails.
        if (phoneNo == null) {
            try {
                beepSound = (MediaPlayer2) ConnectionManager.openConnection("now-play:/data/beep.wav?volume=75");
            } catch (Exception e) {
                beepSound = null;
            }
                // A RuntimeException leaves the parser null without a message, while any other
                // Exception also shows its text. The ecosystem ID falls back to the system ID when
                // it is not set.
                if (!LinkParser.isAvailable()) {
                    linkParser = null;
                } else {
                    try {
                        ParamsHandler tmp = commandRouter;
                        MobileApp manager = formManager;
                        linkParser = LinkParser.create(tmp,
                                MobileApp.getPropertyOrDefault("X-Parking-Ecosystem-ID", MobileApp.getProperty("X-Parking-System-ID")));
                        linkParser.start();
                    } catch (RuntimeException e) {
                        linkParser = null;
                    } catch (Exception e) {
                        linkParser = null;
                        showFormNow(e.toString(),false);
                    }
                }

            try {
                qrScanTask = ConnectionManager.openConnection("now-cam:qr?version=2");
            } catch (Exception e) {
                qrScanTask = null;
            }
            // The popup menu is installed only for one specific menu style value.
            if ("FASTNEDPopupMenu".equals(MobileApp.getProperty("X-Parking-Menu-Style"))) {
                PopupMenuInstaller.install(formManager);
            }
        }
    }
    
    /**
     * Does nothing for a null button, so callers can pass lookup results unchecked.
     */
    private void updatePointerIcon(com.codename1.l.d_2 button) {
        if (button != null) {
            button.i(button.bx().j());
        }
    }
    
    /**
     * Reads a style constant whose default is "0"; only the value "1" selects the alternate
     * layout.
     */
    private boolean isAlternateStyle() {
        String rectangle = com.codename1.l.f.g.a().b("LusoParkStyle", "0");
        return rectangle!= null && "1".equals(rectangle);
    }

    /**
     * Delegates to PhoneNumbers.validatePhone with this controller, whatever field is passed in.
     */
    private TokenResult validatePhoneField(com.codename1.l.aj carField) {
        return PhoneNumbers.validatePhone(carField,this);
    }
    /**
     * A running record gets no suffix, and a stopped one gets ", " followed by the resolved
     * "stopped" text.
     */
    public String stoppedSuffix(ParkingRecord tmp){
        if(tmp.isRunning()){
			return "";
		}else{
			return ", "+resolve("sessionsListStopped");		
		}
    }

    /**
     * For example, " 1234 " trims to four characters and is rejected, while "12345" is accepted.
     */
    private boolean isValidPhone(String phone) {
        return phone != null && phone.trim().length() >= 5;
    }
    
    /**
     * Builds a RowButton and a PointerButton from the found row and pointer buttons and puts the
     * listeners on these copies. A shared state listener switches the pointer icon, and pressing
     * either copy activates the field or opens the combo. The listener is also registered with the
     * renderer under the control.
     */
    public void bindRowInput(com.codename1.l.d_2 rowButton, final com.codename1.l.j controlField,  com.codename1.l.d_2 pointer,
    		com.codename1.l.t pointerDownImage, com.codename1.l.t pointerRightImage, final String formName) {
	
		com.codename1.l.r  form = formManager.getForm(formName);
		final RowButton cm = new RowButton();
		final PointerButton dm = new PointerButton();
		ComponentCopier.copyContainer(rowButton, cm, form);
		ComponentCopier.copyContainer(pointer, dm,form);
		final com.codename1.l.t imageOff = pointerRightImage;
		final com.codename1.l.t imageOn = pointerDownImage;
		// Only text fields get the row hint style; combos skip it.
		final boolean isField = controlField instanceof com.codename1.l.aj;
		if (isField){
			FormStylizer.setHintUI((com.codename1.l.aj)controlField,  "enterRowInputTextHint");
		}	
		//update the pointer after creating it
		updatePointerIcon(dm);
		com.codename1.l.d_2[] list = new com.codename1.l.d_2[]{cm, dm};
		if (isField && "enterRowInput".equals(controlField.ae())) {
			((com.codename1.l.aj) controlField).z(4);
		}
		// show the pressed pointer while a row button is pressed or the field is being edited
		StateListener myListener = new StateListener() {
			@Override
			public void onStateChanged() {
				boolean enabled = cm.m() == 1 || dm.m() == 1;
				boolean doEditing = enabled || controlField.aM() == controlField.aL() || controlField.aO() == controlField.aL();
				com.codename1.l.t newIcon = doEditing ? imageOn : imageOff;
				// The icon is replaced only when it differs from the current one.
				if (newIcon != dm.bx()) {
					dm.e(newIcon);
				}
			}
		};
		cm.addStateListener(myListener);
		dm.addStateListener(myListener);
		//set action listeners of the row elements:
		for (int i = 0; i < list.length; i++) {
			// Both copies get the same action, so pressing the label or the pointer behaves the
			// same. The control is checked at event time, and a control that is neither type does
			// nothing.
			list[i].a(new com.codename1.l.b.b_2() {
				@Override
				public void a(com.codename1.l.b.a_2 e) {
					final com.codename1.l.r formTmp = formManager.getForm(formName);
					if (controlField instanceof com.codename1.l.aj) {
						ParkingController.activateField((com.codename1.l.aj) controlField);
					}else if (controlField instanceof h_2) {
						openCombo((h_2)controlField, formTmp,false);						
					}
				}
			});
		}// end for
		// The renderer receives the same listener, keyed by the control, alongside the button
		// listeners.
		renderer.registerAction(controlField, myListener);
	}
    
    /**
     * Opens the register form only when a current form exists and is not already registerForm.
     * When xac is true, the register form state is reset first.
     */
    private void showRegisterForm(boolean xac) {
        if (formManager != null) {
            com.codename1.l.r currentForm = formManager.getCurrentForm();
            if (currentForm != null && !"registerForm".equals(currentForm.bf())) {
                if (xac) RegistrationFormHelper.setRegisterFormState(formManager, true, null, false,
                        false, null, false);
                openForm("registerForm");
            }
        }
    }

    /**
     * Runs the startup flow without a pending action.
     */
    public void checkStartup() {
        startAppFlow((ActionDispatcher) null);
    }

    /**
     * A handoff offer ends the flow at once. Otherwise a valid phone number leads to login and a
     * missing one to registration, or to skipping registration when a property says so. A saved
     * registration flow is resumed before continueLogin runs.
     */
    public void startAppFlow(ActionDispatcher dispatcher){
        // Query the application handoff for obtaining a possible initial direction.
        Offer offer = Handoff.register(new HandoffTarget() {
            @Override
            public boolean isReady() {
                return ParkingController.this.closed;
            }

            @Override
            public void deliver(Offer received) {
                ParkingController.this.runOnFormThread(new Runnable() {
                    @Override
                    public void run() {
                        AppInfoDisplayer.showAppInfo(ParkingController.this, received, false);
                    }
                });
            }
        });
        if (offer != null) {
            AppInfoDisplayer.showAppInfo(this, offer, true);
            return;
        }

        com.codename1.l.r settingsFormRef = formManager.getForm("settingsForm");
        // The whole choice between login and registration rests on the phone field passing
        // isValidPhone.
        final boolean formMgrReady = isValidPhone(formManager.findSpinner("phoneNoField", settingsFormRef).v());

        if (formMgrReady) { // phone number set: hide the registration entries
            final com.codename1.l.r splashScreenFormRef = formManager.getForm("splashScreen");
            com.codename1.l.d_2 splashScreenRegisterButton = formManager.findRadio("splashRegisterButton", splashScreenFormRef);
            hideComponent(splashScreenRegisterButton);

            // create invisible button
            com.codename1.l.d_2 splashScreenLoginButton = formManager.findRadio("splashLoginButton", splashScreenFormRef);
            if (splashScreenLoginButton != null && "halfDarkButton".equals(splashScreenLoginButton.ae())) {
                // The original style and text are saved only once, guarded by originalUIID, so a
                // repeated call does not overwrite the saved text with the "" set below.
                if ((String)splashScreenLoginButton.e("originalUIID") == null) {
                    splashScreenLoginButton.b("originalUIID", splashScreenLoginButton.ae());
                    splashScreenLoginButton.b("originalText", splashScreenLoginButton.bw());
                    splashScreenLoginButton.b("");
                    splashScreenLoginButton.s(false);
                    splashScreenLoginButton.a_("invisibleHalfButton");
                }
            } else {
                hideComponent(splashScreenLoginButton);
            }
            hideComponent(formManager.findList("introTextArea", splashScreenFormRef));

            // a PIN that is not to be remembered is cleared from the form
            com.codename1.l.g_2 checkBox = formManager.findStaticLabel("rememberCheckbox", settingsFormRef);
            // An unticked remember checkbox clears the PIN, so login below needs the user to enter
            // it.
            if (checkBox != null && !checkBox.G()) {
                formManager.findSpinner("pinField", settingsFormRef).b("");
            }
        } else { // account information required
            // With registration disabled by property, skipRegistration takes over and the rest of
            // the flow is skipped.
            if ("1".equals(MobileApp.getProperty("X-Parking-No-Registration"))) {
                skipRegistration();
                return;
            }
            prepareAccessCode();
            enableAccessButton(true);
        }

        // A setting of "1" means a registration flow was left unfinished and is resumed here.
        boolean inRegisterFlow = "1".equals(readSetting("inRegisterFlow"));
        if (inRegisterFlow) {
            SettingsStore privateInfo = null;
            try {
                privateInfo = (SettingsStore) ConnectionManager.openConnection("now-ui:getRegisterFlowState").execute(session);
            } catch (Exception x) {
                // A failure is only logged; privateInfo stays null and the flow continues to
                // continueLogin.
                logError("getRegisterFlowState", x);
            }
            if (privateInfo != null) {
                // In web registration mode the car models load through a callback, which calls
                // continueLogin only if the flow was not handled. The return below prevents a
                // second continueLogin.
                if (RegistrationFormHelper.isWebRegistrationMode(registrationType)) {
                    final SettingsStore flowState = privateInfo;
                    CarRegistrationFlow.runWithCarModels(this, formManager, new CarSelectionListener() {
                        @Override
                        public void onCarSelected(CarModelCatalog catalog) {
                            if (!handleRegisterFlow(flowState, catalog)) {
                                continueLogin(formMgrReady, settingsFormRef, dispatcher);
                            }
                        }
                    });
                    return;
                } else if (handleRegisterFlow(privateInfo, null)) {
                    return;
                }
            }
        }

        continueLogin(formMgrReady, settingsFormRef, dispatcher);
    }

    /**
     * Returns true when the saved submit was handled, after clearing the flag and opening or
     * running the step named by formName. An exception is logged and returns false, so the caller
     * goes on to log in.
     */
    private boolean handleRegisterFlow(SettingsStore privateInfo, CarModelCatalog catalog) {
        try {
            if (RegistrationFormHelper.handleRegisterFormSubmit(formManager, this, privateInfo, catalog)) {
                // The flag is cleared before dispatching, so a later startup does not resume the
                // same flow.
                storeSetting("inRegisterFlow", "0");
                String formName = privateInfo.get("formName");
                if ("registerSubscriptionSelectForm".equals(formName)) {
                    com.codename1.l.r subscriptionSelForm = formManager.getForm("registerSubscriptionSelectForm");
                    String cardNumber;
                    // cardNumber is assigned inside the condition and read only when the type is
                    // "5". For example, type "5" with a stored card number "1234" gives true,
                    // while any other type gives false.
                    boolean isIdSupplied = "5".equals(registrationType) && (cardNumber = (String) subscriptionSelForm.e("cardNumber")) != null && cardNumber.length() > 0;
                    // send completion directly
                    runOnFormThread(createSubscriptionTask((String) subscriptionSelForm.e("selAccountType"), isIdSupplied));
                } else if ("registerClientCardEntryForm".equals(formName) || "registerClientCardTypeChooseForm".equals(formName)) {
                    openForm(formName);
                } else if ("registerAccountTypeSelectForm".equals(formName)) {
                    // send completion directly
                    runOnFormThread(createSubscriptionTask((String) null, false));
                } else if (RegistrationFormHelper.isWebRegistrationMode(registrationType) && CarRegistrationFlow.handleCarForm(this, formManager, formName)) {
                    // Handled by the car registration flow.
                } else {
                    // Types "5" and "6" run the registration callback; every other type shows the
                    // register form.
                    if ("5".equals(registrationType) || "6".equals(registrationType)) {
                  runOnFormThread(createRegistrationCallback());
                    } else formManager.showForm("registerForm");
                }
                return true;
            }

        } catch (Exception e) {
            logError("getRegisterFlowState", e);
        }
        return false;
    }

    /**
     * A pending auth token replaces the stored one. Login starts when a token exists, or when the
     * checkbox is absent or ticked and the PIN is not blank. For example, with no token, a ticked
     * box and a PIN of "  ", login does not start and the pending map action or the settings form
     * follows.
     */
    private void continueLogin(boolean formMgrReady, com.codename1.l.r settingsFormRef, ActionDispatcher dispatcher) {
        if (formMgrReady) {
            com.codename1.l.aj pinField = formManager.findSpinner("pinField", formManager.getForm("settingsForm"));
            final String token = MobileApp.getPendingAuthToken();
            if (token != null) {
                this.authToken = token;
            }
            com.codename1.l.g_2 checkBox = formManager.findStaticLabel("rememberCheckbox", settingsFormRef);
            if (token != null || ((checkBox == null || checkBox.G()) && pinField.v().trim().length() > 0)) {
                // The final flag is set only when a pending token was found, and the dispatcher is
                // passed on with the config.
                RequestConfig config = new RequestConfig(false, false, false, false, 0, false, token != null);
                config.setDispatcher(dispatcher);
                runOnFormThread(createLoginTask(config));
                return;
            }
            if (clearPendingCode()) {
                return;
            }
            formManager.showForm("settingsForm");
        } else {
            // Without a phone number a pending map action may still run, and the splash flag is
            // cleared.
            clearPendingCode();
            showSplash = false;
        }
    }
    
    public String getRegistrationType() {
        return registrationType;
    }
    
    /**
     * Returns true only when handleMapAction accepts the pending name. A rejected name is kept for
     * a later call.
     */
    private boolean clearPendingCode() {
        if (appName != null && handleMapAction(appName)) {
            appName = null;
            return true;
        }
        return false;
    }
}
