/*
 * Drives the parking app's form screens from lifecycle hooks: registration, receipt styling,
 * payment-source selection, Bluetooth device management, the start and stop forms, the
 * pending-payment badge and the confirm form. Every hook reaches widgets by name through
 * formManager, and one-time wiring is guarded by isFormNotSetUp and markFormSetUp, so listeners
 * are attached only on a form's first refresh. Slow work goes through runTask with a
 * MobileApp.TaskCallback, and widget updates are posted back with runOnFormThread. State is shared
 * through fields such as paymentState, activeSession and requestCounter, and through named form
 * properties ("pendingSessionBadge", "formBadge", "showStopConfirmOnLoad") that let later
 * refreshes reuse what earlier ones built.
 */
package com.parking.app;

import app.ui.AbstractComponentHandler;
import com.app.payment.FormRenderer;
import com.app.payment.PaymentFlow;
import com.app.payment.PaymentSourceRow;
import com.app.payment.ReceiptPainters;
import com.app.payment.ScreenBinding;
import com.app.payment.SessionBadgeComponent;
import com.app.payment.SessionListModel;
import com.b.a.c.splash.LabeledToggle;
import com.b.a.c.splash.SplashImageManager;
import com.parking.app.style.PartnerRegistration;
import com.b.permit.response.PurchaseRecord;
import com.b.permit.response.StateHolder;
import com.codename1.l.h_2;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.LinkParser;
import ee.brivono.framework.mobile.LocationListener2;
import ee.brivono.framework.mobile.MediaEngine;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.collections.Storage;
import ee.brivono.framework.mobile.common.Credentials;
import ee.brivono.framework.mobile.common.GeometryListener;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.LabeledTarget;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.menu.ComboboxOpener;
import ee.brivono.framework.mobile.menu.SelectionFilter;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.model.NameFormatter;
import ee.brivono.framework.mobile.model.ParkingRecord;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.net.Session;
import ee.brivono.framework.mobile.notify.TimerProvider;
import java.util.Hashtable;
import java.util.Vector;

