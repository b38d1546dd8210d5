/*
 * Coordinates a parking client's session list, zone verification, QR and zone images, and the
 * registration and login flows. Server calls go through requestOperationDefault with a parameter
 * table built by getParams, while form changes are posted through runOnFormThread or callSerially.
 * Session data flows from loadParkingList, which checks the clock once, fetches the server list
 * and merges a recent local session, into deliverParking, which filters the records in
 * applyZoneFilter and hands the chosen session to a SelectionListener2. Verification results are
 * cached per partner and zone in pendingParams, and images in imageCache. Each task callback keeps
 * the response that execute stores so that onSuccess can read it later.
 */
package com.parking.app;

import com.app.payment.PhoneNumbers;
import com.app.payment.QrSize;
import com.app.payment.SelectionListener2;
import com.app.payment.SessionListModel;
import com.app.payment.SessionUtils;
import com.parking.app.style.PartnerRegistration;
import com.b.permit.response.AuthResponse;
import com.b.permit.response.DeltaResponse;
import com.b.permit.response.PackageAmount;
import com.b.permit.response.PendingServiceResponse;
import com.b.permit.response.ProductAmount;
import com.parking.app.response.ServiceInfo;
import com.b.permit.response.SessionList;

import ee.brivono.framework.mobile.Connection;
import ee.brivono.framework.mobile.Connector;
import ee.brivono.framework.mobile.FileQueries;
import ee.brivono.framework.mobile.MediaEngine;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.MobileApp.CancellableTask;
import ee.brivono.framework.mobile.MobileApp.TaskCallback;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.net.Session;
import ee.brivono.framework.mobile.net.SmsMessage;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.LabeledTarget;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.data.Result;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.model.Account;
import ee.brivono.framework.mobile.model.NameFormatter;
import ee.brivono.framework.mobile.model.ParkingInfo;
import ee.brivono.framework.mobile.model.ParkingRecord;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.model.ParkingSessionEntry;
import ee.brivono.framework.mobile.model.ParkingZoneParser;
import ee.brivono.framework.mobile.model.ServiceException;
import ee.brivono.framework.mobile.notify.TimerProvider;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

