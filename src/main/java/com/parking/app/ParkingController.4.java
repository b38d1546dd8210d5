/*
 * Central controller for the parking app. It shows messages and confirmation dialogs, maps server
 * operation names to response parser objects, runs HTTP fetches, schedules delayed callbacks and
 * saves registration progress when the app stops. Confirm dialogs first go through a
 * "now-dialog:confirm?" connection that carries a Profile whose fields hold the dialog text, and
 * fall back to a local dialog when that path fails. The request helpers delegate to HttpClient or
 * ConnectionManager and capture the result of an anonymous consumer in a one-element array. Most
 * UI methods return silently while formManager is null, and onStop sets closed, which keeps
 * pending postDelayed callbacks from running.
 */
package com.parking.app;

import app.ui.AbstractComponentHandler;

import com.app.payment.IndexListener;
import com.app.payment.PairListener;
import com.app.payment.PaymentFlow;
import com.app.core.logic.messages.CallPatterns;
import com.parking.app.style.PartnerRegistration;
import com.parking.app.parser.RequestFactory;
import com.b.permit.response.AssetListResponse;
import com.b.permit.response.AssetsResponse;
import com.b.permit.response.AuthResponse;
import com.b.permit.response.DeltaResponse;
import com.b.permit.response.EmptyResponse;
import com.b.permit.response.InfoResponse;
import com.b.permit.response.LocationList;
import com.b.permit.response.LocationNameElement;
import com.b.permit.response.PassThroughElement;
import com.b.permit.response.PaymentResponse;
import com.b.permit.response.PaymentStatus;
import com.b.permit.response.PendingServiceResponse;
import com.b.permit.response.PermitContainer;
import com.b.permit.response.PermitList;
import com.b.permit.response.PermitRecord;
import com.b.permit.response.PermitsResponse;
import com.b.permit.response.PlainResponse;
import com.b.permit.response.ProductRecord;
import com.b.permit.response.PurchaseRecord;
import com.b.permit.response.RedemptionResponse;
import com.b.permit.response.ResponseBase;
import com.b.permit.response.SessionList;
import com.b.permit.response.SmsResponse;
import com.b.permit.response.TextElement;
import com.selvevia.car.CachedCarMap;
import com.selvevia.car.CarRegistrationFlow;
import com.b.a.car.registration.RegistrationCarForm;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.LinkParser;
import ee.brivono.framework.mobile.LocationListener2;
import ee.brivono.framework.mobile.MediaEngine;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.StreamConnection;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.ParkingLoginView;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.data.Result;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.model.Account2;
import ee.brivono.framework.mobile.model.AssetList;
import ee.brivono.framework.mobile.model.FileList;
import ee.brivono.framework.mobile.model.HttpClient;
import ee.brivono.framework.mobile.model.NameFormatter;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.model.ParkingZoneParser;
import ee.brivono.framework.mobile.model.Placemark;
import ee.brivono.framework.mobile.model.ReaderConsumer;
import ee.brivono.framework.mobile.model.ResponseParser;
import ee.brivono.framework.mobile.model.ServiceException;
import ee.brivono.framework.mobile.model.StreamConsumer;
import ee.brivono.framework.mobile.model.ZoneDetails;
import ee.brivono.framework.mobile.net.CardSession;
import ee.brivono.framework.mobile.net.ErrorHandler;
import ee.brivono.framework.mobile.net.Profile;
import ee.brivono.framework.mobile.net.Session;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.storage.StreamStore;
import ee.brivono.framework.mobile.notify.TimerProvider;
import ee.brivono.framework.mobile.ui.SessionRecord;
import ee.brivono.framework.mobile.ui.Tagged;
import ee.brivono.framework.mobile.cache.SettingsStore;
import ee.brivono.framework.mobile.cache.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Timer;

/**
 * One object fills many framework roles at once (name formatter, resolver, gateway, session and
 * timer provider), so the same instance is handed to parsers, dialogs and scheduled tasks.
 */
public class ParkingController extends AbstractComponentHandler implements NameFormatter, MobileApp.FormListener, LocationListener2, Session, Resolver, HeaderSource, Availability, Gateway, SessionProvider, TimerProvider {
	private static int pollIntervalMs = 250;

