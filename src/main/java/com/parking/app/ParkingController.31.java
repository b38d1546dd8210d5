/*
 * Drives the parking app's forms. Button handlers run, and most return true to mark the event
 * handled. Forms and components are looked up by name through formManager, and settings are stored
 * through StringUtil with navigator and the shared sessionStore. Deferred work goes through
 * runOnFormThread, or is parked in pendingCallback until onFormPrepared, onButtonsShown or
 * onButtonsEntered fires. Whichever of those hooks sees the callback first runs it once and clears
 * it. The start form's visible rows, labels and header style are derived from the zone attached to
 * the selected location.
 */
package com.parking.app;

import com.codename1.l.h_2;
import com.b.permit.response.AmountHolder;
import com.b.permit.response.DeltaResponse;
import com.b.permit.response.PaymentMethod;
import com.app.payment.CardGroup;
import com.app.payment.ConnectorUtils;
import com.app.payment.CountryOption;
import com.app.payment.SessionEntry;
import com.app.payment.SessionGroup;
import com.app.payment.TicketRegistry;
import com.b.a.c.splash.SightseeingDialog;
import com.parking.app.ui.form.country.CountryCodes;

import ee.brivono.framework.mobile.ApiClient;
import ee.brivono.framework.mobile.LocationListener2;
import ee.brivono.framework.mobile.MediaEngine;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.collections.Storage;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.LabeledTarget;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.net.Session;
import ee.brivono.framework.mobile.model.NameFormatter;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.model.ParkingZoneParser;
import ee.brivono.framework.mobile.notify.TimerProvider;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Main UI controller for the mobile parking application.
 * Manages all user-facing forms (start parking, stop parking, registration, settings, etc.),
 * navigation between forms, form field state, and dialogs.
 */
public class ParkingController extends ScreenHandlers.AbstractComponentHandler implements NameFormatter, MobileApp.FormListener, LocationListener2, Session, Resolver, HeaderSource, Availability, Gateway, SessionProvider, TimerProvider{
	public String title;
	MediaEngine navigator;
	com.codename1.l.v statusLabel;
	protected MobileApp formManager;
	/**
	 * Label passed to applyStatusLabel by completeZoneSelection.
	 */
	com.codename1.l.v statusLabel2;

	Vector items2;

	/**
	 * Task callback whose background step only calls showFormContent for the form it was built
	 * with; its start, error and success hooks do nothing.
	 */
	private class FormCallback implements MobileApp.TaskCallback{
		private com.codename1.l.r form;

		FormCallback(com.codename1.l.r form){
			this.form = form;
		}

		@Override
		public void doInBackground(MobileApp.CancellableTask task, Object argument) throws Exception {
			showFormContent(form);
		}

		@Override
		public void onStart(MobileApp.CancellableTask task, Object argument) {
		}

		@Override
		public void onError(MobileApp.CancellableTask task, Object argument, Exception exception) {
		}

		@Override
		public void onSuccess(MobileApp.CancellableTask task, Object argument) {
		}
	}

	/**
	 * Each entry must be at least five characters long. The last five characters are dropped and
	 * "Row" is appended to find the row container, so "durationCombo" maps to "durationRow".
	 * Entries ending in "Field" are linked into the field chain by linkFieldGroup.
	 */
	private static final String[] controlNames;

	private boolean started;
	private boolean busy3;
	private boolean showSplash = true;
	private Storage session;
	private String authToken;
	com.parking.app.reminder.CalendarReminders accountTable;
	private TermsHelper propertyModel;
	private LabeledTarget backButtonOverlay;
	private ScheduledTask appState;
	private PermitController sessionState;
	/**
	 * Shared by all instances and passed with navigator to every StringUtil setting load and save.
	 */
	static final Vector sessionStore = new Vector();
	/**
	 * Set outside these methods and run by the first form hook that finds it non-null, which then
	 * resets it to null.
	 */
	private MobileApp.TaskCallback pendingCallback;
	int pendingCount = 0;
	/**
	 * Returned unchanged by getSubscription; null until something assigns it.
	 */
	public DeltaResponse clockSource = null;
	int pageIndex;
	private boolean inRegisterFlow;
	/**
	 * Recent entries with no duplicates and the newest last; created on the first addRecentEntry
	 * call.
	 */
	private Vector carList;
	/**
	 * Set by completeZoneSelection; once true, checkVerifyCode returns without looking at the
	 * code.
	 */
	private boolean hasHistory;
	private String currentAction;

