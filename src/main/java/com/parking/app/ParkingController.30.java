/*
 * Builds and wires the parking app's screens: contact editing, receipt, privacy, report/history,
 * stop session and info. It also drives the confirmation dialogs that start, extend or stop a
 * parking session. Slow work is wrapped in MobileApp.TaskCallback objects and handed to runTask;
 * their component changes are routed through runOnFormThread. Each init method does its wiring
 * once, guarded by isFormNotSetUp and markFormSetUp, and repeats the refresh steps on every call.
 * The stop-form flow shares state across calls: activeSession, bookingData, currentPage,
 * cachedSubscription and the code kept in retryCount. Actions write that code, and initStopForm
 * reads it to pick its layout.
 */
package com.parking.app;

import app.ui.AbstractComponentHandler;
import com.codename1.l.h_2;
import com.parking.app.ui.SightseeingButton;
import com.b.permit.response.PurchaseRecord;
import com.b.permit.response.StateHolder;
import com.app.payment.FormDefaults;
import com.app.payment.FormRenderer;
import com.app.payment.PairListener;
import com.app.payment.SessionBadgeComponent;
import com.app.payment.SessionEntry;
import com.app.payment.StyleListener;
import com.b.a.c.rows.RowData;

import ee.brivono.framework.mobile.ItemList;
import ee.brivono.framework.mobile.LocationListener2;
import ee.brivono.framework.mobile.MediaEngine;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.data.AdaptiveValues2;
import ee.brivono.framework.mobile.data.FormValues;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.HeaderProvider;
import ee.brivono.framework.mobile.data.LabeledTarget;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.events.ScreenBase;
import ee.brivono.framework.mobile.menu.ComponentCopier;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.model.ComboItem;
import ee.brivono.framework.mobile.model.NameFormatter;
import ee.brivono.framework.mobile.model.ParkingInfo;
import ee.brivono.framework.mobile.model.ParkingRecord;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.model.ParkingZoneParser;
import ee.brivono.framework.mobile.model.ResponseParser;
import ee.brivono.framework.mobile.notify.TimerProvider;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * The AbstractComponentHandler overrides below are the per-screen hooks; the implemented
 * interfaces let the framework call back into this one controller.
 */