	/**
	 * Passed into every PaymentResponse built by createOperation.
	 */
	boolean busy2;
	/**
	 * Creates callbackMap for postDelayed, is passed to registration helpers in onStop and is what
	 * getConnectionManager returns.
	 */
	private StreamStore session;
	private PaymentFlow accountSession;
	/**
	 * Used only when the saved registration step is 2, to build the client card request in onStop.
	 */
	private String registrationToken;
	/**
	 * When true, onStop returns right after setting closed and skips all other cleanup.
	 */
	private boolean started;
	MediaEngine navigator;
	private LinkParser accountSession2;
	private Task actionDispatcher;
	ParkingConfig accountState;
	private String currentAction;
	Task gpsBridge;
	long lastActivityTime;
	
	private com.codename1.l.t backgroundImage;
	private com.codename1.l.t assetForm;
	private com.codename1.l.t loadingImage;
	private com.codename1.l.t accountForm;
	private ParkingLoginView appForm;
	Timer refreshTimer;
	private ScheduledTask pendingForm;
	private ScheduledTask appState;
	private String lastErrorMessage;
	/**
	 * Replaced with the last card scan result when an account_fund error is handled after a card
	 * scan.
	 */
	private CardSession activeMapSession;
	private CachedCarMap flowState;
	
	public String title;
	public MobileApp.TaskCallback dialogCallback;
	
	protected MobileApp formManager;
	/**
	 * When true, createOperation asks RequestFactory first and uses its handler if one is
	 * returned.
	 */
	private boolean customOperationsEnabled;
	
	private boolean clockWarningAcknowledged = false;
	
	long lastActionTime = 0L;
	
	public Account2 account = null;
	ParkingSession currentParking = null;
	public PurchaseRecord currentUser = null;
	private boolean busy4 = false;
	private boolean initialized;
	
	/**
	 * Pending postDelayed callbacks keyed by Integer; an entry is removed when its callback fires,
	 * so each callback runs at most once.
	 */
	private MapStore callbackMap;
	/**
	 * Serves as the running counter that gives each postDelayed callback a unique key.
	 */
	private int errorCount;
	/**
	 * Set by onStop; delayed callbacks that fire afterwards do nothing.
	 */
	boolean closed;
	/**
	 * Records in onStop whether pendingForm was set at that moment, before pendingForm is cleared.
	 */
	private boolean confirmed;
	/**
	 * Records in onStop whether appState was set at that moment, before appState is cleared.
	 */
	private boolean hadTimeoutTask;
	private com.codename1.l.t currentFormTarget;
	/**
	 * Counts stops that happen while lastErrorMessage is non-null.
	 */
	private int pauseCount;
	/**
	 * The value "cardScanResult" is consumed once by handleServiceError, which then reloads
	 * activeMapSession.
	 */
	private String appName;
	
	/**
	 * Task callback installed by openFormInternal: its background step shows the stored form's
	 * content, and the start, error and success hooks do nothing.
	 */
	private class FormCallback implements MobileApp.TaskCallback {
		private com.codename1.l.r form;

		FormCallback(com.codename1.l.r form) {
			this.form = form;
		}
		
		@Override
		public void doInBackground(MobileApp.CancellableTask task, Object arg1) throws Exception {
			showFormContent(form);
		}
		
		@Override
		public void onStart(MobileApp.CancellableTask task, Object arg1) {
			
		}
		
		@Override
		public void onError(MobileApp.CancellableTask task, Object arg1, Exception e_) {
			
		}
		
		@Override
		public void onSuccess(MobileApp.CancellableTask task, Object arg1) {
			
		}
	}
	
	/**
	 * Returns false when a ServiceException for the "API" interface was turned into navigation,
	 * and true when a message was shown instead. Example: interface "API", operation
	 * "account_fund" and the funding-mode property unset opens registerCardForm with the pending
	 * service URL and returns false. A ServiceException for any other interface shows key as the
	 * text with its pending service URL as the title; any other error, or null, shows key with no
	 * title.
	 */
	public boolean handleServiceError(String key, Exception error) {
		String message = null;
		if (error != null && error instanceof ServiceException) {
			ServiceException exception = (ServiceException)error;
			if ("API".equals(exception.response.pendingServiceInterface)) {
				if ("account_fund".equals(exception.response.pendingServiceOperation)) {
					MobileApp formManager = this.formManager;
					String mode = MobileApp.getProperty("X-Parking-Funding-Mode");
					// Only the exact value "1" skips the card registration path; null or any other
					// value takes it.
					if ((mode == null) || (!"1".equals(mode))) {
						// The card scan marker is cleared here so a later funding error does not
						// reload the scan result again.
						if (this.appName != null && "cardScanResult".equals(this.appName)) {
							this.appName = null;
							this.activeMapSession = getLastCardScanResult();
						}
						runOnFormThread(createSourceDetailCallback(exception.response.pendingServiceURL, this.formManager.getForm("registerCardForm"), null, true));
						return false;
					}
				}
				// Any other API operation, or account_fund with funding mode "1", falls through to
				// queue the settings listener on the form thread.
				runOnFormThread(new Runnable() {
					@Override
					public void run() {
						runOnFormThread(createSettingsListener());
					}
				});
				return false;
			}
			message = exception.response.pendingServiceURL;
		}
		showMessage(key, message);
		return true;
	}