	@Override
	protected boolean onRestoreForm() {
		restoreCurrentForm();
		return true;
	}

	@Override
	protected boolean onShowAccountData() {
		runPendingCallback(webAccessCallback("accountData"));
		return true;
	}

	private static int pollIntervalMs = 250;

	private static int maxRetries = 2;

	/**
	 * Clears the PIN field and the stored PIN and authToken, records the remember-PIN choice,
	 * resets registration state and clears the busy flag before showing the settings form.
	 */
	@Override
	public boolean onClearPin() {
		com.codename1.l.r formWithException = formManager.getForm("settingsForm");
		formManager.findSpinner("pinField", formWithException).b("");
		com.codename1.l.g_2 checkBox = formManager.findCheckBox("rememberCheckbox", formWithException);
		// rememberPin starts from the server property and is forced false when the checkbox exists
		// and its G() returns false. For example, a default of "1" with G() false stores "0".
		boolean rememberPin = "1".equals(MobileApp.getProperty("X-Parking-Remember-PIN-Default"));
		if (rememberPin && checkBox != null && !checkBox.G()) {
			rememberPin = false;
		}

		// All three saves share one try, so a failure in one skips the saves after it. The error
		// is logged and the form flow still continues.
		try {
			StringUtil.saveSetting(navigator, sessionStore, "PIN", "");
			StringUtil.saveSetting(navigator, sessionStore, "authToken", "");
			StringUtil.saveSetting(navigator, sessionStore, "rememberPIN", rememberPin ? "1" : "0");
		} catch (Exception e) {
			logError("Settings save failed", e);
		}

		if (checkBox != null) {
			if (rememberPin) {
				checkBox.d(true);
			} else {
				checkBox.d(false);
			}
		}

		resetRegistrationState();
		setBusy(false);
		showForm2("settingsForm");
		return true;
	}

	/**
	 * Shows the settings form first, then queues the topup form callback with false on the form
	 * thread.
	 */
	private void openSettings() {
		showForm2("settingsForm");
		runOnFormThread(buildTopupFormCallback(false));
	}

	@Override
	protected boolean onOpenSettings() {
		openSettings();
		return true;
	}

	/**
	 * Runs on the form thread. It stops the loading indicator, shows the calendar reminder combo
	 * and rewrites every type-5 entry of the admin options list with the label and value from
	 * accountTable.formatMinutes(accountType). A missing list skips only the rewrite.
	 */
	public void applyAdminOptions(final int accountType) {
		runOnFormThread(new Runnable() {
			@Override
			public void run() {
				stopLoading();
				com.codename1.l.r adminForm = formManager.getForm("adminForm");
				showComponent(formManager.findScroll("calendarReminderCombo", adminForm));
				com.codename1.l.w optionsList = formManager.findLabel("adminOptionsList", adminForm);
				if (optionsList != null) {
					com.codename1.l.e.g model = optionsList.I();

					for (int i = 0; i < model.a(); ++i) {
						SessionEntry entry = (SessionEntry) model.a(i);
						if (entry.getType() == 5) {
							com.parking.app.reminder.NamedFlag reminderOption = ParkingController.this.accountTable.formatMinutes(accountType);
							entry.setLabel(reminderOption.getLabel(), false);
							entry.setValue(reminderOption.getValue());
						}
					}
				}

				adminForm.J();
			}
		});
	}

	private void applyServerLists(final String[] optIn, final String[] provAvail, final String[] calAuth) {
		runOnFormThread(createWarningCallback(optIn, provAvail, calAuth));
	}

	/**
	 * With an accountTable, r runs from the sync result callback after the server lists are
	 * applied; EVC availability gates only the list step. Without an accountTable, r runs at once
	 * and no sync happens.
	 */
	private void loadAndRun(final Vector calendar, final Runnable r, int sendFlags) {
		if (accountTable != null) {
			accountTable.syncReminders(calendar, true, new Hashtable(), new com.parking.app.reminder.CalendarSyncCallback() {
				@Override
				public void onSyncResult(String[] optIn, String[] provAvail, String[] calAuth) {
					if (isEvcAvailable()) {
						applyServerLists(optIn, provAvail, calAuth);
					}

					r.run();
				}
			}, sendFlags);
		} else {
			r.run();
		}

	}

