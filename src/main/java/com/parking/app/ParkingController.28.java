/*
 * Drives the settings side of a parking app: it builds the admin options list and reacts to picks
 * from it, loads the parking history report, saves a new contact email, and runs the citation,
 * Bluetooth, support, help and alias screens. Slow work runs through MobileApp.TaskCallback
 * objects passed to startTask. Their background step calls a service or loader, and the form
 * changes are posted through runOnFormThread. Success and error paths both call stopLoading, and
 * errors go to handleError. Controller fields such as account, registrationType, accountState,
 * appConfig, historyHidden and loginRequired decide which options and components appear. Listener
 * wiring is guarded by isFormNotSetUp so it runs once per form, while content and visibility are
 * rebuilt on every setup call.
 */
package com.parking.app;

import com.codename1.l.h_2;
import ee.brivono.framework.mobile.model.ParkingRecord;
import com.app.payment.FormRenderer;
import com.parking.app.forms.OptionItem;
import com.parking.app.forms.OptionRenderer;
import com.app.payment.TypedRow;
import com.parking.app.forms.feedback.FeedbackForm;
import com.b.a.c.rows.HistoryRowFactory;
import com.b.a.c.rows.RowIndexMap;
import com.parking.app.forms.subscription.PackageChange;
import com.parking.app.reminder.CalendarReminders;
import com.parking.app.reminder.ReminderOption;
import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.ItemList;
import ee.brivono.framework.mobile.data.LabeledTarget;
import ee.brivono.framework.mobile.MediaEngine;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.ResourceCallback;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.net.Session;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.collections.Storage;
import ee.brivono.framework.mobile.common.Credentials;
import ee.brivono.framework.mobile.common.GeometryListener;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.model.Account2;
import ee.brivono.framework.mobile.model.NameFormatter;
import ee.brivono.framework.mobile.model.OperationData;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.model.ResponseParser;
import ee.brivono.framework.mobile.remote.Receiver;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.LinkParser;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.notify.TimerProvider;
import ee.brivono.framework.mobile.ui.ListModels;
import ee.brivono.framework.mobile.menu.TextFieldHints;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * Overrides the protected form hooks of ControllerBase.AbstractComponentHandler. Every overridden
 * hook in this class returns true on all paths, whatever work it starts.
 */
