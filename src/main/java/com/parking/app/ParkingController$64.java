package com.parking.app;

import com.app.payment.CountryOption;
import com.app.payment.StationInfo;
import com.app.payment.ValidationException;
import com.parking.app.reminder.CalendarReminders;
import com.b.permit.response.AmountHolder;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.SerialPair;
import ee.brivono.framework.mobile.model.ParkingRecord;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.model.ParkingZoneParser;
import ee.brivono.framework.mobile.model.ServiceException;

import java.util.Hashtable;

/**
 * First stage of a start. It picks the zone, data suffix and flow from the current form, then
 * hands the request to the callback from createHandler.
 */
class ParkingController$64 implements MobileApp.TaskCallback {
	
	ParkingController$64(final ParkingController controller, final com.codename1.l.r form, final int mode, final String sourceName, final boolean askPayConfirm, final ParkingSession existingSession) {
		this.controller = controller;
		this.form = form;
		this.mode = mode;
		this.sourceName = sourceName;
		this.askPayConfirm = askPayConfirm;
		this.existingSession = existingSession;
		fundingRequired = false;
	}
	
	/**
	 * Only b and s reach the new callback: b becomes skipExtras and s the stop data.
	 */
	MobileApp.TaskCallback createHandler(final boolean b, final boolean b2, final String s) {
		return new ParkingController$64$3(this, s, b);
	}
	
	@Override
	public void onStart(final MobileApp.CancellableTask task, final Object data) {
		controller.resetCancelForm(form);
	}
	
	@Override
	public void doInBackground(final MobileApp.CancellableTask task, final Object data) throws Exception {
		String stopData = null;
		// Cleared first so onSuccess does nothing if this run returns early or fails before
		// delegating.
		delegate = null;
		final String bf = form.bf();
		boolean valetFlow = false;
		boolean skipExtras = true;
		// Mode 2, the EVC start form and the asset review form reuse zone data stored on the form
		// and use the source name as the suffix.
		if (2 != mode && !"startFormEVC".equals(bf) && !"assetReviewForm".equals(bf)) {
			if ("valetStartForm".equals(bf)) {
				final StationInfo selLocation = (StationInfo)controller.formManager.getForm("valetVerifyForm").e("selLocation");
				final Hashtable params = controller.getParams();
				// Valet starts verify the zone for the chosen rate and location, then store the
				// result on the form for the confirm step.
				params.put("data", ((SerialPair)controller.formManager.findScroll("rateCombo", form).H()).getSecond());
				params.put("partnerID", selLocation.getCode());
				params.put("services", "parking");
				zoneVerify = (ParkingZoneParser)controller.requestOperationDefault("parking_verify", params);
				form.b("zoneVerifyData", zoneVerify);
				final String bw = controller.formManager.findTable("ticketNumber", form).bw();
				final SerialPair serialPair = (SerialPair)controller.formManager.findScroll("durationCombo", form).H();
				carFlow = false;
				// Suffix is comma, ticket, comma, duration value. Ticket "T9" and duration value
				// "2" give ",T9,2".
				dataSuffix = "," + bw + "," + serialPair.getSecond();
				valetFlow = true;
			}
			else if ("valetConfirmForm".equals(bf)) {
				// Confirming a valet booking stops the session saved on the confirm form, using
				// the zone data saved at valet start.
				stopData = (String)controller.formManager.getForm("valetConfirmForm").e("sessionID");
				zoneVerify = (ParkingZoneParser)controller.formManager.getForm("valetStartForm").e("zoneVerifyData");
				valetFlow = true;
            }
			else if ("carBookForm".equals(bf)) {
				zoneVerify = (ParkingZoneParser)form.e("zoneVerify");
				// Car bookings carry their own zone and add no suffix.
				dataSuffix = "";
			}
			else {
				final AmountHolder queryState = ((CountryOption)controller.formManager.findScroll("locationCombo", form).H()).getQueryState();
				ParkingZoneParser amount;
				// A null query state leaves zoneVerify null.
				if (queryState != null) {
					amount = queryState.getAmount();
				}
				else {
					amount = null;
				}
				zoneVerify = amount;
				final String s = controller.getStartFormName(zoneVerify);
				final ParkingController$64$1 zoneUpdate = new ParkingController$64$1(this, amount);
				final MobileApp formManager = controller.formManager;
				MobileApp.callSerially(zoneUpdate);
				carFlow = "startFormCar".equals(s);
				Boolean fundingRequired;
				// New sessions that ask for pay confirmation skip the funding check. The $64$2
				// listener can rerun the request when the funding value changes.
				if (askPayConfirm && existingSession == null) {
					fundingRequired = Boolean.FALSE;
				}
				else {
					fundingRequired = CalendarReminders.resolveReminderState(controller, controller.account, zoneVerify, form, formManager, controller.accountTable, new ParkingController$64$2(this));
				}
				// A null result ends the run with no delegate, so onSuccess does nothing.
				if (fundingRequired == null) {
					return;
				}
				this.fundingRequired = fundingRequired;
				skipExtras = false;
			}
		}
		else {
			zoneVerify = (ParkingZoneParser)form.e("zoneVerifyData");
			carFlow = false;
			dataSuffix = "," + sourceName;
		}
		// Exceptions thrown by the delegate propagate out of this method.
		this.delegate = this.createHandler(skipExtras, valetFlow, stopData);
		this.delegate.doInBackground(task, data);
	}
	
	@Override
	public void onSuccess(final MobileApp.CancellableTask task, final Object data) {
		if (delegate != null) {
			delegate.onSuccess(task, data);
		}
	}
	
	@Override
	public void onError(final MobileApp.CancellableTask task, final Object data, final Exception error) {
		if (error instanceof ValidationException) {
			controller.showValidationError((ValidationException)error);
		}
		else {
			reportFailure(form, controller.describeTask(task), error);
		}
	}
	
	/**
	 * Stack traces are printed only for non-service exceptions. The error is then handled through
	 * runOnFormThread.
	 */
	void reportFailure(final com.codename1.l.r form, final String s, final Exception ex) {
		if (ex != null && !(ex instanceof ServiceException)) {
			ex.printStackTrace();
		}
		controller.runOnFormThread(new ParkingController$64$4(this, form, s, ex));
	}
	
	private MobileApp.TaskCallback delegate;
	ParkingZoneParser zoneVerify;
	String dataSuffix;
	ParkingRecord parkingResult;
	boolean carFlow;
	boolean fundingRequired;
	final String sourceName;
	final com.codename1.l.r form;
	final int mode;
	final boolean askPayConfirm;
	final ParkingController controller;
	final ParkingSession existingSession;
}