	/**
	 * Moves s to the end of the recent list. For example, ["A","B"] with " A " becomes ["B","A"].
	 * A null s fails at trim, and every stored element is cast to String.
	 */
	protected void addRecentEntry(String s) {
		Vector recent = carList;
		if (recent == null) {
			recent = new Vector();
		}

		String updatedList = s.trim();

		for (int i = 0; i < recent.size(); ++i) {
			if (((String) recent.elementAt(i)).equals(updatedList)) {
				recent.removeElementAt(i);
				// Stepping back rechecks the element that shifted into the removed slot, so
				// adjacent duplicates are all removed.
				--i;
			}
		}

		recent.addElement(updatedList);
		carList = recent;
	}

	/**
	 * Falls back to 15 both when nothing is stored and when the stored text does not parse. For
	 * example, "30" gives 30 and "abc" gives 15.
	 */
	public int getCalendarRemindMinutes() {
		String stored = StringUtil.loadSetting(navigator, sessionStore, "calendarRemindMinutes", String.valueOf(15));

		int minutes = 15;

		try {
			minutes = Integer.parseInt(stored);
		} catch (NumberFormatException e) {
		}

		return minutes;
	}

	/**
	 * The X-Parking-End-Reminder property enables reminders for "1" or "2", and the two option
	 * methods tell those values apart. A missing property makes all three return false.
	 */
	public boolean isEndReminderEnabled() {
		String reminder = MobileApp.getProperty("X-Parking-End-Reminder");
		return "1".equals(reminder) || "2".equals(reminder);
	}

	public boolean isEndReminderOption2() {
		return "2".equals(MobileApp.getProperty("X-Parking-End-Reminder"));
	}

	public boolean isEndReminderOption1() {
		return "1".equals(MobileApp.getProperty("X-Parking-End-Reminder"));
	}

	/**
	 * Prefers the "backButton" component and falls back to "upperBackButton". If the register form
	 * carries a selected subscription, the web registration callback is re-run. Otherwise the
	 * register flow is reset. The event is always reported as handled.
	 */
	@Override
	protected boolean handleRegisterBack() {
		com.codename1.l.r formWithException = formManager.getForm("registerForm");
		com.codename1.l.d_2 radioButton = formManager.findRadio("backButton", formWithException);
		if (radioButton == null) {
			radioButton = formManager.findRadio("upperBackButton", formWithException);
		}

		if (radioButton != null) {
			Integer selAccType = (Integer) radioButton.e("backButtonFlow");
			if (selAccType != null && selAccType.intValue() == 2) {
				String token = authToken;
			}
		}

		// When the subscription was chosen as the account type, the callback gets a null type.
		// Otherwise it gets the selAccountType stored on the subscription select form.
		String formatMapping = (String) formWithException.e("selectedSubscription");
		if (formatMapping != null) {
			Boolean selectedSubsAsAcc = (Boolean) formWithException.e("subsSelectedAsAccountType");

			if (selectedSubsAsAcc != null && selectedSubsAsAcc.booleanValue()) {
				runPendingCallback(createWebRegistrationCallback((String) null, false));
			} else {
				String termsForm = (String) formManager.getForm("registerSubscriptionSelectForm").e("selAccountType");
				runPendingCallback(createWebRegistrationCallback(termsForm, false));
			}
			return true;
		}

		resetRegisterFlow();
		return true;
	}

	/**
	 * Persists "0" for inRegisterFlow before clearing the field. A failed save is logged and the
	 * reset continues. The user then returns to the settings form when the phone field holds a
	 * valid number, otherwise to the splash screen.
	 */
	public void resetRegisterFlow() {
		try {
			postProperty("inRegisterFlow", "0");
		} catch (Exception e) {
			logError("ex set IS_IN_REGISTER_FLOW_KEY", e);
		}

		inRegisterFlow = false;
		com.codename1.l.r settingsForm = formManager.getForm("settingsForm");
		if (isValidPhone(formManager.findSpinner("phoneNoField", settingsForm).v())) {
			append2("settingsForm", "buttons");
		} else {
			append2("splashScreen", "buttons");
		}

	}

	@Override
	protected boolean showTermsDialog() {
		// Only the accept action has a Runnable. It resets the register form state and then shows
		// registerForm.
		showConfirmRun(resolve("pleaseConfirmTitle"), resolve("acceptTermsConditionsCondirmText"), resolve("acceptButton"), resolve("cancel"), new Runnable() {
			@Override
			public void run() {
				RegistrationFormHelper.setRegisterFormState(formManager, false, (String) null, false, false, (String) null, false);
				append2("registerForm", "buttons");
			}
		});
		return true;
	}

	@Override
	protected boolean showRegisterTerms() {
		append2("registerTermsForm", "buttons");
		return true;
	}

