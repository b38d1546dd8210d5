/*
 * Runs the registration and account screens of the parking app. It picks which fields apply to the
 * current registrationMode and checks them in order, stopping at the first bad one. It then starts
 * one of three paths: a retry callback, the SMS verification form, or the registration callback
 * for an existing token. It also fills the registered, SMS-verification and PIN-change forms,
 * builds web-view requests and computes reminder times. Forms are looked up by name through
 * formManager. The validation pass shares authToken, registrationMode, isOffline and pauseCount
 * with the callbacks it schedules through runOnFormThread.
 */
package com.parking.app;

import com.codename1.l.h_2;
import com.b.permit.response.LanguageItem;
import com.b.permit.response.PurchaseRecord;
import com.app.payment.FormDefaults;
import com.app.payment.FormRenderer;
import com.parking.app.payment.map.MapOpener;
import com.app.payment.PhoneNumbers;
import com.app.payment.QueryMark;
import com.app.payment.SessionListModel;
import com.parking.app.ticket.ParkingRequest;
import com.b.a.ticket.TokenResult;
import ee.brivono.framework.mobile.ComponentTask;
import ee.brivono.framework.mobile.GpsLocation;
import ee.brivono.framework.mobile.LinkParser;
import ee.brivono.framework.mobile.LocationListener2;
import ee.brivono.framework.mobile.MediaEngine;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.SerialPair;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.menu.MenuBuilder;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.net.Session;
import ee.brivono.framework.mobile.net.StatusMessage;
import ee.brivono.framework.mobile.model.NameFormatter;
import ee.brivono.framework.mobile.model.ParkingRecord;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.notify.TimerProvider;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements many framework interfaces, so this one instance is passed wherever a resolver,
 * session or gateway is needed, as in the calls to PhoneNumbers.finalizePhone and
 * RegistrationFormHelper below.
 */
public class ParkingController extends BaseApp.AbstractComponentHandler implements NameFormatter, MobileApp.FormListener, LocationListener2, Session, Resolver, HeaderSource, Availability, Gateway, SessionProvider, TimerProvider {
	
	static ParkingController instance;
	
	private static int pollIntervalMs = 250;
	
	private final int minHeight;
	private final int maxPinLength;
	/**
	 * Name passed to makeRetryCallback for new online registrations; offline registrations pass
	 * null instead.
	 */
	private static String anonymousName = "anonymous";
	
	/**
	 * String code compared with equals against "1" to "7" to choose the field set. A null or
	 * unknown value falls to the last branch of validateRegistrationForm, where isBusinessEntity
	 * is true and hasPhoneField is false.
	 */
	private String registrationMode;
	private boolean started;
	private MapStore appConfig;
	private FormRenderer accountBuilder;
	MediaEngine navigator;
	private LinkParser accountSession2;
	/**
	 * Null means no account yet, which sends validateRegistrationForm to the new-registration
	 * path; non-null takes the update path.
	 */
	private String authToken;
	/**
	 * When true, phone fields are left out of the field list and phoneNo is never read, so it
	 * stays null.
	 */
	private boolean isOffline;
	private boolean useEmailLogin;
	private String currentAction;
	
	private ScheduledTask appState;
	
	private boolean commandDisabled;
	
	public String title;
	
	private final Object lock = new Object();
	int pendingCount = 0;

	protected MobileApp formManager;
	private boolean showSplash = true;
	long lastActionTime = 0;

	public PurchaseRecord currentUser = null;

	int pageIndex;
	
	private GpsLocation carSubscriber;
	
	/**
	 * Incremented before every makeRetryCallback and passed to it, so each call receives a new,
	 * larger value.
	 */
	private int pauseCount;
	
	public PollTask listener;
	
	private boolean credentialRequested;
	private long credentialRequestTime;
	
	/**
	 * Set true once every field check has passed, before any registration callback is scheduled.
	 */
	private boolean inRegisterFlow;
	private Hashtable cachedValues;
	
	protected SessionListModel sessionManager;

	/**
	 * Reloads its form only when the task succeeds; start, failure and cancel are ignored, so a
	 * failed task leaves the form as it was.
	 */
	private class FormReloadListener implements MobileApp.TaskListener {
		private com.codename1.l.r form;

		FormReloadListener(com.codename1.l.r form) {
			this.form = form;
		}

		@Override
		public void onSuccess(MobileApp.Task task, Object result) throws Exception {
			ParkingController.this.reloadForm(form);
		}

		@Override
		public void onStarted(MobileApp.Task task, Object result) {}

		@Override
		public void onFailed(MobileApp.Task task, Object result, Exception error) {}

		@Override
		public void onCancelled(MobileApp.Task task, Object result) {}
	}
	

