/*
 * Drives the parking app's screens by building task callbacks that do network or storage work in
 * the background through MobileApp.CancellableTask and then update forms on the form thread. A QR
 * scan passes from the camera permission request to a scan panel, then to a parser that fills a
 * command hashtable. That table goes to the stop form, to payment verification or to
 * commandRouter, depending on the scan mode. Errors from every callback pass through handleError
 * and showErrorMessage, and a service-denied response logs the user out. The methods share
 * formManager, sessionManager, activeSession and authToken, and they also build the
 * start-confirmation text, the terms page and the splash screen.
 */
package com.parking.app;

import app.ui.AbstractComponentHandler;
import com.b.permit.response.PurchaseRecord;
import com.parking.app.config.ConfigBuilder;
import com.app.payment.CountryOption;
import com.app.payment.Marker;
import com.app.payment.PaymentFlow;
import com.parking.app.payment.RecordCallback;
import com.app.payment.SelectionListener2;
import com.app.payment.SessionListModel;
import com.app.core.logic.errors.ErrorReporter;
import ee.brivono.framework.mobile.LinkParser;
import ee.brivono.framework.mobile.LocationListener2;
import ee.brivono.framework.mobile.MediaEngine;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.NameListener;
import ee.brivono.framework.mobile.PageState;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.menu.ComponentSpec;
import ee.brivono.framework.mobile.menu.ItemInfo;
import ee.brivono.framework.mobile.model.NameFormatter;
import ee.brivono.framework.mobile.model.ParkingRecord;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.model.ParkingZone;
import ee.brivono.framework.mobile.model.ResponseParser;
import ee.brivono.framework.mobile.model.ServiceException;
import ee.brivono.framework.mobile.model.Ticket;
import ee.brivono.framework.mobile.net.BoolListener;
import ee.brivono.framework.mobile.net.Session;
import ee.brivono.framework.mobile.notify.TimerProvider;
import ee.brivono.framework.params.ParamsHandler;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

public class ParkingController extends AbstractComponentHandler implements NameFormatter, MobileApp.FormListener, LocationListener2, Session, Resolver, HeaderSource, Availability, Gateway, SessionProvider, TimerProvider {

	/**
	 * Receives the parsed QR command table for every scan mode other than 2 and 3.
	 */
	private ParamsHandler commandRouter;
	private Hashtable appConfig2;
    protected MobileApp formManager;
    
    public boolean debugMode;
    public String title;
	private ScheduledTask appState;
    public String deviceToken;
	MediaEngine navigator;
    /**
     * Shared by all instances and passed with navigator to StringUtil.writeRecordSync when the
     * stored PIN flag and token are cleared on logout.
     */
    static final Vector listeners = new Vector();
    private static int defaultDelay = 250;

    ParkingConfig accountState;
    private PermitController sessionState;
	/**
	 * Set to null by logoutWithMessage when the service denies access.
	 */
	private String authToken;

	long lastUpdateTime = 0;
    ParkingSession currentParking =  null;
    private boolean accountChecked = false;

    public PurchaseRecord currentUser = null;
    
    /**
     * Replaced with a new PaymentFlow each time a mode 3 scan is parsed.
     */
    private PaymentFlow paymentFlow;
    private boolean started;
	private Boolean cachedAgreement;    
    protected SessionListModel sessionManager;
	/**
	 * Passed as the record for a mode 2 scan when a scan is requested.
	 */
	protected ParkingRecord activeSession;
    /**
     * Its run2 receives the scan panel that the scan callback built in onStart.
     */
    private Task actionDispatcher;
    private ResponseParser currentPage;
    private com.codename1.l.t assetForm;
	Timer refreshTimer;
	/**
	 * Shown while the terms load and attached to the splash screen footer.
	 */
	com.codename1.l.v statusLabel;
    
    /**
     * Only packs the arguments and this controller into a ConfirmStartCallback; all the work
     * happens when that callback runs.
     */
    private MobileApp.TaskCallback createFormTask(final com.codename1.l.r form,final CountryOption country, final String tickId, final com.codename1.l.aj locationInput, final ParkingSession parking) {
        return new ConfirmStartCallback(this,form,country, parking, tickId, locationInput);
    }

