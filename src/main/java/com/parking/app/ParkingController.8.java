/*
 * Tracks a parking session on the server and keeps the forms in step with it. processSession hands
 * off to pollSessionUntilDone, which calls "parking_check" again and again, with a growing pause
 * between calls, until the status settles or the poll is cut short. Each round it builds a
 * ParkingRecord and refreshes the pending, confirm or stop form, always through runOnFormThread.
 * When charging is enabled and the wait grows long, buildStatusDialog creates a PermitDetails
 * whose two listeners share one-element arrays with the loop, so they can abort it or restart its
 * timing. Shared state includes currentForm2 (the form the poll is tied to), errorCode2 (a poll
 * generation counter) and the countdown tasks in appState and pendingForm.
 */
package com.parking.app;

import com.parking.app.config.ConfigBuilder;
import com.app.payment.ReceiptPanel;
import com.app.payment.SelectionListener2;
import com.app.payment.SessionListModel;
import com.app.payment.ValidationException;
import com.app.payment.ZoneEntry;
import com.b.permit.response.DeltaResponse;
import com.b.permit.response.PurchaseRecord;
import com.parking.app.ui.ReceiptFooter;

import ee.brivono.framework.mobile.CallbackThread;
import ee.brivono.framework.mobile.LocationListener2;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.LabeledTarget;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.model.NameFormatter;
import ee.brivono.framework.mobile.model.ParkingInfo;
import ee.brivono.framework.mobile.model.ParkingRecord;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.net.Session;
import ee.brivono.framework.mobile.notify.PauseGate;
import ee.brivono.framework.mobile.notify.TimerProvider;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

public class ParkingController extends AppBase.AbstractComponentHandler implements NameFormatter, MobileApp.FormListener, LocationListener2, Session, Resolver, HeaderSource, Availability, Gateway, SessionProvider, TimerProvider {
    private static int pollIntervalMs = 250;
	private static Object lock2 = new Object();
	private String authToken;
	com.codename1.l.v statusLabel;
	private int retryCount;
	private String pendingMessage;
    private com.codename1.l.t assetForm;
	private LabeledTarget backButtonOverlay;
	/**
	 * The polling loop counts these as statuses: 2 and 5 are final, 4 always keeps polling, and 3
	 * keeps polling unless a temporary session is allowed its maximum time.
	 */
	Timer refreshTimer;
	/**
	 * Countdown task used when no session is in progress. It is non-null only while that task is
	 * scheduled.
	 */
	private ScheduledTask pendingForm;
	/**
	 * Countdown task used while a session is in progress. It works alongside pendingForm, and
	 * schedulePoll keeps at most one of each.
	 */
	private ScheduledTask appState;
	com.codename1.l.v statusLabel2;
	/**
	 * The form a running poll is tied to. checkFormReady clears it once another form is on screen,
	 * the poll's finally block clears it, and the abort listener clears it.
	 */
	private com.codename1.l.r currentForm2;
	public String title;
	protected MobileApp formManager;
	protected SessionListModel sessionManager;
	public PurchaseRecord purchaseRecord = null;
	public DeltaResponse serverTimeMs = null;
	private boolean stateFlag;
	Vector items2;
	/**
	 * Poll generation counter. Each pollSessionUntilDone call raises it, so an older loop that
	 * sees a different value throws ValidationException instead of racing the newer one.
	 */
	private int errorCode2;

	/**
	 * Task callback whose only work is to show the given form's content off the form thread. Its
	 * start, success and error hooks do nothing.
	 */
	private class FormCallback implements MobileApp.TaskCallback {
		private com.codename1.l.r form;   
		
		FormCallback(com.codename1.l.r f) {
			form = f;
		}      
		@Override
		public void onStart(MobileApp.CancellableTask task, Object result) {}
		@Override
		public void doInBackground(MobileApp.CancellableTask task, Object result) throws Exception {
			showFormContent(form); 
		}
		@Override
		public void onSuccess(MobileApp.CancellableTask task, Object result) {}
		@Override
		public void onError(MobileApp.CancellableTask task, Object result,
				Exception exception) {}
	}