	/**
	 * The account id is held in authToken, the same field that decides between new registration
	 * and account update.
	 */
	public String getAccountId() {
		return authToken;
	}

	public void setAccountId(String accountId) {
		this.authToken = accountId;
	}

	/**
	 * Makes the title and SMS sending info visible before switching, so the form opens with both
	 * shown. Used when an offline registration in modes "3" to "6" has no phone number.
	 */
	private void showSmsVerificationForm() {
		com.codename1.l.r frm = formManager.getForm("registerSMSVerificationForm");
		com.codename1.l.ai ttl = formManager.findList("formTitle", frm);
		showComponent(ttl);
		com.codename1.l.ai txt = formManager.findList("smsSendingInfo", frm);
		showComponent(txt);
		showForm2("registerSMSVerificationForm");
	}

	/**
	 * Always returns true, even when a field fails; a failure shows a message through showFormNow
	 * and returns early, so callers cannot tell the outcome from the return value. Steps: apply a
	 * language change, build the ordered field list for the mode, check each field in that order,
	 * then start the matching registration path.
	 */
	@Override
	protected boolean validateRegistrationForm() {
	com.codename1.l.r frmRegistration = formManager.getForm("registerForm");

	// The form keeps state as named properties; "1" here means the user came back to this form,
	// which later turns on the phone re-entry check.
	boolean backPressed = "1".equals(frmRegistration.e("openedFromBackCommand"));

	h_2 lc = formManager.findScroll("languageCombo", frmRegistration);
	if (lc != null) {
		Object lang = lc.H();
		if (lang instanceof LanguageItem) {
			LanguageItem item = (LanguageItem)lang;
			// A new language rebuilds the form through changeLanguage. In mode "5" the card number
			// on the client card form is read first and written back afterwards. Validation then
			// carries on, since there is no return here.
			if (!item.getCode().equals(resolve("language_code"))) {
				boolean noFund = "5".equals(registrationMode);
				String cardNo = null;
				if (noFund) {
					com.codename1.l.r frmClient = formManager.getForm("registerClientCardEntryForm");
					cardNo = formManager.findSpinner("cardNumberField", frmClient).v();
				}
				changeLanguage("registerForm", item.getCode(), true);
				if (noFund && cardNo != null) {
					com.codename1.l.r frmClient = formManager.getForm("registerClientCardEntryForm");
					formManager.findSpinner("cardNumberField", frmClient).b(cardNo);
				}
				stopLoading();
			}
		}
	}

	// The order of keys is the order of checks; the loop stops at the first failing key, so the
	// user sees errors in this order.
	Vector fields = new Vector();
	boolean isIdVerificationMode = "3".equals(registrationMode);
	boolean isStandardRegistrationMode = "4".equals(registrationMode);
	boolean isNoFundMode = "5".equals(registrationMode);
	boolean isMode6 = "6".equals(registrationMode);
	boolean isClientCardOnlyMode = "7".equals(registrationMode);
	
	// True only for modes "3" to "7"; modes "1", "2" and anything else never collect or read a
	// phone number.
	boolean hasPhoneField = "3".equals(registrationMode) || isStandardRegistrationMode || isNoFundMode || isMode6 || isClientCardOnlyMode;
	
	Boolean isAnonRegistration = (Boolean) frmRegistration.e("anonRegistration");
	// An anonymous registration that already holds an authToken skips both phone and PIN checks,
	// and later finishes through markRegistered instead of a callback.
	boolean skipPhoneAndPin = authToken != null && isAnonRegistration != null && isAnonRegistration.booleanValue();

	// Mode "4": email first, then phone and PIN, a company name only when a corporate subscription
	// is selected, then names and the agreement.
	if (isStandardRegistrationMode) {
		fields.addElement("emailField");

		if (!skipPhoneAndPin) {

			if (!isOffline && hasPhoneField) {
				fields.addElement("phoneField");
			}
			fields.addElement("pinField");
		}

		String selSubsName = (String) frmRegistration.e("selectedSubscription");
		Boolean selSubscriptionCorporate = (Boolean) frmRegistration.e("selSubsIsCorp");
		if (selSubsName != null && selSubscriptionCorporate != null && selSubscriptionCorporate.booleanValue()) {
			fields.addElement("companyNameField");
		}

		fields.addElement("nameField");
		fields.addElement("surnameField");
		fields.addElement("agreeCheckbox");

	} else if (isNoFundMode || isMode6) {

		if (!skipPhoneAndPin) {
			if (!isOffline && hasPhoneField) {
				fields.addElement("phoneField");
			}
			fields.addElement("pinField");
		}

		Boolean isCorporate = (Boolean) frmRegistration.e("selSubsIsCorp");
		boolean flagCorpRegistration = isCorporate != null && isCorporate.booleanValue();

		// Mode "6" asks for company, registration number and names only for corporate sign-ups,
		// and always for email twice plus the agreement. Mode "5" always asks for names, email and
		// driver licence, and adds company and address fields for corporate sign-ups.
		if (isMode6) {
			if (flagCorpRegistration) {
				fields.addElement("companyNameField");
				fields.addElement("regNoField");
				fields.addElement("nameField");
				fields.addElement("surnameField");
			}
			fields.addElement("emailField");
			fields.addElement("email2Field");
			fields.addElement("agreeCheckbox");

		} else {
			fields.addElement("nameField");
			fields.addElement("surnameField");
			fields.addElement("emailField");
			fields.addElement("driverLicenseNumber");

			if (flagCorpRegistration) {
				fields.addElement("companyNameField");
				fields.addElement("regNoField");
				fields.addElement("addressStreetField");
				fields.addElement("addressLocalityField");
				fields.addElement("addressIndexField");
				fields.addElement("countryCombo");
			}
		}
	} else if (isClientCardOnlyMode) {

		// Mode "7" adds the phone whenever phone and PIN are not skipped, without the isOffline
		// and hasPhoneField tests used in the other branches.
		if (!skipPhoneAndPin) {
			fields.addElement("phoneField");
			fields.addElement("pinField");
		}
		fields.addElement("nameField");
		fields.addElement("surnameField");
		fields.addElement("addressIndexField");
		fields.addElement("emailField");
		fields.addElement("email2Field");
		fields.addElement("agreeCheckbox");

	} else {

		// Trace, online with phone and PIN not skipped: mode "1" yields only pinField; mode "3"
		// yields phoneField, pinField, emailField, email2Field, agreeCheckbox; a null or other
		// mode yields agreeCheckbox, nameField, surnameField, pinField, emailField.
		boolean isBusinessEntity = !"1".equals(registrationMode) && !"2".equals(registrationMode);

		if (!skipPhoneAndPin && !isOffline && hasPhoneField) {
			fields.addElement("phoneField");
		}

		boolean flagAgreeCheckbox = !isIdVerificationMode && isBusinessEntity;
		if (flagAgreeCheckbox) {
			fields.addElement("agreeCheckbox");
		}

		if (!isIdVerificationMode && isBusinessEntity) {
			fields.addElement("nameField");
		}

		if (!isIdVerificationMode && isBusinessEntity) {
			fields.addElement("surnameField");
		}

		if (!skipPhoneAndPin) {
			fields.addElement("pinField");
		}

		if (isBusinessEntity) {
			fields.addElement("emailField");
		}

		if (isIdVerificationMode) {
			fields.addElement("email2Field");
		}

		// For mode "3" flagAgreeCheckbox is false, so the agreement is checked last, after the
		// email pair.
		if (!flagAgreeCheckbox && "3".equals(registrationMode)) {
			fields.addElement("agreeCheckbox");
		}
	}

	// Read before the loop so the back-navigation check below can compare it; it stays null
	// offline or in modes without a phone field.
	String phoneNo = null;
	if (!isOffline && hasPhoneField) {
		phoneNo = formManager.findSpinner("phoneField", frmRegistration).v();
	}

	for (int i = 0; i < fields.size(); i++) {
		String fieldKey = (String) fields.elementAt(i);
		if ("phoneField".equals(fieldKey)) {
			com.codename1.l.aj field = formManager.findSpinner(fieldKey, frmRegistration);
			// An empty finalized phone gives the generic field error; otherwise handleSession's
			// TokenResult supplies any error. On either error the field gets aQ() and the method
			// returns at once.
			String error = PhoneNumbers.finalizePhone(field, this).trim().length() == 0 ? formatFieldError(resolve("yourPhoneNumber")) : null;
			if (error == null) {
				TokenResult tr = handleSession(field);
				if (tr.getError() != null) {
					error = tr.getError();
				}
			}
			if (error != null) {
				showFormNow(error, false);
				formManager.findSpinner(fieldKey, frmRegistration).aQ();
				return true;
			}
		} else if ("agreeCheckbox".equals(fieldKey)) {
			com.codename1.l.g_2 label = formManager.findStaticLabel(fieldKey, frmRegistration);
			// A missing agreement component counts as accepted; only a present one whose G()
			// returns false blocks.
			if (label != null && !label.G()) {
				showFormNow(resolve("registerAgreeNeeded"), false);
				return true;
			}
		} else if ("companyNameField".equals(fieldKey)) {
			if (!validateCompanyName(fieldKey, frmRegistration)) {
				return true;
			}
		} else if ("nameField".equals(fieldKey)) {
			if (!isNameValid(fieldKey, frmRegistration)) {
				return true;
			}
		} else if ("surnameField".equals(fieldKey)) {
			if (!isSurnameValid(fieldKey, frmRegistration)) {
				return true;
			}
		} else if ("pinField".equals(fieldKey)) {
			String pin = formManager.findSpinner(fieldKey, frmRegistration).v();
			// Spaces are removed before the empty and isInvalidPin checks, so "12 34" is checked
			// as "1234".
			pin = StringUtil.replaceAll(pin, " ", "");
			if (pin.length() == 0) {
				showFormNow(formatFieldError(resolve("yourDesiredPINCode")), false);
				formManager.findSpinner(fieldKey, frmRegistration).aQ();
				return true;
			}
			if (isInvalidPin(pin)) {
				String invalidPinMessage = resolve("errorInvalidPIN");
				showFormNow(invalidPinMessage, false);
				formManager.findSpinner(fieldKey, frmRegistration).aQ();
				return true;
			}
		} else if ("emailField".equals(fieldKey)) {
			h_2 emailCombo = formManager.findScroll("emailSelectCombo", frmRegistration);
			// The email text is checked only when there is no combo, when isNotReplaced is false
			// for it, or when the chosen SerialPair has second value "OTHER". A combo selection
			// that is not a SerialPair blocks with a prompt to choose.
			boolean validateEmailField = emailCombo == null || !formManager.isNotReplaced(emailCombo) ? true : false;
			if (!validateEmailField) {
				Object obj = emailCombo.H();
				if (!(obj instanceof SerialPair)) {
					showFormNow(resolve("errorPleaseSelectEmail"), false);
					return true;
				} else {
					SerialPair cbItem = (SerialPair) obj;
					validateEmailField = "OTHER".equals(cbItem.getSecond());
				}
			}
			if (validateEmailField) {
				if (!validateEmailNotEmpty(fieldKey, frmRegistration)) {
					return true;
				}

				if (!RegistrationFormHelper.validateEmailFormat(fieldKey, frmRegistration, this)) {
					return true;
				}
			}
		} else if ("email2Field".equals(fieldKey)) {
			h_2 emailCombo = formManager.findScroll("emailSelectCombo", frmRegistration);
			// Same combo rule as emailField, except that a selection that is not a SerialPair does
			// not block here; the comparison simply stays on.
			boolean validateEqualEmailField = true;
			if (emailCombo != null && formManager.isNotReplaced(emailCombo)) {
				Object obj = emailCombo.H();
				if (obj instanceof SerialPair) {
					SerialPair cbItem = (SerialPair) obj;
					validateEqualEmailField = "OTHER".equals(cbItem.getSecond());
				}
			}
			if (validateEqualEmailField) {
				if (!checkEmailMatch(fieldKey, "emailField", frmRegistration)) {
					return true;
				}
			}
		} else if ("driverLicenseNumber".equals(fieldKey)) {
			if (!validateDriverLicense(fieldKey, frmRegistration)) {
				return true;
			}

		} else if ("regNoField".equals(fieldKey)) {
			if (!RegistrationFormHelper.validateRegNoField(formManager, this, fieldKey, frmRegistration)) {
				return true;
			}

		} else if ("addressStreetField".equals(fieldKey)) {
			if (!RegistrationFormHelper.validateAddressStreetField(formManager, this, fieldKey, frmRegistration)) {
				return true;
			}

		} else if ("addressLocalityField".equals(fieldKey)) {
			if (!RegistrationFormHelper.validateAddressLocalityField(formManager, this, fieldKey, frmRegistration)) {
				return true;
			}

		} else if ("addressIndexField".equals(fieldKey)) {
			if (!RegistrationFormHelper.validateAddressIndexField(formManager, this, fieldKey, frmRegistration)) {
				return true;
			}
		} else if ("countryCombo".equals(fieldKey)) {
			if (!RegistrationFormHelper.validateCountrySelected(formManager, this, fieldKey, frmRegistration)) {
				return true;
			}
		}
	}

	// After a return to this form, a phone number that matches none of the settings number, the
	// last submitted number or the first registered full number resets the registration state. The
	// settings and full numbers are compared after StringUtil.digitsOnly; userEnteredPhoneNo is
	// compared as stored.
	if (backPressed && phoneNo != null && !skipPhoneAndPin) {
		String enteredPhoneWithoutSpaces = StringUtil.digitsOnly(phoneNo);
		String earlierPhoneFromSettings = getPhoneNumber();
		boolean reenteredRegisteredPhone = earlierPhoneFromSettings != null && enteredPhoneWithoutSpaces.equals(StringUtil.digitsOnly(earlierPhoneFromSettings));

		String userEnteredPhoneNo = (String) frmRegistration.e("userEnteredPhoneNo");
		boolean reenteredSubmittedPhone = reenteredRegisteredPhone || userEnteredPhoneNo != null && enteredPhoneWithoutSpaces.equals(userEnteredPhoneNo);

		String earliestRegisteredFullPhoneNo = (String) frmRegistration.e("registeredFullPhoneNo");
		boolean reenteredFullRegisteredPhone = reenteredSubmittedPhone || earliestRegisteredFullPhoneNo != null && enteredPhoneWithoutSpaces.equals(StringUtil.digitsOnly(earliestRegisteredFullPhoneNo));

		if (!reenteredFullRegisteredPhone) {
			resetRegistrationState();
		}
	}

	inRegisterFlow = true;
	// A new registration uses the retry callback, except offline in modes "3" to "6": there
	// phoneNo is always null, so SMS verification is shown instead. The name passed is
	// anonymousName online and null offline.
	if (authToken == null) {
		frmRegistration.b("isUpdatingJustRegisteredAccount", (Object) null);
		if (!isOffline || phoneNo != null || (!isNoFundMode && !isMode6 && !isStandardRegistrationMode && !isIdVerificationMode)) {
			pauseCount ++;
			runOnFormThread(makeRetryCallback(pauseCount, !isOffline ? anonymousName : null, phoneNo));
		} else {
			showSmsVerificationForm();
		}
	} else {
		// The update path marks the form as updating the just-registered account. Anonymous
		// updates end with markRegistered and openLoginFlow; others send the settings phone number
		// and the space-free PIN together with authToken and currentAction.
		frmRegistration.b("isUpdatingJustRegisteredAccount", Boolean.TRUE);
		if (skipPhoneAndPin) {
			markRegistered(frmRegistration);
			openLoginFlow(false);
		} else {

		com.codename1.l.r frmSettings = formManager.getForm("settingsForm");
		com.codename1.l.aj settingsPhoneField = formManager.findSpinner("phoneNoField", frmSettings);
		final String settingsPhoneNo = settingsPhoneField.v();
		com.codename1.l.aj pinField = formManager.findSpinner("pinField", frmRegistration);
		String pin = pinField.v();
		String dpn = StringUtil.replaceAll(pin, " ", "");

		runOnFormThread(registrationCallback(settingsPhoneNo, dpn, authToken, currentAction, true, false));

		}

	}
	return true;
	}