	@Override
	protected boolean showCardRegistration() {
		com.codename1.l.r cardForm = formManager.getForm("registerCardForm");
		runOnFormThread(createNavigationCallback(cardForm, cardForm, true));
		return true;
	}

	/**
	 * Returns silently unless the card type combo's model is a CardGroup. Group 0 holds the entry
	 * rows. All labels are reset to the normal style first, so errors from an earlier attempt do
	 * not linger.
	 */
	private void validateCardPayment() {
		com.codename1.l.r form = formManager.getForm("registerCardForm");
		h_2 combo = formManager.findScroll("cardTypeCombo", form);
		com.codename1.l.e.g model = combo.I();
		if (!(model instanceof CardGroup)) {
			return;
		}

		CardGroup rows = (CardGroup) model;
		TicketRegistry group = rows.getGroup(0);
		com.codename1.l.d_2 typeLabel = formManager.findRadio("cardTypeLabel", form);
		typeLabel.a_("enterRowLabel");
		for (int i = 0; i < group.size(); ++i) {
			com.codename1.l.d_2 labelComp = group.getLabel(i);
			if (labelComp != null) {
				labelComp.a_("enterRowLabel");
			}
		}

		Object selected = combo.H();
		// Without a PaymentMethod selection, the type label and every required row's label switch
		// to the error style and a message is shown. With one, the rows are validated, and only a
		// passing validation moves on to startCardTopup.
		if (!(selected instanceof PaymentMethod)) {
			typeLabel.a_("enterRowLabelError");

			for (int i = 0; i < group.size(); ++i) {
				if (group.getRow(i).required) {
					com.codename1.l.d_2 label = group.getLabel(i);
					if (label != null) {
						label.a_("enterRowLabelError");
					}
				}
			}

			form.J();
			showFormNow(resolve("errorPaymentMethodUnselected"), true);
		} else {
			PaymentMethod paymentMethod = (PaymentMethod) selected;
			if (!FormUtils.validateRows(form, paymentMethod, group, this)) {
				return;
			}

			startCardTopup(form, rows, paymentMethod);
		}

	}

	public DeltaResponse getSubscription() {
		return clockSource;
	}

	/**
	 * Group 1 holds payment methods already registered. An unregistered method first goes through
	 * the add-payment-source callback; a registered one opens the topup form directly.
	 */
	private void startCardTopup(com.codename1.l.r form, CardGroup rows, PaymentMethod method) {
		TicketRegistry registeredCards = rows.getGroup(1);
		if (!registeredCards.contains(method)) {
			runOnFormThread(buildAddPaymentSourceCallback(form, method, rows));
		} else {
			showForm2("registerCardTopupForm");
		}

	}

	/**
	 * Fills the "%s" placeholder of the localized "please fill in" template with the field name.
	 */
	public String formatFieldError(String s) {
		String template = resolve("errorPleaseFillInTheField");
		return StringUtil.replace(template, "%s", s);
	}

	/**
	 * Converts a locale-formatted number to dot notation. For example, with "," as the separator,
	 * "2,5 " becomes "2.5".
	 */
	private String normalizeDecimal(String s) {
		String decimalSeparator = resolve("localeDecimalSeparator");
		return StringUtil.replace(s, decimalSeparator, ".").trim();
	}

	public String formatMoney(String s) {
		String pattern = resolve("moneySumFormat");
		return StringUtil.replace(pattern, "%s", s);
	}

	/**
	 * Whole sums are printed without decimals, so 5.0 gives "5", while 5.5 is formatted with the
	 * locale separator. The int cast truncates, so values beyond int range also take the decimal
	 * path.
	 */
	protected String formatAmount(double sum) {
		String sumStr;
		int sumInt = (int) sum;
		if (sum != sumInt) {
			String decimalSeparator = resolve("localeDecimalSeparator");
			sumStr = StringUtil.formatDecimal(sum, decimalSeparator);
		} else {
			sumStr = sumInt + "";
		}

		String moneyFormat = resolve("moneySumFormat");
		return StringUtil.replace(moneyFormat, "%s", sumStr);
	}

	@Override
	protected boolean onCardConfirm() {
		validateCardPayment();
		return true;
	}

	/**
	 * Web registration mode "4" opens the terms form directly; any other mode shows the
	 * terms-and-conditions form.
	 */
	@Override
	protected boolean onRegisterTerms() {
		if ("4".equals(MobileApp.getProperty("X-Parking-Web-Registration"))) {
			openForm(formManager.getForm("registerTermsForm"));
		} else {
			append2("registerTermsConditionsForm", "buttons");
		}

		return true;
	}