	/**
	 * Fills the cost area only if the form has a "costTextArea". In duration mode it shows the
	 * formatted total and minimum price when both are non-blank, and hides the area otherwise. In
	 * the other mode it shows the conversion text, treating null as empty. That text goes into a
	 * new ReceiptFooter when the form has "footerInfoTextContainer"; if not, it is written into
	 * the text area.
	 */
	public void updateCostInfo(com.codename1.l.r form, boolean isDuration, String grandTotal, String estMinPrice, String timeUnitConv) {
		com.codename1.l.ai costStatus = formManager.findTextAreaInForm("costTextArea", form);
		if (costStatus != null) {
             com.codename1.l.k footerContainer = formManager.findContainerInForm("footerInfoTextContainer", form);
             if (footerContainer != null) {
            	 footerContainer.I();
             }
		    if (isDuration) {
                if (grandTotal != null && grandTotal.trim().length() > 0
                        && estMinPrice != null && estMinPrice.trim().length() > 0) {
                    String cost = formatCostDetails(grandTotal, estMinPrice);
                    costStatus.b(cost);
                    showComponent(costStatus);
                }
                else {
        		    hideComponent(costStatus);
                }
		    	
		    }
		    else {
		    	if (timeUnitConv == null) {
		    		timeUnitConv = "";
		    	}
		        if (footerContainer != null) {
		        	hideComponent(costStatus);
		        	ReceiptFooter appInfo = new ReceiptFooter(timeUnitConv, this);
		            footerContainer.p(appInfo);
		        }
		        else {
			    	showComponent(costStatus);
			        costStatus.b(timeUnitConv);
		        }
		    }
		}
	}
	
	/**
	 * Starts, on the form thread, a task that calls updateCountdown every 1000 ms, beginning at
	 * once. A second call for the same mode returns while its task exists. If scheduling fails,
	 * both task fields are cleared, so a later call can try again.
	 */
	private void schedulePoll(final boolean isSessionInProgress) { 
		runOnFormThread(new Runnable(){

					@Override
					public void run() {
						if (isSessionInProgress) {
						    if (appState != null) {
                                return;
                            }
                            appState = new ScheduledTask(ParkingController.this) {

                                @Override
                                public void execute() {
                                    updateCountdown(false, isSessionInProgress);
                                }

                            };

                            if (!appState.scheduleAtFixedRate(0L, 1000L)) {
                                pendingForm = null;
                                appState = null;
                            }
						}
						else {
                            if (pendingForm != null) {
                                return;
                            }
                            pendingForm = new ScheduledTask(ParkingController.this) {

                                @Override
                                public void execute() {
                                    updateCountdown(false, isSessionInProgress);
                                }

                            };

                            if (!pendingForm.scheduleAtFixedRate(0L, 1000L)) {
                                pendingForm = null;
                                appState = null;
                            }
						}
					}
			
		});
	}

	public ReceiptPanel createFormAdapter(boolean isEndedSession) {
		return new ReceiptPanel(this, formManager);
	}

	private boolean isFormReady() {
		return checkFormReady(false);
	}

	private boolean isFormReadyWithWait() {
		return checkFormReady(true);
	}

	/**
	 * sets foreground form waiting for the session to complete. 
	 * The session will be aborted if the form changed. 
	 * */
	public void setCurrentForm(com.codename1.l.r form2) {		
		this.currentForm2 = form2;
	}

	// Returns false and forgets the waiting form when another form is now shown.
	private boolean checkFormReady(boolean isPendingSession) {
		if (formManager == null) {
			return true;
		}
		if (currentForm2 != null) {
		    if (currentForm2 != formManager.getPlatformForm()) {
		        currentForm2 = null;
		        return false;
		    }
			if (isPendingSession) {
				showFormNow(resolve("pleaseWaitMessage"), true);
			}
			return true;
		}
		return false;
	}