	/**
	 * Bumps pauseCount before scheduling, like the new-registration path, and passes no name or
	 * phone. The work runs later on the form thread, so true only means it was scheduled.
	 */
	@Override
	protected boolean submitRegistration() {
		pauseCount ++;
		runOnFormThread(makeRetryCallback(pauseCount, null, null));
		return true;
	}

	@Override
	protected void populateSmsVerificationForm(com.codename1.l.r frmConfirm) {
		showForm(frmConfirm);

		com.codename1.l.ai ttl = formManager.findList("formTitle", frmConfirm);
		setLabelText(frmConfirm, ttl, resolve("smsVerificationTitle"));

		String info = resolve("registerInfoIOS");
		com.codename1.l.ai smsSending = formManager.findList("smsSendingInfo", frmConfirm);
		smsSending.b(info);
		showComponent(smsSending);

		onFormShown(frmConfirm);
	}


	/**
	 * Reads driver licence code from form and checks if it is correct.
	 */
	private boolean validateDriverLicense(String key, com.codename1.l.r frmRegistration) {
		// An absent field passes; only a present field whose text is blank after trim fails, with
		// aQ() called on it.
		com.codename1.l.aj keyField = formManager.findSpinner(key, frmRegistration);
		if (keyField != null && keyField.v().trim().length() == 0) {
			showFormNow(resolve("registerPleaseFillInDriverLicenceNumber"), false);
			formManager.findSpinner(key, frmRegistration).aQ();
			return false;
		}
		return true;
	}

	
	/**
	 * Returns the trimmed email when the confirmation matches it ignoring case. Returns null when
	 * the email field is absent or the two differ. Only the email is trimmed; the confirmation is
	 * compared as it stands.
	 */
	private String matchEmailConfirmation(String mailKey, String confirmKey, com.codename1.l.r frmRegistration) {
		com.codename1.l.aj emailField = formManager.findSpinner(mailKey, frmRegistration);
		if (emailField == null) {
			return null;
		}
		
		String email = emailField.v().trim();
		if (!email.toLowerCase().equals(formManager.findSpinner(confirmKey, frmRegistration).v().toLowerCase())) {
			showFormNow(resolve("registerEmail2Incorrect"), false);
			formManager.findSpinner(mailKey, frmRegistration).aQ();
			return null;
		}
		
		return email;
	}