    /**
     * Appends up to three lines: service cost, convenience fee and expected cost. Whichever line
     * comes first starts with a blank line ("\n\n") to set it apart from the location text, and
     * each later line starts with a single newline. For example, with serviceCost "1.00", a fee of
     * "0.20" and no suppressing property, the output is a blank line, the cost, then the fee and
     * the expected cost on the next lines.
     */
    private void appendCostInfo(StringBuffer buffer, ParkingZone zone, ParkingSession session) {
        boolean costShown = false;
        if (session != null && session.serviceCost != null && session.serviceCost.trim().length() > 0) {
            buffer.append("\n\n" + resolve("serviceCostLabel") + " " + session.serviceCost);
            costShown = true;
        }
        // tells whether the expected cost follows a line already written
        boolean feeShown = costShown;
        // Setting this property to exactly "1" drops the fee line; any other value, or no value,
        // keeps it.
        if (!"1".equals(MobileApp.getProperty("X-Parking-No-Convenience-Fee-On-Start"))) {
            String fee = null;
            // A non-blank fee on the session takes precedence; otherwise the zone's fee is used
            // whenever it is non-null, even if it is blank.
            if (session != null && session.convenienceFee != null && session.convenienceFee.trim().length() > 0) {
                fee = session.convenienceFee;
            } else if (zone != null) {
                fee = zone.convenienceFee;
            }
            if (fee != null) {
                // When costShown is true the fee sits directly under the cost line; otherwise it
                // opens the block after a blank line.
                buffer.append((costShown ? "\n" : "\n\n") + resolve("convenienceFee") + " " + fee);
                feeShown = true;
            }
        }
        if (session != null) {
            buffer.append((feeShown ? "\n" : "\n\n") + resolve("expectedCostLabel") + " " + session.expectedCost);
        }
    }

    /**
     * Builds the location part of the confirmation text, starting with the location number and
     * putting each further line after a "\n". When zone is non-null, entryValue must be non-null,
     * because its trim and length are called without a null check.
     */
    private void appendLocationInfo(StringBuffer buffer, String formName, String locationNumber, ParkingZone zone, String entryValue) {
        if (locationNumber != null && locationNumber.trim().length() > 0) {
            buffer.append(resolve("verifyLocationNumber") + ": " + locationNumber);
        }
        if (zone != null) {
            // A space number is written only for zones whose spaceType is "N" and which are not
            // preset, and only when the entry is not blank.
            if ("N".equals(zone.spaceType) && !zone.isPreset() && entryValue.trim().length() > 0) {
                buffer.append("\n" + resolve("startSpaceLabel") + " " + entryValue);
            }
            String location = zone.area.getName();
            if (location != null && location.trim().length() > 0) {
                buffer.append("\n" + resolve("locationLabel") + " " + location);
            }
            // The partner name is added only when it differs from the area name after trimming; if
            // the area name is null, no partner line is written.
            if (location != null && zone.partnerName != null && !location.trim().equals(zone.partnerName.trim())) {
                buffer.append("\n" + resolve("partnerNameLabel") + " " + zone.partnerName);
            }
        }
        // An outlet line needs a zone with outlets that is not preset and has no fixedOutletNumber
        // attribute; the outletNumbersList attribute picks the list label over the single-outlet
        // label.
        if (entryValue != null && entryValue.length() > 0 && zone != null && zone.hasOutlets() && !zone.isPreset()
                && zone.getAttribute("fixedOutletNumber") == null) {
            buffer.append("\n");
            if (zone.getAttribute("outletNumbersList") != null) {
                buffer.append(resolve("startOutletListLabel") + " " + entryValue);
            } else {
                buffer.append(resolve("startOutletLabel") + " " + entryValue);
            }
        }
        // On the startFormCar form the same entryValue is also written as the car, so one value
        // can appear on several lines.
        if (zone != null && entryValue.length() > 0 && "startFormCar".equals(formName)) {
            buffer.append("\n" + resolve("startCarLabel") + " " + entryValue);
        }
    }
	
	/**
	 * An initial call opens startForm through the form callback. Otherwise a cancel callback runs,
	 * but only when a session is given; a non-initial call with a null session does nothing.
	 */
	public void showStartForm(final boolean isInitial, ParkingSession ps) {
	    if (isInitial) {
	        runTask(createFormCallback(formManager.getForm("startForm"),null, false, ps));
	    } else if (ps != null) {
	        runTask(createCancelCallback(formManager.getForm("startForm"),ps));
	    }
	}
	