	private ParkingSession processSession(ParkingRecord initialSession, String txId, 
			String paiServiceTransactionId, ParkingInfo paiServiceResponse,
			ParkingSession consumerData, com.codename1.l.r form2, boolean skipConfirmation, boolean isMaxTimeAllowed,
			int maxTimeMin) throws Exception {
		
		// The sequence number read at the start becomes the reference value. Polling ends as soon
		// as the server reports a different one for a settling status.
		return pollSessionUntilDone(initialSession, txId, paiServiceTransactionId, paiServiceResponse, consumerData, form2, 
				skipConfirmation, isMaxTimeAllowed, maxTimeMin, consumerData.sequenceNo);
	}

	// Polls the session on the server until it reaches a final or the expected status.
	private ParkingSession pollSessionUntilDone(final ParkingRecord initialSession, String txId, 
			String paiServiceTransactionId, final ParkingInfo paiServiceResponse,
			ParkingSession consumerData, com.codename1.l.r form2, boolean skipConfirmation,
			final boolean isMaxTimeAllowed, final int maxTimeMin, final int number) throws Exception {
		ParkingSession currentData = consumerData;
		boolean isStart = "parking_start".equals(txId);
		boolean isStop = "parking_stop".equals(txId);
		boolean isExtend = "parking_extend".equals(txId);
		// Taking a new generation here is what makes any older loop still running end at its next
		// generation check.
		errorCode2++;
		int initialErrorCode = errorCode2;
		// Start and extend calls return the given data at once when the session is not ongoing.
		// Stop always polls.
		if (!isStop && !consumerData.isOngoing()) {
			return consumerData;
		}
		// Pause before the next check. It starts at 2500 ms and grows through computeBackoffMs:
		// 2500, 3750, 5625 and so on. The keep-waiting listener can lower it.
		final long[] time = new long[]{2500L};
		final String sessionId = consumerData.sessionID;  
		// A caller-supplied transaction id takes the place of the session id for the identity
		// check. Requests still always send sessionId.
		final String _sessionId = paiServiceTransactionId != null ? paiServiceTransactionId : sessionId;
		String previousDataStatus = 
				consumerData.status;
		String previousDataInfo = 
				consumerData.info;
		// A revision snapshot. If formManager reports it as stale, polling stops without error.
		final int localCounter = formManager.getRevision();
		// Single-element arrays let the dialog listeners from buildStatusDialog read and change
		// the loop's state: restart the clock, cut the pause, flag an abort, or find out the loop
		// already finished.
		final long[] startedAt = new long[]{System.currentTimeMillis()};
		final boolean [] isAborted = new boolean[] {false};
		final boolean [] isCompleted = new boolean[] {false};
		final boolean hasLongUiTimeout = consumerData.isTemporary() && isMaxTimeAllowed;
		// The status that counts as done. It is 3 for a temporary session allowed its maximum
		// time, 1 for a start, and 0 otherwise. For example, a plain start stops polling once the
		// status is 1, while status 0 keeps it going.
		final int requiredStatus = hasLongUiTimeout ? 3 : isStart ? 1 : 0;
		final String[] invalidate = new String[] {null};
		boolean statusShown = false;
		try { 
			while (true) {
				if (currentData.getStatusCode() == 2 || currentData.getStatusCode() == 5) {
					break;
				}
				// Status 4 never settles the loop, and neither does 3 unless hasLongUiTimeout
				// holds. Every other status ends the loop when the sequence number changed or the
				// target status was reached.
				if (currentData.getStatusCode() != 4 && (currentData.getStatusCode() != 3 || hasLongUiTimeout)) {
					if (currentData.sequenceNo != number) {
						break;
					}
					if (currentData.getStatusCode() == requiredStatus) {
						break;
					}
				}
				if (formManager == null || formManager.isStale(localCounter)) {
					break;
				}
				if (_sessionId != null && !_sessionId.equals(currentData.sessionID)) {
					break;
				}
				
				// a newer polling loop was started, so this one ends
				if (initialErrorCode != errorCode2) {
					throw new ValidationException();
				}
				
				this.currentForm2 = form2;
				// The record is built from the current data before the restore below. Only
				// currentData is changed afterwards.
				final ParkingRecord sessionRecord = new ParkingRecord(initialSession, currentData, paiServiceResponse, computeOffsetSeconds(currentData), maxTimeMin);
				// While a stop or extend still reports status 1, the last accepted status and info
				// are put back, so the form does not show the unchanged server state as a new
				// result. A temporary session at status 3 without maximum time keeps only its
				// earlier info.
				if ((isStop || isExtend) && currentData.getStatusCode() == 1) {
					currentData.status = previousDataStatus;
					currentData.info = previousDataInfo;
				}
				else if (currentData.isTemporary() && !isMaxTimeAllowed && currentData.getStatusCode() == 3) {
 				    currentData.info = previousDataInfo;
				}
				else {
				    previousDataStatus = currentData.status;
				    previousDataInfo = currentData.info;
				}
				// The taking-longer path applies only when charging is enabled and more than
				// getPollInterval() ms have passed since startedAt. The keep-waiting listener
				// resets startedAt.
				boolean isTakingLong = isChargingEnabled() && (System.currentTimeMillis() - startedAt[0] > getPollInterval());
				// A snapshot of the session list, kept only for a long-running start without
				// confirmation. The pending-mode abort handler compares it with a fresh snapshot
				// to decide between reloadVerify and openForm2.
				final String confirmMsg = isTakingLong && skipConfirmation && isStart ? sessionManager.serialize() : null;
				final PermitDetails statusTile = 
					isTakingLong ? buildStatusDialog(initialSession, consumerData,  
							confirmMsg, skipConfirmation, isCompleted, isAborted, sessionRecord, startedAt, time, invalidate, currentData, true, resolve
							("chargerResponseIsTakingLongerInfo" + ""), true, null) : null;
               if (skipConfirmation) {
                   runOnFormThread(new Runnable(){

                       @Override
                       public void run() {
                           com.codename1.l.r f = formManager.findForm("pendingForm");
                           updatePendingBadge(f, sessionRecord, false, statusTile != null ? statusTile : null);
                       }

                   });
                   if (statusTile != null) {
                       statusShown = true;
                   }
               }
				else if (form2 != null && "sessionConfirmForm".equals(form2.bf())) {
                    refreshFormBadge(form2, sessionRecord);
				}
				else if ("stopFormEVC".equals(openSessionForm(sessionRecord, statusTile))) {
			        if (statusTile == null) {
			        	if (!statusShown) {
                            showFormByName2(sessionRecord.getSession().info);
			        	}
			        }
			        else {
			            runOnFormThread(new Runnable(){

			                @Override
                            public void run() {
                                openSessionForm(statusTile.getImage(), statusTile);
                                showFormByName2(resolve("chargerResponseIsTakingLongerInfo"));
                            }
			       
			            });
			            statusShown = true;
			        }
				}
                // The order is pause, then grow the backoff, then check for an abort. An abort
                // pressed during the pause therefore ends the loop before any further request.
                PauseGate.pause(time[0]);
				time[0] = computeBackoffMs(time[0]);
				if (isAborted[0]) {
					throw new ValidationException();
				}
				Hashtable params2 = getParams();
				params2.put("data", sessionId);
				params2.put("waitChangeTimeout", "0");
				// A "waitChangeTimeout" of "0" is sent with every check. The fresh status is then
				// tested at the top of the loop.
				currentData = (ParkingSession)requestOperationDefault("parking_check", params2);
			}
		}
		finally {
            // Runs on every exit, including ValidationException and request errors, so a finished
            // or failed poll never leaves a waiting form behind.
            currentForm2 = null;
		}
		// The dialog can set an abort during the last request, after the loop has broken. This
		// check reports that abort instead of returning data.
		if (isAborted[0]) {
			throw new ValidationException();
		}
		// Once this is set, tryAbort refuses, so a late tap on the dialog cannot interrupt
		// anything.
		isCompleted[0] = true;
		return currentData;
	}