	private boolean checkEmailMatch(String mailKey, String confirmKey, com.codename1.l.r frmRegistration) {
		com.codename1.l.aj emailField = formManager.findSpinner(mailKey, frmRegistration);

		// Compares only when the field exists and isNotReplaced holds for it; otherwise the check
		// passes.
		boolean confirmReplaced = emailField != null && formManager.isNotReplaced(emailField);

		if (confirmReplaced && !emailField.v().trim().toLowerCase().equals(formManager.findSpinner(confirmKey, frmRegistration).v().trim().toLowerCase())) {
			showFormNow(resolve("registerEmail2Incorrect"), false);
			formManager.findSpinner(mailKey, frmRegistration).aQ();
			return false;
		}
		return true;
	}

	private boolean validateEmailNotEmpty(String emailKey, com.codename1.l.r frmRegistration) {
		if (formManager.findSpinner(emailKey, frmRegistration).v().trim().length() == 0) {
			showFormNow(resolve("errorPleaseFillInEmail"), false);
			formManager.findSpinner(emailKey, frmRegistration).aQ();
			return false;
		}
		return true;
	}

	/**
	 * Blank after trim fails with the company name label in the error and aQ() on the field.
	 */
	private boolean validateCompanyName(String cpnKey, com.codename1.l.r frmRegistration) {
		if (formManager.findSpinner(cpnKey, frmRegistration).v().trim().length() == 0) {
			showFormNow(formatFieldError(resolve("registerCompanyNameLabel")), false);
			formManager.findSpinner(cpnKey, frmRegistration).aQ();
			return false;
		}
		return true;
	}