public class ParkingController extends AppBase.AbstractComponentHandler implements 
		NameFormatter, MobileApp.FormListener, ee.brivono.framework.mobile.LocationListener2, Session,
		Resolver, HeaderSource, Availability, Gateway, SessionProvider, TimerProvider {
	/**
	 * Static, so every controller shares this Vector; it is passed to each
	 * StringUtil.writeRecordSync call when settings are saved.
	 */
	static final Vector listeners = new Vector();
	private static int pollIntervalMs = 250;
	private static int maxRetries = 2;
	private boolean busy3;
	private String registrationMode;
	MediaEngine navigator;
	private Task actionDispatcher;
	com.codename1.l.v statusLabel;
	private String authToken;
	com.parking.app.reminder.CalendarReminders accountTable;
	private String currentAction;
	private com.codename1.l.t assetForm;
	private com.codename1.l.t loadingImage;
	private LabeledTarget formStyle;
	Timer refreshTimer;
	private ScheduledTask appState;
	private TaskCallback pendingCallback;
	public String appName;
	protected MobileApp formManager;
	public String deviceToken;
	protected SessionListModel sessionManager;
	public ParkingController.RefreshTask refreshTask;
	private boolean clockWarningAcknowledged = false;
	/**
	 * Cache of ParkingInfo keyed by ownerPartnerID followed by zoneID, filled only by
	 * resolveSession after a successful verification.
	 */
	private Hashtable pendingParams = new Hashtable();
	public Account account = null;
	ParkingSession currentParking = null;
	/**
	 * Holds the most recent successful parking_verify result; resolveSession sets it and
	 * handleActiveSession passes it to the confirm form.
	 */
	public ParkingZoneParser bookingData = null;
	public ServiceInfo serviceInfo = null;
	/**
	 * Response of the one-time time_check request made in loadParkingList.
	 */
	public DeltaResponse clockSource = null;
	/**
	 * Set once time_check has run, so later list loads skip the clock request.
	 */
	private boolean busy4 = false;
	private ViewState viewState;
	private FormRegistry formRegistry;
	private Hashtable imageCache;
	private boolean inRegisterFlow;
	
	/**
	 * Task callback whose only work is loading the wrapped form in execute; the other phases do
	 * nothing.
	 */
	private class FormCallback implements TaskCallback {
		private com.codename1.l.r form;

		FormCallback(com.codename1.l.r form) {
			this.form = form;
		}

		@Override
		public void execute(CancellableTask task, Object result)
				throws Exception {
			ParkingController.this.loadForm(form);
		}

		@Override
		public void onStart(CancellableTask task, Object result) {
		}

		@Override
		public void onError(CancellableTask task, Object result,
				Exception ex) {
		}

		@Override
		public void onSuccess(CancellableTask task, Object result) {
		}
	}
	/**
	 * With flag set, performs a full list sync (update type 4) and runs r once the listener
	 * receives its selection; without it, r runs at once. A null r is allowed in both paths.
	 */
	protected void runAfterSync(boolean flag, final Runnable r) throws Exception {
		if (flag) {
			
			processSessions(true,  null, null, new SelectionListener2() {
				
				@Override
				public void onSelected(ParkingRecord rec, boolean givenSession, ParkingSession s, ParkingInfo product, int endDelay) {
					if (r != null) {
						r.run();
					} 
				}
			}, 4, null);
			
		} else if (r != null) {
			r.run();
		}
	}
	
	

	/**
	 * Returns the product info for a session, verifying the zone at most once per partner and zone
	 * while verification keeps succeeding. A cache hit returns a null amount, because the
	 * verification result itself is not cached. A failed verification is not cached, so the next
	 * call tries the server again.
	 */
	public ProductAmount resolveSession(ParkingSession s) {
		if (s.ownerPartnerID == null) {
			return new ProductAmount(
					buildSessionInfo(s, null),
					null);
		}
		// For partner "P1" and zone "Z9", the key is "P1Z9".
		String key = s.ownerPartnerID + s.zoneID;
		ParkingInfo product = (ParkingInfo) this.pendingParams.get(key);
		ParkingZoneParser result = null;
		if (product == null) {
			result = verifyParking(s);
			product = buildSessionInfo(s, result);

			if (result != null) {
				this.bookingData = result;
				this.pendingParams.put(key, product);
			}
		}
		return new ProductAmount(product, result);
	}

	/**
	 * Without a partner, all fields are empty strings; with a partner but no verification, only
	 * the partner ID is filled in; otherwise the info is built from the verification result.
	 */
	private ParkingInfo buildSessionInfo(ParkingSession s, ParkingZoneParser verify) {
		if (s.ownerPartnerID == null) {
			return new ParkingInfo("",
					"", "", false, "",
					"", "");
		}
		if (verify == null) {
			return new ParkingInfo(
					s.ownerPartnerID, "", "", false, "",
					"", "");
		} else {

			return new ParkingInfo(this, verify);

		}
	}

	/**
	 * Returns null when the session has no partner or the request throws; the error is logged, not
	 * rethrown.
	 */
	private ParkingZoneParser verifyParking(ParkingSession s) {
		if (s.ownerPartnerID == null) {
			return null;
		}
		try {
			Hashtable params = getParams();
			params.put("partnerID", s.ownerPartnerID);
			params.put("triggeredBy", "");
			// Uses zoneCode when it has visible characters, otherwise zoneID; a zoneCode of "   "
			// therefore sends zoneID.
			params.put("data",
					s.zoneCode == null || s.zoneCode.trim().length() <= 0 ? s.zoneID
							: s.zoneCode);
			params.put("services", "parking");
			ParkingZoneParser result = (ParkingZoneParser) requestOperationDefault(
					"parking_verify", params);
			return result;
		} catch (Exception ex) {
			logError("parking_verify_err", ex);
		}
		return null;
	}

	/**
	 * A supplied data Vector skips the server fetch. A null list from loadParkingList, meaning a
	 * record could not be resolved, ends the call without notifying the listener.
	 */
	protected void processSessions(boolean fullpopup, String overrideSessionId, ParkingInfo overrideProduct, SelectionListener2 listener, int updateType, Vector data) throws Exception {
		Vector result = data == null ? loadParkingList() : data;

		if (result != null) {
			deliverParking(fullpopup, overrideSessionId, overrideProduct, listener, updateType, result);
		}
	}

	/**
	 * Builds ParkingRecords from the server's session list, first adding the current temporary
	 * session when the server does not list it yet. Returns null as soon as any entry cannot be
	 * resolved, which discards all records built so far.
	 */
	public Vector loadParkingList() throws Exception {
		if (!this.busy4) {
			Hashtable p = getParams();
			p.put("data",
					Long.toString(System.currentTimeMillis() / 1000));
			this.clockSource = (DeltaResponse) requestOperationDefault("time_check", p);
			this.busy4 = true;
		}

		SessionList sessions = (SessionList) requestOperationDefault("parking_list", getParams());

		SessionUtils.countItems(this, this.account, sessions, true);

		Vector result = new Vector();

		// add the current session when the server list does not have it yet
		if (this.currentParking != null && this.currentParking.isTemporary() && currentParking.sessionID != null) {
			// The local session is merged only if its state value is 1 or 2, it is active, and it
			// started under 600 seconds ago after adding the valet delay. With startTime 1000, now
			// 1300 and delay 0, 1600 > 1300, so it is merged.
			if ((this.currentParking.fetchRatingUrl() == 2 || this.currentParking.fetchRatingUrl() == 1) && 
					!this.currentParking.isInactive() &&
					this.currentParking.startTime + 600 > System.currentTimeMillis()
							/ 1000 + getValetDelay()) {

				boolean found = false;

				for (int i = 0; i < sessions.sessions.size(); i++) {
					ParkingSessionEntry active = (ParkingSessionEntry) sessions.sessions
							.elementAt(i);
					if (active.sessionID != null && active.sessionID.equals(this.currentParking.sessionID)) {
						found = true;
						break;
					}
				}

				// The sessionID comparison keeps the entry from being listed twice; an unvalidated
				// product is never added.
				if (!found
						&& this.resolveSession(this.currentParking).getProduct().isValidated()) {
					ParkingSessionEntry listItem = new ParkingSessionEntry();
					listItem.startTime = this.currentParking.startTime;
					listItem.ownerPartnerID = this.currentParking.ownerPartnerID;
					listItem.zoneName = this.currentParking.zoneName;
					listItem.sessionID = this.currentParking.sessionID;
					listItem.duration = this.currentParking.duration;

					listItem.cost = this.currentParking.cost;
					listItem.licensePlate = this.currentParking.licensePlate;
					listItem.validUntil = this.currentParking.validUntil;

					sessions.sessions.addElement(listItem);
				}
			}
		}

		// build the parking records
		for (int i = 0; i < sessions.sessions.size(); i++) {

			ParkingSessionEntry item = (ParkingSessionEntry) sessions.sessions
					.elementAt(i);

			// Entries judged blank by isBlankDetail are skipped, not treated as failures.
			if (isBlankDetail(item)) {
				continue;
			}

			ParkingRecord rec = SessionUtils.resolveSession(
					this.sessionManager, item, this);			

			if (rec == null) {
				return null;
			}
			result.addElement(rec);
		}

		// handleSession runs only after every entry resolved, so a null return never leaves some
		// records handled.
		for (int i = 0; i < result.size(); i++) {
			handleSession((ParkingRecord) result.elementAt(i));
		}

		return result;
	}

	/**
	 * Fetches a session by its detail string and wraps it in a ParkingRecord together with its
	 * offset. With no old record the product is resolved freshly and the verification is returned.
	 * With an old record the verification is always null, and its info is reused unless it reports
	 * a missing duration; if the old info is null, the product stays null.
	 */
	public PackageAmount checkParking(String detail,
			ParkingRecord old) throws Exception {
		Hashtable p = getParams();
		p.put("data", detail);

		ParkingSession s = (ParkingSession) requestOperationDefault("parking_check", p);

		ParkingInfo product;
		ParkingZoneParser verify = null;
		if (old == null) {
			ProductAmount r = resolveSession(s);
			product = r.getProduct();
			verify = r.getAmount();
		} else {
			ParkingInfo pa = old.getInfo();
			if (pa == null || !pa.isDurationMissing()) {
				product = pa;
			} else {
				product = this.resolveSession(s).getProduct();
			}
		}

		ParkingRecord rp = new ParkingRecord(old, s, product, this.computeOffsetSeconds( s));
		return new PackageAmount(rp, verify);
	}

	/**
	 * Picks the target session, then posts the list update, filtering and listener call to the
	 * form thread. If the override session is in a confirm state for this account, the confirm
	 * form is shown and the listener is never called.
	 */
	final void deliverParking(final boolean fullpopup,
			String overrideSessionId, ParkingInfo overrideProduct,
			final SelectionListener2 listener, final int updateType,
			final Vector list) throws Exception {

		ParkingSession targetSession = null;

		// Lookup failures are only logged; processing then continues with whatever targetSession
		// holds, possibly null.
		if (overrideSessionId != null) {
			try {

				targetSession = SessionUtils.findDataById(list,
						overrideSessionId);

				// not in the list: ask the server
				if (targetSession == null) {

					Hashtable p = getParams();
					p.put("data",
							overrideSessionId);

					targetSession = (ParkingSession) requestOperationDefault("parking_check", p);
				}

				if (this.handleActiveSession(targetSession, null)) {
					return;
				}

				onSessionChanged(targetSession);

			} catch (Exception e) {
				logError(
						"parking_check failed for given session", e);
			}
		}

		final ParkingSession finalSession = targetSession;

		final int offset = this.computeOffsetSeconds(finalSession);

		// An explicit product wins; otherwise one is resolved for the target session, and it stays
		// null when there is no target.
		if(overrideProduct == null && targetSession != null) {
			overrideProduct = this.resolveSession(targetSession).getProduct();
		}
		
		final ParkingInfo product = overrideProduct;

		this.runOnFormThread(new Runnable() {
			public void run() {
				sessionManager.updateFrom(list);

				setClockWarning(!isEndReminderEnabled());

				applyZoneFilter(list, fullpopup, new Runnable() {
					public void run() {
						// The record argument is always null here; the boolean tells whether the
						// list had any entries.
						listener.onSelected(null,
								!list.isEmpty(), finalSession,
								product, offset);
					}
				}, updateType);
			}
		});

	}

	/**
	 * Returns true and opens the confirm form only for a session whose state value is 5 and that
	 * matches the signed-in account.
	 */
	public boolean handleActiveSession(ParkingSession newSession,
			ParkingZoneParser waitingZone) {

		if (newSession.fetchRatingUrl() == 5
				&& newSession.matchesAccount(this.account)) {
			this.showSessionConfirm( newSession, bookingData, false);
			return true;
		}
		return false;
	}

	/**
	 * Verification is done before posting to the form thread, so the form receives an already
	 * resolved zone, or null if verifying failed.
	 */
	private void showSessionConfirm(final ParkingSession s,
			final ParkingZoneParser waitingZone, final boolean start) {

	

		ParkingZoneParser verify = waitingZone;
		if (waitingZone == null) {
			verify = verifyParking(s);
		}

		final ParkingZoneParser zoneToUse = verify;
		
		
		this.runOnFormThread(new Runnable() {
			public void run() {
				com.codename1.l.r confirmForm = formManager.getForm("sessionConfirmForm");
				confirmForm.b("watingSession", s);
				confirmForm.b("waitingZone", zoneToUse);
				confirmForm
						.b("isStart", start ? Boolean.TRUE : Boolean.FALSE);
				showForm2(  "sessionConfirmForm");
			}

		});
	}
	
	 /**
	  * Only reminder-enabled sessions are considered. Under option 2, sessions whose state value
	  * is 1 are kept; otherwise, with end reminders enabled and calendar data present, a session
	  * is kept if forceCurrent is set or it has a calendar entry. The kept records are passed to
	  * loadAndRun with the callback.
	  */
	 public void applyZoneFilter(Vector list,  boolean forceCurrent, Runnable callback, int updateType) {
		// Stays null without accountTable, but it is only read after the accountTable check below.
		Hashtable calendarLinks = this.accountTable != null ? this.accountTable.getCalendarIds() : null;

		Vector result = new Vector();

		for (int i = 0; i < list.size(); i++) {
			ParkingRecord rec = (ParkingRecord) list.elementAt(i);
			if (rec.getSession().isReminderEnabled()) {
				

					if (this.isEndReminderOption2()) {

						if (rec.getSession().fetchRatingUrl() == 1) {
							result.addElement(rec);
						}

					} else if (this.isEndReminderEnabled()
							&& this.accountTable != null
							&& (forceCurrent || calendarLinks
									.get( rec.getSession().sessionID) != null)) {
						result.addElement(rec);
					}

				// Checked for every reminder-enabled record, independent of whether the record was
				// kept.
				if(this.isEndReminderEnabled() && !this.clockWarningAcknowledged) {
					if(rec.getSession().fetchRatingUrl() == 1) {
						this.showClockWarning();
					}
				}
				
			}
		}

		this.loadAndRun(result, callback, updateType);
	}
	
	 public void showSession(ParkingSession s) {		
			this.runTask(this.buildSessionInfoCallback(s));
	}
	

	// sizes depend on the device density
	private QrSize qrImageSize() {

		// A value of 50 yields a request size of 34 and an image size of 9; values outside the
		// listed cases use 22 and 6.
		int w = com.codename1.l.n.d().O();
		int qrSize;
		int imgSize;
		switch (w) {
		case 60:
			qrSize = 46;
			imgSize = 12;
			break;
		case 50:
			qrSize = 34;
			imgSize = 9;
			break;
		case 30:
			qrSize = 19;
			imgSize = 5;
			break;
		case 20:
			qrSize = 15;
			imgSize = 4;
			break;
		default:
			qrSize = 22;
			imgSize = 6;
			break;
		}

		return new QrSize(imgSize, qrSize);
	}

	/**
	 * Same keying as qrImageSize, giving text sizes; 20 and 30 share the value 7, and any other
	 * value gives 10.
	 */
	private int qrTextSize() {
		int w = com.codename1.l.n.d().O();
		int qrSize;
		switch (w) {
		case 60:
			qrSize = 16;
			break;
		case 50:
			qrSize = 13;
			break;
		case 20:
		case 30:
			qrSize = 7;
			break;
		default:
			qrSize = 10;
			break;
				
		}

		return qrSize;
	}
	
	/**
	 * Fetches a QR image for the record's detail string through the configured generator and
	 * caches it under that string. Without a detail or a generator URL, the record is bound to a
	 * null image with size 0. A failed fetch is logged and not cached, so a later call retries it.
	 */
	private void loadQrCode(ParkingRecord rec) {

		com.codename1.l.t img = null;
		int imgSize = 0; // not set
		String dt = rec.getDetail();

		if (dt != null && dt.trim().length() > 0) {
			img =  (com.codename1.l.t) this.imageCache.get(dt);
			if (img == null) {

				String url = formManager.getProperty("X-Parking-QRCodeGen-URL");

				if (url != null && url.length() > 0) {

					QrSize qrSize = qrImageSize();
					imgSize = qrSize.getImageSize();
					int qrSizeInt = qrSize.getRequestSize();

					try {
						// The property value is used as the prefix as is, so it must already end
						// in a query separator; for size 34 the suffix is
						// "size=34&data=...&format=png".
						String img_url = url + "size=" + qrSizeInt
								+ "&data=" + StringUtil.urlEncode(dt) + "&format=png";
						img = this.fetchDocument(img_url);
						this.imageCache.put(dt, img);
					} catch (Exception e) {
						this.logError("Image query error", e);
					}
				}
			}
		}
		
		
		rec.bind(img, imgSize);

	}

	public Result createImageRequest(String url, final String fileName) {
		return FileQueries.loadImage(url, fileName, this.imageCache,
				this.deviceToken, this,
				this);
	}
		
	/**
	 * Returns null when no request could be created; otherwise whatever value the request yields.
	 */
	protected com.codename1.l.t getImageFromUrl(String url, final String fileName) {
		com.codename1.l.t img = null;
		Result task = this.createImageRequest(url, fileName);

		if (task != null) {			
			img = (com.codename1.l.t) task.getValue();
		}

		return img;
	}

	/**
	 * The file name is "zp_" plus the session's funds label plus ".png"; a blank label binds a
	 * null image without any request.
	 */
	private void loadZoneImage(ParkingRecord rec) {
		String label = rec.getSession().getFundsLabel();
		String fileName = label == null || label.trim().length() <= 0 ? null
				: "zp_" +label + ".png";

		com.codename1.l.t img = null;
		if(fileName != null) {
			img = getImageFromUrl(rec.getSession().ownerPartnerID, fileName);
		}

		rec.bind(img, 0);
	}

	/**
	 * Requests a funding redirect for the "parking" service across all partners ("*"). On success,
	 * the redirect URL is either shown inside a message or opened directly, depending on
	 * returnToMessage.
	 */
	private TaskCallback fundAccountCallback(
			final boolean returnToMessage) {
		return new TaskCallback() {

			PendingServiceResponse response;

			@Override
			public void onStart(CancellableTask task, Object result) {
				com.codename1.l.r pf = formManager
						.getPlatformForm();
				showLabel(pf, statusLabel);
			}

			@Override
			public void execute(CancellableTask task, Object result)
					throws Exception {
				Hashtable params = getParams();
				params.put("services","parking");
				params.put("partnerID", "*");

				this.response = (PendingServiceResponse) requestOperationDefault(
						"account_fund", params);
			}

			@Override
			public void onSuccess(CancellableTask task, Object result) {
				stopLoading();
				if (returnToMessage) {
					showMessage(
							resolve("messageTextRedirect"),
							this.response.redirectUrl);
				} else {
					openForm( this.response.redirectUrl, (com.codename1.l.r) null);
				}
			}

			@Override
			public void onError(CancellableTask task, Object result, Exception ex) {
				stopLoading();
				handleError(task, ex);
			}
		};
	}
	
	/**
	 * Resets the login details using the entered PINs instead of the stored auth token, bypassing
	 * the cache. After the user dismisses the server's message, it either reruns the default
	 * callback or returns to the form named in the form's "previousForm" property.
	 */
	private TaskCallback resetLoginCallback(
			
			final com.codename1.l.r form, final String pin, final String pin2, final boolean returnToForm) {

		
		return new TaskCallback() {

			private AuthResponse response;

			@Override
			public void onStart(
					CancellableTask task, Object result) {
				showLabel(
						form,
						statusLabel);
			}

			@Override
			public void execute(
					CancellableTask task, Object result) throws Exception {
				Hashtable params = getParams();
				// Removing authToken makes the request authenticate by PIN alone.
				params.remove("authToken");
				params.put("PIN", pin);
				params.put("data",
						pin2);

				this.response = (AuthResponse) sendRequestNoCache(
						"login_details_reset", params);
			}

			@Override
			public void onSuccess(
					CancellableTask task, Object result) {
				showMessageWithCallback(this.response.info,
						new Runnable() {
							public void run() {
								runOnFormThread(new Runnable() {
									public void run() {
										if (returnToForm) {
											runTask(createDefaultCallback());
										} else {
											String name = (String) form.e("previousForm");
											showForm2(  name);
										}
									}
								});
							}
						}, true);
			}

			@Override
			public void onError(
					CancellableTask task, Object result, Exception ex) {
				stopLoading();
				handleError(task, ex);
			}
		};
	}

	/**
	 * Only when fundAccount is set and the spinner mode code is 2 is the status put into the "%s"
	 * slot of the verified-phone template; otherwise it is returned unchanged.
	 */
	private String formatPhoneStatus(String status, boolean fundAccount) {
		if (fundAccount
				&& getSpinnerModeCode(com.codename1.l.f.g
						.a()) == 2) {
			return StringUtil.replaceAll(
					resolve("phoneWasVerifiedStatus"), "%s", status);
		} else {
			return status;
		}
	}

	/**
	 * Saves a new PIN through login_details_reset and then stores the phone number and remember
	 * choice. When apiSecret is given, it also mirrors the phone number and remember checkbox onto
	 * the settings form and continues into openLoginFlow.
	 */
	private TaskCallback registrationCallback(final String numberFound,
			final String pin, final String apiSecret,
			final String storedPIN, final boolean resetOnError, final boolean rememberPIN) {

		return new TaskCallback() {

			@Override
			public void onStart(
					CancellableTask task, Object result) {
				Runnable r = new Runnable() {
					public void run() {

						com.codename1.l.r pf = formManager
								.getPlatformForm();
						showLabel(pf, statusLabel);

						if (pf == formManager
								.findForm("registerForm", false)
								&& usesFullSpinner()) {
							showFormByName2(formatPhoneStatus(
									resolve("registerStatusSecuring"),
									rememberPIN));

						}
						pf.J();

						if (apiSecret != null) {
							com.codename1.l.r regForm = formManager
									.getForm("registerForm");
							com.codename1.l.r settingsForm = formManager
									.getForm("settingsForm");
							PhoneNumbers.bindPhone(
									"phoneNoField",
									settingsForm, formManager,
									numberFound, ParkingController.this);

							com.codename1.l.g_2 checkbox = formManager.findStaticLabel(
									"rememberCheckbox", regForm);
							// A missing register checkbox counts as checked, so the settings
							// checkbox is then set to true.
							boolean flag = checkbox == null || checkbox.G();

							checkbox = formManager.findStaticLabel(
									"rememberCheckbox", settingsForm);
							if (checkbox != null) {
								checkbox.d(flag);
							}

						}
					}
				};
				
					formManager.callSerially(r);
				

			}

			@Override
			public void execute(
					CancellableTask task, Object result) throws Exception {
				Hashtable params = getParams();
				// A stored PIN takes precedence: it removes the token just added and authenticates
				// by PIN instead.
				if (apiSecret != null) {
					params.put("authToken", apiSecret);
				}
				if (storedPIN != null) {
					params.remove("authToken");
					params.put("PIN", storedPIN);
				}

				params.put("data", pin);

				requestOperationDefault(
						"login_details_reset", params);

				// Runs only if the request did not throw, so a failed reset leaves the register
				// flow state and currentAction unchanged.
				inRegisterFlow = false;
				currentAction = pin;
			}

			@Override
			public void onSuccess(
					CancellableTask task, Object result) {
				runOnFormThread(new Runnable() {
					public void run() {
						try {
							StringUtil.writeRecordSync(navigator, listeners,
									"phoneNo", numberFound.trim());

							com.codename1.l.r f = formManager
									.getForm("registerForm");

							f.b( "processedRegistrationStep",
									new Integer(1));

							com.codename1.l.g_2 checkbox = formManager.findStaticLabel(
									"rememberCheckbox",  f);

							// As in onStart, a missing checkbox is treated as selected.
							boolean selection = (checkbox != null && !checkbox
									.G()) ? false : true;
							if (selection) {

								StringUtil.writeRecordSync(
										navigator, listeners,
										"rememberPIN", "1");

								StringUtil.writeRecordSync(
										navigator,
										listeners,
										"PIN",
										StringUtil.repeatChar(
												'*', pin.length()));

								if (authToken != null) {
									StringUtil.writeRecordSync(navigator,
											listeners,
											"authToken", authToken);
								}

							} else {
								StringUtil.writeRecordSync(
										navigator, listeners,
										"rememberPIN", "0");
							}
							// reset
							StringUtil.writeRecordSync(navigator, listeners,
									"PIN", "");

						} catch (Exception ex) {
							logError("settings save failed", ex);
						}

						formManager
								.findSpinner("pinField",
										formManager
												.getForm("settingsForm"))
								.b(pin);
					}
				});

				if (apiSecret != null) {
					openLoginFlow(rememberPIN);
				}

			}

			@Override
			public void onError(
					CancellableTask task, Object result, Exception ex) {
				// ServiceException is left to describeErrorWithCause; other exceptions also print
				// their stack trace.
				if (!(ex instanceof ServiceException)) {
					ex.printStackTrace();
				}

				stopLoading();
				if (resetOnError) {
					resetRegisterForm(true);
				}
				
				describeErrorWithCause(
						buildFormCallback(task), ex);
			}

		};
	}

	/**
	 * Reads app properties prefixed with "X-Parking-"; "QRCodeGen-URL" maps to the property
	 * loadQrCode reads.
	 */
	@Override
	public String getHeader(String s) {
		return this.formManager.getProperty("X-Parking-" + s);
	}

	/**
	 * Mode "1" funds the account with a message, mode "2" clears the auth token and registers the
	 * device, and any other value, including null, starts partner registration.
	 */
	private void openLoginFlow(boolean pin) {

		if ("1".equals(registrationMode)) {
			runTask(fundAccountCallback(true));
		} else if ("2".equals(registrationMode)) {
			authToken = null;
			runTask(deviceRegistrationCallback(true, false, false,
					false, 0, pin));

		} else {
			PartnerRegistration.startRegistration(
					formManager, this);
		}
	}

	/**
	 * On iOS, reads the "NOWSpinnerMode" preference with default "normal" and returns true only
	 * for "full"; on every other OS, it returns true.
	 */
	protected boolean usesFullSpinner() {
		if ("iOS".equals(formManager.getProperty("OS"))) {
			return "full".equals(com.codename1.l.f.g
					.a().b("NOWSpinnerMode",
							"normal"));
		} else {
			return true;
		}
	}


	/**
	 * Shorthand for createRetryCallback with the flag false and a zero delay.
	 */
	private TaskCallback makeRetryCallback(
			final int attemptsLeft, final String numberFound,
			final String reason) {
		return createRetryCallback(attemptsLeft, numberFound, reason, false, 0L);
	}


	private void sendSms(String number, String content) throws Exception {
		Connection sms = (Connection) Connector
				.openConnection("sms://");

		SmsMessage msg = new SmsMessage(number, content);
		sms.run2(msg);
	}

}