    private PermitDetails buildStatusDialog(final ParkingRecord initialSession,
            final ParkingSession consumerData, final String confirmMsg, final boolean pendingMode, final boolean[] isCompleted,
            final boolean[] isAborted, final ParkingRecord sessionRecord,
            final long[] startedAt, final long[] time, String[] invalidate,
            ParkingSession consumerData2, boolean isRetryAllowed, String statusMsg, boolean isTrialAllowed, ZoneEntry error) throws Exception {
        PermitDetails out;
        out = new PermitDetails(
				new com.codename1.l.b.b_2(){
                    // Returns false once polling has completed. Otherwise it flags the abort,
                    // forgets the waiting form and calls CallbackThread.interruptThread().
                    private boolean tryAbort() {
                        if (isCompleted[0]) {
                            return false;
                        }
						isAborted[0] = true;
						currentForm2 = null;
						CallbackThread.interruptThread();
						return true;
					}
					@Override
					public void a(com.codename1.l.b.a_2 evt) {
						if (tryAbort()) {
							// Outside pending mode, the abort re-checks the session through
							// createRetryListener. In pending mode it chooses on the form thread:
							// reloadVerify if the session list is unchanged since confirmMsg,
							// otherwise openForm2 when sessions exist, otherwise reloadVerify.
							SelectionListener2 handler = !pendingMode ? new SelectionListener2(){

									@Override
                                    public void onSelected(ParkingRecord record, boolean isDone, 
                                            ParkingSession consumerData2, ParkingInfo parkAccount2, int vote) {
										runTask(createRetryListener(initialSession));
									}
							}
							: 
							new SelectionListener2(){

	                            @Override
                                public void onSelected(ParkingRecord record, boolean isDone,
                                        ParkingSession consumerData2, ParkingInfo parkAccount2, int vote) {
	                                runOnFormThread(new Runnable() {
	                                    @Override
                                        public void run() {
			                                if (confirmMsg != null) {
			                                    String debugMsg = sessionManager.serialize();
			                                    if (confirmMsg.equals(debugMsg)) {
			                                        reloadVerify();
			                                        return;
			                                    }
			                                }
			                                if (sessionManager.getSessionCount() > 0) {
			                                    openForm2(null);
			                                }
			                                else {
			                                    reloadVerify();
			                                }
	                                    }
	                                });
	                            }
							};
							
							// The task built from the session id receives the chosen handler. Its
							// runnable returns to the home form through the form thread.
							runTask(createTaskCallback(consumerData.sessionID, null, new Runnable(){
								@Override
								public void run() {
                                    runOnFormThread(new Runnable(){
                                        
                                        @Override
                                        public void run() { 
                                            navigateHome();
                                        }

                                    });
								}
							}, 0, false, 4, handler, null, pendingMode));
						}
					}
				},
				new 
				com.codename1.l.b.b_2(){
					@Override
					public void a(com.codename1.l.b.a_2 evt) {
						// Keep-waiting action. Resetting the clock delays the next taking-longer
						// dialog. Capping the pause at getPollInterval() + 1 ms makes the next
						// check come soon.
						startedAt[0] = System.currentTimeMillis();
						com.codename1.l.r form2 = formManager.findForm(pendingMode ? "pendingForm" : "stopForm");
                        if (time[0] > getPollInterval()) {
                            time[0] = getPollInterval() + 1L;
                        }
                        if (pendingMode) {
                            updatePendingBadge(form2, sessionRecord, false, null);
                        }
                        else {
                            openSessionForm(sessionRecord, null);
                        }
					}
				}, 
				resolveAliasMessage(invalidate, consumerData2), isRetryAllowed, false, 
				statusMsg, 
				isTrialAllowed, 
                null, null, error != null ? error.getKey() : null);
        return out;
    }