	/**
	 * Reads name from form and returns true if it is valid.
	 */
	public boolean isNameValid(String nameKey, com.codename1.l.r frm) {
		return validateName(nameKey, frm) != null;
	}

	/**
	 * Returns the trimmed name, or null after showing an error when it is blank. Two literal
	 * values take other routes. The first calls runTestCrash and is still returned as valid. The
	 * second shows AppRatingHolder and counts as invalid when show() returns true.
	 */
	public String validateName(String nameKey, com.codename1.l.r frm) {
		String name = formManager.findSpinner(nameKey, frm).v().trim();
		if (name.length() == 0) {
			showFormNow(formatFieldError(resolve("registerNameLabel")), false);
			formManager.findSpinner(nameKey, frm).aQ();
			return null;
		}

		if ("123456789023".equals(name)) {
			this.runTestCrash();
		} else if ("12345678964".equals(name)) {
			AppRatingHolder s = new AppRatingHolder(this);
			if (s.show()) {
				return null;
			}
		}

		return name;
	}

	/**
	 * Reads surname from form and returns true if it is valid.
	 */
	public boolean isSurnameValid(String pseudoKey, com.codename1.l.r frm) {
		return validateSurname(pseudoKey, frm) != null;
	}

	/**
	 * Same as validateName without the special values: blank after trim gives null and an error,
	 * otherwise the trimmed surname.
	 */
	public String validateSurname(String pseudoKey, com.codename1.l.r frm) {
		String name = formManager.findSpinner(pseudoKey, frm).v().trim();
		if (name.length() == 0) {
			showFormNow(formatFieldError(resolve("registerSurnameLabel")), false);
			formManager.findSpinner(pseudoKey, frm).aQ();
			return null;
		}

		return name;
	}

