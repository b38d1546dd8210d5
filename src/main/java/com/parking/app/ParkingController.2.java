/*
 * Acts as the app's controller for form and lifecycle events. applyTheme runs first: it installs a
 * handler that sends throttled crash reports, opens the app's record store, loads resources, and
 * picks skin images and style overrides from app properties. The small lifecycle hooks either pass
 * the form to showForm or forward the event to accountSession when one is set. onUpdate is the
 * launch and resume entry point: it handles an "nfc:" argument, runs queued callbacks, then routes
 * on the current form's name. Flags such as initialized, started, confirmed and lastErrorMessage
 * carry state between these calls.
 */
package com.parking.app;

import app.ui.AbstractComponentHandler;

import com.codename1.l.h.d;
import com.codename1.l.h_2;
import com.app.payment.PaymentFlow;
import com.app.payment.RouteLauncher;
import com.app.payment.SessionBadgeComponent;
import com.app.payment.SessionEntry;
import com.app.payment.SessionGroup;
import com.app.payment.StyleConfig;
import com.app.payment.TabBarBadge;
import com.parking.app.common.verify.FormVerifier;
import com.parking.app.reminder.CalendarReminders;
import com.parking.app.reminder.NamedFlag;
import com.b.permit.response.PurchaseRecord;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.LocationListener2;
import ee.brivono.framework.mobile.MediaEngine;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.collections.ObjectList;
import ee.brivono.framework.mobile.collections.Storage;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.LabeledTarget;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.guard.ResumeGuard;
import ee.brivono.framework.mobile.menu.TimedRunner;
import ee.brivono.framework.mobile.model.NameFormatter;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.model.ResponseParser;
import ee.brivono.framework.mobile.nativeui.CardScanResult;
import ee.brivono.framework.mobile.net.ErrorHandler;
import ee.brivono.framework.mobile.net.Session;
import ee.brivono.framework.mobile.net.SessionHolder;
import ee.brivono.framework.mobile.notify.TimerProvider;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

public class ParkingController extends AbstractComponentHandler implements NameFormatter, MobileApp.FormListener, LocationListener2, Session, Resolver, HeaderSource, Availability, Gateway, SessionProvider, TimerProvider {

	static ParkingController instance;
	
    /**
     * Static key list passed with every open and read of the app's record store in applyTheme, so
     * all instances share it.
     */
    static final Vector sessionStore = new Vector();

    /**
     * Starts at 250 and is replaced in applyTheme by the value looked up under
     * "transitionSpeedInt", with the current value passed as the second argument.
     */
    private static int pollIntervalMs = 250;

    private static int maxRetries = 2;
    
    private static String anonymousName = "anonymous"; 
    /**
     * Static so that every crash-report thread shares it; it makes the read, check and write of
     * the "lastStamp" record one step, so two crashes at the same moment cannot both pass the
     * hourly check.
     */
    private static Object lock2 = new Object();
    
    /**
     * Set in applyTheme, and true only when the X-Parking-Menu-Style property is exactly "none".
     */
    private boolean busy;

    private Vector pendingItems;
    boolean busy2;
    
    private boolean dirty;

    private boolean busy3;
    private Storage session;
    /**
     * May be null; every hook that forwards suspend, deactivate, data or form events checks for
     * null first.
     */
    private PaymentFlow accountSession;
    private boolean compactLayout;
    private String pendingMessage;
    private boolean started;
    MediaEngine navigator;
    CalendarReminders accountTable;
    private ResponseParser currentPage;
    private com.codename1.l.p smallInfoValueStyle;
    private com.codename1.l.p labelFont;
    private int failureCount;
    private com.codename1.l.t mapFormTheme;
    private com.codename1.l.t accessLabel;
    private com.codename1.l.t loadingImage;
    private com.codename1.l.t accountForm;
    
    private LabeledTarget formStyle;
    private LabeledTarget carPicker;

    private LabeledTarget mapFieldC;
    private LabeledTarget backButtonOverlay;

    Timer refreshTimer;
    private ScheduledTask pendingForm;
    private ScheduledTask appState;
    com.codename1.l.v statusLabel2;
    private String lastErrorMessage;

    /**
     * Passed to phoneAuthCallback together with lastErrorMessage when onUpdate finds an error
     * message pending.
     */
    private long pendingTimestamp;