public class ParkingController extends ControllerBase.AbstractComponentHandler implements NameFormatter, MobileApp.FormListener, Session,
        Resolver, HeaderSource, Availability, Gateway, SessionProvider, TimerProvider, Receiver {

    static ParkingController instance;
    /**
     * A static Vector shared by every controller instance. setupAdminForm passes it, with
     * navigator, to StringUtil.readRecord when reading the "rememberPIN" record.
     */
    static final Vector sessionStore = new Vector<>();
    private static int pollIntervalMs = 250;
    private static int maxRetries = 2;
    private Hashtable appConfig2;
    /**
     * Compared only with string codes. "6" adds the change-package option, and both "6" and "7"
     * send contact editing to the account page instead of contactInfoForm.
     */
    private String registrationType;
    int pendingCount = 0;
    /**
     * Read for the helpdesk numbers only when the helpdesk-in-settings property is "1". A null
     * value skips that option.
     */
    private MapStore appConfig;
    private FormRenderer accountBuilder;

    Vector items2;
    /**
     * Passed to StringUtil.readRecord with sessionStore when the remembered PIN flag is read.
     */
    MediaEngine navigator;
    private boolean busy7 = false;
    boolean busy2;
    /**
     * Must be set through setAccount before setupAdminForm runs, because that method reads
     * accountType, editable and contactEmail with no null check.
     */
    public Account2 account = null;
    private ResponseParser lastError;
    private String authToken;

    private int retryCount;
    public ParkingRecord currentOperation = null;
    /**
     * Supplies the extended-history flag that picks the report type, and the private data placed
     * in front of every storeWalletData payload.
     */
    ParkingConfig accountState;
    private Storage session;
    /**
     * Replaced with the account's parkingSession each time setAccount runs.
     */
    ParkingSession currentParking = null;
    private boolean busy3;
    /**
     * Maps the calendar reminder minutes to a ReminderOption for the admin list and opens the
     * reminder picker when option 5 is chosen.
     */
    CalendarReminders accountTable;

    private boolean customOperationsEnabled;
    private ScheduledTask appState;
    private LabeledTarget carPicker;
    private Vector pendingItems;

    private final Object lock = new Object();
    private boolean busy;
    /**
     * When true, setupAdminForm leaves out the "My history" option.
     */
    private boolean historyHidden;
    /**
     * Together with LoginState.isManaged, decides whether the change-PIN option, the
     * advanced-settings option and the log-out button are shown.
     */
    public boolean loginRequired;
    public String title;
    private LinkParser accountSession2;
    private Vector carList;
    /**
     * Passed to showLabel in the onStart step of the history and contact-email tasks.
     */
    com.codename1.l.v statusLabel;
    com.codename1.l.v statusLabel2;
    Timer refreshTimer;
    private ResponseParser currentPage;
    /**
     * Every form, list, field, combo and container in this class is looked up through this object
     * by its string name.
     */
    protected MobileApp formManager;

    /**
     * A task callback whose only work is calling showFormContent for the stored form during the
     * background step. Its start, error and success hooks are empty.
     */
    private class FormCallback implements MobileApp.TaskCallback {
        private com.codename1.l.r form;

        FormCallback(com.codename1.l.r form) {
            this.form = form;
        }

        @Override
        public void onStart(MobileApp.CancellableTask task, Object param) {
        }

        @Override
        public void doInBackground(MobileApp.CancellableTask task, Object param) throws Exception {
            ParkingController.this.showFormContent(form);
        }

        @Override
        public void onError(MobileApp.CancellableTask task, Object param, Exception err) {
        }

        @Override
        public void onSuccess(MobileApp.CancellableTask task, Object param) {
        }
    }

    /**
     * Builds the task that loads a history report. reportType and duration go to
     * ReportLoader.buildReport, and openForm decides whether historyForm is shown after the rows
     * are installed. The admin list calls it with type 2 for extended-history accounts and 1
     * otherwise, duration 1, and openForm true.
     */
    private MobileApp.TaskCallback createHistoryCallback(final int reportType, final int duration, final boolean openForm) {
        return new MobileApp.TaskCallback() {
            // Written in doInBackground and read in onSuccess, so the row model depends on
            // onSuccess running after the background step has finished.
            private RowIndexMap rowMap;

            @Override
            public void onStart(MobileApp.CancellableTask task, Object param) {
                // Shows statusLabel on whichever form is current while the report loads.
                ParkingController.this.showLabel(ParkingController.this.formManager.getCurrentForm(), ParkingController.this.statusLabel);
            }

            @Override
            public void doInBackground(MobileApp.CancellableTask task, Object param) throws Exception {
                // The report is built off the form thread. Any exception thrown here goes to
                // onError, which stops loading and passes the error to handleError.
                rowMap = ReportLoader.buildReport(ParkingController.this, reportType, duration);
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask task, Object param) {
                ParkingController.this.stopLoading();
                ParkingController.this.runOnFormThread(new Runnable() {
                    @Override
                    public void run() {
                        com.codename1.l.r r = ParkingController.this.formManager.getForm("historyForm");
                        com.codename1.l.w list = ParkingController.this.formManager.findList("reportList", r);
                        // Copied into a final local so the anonymous TypedRow can use it for its
                        // range check and the reversed index.
                        final int count = rowMap.getRowCount();
                        TypedRow rowModel = new TypedRow(count) {
                            @Override
                            public Object a(int index) {
                                // Rows are listed newest-first by reversing the index, except for
                                // report type 4, which keeps source order. For example, with count
                                // 5, list index 0 maps to report row 4 for type 1 and to row 0 for
                                // type 4.
                                if (index >= 0 && index < count)
                                    return HistoryRowFactory.buildHistoryRow(reportType, rowMap,
                                            (reportType != 4)
                                                    ? (count - 1 - index) : index, ParkingController.this);
                                // Any index outside 0..count-1 yields null rather than an
                                // exception.
                                return null;
                            }
                        };
                        list.a(rowModel);

                        com.codename1.l.ai footer = ParkingController.this.formManager.findTextArea("footerText", r);
                        // Forms with a footerText area get the "no data" message there, or an
                        // empty string when rows exist. Forms without it fall back to a
                        // noDataFoundText area that is shown or hidden instead.
                        if (footer != null) {
                            footer.b((rowModel.a() == 0) ? ParkingController.this.resolve("history.noDataFound") : "");
                        } else {
                            com.codename1.l.ai label = ParkingController.this.formManager.findTextArea("noDataFoundText", r);
                            if (label != null) {
                                if (rowModel.a() == 0) {
                                    label.b(ParkingController.this.resolve("history.noDataFound"));
                                    ParkingController.this.showComponent(label);
                                } else {
                                    ParkingController.this.hideComponent(label);
                                }
                            }
                        }
                        // The report type and duration combos are only touched on a form that has
                        // already been set up. removeItemById is called on each combo's ItemList
                        // with the values used for this load.
                        if (!ParkingController.this.isFormNotSetUp(r)) {
                            h_2 combo = ParkingController.this.formManager.findComboBox("reportTypeCombo", r);
                            if (combo != null)
                                ((ItemList) combo.I()).removeItemById(reportType);

                            combo = ParkingController.this.formManager.findComboBox("durationCombo", r);
                            if (combo != null)
                                ((ItemList) combo.I()).removeItemById(duration);
                        }
                        r.b("scrollY", (Object) null);
                        r.J();
                    }
                });

                // This runs after the form-thread update has been posted, and only when the caller
                // asked to navigate.
                if (openForm) {
                    ParkingController.this.showForm2("historyForm");
                }
            }

            @Override
            public void onError(MobileApp.CancellableTask task, Object param, Exception err) {
                ParkingController.this.stopLoading();
                ParkingController.this.handleError(task, err);
            }
        };
    }

    /**
     * Swaps in a new account and drops state tied to the old one. The car list is cleared and
     * busy3 is reset, while currentParking is taken from the new account. The account must not be
     * null, because its parkingSession is read at once.
     */
    public void setAccount(Account2 account) {
        this.account = account;

        carList = null;
        currentParking = account.parkingSession;
        busy3 = false;
    }

    /**
     * Sends one "account_store" call for the "parking" service and replaces the current account
     * with the returned Account2. The payload is built from a fixed prefix, the private data from
     * accountState, and the caller's extra lines.
     */
    public void storeWalletData(String walletData) throws Exception {
        Hashtable params = getParams();
        params.put("services", "parking");
        // For example, private data "P" and walletData "\ncontactEmail:X" give
        // "returnData:wallet,privateP\ncontactEmail:X". Callers start each extra entry with a
        // newline so it forms its own line.
        params.put("data", new StringBuffer("returnData:wallet,private" + accountState.getPrivateData()).append(walletData).toString());
        // A null service result would throw in setAccount, and that exception reaches the task's
        // onError.
        setAccount((Account2) callService("account_store", params));
    }

    /**
     * Task that saves the email typed on the given contact form, then returns to adminForm.
     * Failures are passed to handleError.
     */
    private MobileApp.TaskCallback createContactEmailCallback(final com.codename1.l.r form) {
        return new MobileApp.TaskCallback() {
            @Override
            public void onStart(MobileApp.CancellableTask task, Object param) {
                ParkingController.this.showLabel(form, ParkingController.this.statusLabel);
            }

            @Override
            public void doInBackground(MobileApp.CancellableTask task, Object param) throws Exception {
                // The email field is read during the background step and sent as one
                // "contactEmail:" line through storeWalletData.
                ParkingController.this.storeWalletData("\ncontactEmail:" + ParkingController.this.formManager.findTextField("email", form).v());
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask task, Object param) {
                ParkingController.this.stopLoading();
                ParkingController.this.showForm2("adminForm");
            }

            @Override
            public void onError(MobileApp.CancellableTask task, Object param,
                    Exception err) {
                ParkingController.this.stopLoading();
                ParkingController.this.handleError(task, err);
            }
        };
    }

    /**
     * Returns null when the email field fails isNameValid. Otherwise it returns whatever
     * getRepeatFieldError reports when comparing repeatEmailField with email.
     */
    public String getRepeatedEmail(com.codename1.l.r form) {
        if (isNameValid("email", form))
            return getRepeatFieldError("repeatEmailField", "email", form);

        return null;
    }

    /**
     * The save task starts only when the email is valid and the repeat field passes
     * checkRepeatField. It returns true even when nothing is started.
     */
    @Override
    protected boolean validateContactForm() {
        com.codename1.l.r form = formManager.getForm("contactInfoForm");
        if (isNameValid("email", form)) {
            if (checkRepeatField("repeatEmailField", "email", form)) {
                startTask(createContactEmailCallback(form));
            }
        }
        return true;
    }

    @Override
    protected boolean goToAdminForm() {
        showForm2("adminForm");
        return true;
    }

    /**
     * Shows the citation form and, only on its first setup, wires the citation number field. Every
     * call then passes an empty string to the field's b.
     */
    @Override
    protected void setupCitationForm(com.codename1.l.r form) {
        showForm(form);

        com.codename1.l.aj field = formManager.findTextField("citationNumberField", form);
        // Wiring inside this guard is added once, so repeated visits do not stack listeners.
        if (isFormNotSetUp(form)) {
            field.a(new com.codename1.l.b.b_2() {
                @Override
                public void a(com.codename1.l.b.a_2 event) {
                    String citationNumber = field.v();
                    // Blank or whitespace-only input is ignored. Any other value, such as "A12",
                    // is put in place of "%s" in the invalidCitationNumber text, that message is
                    // shown, and the field is given an empty string again.
                    if (citationNumber != null && citationNumber.trim().length() > 0) {
                        showFormNow(StringUtil.replaceAll(resolve("invalidCitationNumber"), "%s", citationNumber), false);
                        field.b("");
                    }
                }
            });
            // The hint key is built by appending "Hint" to what the field's ae returns.
            TextFieldHints.setHintUI(field, field.ae() + "Hint");
        }

        field.b("");
    }

    /**
     * Asks the "now-bluetooth:getMonitoredDevices" connection for monitored devices. It fills
     * bluetoothSettingsForm from the result on the form thread and then navigates to it.
     */
    private void loadBluetoothDevices() {
        try {
            Task task = ConnectionManager.openConnection("now-bluetooth:getMonitoredDevices");
            task.run2(new GeometryListener() {
                @Override
                public void onStart() {
                    ParkingController.this.runOnFormThread(new Runnable() {
                        @Override
                        public void run() {
                            ParkingController.this.showFormNow("Bluetooth is turned off, you need to turn it on...", false);
                        }
                    });
                }

                @Override
                public void onResult(final Vector results, final boolean accelerometerAvailable, boolean z) {
                    ParkingController.this.runOnFormThread(new Runnable() {
                        @Override
                        public void run() {
                            final com.codename1.l.r bluetoothSettingsForm = ParkingController.this.formManager.getForm("bluetoothSettingsForm");
                            com.codename1.l.w list = ParkingController.this.formManager.findList("bluetoothDevicesList", bluetoothSettingsForm);
                            com.codename1.l.e.g model = new com.codename1.l.e.d();
                            // Every element of results is cast to Credentials, so any other type
                            // would throw ClassCastException inside the runnable.
                            for (int i = 0; i < results.size(); i++) {
                                Credentials bluetoothDevice = (Credentials) results.elementAt(i);
                                model.a(bluetoothDevice);
                            }
                            list.a(model);

                            com.codename1.l.g_2 check = ParkingController.this.formManager.findCheckBox("notifyOnDisconnect", bluetoothSettingsForm);
                            check.d(accelerometerAvailable);

                            check = ParkingController.this.formManager.findCheckBox("notifyOnConnect", bluetoothSettingsForm);
                            check.d(accelerometerAvailable);
                            // Called before showForm2 so that the checkbox, container and info
                            // text visibility match the device list as the form appears.
                            refreshBluetoothState(bluetoothSettingsForm);
                            showForm2("bluetoothSettingsForm");
                        }
                    });
                }
            });
        } catch (Exception e) {
            showFormNow(describeThrowable(e), false);
        }
    }

    /**
     * Toggles the Bluetooth form between two states, based on whether the device list's model
     * reports zero entries through I().a().
     */
    private void refreshBluetoothState(com.codename1.l.r bluetoothSettingsForm) {
        com.codename1.l.g_2 check = formManager.findCheckBox("notifyOnDisconnect", bluetoothSettingsForm);
        com.codename1.l.g_2 check2 = formManager.findCheckBox("notifyOnConnect", bluetoothSettingsForm);
        com.codename1.l.k container = formManager.findContainer("listContainer", bluetoothSettingsForm);
        com.codename1.l.ai label = formManager.findTextArea("infoText", bluetoothSettingsForm);
        com.codename1.l.w list = formManager.findList("bluetoothDevicesList", bluetoothSettingsForm);

        // With no devices, both checkboxes and the list container are hidden and the intro text is
        // used. With at least one device, all are shown and the info text is used.
        if (list.I().a() == 0) {
            hideComponent(check);
            hideComponent(check2);

            label.b(resolve("bluetoothIntroText"));
            hideComponent((com.codename1.l.j) container);
        } else {
            showComponent(check);
            showComponent(check2);

            label.b(resolve("bluetoothInfoText"));
            showComponent((com.codename1.l.j) container);
        }
        bluetoothSettingsForm.J();
    }

    /**
     * Shows the support form and, on first setup only, gives the options list the standard
     * renderer and a click handler. The entries themselves come from createSupportCallback.
     */
    @Override
    protected void setupSupportForm(com.codename1.l.r form) {
        showForm(form);
        com.codename1.l.w list = formManager.findList("adminOptionsList", form);
        if (isFormNotSetUp(form)) {
            if (list != null) {
                prepareOptionsForm(form);
                setOptionsRenderer(list, false);
                list.a(new com.codename1.l.b.b_2() {
                    @Override
                    public void a(com.codename1.l.b.a_2 event) {
                        OptionItem item = (OptionItem) list.H();
                        if (item != null) {
                            int id = item.getId();
                            // Only two ids act. 7 opens helpFeedbackForm with adminForm as the
                            // form to return to, and 10 dials the stored helpdesk number. Other
                            // ids and a null selection do nothing.
                            if (id != 7) {
                                if (id == 10) {
                                    // This value is stored on the form under "callHelpdeskNo" by
                                    // createSupportCallback, only when a helpdesk number was
                                    // found.
                                    String phoneNo = (String) form.e("callHelpdeskNo");
                                    ParkingController.this.dialPhone(phoneNo);
                                }
                            } else {
                                ParkingController.this.openCommentForm("", "helpFeedbackForm", null, "adminForm", true);
                            }
                        }
                    }
                });
            }
            finishOptionsForm(form);
        }
    }

    @Override
    protected boolean backToAdminForm() {
        showForm2("adminForm");
        return true;
    }

    /**
     * Installs an OptionRenderer in render mode 2 that draws each row from an OptionItem, or from
     * any other object's toString with no subtitle and no highlight.
     */
    public void setOptionsRenderer(com.codename1.l.w list, boolean compact) {
        OptionRenderer renderer = new OptionRenderer(formManager, this, compact) {
            @Override
            public com.codename1.l.j a(com.codename1.l.w list, Object value, int index, boolean selected) {
                // A null value skips setRowContent, but the renderer is still returned.
                if (value != null) {
                    boolean highlighted;
                    String itemTitle;
                    String subtitle;
                    if (value instanceof OptionItem) {
                        OptionItem item = (OptionItem) value;
                        itemTitle = item.getTitle();
                        subtitle = item.getSubtitle();
                        highlighted = item.isHighlighted();
                    } else {
                        itemTitle = value.toString();
                        subtitle = null;
                        highlighted = false;
                    }
                    setRowContent(list, selected, null, itemTitle, subtitle, highlighted);
                }
                return this;
            }
        };
        renderer.setMode(2);
        list.a(renderer);
    }

    /**
     * Builds the settings form in two stages. On first setup it wires the citations block and the
     * option click handler once. On every call it rebuilds the option entries and refreshes
     * header, phone, car, button and container visibility from current state.
     */
    @Override
    protected void setupAdminForm(com.codename1.l.r form) {
        showForm(form);
        com.codename1.l.w list = formManager.findList("adminOptionsList", form);
        // The reminder option is offered only when the end reminder is enabled and the
        // reminder-without-stop property is not "1".
        boolean reminderEnabled = isEndReminderEnabled();
        if (reminderEnabled && "1".equals(MobileApp.getProperty("X-Parking-Session-Reminder-Without-Stop"))) {
            reminderEnabled = false;
        }
        if (isFormNotSetUp(form)) {
            // Citations appear only when the parking-citations property is exactly "1". Otherwise
            // their label and container are hidden.
            if (!"1".equals(MobileApp.getProperty("X-Parking-Use-Parking-Citations"))) {
                hideComponent(formManager.findLabel("citationsLabel", form));
                hideComponent((com.codename1.l.j) formManager.findContainer("citationsContainer", form));
            } else {
                com.codename1.l.w citationList = formManager.findList("citationOptionsList", form);
                setupFooter(form, "citationsFooter");
                citationList.c(resolve("payCitation.option"));
                setOptionsRenderer(citationList, false);
                citationList.a(new com.codename1.l.b.b_2() {
                    @Override
                    public void a(com.codename1.l.b.a_2 event) {
                        ParkingController.this.showForm2("payCitationForm");
                    }
                });
            }
            if (list != null) {
                prepareOptionsForm(form);
                hideComponent(formManager.findButton("manageAccountButton", form));
                hideComponent(formManager.findLabel("orLabel", form));
                hideComponent((com.codename1.l.j) formManager.findContainer("calendarReminderContainer", form));
                setOptionsRenderer(list, false);
                // A final copy is needed because reminderEnabled is reassigned above and the
                // anonymous listener must capture an effectively final value. The copy keeps the
                // value from the first setup, because the listener is added only once.
                final boolean reminderOptionShown = reminderEnabled;
                list.a(new com.codename1.l.b.b_2() {
                    // Lazily created one-element array handed to openPicker. Slot 0 is read back
                    // when id 100 arrives, so it carries the picker combo across clicks.
                    private h_2[] reminderCombo;

                    @Override
                    public void a(com.codename1.l.b.a_2 event) {
                        // The selected index is read before the item, because openPicker needs the
                        // row position as well as the OptionItem.
                        int index = list.G();
                        OptionItem item = (OptionItem) list.H();
                        if (item != null) {
                            int id = item.getId();
                            // Id 100 never appears among the entries built below. Its branch only
                            // acts once reminderCombo exists and prints slot 0's first item and
                            // value before calling a(0) on that combo.
                            if (id != 100) {
                                switch (id) {
                                    case 1: {
                                        // Extended-history accounts load report type 2 and others
                                        // load type 1. Duration 1 is used, and historyForm opens
                                        // on success.
                                        int historyType = ParkingController.this.accountState.isExtendedHistory() ? 2 : 1;
                                        ParkingController.this.startTask(ParkingController.this.createHistoryCallback(historyType, 1, true));
                                        break;
                                    }
                                    case 2:
                                        // Bluetooth settings need a positive calendar reminder.
                                        // With zero or negative minutes, only the
                                        // bluetoothErrorExpirationReminderIsNeeded message is
                                        // shown.
                                        if (ParkingController.this.getCalendarRemindMinutes() <= 0) {
                                            ParkingController.this.showFormNow(ParkingController.this.resolve("bluetoothErrorExpirationReminderIsNeeded"), false);
                                            break;
                                        }
                                        ParkingController.this.loadBluetoothDevices();
                                        break;
                                    case 3:
                                        // For registration types "6" and "7" the account page is
                                        // opened instead. For any other type, including null, the
                                        // contact form is filled with the current email and an
                                        // empty repeat field.
                                        if (!"6".equals(ParkingController.this.registrationType) && !"7".equals(ParkingController.this.registrationType)) {
                                            com.codename1.l.r contactForm = ParkingController.this.formManager.getForm("contactInfoForm");
                                            ParkingController.this.formManager.findTextField("email", contactForm).b(ParkingController.this.account.contactEmail != null ? ParkingController.this.account.contactEmail : "");
                                            ParkingController.this.formManager.findTextField("repeatEmailField", contactForm).b("");
                                            ParkingController.this.showForm2("contactInfoForm");
                                            break;
                                        }
                                        ParkingController.this.openAccountPage("adminForm");
                                        break;
                                    case 4:
                                        ParkingController.this.openChangePinForm("adminForm");
                                        break;
                                    case 5:
                                        // Does nothing unless the reminder option was enabled at
                                        // first setup.
                                        if (reminderOptionShown) {
                                            if (reminderCombo == null) {
                                                reminderCombo = new h_2[1];
                                            }
                                            ParkingController.this.accountTable.openPicker(item, reminderCombo, false, list, index);
                                        }
                                        break;
                                    case 6:
                                        ParkingController.this.openAdvancedSettings();
                                        break;
                                    case 8:
                                        ParkingController.this.openPackageChange();
                                        break;
                                    case 9:
                                        ParkingController.this.startTask(ParkingController.this.createSupportCallback());
                                        break;
                                    case 10: {
                                        String phoneNo = (String) form.e("callHelpdeskNo");
                                        ParkingController.this.dialPhone(phoneNo);
                                        break;
                                    }
                                    case 11:
                                        ParkingController.this.showForm2("privacyForm");
                                        break;
                                    case 14:
                                        ParkingController.this.startFlow(3, (OperationData) null);
                                        break;
                                    case 15:
                                        ParkingController.this.openHelpCenter(ParkingController.this.getHelpCenter().getContent());
                                        break;
                                    default:
                                        break;
                                }
                            } else if (reminderCombo != null) {
                                h_2 combo = reminderCombo[0];
                                System.out.println(ListModels.itemAt(combo.I(), 0) + " " + ListModels.valueAt(combo.I(), 0, 0));
                                combo.a(0);
                            }
                        }
                    }
                });
            }
            finishOptionsForm(form);
        }
        // This block runs on every setup, so the options reflect the current account, registration
        // type and properties. They are added in the order written.
        if (list != null) {
            list.a(new com.codename1.l.e.d());
            // Merchant accounts, whose accountType is "S", get the purchase-validations option.
            // They are also the only accounts denied contact editing further down.
            if ("S".equals(account.accountType)) {
                list.c(new OptionItem(14, resolve("merchant.purchaseValidations")));
            }
            String supportMode = MobileApp.getProperty("X-Parking-Submit-Support-Request");
            // Support mode "2" or "3" hides the title label. Mode "2" also adds the help center
            // when it is enabled, and mode "1" adds the support entry further down.
            if ("2".equals(supportMode) || "3".equals(supportMode)) {
                hideComponent(formManager.findLabel("titleLabel", form));
                if ("2".equals(supportMode) && getHelpCenter().isEnabled()) {
                    list.c(new OptionItem(15, resolve("admin.helpCenter")));
                }
            }
            if (!historyHidden) {
                list.c(new OptionItem(1, resolve("admin.myHistory")));
            }
            if (account.editable && !"S".equals(account.accountType)) {
                list.c(new OptionItem(3, resolve("admin.editContactInformation")));
            }
            // Change PIN is offered unless login is required and LoginState reports the session as
            // managed.
            if (!loginRequired || !LoginState.isManaged(this)) {
                list.c(new OptionItem(4, resolve("changePINCommand")));
            }
            if ("6".equals(registrationType)) {
                list.c(new OptionItem(8, resolve("admin.changePackage")));
            }
            // The reminder entry shows the label of the option matching the current minutes, and
            // is highlighted when that option reports isSet.
            if (reminderEnabled) {
                int remindMinutes = getCalendarRemindMinutes();
                ReminderOption option = accountTable.getOption(remindMinutes);
                OptionItem reminderItem = new OptionItem(5, resolve("admin.sessionExpirationReminder"), option.getLabel());
                if (option.isSet()) {
                    reminderItem.setHighlighted(true);
                }
                list.c(reminderItem);
            }
            if ("1".equals(supportMode)) {
                list.c(new OptionItem(9, resolve("admin.support")));
            }
            // The helpdesk entry needs a non-blank visual number and a non-null call number. The
            // call number is stored on the form under "callHelpdeskNo", where case 10 of the
            // listener reads it.
            if ("1".equals(MobileApp.getProperty("X-Parking-Helpdesk-In-Settings")) && appConfig != null) {
                MapStore config = appConfig;
                String visualPhoneNo = (String) config.get("helpdeskVisualPhoneNo");
                String callPhoneNo = (String) config.get("helpdeskCallPhoneNo");
                if (visualPhoneNo != null && visualPhoneNo.trim().length() > 0 && callPhoneNo != null) {
                    list.c(new OptionItem(10, resolve("admin.callHelpdesk"), visualPhoneNo));
                    form.b("callHelpdeskNo", callPhoneNo);
                }
            }
            String facebookAppId = MobileApp.getProperty("X-Parking-Facebook-App-ID");
            if (facebookAppId != null && facebookAppId.trim().length() > 0) {
                list.c(new OptionItem(11, resolve("admin.privacy")));
            }
            // Advanced settings need the no-edit-web-settings property to differ from "1" and the
            // same login rule as Change PIN.
            if (!"1".equals(MobileApp.getProperty("X-Parking-No-Edit-Web-Settings")) && (!loginRequired || !LoginState.isManaged(this))) {
                list.c(new OptionItem(6, resolve("admin.advancedSettings"), resolve("admin.advanceSettingsNote")));
            }
        }
        setHeader(form, formManager.findTextArea("formHeader", form), resolve("settingsHeader"));
        com.codename1.l.v phoneLabel = formManager.findLabel("phoneNoDisplayLabel", form);
        if (phoneLabel != null) {
            phoneLabel.b(" " + getPhoneNumber());
        }
        // The remember checkbox is always hidden here, but its state is still taken from whether
        // the stored "rememberPIN" record equals "1".
        String rememberPin = StringUtil.readRecord(navigator, sessionStore, "rememberPIN");
        com.codename1.l.g_2 rememberCheckbox = formManager.findCheckBox("rememberCheckbox", form);
        if (rememberCheckbox != null) {
            hideComponent(rememberCheckbox);
            rememberCheckbox.d("1".equals(rememberPin));
        }
        // The default-car combo and its label are only adjusted when the car model's a() is
        // positive. With no cars, both keep their previous visibility.
        com.codename1.l.e.d carModel = getCarModel();
        if (carModel.a() > 0) {
            h_2 carCombo = formManager.findComboBox("defaultCarCombo", form);
            if (carCombo != null) {
                carCombo.a(carModel);
                showComponent((com.codename1.l.j) carCombo);
                showComponent(formManager.findLabel("defaultCarLabel", form));
            } else {
                hideComponent((com.codename1.l.j) formManager.findComboBox("defaultCarCombo", form));
                hideComponent(formManager.findLabel("defaultCarLabel", form));
            }
        }
        // Called on every setup, so any loading indicator from the task that led here is stopped
        // once the form is built.
        stopLoading();
        updateCommands(form);
        com.codename1.l.k buttons = formManager.findContainer("buttons", form);
        if (buttons != null) {
            buttons.a(0, 0, 10, 10, buttons);
        }
        // The payment method button and the package change container are shown only for editable
        // accounts.
        com.codename1.l.d_2 paymentButton = formManager.findButton("paymentMethodButton", form);
        if (paymentButton != null) {
            if (account.editable) {
                showComponent(paymentButton);
            } else {
                hideComponent(paymentButton);
            }
        }
        // The log-out button is only touched when login is required, and it stays hidden for
        // managed sessions.
        if (loginRequired) {
            com.codename1.l.d_2 logOutButton = formManager.findButton("logOutButton", form);
            if (LoginState.isManaged(this)) {
                hideComponent(logOutButton);
            } else {
                showComponent(logOutButton);
            }
        }
        configureForm(form, false);
        com.codename1.l.k packageContainer = formManager.findContainer("packageChangeContainer", form);
        if (packageContainer != null) {
            if (account.editable) {
                showComponent((com.codename1.l.j) packageContainer);
            } else {
                hideComponent((com.codename1.l.j) packageContainer);
            }
        }
        form.J();
    }

    @Override
    protected void setupFeedbackForm(com.codename1.l.r form) {
        FeedbackForm.prepare(form, this, formManager);
    }

    /**
     * Task that loads helpdesk details in the background and fills supportForm's options list on
     * the form thread. On success it shows supportForm, and errors go to handleError.
     */
    private MobileApp.TaskCallback createSupportCallback() {
        return new MobileApp.TaskCallback() {
            @Override
            public void onStart(MobileApp.CancellableTask task, Object param) {
                ParkingController.this.showLoading(ParkingController.this.formManager.getCurrentForm());
            }

            @Override
            public void doInBackground(MobileApp.CancellableTask task, Object param) throws Exception {
                // The helpdesk info is fetched off the form thread. The list model is built inside
                // runOnFormThread, so only form-thread code touches the form.
                final MapStore helpdeskInfo = ParkingController.this.loadHelpdeskInfo();
                ParkingController.this.runOnFormThread(new Runnable() {
                    @Override
                    public void run() {
                        com.codename1.l.r supportForm = ParkingController.this.formManager.getForm("supportForm");
                        com.codename1.l.w list = ParkingController.this.formManager.findList("adminOptionsList", supportForm);
                        com.codename1.l.e.d model = new com.codename1.l.e.d<>();
                        // The submit-support-request entry, id 7, is always first. The
                        // call-helpdesk entry, id 10, is added only when a non-blank visual number
                        // and a non-null call number exist.
                        model.a(new OptionItem(7, ParkingController.this.resolve("admin.submitSupportRequest")));
                        String visualPhoneNo = (String) helpdeskInfo.get("helpdeskVisualPhoneNo");
                        String callPhoneNo = (String) helpdeskInfo.get("helpdeskCallPhoneNo");
                        if (visualPhoneNo != null && visualPhoneNo.trim().length() > 0 && callPhoneNo != null) {
                            model.a(new OptionItem(10, ParkingController.this.resolve("admin.callHelpdesk"), visualPhoneNo));
                            supportForm.b("callHelpdeskNo", callPhoneNo);
                        }
                        list.a(model);
                    }
                });
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask task, Object param) {
                ParkingController.this.stopLoading();
                ParkingController.this.showForm2("supportForm");
            }

            @Override
            public void onError(MobileApp.CancellableTask task, Object param, Exception err) {
                ParkingController.this.stopLoading();
                ParkingController.this.handleError(task, err);
            }
        };
    }

    @Override
    protected boolean onSendFeedback() {
        FeedbackForm.send(this);
        return true;
    }

    /**
     * Development task that queries new aliases through "now-ui:queryAliases", loading resources
     * from the URL in the dev-resources property. It then reloads verifyForm in the current
     * language and compares the aliases info before and after.
     */
    private MobileApp.TaskCallback createAliasesCallback() {
        return new MobileApp.TaskCallback() {
            @Override
            public void onStart(MobileApp.CancellableTask task, Object param) {
                ParkingController.this.showLoading(ParkingController.this.formManager.getCurrentForm());
                ParkingController.this.showStatus("Quering new aliases...");
            }

            @Override
            public void doInBackground(MobileApp.CancellableTask task, Object param) throws Exception {
                // Captured before the query, so the text resolved after loading can be compared
                // with it to tell whether the import changed anything.
                final String previousAliases = ParkingController.this.resolve("aliasesInfo");
                Task aliasTask = ConnectionManager.openConnection("now-ui:queryAliases");
                MobileApp manager = ParkingController.this.formManager;
                String resourcesUrl = MobileApp.getProperty("X-Parking-Dev-Resources-URL");
                aliasTask.runWithCallback(new ResourceCallback(resourcesUrl) {
                    @Override
                    public void onLoaded() {
                        ParkingController.this.reloadForm("verifyForm", ParkingController.this.resolve("language_code"), false);
                        String aliases = ParkingController.this.resolve("aliasesInfo");
                        ParkingController.this.showStatus("Please reopen the app...");
                        // Success only when new aliases were loaded and they differ from the previous ones
                        if (aliases != null && aliases.length() > 0 && (previousAliases == null || !previousAliases.equals(aliases))) {
                            ParkingController.this.showFormNow(aliases, true);
                        } else {
                            ParkingController.this.showFormNow("Aliases import failed", false);
                        }
                    }

                    @Override
                    public void onFailed(Exception err) {
                        ParkingController.this.stopLoading();
                        ParkingController.this.showFormNow("error: " + err, false);
                    }
                });
            }

            @Override
            public void onError(MobileApp.CancellableTask task, Object param, Exception err) {
                ParkingController.this.stopLoading();
                ParkingController.this.handleError(task, err);
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask task, Object param) {
            }
        };
    }

    @Override
    protected boolean onRefresh() {
        refresh();
        return true;
    }

    protected boolean openPackageChange() {
        PackageChange.open(this, false);
        return true;
    }

    @Override
    protected boolean onLogOut() {
        return logOut((String) null);
    }

    /**
     * Records on changePINForm which form to return to, under the "previousForm" key, before
     * showing it.
     */
    private void openChangePinForm(String previousForm) {
        formManager.getForm("changePINForm").b("previousForm", previousForm);
        showForm2("changePINForm");
    }

    /**
     * Resets the location combo with a(0) before the selection form opens, so each visit starts
     * from the same entry.
     */
    @Override
    protected boolean onSelectValetLocation() {
        com.codename1.l.r form = formManager.getForm("valetLocationSelectForm");
        formManager.findComboBox("locationSelectCombo", form).a(0);
        showForm2("valetLocationSelectForm");
        return true;
    }

    /**
     * Does nothing unless canRestart allows it. Otherwise it resets the session, gives the verify
     * form's start zone field an empty string, and starts flow 1 with no operation data.
     */
    @Override
    protected boolean onRestartVerification() {
        if (canRestart()) {
            resetSession();
            com.codename1.l.r verifyForm = formManager.getForm("verifyForm");
            formManager.findTextField("startZoneField", verifyForm).b("");
            startFlow(1, (OperationData) null);
        }
        return true;
    }
}