	public boolean isTimeZoneOffsetLarge() {
		// The limit is 4 * 60 = 240 in either direction: -300 counts as large, 240 does not.
		int value = getValetDelay();
		return Math.abs(value) > 4 * 60;
	}

	/**
	 * Returns null for 0 minutes. Otherwise the reminder falls the given minutes before sd and
	 * must pass isCooldownElapsed against now or sendTime; failing both, a five-minute reminder is
	 * tried against now only, else null. With sd at 12:00 and 15 minutes the first try is 11:45,
	 * then 11:55. The minute product is formed in int, so minutesUntilReminder must stay below
	 * 35792.
	 */
	public QueryMark computeReminderTime(long sd, long notBefore, long sendTime, int minutesUntilReminder) {
		if (minutesUntilReminder == 0) {
			return null;
		}
		long rt = sd - (minutesUntilReminder * 60 * 1000);
		long ct = System.currentTimeMillis();
		boolean sendNow = isCooldownElapsed(rt, notBefore, ct);
		boolean sendSoon = isCooldownElapsed(rt, notBefore, sendTime);
		if (!sendNow && !sendSoon) {
			// Fall back to a reminder five minutes before the end time
			minutesUntilReminder = 5;
			rt = sd - 5 * 60 * 1000;
			if (!isCooldownElapsed(rt, notBefore, ct)) {
				return null;
			}
		}
		return new QueryMark(rt, minutesUntilReminder);
	}