	@Override
	protected boolean onRegisterBack() {
		// In mode "4" the register form state is reset and registerForm is shown again. Other
		// modes leave the register flow entirely.
		if ("4".equals(MobileApp.getProperty("X-Parking-Web-Registration"))) {
			RegistrationFormHelper.setRegisterFormState(formManager, true, (String) null, false, false, (String) null, false);
			showForm2("registerForm");
		} else {
			resetRegisterFlow();
		}

		return true;
	}

	/**
	 * Queues the payment callback with every flag false and a zero argument.
	 */
	public void showStartForm() {
		runOnFormThread(createPaymentCallback(false, false, false, false, 0, false));
	}

	@Override
	protected boolean onStartForm() {
		showStartForm();
		return true;
	}

	public void showVerifyForm2() {
		com.codename1.l.r form = formManager.getForm("verifyForm");
		com.codename1.l.aj spinner = formManager.findSpinner("startZoneField", form);
		completeZoneSelection(spinner, form);
	}

	/**
	 * Marks the zone step as done, so later checkVerifyCode calls return early. A null spinner is
	 * tolerated.
	 */
	public void completeZoneSelection(com.codename1.l.aj spinner, com.codename1.l.r form) {
		hasHistory = true;
		if (spinner != null) {
			spinner.c(false);
		}

		applyStatusLabel(form, statusLabel);
		form.J();
	}

	@Override
	protected boolean showSightseeingInfo() {
		com.codename1.l.r form = formManager.getForm("stopForm");
		com.codename1.l.d_2 button = formManager.findRadio("sightseeingButton", form);
		// The file id is read from a property stored on the sightseeing button, and a
		// SightseeingDialog listener is registered for the stop form.
		String fileId = (String) button.e("infoFileIdProperty");
		addFormListener(SightseeingDialog.createFormListener(this, formManager, form, fileId));
		return true;
	}

	/**
	 * Returns early without a formManager or after completeZoneSelection. Spaces are stripped, so
	 * "1234 5678" becomes "12345678". An empty code shows an error only when showError is true.
	 */
	private void checkVerifyCode(boolean showError) {
		if (formManager == null) {
			return;
		}

		if (hasHistory) {
			return;
		}

		com.codename1.l.r form = formManager.getForm("verifyForm");
		com.codename1.l.aj spinner = formManager.findSpinner("startZoneField", form);
		String code = spinner.v().trim();
		code = StringUtil.replace(code, " ", "");
		if (code.length() > 0) {
			// Fixed test codes: one hands over a Runnable that throws, one runs runTestCrash, and
			// one imports aliases when dev resources exist. Only the import path returns before
			// CountryCodes.show.
			if ("123456789021".equals(code)) {
				com.codename1.l.n.d().a(new Runnable() {
					@Override
					public void run() {
						throw new RuntimeException("Test location number error");
					}
				});
			} else if ("123456789023".equals(code)) {
				runTestCrash();
			} else if ("987654321".equals(code) && hasDevResources()) {
				runOnFormThread(createAliasImportCallback());
				return;
			}

			CountryCodes.show(spinner, form, code, this);
		} else if (showError) {
			showFormNow(resolve("locationNumberEmptyError"), false);
			com.codename1.l.aj field = formManager.findSpinner("startZoneField", form);
			field.aQ();
		}

	}

	/**
	 * Opens the testCrash connection with the cached app instance. A RuntimeException leads to a
	 * crash on a separate thread, and any other exception is only logged.
	 */
	protected void runTestCrash() {
		try {
			ApiClient.openConnection("now-ui:testCrash?").execute(StringUtil.cacheGet("appClassInstance"));
		} catch (Exception e) {
			if (e instanceof RuntimeException) {
				triggerTestCrash();
			} else {
				logError("now-ui:testCrash error: ", e);
			}
		}
	}

	private void triggerTestCrash() {
		// Throwing on a new thread leaves the exception uncaught there instead of inside the
		// caller's catch.
		Thread t = new Thread() {
			@Override
			public void run() {
				throwCrash();
			}

			private void throwCrash() {
				throw new RuntimeException("Test crash");
			}
		};
		t.start();
	}