	/**
	 * The "park_start_pending_try_again" text is fetched at most once per poll, because
	 * invalidate[0] caches it across rounds. Non-empty text replaces the session's info; empty or
	 * missing text is only logged. An overlay of nulls is always returned.
	 */
	private ScanOverlay resolveAliasMessage(String[] invalidate, ParkingSession consumerData2)
			throws Exception {
		if (invalidate[0] == null) {
		    invalidate[0] = fetchText("park_start_pending_try_again");
		}
		if (invalidate[0] != null && invalidate[0].length() > 0) { 
			consumerData2.info = invalidate[0];
		}
		else {
			logStackTrace("missing server alias '" + "park_start_pending_try_again"+ "'");
		}
		return new ScanOverlay(null, null, null);
	}

    public boolean isChargingEnabled() {
		// getAppConfigLogic2 is called before the static flag is read, and its return value is
		// ignored.
		getAppConfigLogic2();
		boolean chargingEnabled = ParkingConfig.isAlwaysEnabled();
		return chargingEnabled;
	}

	@Override
    protected boolean onPendingBack() {
        resetTryAgainButton("pendingForm");
        return true;
    }

    /**
     * Runs the action stored under "definedAction" on the form's "tryAgainButton", passing a null
     * event, then hides the "tryAgainButtons" container. If no action is stored, nothing happens.
     * onPendingBack and onStopBack use this, and both always return true.
     */
    private void resetTryAgainButton(String formName) {
        com.codename1.l.r prevForm = formManager.findForm(formName);
		com.codename1.l.b.b_2 actionListener = (com.codename1.l.b.b_2) formManager.findButtonInForm("tryAgainButton", prevForm).e("definedAction"); 
		if (actionListener != null) {
			actionListener.a(null);
			hideComponent((com.codename1.l.j) formManager.findContainerInForm("tryAgainButtons", prevForm));
			prevForm.J();
		}
	}