	/**
	 * Removes entries being disabled
	 */
	public Vector getEnabledEntries() {
		// Returns session ids, not records, for active entries whose session is enabled, in the
		// order of getActiveSessions; null records are skipped.
		Vector entries = new Vector();
		Vector originalEntries = sessionManager.getActiveSessions();
		for (int i = 0; i < originalEntries.size(); i ++) {
			ParkingRecord rec = (ParkingRecord) originalEntries.elementAt(i);
			if (rec != null && rec.getSession().isEnabled()) {
				entries.addElement(rec.getSession().id);
			}
		}
		return entries;
	}
	
	@Override
	protected void populateRegisteredForm(com.codename1.l.r frmRegistered) {
		showForm(frmRegistered);

		if ("2".equals(MobileApp.getProperty("X-Parking-Web-Registration"))) {
			formManager.findTable("phoneNoLabel", frmRegistered).b(getPhoneNumber());

			String txt1 = resolve("phoneIsRegistered");
			formManager.findList("registeredInfo", frmRegistered).b(txt1 + " " + resolve("registeredNeedsFunding"));
			hideComponent(formManager.findRadio("fundButton", frmRegistered));
			hideComponent(formManager.findRadio("doneButton", frmRegistered));
			showComponent(formManager.findRadio("activateVoucherButton", frmRegistered));
			showComponent(formManager.findRadio("continueRegistrationButton", frmRegistered));
			showComponent(formManager.findTable("registerOrLabel", frmRegistered));
			hideComponent(formManager.findTable("orLabel", frmRegistered));
		} else {
			com.codename1.l.aj myPhoneField = formManager.findSpinner("phoneNoField", formManager.getForm("settingsForm"));
			String myDspPhoneNo = myPhoneField.v();
			formManager.findTable("phoneNoLabel", frmRegistered).b(myDspPhoneNo);

			String txt1 = resolve("registeredInfo");
			formManager.findList("registeredInfo", frmRegistered).b(txt1);
			hideComponent(formManager.findRadio("activateVoucherButton", frmRegistered));
			hideComponent(formManager.findRadio("continueRegistrationButton", frmRegistered));
			hideComponent(formManager.findTable("registerOrLabel", frmRegistered));
			if ("1".equals(MobileApp.getProperty("X-Parking-No-App-Funding"))) {
				hideComponent(formManager.findTable("orLabel", frmRegistered));
				hideComponent(formManager.findRadio("fundButton", frmRegistered));
				formManager.findRadio("doneButton", frmRegistered).b(resolve("gotoParkingCommand"));
			} else {
				showComponent(formManager.findTable("orLabel", frmRegistered));
			}
		}

		frmRegistered.J();
	}

	private void openHomeFormCommand() {
		runOnFormThread(fundAccountCallback(false));
	}

	@Override
	protected boolean onFundOrHomeCommand() {
		if ("2".equals(MobileApp.getProperty("X-Parking-Web-Registration"))) {
			openSettings();
		} else {
			openHomeFormCommand();
		}
		return true;
	}

	@Override
	protected boolean onDoneCommand() {
		reloadVerify();
		return true;
	}

	private String buildHelpdeskCommandText(MapStore data) {
		// The number comes from appConfig. Where dialling is supported, the text without a number
		// is kept. Otherwise a non-empty helpdeskVisualPhoneNo replaces %s in callHelpdeskCommand.
		String txt = resolve("callHelpdeskCommandWithoutNumber");
		if (!UiUtils.isDialSupported()) {
			String visualNo = (String) appConfig.get("helpdeskVisualPhoneNo");
			if (visualNo != null && visualNo.length() > 0) {
				txt = StringUtil.replaceAll(resolve("callHelpdeskCommand"), "%s", visualNo);
			}
		}
		return txt;
	}


	/**
	 * Both shorter overloads lead to the ParkingRequest version; this one passes trackButton as
	 * false.
	 */
	public void openWebView(final boolean prem, final String url, final int kidx, final String msg) {
		openWebView(prem, url, kidx, msg, false);
	}

	public void openWebView(final boolean raw, final String url, final int mc, final String msg, final boolean trackButton) {
		openWebView(new ParkingRequest(raw, url, mc, msg, trackButton));
	}

	/**
	 * Values are copied into final locals before scheduling, because the anonymous Runnable reads
	 * them later on the form thread. Any exception while building the view is logged as
	 * webViewOpenErr and is not thrown to the caller.
	 */
	public void openWebView(final ParkingRequest request) {
		final boolean raw = request.isRaw();
		final String msg = request.getMessage();
		final int mc = request.getCode();
		final String url = request.getUrl();
		final boolean trackButton = request.isTrackButton();

		runOnFormThread(new Runnable() {
			public void run() {
				try {
					MenuBuilder mb = buildSpinnerForm(url, trackButton, 1, mc);
					StatusMessage builder = StatusMessage.create(msg, request.getDetails());
					// The scaling flag is true only when X-Parking-Splash-Position is exactly
					// "scaled"; the task's execute only schedules stopLoading on the form thread.
					ComponentTask context = new ComponentTask(null, 
						mb.getContent(), builder, null, 16777215, 
						"scaled".equals(MobileApp.getProperty("X-Parking-Splash-Position")), 
						true, null, mc, false, isValidCode(mc), isLoggedIn()) {

						@Override
						public void execute() {
							runOnFormThread(new Runnable() {
								public void run() {
									stopLoading();
								}
							});
						}
					};
					MapOpener.Launcher.openMap(raw, context, mb, ParkingController.this);
				} catch (Exception ex) {
					logError("webViewOpenErr", ex);
				}
			}
		}
		);
	}

