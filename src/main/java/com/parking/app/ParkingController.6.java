/*
 * Builds the action buttons shown for a parking permit, offers a sorted car choice dialog,
 * switches forms into and out of a painted loading mode, and prepares title bars and background
 * painters before forms are shown. Title preparation in applyTitle and updateTitleBar always
 * starts with beforeFormShow, which calls stopLoading, so showing any form clears the loading
 * state that applyFormLoading set up. Loading mode relies on shared state: the synchronized
 * loadingForms list, formFields from setLoadingButtons, the lazily built messageLayout and the
 * pending statusLabel2. The painters and animations run later, at paint time, and read these
 * fields then rather than copying them when they are installed. saveConfig stores a record through
 * the shared sessionStore.
 */
package com.parking.app;

import com.codename1.l.h_2;
import com.codename1.l.i_2;
import com.app.payment.FormRenderer;
import com.app.payment.FormUtils;
import com.parking.app.common.ViewState;
import com.parking.app.common.analytics.AnalyticsLogger;
import com.parking.app.payment.cars.CarModelCatalog;
import com.parking.app.permit.PermitResponse;
import com.parking.app.ui.MessageLayout;
import com.selvevia.car.CarRegistrationFlow;
import ee.brivono.framework.mobile.Connection;
import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.LocationListener2;
import ee.brivono.framework.mobile.MediaEngine;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.SerialPair;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.UserProfile;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.LabeledTarget;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.menu.ComboboxOpener;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.model.Account;
import ee.brivono.framework.mobile.model.NameFormatter;
import ee.brivono.framework.mobile.net.Session;
import ee.brivono.framework.mobile.notify.TimerProvider;
import ee.brivono.framework.mobile.store.StoreInfo;
import java.util.Vector;

/**
 * formStyle is dereferenced without a null check in applyTitle, updateTitleBar and the title
 * painters, so it must be set before any of them run; a null mapFieldC, carPicker,
 * backButtonOverlay or bgImage only selects a simpler path.
 */
