package com.parking.app;

import com.app.payment.ValidationException;
import com.b.permit.response.StateHolder;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.model.ParkingRecord;
import ee.brivono.framework.mobile.model.ParkingSession;

import java.util.Hashtable;

/**
 * Stops or restarts the session in holder, then either shows the valet confirm form or updates the
 * session.
 */
class ParkingController$69 implements MobileApp.TaskCallback {
	
	ParkingController$69(final ParkingController controller, final boolean stop, final com.codename1.l.r form, final StateHolder holder) {
		this.controller = controller;
		this.stop = stop;
		this.form = form;
		this.holder = holder;
	}
	
	@Override
	public void onStart(final MobileApp.CancellableTask task, final Object data) {
		// The status label is shown only when stopping.
		if (stop) {
			controller.showLabel(form, controller.statusLabel);
		}
	}
	
	@Override
	public void doInBackground(final MobileApp.CancellableTask task, final Object data) throws Exception {
		// Reset each run so onSuccess skips the update only when the confirm form was queued.
		confirmShown = false;
		ParkingSession session2;
		// Stopping asks the service for the stopped session. Otherwise the holder's current
		// session is reused.
		if (stop) {
			final Hashtable params = controller.getParams();
			params.put("data", this.holder.getSource().getSession().sessionID);
			final ParkingSession session = (ParkingSession)controller.requestOperationDefault("parking_stop", params);
			session2 = session;
		}
		else {
			session2 = holder.getSource().getSession();
		}
		this.parkingSession = controller.buildRestartedSession(this.holder, session2, form, stop);
		// Payable, usable sessions go to the confirm form. handleSession runs first, then the form
		// is filled through runOnFormThread.
		if (this.parkingSession.isPayable() && this.parkingSession.getSession().isUsable()) {
			controller.handleSession(this.parkingSession);
			confirmShown = true;
			controller.runOnFormThread(new ParkingController$69$1(this));
		}
		else if (this.parkingSession.getSession().fetchRatingUrl() != 5) {
			controller.showSession(this.parkingSession.getSession());
			controller.handleSessionStart(this.parkingSession, holder.isEnabled());
		}
	}
	
	@Override
	public void onSuccess(final MobileApp.CancellableTask task, final Object data) {
		if (!confirmShown) {
			// The third argument is true for restarts and false for stops.
			controller.handleSessionUpdate(this.parkingSession, holder.isEnabled(), !stop, holder.getLabel());
		}
	}
	
	@Override
	public void onError(final MobileApp.CancellableTask task, final Object data, final Exception error) {
		this.handleError(controller.describeTask(task), error);
	}
	
	/**
	 * Validation errors are shown directly. Stop failures reopen the session and show the error,
	 * and restart failures go through handleSessionError.
	 */
	void handleError(final String s, final Exception ex) {
		if (ex instanceof ValidationException) {
			controller.showValidationError((ValidationException)ex);
		}
		else if (stop) {
			controller.runOnFormThread(new ParkingController$69$2(this));
			controller.stopLoading();
			controller.showErrorMessage(s, ex);
		}
		else {
			controller.runOnFormThread(new ParkingController$69$3(this, s, ex));
		}
	}
	
	ParkingRecord parkingSession;
	private boolean confirmShown;
	final com.codename1.l.r form;
	final boolean stop;
	final ParkingController controller;
	final StateHolder holder;
}