	private void markLoadingView(com.codename1.l.aj field) {
		field.b(65538);
	}

	/**
	 * Applied to all three PIN fields, and only during the first setup of the change-PIN form.
	 */
	private void configurePinField(com.codename1.l.aj dt) {
		dt.m("123");
		FormDefaults.applyDefaultsAt(formManager, dt, 4);
		markLoadingView(dt);
	}

	@Override
	protected void populateChangePinForm(com.codename1.l.r frmPinChange) {
		updateTitleBar(frmPinChange);
		
		com.codename1.l.aj currentPinField = formManager.findSpinner("currentPINField", frmPinChange);
		com.codename1.l.aj newPinField = formManager.findSpinner("newPINField", frmPinChange);
		com.codename1.l.aj repeatPinField = formManager.findSpinner("repeatPINField", frmPinChange);
		
		if (isFormNotSetUp(frmPinChange)) {
			// A null mask from createPinMask leaves the format property of all three fields unset.
			String pinMask = ParkingConfig.createPinMask(formManager);
			if (pinMask != null) {
				currentPinField.b("fieldFormatProperty", pinMask);
				newPinField.b("fieldFormatProperty", pinMask);
				repeatPinField.b("fieldFormatProperty", pinMask);
			}
	
			configurePinField(currentPinField);
			configurePinField(newPinField);
			configurePinField(repeatPinField);
	
			// Row bindings and label texts apply only to layouts that contain a currentPINRow
			// container.
			if (formManager.findContainer("currentPINRow", frmPinChange) != null) {
				com.codename1.l.t enterArrow = formManager.loadResource("enterArrow.png");
				com.codename1.l.t enterArrowPressed = formManager.loadResource("enterArrowPressed.png");

				bindRowInput(formManager.findRadio("currentPINLabel", frmPinChange), currentPinField, formManager.findRadio("currentPINPointer", frmPinChange), enterArrowPressed, enterArrow, frmPinChange.bf());
	
				bindRowInput(formManager.findRadio("newPINLabel", frmPinChange), newPinField, formManager.findRadio("newPINPointer", frmPinChange), enterArrowPressed, enterArrow, frmPinChange.bf());
	
				bindRowInput(formManager.findRadio("repeatPINLabel", frmPinChange), repeatPinField, formManager.findRadio("repeatPINPointer", frmPinChange), enterArrowPressed, enterArrow, frmPinChange.bf());
			
				formManager.findTable("currentPINLabel", frmPinChange).b(resolve("currentPINLabel") + ":");
				formManager.findTable("newPINLabel", frmPinChange).b(resolve("newPINLabel") + ":");
				formManager.findTable("repeatPINLabel", frmPinChange).b(resolve("repeatPINLabel") + ":");
			}
		
			styleFooter(frmPinChange);
			
			com.codename1.l.ai piL = formManager.findList("repeatPINLabelVal", frmPinChange);
			if (piL != null) {
				String lbl = resolve("repeatPINLabel");
				piL.b(lbl);
				String l1, l2;
				// Text after the first line break becomes l2. "Repeat\nnew PIN" gives l1 "Repeat"
				// (6) and l2 "new PIN" (7). With no break, or a break at index 0, the whole text
				// stays in l1 and l2 is empty.
				int nO = lbl.indexOf("\n");
				if (nO > 0) {
					 l1 = lbl.substring(0, nO);
					 l2 = lbl.substring(nO + 1);
				} else {
					l1 = lbl;
					l2 = ""; 
				}
				// Size the label after the longer of its two lines
				piL.i(piL.aL().l().a(l1.length() > l2.length() ? l1 : l2));
			}
			
			markFormSetUp(frmPinChange);
		}
		String formTitleStr = resolve("changePINCommand");
		setLabelText(frmPinChange, formManager.findList("formTitle", frmPinChange), formTitleStr);
		// Cleared on every show, so PIN text from an earlier visit never remains; this happens
		// after the title is set and before onFormShown.
		currentPinField.b("");
		newPinField.b("");
		repeatPinField.b("");
	
		onFormShown(frmPinChange);
		frmPinChange.J();
	}
}