    private MobileApp.TaskCallback pendingCallback;
    
    private LabeledTarget bgImage;
    private boolean isRegisterFlow;

    private StyleConfig currentMenu;

    private SessionBadgeComponent cachedSubscription;

    /**
     * Task callback whose only work is calling showFormContent(form) in doInBackground; onError,
     * onStart and onSuccess do nothing, so no outcome beyond that call has any effect here.
     */
    private class FormCallback implements MobileApp.TaskCallback {
        
        private com.codename1.l.r form;
        
        FormCallback(com.codename1.l.r form) {
            this.form = form;
        }
        
        @Override
        public void onError(MobileApp.CancellableTask mb, Object data, Exception err) {
        }
        @Override
        public void onStart(MobileApp.CancellableTask mb, Object data) {
        }
        @Override
        public void onSuccess(MobileApp.CancellableTask mb, Object data) {

        }
        @Override
        public void doInBackground(MobileApp.CancellableTask mb, Object data) throws Exception {
            showFormContent(form);
        }
    }



	private final Object lock = new Object();

    

    int pendingCount = 0;

    
	private boolean clockWarningAcknowledged = false;
    
	
    private boolean showSplash = true;



    public PurchaseRecord currentUser = null;

    /**
     * Set by requestVerify and cleared by resetToSplash and by most onUpdate branches that
     * navigate; if it is still true on an update and isLocked() holds, onUpdate clears it and
     * continues the verify flow.
     */
    private boolean initialized;


    public String title;
    public MobileApp.TaskCallback dialogCallback;

    private String outletId;

    int pageIndex;

    private MapStore callbackMap;

    boolean closed;

    private boolean confirmed;


    /**
     * Along with confirmed, this decides which polling mode onUpdate schedules when the app
     * resumes.
     */
    private boolean hadTimeoutTask;

    /**
     * Incremented each time onUpdate finds lastErrorMessage pending, and passed on to
     * phoneAuthCallback, so each retry gets a higher count.
     */
    private int pauseCount;

    

    
    protected MobileApp formManager;
    
    protected ParkingSession activeSession;



