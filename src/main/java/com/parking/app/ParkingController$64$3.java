package com.parking.app;

import com.codename1.l.aj;
import com.codename1.l.h_2;
import com.app.payment.StyleConfig;
import com.app.payment.ValidationException;
import com.b.permit.response.StateHolder;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.model.ComboItem;
import ee.brivono.framework.mobile.model.ParkingInfo;
import ee.brivono.framework.mobile.model.ParkingRecord;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.model.ServiceException;

import java.util.Hashtable;

/**
 * Second stage of starting or stopping. It builds the params and calls the service, then keeps
 * either a pending payment state or the finished record for onSuccess.
 */
class ParkingController$64$3 implements MobileApp.TaskCallback {
	
	ParkingController$64$3(final ParkingController$64 outer, final String stopData, final boolean skipExtras) {
		this.outer = outer;
		this.stopData = stopData;
		this.skipExtras = skipExtras;
		holder = null;
	}
	
	@Override
	public void doInBackground(final MobileApp.CancellableTask task, final Object data) throws Exception {
		// Reset on every run, so onSuccess skips its default path only when this run took the
		// payment-start recovery branch.
		handled = false;
		final Hashtable params = outer.controller.getParams();
		final MobileApp formManager = outer.controller.formManager;
		// either server property turns off funding the account from the app
		boolean chooseFirst = false;
		if ("1".equals(MobileApp.getProperty("X-Parking-No-App-Funding"))) {
			chooseFirst = true;
		}
		else {
			if ("0".equals(MobileApp.getProperty("X-Parking-Funding-Mode"))) {
				chooseFirst = true;
			}
		}
		// Resumed sessions send their own session id as data further down, so data is built only
		// for new starts or for stops.
		if (outer.existingSession == null) {
			if (stopData != null) {
				params.put("data", stopData);
			}
			else {
				params.put("partnerID", outer.zoneVerify.partnerId);
				final String label = outer.zoneVerify.getLabel();
				StringUtil.writeRecordSync(outer.controller.navigator, ParkingController.listeners, "selectedProvider", outer.zoneVerify.partnerId);
				// Data is label, suffix, comma, then the optional duration and access code. Label
				// "A", suffix "", duration "30" and code "1234" give "A,30,1234".
				String append = String.valueOf(label) + outer.dataSuffix + ",";
				if (!skipExtras) {
					if (outer.zoneVerify.durations.hasDurations()) {
						final h_2 scroll = formManager.findScroll("durationCombo", outer.form);
						final String value = ((ComboItem)scroll.H()).getValue();
						// An empty duration adds nothing but leaves the comma, so a code alone
						// gives "A,,1234".
						if (value.length() > 0) {
							append = String.valueOf(append) + value;
						}
					}
					if (formManager.isNotReplaced(formManager.findContainer("accessCodeRow", outer.form))) {
						final aj spinner = formManager.findSpinner("accessCodeField", outer.form);
						append = String.valueOf(append) + "," + spinner.v();
					}
				}
				params.put("data", append);
			}
		}
		// With app funding allowed, funding and payment start are requested, and ask_pay_confirm
		// is added only for new sessions. With funding off, only ask_pay_confirm may be put.
		if (!chooseFirst) {
			params.put("psrAPIOps", (outer.askPayConfirm && outer.existingSession == null) ? "account_fund,payment_start,ask_pay_confirm" : "account_fund,payment_start");
		}
		else if (outer.askPayConfirm && outer.existingSession == null) {
			params.put("psrAPIOps", "ask_pay_confirm");
		}
		try {
			ParkingSession parkingSession;
			// Resuming overrides any data put earlier with the session id and always uses
			// parking_start.
			if (outer.existingSession != null) {
				params.put("data", outer.existingSession.sessionID);
				parkingSession = (ParkingSession)outer.controller.requestOperationDefault("parking_start", params);
			}
			else {
				// Non-null stopData turns this into a stop request.
				parkingSession = (ParkingSession)outer.controller.requestOperationDefault((stopData == null) ? "parking_start" : "parking_stop", params);
			}
			outer.parkingResult = new ParkingRecord(parkingSession, new ParkingInfo(outer.controller, outer.zoneVerify), outer.controller.resolveSession(parkingSession));
		}
		catch (ServiceException ex) {
			// A pending API payment_start is turned into a funding UI flow instead of an error,
			// but only when app funding is allowed.
			if (!chooseFirst && "API".equals(ex.response.pendingServiceInterface) && "payment_start".equals(ex.response.pendingServiceOperation)) {
				outer.controller.cancelFundAccount();
				if (outer.controller.busy2) {
					outer.controller.checkAccountStatus();
					if (!outer.controller.busy5 && !"R".equals(outer.controller.account.accountType) && !outer.controller.account.permit.account.methods.isEmpty()) {
						outer.controller.secondaryRow = new StyleConfig(this, outer.form);
						outer.controller.showStartError(1);
					}
					else {
						outer.controller.primaryRow = new StyleConfig(this, outer.form);
						outer.controller.runOnFormThread(new ParkingController$64$3$1(this));
						outer.controller.showForm2("startErrorForm");
					}
                }
				else if (outer.controller.getSoleItem() != null) {
					outer.controller.chooseSoleItem(new ParkingController$64$3$2(this));
				}
				else {
					outer.controller.checkAccountStatus();
					this.retry();
				}
				// Marks the run as handled so onSuccess does nothing. Neither holder nor
				// parkingResult is set on this path.
				handled = true;
				return;
			}
			// Every other service error goes to processSessions and is then rethrown so the task's
			// onError reports it.
			outer.controller.processSessions(true, null, null, new ParkingController$64$3$3(this, ex), 4, null);
			throw ex;
		}
		final ParkingSession session = outer.parkingResult.getSession();
		// The notice is recorded only for the car flow, when it is non-blank and the account is
		// signed in.
		if (outer.carFlow && session.notice != null && session.notice.trim().length() > 0 && outer.controller.accountState.isSignedIn()) {
			outer.controller.addRecentEntry(session.notice);
		}
		// A usable session becomes a pending payment state that onSuccess shows. Otherwise holder
		// stays null and onSuccess takes the update path.
		if (session.isUsable()) {
			holder = new StateHolder(outer.parkingResult, outer.fundingRequired, true, outer.form.bf(), stopData != null);
		}
		else {
			holder = null;
			// handleSessionStart is skipped when fetchRatingUrl returns 5.
			if (outer.parkingResult.getSession().fetchRatingUrl() != 5) {
				outer.controller.handleSessionStart(outer.parkingResult, outer.fundingRequired);
			}
		}
	}
	
	/**
	 * Redisplays the outer form with a style config bound to this callback so the user can try
	 * again.
	 */
	final void retry() {
		outer.controller.displayForm(new StyleConfig(this, outer.form));
	}
	
	@Override
	public void onStart(final MobileApp.CancellableTask task, final Object data) {
	}
	
	@Override
	public void onSuccess(final MobileApp.CancellableTask task, final Object data) {
		// Skipped when the payment-start recovery has already driven the UI.
		if (!handled) {
			if (holder != null) {
				outer.controller.paymentState = holder;
				outer.controller.navigateToForm("pendingForm");
			}
			else {
				outer.controller.handleSessionUpdate(outer.parkingResult, outer.fundingRequired, true, outer.form.bf());
			}
		}
	}
	
	@Override
	public void onError(final MobileApp.CancellableTask task, final Object data, final Exception error) {
		if (error instanceof ValidationException) {
			outer.controller.showValidationError((ValidationException)error);
		}
		else {
			outer.reportFailure(outer.form, outer.controller.describeTask(task), error);
		}
	}
	
	final String stopData;
	final boolean skipExtras;
	private StateHolder holder;
	private boolean handled;
	final ParkingController$64 outer;
}