public class ParkingController extends BaseController.AbstractComponentHandler implements  
NameFormatter, MobileApp.FormListener, LocationListener2, Session, Resolver,
HeaderSource, Availability, Gateway, SessionProvider, TimerProvider {
    static ParkingController instance;
    /**
     * Shared by every instance; saveConfig passes it to StringUtil.writeRecordSync together with
     * navigator.
     */
    static final Vector sessionStore = new Vector<>();
    private static int pollIntervalMs = 250;
    private static int maxRetries = 2;

    // forms that are currently shown in loading mode
    private Vector loadingForms;
    private boolean compactLayout;
    /**
     * configureButton asks it for the bounds applied to every configured button, so it must be
     * non-null before buttons are built.
     */
    private FormRenderer accountBuilder;
    MediaEngine navigator;
    com.codename1.l.v statusLabel;
    com.parking.app.reminder.CalendarReminders accountTable;
    private com.codename1.l.t spinnerImage;
    private com.codename1.l.t spinnerOverlayImage;
    private com.codename1.l.t accountForm;

    private LabeledTarget formStyle;

    private LabeledTarget carPicker;

    private LabeledTarget mapFieldC;

    private LabeledTarget backButtonOverlay; //The Title Back Button Image

    private ScheduledTask backButtonTask;

    private ScheduledTask pendingForm;

    /**
     * Spinner label whose loading state is still pending; stopLoading replays
     * invokeLoadingCallback for it, and invokeLoadingCallback clears the field when given this
     * same object, so it is handled at most once.
     */
    com.codename1.l.v statusLabel2;

    private PageState sessionState;

    private LabeledTarget bgImage;

    /**
     * Created lazily by applySplashPosition and then shared by every form that takes the plain
     * background path.
     */
    private com.codename1.l.z resourceBundle;

    private com.codename1.l.r currentForm2;

    public String title;
    protected MobileApp formManager;
    public PollTask pollTask;
    int counter = 0;
    /**
     * Cleared by beforeFormShow the first time a form other than splashScreen or mapShowForm is
     * shown; nothing here sets it back to true, and paintSpinner passes it on to messageLayout.
     */
    private boolean showSplash = true;
    long lastUpdateTime = 0L;
    UserProfile activeProfile = null;
    public Account account = null;
    public PermitResponse permitResponse = null;
    boolean busy = false;
    private boolean started;
    /**
     * Passed to messageLayout.paint; applyFormLoading sets it back to null whenever a form enters
     * the full or fullCircle loading mode.
     */
    private String currentForm;
    Vector pendingItems;
    /**
     * Latest array given to setLoadingButtons, read by the spinner painter and animation;
     * applyFormLoading clears it when a form enters full or fullCircle mode.
     */
    private com.codename1.l.d_2[] formFields;
    private com.codename1.l.t currentFormTarget;
    /**
     * Built on first use in paintSpinner from the small spinner image texts.
     */
    private MessageLayout messageLayout;
    private ViewState viewState;
    /**
     * Counts resetForm calls; nothing here decrements it.
     */
    private int resetCount;
    private boolean optionFlag;
    private UserProfile pendingProfile;

    /**
     * Bound to one form: completion hands that form to showLoadedForm, while start, failure and
     * cancellation do nothing, so a failed or cancelled task never shows the form.
     */
    private class FormCallback implements MobileApp.TaskCallback {
        private com.codename1.l.r form;

        FormCallback(com.codename1.l.r form1) {
            form = form1;
        }

        @Override
        public void onComplete(MobileApp.CancellableTask task, Object result) throws Exception {
            showLoadedForm(form);
            
        }

        @Override
        public void onStarted(MobileApp.CancellableTask task, Object result) {
            
        }

        @Override
        public void onFailed(MobileApp.CancellableTask task, Object result, Exception ex) {
            
        } 

        @Override
        public void onCancelled(MobileApp.CancellableTask task, Object result) {
            
        }
    };

    /**
     * Chooses the text, the style flag and the click action from the permit. With charge tips
     * enabled and not blocked, a car entry found in the catalog gives the text showTipsForCar with
     * each "%s" replaced by the entry label, and its value is kept for the click. Without an entry
     * the dropdown style is used and the text depends on whether the permit has cars. Otherwise
     * the text comes from describeStore and a click opens the store.
     */
    public com.codename1.l.d_2 buildCarButton(final PermitDetails permit,
            final StoreInfo store, final CarModelCatalog catalog) {
        final com.codename1.l.d_2 button = new com.codename1.l.d_2();
        boolean disabledButton;
        final String onClick;
        final String selectedValue;
        if (permit.isChargeTipsEnabled() && !permit.isChargeTipsBlocked()) {
            SerialPair carEntry = CarRegistrationFlow.loadCarSelectionEntry(catalog, this, permit.getSelectedCarId());
            if (carEntry != null) {
                disabledButton = false;
                onClick = StringUtil.replaceAll(resolve("showTipsForCar"), "%s", carEntry.getLabel());
                selectedValue = carEntry.getValue();
            } else {
                disabledButton = true;
                selectedValue = null;
                if (permit.hasCars()) {
                    onClick = resolve("checkCarChargeTipsCommand");
                } else {
                    onClick = resolve("selectCarForChargeTipsCommand");
                }
            }
        } else {
            selectedValue = null;
            disabledButton = false;
            onClick = describeStore(store);
        }
        // The listener is built here but its body runs only later, inside runOnFormThread.
        configureButton(button, 
            new com.codename1.l.b.b_2() {
                @Override
                public void a(com.codename1.l.b.a_2 evt) {
                    runOnFormThread(new Runnable() {
                        @Override
                        public void run() {
                            // The permit flags are read again at click time, while selectedValue
                            // and the text were fixed at build time; if tips became enabled after
                            // building, selectedValue is null and the car combo dialog opens
                            // instead.
                            if (permit.isChargeTipsEnabled() && !permit.isChargeTipsBlocked()) {
                                if (selectedValue != null) {
                                    showAlert(resolve("language_code"), selectedValue);
                                } else {
                                    showComboDialog(catalog, button);
                                }
                            } else {
                                openStore(store);
                                
                            }
                        }
                    });
                }
            }, onClick, disabledButton);
        return button;
    }
    /**
     * 
     * @param button the button to configure
     * @param b the listener invoked on click
     * @param s the button text
     * @param isDisabled true for the car selection style with a dropdown icon
     * 
     */
    public void configureButton(com.codename1.l.d_2 button,
            com.codename1.l.b.b_2 b, String s, boolean isDisabled) {   
        // The flag only picks the style and the dropdown icon; the listener is attached in both
        // branches, so a button built with isDisabled true still reacts to clicks.
        if(isDisabled){
                    button.a_("ChargeTipsButton");
                    button.b(s);
                    button.e(formManager.loadResource("dropdown normal.png"));
                    button.t(1);
        }else{
            button.b(s);

            button.a_("CapitalButton");
        }
        // Bounds are computed only after text, style and icon are set, and the a() and b() results
        // are copied onto the button through k and l.
        com.codename1.l.c.a_2 buttonBounds = accountBuilder.computeBounds(button);

        button.k(buttonBounds.a());
        button.l(buttonBounds.b());
        
        button.a(b);          
    }
    
    
    /**
     * A null y2 gives no store, no catalog, no callback and autoRenewalInfo true, so only the
     * default button is built. A permit without cars puts the car button first, then the callback
     * button if a callback listener exists. A permit with cars puts the default button first and
     * the car button second when a store exists.
     */
    protected void buildButtons(final com.codename1.l.b.b_2 bd, final PermitDetails y2) {
        final StoreInfo carManager = y2 != null ? y2.getStoreOptions().getStore() : null;
        final CarModelCatalog source = y2 != null ? y2.getStoreOptions().getCatalog() : null;
        boolean autoRenewalInfo = y2 != null ? y2.hasCars() : true;
        
        final com.codename1.l.b.b_2 albums = y2 != null ? y2.getCallbackListener() : null;
        
        // && binds tighter than ||, so this is (carManager != null && autoRenewalInfo) || albums
        // != null; for a permit without cars but with a store and a callback listener it is false
        // || true, giving two slots.
        boolean addSecondButton = carManager != null && autoRenewalInfo || albums != null;
        int cnt = 1;
        if (addSecondButton) {
            cnt = 2;
        }
        
        com.codename1.l.d_2[] buttonBar = new com.codename1.l.d_2[cnt];
        // autoRenewalInfo is false only when y2 is non-null, so buildCarButton always gets a real
        // permit on this branch.
        if (!autoRenewalInfo) {
            buttonBar[0] = buildCarButton(y2, carManager, source);
            if (addSecondButton) {
                buttonBar[1] = buildCallbackButton(albums);
            }
        } else {
            buttonBar[0] = buildDefaultButton(bd);
            // autoRenewalInfo is true here, so a non-null carManager already made addSecondButton
            // true and the array has room for index 1.
            if (carManager != null) {
                buttonBar[1] = buildCarButton(y2, carManager, source);
            }
        }
        setLoadingButtons(buttonBar);
    }
    
    
    /**
     * Records the buttons in formFields and sends them on the setFormLoadingModeSpinnerButtons
     * connection; any failure is printed and not rethrown.
     */
    public void setLoadingButtons(com.codename1.l.d_2[] btns) {
        try {
            Connection connection = ConnectionManager.openConnection("now-ui:setFormLoadingModeSpinnerButtons");
            // Assigned only after the connection opens, so if openConnection throws the previous
            // array stays in formFields.
            this.formFields = btns;
            connection.send(this.formFields);
        } catch (Exception ex) {
            ex.printStackTrace();
        }        
    }
    
    // shows a combo dialog listing the cars of the catalog
    public void showComboDialog(final CarModelCatalog source, com.codename1.l.d_2 callingButton) {        
        final h_2 f = new h_2();
        
        com.codename1.l.e.d lst = new com.codename1.l.e.d();
        lst.a( resolve("hintComboSelect"));
        
        // Resolved once when the dialog is built; the selection listener reuses this value.
        final String defaultValue = resolve("language_code");

        Vector vector = new Vector();
        {
            // Reads index 0, 1, 2 and so on, and stops at the first index where either the label
            // or the number is null; entries after such a gap are never listed, and a null at
            // index 0 leaves only the hint.
            int  i = 0;
            boolean firstSelector = true;
            while(firstSelector) {
                String label = source.getLabel(this, i);
               if(label != null) {
                   String number = source.getNumber(i);
                   if(number != null){
                        vector.addElement(new SerialPair(label, number));
                        i++;
                   } else {
                        firstSelector = false;
                   } 
               } else {
                   firstSelector = false;
               }
            }
        }
        // Sorting happens before the entries are added, so the dialog lists them in the order
        // sortVector produces.
        sortVector(vector, null);
        for(int iter = 0 ; iter < vector.size() ; iter++) {
            lst.a(vector.elementAt(iter));
        }


        f.a(lst);

        UiUtils.setActionListener(f, new com.codename1.l.b.b_2() {

            @Override
            public void a(com.codename1.l.b.a_2 evt) {
                // Only a SerialPair selection acts; any other object, such as the leading hint
                // text, is ignored.
                Object itemId = f.H();
                if(itemId instanceof SerialPair) {
                    SerialPair ps = (SerialPair)itemId;
                    showAlert(defaultValue, ps.getValue());
                }
            }
        });
        f.b("comboDialogKey", resolve("selectCarForChargeTipsCommand"));
        // These four values are copied from callingButton before ComboboxOpener.open, so the
        // dialog already holds them when it opens.
        f.g(callingButton.am());
        f.h(callingButton.an());
        f.k(callingButton.V());
        f.l(callingButton.W());                
        ComboboxOpener.open(f);
    }
    
    /**
     * Clears currentForm2 and counts the reset; showAlert always does this before showing its
     * view.
     */
    public void resetForm() {
        currentForm2 = null;
        resetCount++;
    }
    
    /**
     * Both callers pass resolve("language_code") as ps and a car value as string.
     */
    private void showAlert(String ps, String string) {
        resetForm();
        showWebViewWithBack(true, ps, string, 0x10);
    }
    
    public void showLoading(com.codename1.l.k f) {
        applyFormLoading(f, statusLabel);
    }
    
    private String getButtonLineScale(com.codename1.l.f.g s) {
        return s.b("NOWSpinnerMode", "normal");
    }
    
    /**
     * Maps "fullCircle" to 1 and "full" to 2; every other value, including "normal", gives 0,
     * which applyFormLoading handles on the button container path.
     */
    private int getSpinnerModeCode(com.codename1.l.f.g s) {
        String mode = getButtonLineScale(s);
        if("fullCircle".equals(mode)) {
            return 1;
        }
        if("full".equals(mode)) {
            return 2;
        }
        return 0;
    }

    /**
     * Puts the given form into loading mode with a spinner painter and animation,
     * otherwise passes the loading state on to the form's button container.
     */
    protected void applyFormLoading(com.codename1.l.k osz, final com.codename1.l.v btnspinner) {
        // Unless the form is splashScreen, a spinner whose bx() is null gets back the image saved
        // under originalSpinnerImageProp, if one was saved.
        if((osz == null || !"splashScreen".equals(osz.bf())) && btnspinner.bx() == null) {
            com.codename1.l.t img = (com.codename1.l.t)btnspinner.e("originalSpinnerImageProp");
            if(img != null) {
                btnspinner.e(img);
            }
        }
        com.codename1.l.f.g s = com.codename1.l.f.g.a();
        int mode = getSpinnerModeCode(s);
        // Form-level loading applies only to modes 1 and 2 and only when osz is a
        // com.codename1.l.r; other cases go to the button container path below.
        if((2 == mode || 1 == mode) && osz instanceof com.codename1.l.r) {
            if(loadingForms == null) {
                loadingForms = new Vector();
            }
            // Cleared before checking spinnerImage, so entering full or fullCircle mode always
            // drops any earlier button array and form name.
            currentForm = null;
            formFields = null;
            final com.codename1.l.r r = (com.codename1.l.r)osz;
            // When spinnerImage is not a com.codename1.l.a.g, nothing is installed and control
            // falls through to the button container path; when it is, the return below skips that
            // path even for a form already in loading mode.
            if(spinnerImage instanceof com.codename1.l.a.g) {
                synchronized(loadingForms) {
                    // Synchronized with stopLoadingForms on the same list, and a form already
                    // listed gets no second painter or animation.
                    if(!loadingForms.contains(r)) {
                        loadingForms.addElement(r);
                        try {
                            Connection connection = ConnectionManager.openConnection("now-ui:setFormToLoadingMode");
                            connection.send(r);
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }

                        final com.codename1.l.f.e img = s.a("spinnerImageText");
                        final com.codename1.l.f.e imgSuffix = s.a("spinnerImageSuffixText");
                        int headerSize = 0;
                        final boolean fullCircle = 1 == mode;
                        
                        // fullCircle reserves a header area: UiUtils.getDefaultValue() plus the
                        // W() of the upperTitle container when found, for example 40 plus 60 gives
                        // 100.
                        if(fullCircle) {
                            headerSize = UiUtils.getDefaultValue();
                            com.codename1.l.k title = formManager.findContainer("upperTitle", r);
                            if(title != null) {
                                headerSize += title.W();
                            }
                        }
                        final boolean titleNew;
                        // Only fullCircle splashScreen and pendingForm forms count as titleNew and
                        // skip the covering pass in the painter.
                        if(fullCircle) {
                           String formName = r.bf();
                           titleNew = "splashScreen".equals(formName) || "pendingForm".equals(formName);
                        } else {
                           titleNew = false;
                        }
                        
                        // the small spinner layout is created again on the next paint
                        messageLayout = null; 
                        
                        final int headerHeight = headerSize;

                        r.a(new com.codename1.l.z() {
                                private com.codename1.l.z underlying = null;

                                @Override
                                public void a(com.codename1.l.s g, com.codename1.l.c.d rect) {
                                    try {
                                        if(underlying != null) {
                                            underlying.a(g, rect);
                                        }
                                        // Modes other than fullCircle use the small spinner
                                        // painter and draw nothing else.
                                        if(!fullCircle) {
                                            paintSpinner(g, rect, img, imgSuffix);
                                            return;
                                        }
                                        
                                        // The covering pass starts headerHeight further along
                                        // rect.f() and is shortened by the same amount in
                                        // rect.c().b(); with rect.f() 0, rect.c().b() 800 and
                                        // headerHeight 100 it spans 100 to 800.
                                        if(!titleNew) {
                                            g.a(0xffffff);
                                            g.d(229);
                                            g.d(rect.e(), rect.f() + headerHeight, 
                                                    rect.c().a(), rect.c().b() - headerHeight);
                                        }
                                        g.d(255);
                                        g.a(0xc1dea0);

                                        // ww is a third of rect.c().a() and is offset by half the
                                        // space left over; with rect.c().a() 300, ww is 100 and
                                        // the offset is 100, and a zero size skips drawing.
                                        int ww = rect.c().a() / 3;
                                        if (ww > 0) {
                                            g.c((rect.e() + (rect.c().a() - ww)/2),
                                                                (rect.f() + (rect.c().b() - ww)/2), ww, ww,
                                                                0, 360);
                                        }
                                        
                                        // a pulsing inner circle that grows and fades once per second
                                        long millis = System.currentTimeMillis() % 1000;
                                        // At 500 ms into the second, theta_1 is 0.5, so with ww
                                        // 100 the diameter is 50 and alpha is 255 - 127.5,
                                        // truncated to 127; at 0 ms the diameter is 0 and nothing
                                        // is drawn.
                                        double theta_1 = 1.0 * millis / 1000.0;
                                        int diameter = (int)(ww*theta_1);
                                        if (diameter > 0) {
                                            g.a(0x93c659);
                                            int alpha = (int)(255.0 - millis * 255.0 / 1000.0);
                                            // millis stays between 0 and 999, so alpha stays
                                            // between 255 and 0; the clamps keep that range
                                            // explicit.
                                            if(alpha < 0) {
                                                alpha = 0;
                                            }
                                            if(alpha > 255){
                                                alpha = 255;
                                            }
                                            g.d(alpha);
                                            g.c((rect.e() + (rect.c().a() - diameter)/2),
                                                    (rect.f() + (rect.c().b() - diameter)/2), diameter, diameter,
                                                    0, 360);
                                            
                                        }
                                        g.d(255);
                                    } catch(Exception err){
                                        logError("spinnerPainterErr", err);
                                    }        
                                }
                        });

                        // fullCircle counts time from the first call: for 100 ms it reports no
                        // change, and after that every call triggers r.aD() and returns true,
                        // because oldCount is never reset. Other modes report a change only when
                        // MessageLayout.create(...).animate() says so.
                        com.codename1.l.a.a_2 animation = new com.codename1.l.a.a_2() {
                            private long oldCount = -1;
                            @Override
                            public boolean c() {
                                if(fullCircle) {
                                    if(oldCount == -1) {
                                        oldCount = System.currentTimeMillis();
                                    }
                                    if(System.currentTimeMillis() - oldCount > 100){
                                        r.aD();
                                        return true;
                                    }
                                    return false;
                                }
                                boolean changed = MessageLayout.create(
                                        currentFormTarget, 
                                        formFields,
                                        spinnerOverlayImage, spinnerImage).animate();
                                if(changed) {
                                    r.aD();
                                }
                                return changed;
                            }

                            @Override
                            public void a(com.codename1.l.s g) {
                            }
                        };
                        // Stored under spinningAnimation so that stopLoadingForms can find it and
                        // call r.d with it.
                        r.a(animation);
                        r.b("spinningAnimation", animation);
                    }

                    return;
                }
            }
        } 
        
        // Forms of type com.codename1.l.m are left untouched on the button path.
        if(osz instanceof com.codename1.l.m) {
            return;
        }
        
        // Uses the form's buttons container, calling hasComponent and J() first when isNotReplaced
        // is false.
        com.codename1.l.k buttons = formManager.findContainer("buttons", osz);
        if(!formManager.isNotReplaced(buttons)){
            hasComponent((com.codename1.l.j)buttons);
            buttons.J();
        }
        // Nothing more happens when the container's af() is null.
        com.codename1.l.k progress = buttons.af();
        
        if(progress != null){
            finishLoading(progress, buttons, btnspinner);
        }
    }

    /**
     * Builds messageLayout on first use and passes the current loading state to it on each paint.
     */
    private void paintSpinner(com.codename1.l.s g, com.codename1.l.c.d rect, com.codename1.l.f.e img, com.codename1.l.f.e imgSuffix) {
        if(messageLayout == null) {
            com.codename1.l.f.g s = com.codename1.l.f.g.a();
            messageLayout = new MessageLayout(this,
                                s.a("smallSpinnerImageText"), 
                                s.a("smallSpinnerImageSuffixText"), 
                                null);
        }
        
        messageLayout.paint(g, rect, img, imgSuffix,
            currentForm,
            currentFormTarget,
            formFields,
            showSplash,
            spinnerOverlayImage, spinnerImage);
    }
    
    /**
     * All forms leave loading mode first; then the callback gets loc, btn and curSelected in that
     * order, which the button path fills with progress, buttons and btnspinner.
     */
    private void finishLoading(com.codename1.l.k loc, com.codename1.l.v btn, com.codename1.l.j curSelected) {
        stopLoadingForms();
        invokeLoadingCallback(loc, btn, curSelected);
    }
    
    /**
     * The change is not applied now but queued with MobileApp.callSerially, and only when
     * formManager, the spinner, its af() and img are all non-null.
     */
    private void invokeLoadingCallback(final com.codename1.l.k img, final com.codename1.l.v currentSpinner, final com.codename1.l.j curSelected) {
        
        // Identity comparison: clearing the pending label here stops stopLoading from replaying
        // it.
        if(statusLabel2 == currentSpinner ){
            
            statusLabel2 = null;
        }


        if(formManager != null && currentSpinner != null ){
            if(currentSpinner.af() != null && img  != null) {


                Runnable r2 = new Runnable(){
                        public void run(){
                            img.b( currentSpinner, curSelected, null);
                            img.J();
                        }
                };
                MobileApp.callSerially(r2);
            
            }
        }
    }
    
    /**
     * Each listed form gets a not-loading message, the result of setTitleFormNotLoading, and loses
     * its stored spinning animation. FormUtils.refresh then runs once, whenever the list was ever
     * created.
     */
    private void stopLoadingForms() {
        if(loadingForms != null) {
            synchronized (loadingForms) {
                while(!loadingForms.isEmpty()) {
                    // Removing from the end keeps each index valid while the list shrinks, and a
                    // failed connection is only printed, so the remaining forms are still
                    // processed.
                    int index = loadingForms.size() - 1;
                    com.codename1.l.r r = (com.codename1.l.r)loadingForms.elementAt(index);
                    try {
                        Connection connection = ConnectionManager.openConnection("now-ui:setFromToNotLoadingMode");
                        connection.send(r);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                    r.a(setTitleFormNotLoading(r));
                    com.codename1.l.a.a_2 an = (com.codename1.l.a.a_2)r.e("spinningAnimation");
                    if(an != null) {
                        r.d(an);
                    }
                    r.b("spinningAnimation", null);
                    loadingForms.removeElementAt(index);
                }
            }
            FormUtils.refresh(this);
        }
    }
    
    /**
     * Takes all forms out of loading mode and restores the pending spinner label, if any.
     */
    public void stopLoading() {
        // Forms are released before the pending label is replayed; the replay then clears
        // statusLabel2 itself because it passes that same object.
        stopLoadingForms();
        
        if(statusLabel2 != null) {
            invokeLoadingCallback(statusLabel2.af(), statusLabel2, (com.codename1.l.j)statusLabel2.e("$original$"));
        }
    }

    
    /**
     * Runs before every title setup: it logs the form opening, may mark the menu as open, clears
     * showSplash for other forms and ends every loading state.
     */
    private void beforeFormShow(com.codename1.l.r form) {
        String id = form.bf();
        AnalyticsLogger.logFormOpen(id);
        if(formManager.syncPureTouch()) {
            MobileApp.MenuForm.markMenuOpen();
        }
        if(!"splashScreen".equals(id) && !"mapShowForm".equals(id)) {
            showSplash = false;
        }
        stopLoading();
        // Any form other than verifyForm stops the verification task while a profile is active.
        if(!"verifyForm".equals(id)){
            if(activeProfile != null) {
                stopVerificationTask();
            }            
        }
    }
    
    /**
     * The returned painter checks title.ae() on every paint, so a style change takes effect on the
     * next paint.
     */
    private com.codename1.l.z createTitleLayout(final com.codename1.l.k title) {
        return new com.codename1.l.z() {

            @Override
            public void a(com.codename1.l.s g, com.codename1.l.c.d rect) {
                if ("formTitleWithButton".equals(title.ae())) {
                    g.a(accountForm, 0, 0);
                } else {
                    g.a(LabeledTarget.imageOf(formStyle), 0, 0);
                }
                // right is A() minus the j() of the carPicker image, for example 480 - 80 = 400.
                int right = com.codename1.l.n.d().A() - LabeledTarget.imageOf(carPicker).j();
                g.a(LabeledTarget.imageOf(carPicker), right, 0);
            }
        };
    }
    
    public void showForm(com.codename1.l.r r) {
        
        applyTitle(r, false);
        
    }
    
    /**
     * The back overlay and its listener are added only when backButtonOverlay is set; without it
     * the container keeps only the mapFieldC icon and reacts to nothing.
     */
    private void addTitleButtons(final com.codename1.l.k title) {
        title.a(new com.codename1.l.d.c(4));
        
        com.codename1.l.d_2 titleButtons = new com.codename1.l.d_2();
        titleButtons.a_("Container");
        titleButtons.u(0);
        titleButtons.e(LabeledTarget.imageOf(mapFieldC));
        if(backButtonOverlay != null) {
            i_2 l = new i_2("", LabeledTarget.imageOf(mapFieldC));
            l.c(LabeledTarget.imageOf(backButtonOverlay));
            l.b(LabeledTarget.imageOf(backButtonOverlay));
            titleButtons.a(l);
            titleButtons.a(new com.codename1.l.b.b_2() {
                @Override
                public void a(com.codename1.l.b.a_2 evt) {
                    goToStartScreen(false, 0);
                }
            });
        }
        title.p(titleButtons);
    }  

    /**
     * Without an account, a valid phone number in settingsForm leads back to settingsForm;
     * otherwise loading is stopped and the splash screen is shown.
     */
    protected void goToStartScreen(boolean b, int exps) {
        if(this.account == null) {        
            com.codename1.l.r reg = formManager.getForm("settingsForm");
            if(isValidPhone(formManager.findSpinner("phoneNoField", reg).v())) {
                showForm2("settingsForm");
            } else {
                stopLoading();
                showForm2("splashScreen"); 
            }
        } else {
            navigateDefault(true);
        }
    }

    private void applyTitle(com.codename1.l.r form, boolean showBackButton) {
        // Called first, so every loading state is cleared before the title changes.
        beforeFormShow(form);
        com.codename1.l.j title = formManager.findComponent("title", (com.codename1.l.k) form);
        if(title != null && title instanceof com.codename1.l.v) {
            com.codename1.l.k title2 = title.af();
            com.codename1.l.c.a_2 img;
            // With mapFieldC set, the title is taken out of its parent, replaced by title buttons,
            // and the parent paints the formStyle image behind them.
            if(mapFieldC != null) {
                if(title2 != null) {
                    title2.q(title);
                    addTitleButtons(title2);

                    title2.aL().a(new com.codename1.l.z() {
                        @Override
                        public void a(com.codename1.l.s g, com.codename1.l.c.d rect) {
                            g.a(formStyle.getImage(), 
                                    rect.e(), rect.f());
                        }

                    });
                }
                // Both branches take their size from the formStyle image; the result is applied
                // only when title has a parent.
                img = new com.codename1.l.c.a_2(formStyle.getImage().j(), formStyle.getImage().k());
            } else { 
                com.codename1.l.v titleTB = (com.codename1.l.v) title;
                // With carPicker set, the title gets the gradient fill and the titleContent
                // container, which must exist here, paints the two title images.
                if (carPicker != null) { 
                   titleTB.e(formManager.loadResource("barlinw_grad_fill_trans.png"));
                   com.codename1.l.k container = formManager.findContainer("titleContent", form);
                   container.j(formStyle.getImage().k());
                   container.aL().a( createTitleLayout(container)); 
                } else {
                   titleTB.e(LabeledTarget.imageOf(formStyle));
                }
                img = new com.codename1.l.c.a_2(formStyle.getImage().j(), formStyle.getImage().k());
            }
            if(title2 != null) {
                title2.a(img);
            }
            form.J();
        } else {
            // Forms without a title component but with upperTitle get an extra myTitle component
            // when the default value is above 0, and the menu and back radios get empty text.
            if(formManager.findComponent("upperTitle", (com.codename1.l.k) form) != null) {
                int va = UiUtils.getDefaultValue();
                if(va > 0) {
                    com.codename1.l.v t = new com.codename1.l.v();
                    t.j(va);
                    t.a_("myTitle");
                    form.c(t);
                }
                
                com.codename1.l.d_2 rd = formManager.findRadio("upperMenuButton", form);
                if(rd != null) {
                    rd.b("");
                }
                rd = formManager.findRadio("upperBackButton", form);
                if(rd != null) {
                    rd.b("");
                }
            }
        } 
        applySplashPosition(form, showBackButton);
    }
    
    /**
     * The background painter is installed last, after the title setup.
     */
    private void applySplashPosition(final com.codename1.l.r form, final boolean showBackButton) {
        // the splash position property selects between the plain background painter and the scaled splash painter
        final String splashPosition = MobileApp.getProperty("X-Parking-Splash-Position");
        com.codename1.l.f.e lyr = form.aL();
        // Plain path: no back button and a splash position other than "scaled", which includes an
        // unset property.
        if((!showBackButton) && ( (splashPosition == null) || (!"scaled".equals(splashPosition))) ) {
            if(resourceBundle == null) {
                resourceBundle = new com.codename1.l.z() {
                    @Override
                    public void a(com.codename1.l.s g, com.codename1.l.c.d rect) {
                        // bgImage is checked on each paint, so it may be assigned after the
                        // painter is installed.
                        if(bgImage != null) {
                            g.a(bgImage.getImage(),
                                    rect.e(), rect.f(), 
                                    rect.c().a(), rect.c().b());
                        }
                    }
                };                        
            }
            lyr.a(resourceBundle);

        } else {
            // A new painter is created on every call; splashForm is true for "shadedForm" style,
            // and scaledForm is true for "splashForm" style or whenever a back button is shown.
            final String formStyleX = form.ae();
            final boolean splashForm = "shadedForm".equals(formStyleX);
            final boolean whiteForm = "whiteForm".equals(formStyleX);
            final boolean scaledForm = "splashForm".equals(formStyleX) || showBackButton;
            
            lyr.a(new com.codename1.l.z() {
                @Override
                public void a(com.codename1.l.s g, com.codename1.l.c.d rect) {
                    paint(g, form.aL(), rect, splashPosition, scaledForm, splashForm, whiteForm, form);
                }

            });
            
        }
    }
    
    /**
     * The titleContent container must exist and formStyle must be set, since both are used without
     * null checks.
     */
    protected void updateTitleBar(final com.codename1.l.r form) {
        beforeFormShow(form);
         
        int titleHieght = 0;
        
        com.codename1.l.k container = formManager.findContainer("titleContent", form);
        
        if (carPicker != null) { 
            container.aL().a( createTitleLayout(container));
        }
        container.j(formStyle.getImage().k());
        
        com.codename1.l.d_2 back = formManager.findRadio("titleButton", form);
        // With mapFieldC set, the title buttons replace the back radio and the title table only
        // when the back radio has a parent.
        if(mapFieldC!= null) {
            if(back != null && back.af() != null) {
                container.q(back);
                com.codename1.l.j table = formManager.findTable("title", container);
                container.q(table);
                addTitleButtons(container);
            }
        } else {            
            if(back != null) {
                if(compactLayout) {
                    int va = UiUtils.getDefaultValue();
                    titleHieght = va;
                    // In compact layout the default value picks the style: 132 or 88 choose the
                    // IPhoneX style with an extra O().b(0, va) call, 40 chooses
                    // upperBackButtonIOS7Retina, and any other value, for example 20, chooses
                    // upperBackButtonIOS7.
                    if(va == 132 || va == 88) {
                        back.a_("upperBackButtonIPhoneX");
                        back.O().b(0, va);
                    } else {
                        back.a_("upperBackButtonIOS7" + (va == 40 ? "Retina" : ""));
                    }
                }
                back.i(back.aL().l().a(back.bw()) * 2 + back.aL().i(1));                
                // titleHieght is 0 outside compact layout; with a formStyle image k() of 100 and
                // va 40 the value passed is 60.
                back.l(formStyle.getImage().k() - titleHieght);
            }
        }
        form.J();
        // Always called with false, so only the "scaled" splash property leads to the splash
        // painter here.
        applySplashPosition(form, false) ;
    }

    /**
     * Failures are logged as config save exception and swallowed, so callers cannot tell whether
     * the record was written.
     */
    public void saveConfig(String dataTime, String time) {
        try {
            StringUtil.writeRecordSync(navigator, sessionStore, dataTime, time);
        } catch(Exception ex) {
            logError("config save exception", ex);
        }
    }
    
}