	/**
	 * Only onSuccess does any work, so running this callback just defers scheduleRefresh(b, wait)
	 * until the task lifecycle completes.
	 */
	public MobileApp.TaskCallback createNavigateCallback(final boolean b,final int wait) {
	    return new MobileApp.TaskCallback() {
            public void onStart(MobileApp.CancellableTask p, Object e) {
            }

            @Override
            public void onError(MobileApp.CancellableTask p, Object e,
                    Exception err) {
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask p, Object e) {
                scheduleRefresh(b, wait);
            }

            @Override
            public void doInBackground(MobileApp.CancellableTask p, Object e)
                    throws Exception {
            }
	    };
	}
	
    @Override
    protected boolean onScanRequested() {
        // A scan requested from the UI always uses mode 2 with the current activeSession, and
        // returning true marks the request as handled.
        requestCameraScan(2, activeSession);
        return true;
    }
    
    
    
    /**
     * The permission answer is moved onto the form thread before any form is touched. If
     * formManager is null the answer is dropped. A grant starts the scan task, and a refusal shows
     * the camera error form.
     */
    private void requestCameraScan(final int mode, final ParkingRecord data) {

        MobileApp.requestCameraAccess(new BoolListener () {
            public void onChanged(final boolean b) {
                if (formManager != null) {
                    runOnFormThread(new Runnable() {
                        public void run() {
                            if (b) {
                                runTask(createScanResultCallback(mode, data));
                            } else {
                                String error = resolve("cameraOpenFailedError");
                                showFormNow(error,false);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * onStart builds scanPanel on the form thread, and doInBackground hands it to
     * actionDispatcher.run2; the NameListener inside receives the scanned text.
     */
    private MobileApp.TaskCallback createScanResultCallback(final int mode, final ParkingRecord data) {
        return new MobileApp.TaskCallback() {
			private Object scanPanel;

			public void onStart(MobileApp.CancellableTask p, Object eligible) {
                runOnFormThread(new Runnable() {
                    public void run() {

                        ComponentSpec leftitem = createBackButton(false,null);

                        NameListener nl = new NameListener() {
                            public void onName(final String qrText) {
                                com.codename1.l.n.d().a(new Runnable() {
                                    public void run() {
                                        // In mode 2, schedulePoll(false) always runs first,
                                        // whether or not any text was scanned.
                                        if (mode == 2) {
                                            schedulePoll(false);
                                        }

                                        // Non-empty text goes to the parse task. Empty or null
                                        // text does nothing in mode 3; in the other modes it
                                        // schedules a refresh (false, 3) only when no deviceToken
                                        // is set.
                                        if (qrText != null && qrText.length() > 0) {
                                            runTask(createQrParseCallback(qrText, mode, data));
                                        } else if (mode != 3) {
                                            if (deviceToken == null) {
                                                scheduleRefresh(false, 3);
                                            }
                                        }
                                    }

                                });
                            }
                        };
                        
                        PageState pg = startCommand(null, false, 0, new Marker() {}, 2);

                        // Validated scans (mode 2) use a different info text key.
                        String text = mode == 2 ? 
                        			"scanQrCodeInfoTextValidated" : "scanQrCodeInfoText";
                        
                        scanPanel = new ItemInfo
	                        ( leftitem != null ? leftitem.getComponent() : null 
	                        , pg
	                        , false
	                        , nl
	                        , resolve(text)
	                        );
                    }

                });
            }
            @Override
            public void onError(MobileApp.CancellableTask p, Object e, Exception err) {
                handleError(p, err);
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask p, Object e) {
            }

            @Override
            public void doInBackground(MobileApp.CancellableTask p, Object e) throws Exception {
            	actionDispatcher.run2(scanPanel);
            }
        };
    }

    /**
     * Parses the scanned text in the background and dispatches on mode; any exception thrown here
     * reaches onError and is shown through handleError.
     */
    private MobileApp.TaskCallback createQrParseCallback(final String qrTextIn, final int mode, final ParkingRecord data) {
        return new MobileApp.TaskCallback() {
            public void onStart(MobileApp.CancellableTask p, Object eligible) {
            }

            @Override
            public void onError(MobileApp.CancellableTask p, Object e, Exception err) {
                handleError(p, err);
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask p, Object e) {
            }

            @Override
            public void doInBackground(MobileApp.CancellableTask p, Object e) throws Exception {
                String qrText = qrTextIn;

                
                // The scanner reports camera failures as this literal text, which is turned into
                // an exception with a localized message.
                if ("cameraAccessError".equals(qrText)) {
	            	// intercept camera access errors,
	            	// get human readable error message 
                	throw new Exception(resolve("CameraAccessError"));
                }
                
                final Hashtable hashtable = new Hashtable();

                // Everything after "&NOWBARCODE=" is stored under TICKET_SUBJECT and cut from the
                // text before parsing. For example, "X&NOWBARCODE=abc" yields TICKET_SUBJECT "abc"
                // and the parsed text "X". Because the index must be greater than 0, a marker at
                // the very start is not split off.
                int imgIndex = qrText.indexOf("&NOWBARCODE=");
                if (imgIndex > 0) {
                    String imageURL = qrText.substring(imgIndex+"&NOWBARCODE=".length());
                    hashtable.put("TICKET_SUBJECT", imageURL);
                    qrText = qrText.substring(0,imgIndex);
                }

                // optional alternate domain name used when parsing the QR code
            	String pd = MobileApp.getProperty("X-Parking-Alternate-QR-Domain-Name");
            	// A blank property is treated as absent, so the parser then receives null for the
            	// domain.
            	if (pd != null && pd.trim().length() == 0) {
            		pd = null;
            	}
            	
                // The third entry of the array is the ecosystem ID property, which falls back to
                // the system ID property.
                try {
                	// parsed command and command parameters are stored in hashtable 
                    LinkParser.parseCommand(
                    		  qrText
                    		  , hashtable
                    		  , new String [] { "d"
                    		  				  , null
                    		  				  , MobileApp.getPropertyOrDefault
                    		  				  	("X-Parking-Ecosystem-ID"
                    		  				  	,MobileApp.getProperty("X-Parking-System-ID"))
                    		  				  }
                    		  , "QR"
                    		  , pd);
                    
                    // A table without a trigger request counts as a failure. It is caught below
                    // with every other parse error, logged to stderr, and replaced by the
                    // localized errorQRInvalid message.
                    if (!isTriggerRequest(hashtable)) {
                    	throw new Exception("Parsed QR has no processable commands");
                    }

                } catch (Exception ex) {
                    System.err.println("Parse error: " + ex);
                    ex.printStackTrace();
                    
                    String errstr = resolve("errorQRInvalid");
                    throw new Exception(errstr);
                }
                // Mode 2 opens the stop form with the record and the parsed table, mode 3 starts
                // payment verification, and any other mode hands the table to commandRouter.
                if (mode == 2) {
                    runOnFormThread(new Runnable() {
                        // This field initializer runs when the Runnable is constructed, which is
                        // on the background thread, not inside run().
                        final com.codename1.l.r  stopForm = formManager.getForm("stopForm");

                        public void run() {
                            runTask(
                                createStopFormCallback(stopForm, null, data,
                                    null, false, hashtable));
                        }
                    });
                } else if (mode == 3) {
                    runOnFormThread(new Runnable() {
                        final com.codename1.l.r  stopForm = formManager.getForm("stopForm");

                        public void run() {
                        	paymentFlow = new PaymentFlow(ParkingController.this, formManager);
                            runTask(paymentFlow.createVerifyCallback(hashtable));
                        }
                    });
                } else {
                	commandRouter.handle(hashtable);
                }
            }
        };
    }

	/**
	 * Every callback built in this class is started here, with this controller passed to start2.
	 */
	public void runTask(MobileApp.TaskCallback taskdef) {
		
		new MobileApp.CancellableTask(formManager, taskdef).start2(this);
	}
	
	/**
	 * Opens with a zero timeout and not directly.
	 */
	private void openSession(final String recordName) {
		openSessionForm(recordName, 0, false);
	}

	private void openSessionForm(final String recordName, int timeout, boolean direct) {
		openSessionOrForm(recordName, timeout, direct, false);
	}

	/**
	 * The progress argument is not read here.
	 */
	private void openSessionOrForm(final String recordName, int timeout, boolean direct, boolean progress) {
		
		// When getSingleSession returns a record, that record opens with a progress indicator and
		// the given timeout, and recordName is ignored. Otherwise the session is looked up by
		// name. If there is no name or no match, sessionsForm is shown, either directly through
		// formManager or through showForm2.
		ParkingRecord ac = sessionManager.getSingleSession();
		if (ac != null) {
			openWithConfig(
				new ConfigBuilder(ac).
					setShowProgress(true).
					setTimeoutSeconds(timeout));
		} else {
        	if (recordName != null) {
        		ParkingRecord namedSession = sessionManager.findByName(recordName);
	            if (namedSession != null) {
	            	openWithConfig(
	            		new ConfigBuilder(namedSession).
	            			setTimeoutSeconds(timeout));
	            } else {
		            if (direct) {
		            	formManager.showFormNamed("sessionsForm");
		            } else {
		                showForm2("sessionsForm");
		            }
	            }
	        } else {
	            if (direct) {
	            	formManager.showFormNamed("sessionsForm");
	            } else {
	                showForm2("sessionsForm");
	            }
	        }
    	}
	}
	
	/**
	 * Defaults triggerOnSuccess to false.
	 */
	private MobileApp.TaskCallback createTaskCallback(
		  String form
		, String cancelform
		, Runnable onsuccessaction
		, int t
		, boolean forceRefreshIn
		, int mode
		, SelectionListener2 navigateaction
		, Vector clickmarkers
		) {
		return createTaskCallback(form, cancelform, onsuccessaction, t, forceRefreshIn, mode, navigateaction, clickmarkers, false);
	}

	/**
	 * Defaults directStart to false.
	 */
	private MobileApp.TaskCallback createTaskCallback(
		  String form
		, String cancelform
		, Runnable onsuccessaction
		, int t
		, boolean forceRefreshIn
		, int mode
		, SelectionListener2 navigateaction
		, Vector clickmarkers
		, boolean triggerOnSuccess) {
		return createTaskCallback(form, cancelform, onsuccessaction, t, forceRefreshIn, mode, navigateaction, clickmarkers, triggerOnSuccess, false);
	}

	/**
	 * All overloads end here and produce a RequestTaskCallback that holds every setting given.
	 */
	private MobileApp.TaskCallback createTaskCallback(
		  String form
		, String cancelform
		, Runnable onsuccess
		, int t
		, boolean forceRefresh
		, int mode
		, SelectionListener2 navigateaction
		, Vector clickmarkers
		, boolean triggerOnSuccess
		, boolean directStart
		) {
		return new RequestTaskCallback(this, form, triggerOnSuccess, onsuccess, cancelform, t, navigateaction, mode, clickmarkers, forceRefresh, directStart);
	}
	
	/**
	 * A stack trace is printed only for errors that are not ServiceException, using the task's
	 * stored error when err is null. The message text comes from describeErrorWithCause and is
	 * then routed by showErrorMessage.
	 */
	public void handleError(MobileApp.CancellableTask p, Exception err) {
        if (!(err instanceof ServiceException)) {
            if (err != null) err.printStackTrace();
            else if (p.getError() != null) p.getError().printStackTrace();
        }
        showErrorMessage(describeErrorWithCause(p, err), err);
	}

	/**
	 * True only for a ServiceException whose url is "service_denied" and whose response has a
	 * pendingServiceInterface other than "API".
	 */
	private boolean isServiceDenied(Exception err) {
		if (err instanceof ServiceException) {
		    ServiceException serviceErr = (ServiceException) err;
		    if ("service_denied".equals(serviceErr.url)) {
		        return !"API".equals(serviceErr.response.pendingServiceInterface);
		    }
		}
		return false;
	}
    
    @Override
    protected void onShowForm(com.codename1.l.r form) {
        showForm(form);
    }

    @Override
    protected boolean onBackPressed() {
        // Stores the account through ApplePayFlow, then returns true to mark back as handled.
        ApplePayFlow.storeAccount(this, formManager);
        return true;
    }
    
	/**
	 * For failures that have no task: loading stops first, and a null task is passed to build the
	 * message.
	 */
	public void handleFailure(Exception err) {
        stopLoading();
        showErrorMessage(describeErrorWithCause((MobileApp.CancellableTask) null, err),err);
	}

    /**
     * A denied service ends in logout with the message; every other error goes to ErrorReporter
     * with the flag set to false.
     */
    public void showErrorMessage(final String prefix, final Exception err) {
        if (isServiceDenied(err)) {
            logoutWithMessage(prefix);
        } else {
            ErrorReporter.reportError(prefix, err, this, false);
        }
    }
    
    /**
     * Runs on the form thread. It clears the PIN field and authToken, then stores rememberPIN as
     * "0" and an empty authToken. A failed write is only printed, so the settings form and the
     * dialog still appear.
     */
    public void logoutWithMessage(final String message) {
        runOnFormThread(new Runnable() {
            public void run() {
                
                // clear failed authentication
                formManager.findSpinner("pinField",formManager.getForm("settingsForm")).b("");
                
                authToken = null;
                try {
                    StringUtil.writeRecordSync(navigator,listeners,"rememberPIN", "0");
                    StringUtil.writeRecordSync(navigator,listeners,"authToken", "");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                showForm2("settingsForm");
                showErrorDialog(message);
            }
        });
    }
	
	
    /**
     * onStart hides the terms button while loading, and onError shows it again. The background
     * step fetches the page from the X-Parking-TC-URL property, turns h1 headings into h3, removes
     * anchor tags but keeps their text, and wraps the result in a page that links TandC.css.
     * onSuccess places the page in the center of the content container of viewTermsConditionsForm.
     */
    private MobileApp.TaskCallback createTermsCallback() {
        return new MobileApp.TaskCallback() {
		    private String termsHtml;

            @Override
		    public void onStart(MobileApp.CancellableTask p, Object e) {
        	        showLabel(formManager.getPlatformForm(),statusLabel);
    	        com.codename1.l.r form = formManager.getForm("registerTermsConditionsForm");
                hideComponent(formManager.findRadio("termsConditionsButton", form));
		   }
            public void doInBackground(MobileApp.CancellableTask task, Object value) throws Exception {
                String termsUrl = MobileApp.getProperty("X-Parking-TC-URL");
                String rawTermsHtml = fetchText2(termsUrl);
                String b1 = StringUtil.replaceAll(rawTermsHtml, "<h1>", "<h3>");
                b1 = StringUtil.replaceAll(b1, "</h1>", "</h3>");

                //clean up links
                StringBuffer cleanb1 = new StringBuffer();
                // Searching a lowercase copy lets "<A" and "</A>" match as well; the offsets found
                // are then used to cut b1.
                String uppercasetext = b1.toLowerCase();
                int linkStart = 0, lastOK = 0;
                
                // lastOK marks the end of the last removed link. The text before each link and the
                // link's own text are copied, and the tags are dropped. For example, "x<a
                // href='u'>T</a>y" finds the link at 1, its ">" at 12 and "</a>" at 14. It appends
                // "x" and "T", sets lastOK to 18, and the tail then adds "y", giving "xTy".
                do {
                    linkStart = uppercasetext.indexOf("<a", linkStart);
                    if (linkStart > 0) {
                        int linkTextEnd = uppercasetext.indexOf(">", linkStart);
                        int linkTag = uppercasetext.indexOf("</a>",linkTextEnd);
                        if (linkTag > 0 && linkTextEnd > 0) {
                            if (linkStart > (lastOK)) cleanb1.append(b1.substring(lastOK,linkStart));
                            cleanb1.append(b1.substring(linkTextEnd+1,linkTag));
                            linkStart = lastOK = linkTag+4;
                       } else {
                           // An anchor with no closing tag is left in place, and the search moves
                           // on one character.
                           linkStart ++;
                       }
                    }
                } while (linkStart > 0);
                // Copies whatever follows the last removed link, or the whole text if no link was
                // removed.
                if (lastOK < b1.length()) {
                    cleanb1.append(b1.substring(lastOK));
                }
                
                termsHtml = "<html>" +
                    "<head>" +
                "<meta charset=\"UTF-8\">"+
                    "<link rel=\"stylesheet\" type=\"text/css\" href=\"TandC.css\">" +
                    "</head>" +
                    "<body>" + 
                    cleanb1.toString() +
                    "</body>" +
                    "</html>";
            }
            @Override
            public void onSuccess(MobileApp.CancellableTask task, Object value) {
                runOnFormThread(new Runnable() {
                    public void run() {
                                    
                        com.codename1.l.c_2 tcdisplay = new com.codename1.l.c_2();
                        tcdisplay.a(termsHtml, "file://");
                        com.codename1.l.r form = formManager.getForm("viewTermsConditionsForm");
                        com.codename1.l.k content2 = formManager.findContainer("content", form);
                        content2.b((Object) "Center", (com.codename1.l.j) tcdisplay);
                        showForm2("viewTermsConditionsForm");
                    }
                });
            }
                    
            // Stops loading and shows the terms button again so the user can retry.
            public void onError(MobileApp.CancellableTask t, Object o, Exception ex) {
                stopLoading();

                com.codename1.l.r form = formManager.getForm("registerTermsConditionsForm");
                showComponent(formManager.findComponent("termsConditionsButton",form));

                showServiceError(buildFormCallback(t), ex);
            }
        };
    }

    /**
     * Fills the splash screen: it attaches the status label, shows the buttons and the register
     * button, and restores the login button.
     */
    private void prepareSplashScreen() {
        com.codename1.l.r splash = formManager.getForm("splashScreen");
        attachStatusLabel(formManager.findContainer("footer", splash), statusLabel, formManager.findContainer("buttons", splash));
        showComponent((com.codename1.l.j) formManager.findContainer("buttons", splash));
        showComponent(formManager.findRadio("splashRegisterButton", splash));

        com.codename1.l.k paymentContainer = formManager.findContainer("inAppPaymentSolutionContainer", splash);
        // The in-app payment container is shown only in debugMode and only when
        // ApplePayFlow.canPay allows it.
        if (debugMode && ApplePayFlow.canPay(this, formManager, splash)) {
            showComponent((com.codename1.l.j) paymentContainer);
        } else {
            hideComponent((com.codename1.l.j) paymentContainer);
        }

        com.codename1.l.d_2 loginButton = formManager.findRadio("splashLoginButton", splash);
        if (loginButton != null) {
            // restore the look the button had before it was changed
            String originalUIID = (String) loginButton.e("originalUIID");
            // The saved UIID is cleared after it is applied, so the restore happens only once per
            // change; the saved text is applied only together with a saved UIID.
            if (originalUIID != null) {
                loginButton.a_(originalUIID);
                loginButton.s(true);
                loginButton.b("originalUIID", null);
                String originalText = (String) loginButton.e("originalText");
                if (originalText != null) {
                    loginButton.b(originalText);
                }
            }
            showComponent(loginButton);
        }

        com.codename1.l.ai introText = formManager.findTextArea("introTextArea", splash);
        if (introText != null) {
            showComponent(introText);
            introText.b(resolve("appIntroText"));
        }
        splash.J();
    }
    
    /**
     * Loads the forms and can hold the splash image in the background, then runs checkStartup on
     * the form thread.
     */
    private void startSplashLoading() {

        MobileApp.TaskCallback taskdef = new MobileApp.TaskCallback() {
            
            @Override
            public void onStart(MobileApp.CancellableTask t, Object o) {
            }
            
            @Override
            public void doInBackground(MobileApp.CancellableTask t, Object o) throws Exception {

                initForms((String) null, (String) null);                

                // The value is in milliseconds, as Thread.sleep expects. An empty value skips the
                // wait; a non-numeric value throws NumberFormatException, which leads to onError.
                String timeout = translate("splashImageTimeout");
                if (timeout.length() > 0) {
                    Thread.sleep(Long.parseLong(timeout));
                }
            }

            @Override
            public void onSuccess(MobileApp.CancellableTask t, Object o) {
                runOnFormThread(new Runnable() {
                    public void run() {
                        checkStartup();
                    }
                });
            }
            
            @Override
            public void onError(MobileApp.CancellableTask t, Object o, final Exception ex) {
                // An init failure shows errorInit and then shuts the app down.
                showFormNow(resolve("errorInit"),false);
                if (ex != null) ex.printStackTrace();
                else if (t.getError() != null) t.getError().printStackTrace();
                formManager.shutdown();
            }
        };
        new MobileApp.CancellableTask(formManager, taskdef).start2(this);
    }
    

    /**
     * When a matching record exists, the sessions are refreshed through processSessions in mode 4
     * and the lookup is repeated, so cont receives the record as it stands after the refresh,
     * which may be null. With no match, cont gets null at once and nothing is refreshed.
     */
    private void verifySessionThen(final ParkingZone spaceIn, final String tickId, final RecordCallback cont) throws Exception {

        ParkingRecord data = sessionManager.findMatching(spaceIn, tickId);
        if (data != null) {
            processSessions(true, null, null, 
            	new SelectionListener2() {
	            	@Override
		            public void onSelected(
		                  ParkingRecord record
		                , boolean refreshed
		                , ParkingSession zones
		                , Ticket ticket
		                , int totalexisting) {
		                ParkingRecord aj2 = sessionManager.findMatching(spaceIn, tickId);
		                cont.onSelect(aj2);
	            	}
            	}
            	,4
            	,null);
        } else {
            cont.onSelect(null);
        }
    }
    
    /**
     * Only doInBackground does any work: it shows the given form's content.
     */
    private class FormCallback implements MobileApp.TaskCallback {
        private final com.codename1.l.r form;
        FormCallback(com.codename1.l.r form) {
            this.form = form;
        }
        public void doInBackground(MobileApp.CancellableTask task, Object value) throws Exception {
            showFormContent(form);
        }
        
        @Override
        public void onStart(MobileApp.CancellableTask task, Object value) {
            
        }
        
        @Override
        public void onError(MobileApp.CancellableTask task, Object value,
                Exception error) {
        }
        
        @Override
        public void onSuccess(MobileApp.CancellableTask task, Object value) {
        }
        
    }
    
    /**
     * Shows the platform form, loads the app config in the background, then opens registerForm; on
     * failure loading stops and the error is reported.
     */
    private MobileApp.TaskCallback createRegistrationCallback() {
        return new MobileApp.TaskCallback() {
            @Override
            public void onStart(MobileApp.CancellableTask t, Object o) {
                showPlatformForm(formManager.getPlatformForm());
            }
            
            @Override
            public void doInBackground(MobileApp.CancellableTask t, Object o) throws Exception {
                getAppConfig();
            }
        
            @Override
            public void onSuccess(MobileApp.CancellableTask t, Object o) {
                showForm2("registerForm");
            }
        
            @Override
            public void onError(MobileApp.CancellableTask t, Object o, Exception ex) {
                stopLoading();
                handleError(t, ex);
            }
        };
    }
    
    /**
     * Does no work except, on success, passing an empty action to sessionManager.runOnUi when a
     * sessionManager exists.
     */
    private MobileApp.TaskCallback createNoopCallback() {
    	return  new MobileApp.TaskCallback() {
            
            @Override
            public void onStart(MobileApp.CancellableTask t, Object o) {
            }
    
            @Override
            public void doInBackground(MobileApp.CancellableTask t, Object o)
                    throws Exception {
            }
    
            @Override
            public void onSuccess(MobileApp.CancellableTask t, Object o) {
            	if (sessionManager != null) {
					sessionManager.runOnUi(() -> {
						});
            	}
            }
    
            @Override
            public void onError(MobileApp.CancellableTask t, Object o,
                    Exception ex) {
            }
    		
    	};
    }

    /**
     * Delegates to the callback factory that getFormTasks returns.
     */
    private MobileApp.TaskCallback createFormRefreshCallback(com.codename1.l.r form, int mode) {
        return getFormTasks().createCallback(form, mode);
    }

    /**
     * Loads the active sessions and then runs the action on the form thread; the timeout is passed
     * on to loadAndRun.
     */
    public void runWhenReady (final Runnable action, int timeout) {
        
        loadAndRun(sessionManager.getActiveSessions(),new Runnable() {
             public void run() {
                 runOnFormThread(new Runnable() {
                     public void run() {
                         action.run();
                     }
                 });
             }
        },timeout);
        
    }
    
    /**
     * Saves the reminder minutes, resets the calendar refreshed flag on the form thread, then
     * waits for the sessions before running onDone. onError also runs onDone, so the caller's
     * continuation runs on both paths.
     */
    public MobileApp.TaskCallback createCalendarReminderCallback(final int minutes,final Runnable onDone, final int timeout) {
    	return new MobileApp.TaskCallback() {
            @Override
            public void onStart(MobileApp.CancellableTask t, Object o) {
            }
    
            @Override
            public void doInBackground(MobileApp.CancellableTask t, Object o) throws Exception {
                saveConfig("calendarRemindMinutes", String.valueOf(minutes));
                
                runOnFormThread(new Runnable() {
                    public void run() {
                        setCalendarRefreshed(false);
                    }
                });
                runWhenReady(onDone,timeout);
            }
    
            @Override
            public void onSuccess(MobileApp.CancellableTask t, Object o) {
            }
    
            @Override
            public void onError(MobileApp.CancellableTask t, Object o, Exception ex) {
                showServiceError(buildFormCallback(t),ex);
                runOnFormThread(new Runnable() {
                    public void run() {
                        onDone.run();
                    }
                });
            }
        };
        
    }

    /**
     * A ServiceException with the url "illegal_access" is treated as success; any other failure is
     * rethrown to the caller.
     */
    final void cancelFundAccount() throws Exception {
        Hashtable params = getParams();
        try {
            requestOperationDefault("account_fund_cancel",params);
        } catch (Exception ex) {
        	// an illegal_access error is not passed on
            boolean ok = ex instanceof ServiceException &&
                "illegal_access".equals(((ServiceException)ex).url);
            if (!ok) 
                throw ex;
        }   
    }
    

}