public class ParkingController extends AbstractComponentHandler implements NameFormatter, MobileApp.FormListener,
        LocationListener2, Session, Resolver, HeaderSource, Availability, Gateway, SessionProvider, TimerProvider {
    private static int retryDelayMs = 250;
    private static int maxRetries = 2;
    private static Object lock2 = new Object();
    private static final String[] legFieldNames;
    /**
     * Passed unchanged to PaymentSourceForm.populatePaymentSourceForm on both payment-source
     * paths, direct and task-based.
     */
    boolean busy2;
    private boolean busy3;
    private Storage session;
    private PaymentFlow accountSession;
    private String statusText;
    private FormRenderer accountBuilder;
    MediaEngine navigator;
    private LinkParser accountSession2;
    com.codename1.l.v statusLabel;
    private com.codename1.l.p smallInfoValueStyle;
    private com.codename1.l.p labelFont;
    private boolean isOffline;
    private int failureCount;
    /**
     * Supplies the record and the visibility flag behind the pending form: refreshPendingBadge,
     * refreshActionArea and openPendingForm all read it.
     */
    StateHolder paymentState;
    /**
     * Image for the "Label" widget in the receipt footer. When both it and loadingImage are null,
     * styleReceiptFooter hides both labels and gives the header container a new layout.
     */
    private com.codename1.l.t accessLabel;
    private com.codename1.l.t loadingImage;
    /**
     * When set, its a().k() value is added to the height reserved by refreshPendingBadge before
     * the pending badge is sized.
     */
    private LabeledTarget formStyle;
    /**
     * When it reports a pending payment, updateStopButtons hides the cost container, even for a
     * session that would otherwise show it.
     */
    private SessionBadgeComponent cachedSubscription;
    public String title;
    protected MobileApp formManager;
    protected SessionListModel sessionManager;
    /**
     * updateStopState reads the session ID from here for the stop forms, so it must be set before
     * those forms refresh.
     */
    protected ParkingRecord activeSession;
    private final Object lock = new Object();
    int pendingCount = 0;
    private boolean busy7 = false;
    /**
     * Set true only in showRegistrationPrompt, just before the in-app register form is shown.
     */
    ParkingSession currentParking = null;
    private boolean accountChecked = false;
    public PurchaseRecord currentUser = null;
    private boolean busy4 = false;
    boolean busy5 = false;
    boolean isConfirming = false;
    private Object syncLock = new Object();
    private boolean busy6 = false;
    private Hashtable cacheMap = new Hashtable();
    /**
     * Checked only for null in updatePendingBadge: with no badge and no details, a null value
     * leads to showFormByName on the session's info.
     */
    private com.codename1.l.d_2[] formFields;
    /**
     * Passed to SplashImageManager.getCachedSplash to find the splash toggle for a record on the
     * stop form.
     */
    private Hashtable infoFileMap;
    /**
     * Raised by one on every updateStopState call, so each SessionPoller carries a number higher
     * than any before it.
     */
    int requestCounter;

    /**
     * Task callback that only shows the stored form's content in execute. Cancel, failure and
     * finish are ignored.
     */
    private class FormCallback implements MobileApp.TaskCallback {
        private com.codename1.l.r form;

        FormCallback(com.codename1.l.r form) {
            this.form = form;
        }

        @Override
        public void execute(MobileApp.CancellableTask task, Object arg) throws Exception {
            ParkingController.this.showFormContent(form);
        }

        @Override
        public void onCancelled(MobileApp.CancellableTask task, Object arg) {
        }

        @Override
        public void onFailed(MobileApp.CancellableTask task, Object arg, Exception error) {
        }

        @Override
        public void onFinished(MobileApp.CancellableTask task, Object arg) {
        }
    }

    /**
     * Shows the text, then picks a registration route when the message is dismissed. If
     * X-Parking-Web-Registration is "3" through "7", busy7 is set and the in-app registerForm
     * opens. Any other value, null included, opens a web page instead. Its URL is
     * X-Parking-Register-URL plus the URL-encoded phone number, with the language appended, and
     * settingsForm is passed along as the form to open from. For example, mode "5" goes in-app and
     * mode "2" goes to the web.
     */
    private void showRegistrationPrompt(String text) {
        showMessageWithCallback(text, new Runnable() {
            @Override
            public void run() {
                MobileApp formManager = ParkingController.this.formManager;
                String mode = MobileApp.getProperty("X-Parking-Web-Registration");
                if ("3".equals(mode) || "4".equals(mode) || "5".equals(mode) || "6".equals(mode) || "7".equals(mode)) {
                    ParkingController.this.busy7 = true;
                    ParkingController.this.showForm("registerForm");
                    return;
                }
                MobileApp settingsManager = ParkingController.this.formManager;
                String url = MobileApp.getProperty("X-Parking-Register-URL") + StringUtil.urlEncode(ParkingController.this.getPhoneNumber());
                ParkingController.this.openForm(ParkingController.this.appendLanguage(url), ParkingController.this.formManager.getForm("settingsForm"));
            }
        }, false);
    }

    public String getStatusText() {
        return statusText;
    }

    /**
     * Consumes the back key by always returning true, after running checkVerifyCode(true).
     */
    @Override
    protected boolean onBackKey() {
        checkVerifyCode(true);
        return true;
    }

    /**
     * In web-registration mode "4" the two intro labels keep their built-in text. In every other
     * mode they are filled from resolved strings. onFormShown then runs before form.J().
     */
    @Override
    protected void buildRegisterForm(com.codename1.l.r form) {
        updateTitleBar(form);
        MobileApp formManager = this.formManager;
        if (!"4".equals(MobileApp.getProperty("X-Parking-Web-Registration"))) {
            this.formManager.findFormLabel("registerShortText", form).b(resolve("registerShortText"));
            this.formManager.findFormLabel("registerIntroTitle", form).b(resolve("registerIntroTitle"));
        }
        onFormShown(form);
        form.J();
    }

    /**
     * Skipped entirely in LusoPark style. Otherwise each footer label shows its image if one is
     * set and is hidden if not. The header gets a new layout only when both images are missing.
     */
    @Override
    protected void styleReceiptFooter(com.codename1.l.r form) {
        prepareForm(form);
        if (!isLusoParkStyle()) {
            com.codename1.l.j footer = this.formManager.findComponent("receiptFooterContainer", (com.codename1.l.k) form);
            // The footer container is optional. When present it is adjusted from a value taken
            // from its own background image.
            if (footer != null) {
                footer.j(footer.aL().d().k());
            }
            com.codename1.l.v label1 = this.formManager.findFormComponent("Label", form);
            if (this.accessLabel != null) {
                label1.e(this.accessLabel);
            } else {
                hideComponent(label1);
            }
            com.codename1.l.v label2 = this.formManager.findFormComponent("Label1", form);
            if (this.loadingImage != null) {
                label2.e(this.loadingImage);
            } else {
                hideComponent(label2);
            }
            if (this.accessLabel == null && this.loadingImage == null) {
                com.codename1.l.k header = this.formManager.findFormContainer("receiptHeaderContainer", form);
                if (header != null) {
                    header.a(new com.codename1.l.d.b_2(2));
                }
            }
        }
    }

    /**
     * Builds the callback that loads one linked payment source. execute stores the ScreenBinding
     * built from the source ID and label in the screen field, and onFinished hands that stored
     * binding to populatePaymentSourceForm on the form thread. So populating relies on execute
     * having run first. Cancelling only refreshes the form badge, and failures go to handleError.
     */
    private MobileApp.TaskCallback createPaymentCallback(Object source, boolean withBack, boolean withNext, String label) {
        return new MobileApp.TaskCallback() {
            private ScreenBinding screen;

            @Override
            public void onCancelled(MobileApp.CancellableTask task, Object arg) {
                ParkingController.this.refreshFormBadge(ParkingController.this.formManager.getPlatformForm(), ParkingController.this.statusLabel);
            }

            @Override
            public void execute(MobileApp.CancellableTask task, Object arg) throws Exception {
                screen = ParkingController.this.buildSourceEntry((Object) source, label);
            }

            @Override
            public void onFinished(MobileApp.CancellableTask task, Object arg) {
                ParkingController.this.runOnFormThread(new Runnable() {
                    @Override
                    public void run() {
                        PaymentSourceForm.populatePaymentSourceForm(screen, withBack, withNext, ParkingController.this.formManager, ParkingController.this.busy2, ParkingController.this);
                    }
                });
            }

            @Override
            public void onFailed(MobileApp.CancellableTask task, Object arg, Exception error) {
                ParkingController.this.handleError(task, error);
            }
        };
    }

    /**
     * Turns the list position into two flags: isFirst is true only when index is 0, and hasSeveral
     * is true when count is above 1. For example, index 0 of 3 gives true and true, and index 2 of
     * 3 gives false and true. Linked bindings are loaded through a task using their sourceId and
     * details. Others populate the form at once.
     */
    private void openPaymentSource(ScreenBinding binding, int index, int count) {
        boolean hasSeveral = false;
        boolean isFirst;
        if (index == 0) {
            isFirst = true;
        } else {
            isFirst = false;
        }
        if (count > 1) {
            hasSeveral = true;
        }
        if (binding.getBinding().isLinked()) {
            runTask(createPaymentCallback(binding.getBinding().sourceId, isFirst, hasSeveral, binding.getBinding().details));
        } else {
            PaymentSourceForm.populatePaymentSourceForm(binding, isFirst, hasSeveral, this.formManager, this.busy2, this);
        }
    }

    @Override
    protected boolean openAdminForm() {
        showForm("adminForm");
        return true;
    }

    /**
     * Asks the "now-bluetooth:getAllNotUsedDevices" connection for devices and builds a picker
     * from the result on the form thread. Returns true on every path, including when opening the
     * connection throws; in that case the error text is shown.
     */
    @Override
    protected boolean addBluetoothDevice() {
        try {
            ConnectionManager.openConnection("now-bluetooth:getAllNotUsedDevices").addListener(new GeometryListener() {
                @Override
                public void onResult(Vector devices, boolean success, boolean complete) {
                    ParkingController.this.runOnFormThread(new Runnable() {
                        @Override
                        public void run() {
                            boolean empty = devices.isEmpty();
                            int index = 0;
                            // An empty result shows the no-paired-devices message and builds no
                            // picker.
                            if (empty) {
                                ParkingController.this.showFormNow(ParkingController.this.resolve("bluetoothErrorNoPairedDevicesFound"), false);
                                return;
                            }
                            // Every returned device is added to the picker as a Credentials
                            // element, in result order.
                            final h_2 list = new h_2();
                            com.codename1.l.r form = ParkingController.this.formManager.getForm("bluetoothSettingsForm");
                            com.codename1.l.d_2 addButton = ParkingController.this.formManager.findFormButton("addNewDeviceButton", form);
                            for (; index < devices.size(); index++) {
                                list.c((Credentials) devices.elementAt(index));
                            }
                            UiUtils.setActionListener(list, new com.codename1.l.b.b_2() {
                                @Override
                                public void a(com.codename1.l.b.a_2 event) {
                                    ParkingController.this.runOnFormThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Picking a device registers it through
                                            // "now-bluetooth:addMonitoredDevice". The device list
                                            // is reloaded even if that call failed, because the
                                            // catch only shows the error. A null selection does
                                            // nothing.
                                            Credentials device = (Credentials) list.H();
                                            if (device != null) {
                                                try {
                                                    ConnectionManager.openConnection("now-bluetooth:addMonitoredDevice").invoke(device);
                                                } catch (Exception e2) {
                                                    ParkingController.this.showFormNow(ParkingController.this.describeThrowable(e2), false);
                                                }
                                                ParkingController.this.loadBluetoothDevices();
                                            }
                                        }
                                    });
                                }
                            });
                            list.b("comboDialogKey", "Please select your car bluetooth");
                            // Four values are copied from addNewDeviceButton onto the picker
                            // before it opens, so both widgets match.
                            list.g(addButton.am());
                            list.h(addButton.an());
                            list.k(addButton.V());
                            list.l(addButton.W());
                            ComboboxOpener.open(list);
                        }
                    });
                }

                @Override
                public void onStart() {
                    // When the listener's onStart runs, this fixed message is shown in place of
                    // the picker.
                    ParkingController.this.showFormNow("BT turned off, ...", false);
                }
            });
            return true;
        } catch (Exception e1) {
            showFormNow(describeThrowable(e1), false);
            return true;
        }
    }

    @Override
    protected boolean onPartnerSelect() {
        PartnerRegistration.submitPartnerSelection(this);
        return true;
    }

    /**
     * Wires the Bluetooth settings form once: a row renderer and a removal listener on the device
     * list, then the two notification toggles. The title label is filled during the same one-time
     * setup.
     */
    @Override
    protected void refreshDeviceList(com.codename1.l.r form) {
        prepareForm(form);
        if (isFormNotSetUp(form)) {
            this.formManager.findFormLabel("formTitelText", form).b(resolve("bluetoothSettingsTitle"));
            final com.codename1.l.w list = this.formManager.findFormList("bluetoothDevicesList", form);
            if (list != null) {
                list.a(new PaymentSourceRow(this.formManager, this));
                list.a(new com.codename1.l.b.b_2() {
                    @Override
                    public void a(com.codename1.l.b.a_2 event) {
                        int selected = list.G();
                        // Guards against a selection outside the model, such as -1 when nothing is
                        // selected.
                        if (selected >= 0 && selected < list.I().a()) {
                            final Credentials device = (Credentials) list.I().a(selected);
                            // The confirmation text comes from bluetoothConfirmDeviceRemoval, with
                            // every "%s" replaced by the device key.
                            ParkingController.this.showConfirmRun(ParkingController.this.resolve("pleaseConfirmTitle"), StringUtil.replaceAll(ParkingController.this.resolve("bluetoothConfirmDeviceRemoval"), "%s", device.getKey()), ParkingController.this.resolve("bluetoothRemoveCommand"), ParkingController.this.resolve("cancel"), new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Removal is sent with the device secret, not the key
                                        // shown to the user. The row is then deleted and the state
                                        // refreshed even if the call threw, since the catch only
                                        // reports the error.
                                        ConnectionManager.openConnection("now-bluetooth:removeMonitoredDevice").invoke(device.getSecret());
                                    } catch (Exception e1) {
                                        ParkingController.this.showFormNow(ParkingController.this.describeThrowable(e1), false);
                                    }
                                    list.I().b(selected);
                                    ParkingController.this.refreshBluetoothState(form);
                                }
                            });
                        }
                    }
                });
            }
            final com.codename1.l.g_2 disconnectToggle = this.formManager.findFormToggle("notifyOnDisconnect", form);
            if (disconnectToggle != null) {
                disconnectToggle.a(new com.codename1.l.b.b_2() {
                    @Override
                    public void a(com.codename1.l.b.a_2 event) {
                        try {
                            // Sends the toggle's current state as a Boolean after every change.
                            // Failures are shown but the toggle is not reverted.
                            ConnectionManager.openConnection("now-bluetooth:setNotifyOnDisconnect").invoke(disconnectToggle.G() ? Boolean.TRUE : Boolean.FALSE);
                        } catch (Exception e1) {
                            ParkingController.this.showFormNow(ParkingController.this.describeThrowable(e1), false);
                        }
                    }
                });
            }
            final com.codename1.l.g_2 connectToggle = this.formManager.findFormToggle("notifyOnConnect", form);
            if (connectToggle != null) {
                connectToggle.a(new com.codename1.l.b.b_2() {
                    @Override
                    public void a(com.codename1.l.b.a_2 event) {
                        try {
                            ConnectionManager.openConnection("now-bluetooth:setNotifyOnConnect").invoke(connectToggle.G() ? Boolean.TRUE : Boolean.FALSE);
                        } catch (Exception e1) {
                            ParkingController.this.showFormNow(ParkingController.this.describeThrowable(e1), false);
                        }
                    }
                });
            }
            markFormSetUp(form);
        }
    }

    /**
     * The list listener is attached only on the first refresh. The title bar, onFormShown and
     * form.J() run on every refresh.
     */
    @Override
    protected void refreshPaymentSources(com.codename1.l.r form) {
        updateTitleBar(form);
        if (isFormNotSetUp(form)) {
            final com.codename1.l.w list = this.formManager.findFormList("paymentSourcesList", form);
            if (list != null) {
                list.a(new com.codename1.l.b.b_2() {
                    @Override
                    public void a(com.codename1.l.b.a_2 event) {
                        // A click with no selected row is ignored. Otherwise the row's index and
                        // the list count go to openPaymentSource, which derives its first-row and
                        // several-rows flags from them.
                        ScreenBinding selected = (ScreenBinding) list.H();
                        if (selected != null) {
                            openPaymentSource(selected, list.G(), list.x());
                        }
                    }
                });
            }
            markFormSetUp(form);
        }
        onFormShown(form);
        form.J();
    }

    /**
     * Applies the theme constant "NOWTextAreaRowsGap" to the label, falling back to -18 when the
     * theme does not define it.
     */
    private void styleTitleLabel(com.codename1.l.ai label) {
        label.v(com.codename1.l.f.g.a().a("NOWTextAreaRowsGap", -18));
    }

    @Override
    protected void refreshTitle(com.codename1.l.r form) {
        updateTitleBar(form);
        // Clears any session selection each time this form refreshes.
        this.sessionManager.deselectAll();
        styleTitleLabel(this.formManager.findFormLabel("formTitelText", form));
    }

    @Override
    protected void onStopFormShown(com.codename1.l.r form) {
        updateStopState(form);
    }

    /**
     * Refreshes the session-start form. One-time setup adds a location filter and, in LusoPark
     * style, switches every entry row, label, input and pointer to LusoPark UIIDs. Each refresh
     * then updates the title, footer notes and footer image, and in LusoPark style also the row
     * icons.
     */
    @Override
    protected void refreshStartForm(com.codename1.l.r form) {
        updateTitleBar(form);
        setFormEnabled(form, true);
        com.codename1.l.ai titleLabel = this.formManager.findFormLabel("formTitelLabel", form);
        styleTitleLabel(titleLabel);
        if (isFormNotSetUp(form)) {
            h_2 locationCombo = this.formManager.findFormCombo("locationCombo", form);
            if (locationCombo != null) {
                // The combo's "flowSpecifier" property holds a filter whose answer comes from
                // validateForm.
                locationCombo.b("flowSpecifier", new SelectionFilter() {
                    @Override
                    public boolean accept(h_2 combo) {
                        return ParkingController.this.validateForm(combo);
                    }
                });
            }
            if (isLusoParkStyle()) {
                com.codename1.l.k fields1 = this.formManager.findFormContainer("startContentFields1", form);
                if (fields1 != null) {
                    fields1.a_("LusoParkSessionOptionsPanel");
                    fields1.aL().a(ReceiptPainters.createGreenPanel(this.formManager));
                }
                this.formManager.findFormContainer("locationNumberRow", form).a_("LusoParkEnterRow");
                this.formManager.findFormButton("locationNumberLabel", form).a_("LusoParkEnterRowLabel");
                this.formManager.findComponent("locationNumberField", (com.codename1.l.k) form).a_("LusoParkEnterRowInput");
                this.formManager.findFormButton("locationNumberPointer", form).a_("LusoParkEnterRowPointer");
                // Assumes every name in legFieldNames is at least five characters long. A
                // 12-character name, for example, gives a 7-character base.
                for (int i = 0; i < legFieldNames.length; i++) {
                    String fieldName = legFieldNames[i];
                    // Dropping the five-character suffix gives the base name shared by the row, label and pointer.
                    String baseName = fieldName.substring(0, fieldName.length() - 5);
                    this.formManager.findFormContainer(baseName + "Row", form).a_("LusoParkEnterRow");
                    com.codename1.l.d_2 label = this.formManager.findFormButton(baseName + "Label", form);
                    // Only the known normal and large UIIDs are remapped to their LusoPark forms.
                    // A widget with any other UIID keeps it.
                    if ("enterRowLabel".equals(label.ae())) {
                        label.a_("LusoParkEnterRowLabel");
                    } else if ("enterRowLabelLarge".equals(label.ae())) {
                        label.a_("LusoParkEnterRowLabelLarge");
                    }
                    com.codename1.l.j input = this.formManager.findComponent(fieldName, (com.codename1.l.k) form);
                    if ("enterRowInput".equals(input.ae())) {
                        input.a_("LusoParkEnterRowInput");
                    } else if ("enterRowLargeInput".equals(input.ae())) {
                        input.a_("LusoParkEnterRowLargeInput");
                    }
                    com.codename1.l.d_2 pointer = this.formManager.findFormButton(baseName + "Pointer", form);
                    if ("enterRowPointer".equals(pointer.ae())) {
                        pointer.a_("LusoParkEnterRowPointer");
                    } else if ("enterRowPointerLarge".equals(pointer.ae())) {
                        pointer.a_("LusoParkEnterRowPointerLarge");
                    }
                }
            }
            markFormSetUp(form);
        }
        titleLabel.b(resolve("sessionOptionsTitle"));
        // footerImage ends up non-null only when the footer container exists, which makes the
        // footer use further down safe.
        com.codename1.l.t footerImage = null;
        com.codename1.l.j footer = this.formManager.findComponent("receiptFooterContainer", (com.codename1.l.k) form);
        if (footer != null) {
            footerImage = footer.aL().d();
        }
        com.codename1.l.j edge = this.formManager.findComponent("receiptEdgeContainer", (com.codename1.l.k) form);
        com.codename1.l.ai footerNotes = this.formManager.findFormLabel("footerNotes", form);
        com.codename1.l.k notesContainer = this.formManager.findFormContainer("notesContainer", form);
        if (footerNotes != null) {
            String notes = resolve("sessionStartFooterNotes");
            // Blank or null notes hide the edge and notes and reset notesContainer to "Container".
            // Non-blank notes show them and switch it to "receiptBodyContainer".
            if (notes != null && notes.trim().length() > 0) {
                if (edge != null) {
                    showComponent(edge);
                    edge.j(edge.aL().d().k());
                }
                footerNotes.b(notes);
                showComponent(footerNotes);
                if (notesContainer != null) {
                    notesContainer.a_("receiptBodyContainer");
                }
            } else {
                if (edge != null) {
                    hideComponent(edge);
                }
                hideComponent(footerNotes);
                if (notesContainer != null) {
                    notesContainer.a_("Container");
                }
            }
        }
        boolean lusoPark = isLusoParkStyle();
        if (lusoPark) {
            this.formManager.findFormButton("locationLabel", form).e(this.formManager.loadResource("start_location_icon.png"));
            this.formManager.findFormButton("carSelectLabel", form).e(this.formManager.loadResource("start_vehicle_icon.png"));
            this.formManager.findFormButton("durationLabel", form).e(this.formManager.loadResource("start_duration_icon.png"));
            this.formManager.findFormButton("cancelButton", form).a_("halfRedButton");
            // In LusoPark style the advanced rows are hidden on every refresh, not only on the
            // first one.
            hideAdvancedRows(form);
        }
        if (footerImage != null) {
            com.codename1.l.t img = footerImage;
            // In LusoPark style the footer background is replaced with start_form_bottom.png, and
            // the footer is adjusted from that image instead of the one it had.
            if (lusoPark) {
                img = this.formManager.loadResource("start_form_bottom.png");
                footer.aL().a(img);
            }
            footer.j(img.k());
        }
        this.formManager.findFormComponent("carSelectLabel", form).b(resolve("startCarLabel"));
    }

    /**
     * Action 1 runs the stop command and 2 runs the stop confirmation. 3 is accepted and does
     * nothing, and any other value only prints a warning.
     */
    private void runStopFormAction(int action) {
        if (action == 1) {
            onStopCommand();
        } else if (action == 2) {
            onStopFormConfirm();
        } else if (action != 3) {
            System.out.println("warning: unknown stop form open action: " + action);
        }
    }

    /**
     * The "showStopConfirmOnLoad" property is a one-shot request. It is cleared before the action
     * runs, so reopening the form does not repeat it, and a value of 0 is ignored.
     */
    @Override
    protected void onStopFormOpen(com.codename1.l.r form) {
        schedulePoll(false);
        Integer action = (Integer) form.e("showStopConfirmOnLoad");
        if (action != null && action.intValue() != 0) {
            form.b("showStopConfirmOnLoad", (Object) null);
            runStopFormAction(action.intValue());
        }
        updateStopState(form);
    }

    /**
     * Does nothing unless exit is allowed. The stop forms poll with the active session's ID and
     * sessionsForm polls with a null ID; any other form returns before the counter changes. For
     * example, a counter at 4 becomes 5 and the poller receives 5. The poller itself runs through
     * runOnFormThread.
     */
    public void updateStopState(com.codename1.l.r form) {
        if (!isExitAllowed()) {
            return;
        }
        String formName = form.bf();
        String sessionId;
        if ("stopForm".equals(formName) || "stopFormEVC".equals(formName)) {
            sessionId = this.activeSession.getSession().sessionID;
        } else if (!"sessionsForm".equals(formName)) {
            return;
        } else {
            sessionId = null;
        }
        int number = this.requestCounter + 1;
        this.requestCounter = number;
        runOnFormThread(new SessionPoller(this, number, formName, sessionId));
    }

    /**
     * The int comes from the caller: refreshPendingBadge passes the form's W() less the space used
     * by other containers, and prepareConfirmForm passes the form's W() unchanged.
     */
    protected SessionBadgeComponent createSessionBadge(int index) {
        return new SessionBadgeComponent(this, this.formManager, index, false, false);
    }

    @Override
    protected void refreshPendingBadge(com.codename1.l.r form) {
        updateTitleBar(form);
        // The badge is created once per form and stored in the "pendingSessionBadge" property, so
        // later refreshes reuse it.
        if (((SessionBadgeComponent) form.e("pendingSessionBadge")) == null) {
            com.codename1.l.j badgeContainer = this.formManager.findComponent("sessionBadgeContainer", (com.codename1.l.k) form);
            if (badgeContainer != null) {
                // Space for the badge is W() of the buttons container, plus the location and cost
                // containers when present, plus formStyle's value. For example, 100 + 50 + 40 + 10
                // = 200 against a form value of 800 gives 600.
                int height = this.formManager.findFormContainer("buttons", form).W();
                com.codename1.l.k locationContainer = this.formManager.findFormContainer("locationContainer", form);
                if (locationContainer != null) {
                    height += locationContainer.W();
                }
                com.codename1.l.k costContainer = this.formManager.findFormContainer("costContainer", form);
                if (costContainer != null) {
                    height += costContainer.W();
                }
                if (this.formStyle != null) {
                    height += this.formStyle.a().k();
                }
                SessionBadgeComponent badge = createSessionBadge(form.W() - height);
                this.formManager.findFormContainer("stopContentFields1", form).b(badgeContainer, badge, null);
                form.b("pendingSessionBadge", (Object) badge);
            }
        }
        // The cancel flag is the inverse of paymentState visibility: a hidden payment state shows
        // the cost and the cancel and confirm buttons.
        updatePendingBadge(form, this.paymentState.getSource(), !this.paymentState.isVisible(), null);
        form.J();
        if (!this.paymentState.isVisible()) {
            showComponent(this.formManager.findFormButton("cancelPaymentButton", form));
            showComponent(this.formManager.findFormButton("confirmPaymentButton", form));
        } else {
            hideComponent(this.formManager.findFormButton("cancelPaymentButton", form));
            hideComponent(this.formManager.findFormButton("confirmPaymentButton", form));
            refreshFormBadge(form, statusLabel);
        }
        // tryAgainButtons is always hidden at the end of this refresh, whatever updatePendingBadge
        // chose.
        hideComponent((com.codename1.l.j) this.formManager.findFormContainer("tryAgainButtons", form));
    }

    /**
     * Posts the work to the form thread. Does nothing if the form has no "formBadge" property.
     */
    private void refreshFormBadge(final com.codename1.l.r form, final ParkingRecord record) {
        runOnFormThread(new Runnable() {
            @Override
            public void run() {
                SessionBadgeComponent badge = (SessionBadgeComponent) form.e("formBadge");
                if (badge != null) {
                    badge.bindSession(record, true, false, false, null, false, false);
                }
            }
        });
    }

    /**
     * With a pending badge, binds the record and, when details exist, stores their image and icon
     * as the defined actions of the try-again and wait buttons and shows them. Without a badge,
     * clears the pending texts and fills them from details. If there are no details and formFields
     * is null, the form named by the session's info is shown instead. Both paths then finish zone
     * selection and show or hide the cost row.
     */
    protected void updatePendingBadge(com.codename1.l.r form, ParkingRecord record, boolean showCancel, PermitDetails details) {
        SessionBadgeComponent badge = (SessionBadgeComponent) form.e("pendingSessionBadge");
        if (badge != null) {
            badge.bindSession(record, true, false, showCancel, null, false, details != null);
            if (details != null) {
                com.codename1.l.d_2 tryAgain = this.formManager.findFormButton("tryAgainButton", form);
                if (tryAgain != null) {
                    tryAgain.b("definedAction", details.getImage());
                }
                com.codename1.l.d_2 waitMore = this.formManager.findFormButton("waitSomeMoreButton", form);
                if (waitMore != null) {
                    waitMore.b("definedAction", details.getIcon());
                }
            }
            com.codename1.l.k tryAgainButtons = this.formManager.findFormContainer("tryAgainButtons", form);
            if (details != null) {
                showComponent((com.codename1.l.j) tryAgainButtons);
            } else {
                hideComponent((com.codename1.l.j) tryAgainButtons);
            }
        } else {
            this.formManager.findFormLabel("pendingTitle", form).b("");
            this.formManager.findFormLabel("pendingSubtext", form).b("");
            if (details != null) {
                setPendingTexts(details.getName(), details.getStyle());
                bindDefinedAction(details.getImage(), details);
            } else if (this.formFields == null) {
                showFormByName(record.getSession().info);
            }
        }
        completeZoneSelection(record, form);
        if (showCancel) {
            // The total comes from the session's costSummary, so showCancel requires the record to
            // have a session.
            this.formManager.findFormComponent("totalCostValue", form).b(record.getSession().costSummary);
            showComponent((com.codename1.l.j) this.formManager.findFormContainer("costContainer", form));
        } else {
            hideComponent((com.codename1.l.j) this.formManager.findFormContainer("costContainer", form));
        }
        form.J();
    }

    @Override
    protected void refreshActionArea(com.codename1.l.r form) {
        // Runs the pending task only while the payment state is visible. Otherwise this hook does
        // nothing.
        if (this.paymentState.isVisible()) {
            runTask(createPendingTask(form, this.paymentState, false));
        }
    }

    @Override
    protected boolean onHomeKey() {
        return navigateHome();
    }

    @Override
    protected boolean openPendingForm() {
        // Same task as refreshActionArea, but against pendingForm and with the flag set to true.
        runTask(createPendingTask(this.formManager.getForm("pendingForm"), this.paymentState, true));
        return true;
    }

    /**
     * The sightseeing button shows only outside pending mode, and only when a cached splash is
     * found; a splash is looked up only when the session has an owner partner ID. Its text depends
     * on whether that splash is enabled.
     */
    private void updateStopButtons(com.codename1.l.r form, boolean pendingMode, ParkingRecord record) {
        com.codename1.l.d_2 sightseeing = this.formManager.findFormButton("sightseeingButton", form);
        if (!pendingMode) {
            String ownerPartnerId = record.getSession().ownerPartnerID;
            LabeledToggle toggle = null;
            if (ownerPartnerId != null) {
                toggle = SplashImageManager.getCachedSplash(this.infoFileMap, record);
            }
            if (toggle != null) {
                sightseeing.b("infoFileIdProperty", toggle.getLabel());
                sightseeing.b(resolve(toggle.getEnabled() ? "infoMenuDisplayCommand" : "sightseeingCommand"));
                showComponent(sightseeing);
            } else {
                hideComponent(sightseeing);
            }
        } else {
            hideComponent(sightseeing);
        }
        // isPaid becomes true only outside pending mode, for a record with no view that is not
        // payable and whose session exists without usable funds. The cost container shows only
        // then, and only if no subscription payment is pending.
        boolean isPaid = false;
        if (pendingMode) {
            showComponent((com.codename1.l.j) this.formManager.findFormContainer("stopContentFields2", form));
        } else {
            hideComponent((com.codename1.l.j) this.formManager.findFormContainer("stopContentFields2", form));
            if (record.getView() == null && !record.isPayable()) {
                ParkingSession session = record.getSession();
                if (session != null && !session.hasUsableFunds()) {
                    isPaid = true;
                }
            }
        }
        if (!isPaid || (this.cachedSubscription != null && this.cachedSubscription.isPaymentPending())) {
            hideComponent((com.codename1.l.j) this.formManager.findFormContainer("costContainer", form));
        } else {
            showComponent((com.codename1.l.j) this.formManager.findFormContainer("costContainer", form));
        }
    }

    /**
     * Sets the confirm title, creates the form badge once and stores it in "formBadge" for later
     * reuse. The badge is hidden and the title shown on every call.
     */
    @Override
    protected void prepareConfirmForm(com.codename1.l.r form) {
        updateTitleBar(form);
        com.codename1.l.ai titleText = this.formManager.findFormLabel("formTitelText", form);
        titleText.b(resolve("pleaseConfirmTitle"));
        SessionBadgeComponent badge = (SessionBadgeComponent) form.e("formBadge");
        if (badge == null) {
            com.codename1.l.j badgeContainer = this.formManager.findComponent("sessionBadgeContainer", (com.codename1.l.k) form);
            if (badgeContainer != null) {
                badge = createSessionBadge(form.W());
                this.formManager.findFormContainer("startContentFields", form).b(badgeContainer, badge, null);
                form.b("formBadge", (Object) badge);
            }
        }
        hideComponent((com.codename1.l.j) badge);
        showComponent(titleText);
    }
}
