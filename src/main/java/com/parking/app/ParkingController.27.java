/*
 * Drives the parking app's dashboard and feedback screens and the background checks behind them,
 * acting as a form listener, request handler and parking operations provider for the MobileApp
 * framework. updateVerifyForm decides, from payment and phone verification state, whether the
 * verify form shows a blocking badge or the normal dashboard, and prepareLocationForm fills in its
 * location text once. Comment and feedback forms pass the session, previous form and subject
 * between opening, back and submit handlers through form keys such as "sessionData",
 * "previousForm" and "commentFormFlow". Background work goes through MobileApp.ActionCallback
 * objects whose UI updates are pushed back with runOnFormThread. Formatting and device services
 * are looked up from ServiceRegistry and cached in fields.
 */
package com.parking.app;

import app.ui.AbstractComponentHandler;
import com.b.permit.response.PendingServiceResponse;
import com.parking.app.core.Permit;
import com.parking.app.nav.NavigationState;
import com.app.payment.SessionBadge;
import com.parking.app.nav.SessionManager;
import com.parking.app.nav.PackageChanger;
import com.parking.app.nav.valet.ValetModeHelper;
import com.parking.app.common.verify.FormVerifier;
import com.b.a.ticket.PendingResult;

import ee.brivono.framework.mobile.LocationFix;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.model.NameFormatter;
import ee.brivono.framework.mobile.NfcReader;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.ServiceRegistry;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.data.AccountParamSource;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.GatewayHelpSupport;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.ImageSource;
import ee.brivono.framework.mobile.data.SessionSource;
import ee.brivono.framework.mobile.cache.StreamUtils;
import ee.brivono.framework.mobile.model.Account;
import ee.brivono.framework.mobile.model.HttpClient;
import ee.brivono.framework.mobile.model.LocationListener;
import ee.brivono.framework.mobile.model.ParkingRecord;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.model.ParkingZoneParser;
import ee.brivono.framework.mobile.model.ReaderConsumer;
import ee.brivono.framework.mobile.net.EmailRequest;
import ee.brivono.framework.mobile.net.RequestHandler;
import ee.brivono.framework.mobile.telephony.Dialer;
import ee.brivono.framework.mobile.service.ParkingOperations;
import ee.brivono.framework.mobile.store.HashMapStore;
import ee.brivono.framework.mobile.menu.ComponentSpec;
import ee.brivono.framework.mobile.ui.DisplayMetrics;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.ui.paint.ButtonPainter;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * Holds UI state for the verify, comment and session forms in fields shared across form callbacks,
 * background callbacks and form-thread runnables, so the same instance must receive every listener
 * call for those forms.
 */