	/**
	 * Uses the same space-stripping as checkVerifyCode. A non-empty ticket number goes straight to
	 * lookupValetTicket; an empty one shows an error only when showError is true.
	 */
	private void verifyValetForm(boolean showError) {
		if (formManager == null) {
			return;
		}

		com.codename1.l.r valetForm = formManager.getForm("valetVerifyForm");
		com.codename1.l.aj valetCodeField = formManager.findSpinner("startZoneField", valetForm);
		String valetCode = valetCodeField.v().trim();
		valetCode = StringUtil.replace(valetCode, " ", "");
		if (valetCode.length() > 0) {
			lookupValetTicket(valetCode);
			return;
		}

		if (showError) {
			showFormNow(resolve("valetErrorPleaseFillInTicketNumber"), false);
			com.codename1.l.aj field = formManager.findSpinner("startZoneField", valetForm);
			field.aQ();
		}

	}

	@Override
	protected boolean onValetVerify() {
		verifyValetForm(true);
		return true;
	}

	@Override
	protected void onFormPrepared(com.codename1.l.r form) {
		// A waiting session stored on the form takes priority and is cleared before it is used, so
		// it is handled once. In that path pendingCallback is left in place for a later hook.
		ParkingSession waitingSession = (ParkingSession) form.e("waitingSession");
		if (waitingSession != null) {
			form.b("waitingSession", (Object) null);
			proceedWithSession(waitingSession);
			return;
		}
		if (pendingCallback != null) {
			// The container is shown and the cancel state reset before the callback runs, and the
			// callback is cleared afterwards. Without a callback, the form goes through location
			// selection instead.
			com.codename1.l.j columnPanel = formManager.findContainer("buttonsContainer", form);
			showComponent(columnPanel);
			form.J();
			resetCancelForm(form);
			runPendingCallback(pendingCallback);
			pendingCallback = null;
		} else {
			handleLocationSelection(form);
		}

	}

	@Override
	protected void onButtonsShown(com.codename1.l.r form) {
		if (pendingCallback != null) {
			// Same sequence as onFormPrepared, but with the container named "buttons" instead of
			// "buttonsContainer".
			com.codename1.l.j buttonsPanel = formManager.findContainer("buttons", form);
			showComponent(buttonsPanel);
			form.J();
			resetCancelForm(form);
			runPendingCallback(pendingCallback);
			pendingCallback = null;
		}

	}

	@Override
	protected void onButtonsEntered(com.codename1.l.r form) {
		if (pendingCallback != null) {
			com.codename1.l.j buttonsPanel = formManager.findContainer("buttons", form);
			showComponent(buttonsPanel);
			form.J();
			resetCancelForm(form);
			runPendingCallback(pendingCallback);
			pendingCallback = null;
		}

	}

	/**
	 * Leaves only the large cancel container visible. Every control row except the location row is
	 * hidden, along with the buttons and location info. The alternate style also hides the
	 * advanced rows.
	 */
	private void hideRowsForForm(com.codename1.l.r form) {
		for (int i = 0; i < controlNames.length; ++i) {
			String controlName = controlNames[i];
			if("locationCombo".equals(controlName)) {
				continue;
			}
			String rowName = controlName.substring(0, controlName.length() - 5) + "Row";
			com.codename1.l.j row = formManager.findContainer(rowName, form);
			hideComponent(row);
		}

		hideComponent(formManager.findContainer("buttonsContainer", form));
		hideComponent(formManager.findContainer("locationInfoRow", form));
		showComponent(formManager.findContainer("largeCancelContainer", form));
		if (isAlternateStyle()) {
			hideAdvancedRows(form);
		}

		form.J();
	}
	