	public void showMessageWithCallback(String message, Runnable callback, boolean flag) {
		showMessageInternal(message, null, callback, flag);
	}

	/**
	 * Passing a title also turns the flag on, so titled messages and untitled ones reach
	 * MessageBox with different flag values.
	 */
	public void showMessage(String message, String title) {
		showMessageInternal(message, title, null, title != null);
	}

	public void showConfirm(String title, String message, String yesText, String noText, String thirdText, PairListener listener) {
		showConfirmWithOption(title, message, yesText, noText, thirdText, listener, null);
	}

	/**
	 * Does nothing while formManager is null. Otherwise the Profile carries the dialog: first name
	 * holds the message, last name "confirm", email the yes text, phone the no text, city the
	 * option, country the title and address the optional third text. The reply string comes back
	 * to onResult and is translated for the listener.
	 */
	public void showConfirmWithOption(final String title, final String message, final String yesText, final String noText, final String thirdText, final PairListener listener, final String option) {
		if (this.formManager == null) {
			return;
		}
		Runnable confirmRun = new Runnable() {
			@Override
			public void run() {
				// A one-element array lets the anonymous Profile mark a failure that the enclosing
				// runnable then reads.
				boolean[] failed = {false};
				Profile profile = new Profile() {
					@Override
					public Object getOwner() {
						return StringUtil.cacheGet("appClassInstance");
					}

					@Override
					public void onResult(Task task, Object value) {
						if (listener != null) {
							boolean isIndex = listener instanceof IndexListener;
							int yesIndex = 1;
							if (isIndex) {
								// Index mapping: "YES" gives 1, "THIRD" gives 2, "NO" gives 3 and
								// any other value, such as "NO_ON", gives 4.
								int index = !"YES".equals(value) ? "THIRD".equals(value) ? 2 : "NO".equals(value) ? 3 : 4 : yesIndex;
								((IndexListener)listener).onIndex(index);
							} else if ("YES_ON".equals(value)) {
								listener.onPairChanged(true, true);
							} else if ("YES".equals(value)) {
								listener.onPairChanged(true, false);
							} else if ("NO_ON".equals(value)) {
								listener.onPairChanged(false, true);
							} else if ("NO".equals(value)) {
								listener.onPairChanged(false, false);
							}
						}
					}

					@Override
					public void onError(Exception error) {
						failed[0] = true;
					}
				};
				profile.setFirstName(message);
				profile.setLastName("confirm");
				profile.setEmail(yesText);
				profile.setPhone(noText);
				profile.setCity(option);
				profile.setCountry(title);
				if (thirdText != null) {
					profile.setAddress(thirdText);
				}
				try {
					ConnectionManager.openConnection("now-dialog:confirm?").run2(profile);
				} catch (Exception ex) {
					ex.printStackTrace();
					failed[0] = true;
				}
				// When the dialog channel reported an error or threw, a two-button fallback is
				// shown. Its yes path reports index 2 to an IndexListener or (true, false) to a
				// PairListener.
				if (failed[0]) {
					ParkingController.this.showConfirmRun(title, message, yesText, noText, new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								if (listener instanceof IndexListener) {
									((IndexListener)listener).onIndex(2);
								} else {
									listener.onPairChanged(true, false);
								}
							}
						}
					});
				}
			}
		};
		MobileApp formManager = this.formManager;
		MobileApp.callSerially(confirmRun);
	}

	public void showConfirmRun(String title, String message, String yesText, String noText, Runnable callback) {
		showConfirmDialog(title, message, yesText, noText, callback, false);
	}

	/**
	 * Like showConfirmWithOption but with no option or third button, and with flag stored through
	 * setActive. The callback runs only on a "YES" reply. If the channel reports an error or
	 * throws, the callback runs instead when com.codename1.l.m.a returns true for the same texts.
	 */
	public void showConfirmDialog(final String title, final String message, final String yesText, final String noText, final Runnable callback, final boolean flag) {
		if (this.formManager == null) {
			return;
		}
		Runnable dialogRun = new Runnable() {
			@Override
			public void run() {
				UiUtils.enableInPlaceEdit();
				com.codename1.l.m dialog = new com.codename1.l.m(title);
				Profile profile = new Profile() {
					@Override
					public Object getOwner() {
						return StringUtil.cacheGet("appClassInstance");
					}

					@Override
					public void onResult(Task task, Object value) {
						if (callback != null && "YES".equals(value)) {
							callback.run();
						}
					}

					@Override
					public void onError(Exception error) {
						com.codename1.l.m dialogRef = dialog;
						if (com.codename1.l.m.a(title, message, yesText, noText) && callback != null) {
							callback.run();
						}
					}
				};
				profile.setFirstName(message);
				profile.setLastName("confirm");
				profile.setEmail(yesText);
				profile.setPhone(noText);
				profile.setCity(null);
				profile.setCountry(title);
				profile.setActive(flag);
				try {
					ConnectionManager.openConnection("now-dialog:confirm?").run2(profile);
				} catch (Exception ex) {
					if (com.codename1.l.m.a(title, message, yesText, noText) && callback != null) {
						callback.run();
					}
				}
			}
		};
		MobileApp formManager = this.formManager;
		MobileApp.callSerially(dialogRun);
	}

	protected void showMessageInternal(String message, String title, Runnable callback, boolean flag) {
		showMessageDialog(message, title, callback, flag, null);
	}

	/**
	 * Turns both "<br />" and "<br/>" into newlines first, so "Paid<br/>Thanks" becomes
	 * "Paid\nThanks". Untitled messages are offered to CallPatterns.showCallMessage, and a true
	 * return means that path showed them, so no MessageBox is queued.
	 */
	public void showMessageDialog(String message, String title, Runnable callback, boolean flag, String option) {
		if (this.formManager == null) {
			return;
		}
		String text = StringUtil.replaceAll(StringUtil.replaceAll(message, "<br />", "\n"), "<br/>", "\n");
		if (title == null && CallPatterns.showCallMessage(this, text, callback, option)) {
			return;
		}
		MessageBox box = new MessageBox(this, title, callback, text, flag, option);
		MobileApp formManager = this.formManager;
		MobileApp.callSerially(box);
	}

	/**
	 * The first match wins: a custom RequestFactory handler, then the built-in table below, and
	 * otherwise IllegalArgumentException. If no custom handler is returned, a null operation
	 * throws NullPointerException at the first equals call.
	 */
	protected ResponseParser createOperation(String operation) {
		if (customOperationsEnabled) {
			ResponseParser handler = RequestFactory.createHandler(this, operation);
			if (handler != null) {
				return handler;
			}
		}

		// The parking and charging start, extend, stop, cancel and check operations all return
		// ParkingSession, which is why this negated test comes first.
		if (!operation.equals("parking_start") && !operation.equals("parking_extend") && !operation.equals("parking_stop") && !operation.equals("parking_cancel") && !operation.equals("parking_check") && !"charging_check".equals(operation) && !"charging_stop".equals(operation)) {
			if (operation.equals("parking_set_comm")) {
				return new ResponseParser();
			}
			if (operation.equals("parking_verify")) {
				return new ParkingZoneParser(this, getSession());
			}
			// Account check and the car, phone, card and pairing store or remove operations all
			// parse into Account2.
			if (!operation.equals("account_check") && !operation.equals("car_store") && !operation.equals("phone_store") && !operation.equals("car_remove") && !operation.equals("asset_authorized_pair_car") && !operation.equals("idcard_store")) {
				if (operation.equals("account_store")) {
					return new Account2();
				}
				if (operation.equals("account_fund")) {
					return new PendingServiceResponse();
				}
				if (operation.equals("account_web_access")) {
					return new PendingServiceResponse();
				}
				if (operation.equals("payment_start")) {
					return new PaymentStatus();
				}
				if (operation.equals("payment_check")) {
					return new PaymentStatus();
				}
				if (operation.equals("time_check")) {
					return new DeltaResponse();
				}
				if (operation.equals("login_details_reset")) {
					return new AuthResponse();
				}
				if (operation.equals("phone_auth")) {
					return new SmsResponse();
				}
				if (operation.equals("product_purchase")) {
					return new PurchaseRecord();
				}
				if (operation.equals("valuecard_activate")) {
					return new RedemptionResponse();
				}
				if (operation.equals("event_log")) {
					return new PassThroughElement();
				}
				if (operation.equals("get_text")) {
					return new TextElement();
				}
				if (operation.equals("parking_list")) {
					return new SessionList();
				}
				if (operation.equals("location_determine")) {
					return new LocationList();
				}
				if (operation.equals("asset_search")) {
					return new AssetListResponse();
				}
				if (operation.equals("payment_list")) {
					// The payment listing and the account fund operations below both build
					// PaymentResponse with the busy2 flag.
					return new PaymentResponse(this.busy2);
				}
				// addSP and the account_fund check, cancel, order and modify operations skip this
				// block and return PaymentResponse at its end.
				if (!operation.equals("addSP") && !operation.equals("account_fund_check") && !operation.equals("account_fund_cancel") && !operation.equals("account_fund_order") && !operation.equals("account_fund_modify")) {
					if (operation.equals("file_list")) {
						return new FileList();
					}
					if (operation.equals("asset_list")) {
						return new AssetList(getConnectionManager());
					}
					if (operation.equals("asset_verify")) {
						return new ZoneDetails(getSession());
					}
					if (operation.equals("asset_determine")) {
						return new AssetsResponse();
					}
					if (operation.equals("product_verify")) {
						return new ProductRecord();
					}
					if (operation.equals("product_check")) {
						return new PurchaseRecord();
					}
					if (operation.equals("phone_open_wap")) {
						return new EmptyResponse();
					}
					if (operation.equals("permit_search")) {
						return new PermitsResponse();
					}
					if (operation.equals("permit_verify")) {
						return new PermitContainer();
					}
					if (operation.equals("permit_purchase")) {
						return new PermitRecord();
					}
					if (operation.equals("permit_list")) {
						return new PermitList();
					}
					// permit_check and permit_reassign skip this block and return PermitRecord,
					// the same type as permit_purchase.
					if (!operation.equals("permit_check") && !operation.equals("permit_reassign")) {
						if (operation.equals("location_verify")) {
							return new LocationNameElement();
						}
						if (operation.equals("permit_queue_register")) {
							return new InfoResponse();
						}
						if (operation.equals("login_session_begin")) {
							return new ResponseBase();
						}
						// Only the two SMS verification operations get PlainResponse; every name
						// not matched above ends in the exception.
						if (!operation.equals("sms_verification_request") && !operation.equals("sms_verification_verify")) {
							throw new IllegalArgumentException("invalid AppHTTP operation");
						}
						return new PlainResponse();
					}
					return new PermitRecord();
				}
				return new PaymentResponse(this.busy2);
			}
			return new Account2();
		}
		return new ParkingSession();
	}

	/**
	 * The key comes from the counter, so two calls with the same callback still get separate
	 * entries. The wrapper runs only if the controller is open and its key is still in
	 * callbackMap, and removing the key makes a second firing do nothing. fireLongEvent starts the
	 * ScheduledTask after delayMs, and execute hands the wrapper to the form thread. session must
	 * be set before the first call, because callbackMap is created from it lazily.
	 */
	public void postDelayed(long delayMs, final Runnable callback) {
		if (this.callbackMap == null) {
			this.callbackMap = this.session.newMap();
		}
		Integer key = new Integer(this.errorCount++);
		// Runs the callback only if it is still registered and the controller has not been stopped
		Runnable runnable1 = new Runnable() {
			@Override
			public void run() {
				if (!ParkingController.this.closed && ParkingController.this.callbackMap.remove(key) != null) {
					callback.run();
				}
			}
		};
		callbackMap.put(key, runnable1);

		fireLongEvent(new ScheduledTask(this) {
			@Override
			public void execute() {
				ParkingController.this.runOnFormThread((Runnable) runnable1);
			}
		}, delayMs);
	}

	/**
	 * closed is set before the started check, so pending delayed callbacks are stopped even when
	 * the rest of the cleanup is skipped.
	 */
	@Override
	public void onStop() {
		this.closed = true;
		if (this.started) {
			return;
		}
		ConnectionManager.resume();
		clockWarningAcknowledged = false;
		busy4 = false;
		try {
			// A failure to close the record store is logged and does not stop the remaining
			// cleanup.
			StringUtil.closeRecordStore(this.navigator);
		} catch (Exception ex) {
			logError("Failed closing config.", ex);
		}
		// pendingForm and appState are checked here because they are cleared a few steps below.
		if (pendingForm != null) {
			this.confirmed = true;
		} else {
			this.confirmed = false;
		}
		if (appState != null) {
			this.hadTimeoutTask = true;
		} else {
			this.hadTimeoutTask = false;
		}
		if (refreshTimer != null) {
			try {
				refreshTimer.cancel();
			} catch (Exception ex2) {

			}
		}
		SettingsStore registerState = null;
		pendingForm = null;
		appState = null;
		refreshTimer = null;
		// The verification task is stopped only when gpsBridge is set.
		if (gpsBridge != null) {
			stopVerificationTask();
		}

		if (formManager != null) {
			com.codename1.l.r form = formManager.getPlatformForm();
			if (form != null) {
				if (form instanceof com.codename1.l.m) {
					((com.codename1.l.m)form).bO();
				}
				String formName = form.bf();
				// Save the registration progress so the flow can be resumed later
				if ("registerAccountTypeSelectForm".equals(formName) || "registerSubscriptionSelectForm".equals(formName) || "registerForm".equals(formName) || "registerSMSVerificationForm".equals(formName) || "registerClientCardTypeChooseForm".equals(formName) || "registerClientCardEntryForm".equals(formName) || "registerCarSelectForm".equals(formName) || ("registerCarConfirmForm".equals(formName) && CarRegistrationFlow.isCarSelectInRegistrationMode(form)) || ("registerCarOutletForm".equals(formName) && CarRegistrationFlow.isCarSelectInRegistration(form)) || ("registerAddCarForm".equals(formName) && RegistrationCarForm.isCarAdded(form)) || "registerCarQuestionForm".equals(formName)) {
					// Step 2 of registerForm's processedRegistrationStep means the client card
					// step, which is saved with the registration token; any other value or null
					// saves the generic parameters of the current form. Nothing is built while
					// PartnerRegistration reports a pending registration.
					Integer integer = (Integer) this.formManager.getForm("registerForm").e("processedRegistrationStep");
					if (!PartnerRegistration.hasPendingRegistration(this)) {
						try {
							if (integer != null && integer.intValue() == 2) {
								registerState = RegistrationFormHelper.buildClientCardRequest(this.registrationToken, this.formManager, this, form, this.session);
							} else {
								registerState = RegistrationFormHelper.collectFormParams(this.formManager, this, this.session, formName);
							}
						} catch (Exception ex3) {
							logError("registerStateGetFailed", ex3);
						}
					}
					if (registerState != null) {
						try {
							// The state is sent through "now-ui:saveRegisterState", and
							// inRegisterFlow is set to "1" only after that call succeeds.
							ConnectionManager.openConnection("now-ui:saveRegisterState").run2(registerState);
							postProperty("inRegisterFlow", "1");
						} catch (Exception ex4) {
							logError("registerStateSaveFailed", ex4);
						}
					}
				}
			}
		}
		// A stop that happens while an error message is set is counted in pauseCount.
		if (lastErrorMessage != null) {
			pauseCount++;
		}
	}

	public String formatMinutesWithUnit(int minutes) {
		return formatMinutes(minutes, true);
	}

	/**
	 * Only whole hours are written: 125 with the flag gives "2" followed by a space and the
	 * resolved formatShortM unit. Any value below 60, negatives included, leaves the buffer empty,
	 * so "0" is written instead. The trim drops any whitespace at either end.
	 */
	public String formatMinutes(int minutes, boolean flag) {
		StringBuffer buffer = new StringBuffer();
		if (minutes >= 60) {
			buffer.append(minutes / 60);
			if (flag) {
				buffer.append(" ");
				buffer.append(resolve("formatShortM"));
			}
		}
		if (buffer.length() == 0) {
			buffer.append("0");
			if (flag) {
				buffer.append(" ");
				buffer.append(resolve("formatShortM"));
			}
		}
		return buffer.toString().trim();
	}

	/**
	 * Reads the phoneNoField value of settingsForm; unlike the dialog methods, there is no check
	 * for a null formManager here.
	 */
	public String getPhoneNumber() {
		com.codename1.l.r settingsForm = this.formManager.getForm("settingsForm");
		return formManager.findSpinner("phoneNoField", settingsForm).v();
	}

	public void openForm(String url, com.codename1.l.r form) {
		openFormInternal(url, form, true);
	}

	private String appendLanguage(String url) {
		String language = resolve("language_code");
		if (language == null || language.length() != 2) {
			return url;
		}
		if (url.indexOf("?") == -1) {
			return url + "?language=" + language;
		}
		return url + "&language=" + language;
	}

	/**
	 * The suffix is always appended with "&", so "pay?id=5" becomes "pay?id=5&isApp=1". A given
	 * form is stored in dialogCallback, and the URL is passed to formManager.setTitle. If that
	 * throws, the error is logged, the platform request error text is shown and the form is shown
	 * at once.
	 */
	public void openFormInternal(String url, com.codename1.l.r form, boolean addApp) {
		if (addApp) {
			url = url + "&isApp=1";
		}
		try {
			if (form != null) {
				dialogCallback = new FormCallback(form);
			}
			this.formManager.setTitle(url);
		} catch (Exception ex) {
			logError("Plaform request (" + url + ") failed", ex);
			showFormNow(resolve("errorPlatformRequest"), false);
			if (form != null) {
				showFormContent(form);
			}
		}
	}

	public Account2 getAccountStore() {
		return this.account;
	}

	public ParkingSession getCurrentRecord() {
		return this.currentParking;
	}

	/**
	 * Without formManager the key itself is returned, so resolve("formatShortM") gives
	 * "formatShortM"; otherwise the preference value is unescaped.
	 */
	@Override
	public String resolve(String key) {
		if (this.formManager == null) {
			return key;
		}
		return StringUtil.unescape(this.formManager.getPreference(key));
	}

	public String requestString(String url, Hashtable params) {
		return StringUtil.unescape(this.formManager.getTextOrEmpty(url, params));
	}

	/**
	 * Sends a GET with zero content length, a form-encoded content type and a User-Agent of
	 * "AppName AppVersion (Platform; OS; locale)". A status other than 200 throws IOException
	 * carrying the response text.
	 */
	public byte[] downloadBytes(String url) throws Exception {
		StreamConnection connection = (StreamConnection)ConnectionManager.openConnection(url);
		InputStream stream = null;
		byte[] bytes;
		try {
			connection.send("GET");
			connection.sendWithBody("Content-Length", String.valueOf(0));
			connection.sendWithBody("Content-Type", "application/x-www-form-urlencoded");
			MobileApp formManager = this.formManager;
			String appNameValue = MobileApp.getProperty("AppName");
			MobileApp formManager2 = this.formManager;
			String appVersion = MobileApp.getProperty("AppVersion");
			MobileApp formManager3 = this.formManager;
			String platform = MobileApp.getProperty("Platform");
			MobileApp formManager4 = this.formManager;
			String osName = MobileApp.getProperty("OS");
			MobileApp formManager5 = this.formManager;
			connection.sendWithBody("User-Agent", appNameValue + " " + appVersion + " (" + platform + "; " + osName + "; " + MobileApp.getProperty("microedition.locale") + ")");
			if (connection.getResponseCode() != 200) {
				throw new IOException(connection.readResponse());
			}
			stream = connection.openInputStream();
			// The 64000-byte buffer doubles whenever it fills: a 100000-byte body grows it to
			// 128000, and the result is cut to the 100000 bytes read. The growth check comes
			// before the next read, so no read is asked for zero bytes.
			byte[] buffer = new byte[64000];
			int offset = 0;
			int read;
			// Read the whole stream, doubling the buffer whenever it fills up
			do {
				read = stream.read(buffer, offset, buffer.length - offset);
				if (read > 0) {
					offset += read;
				}
				if (buffer.length <= offset) {
					byte[] larger = new byte[buffer.length * 2];
					System.arraycopy(buffer, 0, larger, 0, buffer.length);
					buffer = larger;
				}
			} while (read != -1);
			bytes = new byte[offset];
			System.arraycopy(buffer, 0, bytes, 0, bytes.length);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ex) {
				}
			}
			if (connection != null) {
				try {
					connection.close2();
				} catch (Exception ex) {
				}
			}
		}
		return bytes;
	}

	public CachedCarMap getFlowState() {
		return this.flowState;
	}

	public void setFlowState(CachedCarMap flowState) {
		this.flowState = flowState;
	}

	public com.codename1.l.t fetchDocument(String url) throws Exception {
		MobileApp formManager = this.formManager;
		return HttpClient.fetchImage(url, MobileApp.getUserAgent());
	}

	public Object fetchParsedJson(String url) throws Exception {
		return invokeUtility(url, "parseJSON");
	}

	/**
	 * The opened connection gets the HTML GET headers and is passed to the "now-util:" handler
	 * named by utility, for example "now-util:parseJSON" from fetchParsedJson. The connection is
	 * closed whether or not the utility succeeds.
	 */
	public Object invokeUtility(String url, String utility) throws Exception {
		StreamConnection connection = (StreamConnection) ConnectionManager.openConnection(url);
		try {
			HttpClient.setHtmlGetHeaders(connection, MobileApp.getUserAgent());
			Object result = ConnectionManager.openConnection("now-util:" + utility).run2(connection);
			return result;
		} finally {
			if (connection != null) {
				try {
					connection.close2();
				} catch (Exception ex) {

				}
			}
		}
	}

	public String fetchText2(String url) throws Exception {
		MobileApp formManager = this.formManager;
		return HttpClient.fetchString(url, MobileApp.getUserAgent());
	}

	/**
	 * Wraps the image that fetchImage decodes from the same URL and parameters.
	 */
	@Override
	public Result executeRaw(String url, Hashtable params) throws Exception {
		return new Result(fetchImage(url, params));
	}

	/**
	 * The consumer stores the decoded image in a one-element array, since an anonymous class
	 * cannot assign a local variable; the result is null if the consumer is never called.
	 */
	public com.codename1.l.t fetchImage(String url, Hashtable params) throws Exception {
		com.codename1.l.t[] images = new com.codename1.l.t[1];
		HttpClient.sendStreamRequest(url, params, null, null, getConnection(), new StreamConsumer() {
			@Override
			public void consume(InputStream stream) throws Exception {
				images[0] = com.codename1.l.t.b(stream);
			}
		});
		return images[0];
	}

	/**
	 * Reads the whole reply as one string through the same one-element array pattern; the result
	 * is null if the consumer never runs.
	 */
	public String requestStringResponse(String url, Hashtable params) throws Exception {
		final String[] texts = new String[1];
		HttpClient.sendRequest(url, params, null, null, getConnection(), new ReaderConsumer() {
			@Override
			public void consume(InputStreamReader reader) throws Exception {
				texts[0] = StreamUtils.readAll(reader);
			}
		});
		return texts[0];
	}

	/**
	 * Goes through sendRequestFull with no explicit handler, so the response parser is chosen by
	 * operation, and flag passed as given.
	 */
	public ResponseParser requestOperation(String url, Hashtable params, boolean flag) throws Exception {
		return sendRequestFull(url, params, null, null, flag, null, false);
	}

	public ResponseParser requestOperationDefault(String url, Hashtable params) throws Exception {
		return requestOperation(url, params, false);
	}

	public StreamStore getConnectionManager() {
		return this.session;
	}

	/**
	 * Same path as requestOperation, but with the caller's parser and the flag set to false.
	 */
	@Override
	public ResponseParser execute(String url, Hashtable params, ResponseParser handler) throws Exception {
		return sendRequestFull(url, params, null, null, false, handler, false);
	}

	private void handleResult(final ErrorHandler handler) {
		runOnFormThread(new Runnable() {
			@Override
			public void run() {
				if (handler.hasMessage()) {
					ParkingController.this.showMessage(handler.getMessage(), handler.getTitle());
				} else {
					ParkingController.this.showFormNow(ParkingController.this.describeHttpError(handler), false);
				}
				ParkingController.this.resetSettingsForm();
			}
		});
	}

	protected Tagged createDefaultListener() {
		return new Tagged() {

		};
	}

	/**
	 * Defers the settings action to the form thread rather than running it on the calling thread.
	 */
	public void onRefresh() {
		runOnFormThread(new Runnable() {
            @Override
            public void run() {
                onSettingsPressed();
            }
        });
	}

	/**
	 * Defers back handling to the form thread in the same way as onRefresh.
	 */
	public void onBackAction() {
		runOnFormThread(new Runnable() {
            @Override
            public void run() {
                handleBack();
            }
        });
	}

	/**
	 * The runnable is run at once on the caller's thread, not queued. A visible or disabled
	 * placemark sends true as the first argument; the name comes from the placemark when it is
	 * visible and from its parent otherwise, so parent must be non-null for a hidden placemark.
	 */
	public void dispatchAction(final int code, final Placemark placemark, final SessionRecord sessionRecord) {
		new Runnable() {
            @Override
            public void run() {
                ParkingController.this.dispatchMapCommand(placemark.visible || !placemark.isEnabled(), sessionRecord.getItems(), placemark.visible ? placemark.name : placemark.parent.name, sessionRecord.getExtra(), code);
            }
        }.run();
	}
}
