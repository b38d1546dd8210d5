package com.parking.app;

import com.app.payment.ErrorListener;
import com.app.payment.Refreshable;
import com.app.payment.ValidationException;
import com.b.permit.response.PurchaseRecord;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.cache.ResponseException;
import ee.brivono.framework.mobile.model.ComboItem;
import ee.brivono.framework.mobile.model.HttpResponseError;
import ee.brivono.framework.mobile.model.ParkingInfo;
import ee.brivono.framework.mobile.model.ParkingRecord;
import ee.brivono.framework.mobile.model.ParkingSession;

import java.util.Hashtable;

/**
 * Runs an extend, stop or start request for one parking session, with an optional product purchase
 * first. Which request runs depends on triggerParams, startSession and stopPayload. handled is set
 * once a path has already shown its own screen or dialog, so onSuccess and the finally block then
 * skip their default follow-up.
 */
class ParkingController$72 implements MobileApp.TaskCallback {
	private ParkingRecord currentRecord;
	private boolean handled;

	String sessionId;
	String purchaseInfo;
	final String stopPayload;
	final Hashtable triggerParams;
	final ParkingRecord startRecord;
	final ParkingSession startSession;
	final ComboItem selectedAsset;
	final boolean askPayConfirm;
	final ParkingInfo parkingInfo;
	final com.codename1.l.r form;
	final String extraText;
	final int formatVersion;
	final ParkingController controller;
	ParkingController$72(ParkingController controller, ParkingRecord startRecord,
			ParkingSession startSession, Hashtable triggerParams,
			ComboItem selectedAsset, String stopPayload, boolean askPayConfirm,
			ParkingInfo parkingInfo, com.codename1.l.r form, String extraText,
			int formatVersion) {
		this.controller = controller;
		this.startRecord = startRecord;
		this.startSession = startSession;
		this.triggerParams = triggerParams;
		this.selectedAsset = selectedAsset;
		this.stopPayload = stopPayload;
		this.askPayConfirm = askPayConfirm;
		this.parkingInfo = parkingInfo;
		this.form = form;
		this.extraText = extraText;
		this.formatVersion = formatVersion;
	}

	@Override
	public void onStart(MobileApp.CancellableTask mct, Object data) {
		// Shows the status label and stop fields on "stopForm", and brings that form forward only
		// if it is not already the platform form.
		com.codename1.l.r form = controller.formManager.getForm("stopForm");
		controller.showLabel(form, controller.statusLabel);
		controller.fillStopFields(controller.formManager.findContainer("stopContentFields2", form));
		form.J();
		if (controller.formManager.getPlatformForm() != form) {
			controller.showFormContent(form);
		}
		form.J();
	}

	/**
	 * Only result code 4 counts as a successful purchase; its info is kept for the success dialog.
	 * Any other code throws with the response info as the message. The purchase is linked to the
	 * session by the "S:" prefixed id.
	 */
	private ParkingSession purchaseAndCheck(Hashtable triggerParams) throws Exception {
		Hashtable params = controller.getParams();
		Hashtable buldParams = controller.buildTriggerParams(triggerParams);
		// A null result from buildTriggerParams is reported as an invalid QR code.
		if (buldParams == null) {
			throw new Exception(controller.resolve("errorQRInvalid"));
		}
		StringUtil.copyInto(params, buldParams);
		params.put("relServiceID", "S:" + startRecord.getSession().sessionID);
		PurchaseRecord pr = (PurchaseRecord) controller.requestOperationDefault(
				"product_purchase", params);
		int rt = pr.fetchRatingUrl();
		if (rt == 4) {
			purchaseInfo = pr.info;
		} else {
			throw new Exception(pr.info);
		}
		Hashtable params2 = controller.getParams();
		params2.put("data", startRecord.getSession().sessionID);
		return (ParkingSession) controller.requestOperationDefault("parking_check", params2);
	}