	/**
	 * Returns true only when the selected location has no zone yet: the rows are reset and a
	 * callback is queued to load it. Returns false once the layout is built from a zone, or after
	 * a plain reset when no CountryOption is selected.
	 */
	private boolean updateStartFormLayout() {
		com.codename1.l.r form = formManager.getForm("startForm");
		h_2 locationCombo = formManager.findScroll("locationCombo", form);
		Object selected = locationCombo.H();
		if (selected instanceof CountryOption) {
			CountryOption option = (CountryOption) selected;
			ParkingZoneParser zone = null;
			AmountHolder map = option.getHolder();
			if (map != null) {
				zone = map.getZone();
			}

			if (zone == null) {
				resetStartFormRows(form);
				form.J();
				runOnFormThread(buildFormCallback((SessionGroup) locationCombo.I(), option));
				return true;
			}

			hideComponent(formManager.findContainer("locationInfoRow", form));
			// Counts the visible input rows, which later decides the header style.
			int rowCount = 0;
			if (zone.durations.hasOptions()) {
				com.codename1.l.e.d model = new com.codename1.l.e.d(zone.durations.getOptions());
				formManager.findScroll("durationCombo", form).a(model);
				formManager.findRadio("durationLabel", form).b(resolve(zone.isEvc() ? "startDurationLabelEVC" : "startDurationLabel"));
				showComponent(formManager.findContainer("durationRow", form));
				++rowCount;
			} else {
				hideComponent(formManager.findContainer("durationRow", form));
			}

			boolean showCarRow = false;
			boolean spaceRowVisible = false;
			boolean subjectRowVisible = false;
			String infoBlockAdminFieldValue = null;
			// Info text precedence is the zone's infoValue, then the info block's adminFieldValue,
			// then the info block's value.
			if (zone.infoValue != null && zone.infoValue.length() > 0) {
				infoBlockAdminFieldValue = zone.infoValue;
			} else if (zone.hasInfoBlock()) {
				infoBlockAdminFieldValue = zone.infoBlock.adminFieldValue;
				if (infoBlockAdminFieldValue == null || infoBlockAdminFieldValue.length() == 0) {
					infoBlockAdminFieldValue = zone.infoBlock.value;
				}
			}

			String formName = getStartFormName(zone);
			// Applies to charging or outlet zones with no info block and no fixed outlet. An
			// outlet list fills the subject combo with a hint first and then the parsed pairs.
			// Without a list, a free space field is used.
			if ((zone.isEvc() || zone.hasOutlets()) && !zone.hasInfoBlock() && zone.handleText("fixedOutletNumber") == null) {
				if (zone.handleText("outletNumbersList") != null) {
					h_2 subjectCombo = formManager.findScroll("subjectCombo", form);
					String[] outletNumbers = ConnectorUtils.splitList(zone.handleText("outletNumbersList"));
					com.codename1.l.e.d outletsModel = new com.codename1.l.e.d();
					outletsModel.a(resolve("hintComboSelect"));

					for (int i = 0; i < outletNumbers.length; ++i) {
						outletsModel.a(ConnectorUtils.parseOutputPair(outletNumbers[i]));
					}

					subjectCombo.a(outletsModel);
					subjectRowVisible = true;
				} else {
					spaceRowVisible = true;
				}
			}

			// The form name decides the prefills. Car forms get the car row. PBS and EVC forms get
			// the outlet hint, plus the info text in the space field when that row is visible. ID
			// forms put the info text in the ID field.
			if ("startFormCar".equals(formName)) {
				showCarRow = true;
			} else if (!"startFormPBS".equals(formName) && !"startFormEVC".equals(formName)) {
				if ("startFormID".equals(formName) && infoBlockAdminFieldValue != null) {
					com.codename1.l.aj idField = formManager.findSpinner("idField", form);
					idField.b(infoBlockAdminFieldValue);
				}
			} else {
				h_2 subjectCombo = formManager.findScroll("subjectCombo", form);
				subjectCombo.b(resolve("selectOutletHint"));
				if (infoBlockAdminFieldValue != null && spaceRowVisible) {
					com.codename1.l.aj spaceField = formManager.findSpinner("spaceField", form);
					spaceField.b(infoBlockAdminFieldValue);
				}
			}

			// ID and ticket forms share the ID row and differ only in its label.
			if ("startFormID".equals(formName)) {
				showComponent(formManager.findContainer("idRow", form));
				formManager.findTable("idLabel", form).b(resolve("startIDLabel"));
				++rowCount;
			} else if ("startFormTicket".equals(formName)) {
				showComponent(formManager.findContainer("idRow", form));
				formManager.findTable("idLabel", form).b(resolve("startTicketCodeLabel"));
				++rowCount;
			} else {
				hideComponent(formManager.findContainer("idRow", form));
			}

			// Ticket verification overrides the car form, so no car row is shown.
			if (zone.isTicketVerification()) {
				showCarRow = false;
			}

			if (showCarRow) {
				boolean showCarSelect = false;
				if ("1".equals(MobileApp.getProperty("X-Parking-Save-App-Cars"))) {
					h_2 carCombo = formManager.findScroll("carSelectCombo", form);
					// showCarSelect is true when x() returns 1, or when G() equals the last index
					// of the I() model and x() exceeds 1. When it is true and x() is 1, only the
					// car row is shown; when x() is above 1, both rows are shown.
					if ((carCombo.G() != carCombo.I().a() - 1 || carCombo.x() <= 1) && carCombo.x() != 1) {
						showCarSelect = false;
					} else {
						showCarSelect = true;
					}

					if (showCarSelect) {
						showComponent(formManager.findContainer("carRow", form));
						if (carCombo.x() == 1) {
							hideComponent(formManager.findContainer("carSelectRow", form));
						} else {
							showComponent(formManager.findContainer("carSelectRow", form));
						}
					} else {
						showComponent(formManager.findContainer("carSelectRow", form));
						hideComponent(formManager.findContainer("carRow", form));
					}
				} else {
					showComponent(formManager.findContainer("carRow", form));
					hideComponent(formManager.findContainer("carSelectRow", form));
				}

				++rowCount;
			} else {
				hideComponent(formManager.findContainer("carSelectRow", form));
				hideComponent(formManager.findContainer("carRow", form));
			}

			if (spaceRowVisible) {
				showComponent(formManager.findContainer("spaceRow", form));
				com.codename1.l.d_2 spaceLabel = formManager.findRadio("spaceLabel", form);
				spaceLabel.b(zone.isEvc() ? "startOutletLabel" : "startSpaceLabel");
				++rowCount;
			} else {
				hideComponent(formManager.findContainer("spaceRow", form));
			}

			if (subjectRowVisible) {
				showComponent(formManager.findContainer("subjectRow", form));
				++rowCount;
			} else {
				hideComponent(formManager.findContainer("subjectRow", form));
			}

			boolean accessCodeVisible = false;
			com.codename1.l.aj accessCodeField = formManager.findSpinner("accessCodeField", form);
			// The access code row appears only for mode "R", with a required hint.
			if ("R".equals(zone.accessCodeMode)) {
				accessCodeVisible = true;
				accessCodeField.d(resolve("hintRequired"));
			}

			if (accessCodeVisible) {
				showComponent(formManager.findContainer("accessCodeRow", form));
				++rowCount;
			} else {
				hideComponent(formManager.findContainer("accessCodeRow", form));
			}

			com.codename1.l.d_2 startParkingButton = formManager.findRadio("startParkingButton", form);
			// The charging command takes precedence over ticket verification; other zones use the
			// default start command.
			String sCommand = "startParkCommand";
			if (zone.isEvc()) {
				sCommand = "startParkEVCCommand";
			} else if (zone.isTicketVerification()) {
				sCommand = "verifyTicketCommand";
			}

			String label = resolve(sCommand);
			startParkingButton.b(label);
			com.codename1.l.j largeCancelContainer = formManager.findContainer("largeCancelContainer", form);
			hideComponent(largeCancelContainer);
			com.codename1.l.j buttonsContainer = formManager.findContainer("buttonsContainer", form);
			showComponent(buttonsContainer);
			// Fewer than four rows, or a B() value above 960, gets the padded title style. For
			// example, 3 rows gives padded, while 5 rows with B() at 800 gives the spacer style.
			int lowerLimitToUseSmallHeader = 4;
			com.codename1.l.ai formTitle = formManager.findList("formTitelLabel", form);
			if (rowCount < lowerLimitToUseSmallHeader || com.codename1.l.n.d().B() > 960) {
				formTitle.a_("formTitelTextPadded");
			} else {
				formTitle.a_("paddedHeaderSpacer");
			}
		} else {
			resetStartFormRows(form);
		}

		// Applied on every path, including the reset path, after the zone-specific rows are set.
		if (isAlternateStyle()) {
			hideAdvancedRows(form);
		}

		linkFieldGroup(form);
		form.J();
		return false;
	}
	
	// Chains the visible text fields so that focus moves from one to the next.
	private void linkFieldGroup(com.codename1.l.r form) {
		// Only shown rows take part. Each shown Field is linked both ways through g and f with the
		// previous shown Field. A shown non-Field control, such as a combo, cuts the chain, so the
		// fields before and after it stay unlinked.
		com.codename1.l.aj previousField = null;

		for (int i = 0; i < controlNames.length; ++i) {
			String controlName = controlNames[i];
			String rowName = controlName.substring(0, controlName.length() - 5) + "Row";
			com.codename1.l.j row = formManager.findComponent(rowName, (com.codename1.l.k) form);
			if (formManager.isShown(row)) {
				if (controlName.endsWith("Field")) {
					com.codename1.l.aj currentField = formManager.findSpinner(controlName, form);
					currentField.g(previousField);
					if (previousField != null) {
						previousField.f(currentField);
					}

					previousField = currentField;
				} else {
					if (previousField != null) {
						previousField.f((com.codename1.l.j) null);
					}

					previousField = null;
				}
			}
		}

	}
}