public class ParkingController extends AbstractComponentHandler
        implements
        											LocationListener,
        											MobileApp.FormListener,
        											NameFormatter,
        											RequestHandler,
        											HeaderSource,
        											AccountParamSource,
        											Availability,
        											GatewayHelpSupport,
        											SessionSource,
        											ParkingOperations {
    private static int defaultPeriod = 250;
    private Vector itemList;
    /**
     * Only its presence matters in the shown code: when non-null, updateVerifyForm shows the
     * "startNFCHint" container.
     */
    private NfcReader nfcReader;
    /**
     * When null, updateVerifyForm hides both QR buttons and uses the title text without QR.
     */
    private Task actionDispatcher;
    com.codename1.l.v statusLabel;
    /**
     * Stopped by stopVerificationTask, and only while formManager is also set.
     */
    Task gpsBridge;
    private com.codename1.l.t primaryImage;
    private com.codename1.l.t secondaryImage;
    private ImageSource imageSource;
    Timer timer;
    private ScheduledTask primaryTask;
    private ScheduledTask secondaryTask;
    com.codename1.l.v infoLabel;
    /**
     * Backing image for createLonelyBackButton, which cannot build a button without it.
     */
    private ImageSource bgImage;
    /**
     * One-shot handoff: setPendingResult stores it and takePendingResult returns it once and
     * clears it.
     */
    private PendingResult paymentHelper;
    /**
     * Lazily filled by getDateFormat and kept for later calls.
     */
    private Task dateFormatTask;
    /**
     * Lazily filled by getDateTimeFormat, in the same way as dateFormatTask.
     */
    private Task dateTimeFormatTask;
    private NavigationState navigationState;
    public String statusText;
    protected MobileApp formManager;
    /**
     * When set on a device without GPS support, scheduleRefresh returns before scheduling a
     * location check.
     */
    public String presetZone;
    protected SessionManager sessionManager;
    /**
     * Compared by the parking check callback against the checked parking id, so a stale check
     * result never overwrites a newer session.
     */
    protected ParkingRecord activeSession;
    /**
     * Gates whether the X-Parking-TimezoneID property is added to date format service URLs.
     */
    private boolean customOperationsEnabled;
    private final Object lock = new Object();
    int counter = 0;
    private boolean suspended = false;
    /**
     * Together with lastActionTime, isRefreshWithin uses it to tell whether a location was
     * determined recently; a null value always counts as not recent.
     */
    LocationFix pendingForm = null;
    long lastActionTime = 0L;
    public Account account = null;
    public Permit currentPermit = null;
    private boolean active;
    Vector entries;
    /**
     * Cached user image; loadUserImage reloads it only when it is null or a recheck is requested.
     */
    private com.codename1.l.t userImage;
    private com.codename1.l.t userImage2;
    /**
     * Set by scheduleRefresh on every call that passes the subscription and GPS checks, even when
     * the recent-refresh shortcut then skips the check.
     */
    private boolean isLocked;
    /**
     * Cleared by stopVerificationTask before it stops the GPS bridge.
     */
    boolean verificationRunning;

    /**
     * Callback whose only work is showFormContent on the stored form in the background step;
     * start, success and error hooks do nothing.
     */
    private class FormCallback implements MobileApp.ActionCallback {
		private com.codename1.l.r form;
		FormCallback(com.codename1.l.r form) {
			this.form = form;
		}
		
		@Override
		public void doInBackground(MobileApp.ActionContext ac, Object data)
				throws Exception {
			showFormContent(form);
		}

		@Override
		public void onStart(MobileApp.ActionContext ac, Object data) { }
		
		@Override
		public void onError(MobileApp.ActionContext ac, Object data, Exception err) {}
		
		@Override
		public void onSuccess(MobileApp.ActionContext ac, Object data) {}
    	
    }

    /**
     * Shows the user's image in "userImageLabel" and hides "editImageButton"; nothing happens when
     * the form has no such label. With no cached image, or when recheckPermission is true, it
     * starts from the bundled User.png and then asks the device services for access and a photo.
     */
    protected void loadUserImage(final com.codename1.l.r form, boolean recheckPermission) {
    	com.codename1.l.v containerL = formManager.findLabel("userImageLabel", form);
    	if (containerL != null) {
        	// Without a recheck, a cached image is reused and no device service is called.
        	if (userImage == null || recheckPermission) {
    			userImage = formManager.getImage("User.png");
    			userImage2 = null;

            	boolean isPermA = false;
            	try {
    	    		// The Runnable passed to the access service calls this method again on the
    	    		// form thread with recheckPermission true, so the photo is fetched once access
    	    		// has been answered.
    	    		Task imgLoadTask = ServiceRegistry.lookup("now-deviceutil:askForUserImageAccess?");
    				if (imgLoadTask != null) {
    					// Reloads the image once access has been answered
    					Boolean ga = (Boolean) imgLoadTask.execute(
    							new Runnable() {
    									@Override public void run() {
    										runOnFormThread(new Runnable() {
    											@Override
    											public void run() {
    												loadUserImage(form, true);
    											}
    										});
    									}
                                });
						// Only an explicit TRUE from the service counts; null or FALSE lets the
						// photo be fetched right away.
						if (ga != null && ga.booleanValue()) {
							isPermA = true;
						}
    				}
                } catch (Exception ex) {
    	        	logError(":askForUserImageAccess", ex);
    	        }
            	// When the access service reported TRUE, the photo request is left to the later
            	// re-entry through the Runnable above.
            	if (!isPermA) {
        	    	try {		        
        	    		// The requested width is taken from the default image loaded just above,
        	    		// so userImage must be set before this lookup.
        	    		Task imgLoadTask = ServiceRegistry.lookup("now-deviceutil:getUserPhoto?width=" + userImage.j());
        	            if (imgLoadTask != null) {
            	            com.codename1.l.t imgLazyLoad = (com.codename1.l.t) imgLoadTask.execute(StringUtil.cacheGet("appClassInstance"));
            	            // A null photo keeps the default User.png image.
            	            if (imgLazyLoad != null) {
            					userImage = imgLazyLoad;
                			}
        	            }
        	        } catch (Exception ex) {
        	        	logError("getUserPhoto", ex);
        	        }
            	}

        	}
			com.codename1.l.d_2 editL = formManager.findButton("editImageButton", form);
			// Runs even when the photo requests failed, so the label always shows at least the
			// default image.
			containerL.e(userImage);
            hideComponent(editL);
    	}
    }

    /**
     * True when funding or phone verification is needed, or when PackageChanger reports a required
     * change for this controller.
     */
    public boolean needsVerification() {
    	return needsFundingOrVerification() || PackageChanger.isChangeRequired(this);
    }
    
    public boolean needsFundingOrVerification() {
    	return isPaymentSourceRequired() || isPhoneVerificationMandatory();
    }
    
    /**
     * Mandatory only for accounts whose phone is not yet verified. It applies when the
     * X-Parking-Phone-Verification-Mandatory property is exactly "1", or when the account's
     * classID starts with the trimmed class prefix property; with prefix "AB", a classID "AB12" is
     * mandatory and "XAB" is not.
     */
    private boolean isPhoneVerificationMandatory() {
    	Account account = getAccountStore();

    	if (account != null && !account.isPhoneVerified) {
        	String propVal = MobileApp.getProperty("X-Parking-Phone-Verification-Mandatory");
	    	if ("1".equals(propVal)) {
	    		return true;
	    	}
	    	
	    	propVal = MobileApp.getProperty("X-Parking-Phone-Verification-Mandatory-Class-Prefix");
	    	if (propVal != null) {
        		propVal = propVal.trim();
	    		// An empty or whitespace-only prefix never matches, so it cannot make every
	    		// account mandatory.
	    		if (propVal.length() > 0 && account.classID != null && account.classID.startsWith(propVal)) {
	        		return true;
	    		}
	    	}
    	}
    	
    	return false;
    }

    
    /**
     * Switches the verify form between a blocking badge (payment source missing or phone
     * verification required) and the normal dashboard. Returns false when the badge is shown and
     * true when the dashboard is shown.
     */
    private boolean updateVerifyForm(final com.codename1.l.r form, String country, boolean atAssetLocation) {
    	// prepareLocationForm checks this key and skips its location setup when it is present.
    	form.b("verifyFormInManualMode", Boolean.TRUE);
    	
    	// The start button appears only while a payment is pending, but the blocking branch below
    	// hides it again.
    	boolean isPendingOrder = isPaymentPending();
    	com.codename1.l.d_2 startVerifyB = formManager.findButton("startVerifyButton", form);
		if (isPendingOrder) {
			showComponent(startVerifyB);
		}
		else {
			hideComponent(startVerifyB);
		}
    	
    	com.codename1.l.d_2 gatePassB = formManager.findButton("gatePassButton", form);
		com.codename1.l.k badgeContainerL = formManager.findContainer("badgeContainer", form);
		com.codename1.l.d_2 cardAdditionB = formManager.findButton("addPaymentSourceButton", form);
		com.codename1.l.d_2 qrCodeB = formManager.findButton("qrCodeButton", form);
		com.codename1.l.d_2 qrCodeB3 = formManager.findButton("qrCodeButton2", form);
		com.codename1.l.d_2 valetModeB = formManager.findButton("valetModeButton", form);

		com.codename1.l.aj startZoneTF = formManager.findTextField("startZoneField", form);
		com.codename1.l.ai titleL = formManager.findTextArea("formTitelText", form);
		com.codename1.l.k buttonsL = formManager.findContainer("dashboardButtons", form);
		com.codename1.l.k welcomeTextContainerL = formManager.findContainer("welcomeTextContainer", form);
		com.codename1.l.v userImageL = formManager.findLabel("userImageLabel", form);
		formManager.findButton("editImageButton", form);

		com.codename1.l.d_2 reYieldToggleB = formManager.findButton("locationDetermineToggleButton", form);
		hideComponent(reYieldToggleB);

		String displayText;
		String msgPart1;
		String msgPart2;
		// A missing payment source takes priority over phone verification; phone verification is
		// checked only when no payment source is required.
		if (isPaymentSourceRequired()) {
        	// Non-admins get no action text, so the add button is hidden for them below.
        	if (account.isAccountAdmin) {
				displayText = resolve("yourAccountNeedsFunding");
				msgPart1 = resolve("pleaseAddAPaymentSource");
				msgPart2 = resolve("toStartAddPaymentSourceCommand");
				// The flow value tells the add button's handler which action to start: 1 for
				// adding a payment source, 2 for phone verification.
				cardAdditionB.b("verifyFormActionFlow", new Integer(1));
        	}
        	else {
				displayText = resolve("yourAccountNeedsFundingNonAdmin");
				msgPart1 = resolve("pleaseAddAPaymentSourceNonAdmin");
				msgPart2 = null;
        	}
		}
		else if (isPhoneVerificationMandatory()) {
			displayText = resolve("yourPhoneIsNotVerifiedErrorTitle");
			msgPart1 = resolve("yourPhoneIsNotVerifiedErrorDesc");
			msgPart2 = resolve("startPhoneVerificationCommand");
			cardAdditionB.b("verifyFormActionFlow", new Integer(2));
		}
		else {
			displayText = null;
			msgPart1 = null;
			msgPart2 = null;
		}
		
		boolean isVerificationMode;
		// Both a title and a body are needed to show the badge; with neither issue found all three
		// texts are null and the dashboard branch runs.
		if (displayText != null && msgPart1 != null) {
			// Blocking issue: show the badge with its explanation instead of the dashboard
    		SessionBadge badge = (SessionBadge) badgeContainerL.e("badgeContainer");
    		badge.setTitleAndBody(displayText, msgPart1);

			showComponent(badge.asComponent());
            showComponent(badgeContainerL);
            // The add/verify button is shown, with msgPart2 as its text, only when an action text
            // exists.
            if (msgPart2 != null) {
                cardAdditionB.b(msgPart2);
                showComponent(cardAdditionB);
            }
            else {
            	hideComponent(cardAdditionB);
            }

			hideComponent(gatePassB);
			hideComponent(qrCodeB);
			hideComponent(startZoneTF);
	        hideComponent(titleL);
			hideComponent(welcomeTextContainerL);
			hideComponent(userImageL);
			hideComponent(buttonsL);
			hideComponent(valetModeB);
			hideComponent(startVerifyB);

			isVerificationMode = false;
		}
		else {
			
			showComponent(welcomeTextContainerL);
			showComponent(userImageL);		
			showComponent(buttonsL);		
			
			final SessionBadge tip = (SessionBadge) badgeContainerL.e("badgeContainer");
			if (tip != null) {
				hideComponent(tip.asComponent());
			}
			
			showComponent(startZoneTF);
	        showComponent(titleL);

			hideComponent(badgeContainerL);
			hideComponent(cardAdditionB);
			
	        // The gate pass button is shown only when X-Parking-Use-GatePass is exactly "1".
	        if (!"1".equals(MobileApp.getProperty("X-Parking-Use-GatePass"))) {
	        	hideComponent(gatePassB);
			}
			else {
				showComponent(gatePassB);				
			}

	        // The start zone field is reset to an empty value each time the dashboard is shown.
	        if (startZoneTF != null) {
				startZoneTF.c(true);
				startZoneTF.b("");				
			}
	        
	        // The NFC hint is shown only when an NFC reader is present; otherwise its container is
	        // hidden.
	        if (nfcReader != null) {
				com.codename1.l.j layout = (com.codename1.l.j) formManager.findContainer("startNFCHint", form);				
				showComponent(layout);

				com.codename1.l.v prefixPromtL = formManager.findLabel("startNFCLabel", form);
				if (prefixPromtL != null) {
					com.codename1.l.a.g b = (com.codename1.l.a.g) prefixPromtL.bx();
					b.d(0);
					prefixPromtL.c();
				}
	        } else {
	        	com.codename1.l.j containerL = (com.codename1.l.j) formManager.findContainer("startNFCHint", form);
	        	hideComponent(containerL);
	        }
			
			if (actionDispatcher == null) {
				hideComponent(qrCodeB);
				hideComponent(qrCodeB3);
				if (startZoneTF != null) {
					com.codename1.l.k buttonL = formManager.findContainer("buttons", form);
					buttonL.j(startZoneTF.W() * 3);									
				}
		        if (titleL != null) {
		        	titleL.b(resolve("verifyFormTitelWithoutQR"));
		        }				
			} else {
				if (titleL != null) {
					titleL.b(resolve("verifyFormTitel"));
				}
				showComponent(qrCodeB);
				showComponent(qrCodeB3);
			}
			
			// Valet mode setup receives the translated "locationExtraInfo" title along with the
			// button and form.
			String valetUrlTitle = translate("locationExtraInfo");
			ValetModeHelper.setup(formManager, this, valetModeB, valetUrlTitle, form);

			isVerificationMode = true;
		}

		form.J();
		
		return isVerificationMode;
    }
    
    /**
     * Handling of a shown form is passed on to FormVerifier with this controller.
     */
    @Override
    public void onFormShown2(com.codename1.l.r form) {
    	FormVerifier.onFormShown(form, this);
    }

    /**
     * Leaving a form is passed on to the booking helper.
     */
    @Override
    public void onFormLeave(com.codename1.l.r form) {
    	getBookingHelper().onFormLeave(form);
    }

	/**
	 * Looks up the device e-mail service and hands it the account name, subject and content;
	 * lookup errors propagate to the caller.
	 */
	public void sendEmail(final String accountName, final String subject, final String content) throws Exception {
		Task sendTask = ServiceRegistry.lookup("now-ui:email?");
		sendTask.execute(new EmailRequest(accountName, subject, content));
	}

    /**
     * Short form with no launch details, for plain feedback sends.
     */
    public MobileApp.ActionCallback createFeedbackCallback(final com.codename1.l.r form, final String subject,
            final String message, final Runnable onDone) {
    	return createFeedbackCallback(form, subject, message, onDone, null, null, false, null, false);
    }
    
    /**
     * Builds the callback that sends a support message in the background. onStart shows loading on
     * the given form or the current one, success stops loading, shows the thank-you message and
     * runs onDone, and errors stop loading and go to handleError.
     */
    public MobileApp.ActionCallback createFeedbackCallback(final com.codename1.l.r form, final String subject, final String message,
            final Runnable onDone, 
            final String launchSubject, final String launchMessage, final boolean isMessagingApp, final String launchToken, final boolean newTextUi) {

        return new MobileApp.ActionCallback() {
        	private boolean isLaunch;

            @Override
            public void onStart(MobileApp.ActionContext ac, Object contextObject) {
                showLoading(form == null ? formManager.getCurrentForm() : form, statusLabel);
            }
            
            @Override
            public void doInBackground(MobileApp.ActionContext ac, Object contextObject) throws Exception {
            	isLaunch = false;
            	sendSupportMessage(subject, message);
            }
        
            @Override
            public void onSuccess(MobileApp.ActionContext ac, Object state) {
            	// isLaunch is reset to false in doInBackground, so a completed send always reaches
            	// finish.
            	if (!isLaunch) {
            		finish();
            	}
            }
            
            private void finish() {
				stopLoading();
				showFormNow(resolve("thankYouForFeedback"), true);
				if (onDone != null) {
                    onDone.run();
                }
            }
            
            @Override
            public void onError(MobileApp.ActionContext ac, Object state, Exception ex) {
                stopLoading();
                handleError(ac, ex);
			}
        };
    }
    
    /**
     * Makes two requests: account_web_access with data "home" supplies the URL, then the support
     * payload is sent to that URL. The response body is read fully and discarded.
     */
    protected void sendSupportMessage(final String subject, final String message) throws Exception {
        Hashtable params = getParams();
        params.put("data", "home");
        PendingServiceResponse webResponse = (PendingServiceResponse) requestOperationDefault("account_web_access", params);

        final Hashtable payload = new Hashtable();
        payload.put("module", "Support");
        // Subject "Late" with message "Gate stuck" gives "Late\n\nGate stuck"; a null or empty
        // message sends only the subject.
        payload.put("messageContent", subject + (message == null || message.length() == 0 ? "" : "\n\n" + message));
        
        HttpClient.sendRequest(null, 
        		payload, null, webResponse.url, getConnection(), new ReaderConsumer() {
            	@Override
            	public void consume(InputStreamReader content) throws Exception {
            		StreamUtils.readAll(content);
            	}
            });
    }
    
    /**
     * Returning from a comment form: "stopFormEVC" re-shows the stored session, and any other name
     * is shown as a form directly.
     */
    private void handlePreviousForm(com.codename1.l.r thisForm) {
        String previousForm = (String) thisForm.e("previousForm");
        if ("stopFormEVC".equals(previousForm)) {
            ParkingRecord session = (ParkingRecord) thisForm.e("sessionData");
            showSession(session);
        }
        else {
        	showForm2(previousForm);
        }
	}

	/**
	 * In flow 1 the stored session is handed back to the active session helper; otherwise the
	 * stored previous form is restored. Always reports the back action as handled.
	 */
	@Override
	protected boolean handleCommentBack() {
		com.codename1.l.r helpFeedbackForm = formManager.getForm("commentForm");

		Integer formFlow = (Integer) helpFeedbackForm.e("commentFormFlow");
		if (formFlow != null && formFlow == 1) {
			ParkingRecord session = (ParkingRecord) helpFeedbackForm.e("sessionData");
			activeSession().show(session);
		}
		else {
			handlePreviousForm(helpFeedbackForm);
		}
		return true;
	}
	
	/**
	 * Marks at most one thumb button as on; aFrom "up" sets the up button to TRUE and clears the
	 * down button, and any other value, null included, clears both. The form is refreshed only
	 * when at least one button exists.
	 */
	private void setThumbButtons(final com.codename1.l.r form, final String aFrom) {
        final com.codename1.l.d_2 thumbDownB = formManager.findButton("thumbDownButton", form);
        final com.codename1.l.d_2 thumbUpB = formManager.findButton("thumbUpButton", form);
        if (thumbDownB != null) {
        	thumbDownB.b("buttonIsOnProperty", aFrom != null && "down".equals(aFrom) ? Boolean.TRUE : null);
        }
        if (thumbUpB != null) {
        	thumbUpB.b("buttonIsOnProperty", aFrom != null && "up".equals(aFrom) ? Boolean.TRUE : null);
        }
        if (thumbDownB != null || thumbUpB != null) {
        	 form.aD();
        }
	}

	/**
	 * Sets the comment prompt and stores the session, source form and subject on the target form,
	 * where handleCommentBack and submitComment read them back later.
	 */
	private void openCommentForm(String paramTitle, String formName, ParkingRecord session, String source, final boolean isZoneSubmit) {
		String comment = resolve("commentLabel");

        com.codename1.l.r helpFeedbackForm = formManager.getForm(formName);

        final com.codename1.l.ai commentTA = formManager.findTextArea("commentNotes", helpFeedbackForm);
        if (commentTA != null) {
        	commentTA.b(comment);
        }

        helpFeedbackForm.b("sessionData", session);
        helpFeedbackForm.b("previousForm", source);
        helpFeedbackForm.b("commentSubject", paramTitle);
        
        showForm2(formName);
	}

	/**
	 * Back from the admin form submits the help feedback and returns to "adminForm" once it is
	 * sent.
	 */
	@Override
	protected boolean handleAdminBack() {
		return submitHelpFeedback("adminForm");
	}

	@Override
	protected boolean handleSupportBack() {
		showForm2("supportForm");
		return true;
	}

	@Override
	protected boolean handleSupportClose() {
		showForm2("supportForm");
		return true;
	}
	
	/**
	 * Sends the trimmed "commentBox" text of the help feedback form; blank text only shows a field
	 * error and sends nothing. Once sent, the form named by previousLevel is shown, and the return
	 * is always true.
	 */
	private boolean submitHelpFeedback(final String previousLevel) {
		com.codename1.l.r helpFeedbackForm = formManager.getForm("helpFeedbackForm");

		ParkingRecord session = (ParkingRecord) helpFeedbackForm.e("sessionData");

		com.codename1.l.ai commentTA = formManager.findTextArea("commentBox", helpFeedbackForm);
		String commentText = commentTA.v().trim();
		if (commentText.length() == 0) {
			String formatError = formatFieldError(resolve("commentTitle"));
			showFormNow(formatError, false);
		}
		else {
			MobileApp.ActionCallback emailCB = createFeedbackCallback(helpFeedbackForm, resolve("sendUsFeedbackEmailSubject"), 
					commentText,
					new Runnable() {
						@Override
						public void run() {
							showForm2(previousLevel);
						}
					});
			showMessageWithCallback(emailCB);
		}

		return true;
	}


	/**
	 * Flow 1 hands submission to the active session helper. Otherwise the comment is checked and
	 * sent like submitHelpFeedback, using the subject stored by openCommentForm, and
	 * handlePreviousForm runs after success.
	 */
	@Override
	protected boolean submitComment() {
		final com.codename1.l.r helpFeedbackForm = formManager.getForm("commentForm");
		ParkingRecord session = (ParkingRecord) helpFeedbackForm.e("sessionData");

		Integer formFlow = (Integer) helpFeedbackForm.e("commentFormFlow");
		if (formFlow != null && formFlow == 1) {
			activeSession().submit(helpFeedbackForm, session);
		}
		else {
			com.codename1.l.ai commentTA = formManager.findTextArea("commentBox", helpFeedbackForm);
			String commentText = commentTA.v().trim();
			if (commentText.length() == 0) {
				String formatError = formatFieldError(resolve("commentTitle"));
				showFormNow(formatError, false);
			}
			else {
				MobileApp.ActionCallback emailCB = createFeedbackCallback(helpFeedbackForm, (String) helpFeedbackForm.e("commentSubject"), 
						commentText, 
						new Runnable() {
							@Override
							public void run() {
								handlePreviousForm(helpFeedbackForm);
							}
						});
				showMessageWithCallback(emailCB);
			}
			
		}
		return true;
	}

    /**
     * Resets the comment form before display: generic title, empty comment box and enabled
     * controls.
     */
    @Override
    public void prepareCommentForm2(com.codename1.l.r form) {
    	beforeShow(form);
    	
    	String title = resolve("commentTitle");

    	formManager.findTextArea("formTitle", form).b(title);
        formManager.findTextArea("commentBox", form).b("");
    	setFormEnabled(form);
    	form.J();
    }


	/**
	 * Sets the title after display: in flow 1 the active session helper supplies it, otherwise the
	 * generic comment title; the comment box is cleared again.
	 */
	@Override
	public void onCommentFormShown(com.codename1.l.r form) {

		afterShow(form);
		
    	Integer formFlow = (Integer) form.e("commentFormFlow");
        final String paramTitle2 = formFlow != null && formFlow == 1 ? activeSession().getTitle(form) : resolve("commentTitle");

    	setFormTitle(form, formManager.findTextArea("formTitle", form), paramTitle2);
        formManager.findTextArea("commentBox", form).b("");
    	setFormEnabled(form);
    	form.J();
	}

	public void setPendingResult(PendingResult paymenReult) {
        paymentHelper = paymenReult;
	}

	/**
	 * Clears the field while returning it, so the same result is handed out only once.
	 */
	public PendingResult takePendingResult() {
		PendingResult pr = paymentHelper;
		paymentHelper = null;
		return pr;
	}

	/**
	 * The flag is cleared first, and any exception from stopping the bridge is discarded, so the
	 * flag ends up false either way.
	 */
	public void stopVerificationTask() {
		verificationRunning = false;

		if (gpsBridge != null && formManager != null) {
			try {
				gpsBridge.stop();
			}catch (Exception ex) {

			}
		}

    }

	/**
	 * Builds a callback that asks the server for the parking_check of one parking id. On success
	 * it updates the session screen only if the stop form is still current and showing that same
	 * parking.
	 */
	private MobileApp.ActionCallback createSessionCheckTask(final String parkingData) {
		return new MobileApp.ActionCallback() {
			private ParkingSession parkingCheck;

			@Override
			public void doInBackground(MobileApp.ActionContext ac, Object contextObject) throws Exception {
				Hashtable params = getParams();
				params.put("data", parkingData);
				parkingCheck = (ParkingSession) requestOperationDefault("parking_check", params);
			}
			
			@Override
			public void onSuccess(MobileApp.ActionContext ac, Object response) {
				runOnFormThread(new Runnable() {
					@Override
					public void run() {
						// When checkFormReady(false) returns true, the result is dropped.
						if (checkFormReady(false)) {
							return;
						}						
						com.codename1.l.r form = formManager.getCurrentForm();						
						// Acts only when the framework is idle and the current form is
						// "stopFormEVC".
						if (!formManager.isBusy() && form != null && ("stopFormEVC".equals(form.bf())) ) {
							ParkingRecord session = activeSession;
							// Drops the result when no session is active or the active one belongs
							// to a different parking, so a late response cannot change another
							// session.
							if (session == null || !parkingData.equals(session.getParking().id)) {
								return;
							}
							
							if (!isStopAllowed((ParkingSession) parkingCheck, (ParkingZoneParser) null)) {
								
								// A check end time of 0 or less keeps the session's own end time;
								// for example, endTime 0 with a session ending at T keeps T.
								ParkingRecord copy = new ParkingRecord(session, parkingCheck, session.getStartTime(), parkingCheck.endTime > 0 ? parkingCheck.endTime : session.getEndTime());
								sessionManager.update(copy);																
								
								showSessionForm(copy);
							}
							
						}
					}
				}); 
			}
			
			@Override
			public void onError(MobileApp.ActionContext ac, Object response, Exception ex) {
				logError("getSessionStoppageCheckTask error", ex);
			}

			@Override
			public void onStart(MobileApp.ActionContext ac, Object nextAction) {
			}
		};
	}
	
	/**
	 * Returns the current form only when the framework is idle, the registry is not paused and the
	 * form's bf() value equals oldNames; otherwise null.
	 */
	public com.codename1.l.r getFormIfCurrent(String oldNames) {
    	if (formManager != null) {
    		com.codename1.l.r form = formManager.getCurrentForm();
        	if (!formManager.isBusy() && !ServiceRegistry.isPaused() && oldNames.equals(form.bf())) {
        		return form;
        	}    
    	}
    	return null;
	}
    
	/**
	 * Hands the verify form, this controller and an edit callback to FormVerifier.open.
	 */
	public void showVerifyForm(boolean editEvents) {
        
		Runnable editCallback = new Runnable() {
			@Override
			public void run() {
				throw new RuntimeException("todo: not yet implemented on other than Voltstop");				
			}
		};

		FormVerifier.open(formManager.getForm("verifyForm"), this, editCallback);
		
	}
	
    /**
     * Fills in the "location not detected" texts once per form: it runs only while "assetsList" is
     * absent and the form is not in manual verify mode, then stores an empty Vector so later calls
     * do nothing.
     */
    public void prepareLocationForm(com.codename1.l.r form) {
    	Vector child = (Vector) form.e("assetsList");
        if (child == null && form.e("verifyFormInManualMode") == null) {
	        com.codename1.l.ai stationPrompt = formManager.findTextArea("locationDetermineSuffix", form);
	        com.codename1.l.ai stationNameL = formManager.findTextArea("determinedLocationName", form);
	        com.codename1.l.ai parentSSName = formManager.findTextArea("determinedLocationParentName", form);
	
	        showComponent(stationPrompt);
	        if (stationPrompt != null) {
	        	stationPrompt.b(resolve("welcomeForNotDetected"));
	        }
	        if (stationNameL != null) {
            	stationNameL.a_("headerText2TopPadded");
                stationNameL.b(resolve("locationNotFoundOnStart"));
	        }
	        hideComponent(parentSSName);

        	form.b("assetsList", new Vector());

        	form.J();
        }
        
    }

	/**
	 * Re-runs prepareLocationForm on the form thread, but only if the verify form is still current
	 * and the framework is idle and not paused when the runnable executes.
	 */
	public void refreshVerifyForm() {
        if (formManager != null) {
        	runOnFormThread(new Runnable() {
            	@Override
            	public void run() {
            		if (formManager != null) {
                		com.codename1.l.r form = formManager.getCurrentForm();            		
                		String formNames = form.bf();

                		// Only applies while the verify form is the current one
                    	if (!formManager.isBusy() && !ServiceRegistry.isPaused() && formNames != null && "verifyForm".equals(formNames)) {
                    		prepareLocationForm(form);
                		}
                	}
            	}
            });
        }
	}
	
    private boolean isRecentlyRefreshed() {
    	return isRefreshWithin(false);
    }
    /**
     * Recent means a pending form exists and the last action is within the policy interval; with a
     * 5000 ms interval, an action 2000 ms ago counts. Math.abs also counts a last action time
     * slightly in the future as recent.
     */
    private boolean isRefreshWithin(boolean putInBackground) {
		return pendingForm != null && Math.abs(System.currentTimeMillis() - lastActionTime) < RefreshPolicy.getInterval(putInBackground);
    }
    
    /**
     * Skips entirely for cached subscriptions and for a preset zone without GPS; otherwise marks
     * isLocked and queues a GpsModeCheck, unless the timing is 3 and a location was determined
     * recently.
     */
    private void scheduleRefresh(boolean isPost, int desiredTimingInSeconds) {
    	if (cachedSubscription()) {
    		return;
    	}
    	
    	if (presetZone != null && !isGpsSupported()) {
    		return;
    	}
    	
    	isLocked = true;
    	// Skips the check when a location was determined only recently
    	if (desiredTimingInSeconds == 3 && isRecentlyRefreshed()) {
    		return;
    	}
    	UiUtils.execute(new GpsModeCheck(this, desiredTimingInSeconds, isPost));
    }
	
	/**
	 * Caches the date format task; when the lookup throws, null is returned and the field stays
	 * null, so the next call tries again.
	 */
	public Task getDateFormat() {
		if (dateFormatTask == null) {
			try {
				dateFormatTask = ServiceRegistry.lookup(buildDateFormatUrl("date"));
			} catch (Exception ex) {
				logError("format error should not happen in theory", ex);
				return null;
			}
		}
		
		return dateFormatTask;
	}

	/**
	 * Same lazy caching as getDateFormat, for the combined date and time format.
	 */
	public Task getDateTimeFormat() {
		if (dateTimeFormatTask == null) {
			try {
				dateTimeFormatTask = ServiceRegistry.lookup(buildDateFormatUrl("datetime"));
			} catch (Exception ex) {
				logError("format error should not happen in theory", ex);
				return null;
			}
		}
		
		return dateTimeFormatTask;
	}

	private String buildDateFormatUrl(String siteupgradetime) {
		return buildDatetimeFormatUrl(siteupgradetime, resolve("dateFormat"));
	}

	/**
	 * Builds a service URL such as
	 * "datetimeFormat:date?dateFormat=<enc>&timezoneID=<enc>&timeFormat=<enc>". The timezone part
	 * is added only when custom operations are enabled and the property is non-empty.
	 */
	public String buildDatetimeFormatUrl(String siteupgradetime, String customFormat) {
        String timeZoneHint = customOperationsEnabled ? MobileApp.getProperty("X-Parking-TimezoneID") : null;
        if (timeZoneHint != null && timeZoneHint.length() == 0) {
        	timeZoneHint = null;
        }
        
		String stringBuilder = "datetimeFormat:" + siteupgradetime +
				 				"?" + "dateFormat" + "=" + StringUtil.urlEncode(customFormat) +
				 				(timeZoneHint != null ? "&" + "timezoneID" +"=" + StringUtil.urlEncode(timeZoneHint) : "") +
				 				"&" + "timeFormat" +"=" + StringUtil.urlEncode(resolve("timeFormat"));
		return stringBuilder;
	}
	

    /**
     * Builds the standard back button spec named "backButton".
     */
    public ComponentSpec createBackButton(boolean visibleTemp, String btnLabel) {
    	return createLonelyBackButton("backButton", visibleTemp, btnLabel);
    }
    
    /**
     * Returns null when visibleTemp is false; otherwise returns a themed spec whose painter is
     * sized from the height of a probe button styled "LonelyBackButton".
     */
    protected ComponentSpec createLonelyBackButton(final String name, boolean visibleTemp, final String btnLabel) {
    	
    	com.codename1.l.f.g theme = com.codename1.l.f.g.a();
    	// With a label given, the text comes from buildLabel and the button action; without one,
    	// the name itself is resolved as the text.
    	String labelValue = btnLabel != null ? buildLabel(name, getButtonAction(btnLabel)) : resolve(name);
    	
        if (!visibleTemp) {
        	return null;
        }
        
        com.codename1.l.f.e bootstrap = theme.a("LonelyBackButton");
        com.codename1.l.f.e bootstrap2 = theme.b("LonelyBackButton");
        
        if (this.bgImage == null) {
        	theme.a("Form");
        	throw new RuntimeException("not yet implemented: get form bg image");
        }

        ImageSource image = this.bgImage;
		com.codename1.l.d_2 arrowButton = new com.codename1.l.d_2("1");
		arrowButton.a_("LonelyBackButton");
		int buttonHeight = arrowButton.ad();
		ButtonPainter childPainter = new ButtonPainter(image.getImage(), bootstrap, buttonHeight,
				DisplayMetrics.getDefault(), com.codename1.l.n.d());
		return new ComponentSpec(image, bootstrap, bootstrap2, null, "LonelyBackButton", childPainter, 1, labelValue, null,
				buttonHeight, childPainter.getDimension());
    }

	/**
	 * Dials the number stored under "helpdeskCallPhoneNo".
	 */
	private void callHelpdesk(HashMapStore support) {
		dialPhone( (String) support.get("helpdeskCallPhoneNo") );
	}

	/**
	 * Passes the number to Dialer.dial unchanged.
	 */
	public void dialPhone(String phoneNo) {
		Dialer.dial(phoneNo);
	}
	
}