	@Override
	protected boolean onStopBack() {
        resetTryAgainButton("stopForm");
        return true;
    }

    /**
     * Checks the session on the server once in the background. A status of 5 is turned into an
     * error, so onError shows the original record. Success shows the updated one. Either way the
     * record is displayed through a ConfigBuilder task.
     */
    private MobileApp.TaskCallback createRetryListener(final ParkingRecord initialSession) {
        return new MobileApp.TaskCallback() {
            private ParkingRecord updatedRecord;

            @Override
            public void doInBackground(MobileApp.CancellableTask task, Object result) throws Exception {
                Hashtable params2 = getParams();
                params2.put("data", initialSession.getSession().sessionID);
                ParkingSession data2 = (ParkingSession)requestOperationDefault("parking_check", params2);
                if (data2.getStatusCode() == 5) {
                    throw new Exception("waiting status not handled, so use previuous");
                }
                updatedRecord = new ParkingRecord(initialSession, data2);
            }
            
            @Override
            public void onSuccess(MobileApp.CancellableTask task, Object result) {
                showRecord(updatedRecord);
            }

            private void showRecord(ParkingRecord record) {
                runTask(new ConfigBuilder(record));
            }
            
            @Override
            public void onError(MobileApp.CancellableTask task, Object result,
                    Exception exception) {
                showRecord(initialSession);
            }

            @Override
            public void onStart(MobileApp.CancellableTask task, Object result) {}
        };
    }

    /**
     * Null data gives 0. A positive elapsedSeconds from the server wins. Otherwise the server time
     * is fetched once if not yet known, and the result is the current epoch seconds minus
     * getValetDelay().
     */
    private int computeOffsetSeconds(ParkingSession data) throws Exception {
		if (data == null) {
			return 0;
		}
		if (data.elapsedSeconds > 0) {
			return data.elapsedSeconds;
		}
		if (serverTimeMs == null) {
		    fetchServerTime();
		}
		return (int)(System.currentTimeMillis() / 1000L) - getValetDelay();
	}

	/**
	 * Values above 10 grow by half, so 2500 gives 3750. Values of 10 or less double, so 10 gives
	 * 20. Integer division truncates: 11 gives 16.
	 */
	public long computeBackoffMs(long l) {
	    long out = l > 10L ? l * 3L / 2L : l * 2L; //exponential
		return out;
	}

}