	/**
	 * Registers the crash handler before any resources load, then opens storage, loads resources,
	 * and chooses images and style overrides. Every image choice is made before applyStyles, so
	 * the style table is applied once and holds all overrides.
	 */
	@Override
	protected void applyTheme(d theme) {
        com.codename1.l.n.d().a(new com.codename1.l.b.b_2() {
            @Override
            public void a(com.codename1.l.b.a_2 evt) {
            	// Wraps the whole handler, so a failure while building a report is only logged and
            	// never thrown back out.
            	try {
	                if(evt.e() instanceof Exception) {
	                    final Exception error = (Exception)evt.e();
	                    logError("EDT error: ", error);
	                    error.printStackTrace();
	                    
                		// On iOS the error is logged and printed but never sent.
                		if("iOS".equals(MobileApp.getAppProperty("OS"))) {
                			return;
                		}
                		
                		// A report needs a non-blank phone number and either an authToken entry or
                		// a non-blank PIN; without them the handler returns and nothing is sent.
                		final Hashtable pp = getParams();
	                    String phoneNo = (String) pp.get("phoneNo");
	                    if(phoneNo == null || phoneNo.trim().length() == 0) {
	                    	// no phone
	                    	return;
	                    }
	                    if(!pp.containsKey("authToken")) {
		                    String pin = (String) pp.get("PIN");
		                    if(pin == null || pin.trim().length() == 0) {
		                    	// not logged in
		                    	return;
		                    }
	                    }
                		
                		
	                    // The stamp check, the trace formatting and the request all run on a new
	                    // thread, so the record store and network work happen away from the thread
	                    // that raised the error.
	                    new Thread() {
	                    	@Override
	                    	public void run() {
	                            try {
		                        	String trace = null;
		                            synchronized (lock2) {
			                            Vector stampKeys = new Vector();
			                            stampKeys.addElement("lastStamp");
			                            // Each parking system gets its own stamp store because the
			                            // store name ends with the system ID. A missing record
			                            // reads as "0", so the first crash always passes the
			                            // check.
			                            MediaEngine stampStore = StringUtil.openRecordStore("errorLogSend" + MobileApp.getAppProperty("X-Parking-System-ID"), stampKeys);
			                            String newLastStampStr = StringUtil.readRecordWithDefault(stampStore, stampKeys, "lastStamp", "0");
			                            long newLastStamp = Long.parseLong(newLastStampStr);
			                            
			                            // at most one crash report per hour
			                            if(newLastStamp < (System.currentTimeMillis() - 3600000L)) {
			                                // The stamp is written before anything is sent, so a
			                                // send that fails later still blocks further reports
			                                // for the hour. For example, a stamp written 3,000,000
			                                // ms ago is newer than now minus 3,600,000, and the
			                                // next crash only logs that it was skipped.
			                                StringUtil.writeRecordSync(stampStore, stampKeys, "lastStamp", ""+System.currentTimeMillis());
			                                StringUtil.closeRecordStore(stampStore);
			                                
			                                // read the stamp again to make sure it was stored
			                                stampStore = StringUtil.openRecordStore("errorLogSend" + MobileApp.getAppProperty("X-Parking-System-ID"), stampKeys);
			                                String oldStampStr = StringUtil.readRecordWithDefault(stampStore, stampKeys, "lastStamp", "0");
			                                long oldStamp = Long.parseLong(oldStampStr);
			                                // If the stamp reads back as old, trace stays null and
			                                // nothing is sent. Without this check, a store that
			                                // cannot keep the stamp would let every crash send a
			                                // report.
			                                if(oldStamp < (System.currentTimeMillis() - 3600000L)) {
			                                	System.out.println("Strange: error log sent stamp was not saved");
			                                } else {
			                                    try {
			                                        // If the formatter connection throws, the error is
			                                        // logged and trace becomes "(missing)", so the
			                                        // report still goes out with the exception text.
			                                        trace = (String) ConnectionManager.openConnection("now-exception-formatter:").invoke(error);
			                                    } catch(Exception ex) {
			                                        logError("now-exception-formatter error", ex);
			                                    }
	                                    		if(trace == null) {
	                                    			trace = "(missing)";
	                                    		}
			                                }
			                            } else {
			                            	System.out.println("Log is not sended as last send was too close");
			                            }
		                            }
	                            	if(trace != null) {
		                        		System.out.println("trace to send: "+trace);		                        		

                    					if(trace != null) {
                    						// send it
                    						String ex = "ex:"+error.toString().replace(':', '.').replace(';', ',');
                    						// The payload uses "ex:" and "trace:" prefixes joined
                    						// by ';', so colons in both texts become dots and
                    						// semicolons become commas. For example,
                    						// "java.lang.NullPointerException: x" becomes
                    						// "java.lang.NullPointerException. x".
                    						String tr = "trace:"+trace.replace(':', '.').replace(';', ',');
                    						String data = ex + ";" + tr;
                    						// Caps the payload at 1000 characters plus the
                    						// "..(cut)" marker, so at most 1007 are sent. A
                    						// 1500-character payload keeps its first 1000
                    						// characters.
                    						if(data.length() > 1000) {
                    							data = data.substring(0, 1000) + "..(cut)";
                    						}
                                            // The "data" entry goes into the same table returned
                                            // by getParams that was checked for phone and PIN
                                            // above, and is then sent as an "event_log" request.
                                            pp.put("data", "app_crash,"+data);
                                            requestOperationDefault("event_log", pp);
                    					}
	                        		}
	                            } catch(Exception ex) {
	                            	logError("Failed to send crash report", ex);
	                            }
	                    	}
	                    }.start();
	                } else {
	                    // Values that are not an Exception are never reported. An OutOfMemoryError
	                    // first triggers System.gc(), and every such value is then printed.
	                    if(evt.e() instanceof OutOfMemoryError) {
	                        System.gc();
	                    }
                        System.out.println("Strange EDT Exception event with illegal source: " + evt + " " + evt.e());
	                }
                } catch(Exception ex) {
                	logError("Error on exception processing", ex);
                }
            }
        });        

        com.codename1.l.n display = com.codename1.l.n.d();
        display.a(5);
        
        String lastLang = null;
    	try {
            // The store is named after the system ID, and the saved "deviceLanguage" becomes
            // lastLang. If opening or reading fails, lastLang stays null and loading goes on with
            // the default language.
            navigator = StringUtil.openRecordStore(MobileApp.getAppProperty("X-Parking-System-ID"), sessionStore);
            lastLang = StringUtil.readRecordDirect(navigator, sessionStore, "deviceLanguage", null);
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
    	MobileApp formManager = ParkingController.this.formManager;
        // Receives the extra locales, the remembered language, and whether a dev resources URL is
        // set.
        formManager.loadResources(theme, MobileApp.getAppProperty("X-Parking-Extra-Locales"), lastLang, hasDevResources());
        
        
        boolean iPhoneMenu = false;
        String menuStyle = MobileApp.getAppProperty("X-Parking-Menu-Style");
        if("none".equals(menuStyle)) {
            iPhoneMenu = true;
        }
        
        

        busy = iPhoneMenu;
        
        TabBarBadge.initBadge(theme, true, 0xf5f5f5, false, formManager);

        

        pollIntervalMs = com.codename1.l.f.g.a().a("transitionSpeedInt", pollIntervalMs);
        

        compactLayout = formManager.hasTransparentTitle();
        // The returned prefix is added to the image paths below, so one file set such as
        // "/data/title_"+desiredTheme is picked per theme and layout.
        String desiredTheme = formManager.resolveThemePrefix(display, "X-Parking-", compactLayout);
    
        // When isStopAllowed() is false, formStyle keeps its current value, which is null on the
        // first run, so no title background is added to styles.
        if (isStopAllowed()) {
            formStyle = formManager.loadScaledSkin("/data/title_"+desiredTheme, null, "px.png", false, false);
            mapFormTheme = null;
        }

        String carLogo = MobileApp.getAppProperty("X-Parking-Use-Right-Logo-Image");
        // The right logo loads only when the property is exactly "1"; any other value or a missing
        // property clears it.
        if("1".equals(carLogo)) {
        	carPicker = formManager.loadScaledSkin("/data/right_logo_"+desiredTheme, null, "px.png", false, false);
        } else {
        	carPicker = null;
        }
        
        String usePayLogo = MobileApp.getAppProperty("X-Parking-Use-Upper-Logo-Image");
        // "1" loads the upper logo and its pressed variant, "2" loads only the upper logo, and
        // anything else clears both.
        if("1".equals(usePayLogo) || "2".equals(usePayLogo)) {
        	mapFieldC = formManager.loadScaledSkin("/data/upper_logo_"+desiredTheme, null, "px.png", false, false);
        	if("1".equals(usePayLogo)) {
            	backButtonOverlay = formManager.loadScaledSkin("/data/upper_logo_pressed_"+desiredTheme, null, "px.png", false, false);
        	} else {
        		backButtonOverlay = null;
        	}
        } else {
        	mapFieldC = null;
        	backButtonOverlay = null;
        }
        
        // save some images
        MobileApp.splashImage = LabeledTarget.toImage(formStyle);
        MobileApp.backgroundImage = LabeledTarget.toImage(carPicker);
        
        Hashtable styles = new Hashtable();
        if(formStyle != null) {
	        styles.put("formTitle.bgImage", LabeledTarget.toImage(formStyle));
        }
       
        // "yes" loads both the line and the end-line image, "left" loads only the line, and any
        // other value, including the "no" default, loads neither.
        String useTitleLine = com.codename1.l.f.g.a().b("NOWUsesTitleLines", "no");
        if("yes".equals(useTitleLine)) {
        	accessLabel = formManager.loadScaledImage("/data/title_line_", null, "px.png", false, false);
        	loadingImage = formManager.loadScaledImage("/data/title_endline_", null, "px.png", false, false);
        } else if("left".equals(useTitleLine)) {
        	accessLabel = formManager.loadScaledImage("/data/title_line_", null, "px.png", false, false);
        	loadingImage = null;
        } else {
        	accessLabel = null;
        	loadingImage = null;
        }
        // The title-with-button background loads only when no upper logo was loaded, so the two
        // never apply together.
        if(mapFieldC == null) {
	        accountForm = formManager.loadScaledImage("/data/title_button_"+desiredTheme, null, "px.png", false, false);
	        if(accountForm != null) {
	        	styles.put("formTitleWithButton.bgImage", accountForm);
	        }
        } else {
        	accountForm = null;
        }
        
        String splashPos = MobileApp.getAppProperty("X-Parking-Splash-Position");
        // The background skin loads unless the splash position is exactly "scaled". On RIM an
        // extra "Form.bgType" entry is also added to the overrides.
        if(splashPos == null || !"scaled".equals(splashPos)) {
	        LabeledTarget bg = formManager.loadScaledSkin("/data/bg_", null, "px.png", false, false);
	        if(bg != null) {
		        bgImage = bg;
	        	if("RIM".equals(MobileApp.getAppProperty("OS"))) {
	        		styles.put("Form.bgType", new Byte((byte) 1));
	        	}
	        }
        }

        
        // Only the compact layout adds a margin override for the upper back button.
        if(compactLayout) {
	        styles.put("upperBackButton.margin", "32,0,3,0");
        }
        formManager.applyStyles(styles);
        
        // Values derived from the "smallInfoValue" and "smallInfoLabel" theme entries are kept in
        // fields for later use.
        smallInfoValueStyle = com.codename1.l.f.g.a().a("smallInfoValue").l();
        labelFont = com.codename1.l.f.g.a().a("smallInfoLabel").l();
        MobileApp.MenuForm.setHideCommands(com.codename1.l.n.d().N() != 4);
        
        try {
        	// On failure session stays null. onUpdate calls session.newList() whenever callbackMap
        	// is set, so that branch depends on this call succeeding.
        	session = (Storage) ConnectionManager.openConnection("now-util:getNoSyncProvider?get").invoke(StringUtil.cacheGet("appClassInstance"));

        } catch(Exception ex) {
        	logError("now-util:getNoSyncProvider error: ", ex);
        }

    }
	
	@Override
	protected void onFormEnter(com.codename1.l.r form) {
    	showForm(form);
	}

    /**
     * The back key and the menu key behave the same: both call isError and return true.
     */
    @Override
    protected boolean onBackKey() {
       isError();
        return true;
    }
	
	@Override
	protected boolean onSuspend() {
		if (accountSession != null) {
			accountSession.notifySuspend();
		}
		return true;
	}
	
    @Override
    protected boolean onMenuKey() {
        isError();
        return true;
    }

    /**
     * Only delegates to exitForm.
     */
    public void isError() {
        exitForm();
    }

	/**
	 * Unlike the other form hooks, this one also calls stopLoading after showForm.
	 */
	@Override
	protected void onFormLoaded2(com.codename1.l.r form) {
		showForm(form);
		stopLoading();
	}

	@Override
	protected void onFormPaused(com.codename1.l.r form) {
		showForm(form);
	}

	@Override
	protected void onFormResumed(com.codename1.l.r form) {
		showForm(form);
	}
	
	/**
	 * Form events reach only accountSession, and only when it is set; showForm is not called here.
	 */
	@Override
	protected void onFormEvent(com.codename1.l.r form) {
		if (accountSession != null) {
			accountSession.notifyFormEvent(form);
		}
	}
	
	@Override
	protected void onFormClosed(com.codename1.l.r form) {
		showForm(form);
	}

    @Override
    protected boolean isInData() {
        if (accountSession != null) {
            accountSession.notifyInData();
        }
        return true;
    }

    @Override
    protected boolean onDeactivate() {
        if (accountSession != null) {
        	accountSession.notifyDeactivate();
        }
        return true;
    }
	
	/**
	 * True only when the property is set and not blank; for example, "  " gives false.
	 */
	private boolean hasDevResources() {
		String devResUrl = MobileApp.getAppProperty("X-Parking-Dev-Resources-URL");
		return devResUrl != null && devResUrl.trim().length() > 0;
	}

	/**
	 * If f.I() returns a SessionGroup that has not loaded yet, this starts loadSessionGroup's
	 * callback and returns false so the caller stops. In every other case it returns true.
	 */
	private boolean validateForm(h_2 f) {
		com.codename1.l.e.g cm = f.I();
		if(cm instanceof SessionGroup) {
			final SessionGroup group = (SessionGroup)cm;
			if(!group.isLoaded()) {
	            runCallback(loadSessionGroup(group));
				return false;
			}
		}
		
		return true;
	}

	

	

	/**
	 * Drops pending dialog, menu and task callbacks and the registration state before showing the
	 * splash, so nothing queued from the old screen runs after the reset. checkStartup runs last,
	 * once the splash form has been requested.
	 */
	private void resetToSplash() {
		dialogCallback = null;
		currentMenu = null;
		pendingCallback = null;
		resetRegistrationState();
		initialized = false;
	    
		formManager.invalidate();
		formManager.showFormNamed("splashScreen");
		checkStartup();
	}



	/**
	 * Handles launch and resume. arg0 may be null, an event name, or "nfc:" followed by a URL, and
	 * reset sends the app back to the splash screen. Each step that fully handles the update
	 * returns early; the rest fall through to getBookingHelper().refresh().
	 */
	@Override
	public void onUpdate(String arg0, boolean reset) {
		if(formManager == null) {
			return;
		}
		// These two fields are set even when started is true, since the check comes later.
		closed = false;
		busy3 = true;
		String currentFormName = null;

		String nfcURL = null;
		// "nfc:abc" gives nfcURL "abc", while a bare "nfc:" leaves it null, so it is handled as if
		// no URL was given.
		if(arg0 != null && arg0.startsWith("nfc:")) {
			if(arg0.length() > "nfc:".length()) {
				nfcURL = arg0.substring("nfc:".length());
			}
		}

		// When started is true, the call only records the URL in outletId and leaves all other
		// state untouched.
		if(started) {
			// already running: only remember the nfc url
			if(nfcURL != null) {
				outletId = nfcURL;
			}
			return;
		}
		
		

		// The timer is created once; appState and pendingForm are cleared only when it is first
		// created, not on later updates.
		if(refreshTimer == null) {
			refreshTimer = new Timer();

            appState = null;
            pendingForm = null;
        }
        // Runs on every update that gets past the started check, before the reset decision.
        runCallback(createNoopCallback());

        // Keeps the NFC URL in outletId so that it survives the return to the splash screen.
        if(reset) {
    		if(nfcURL != null) {
    			outletId = nfcURL;
    		}
        	resetToSplash();
        	return;
        }

        // Cleared after running so that the same dialog callback does not fire again on the next
        // update.
        if(dialogCallback != null) {
        	runCallback(dialogCallback);
        	dialogCallback = null;
        }
        
        // Values are copied into a list before any of them run, and each must be a Runnable or the
        // cast throws ClassCastException. Nothing is removed from callbackMap here, so the same
        // entries run again on every update.
        if(callbackMap != null) {
        	Enumeration en = callbackMap.keys();
        	ObjectList runnables = session.newList();
        	while(en.hasMoreElements()) {
        		Object callbackKey = en.nextElement();
        		Object callbackQueue = callbackMap.get(callbackKey);
				runnables.add(callbackQueue);
        	}
        	for(int i = 0; i < runnables.size(); i++) {
        		Runnable run = (Runnable)runnables.get(i);
        		run.run();
        	}
        }

        // With a lifecycle present, the URL goes to handleUrl and a toast shows only if it returns
        // false. Either way, none of the form-based handling below runs.
        if(ConnectionManager.hasLifecycle()) {
    		if(nfcURL != null) {
    			if(!ConnectionManager.handleUrl(nfcURL)) {
    				showNfcProcessingToast();
    			}
    		}
        	return;
        }
        
        
        // A null parent leaves currentFormName null, so none of the form-name branches below
        // match.
        com.codename1.l.r parent = formManager.getPlatformForm();
        
        if(parent != null && parent instanceof TimedRunner) {
        	TimedRunner m = (TimedRunner)parent;
			m.resumeScheduled();
		}
        
        if(parent != null) {
	        currentFormName = parent.bf();
        }

        if("verifyForm".equals(currentFormName)) {
    		com.codename1.l.aj comp = formManager.findFormComponent("startZoneField", parent);
    		if(comp != null) {
    			comp.b("");
    		}
        }
        
        
        // The two polling checks are separate, so a single update can queue both
        // schedulePoll(false) and schedulePoll(true).
        if(confirmed || "stopForm".equals(currentFormName)) {
        	com.codename1.l.n.d().a(new Runnable() {
				
    			@Override
    			public void run() {
    				schedulePoll(false);
    			}
    		});
        }
        
        if(hadTimeoutTask || "stopFormEVC".equals(currentFormName)) {
        	com.codename1.l.n.d().a(new Runnable() {
				
    			@Override
    			public void run() {
    				schedulePoll(true);
    			}
    		});
        }


    	if(arg0 != null) {
    		// A true result means the event was handled: initialized is cleared and the update
    		// ends.
    		if(handleEvent(arg0, currentFormName)) {
    			initialized = false;
    			return;
        	}
		}
        
        
		if (ResumeGuard.isBlocking()) {
			return;
		}
        
        // On the map form, an update only refreshes the map.
        if("mapShowForm".equals(currentFormName)) {
			navigateRefreshChecked(false, true, true);
        	return;
        }

        
        
        if(nfcURL != null) {
        	if (checkFormReady(false)) {
        		showNfcProcessingToast();
        	} else {
        		boolean isLoading = false;
        		try {
        			// Any exception here, including the one thrown when the call returns null,
        			// leaves isLoading false, and the URL is then processed.
        			isLoading = ((Boolean)ConnectionManager.openConnection("now-ui:isFormInLoadingMode").invoke(parent)).booleanValue();
        		} catch (Exception ex) {
        			logError("nfcIsLoadingEx?", ex);
        		}
        		if (isLoading) {
        			showNfcProcessingToast();
        		} else {
        			if(isLoggedIn()) {
        				// When no action matches the URL, getButtonAction returns null and nothing
        				// happens.
        				MobileApp.TaskCallback callback = getButtonAction(nfcURL);
        				if(callback != null) {
        					runCallback(callback);
        				}
        			} else {
        				// kept until the user has logged in
                  		outletId = nfcURL;
        			}
        		}
        	}

        	return;
        }

        
    	
    	// On verifyForm the registration prompt always shows. When verification is still needed,
    	// the payment callback is queued and the update ends; otherwise the update continues
    	// without scheduleLoad, which only forms other than verifyForm and permitVerifyForm get.
    	if("verifyForm".equals(currentFormName)) {
			FormVerifier.showRegistrationPrompt(parent, this);
			if (needsVerification()) {
        		initialized = false;

        		runOnFormThread(new Runnable() {
					@Override
					public void run() {
        		        runCallback(createPaymentCallback(false, false, false, false, 5, false));
					}
				});
        		return;
        	}
    	} else if("permitVerifyForm".equals(currentFormName)) {
            getBookingHelper().showPermitVerify(parent);
    	} else {
    		com.codename1.l.n.d().a(new Runnable() {
    			
    			@Override
    			public void run() {
    	    		scheduleLoad(true);
    			}
    		});
    	}

    	// Admin entries of type 5 that the user has not edited get their text and flag redone from
    	// the current calendar reminder minutes, so edited entries keep their values.
    	if("adminForm".equals(currentFormName)) {
    		runOnFormThread(new Runnable() {
    			@Override
    			public void run() {
    	            com.codename1.l.w optionsList = formManager.findListIn("adminOptionsList", parent);
    	            if(optionsList != null) {
    	            	com.codename1.l.e.g model = optionsList.I();
    	            	for(int i = 0; i < model.a(); i++) {
    	            		Object obj = model.a(i);
    	            		if(obj instanceof SessionEntry) {
    	            			SessionEntry e = (SessionEntry)obj;
    	            			if(e.getType() == 5) {
    	            				if(!e.isEdited()) {
	    	            				int mins = getCalendarRemindMinutes();
	    	            				NamedFlag p = accountTable.formatMinutes(mins);
	    	            				e.setText(p.getText(), false);
	    	            				e.setFlag(p.getFlag());
	    	            				optionsList.aD();
    	            				}
    	            			}
    	            		}
    	            	}
    	            }
    			}
    		});
    	}
    	
    	
        
        

        if(!isBlockingViewShown()) {
        	// Copied into a final local because the anonymous Runnable below can only read final
        	// locals.
        	final String currentFormName2 = currentFormName;
        	runOnFormThread(new Runnable() {
				@Override
				public void run() {
		        	// Stop forms reopen the active session's details only when
		        	// checkFormReady(false) is false, sessionsForm reloads the session list, and
		        	// fundsForm1 reloads funds; each of them clears initialized first.
		        	if("stopForm".equals(currentFormName2) || "stopFormEVC".equals(currentFormName2)) {
		        		if(activeSession != null) {
			        		if(!checkFormReady(false)) {
				        		initialized = false;
				        		
			    	            Object sessionId = activeSession.getDetails().sessionID;
				        		navigateToForm((String)sessionId);
			        		}
		        		}
		        	} else if("sessionsForm".equals(currentFormName2)) {
		        		initialized = false;
		        		navigateToForm((String)null);
		        	} else if("fundsForm1".equals(currentFormName2)) {
		        		initialized = false;
		        		navigateFundsChecked(true);
		        	}
				}
			});
        	
        	// Runs right away for the stop and sessions forms, outside the queued Runnable.
        	if("stopForm".equals(currentFormName) || "stopFormEVC".equals(currentFormName) || "sessionsForm".equals(currentFormName)) {
        		updateStopState(parent);
        	}
        }
        
        // A pending error message takes priority over everything else: it resends the phone auth
        // step with an incremented pauseCount and ends the update before the refresh.
        if(lastErrorMessage != null) {
        	pauseCount++;
        	initialized = false;
    		runCallback(phoneAuthCallback(pauseCount, lastErrorMessage, null, true, pendingTimestamp));
        	return;
        } else if(initialized && isLocked()) {
        	initialized = false;
        	if(isLoggedIn()) {
        		continueVerify(false, isRegisterFlow);
        		return;
        	}
        }

        // Reached only by updates that did not return earlier.
        getBookingHelper().refresh();
    }

	/**
	 * Only records the request; the next onUpdate acts on it if isLocked() holds at that time.
	 */
	public void requestVerify(boolean isRegister) {
		initialized = true;
        this.isRegisterFlow = isRegister;
	}

	/**
	 * Returns null after logging any failure, so callers must handle a null result.
	 */
	private SessionHolder getNativeViewResultContainer() {
		try {
			return (SessionHolder)ConnectionManager.openConnection("now-ui:getNativeViewResultContainer").invoke(StringUtil.cacheGet("appClassInstance"));
		} catch (Exception ex) {
			logError("getNativeViewResultContainer", ex);
		}
		return null;
	}

	/**
	 * Returns true only for the three map events it handles; "mapException" counts as handled only
	 * when currentError() is not null.
	 */
	private boolean handleMapAction(String eventName) {
		if("mapRegisterClicked".equals(eventName)) {
			onBackAction();
			return true;
		} else if("mapLoginClicked".equals(eventName)) {
			onRefresh();
			return true;
		} else if("mapException".equals(eventName)) {
            ErrorHandler er = currentError();
			if(er != null) {
				handleResult(er);
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns null when the call fails, and applyCardScan passes that result straight to
	 * fillCardFields.
	 */
	private CardScanResult getLastCardScanResult() {
		try {
			return (CardScanResult)ConnectionManager.openConnection("now-ui:getAndResetLastCardScanResult").invoke(StringUtil.cacheGet("appClassInstance"));
		} catch (Exception ex) {
			logError("getAndResetLastCardScanResultEx", ex);
		}
		
		return null;
	}

	private void applyCardScan(com.codename1.l.r form) {
		fillCardFields(form, getLastCardScanResult());
	}

	/**
	 * Decided on the form thread: logged-in users go to manual verification and everyone else to
	 * onRefresh.
	 */
	public void startVerification() {
		runOnFormThread(new Runnable() {
			@Override
			public void run() {
				if(isLoggedIn()) {
					openManualVerify();
				} else {
					onRefresh();
				}
			}
		});
	}

	/**
	 * Passes the pair "vOpenMode" and "inManual" to the verifyForm object before reloadVerify, so
	 * that the reload sees it.
	 */
	public void openManualVerify() {
		formManager.getForm("verifyForm").b("vOpenMode", "inManual");
    	reloadVerify();
	}

	public void openMainMenu() {
		RouteLauncher.launchRoute(this, formManager);
	}

	/**
	 * Only calls openMainMenu.
	 */
	private void reopenMainMenu() {
		openMainMenu();
	}

}
