package com.parking.app;

import com.parking.app.config.ConfigBuilder;
import com.app.payment.ValidationException;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.model.HttpResponseError;
import ee.brivono.framework.mobile.model.ParkingRecord;
import ee.brivono.framework.mobile.model.ParkingSession;

import java.util.Hashtable;

/**
 * Stops a session and opens the config dialog for the result. If a record for the session is
 * already held locally, no request is sent and that record is used.
 */
class ParkingController$75 implements MobileApp.TaskCallback {
	private boolean handled;

	ParkingRecord resultRecord;

	final boolean allowCancel;

	final com.codename1.l.r form;

	final ParkingRecord startRecord;

	final ParkingController controller;

	ParkingController$75(ParkingController controller, com.codename1.l.r form,
			ParkingRecord startRecord, boolean allowCancel) {
		this.controller = controller;
		this.form = form;
		this.startRecord = startRecord;
		this.allowCancel = allowCancel;
	}

	@Override
	public void onStart(MobileApp.CancellableTask mct, Object data) {
		controller.showLabel(form, controller.statusLabel);
	}

	@Override
	public void doInBackground(MobileApp.CancellableTask mct, Object data) throws Exception {
		handled = false;
		this.resultRecord = controller.findSession(startRecord.getSession().sessionID);

		if (this.resultRecord == null) {
			try {
				Hashtable params = controller.getParams();
				ParkingSession ps = startRecord.getSession();
				params.put("data", ps.sessionID);
				String sessionID = ps.sessionID;
				ParkingSession stopped = (ParkingSession) controller.requestOperationDefault(
						"parking_stop", params);
				this.resultRecord = new ParkingRecord(startRecord, stopped, startRecord.getInfo(),
						controller.getParkingType(stopped));

				// When stop returns a different session id, the original id is re-read. If
				// handleActiveSession takes it over, the task ends with handled set.
				if (!ps.sessionID.equals(resultRecord.getSession().sessionID)) {
					Hashtable params2 = controller.getParams();
					params2.put("data", ps.sessionID);
					ParkingSession response = (ParkingSession) controller.requestOperationDefault(
							"parking_check", params2);
					if (controller.handleActiveSession(response, null)) {
						handled = true;
						return;
					}
					this.resultRecord = new ParkingRecord(startRecord, response, startRecord.getInfo(),
							controller.getParkingType(response));

				}
				// Passes the original session id captured before any replacement.
				ParkingSession updatedSession = controller.performParkingStepAndGetNextSession(
						resultRecord, "parking_stop",
						sessionID, resultRecord.getInfo(),
						resultRecord.getSession(), form, false, false, startRecord.getFormatVersion());
				// Code 5 shows the pending payment screen instead of the config dialog.
				if (updatedSession.fetchRatingUrl() == 5) {
					controller.showPendingPayment(updatedSession, controller.bookingData, false);
					handled = true;
					return;
				}
				resultRecord = new ParkingRecord(resultRecord, updatedSession, resultRecord.getInfo(),
						controller.getParkingType(updatedSession));
				controller.updateActiveSession(resultRecord.getSession());
				controller.getUpdater().update();

				controller.runOnFormThread(new ParkingController$75$1(this));
				// With an account table present, the config dialog opens from its refresh
				// callback; handled stops onSuccess from opening a second one.
				if (controller.accountTable != null) {
					controller.accountTable.refreshSession(resultRecord.getSession().sessionID,
							new ParkingController$75$2(this));
					handled = true;
				}
			} catch (Exception ex) {
				// The table is redrawn from the start record, and the exception is rethrown for
				// onError.
				controller.refreshChildControlsTable(startRecord, null);
				throw ex;
			} finally {
				if (!handled) {
					controller.hideProgress();
				}
			}
		}
	}

	@Override
	public void onSuccess(MobileApp.CancellableTask mct, Object data) {
		if (!handled) {
			openConfig();
		}
	}

	final void openConfig() {
		ConfigBuilder cb = new ConfigBuilder(resultRecord).setAllowCancel(
				allowCancel).setSticky(true);
		controller.openDialog(cb);
	}

	@Override
	public void onError(MobileApp.CancellableTask mct, Object data, Exception ex) {
		handleFailure(controller.getActionName(mct), ex);
	}
 
	void handleFailure(String actionName, Exception ex) {
		if (ex instanceof ValidationException) {
			controller.showErrorDialog((ValidationException) ex);
		} else {
			if (!(ex instanceof HttpResponseError)) {
				ex.printStackTrace();
			}
			controller.handleRequestError(actionName, ex, new ParkingController$75$3(this),
					new ParkingController$75$4(this));
		}
	}
}