	@Override
	public void doInBackground(MobileApp.CancellableTask mct, Object data) throws Exception {
		purchaseInfo = null;
		Hashtable params = controller.getParams();
		// Revision and end time before the request, compared after a failed send to tell whether
		// the server already applied it.
		int oldN = startRecord.getSession().revision;
		int oldU = startRecord.getSession().endTime;
		this.sessionId = startRecord.getSession().sessionID;
		ParkingRecord existing = controller.findSession(this.sessionId);
		// A session already held locally is opened directly, unless a new session is being
		// started.
		if (existing == null || startSession != null) {
			handled = false;
			try {
				ParkingSession response;
				if (triggerParams != null) {
					response = purchaseAndCheck(triggerParams);
				} else {
					String qrData = null;
					// data is "asset,sessionId" when the asset value is non-empty, e.g. "A1,S9".
					// Otherwise it is ",S9", with ",stopPayload" appended when stopPayload is set.
					if (startSession == null) {
						String asStrokeValue;
						if (selectedAsset != null && (asStrokeValue = selectedAsset.getValue()) != null
								&& asStrokeValue.length() > 0) {
							params.put("data", asStrokeValue + ',' + sessionId);
							qrData = asStrokeValue;
						}
						if (qrData == null) {
							params.put("data", "," + sessionId + (stopPayload != null ? ","
									+ stopPayload : ""));
						}
						if (askPayConfirm) {
							params.put("psrAPIOps", "ask_pay_confirm");
						}
						String psrMethod = stopPayload == null ? "parking_extend"
								: "parking_stop";
						try {
							response = (ParkingSession) controller.sendOperation(psrMethod, params);
						} catch (ResponseException re) {
							// A failed send may still have reached the server. When the check
							// shows a changed session, that state is taken as the response instead
							// of sending a second time.
							Hashtable checkParams = controller.getParams();
							checkParams.put("data", sessionId);
							ParkingSession check = (ParkingSession) controller.requestOperationDefault(
									"parking_check", checkParams);
							// retry only when the session did not change on the server
							if (check.revision == oldN && check.endTime == oldU) {
								response = (ParkingSession) controller.sendOperation(psrMethod, params);
							} else {
								response = check;
							}
						}
					} else {
						params.put("data", startSession.sessionID);
						response = (ParkingSession) controller.requestOperationDefault(
								"parking_start", params);
					}
				}
				currentRecord = new ParkingRecord(startRecord, response,
						parkingInfo, controller.getParkingType(response),
						startRecord.getFormatVersion());
				// Code 5 is handled as a payment waiting for confirmation and skips this
				// processing. The follow-up step may itself return code 5.
				if (response.fetchRatingUrl() != 5) {
					controller.handleSession(currentRecord);
					// Code 2 ends the task here; handleAlreadyStopped has already opened the
					// session.
					if (handleAlreadyStopped(currentRecord)) {
						return;
					}
					controller.refreshChildControlsTable(currentRecord, null);
					if (controller.isEndReminderEnabled()) {
						controller.syncServerTime();
					}
					final ParkingSession session = currentRecord.getSession();
					response = controller.performParkingStepAndGetNextSession(
							currentRecord, stopPayload != null ? "parking_start"
									: "parking_extend", null, parkingInfo,
							session, form, false, false,
							currentRecord.getFormatVersion(), startSession != null
									? startSession.revision : session.revision);
				}
				if (response.fetchRatingUrl() == 5) {
					handled = true;
					if (startRecord != null) {
						// Integer division truncates, e.g. end times 1000 and 1050 give 0. So any
						// gain under 60 units, or a negative one, shows a message instead of the
						// payment screen.
						int addedMinutes = (response.endTime - startRecord.getSession().endTime)
								/ 60;
						if (response.endTime > 0 && startRecord.getSession().endTime > 0
								&& addedMinutes < 1) {
							controller.runOnFormThread(new Runnable() {
								@Override
								public void run() {
									if (purchaseInfo != null) {
										InfoSuccessDialog.showStickySuccess(
												purchaseInfo, controller);
									} else {
										InfoSuccessDialog.showAlert(controller.resolve("minutesNotLess"),
												null, controller);
									}
								}
							});
							return;
						}
					}
					final ParkingSession pendingSession = response;
					controller.runOnFormThread(new Runnable() {
						@Override
						public void run() {
							controller.showPendingPayment(pendingSession, controller.bookingData, false);
						}
					});
					return;
				} else {
					// Rebuilt with this task's formatVersion, not the start record's.
					currentRecord = new ParkingRecord(currentRecord, response,
							parkingInfo, controller.getParkingType(response),
							formatVersion);
					controller.currentParking = currentRecord.getSession();
					controller.handleSession(currentRecord);
					if (handleAlreadyStopped(currentRecord)) {
						return;
					}
					controller.refreshChildControlsTable(currentRecord, null);
				}

			} catch (Exception ex) {
				// The table is redrawn from the start record so it shows the state before the
				// request, and the exception is passed on to onError.
				controller.refreshChildControlsTable(startRecord, null);
				throw ex;
			} finally {
				// When handled is set, the path that set it is responsible for the progress
				// display and screen.
				if (!handled) {
					controller.hideProgress();
				}
			}
		} else {
			handled = true;
			controller.openSession(existing, false);

		}
	}

	/**
	 * Returns true only for session code 2. It then opens the session, hides progress and, if the
	 * account table exists, shows the already-stopped message after that table refreshes.
	 */
	private boolean handleAlreadyStopped(ParkingRecord uploadedRecord) {
		if (uploadedRecord.getSession().fetchRatingUrl() == 2) {
			handled = true;
			controller.openSession(uploadedRecord, false);
			controller.hideProgress();
			if (controller.accountTable != null) {
				controller.accountTable.refreshSession(uploadedRecord.getSession().sessionID,
						new Runnable() {
					@Override
					public void run() {
						InfoSuccessDialog.showStickySuccess(controller.resolve("sessionAlreadyStopped")
								+ ' ' + controller.resolve("sessionHistoryUpg"),
								null, null, controller);
					}
				});
			}
			return true;
		}
		return false;
	}

	@Override
	public void onSuccess(MobileApp.CancellableTask mct, Object data) {
		// Runs only when no earlier path handled the result.
		if (!handled) {
			controller.activateMode(currentRecord);
			if (purchaseInfo != null) {
				controller.runOnFormThread(new Runnable() {
					@Override
					public void run() {
						InfoSuccessDialog.showStickySuccess(purchaseInfo, null, null, null, controller);
					}
				});
			}
		}
	}

	@Override
	public void onError(MobileApp.CancellableTask mct, Object data, Exception ex) {
		handleFailure(controller.getActionName(mct), ex);
	}

	/**
	 * Validation errors get their own dialog. Other errors go to the shared handler, which feeds
	 * nested failures back here; stack traces are printed only for non-HTTP errors.
	 */
	private void handleFailure(String actionName, Exception ex) {
		if (ex instanceof ValidationException) {
			controller.showErrorDialog((ValidationException) ex);
		} else {
			if (!(ex instanceof HttpResponseError)) {
				ex.printStackTrace();
			}
			controller.handleRequestError(actionName, ex, new Refreshable() {
				@Override
				public void refresh() {
					controller.stopLoading();
				}

				@Override
				public boolean isReady() {
					return true;
				}
			}, new ErrorListener() {
				@Override
				public void onError(String failedAction, Exception failure) {
					handleFailure(failedAction, failure);
				}
			});
		}
	}
}