public class ParkingController extends AbstractComponentHandler implements NameFormatter,
		MobileApp.FormListener,
		LocationListener2,
		ScreenBase,
		FormValues,
		HeaderProvider,
		AdaptiveValues2,
		Gateway,
		SessionProvider,
		TimerProvider {

	private static int pollIntervalMs = 250;
	private static int maxRetries = 2;

	private static Object lock2 = new Object();
	private boolean busy;
	private boolean dirty;
	private boolean busy3;
	private ee.brivono.framework.mobile.collections.Storage session;
	private boolean compactLayout;
	private FormRenderer accountBuilder;
	MediaEngine navigator;
	AccountState accountState;
	/**
	 * Holds a state code rather than a count in this code. onStopFormConfirm sets 201, stopParking
	 * sets 202 and onStopFormBack sets 204. initStopForm takes its renewal branch only when the
	 * code is 201 and currentPage is the same object as bookingData.
	 */
	private int retryCount;
	/**
	 * initStopForm compares this by reference (==) with bookingData, not with equals.
	 */
	private ResponseParser currentPage;
	private int failureCount;
	StateHolder paymentState;
	private ee.brivono.framework.mobile.menu.CommandBar locationTracker;
	/**
	 * accessLabel and loadingImage feed the receipt title decorations. When both are null,
	 * initReceiptForm hides both decor slots and reconfigures the header container.
	 */
	private com.codename1.l.t assetForm;
	private com.codename1.l.t accessLabel;
	private com.codename1.l.t loadingImage;
	private LabeledTarget backButtonOverlay;

	Timer refreshTimer;
	com.codename1.l.v statusLabel2;
	/**
	 * May be null. initStopForm calls showPlainButton on it and reads isDetailsHidden to decide
	 * whether openSessionForm runs.
	 */
	private SessionBadgeComponent cachedSubscription;
	public String title;
	protected MobileApp formManager;
	public PollTask listener;
	/**
	 * initStopForm, onStopFormConfirm and onStopCommand call getSession() or use it directly, so
	 * it has to be set before the stop form is shown or its commands fire.
	 */
	protected ParkingRecord activeSession;
	private final Object lock = new Object();
	int pendingCount = 0;
	private boolean clockWarningShown = false;
	long lastUpdateTime = 0L;
	/**
	 * Passed to ParkingSession.isExtendAllowed and isStopAllowed, which decide which stop-form
	 * buttons are enabled.
	 */
	public ee.brivono.framework.mobile.model.Account2 account = null;
	/**
	 * The zone used by the extension flow. Its durations fill the stop form's duration combo in
	 * the renewal branch, and its feeExtendText appears both on the form and in the extension
	 * confirmation.
	 */
	public ParkingZoneParser bookingData = null;
	public PurchaseRecord currentUser = null;
	private final boolean isTestMode;
	private DialogHelper dialogHelper;
	private DialogManager dialogManager;
	private CachedResult cachedResult;
	private InfoState infoState;
	private boolean working;
	Vector items;
	
	/**
	 * Task callback whose only work is calling showFormContent(form) in doInBackground; the start,
	 * error and success hooks do nothing.
	 */
	private class FormCallback implements MobileApp.TaskCallback {
		private com.codename1.l.r form;

		FormCallback(com.codename1.l.r form) {
			this.form = form;
		}

		@Override
		public void doInBackground(MobileApp.CancellableTask task, Object value) throws Exception {

			showFormContent(form);
		}

		@Override
		public void onStart(MobileApp.CancellableTask task, Object value) {
		}

		@Override
		public void onError(MobileApp.CancellableTask task, Object value, Exception error) {
		}

		@Override
		public void onSuccess(MobileApp.CancellableTask task, Object value) {
		}
	}
	
	
	/**
	 * Shows the start confirmation for a waiting session, then runs createExtendCallback with the
	 * answer. The dialog text is built from the form's "watingSession", "waitingZone" and
	 * "isStart" values. When the session value is null, nothing happens: the form is not prepared
	 * and no dialog appears.
	 */
	@Override
	protected void showStartConfirmDialog(final com.codename1.l.r form)  {
	    ParkingSession session = (ParkingSession) form.e("watingSession");
	    ParkingZoneParser waitingData = (ParkingZoneParser) form.e("waitingZone");
	    Boolean extended = (Boolean) form.e("isStart");
	    if (session != null) {
	        prepareForm(form);
	        StringBuffer sb = new StringBuffer();
	        appendLocationLines(sb, getStartFormName(waitingData),
	        		session.getFundsLabel(),
	                waitingData,
	                session.locationText);
	        // The planned stop time line is added only for non-blank text; trim() means a value of
	        // spaces alone is skipped too.
	        boolean timeIsPlanned = session.anticipatedStopTimeText != null
	                && (session.anticipatedStopTimeText.trim().length() > 0);
	        if (timeIsPlanned) {
	            sb.append("\n" + resolve("anticipatedStopTimeLabel") + " "
	                    + StringUtil.selectName(session.startTimeText, session.anticipatedStopTimeText));
	        }
	        // A missing "isStart" value counts as false. True gets the full cost lines from
	        // appendCostLines; false adds only the expected cost, and only when it is non-blank.
	        boolean isStart = extended != null ? extended : false;
	        if (isStart) {
	            appendCostLines(sb, waitingData, session);
	        } else {
	            if (session.expectedCostText != null
	                    && session.expectedCostText.trim().length() > 0) {
	                sb.append("\n" + resolve("expectedCostLabel") + " "
	                        + session.expectedCostText);
	            }
	        }
	        // Copied into final locals because the anonymous PairListener below captures them.
	        final ParkingInfo info = buildSessionInfo(session, waitingData);
	        final ParkingSession parkingSession = session;
	        final boolean startNow = isStart;
	        showConfirm(resolve("pleaseConfirmTitle"), sb.toString(), resolve("infoOkCommand"),
	                resolve("cancel"), null, new PairListener() {
	                    @Override
	                    public void onPairChanged(boolean confirmed, boolean selected) {
	                    	// Both answers run a task; the confirmed flag decides inside the
	                    	// callback whether the session is started or cancelled.
	                    	runTask(createExtendCallback(form, confirmed, parkingSession, info, startNow));
	                    }
	                });
	    }
	}
	
	/**
	 * Builds the task behind the start confirmation. When confirmed, it sends "parking_start" with
	 * the session id under "data". If the returned session canStart, it builds a ParkingRecord,
	 * updates the form badge and title, and calls extendSession with "parking_extend". When not
	 * confirmed, it cancels the session by id. Whatever the outcome, onSuccess and onError both
	 * end in resetForm.
	 */
	private MobileApp.TaskCallback createExtendCallback(final com.codename1.l.r form, final boolean confirmed,
			final ParkingSession parkingSession, final ParkingInfo info, final boolean isStart) {

		return new MobileApp.TaskCallback() {
			@Override
			public void doInBackground(MobileApp.CancellableTask task, Object value) throws Exception {
			    if (confirmed) {
					Hashtable result = getParams();
					result.put("data", parkingSession.sessionID);
					// The response is cast to ParkingSession. If it cannot start, the badge update
					// and extendSession are skipped, and onSuccess still resets the form.
					ParkingSession parkingSession2 = (ParkingSession) requestOperationDefault("parking_start", result);
					if(parkingSession2.canStart()) {
			    		final ParkingRecord record = new ParkingRecord(parkingSession2, info, getApplicationSession(parkingSession2));
			    		// The badge and title changes are posted through runOnFormThread instead
			    		// of being made directly in doInBackground.
			    		runOnFormThread(new Runnable() {

							@Override
							public void run() {

								final SessionBadgeComponent formBadge = (SessionBadgeComponent) form.e("formBadge");
			    				showComponent(formBadge);
			    				hideComponent(formManager.findLabel("formTitelText", form));
			    				refreshFormBadge(form, record);
			    				form.J();
							}
							
			    		});
			    		// The session returned by the server is passed as the session, while the
			    		// extend limit comes from the original waiting session.
			    		extendSession(record, "parking_extend", null, info,
			                    parkingSession2, form, false, isStart,
			                    record.getFormatVersion(),
			                    parkingSession.extendLimit);
					}
			    } else {
			        cancelParkingSession(parkingSession.sessionID);
			    }
			}

			@Override
			public void onSuccess(MobileApp.CancellableTask task, Object value) {
				// Success and error both call resetForm, so the payment callback is rerun
				// whichever way the request ended.
				resetForm();
			}
			
			private void resetForm() {
				runOnFormThread(new Runnable() {
					
					@Override
					public void run() {
						MobileApp.TaskCallback callback = createPaymentCallback(true, false, false, false, 0, false);
				        runTask(callback);
					}
					
				});
			}

			@Override
			public void onError(MobileApp.CancellableTask task, Object value, Exception error) {
				// handleError runs before the reset, so the error is reported first.
				handleError(task, error);
				resetForm();
			}

			@Override
			public void onStart(MobileApp.CancellableTask task, Object value) {
				
			}
			
			
		};
	}
	
	
	/**
	 * Initializes the edit contact form, setting email defaults and the title.
	 * 
	 * @param form the form to initialize
	 */
	@Override
	protected void initEditContactForm(final com.codename1.l.r form) {

        updateTitleBar(form);
        final com.codename1.l.aj emailContact = formManager.findTextField("email", form);
        final com.codename1.l.aj repeatEmailContact = formManager.findTextField("repeatEmailField", form);
        // Defaults go only to email fields that exist, and only on the first call; markFormSetUp
        // stops them being reapplied. The title and hint styles below are set on every call.
        if (isFormNotSetUp(form)) {//Not initialized
            if (emailContact !=
                null) {
                FormDefaults.applyDefaultsAt(formManager, emailContact, 2);
            }
            if (repeatEmailContact !=
                null) {
                FormDefaults.applyDefaultsAt(formManager, repeatEmailContact, 2);
            }
            markFormSetUp(form);//Now initialized
        }
        com.codename1.l.ai formTitle = formManager.findLabel("formTitelLabel", form);
        formTitle.b(resolve("admin.editContactInformation"));
        ee.brivono.framework.mobile.menu.TextFieldHints.setHintUI(emailContact, "TextHintSmaller");
        ee.brivono.framework.mobile.menu.TextFieldHints.setHintUI(repeatEmailContact, "TextHintSmaller");

    }
	
	
	/**
	 * Returns to the administration form.
	 * 
	 * @return <c>true</c> to stop default processing
	 */
	@Override
	protected boolean onAdminBack() {

		showForm2("adminForm");
		return true;
	}
	
	/**
	 * Returns to the history form.
	 */
	@Override
	protected boolean onHistoryBack() {

		return returnToHistoryForm();
	}
	
	/**
	 * Returns to the history form, keeping the scroll position of the history item view form.
	 */
	@Override
	protected boolean returnToHistoryForm() {

		// Copies the scroll value saved by openHistoryItem from the detail form onto the history
		// form. If none was saved, null is copied, and initReportForm then treats it as 0.
		final com.codename1.l.r historyItemViewForm = formManager.getForm("historyItemViewForm");
		Integer scroll = (Integer) historyItemViewForm.e("scrollY");
		formManager.getForm("historyForm").b("scrollY", scroll);
		showForm2("historyForm");
		return true;
	}

	/**
	 * String concatenation turns a null argument into "(null)".
	 */
	public String wrapInParentheses(String data) {
        return "(" + data + ")";
    }
	
	/**
	 * Initializes the receipt form and its title decorations.
	 * @param form the form to initialize
	 */
	@Override
	protected void initReceiptForm(final com.codename1.l.r form) {

		updateTitleBar(form);
    	com.codename1.l.j tipContainer = formManager.findComponent("receiptFooterContainer", form);
    	if(tipContainer != null) {
    		tipContainer.j(tipContainer.aL().d().k());
    	}
    	final com.codename1.l.v ridgetOverlay = formManager.findDecor("titleLeftDecor", form);
		// Each decor gets its image only when that field is set. The right slot is hidden when
		// loadingImage is missing, while the left slot stays visible unless both images are
		// missing.
		if (accessLabel != null) {
			ridgetOverlay.e(accessLabel);
		}

		final com.codename1.l.v positionOverlay = formManager.findDecor("titleRightDecor", form);
		if (loadingImage != null) {
			positionOverlay.e(loadingImage);
		} else {
			hideComponent(positionOverlay);
		}
    	// With neither image, both title slots are hidden and the header container is given a new
    	// com.codename1.l.d.b_2(2).
    	if((accessLabel == null) && (loadingImage == null)) {
    		hideComponent(ridgetOverlay);
    		hideComponent(positionOverlay);
    		final com.codename1.l.k headerContainer = formManager.findContainer("receiptHeaderContainer", form);
	       	if (headerContainer != null) {
	       		headerContainer.a(new com.codename1.l.d.b_2(2));
	       	}
    	}
        form.J();
    }
	
	/**
	 * Initializes the privacy settings form, adding switches and handling toggle actions.
	 * 
	 * @param form the form to initialize
	 */
	@Override
	protected void initPrivacyForm(final com.codename1.l.r form) {

        updateTitleBar(form);
        final com.codename1.l.w privacyList = formManager.findList("optionsList", form);
        // A one-element array so the anonymous list listener can flip the flag it shares with this
        // method.
        final boolean[] canEdit = new boolean[1];
        if (isFormNotSetUp(form)) {//Not initialized
        	//Add "share app usage" switch
        	Boolean result = null;
        	try {
				// Any exception is logged and leaves result null, so the share-usage entry with id
				// 12 is not added; the terms entry with id 13 is always added.
				result = (Boolean) ee.brivono.framework.mobile.ConnectionManager.openConnection("now-ui:canEditLimitEventAndDataUsageLog").invoke(StringUtil.cacheGet("appClassInstance"));
			} catch (Exception e) {
				logError("canEditLimitEventAndDataUsageLogEx", e);
			}
        	if((result != null) && result) {
        		final SessionEntry sW = new SessionEntry(12, resolve("privacy.shareAppUsageInfo"));
				privacyList.c(sW);
        	}
        	final SessionEntry sessionAppCreated = new SessionEntry(13, resolve("admin.readTermsConditions"));
			privacyList.c(sessionAppCreated);
        	getCachedLocation(privacyList, true);
            privacyList.a(new com.codename1.l.b.b_2() {

                @Override
                public void a(final com.codename1.l.b.a_2 ev) {
                	final SessionEntry entry = (SessionEntry)privacyList.H();
                	if (entry != null) {
                		// Ids 12 and 13 match the entries created above; any other id is ignored.
                		switch(entry.getId()) {
                		case 12:
                			try {
                				// The flag is flipped and then sent through
                				// "now-ui:setLimitEventAndDataUsageLog". The entry text changes
                				// only if that call does not throw; otherwise the error is shown.
                				canEdit[0] = !canEdit[0];
                				ee.brivono.framework.mobile.ConnectionManager.openConnection("now-ui:setLimitEventAndDataUsageLog")
                				.invoke(canEdit[0] ? Boolean.TRUE : Boolean.FALSE);
                				updatePrivacyItem(entry, canEdit[0]);
                			} catch (Exception e) {
                				showFormNow(describeThrowable(e), false);
                			}
                			break;
                		case 13:
                			final MobileApp.TaskCallback callback = createFormCallback(form, 14);
                            runTask(callback);
                			break;
                		default:
                			break;
                		}
                	}
                }
            });

            final com.codename1.l.ai formTitle = formManager.findLabel("formTitelLabel", form);
            if (formTitle != null) {
            	formTitle.b(resolve("admin.privacy"));
            }
            markFormSetUp(form);//Now initialized
        }
        final com.codename1.l.e.g selectionModel = privacyList.I();
        // When selectionModel.a() returns 2, the first entry is refreshed from
        // "now-ui:isLimitEventAndDataUsageLog" on every call, not only the first.
        if(selectionModel.a() == 2) {
            try {
				final Object obj = ee.brivono.framework.mobile.ConnectionManager.openConnection("now-ui:isLimitEventAndDataUsageLog").invoke(StringUtil.cacheGet("appClassInstance"));
	            // A null or non-Boolean result throws inside the try, and the error text is then
	            // shown through showFormNow.
	            canEdit[0] = (Boolean) obj;
	            final SessionEntry entry = (SessionEntry) selectionModel.a(0);
	            updatePrivacyItem(entry, canEdit[0]);
			} catch (Exception e) {
				showFormNow(describeThrowable(e), false);
			}
        }
        form.J();
    }
	
	/**
	 * true selects the "not sending" title and subtitle; false selects the "sending" pair.
	 */
	private void updatePrivacyItem(SessionEntry entry, boolean canEdit) {
		entry.setTitle(resolve(canEdit ? "privacy.notSendingPrivacyDataTitle" : "privacy.sendingPrivacyDataTitle"));
		entry.setSubtitleAndFlag(resolve(canEdit ? "privacy.notSendingPrivacyData" : "privacy.sendingPrivacyData"), 
				false);
	}
	
	/**
	 * Initializes the report form with its report type and duration selectors and the history list.
	 * 
	 * @param form the form to initialize
	 */
	@Override
	protected void initReportForm(final com.codename1.l.r form) {

		updateTitleBar(form);
    	final com.codename1.l.w historyTable = formManager.findList("reportList", form);
        if (isFormNotSetUp(form)) {//Not initialized

	        final com.codename1.l.t enterArrow = formManager.loadResource("enterArrow.png");
			final com.codename1.l.t enterArrowPressed = formManager.loadResource("enterArrowPressed.png");
        	final com.codename1.l.d_2 reportTypeLabel = formManager.findButton("reportTypeLabel", form);
			final h_2 reportTypeCombo = formManager.findCombo("reportTypeCombo", form);
			final h_2 durationCombo = formManager.findCombo("durationCombo", form);
			
			// Stays true only when there is no duration combo. In that case the history list gets
			// the model from createHistoryListModel; otherwise it gets an EnterRowView plus a tap
			// listener.
			boolean extracted = true;
			ItemList reportTypes = null;
			if(durationCombo != null) {
				final ItemList durationItems = new ItemList();
				if (reportTypeCombo !=
						null) {
					reportTypes = new ItemList();
					// The summary report (id 1) is offered only when accountState is not limited.
					if (!accountState.isLimited()) {
						reportTypes.addItem(1, resolve("history.summaryReport"));
					}
					
					reportTypes.addItem(2, resolve("history.parkingReport"));
					// The support report (id 4) is left out only when the property equals "2" or
					// "3"; any other value, including null, adds it.
					final String type = MobileApp.getProperty("X-Parking-Submit-Support-Request");
					if ((!"2".equals(type)) && (!"3".equals(type))) {
						reportTypes.addItem(4, resolve("history.supportReport"));
					}
					reportTypes.addItem(5, resolve("history.invoicesReport"));

					reportTypeCombo.a(reportTypes);
					final ItemList reportSelection = reportTypes;
					UiUtils.setActionListener(reportTypeCombo, new com.codename1.l.b.b_2() {

						@Override
						public void a(com.codename1.l.b.a_2 arg0) {
							// A change in either combo reruns createHistoryCallback with the
							// current ids of both lists.
							final MobileApp.TaskCallback callback = createHistoryCallback(reportSelection.getCurrentId(),
									durationItems.getCurrentId(),
									false);
				            runTask(callback);
						}
						
					});
					final com.codename1.l.d_2 reportTypePointer =
							formManager.findButton("reportTypePointer", form);
					final String stateKey = form.bf();
					configureReportRow(reportTypeLabel, reportTypeCombo, reportTypePointer,
							enterArrowPressed, enterArrow, stateKey);
				}

	        	final com.codename1.l.d_2 durationLabel = formManager.findButton("durationLabel", form);
	        	
				durationItems.addItem(1, resolve("history.today"));
				durationItems.addItem(5, resolve("history.thisMonth"));
				durationItems.addItem(6, resolve("history.lastMonth"));
				durationItems.addItem(7, resolve("history.thisYear"));
				durationItems.addItem(-8, resolve("history.lastYear"));

				durationCombo.a(durationItems);
				final ItemList reportTypesF = reportTypes;
				UiUtils.setActionListener(durationCombo, new com.codename1.l.b.b_2() {

					@Override
					public void a(com.codename1.l.b.a_2 arg0) {
						final MobileApp.TaskCallback callback = createHistoryCallback(
								reportTypesF != null ? reportTypesF.getCurrentId() : 2,
								durationItems.getCurrentId(),
								false);
				        runTask(callback);
					}
					
				});
				final com.codename1.l.d_2 durationPointer =
						formManager.findButton("durationPointer", form);
				final String stateKey = form.bf();
				configureReportRow(durationLabel, durationCombo, durationPointer,
						enterArrowPressed, enterArrow, stateKey);
				extracted = false;
			}				

	        if (extracted) {
	        	historyTable.a(createHistoryListModel());
	        } else {
	        	final com.b.a.c.rows.EnterRowView sW = new com.b.a.c.rows.EnterRowView(formManager, ParkingController.this);
	        	historyTable.a(sW);
				final ItemList reportTypes0 = reportTypes;
				historyTable.a(new com.codename1.l.b.b_2() {

	                @Override
	                public void a(final com.codename1.l.b.a_2 ev) {
	                	// The selected position is used to fetch the RowData; a null entry does
	                	// nothing.
	                	final int selectedIndex = historyTable.G();
	                	final RowData entry = (RowData)historyTable.I().a(selectedIndex);
	                	if (entry !=
	                            null) {
	                		// This id is passed as selectionId; openHistoryItem stores the invoice
	                		// id on the detail form only when it is 5.
	                		final int sessionId = reportTypes0 != null ? reportTypes0.getCurrentId() : 2;
	                		openHistoryItem(entry, sessionId, historyTable, sW, selectedIndex, null);
	                    }
	                }
	            });
	        }
            final com.codename1.l.ai formTitle = formManager.findLabel("formTitelLabel", form);
            if (formTitle != null) {
            	formTitle.b(resolve("admin.myHistory"));
            }
            markFormSetUp(form);//Now initialized
        }
        // Runs on every call: a list model that implements StyleListener is restyled with the
        // current selection model.
        final com.codename1.l.e.f model =
        		historyTable.M();
		if (model instanceof StyleListener) {
			final StyleListener cm = (StyleListener) model;
			final com.codename1.l.e.g mode2 = historyTable.I();
			cm.onStyle(mode2);
		}
		onFormShown(form);
		// Restores the scroll value copied back by returnToHistoryForm; a missing value becomes 0.
		Integer pos = (Integer) form.e("scrollY");
		com.codename1.l.k historyContainer = formManager.findContainer("content", form);
		historyContainer.a(0, pos != null ? pos : 0, 10, (((com.codename1.l.j)historyTable.M()).ad() * 2), historyContainer);
		setLabelText(form, null, resolve("admin.myHistory"));
		form.J();
    }
	
	/**
	 * Saves a scroll value on the detail form before showing it; returnToHistoryForm later copies
	 * it back. The value is historyTable.R() plus sW.ad() times the selected index, for example 40
	 * + 60 × 3 = 220.
	 */
	private void openHistoryItem(final RowData entry, int selectionId, final com.codename1.l.w historyTable, final com.b.a.c.rows.EnterRowView sW, int selectedIndex, ee.brivono.framework.mobile.items.FixedItemList combo) {

		final int elementScroll = historyTable.R() + (sW.ad() * selectedIndex);
		final com.codename1.l.r detailForm = formManager.getForm("historyItemViewForm");
		detailForm.b("scrollY", new Integer(elementScroll));
		if (selectionId == 5) {
			detailForm.b("invoiceId", entry.getInvoiceId());
		}
		// combo is passed through to showDetails unchanged; the only caller shown passes null.
		entry.showDetails(formManager, detailForm, combo);
		showForm2("historyItemViewForm");
	}
	
	/**
	 * Used by initReportForm only when the form has no duration combo.
	 */
	protected com.codename1.l.e.f createHistoryListModel() {
		return new com.b.a.c.rows.SessionRowContainer(formManager, this);
	}
	
	/**
	 * Returns to the administration form.
	 * 
	 * @return <c>true</c> to intercept the default behavior
	 */
	@Override
	protected boolean onAdminCommandOne() {
		return returnToAdminForm2();
	}
	
	/**
	 * Returns to the administration form.
	 * 
	 * @return <c>true</c> to intercept the default behavior
	 */
	@Override
	protected boolean onAdminCommandTwo() {
		return returnToAdminForm2();
	}
	
	/**
	 * Returns to the administration form.
	 * 
	 * @return <c>true</c> to intercept the default behavior
	 */
	@Override
	protected boolean onAdminCommandThree() {

		return returnToAdminForm2();
	}

	/**
	 * Shared by the four admin command hooks, so each of them shows "adminForm" and stops default
	 * processing.
	 */
	private boolean returnToAdminForm2() {
		showForm2("adminForm");
		return true;
	}
	
	/**
	 * Returns to the administration form.
	 * 
	 * @return <c>true</c> to intercept the default behavior
	 */
	@Override
	protected boolean onAdminCommandFour() {

		return returnToAdminForm2();
	}
	
	/**
	 * Initializes the stop parking session form and shows the buttons allowed for the active session.
	 * 
	 * @param form the stop form
	 */
	@Override
	protected void initStopForm(final com.codename1.l.r form) {

		updateTitleBar(form);
		if (isFormNotSetUp(form)) {//Not initialized
			// On the first call only, the sightseeing button's content is copied into a new
			// SightseeingButton.
			final com.codename1.l.d_2 sightseeingButton = formManager.findButton("sightseeingButton", form);
			if (sightseeingButton != null) {
				ComponentCopier.copyContainer(sightseeingButton, new SightseeingButton(), form);
			}
			markFormSetUp(form);//Now initialized
		}
		if (cachedSubscription != null) {
			cachedSubscription.showPlainButton();
		}
		final ParkingSession parkingSession = activeSession.getSession();
		formManager.findLabel("stopText", form).b(parkingSession.info);
    	hideComponent(formManager.findLabel("stopText", form));
    	boolean stopEnabled;
    	boolean extendEnabled;
    	boolean cancelEnabled;
    	final boolean isRenewal;
    	// Renewal branch, reached after onStopFormConfirm: the duration combo is refilled from
    	// bookingData and the extension fee is shown. Extend and cancel are enabled and stop is
    	// disabled. Here openSessionForm runs when the subscription details are shown, the
    	// opposite of the other branch.
    	if ((currentPage == bookingData) && (retryCount == 201)) {
    		final h_2 durationCombo = formManager.findCombo("durationCombo", form);
			durationCombo.a(new com.codename1.l.e.d(bookingData.durations.toArray()));
			durationCombo.aQ();
			if ((cachedSubscription != null) && (!cachedSubscription.isDetailsHidden())) {//It is shown
				openSessionForm(activeSession, null);
			}
    		final com.codename1.l.v feeExtendLabel = formManager.findDecor("extendFeeValue", form);
    		feeExtendLabel.b(bookingData.feeExtendText);
			updateStopButtons(form, true, activeSession);
			stopEnabled = false;
    		extendEnabled = true;
    		cancelEnabled = true;
    		isRenewal = true;
    	} else {
    		// If fetchRatingUrl() is not 1 and there is no payable active session, extend and stop
    		// stay off. Otherwise each is enabled by the account check, and enforcement sessions
    		// use the EVC labels.
    		if ((parkingSession.fetchRatingUrl() != 1) && ((activeSession == null) || !activeSession.isPayable())) {
    			updateStopButtons(form, false, activeSession);
    			stopEnabled = false;
    			extendEnabled = false;
    		} else {
    			if (parkingSession.isExtendAllowed(account)) {
    				final String extend = resolve(parkingSession.isEnforcement() ? "stopExtendCommandEVC" : "stopExtendCommand");
    				formManager.findButton("extendButton", form).b(extend);
    				extendEnabled = true;
    			} else {
    				extendEnabled = false;
    			}
    			if (parkingSession.isStopAllowed(account)) {
    				final String park = resolve(parkingSession.isEnforcement() ? "stopParkCommandEVC" : "stopParkCommand");
    				formManager.findButton("stopParkButton", form).b(park);
    				stopEnabled = true;
    			} else {
    				stopEnabled = false;
    			}
    			updateStopButtons(form, false, activeSession);
    			if ((cachedSubscription != null) && (cachedSubscription.isDetailsHidden())) {//It is hidden
    				openSessionForm(activeSession, null);
    			}
    		}
    		cancelEnabled = false;
    		isRenewal = false;
    	}
    	// Half-width buttons are used when extend is enabled together with stop or cancel; every
    	// other mix uses one line. For example, extend plus stop gives the half-width layout, and
    	// extend alone gives the one-line layout.
    	if (extendEnabled && (stopEnabled || cancelEnabled)) {//Show half buttons
        	hideComponent(formManager.findContainer("oneLineButtonsContainer", form));
    		showComponent(formManager.findContainer("halfButtonsContainer", form));
    		if (extendEnabled) {
    			showComponent(formManager.findButton("extendButton", form));
    		} else {
    			hideComponent(formManager.findButton("extendButton", form));
    		}
        	if (cancelEnabled) {
        		showComponent(formManager.findButton("cancelButton", form));
        	} else {
        		hideComponent(formManager.findButton("cancelButton", form));
        	}
        	if (stopEnabled) {
        		showComponent(formManager.findButton("stopParkButton", form));
        	} else {
        		hideComponent(formManager.findButton("stopParkButton", form));
        	}
    	} else {//Show one line of buttons
	    	final com.codename1.l.k oneContainer = formManager.findContainer("oneLineButtonsContainer", form);
	    	final com.codename1.l.d_2 extendButton = formManager.findButton("extendButton2", form);
	    	oneContainer.j(extendButton.W() + extendButton.aL().j(2));
	    	showComponent(oneContainer);
	    	hideComponent(formManager.findContainer("halfButtonsContainer", form));
	    	if (extendEnabled) {
	    		showComponent(extendButton);
	    	} else {
	    		hideComponent(extendButton);
	    	}
	    	if (stopEnabled) {
	    		showComponent(formManager.findButton("stopParkButton2", form));
	    	} else {
	    		hideComponent(formManager.findButton("stopParkButton2", form));
	    	}
    	}
    	final com.codename1.l.k pivotContainer = formManager.findContainer("validatedPriceContainer", form);
    	// The validated price container is shown only outside the renewal branch and when the
    	// active session is cost free.
    	if (!isRenewal && activeSession.isCostFree()) {
    		showComponent(pivotContainer);
    	} else {
    		hideComponent(pivotContainer);
    	}
		final boolean me = isAlternateStyle();
		if (me) {
			formManager.findButton("cancelButton", form).a_("halfRedButton");
		}

		// Runs on every call, not only the first.
		updateCountdown(true, false);
		form.J();
	}
	
	/**
	 * Shows the stop parking session form again.
	 * 
	 * @return true to intercept the default behavior
	 */
	@Override
	protected boolean onStopFormBack() {
		// Any code other than 201 keeps the next initStopForm out of the renewal branch.
		retryCount = 204;
		showForm2("stopForm");
		return true;
	}
	
	/**
	 * Confirms extending the active parking session asynchronously.
	 * 
	 * @return true to intercept the default behavior
	 */
	@Override
	protected boolean onStopFormConfirm() {
		// 201 is set before anything else, so the next build of the stop form shows the renewal
		// layout. With "stopContentFields2" present, the chosen duration is extended against
		// bookingData; otherwise a verify callback runs with null arguments.
		retryCount = 201;
		final com.codename1.l.r sf = formManager.getForm("stopForm");
		if(hasComponent(formManager.findContainer("stopContentFields2", sf))) {
			final h_2 durationCombobox = formManager.findCombo("durationCombo", sf);
			final ComboItem duration = (ComboItem) durationCombobox.H();
			final ParkingZoneParser zone = bookingData;
			final ParkingRecord record = activeSession;
	    	// If the config logic reports the zone as not available, the user first confirms a
	    	// text with the duration and the fee. Otherwise the extension task runs at once, with
	    	// the boolean argument set to true.
	    	if(!getAppConfigLogic2().isAvailable(zone)) {//Show confirmation dialog
	    		final StringBuffer sb = new StringBuffer();
	    		sb.append(StringUtil.replaceAll(resolve("sessionExtendConfirmText"), "%s", duration.toString())).append("\n\n");
	    		sb.append(resolve("extensionFee")).append(" ").append(zone.feeExtendText);
	    		final Runnable extendRunnable = new Runnable() {

					@Override
					public void run() {
						// The deferred path looks up the stop form again when it runs and passes
						// false, where the direct path passes true.
						final MobileApp.TaskCallback callback = ParkingController.this.createSessionCallback(
								ParkingController.this.formManager.getForm("stopForm"),
								duration,
								record,
								zone,
								false,
								null);
						runTask(callback);
					}
	    		};
	    		showConfirmRun(resolve("pleaseConfirmTitle"), sb.toString(), resolve("confirmButton"), resolve("cancel"), extendRunnable);
	    	} else {
		        final MobileApp.TaskCallback callback = createSessionCallback(formManager.getForm("stopForm"), duration, record, zone, true, null);
		        runTask(callback);
	    	}
		} else {
			final MobileApp.TaskCallback callback0 = createVerifyCallback((Hashtable)null, (String)null);
			runTask(callback0);
		}
		return true;
	}
	
	/**
	 * Builds the extension confirmation text, then runs the extend task on yes or the cancel
	 * handler for the record on no. The actual added time is the difference in durationSeconds
	 * divided by 60. For example, 5400 − 3600 gives 30 minutes.
	 */
	private void showExtendConfirm(final com.codename1.l.r form, final ParkingInfo info, final String feeText, 
    		final String extendKey, final int ixtend, final ParkingRecord record, final ComboItem combo,
    		final ParkingSession session) {
    	final StringBuffer sb = new StringBuffer();
    	if (record != null) {
	    	final int stopMinutes = (session.durationSeconds - record.getSession().durationSeconds) / 60;
	    	if ((session.durationSeconds > 0) && (record.getSession().durationSeconds > 0) && (stopMinutes > 0) &&
	    			(combo != null) && combo.getKey().length() > 0) {
				try {
	    			final int extendMinutes = Integer.parseInt(combo.getKey());
			    	// The combo key is read as the requested minutes. A key of "60" against 30
			    	// actual minutes differs by 30, so the other-duration wording is used; "31"
			    	// differs by 1, so the standard wording is kept.
			    	if (Math.abs(extendMinutes - stopMinutes) > 1) {//Prompt differently
			    		final String actualDuration = formatDuration(stopMinutes * 60, true);
			    		sb.append(StringUtil.replaceAll(
			    				StringUtil.replaceAll(resolve("sessionExtendConfirmTextOtherDuration"), 
			    						"%requestedDuration", combo.toString()),
			    				"%actualDuration", actualDuration));
			    	}
				} catch (Exception ex) {
					// A key that is not a number is logged, and the standard wording is used
					// instead.
					logError("sel extended len duration parse error", ex);
				}
			}
    	}
    	if (sb.length() == 0) {
	    	sb.append(StringUtil.replaceAll(resolve("sessionExtendConfirmText"), "%s", combo.toString()));
    	}
    	sb.append("\n\n");
    	final String stopTime3 = session.anticipatedStopTimeText;
		// Unlike the start dialog, this checks the stop time only for null, so blank text still
		// adds the line.
		if (stopTime3 != null) {
			sb.append(resolve("anticipatedStopTimeLabel"));
			sb.append(" ");
			sb.append(StringUtil.selectName(session.startTimeText, stopTime3));
			sb.append("\n");
		}
		sb.append(resolve("extensionFee"));
		sb.append(" ");
		sb.append(feeText);
		sb.append("\n");
		sb.append(resolve("expectedCostLabel"));
		sb.append(" ");
    	// A non-zero expectedCost shows expectedCostDisplay; zero falls back to expectedCostText.
    	if (session.expectedCost != 0) {
			final String expectedCost = session.expectedCostDisplay;
			sb.append(expectedCost);
    	} else {
    		final String stopCost3 = session.expectedCostText;
    		sb.append(stopCost3);
    	}
		showConfirm(resolve("pleaseConfirmTitle"), sb.toString(), resolve("confirmButton"), 
				resolve("cancel"), null, new PairListener() {
		
			@Override
			public void onPairChanged(boolean selection, boolean arg1) {
				if (selection) {
			    	final MobileApp.TaskCallback callback = createExtendedCallback(form, record, combo, info, extendKey, ixtend,
			    			false, feeText, session, null);
		            runTask(callback);
				} else {
					final MobileApp.TaskCallback callback = createSessionCancelHandler(record, null);
				    runTask(callback);
				}
			}
			
		});
    }
	
	/**
	 * Asks for confirmation before stopping the active parking session.
	 * 
	 * @return true to intercept the default behavior
	 */
	@Override
	protected boolean onStopCommand() {
		final String stop3;
		// Enforcement sessions get the charging wording; the confirm and cancel handling is the
		// same for both.
		if (activeSession.getSession().isEnforcement()) {
			stop3 = resolve("chargingStopConfirmMessage");
		} else {
			stop3 = resolve("parkingStopConfirmMessage");
		}
		showConfirm(resolve("pleaseConfirmTitle"), stop3, resolve("confirmButton"),
				resolve("cancel"), null, new PairListener() {
		
			@Override
			public void onPairChanged(boolean selection, boolean arg1) {
				final com.codename1.l.r stopForm = formManager.getForm("stopForm");
				if (selection) {
					stopParking(stopForm, false);
				} else {
	    			// A declined stop refreshes the stop form's state instead of leaving the
	    			// dialog's result unused.
	    			updateStopState(stopForm);
				}
			}
		});
		return true;
	}
	
	/**
	 * Stops parking for the current session.
	 * 
	 * @param form the stop form
	 */
	protected void stopParking(final com.codename1.l.r form, final boolean onStart) {
		// Sets code 202 before the navigate task starts, so initStopForm does not take the renewal
		// branch.
		retryCount = 202;
        final MobileApp.TaskCallback callback = createNavigateCallback(activeSession, form, onStart);
        runTask(callback);
	}
	
	/**
	 * Initializes the info form and sets its text.
	 */
	@Override
	protected void initInfoForm(final com.codename1.l.r infoForm) {

		showForm(infoForm);
		final com.codename1.l.ai text = formManager.findLabel("infoText", infoForm);
		text.b(resolve("infoText"));
		infoForm.J();
	}
	
	/**
	 * Opens the terms and conditions URL.
	 * 
	 */
	@Override
	protected boolean openTermsUrl() {

		// Opens whatever the "X-Parking-TC-URL" property holds and always returns true.
		openForm(MobileApp.getProperty("X-Parking-TC-URL"), null);
		return true;
	}
	

}
