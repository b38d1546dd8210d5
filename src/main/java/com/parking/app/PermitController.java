/*
 * Runs the parking app's permit screens: finding the city and its permit types on the verify form,
 * buying a permit with rate, period, car and photo attachments on the purchase form, viewing a
 * permit and changing its car, joining a waiting list, and listing active permits. Network calls
 * run in TaskCallback objects passed to controller.runTask, with doInBackground filling fields
 * that onSuccess later puts on screen through runOnFormThread. Forms share state through named
 * keys such as "permitSearch", "finishedDetectingLocation", "permitData" and "attachmentRowN". The
 * purchase form's state can be packed into a SyncRecord before the camera opens and rebuilt from
 * it afterwards.
 */
package com.parking.app;

import com.codename1.l.ai;
import com.codename1.l.aj;
import com.codename1.l.d.c;
import com.codename1.l.d_2;
import com.codename1.l.e.d;
import com.codename1.l.h_2;
import com.codename1.l.n;
import com.codename1.l.r;
import com.codename1.l.w;
import com.codename1.l.b.a_2;
import com.codename1.l.b.b_2;
import com.b.permit.response.InfoResponse;
import com.b.permit.response.LocationList;
import com.b.permit.response.LocationNameElement;
import com.b.permit.response.LocationRef;
import com.b.permit.response.ParamSpec;
import com.b.permit.response.PermitContainer;
import com.b.permit.response.PermitEntry;
import com.b.permit.response.PermitInfo;
import com.b.permit.response.PermitList;
import com.b.permit.response.PermitRecord;
import com.b.permit.response.PermitsResponse;
import com.b.permit.response.RateRecord;
import com.b.a.ticket.NamedList;
import com.b.a.ticket.SyncRecord;
import com.b.a.ticket.TextFlag;
import com.b.a.ticket.TicketView;
import com.app.payment.SessionBadgeComponent;
import com.b.a.c.photo.PhotoPicker;
import com.b.a.c.photo.PhotoResult;
import com.parking.app.ui.AttachmentField;
import com.parking.app.ui.SessionListRenderer;
import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.GpsLocation;
import ee.brivono.framework.mobile.Marker;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.MobileApp.CancellableTask;
import ee.brivono.framework.mobile.MobileApp.TaskCallback;
import ee.brivono.framework.mobile.SerialPair;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.menu.ComboboxOpener;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.model.Account2;
import ee.brivono.framework.mobile.model.BookingResult;
import ee.brivono.framework.mobile.model.ServiceException;
import ee.brivono.framework.mobile.net.DatedValue;
import ee.brivono.framework.mobile.net.MonthYear;
import ee.brivono.framework.mobile.net.TextRequest;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Holds no screen state of its own apart from openCounter; everything else lives on the forms
 * under named keys or in the shared controller.
 */
public class PermitController {

	/**
	 * Supplies translations, forms, task running, server requests and error handling to every
	 * method here.
	 */
	private ParkingController controller;
	/**
	 * Generation number for the permit form's car check polling: scheduleCarCheck and onFormLeave
	 * raise it, and a polling task whose captured number no longer matches stops at its next run.
	 */
	private int openCounter;

	public PermitController(ParkingController controller) {
		this.controller = controller;
	}

	/**
	 * Starts detection only when the form has neither a search result nor the finished marker, so
	 * a screen that already shows a city is left as it is.
	 */
	public void detectCityIfNeeded(final r form) {
		if (form.e("permitSearch") == null && form.e("finishedDetectingLocation") == null) {
			final PermitController that = this;
			n.d().a(new Runnable() {
				public void run() {
					// Without GPS support, detection is reported as failed at once through
					// startDetection.
					if (!controller.isGpsSupported()) {
						that.startDetection();
					} else {
						// Clears the finished marker and stored search first, so that
						// findVerifyForm accepts the form again when the result arrives.
						resetCityDetection(form);
						GpsLocation gps = null;
						LocationList cached = controller.getCachedDetermination(gps);
						// A cached location list skips the location lookup and goes straight to
						// verifying the city; otherwise the controller's navigate task runs, and
						// its result is expected to come back through onLocationResult.
						if (cached != null) {
							controller.runTask(that.createDetectionCallback(gps, cached));
						} else {
							controller.runTask(controller.createNavigateCallback(true, 4));
						}
					}
				}
			});
		}
	}

	/**
	 * Shows the detection failure text, but only if the verify form is current and detection has
	 * not finished yet.
	 */
	public void startDetection() {
		controller.runOnFormThread(new Runnable() {
			public void run() {
				r form = findVerifyForm();
				if (form != null) {
					showCityDetectionFailed(form);
				}
			}
		});
	}

	/**
	 * Late location results are dropped once the user has left the verify form, once detection has
	 * finished, or once a search is stored; a null location counts as a failed detection.
	 */
	public void onLocationResult(r form, GpsLocation gps) {
		if (findVerifyForm() != null) {
			if (form.e("permitSearch") == null) {
				if (gps == null) {
					showCityDetectionFailed(form);
				} else {
					controller.runTask(createDetectionCallback(gps, null));
				}
			}
		}
	}

	/**
	 * Removes the detection status, the manual entry button and the info text, so that the manual
	 * city combo is the only way to choose a city.
	 */
	private void hideCityDetectionControls(r form) {
		MobileApp tm = controller.getTranslationManager();
		if (tm != null) {
			controller.hideComponent(tm.findContainer("cityDetectionContainer", form));
			controller.hideComponent(tm.findButton("enterManuallyButton", form));
			controller.hideComponent(tm.findTextArea("infoText", form));
		}
	}

	/**
	 * Builds the manual city choice list from the app config and shows it; if the config lists no
	 * city, only a message saying permits are not sold in the app appears.
	 */
	public void startLocationDetection() {
		final PermitController that = this;
		controller.runTask(new TaskCallback() {
			private d cityList;
			private boolean hasMultiple;

			@Override
			public void onStart(CancellableTask task, Object param) {
				MobileApp tm = controller.getTranslationManager();
				if (tm != null) {
					r form = tm.getForm("permitVerifyForm");
					hideCityDetectionControls(form);
					// The verify form is marked finished before the list arrives, so any late GPS
					// result is ignored by findVerifyForm.
					that.resetPermitTypeSection(form);
					form.J();
					form.b("finishedDetectingLocation", Boolean.TRUE);
					controller.showForm(tm.getCurrentForm());
				}
			}

			@Override
			public void doInBackground(CancellableTask task, Object param) throws Exception {
				MapStore config = controller.getAppConfig();
				Vector choices = new Vector();
				boolean found = true;
				int idx = 0;
				// Reads numbered pairs "permitLocationN_name" and "permitLocationN_ref" from N = 0
				// and stops at the first pair with a missing or blank half. For example, with
				// pairs 0 and 1 filled and pair 2 absent, two choices are built, and any later
				// pair such as 5 is never read.
				while (found) {
					String name = (String) (config.get("permitLocation" + idx + "_name"));
					String value = (String) (config.get("permitLocation" + idx + "_ref"));
					if ((name == null) || (value == null)) {
						found = false;
					} else {
						name = name.trim();
						value = value.trim();
						if ((name.length() > 0) && (value.length() > 0)) {
							choices.addElement(new SerialPair(name, value));
						} else {
							found = false;
						}
					}
					idx++;
				}
				cityList = that.buildLocationChoices(choices);
				// The model always starts with the select hint, so a count above 1 means the
				// config gave at least one city.
				hasMultiple = (cityList.a() > 1);
			}

			@Override
			public void onSuccess(CancellableTask task, Object result) {
				controller.stopLoading();
				controller.runOnFormThread(new Runnable() {
					public void run() {
						if (!hasMultiple) {
							controller.showInfoMessage(controller.resolve("permitsAreNotSoldInApp"), true);
						} else {
							MobileApp tm = controller.getTranslationManager();
							if (tm != null) {
								r form = tm.getForm("permitVerifyForm");
								h_2 combo = tm.findComboBox("manualLocationSelectionCombo", form);
								combo.a(cityList);
								controller.showComponent(tm.findContainer("manualCityEntryContainer", form));
								form.J();
								// Opens the combo at once so the user can pick a city without
								// another tap.
								ComboboxOpener.open(combo);
							}
						}
					}
				});
			}

			@Override
			public void onError(CancellableTask task, Object param, Exception ex) {
				controller.stopLoading();
				controller.handleError(task, ex);
			}
		});
	}

	/**
	 * Puts the translated select hint at index 0, followed by each SerialPair in order; the hint
	 * sits ahead of every real choice in each combo model built here.
	 */
	private d buildLocationChoices(Vector choices) {
		d model = new d();
		model.a(controller.resolve("hintComboSelect"));
		for (int i = 0; i < choices.size(); i++) {
			model.a((SerialPair) choices.elementAt(i));
		}
		return model;
	}

	/**
	 * Runs a permit search for a city chosen by hand; cityName is only shown on screen and ref is
	 * sent to the server.
	 */
	private TaskCallback createPermitSearchCallback(final String cityName,
			final String ref) {
		final PermitController that = this;
		return new TaskCallback() {
			private PermitsResponse search;

			@Override
			public void onStart(CancellableTask task, Object param) {
				MobileApp tm = controller.getTranslationManager();
				if (tm != null) {
					controller.showForm(tm.getCurrentForm());
				}
			}

			@Override
			public void doInBackground(CancellableTask task, Object param) throws Exception {
				search = that.fetchPermitSearch(ref);
			}

			@Override
			public void onSuccess(CancellableTask task, Object result) {
				controller.stopLoading();
				controller.runOnFormThread(new Runnable() {
					public void run() {
						MobileApp tm = controller.getTranslationManager();
						if (tm != null) {
							r form = tm.getForm("permitVerifyForm");
							// A null search means the city has no permits, and showSearchResults
							// then shows the no-permits text with the city name.
							that.showSearchResults(form, search, cityName);
						}
					}
				});
			}

			@Override
			public void onError(CancellableTask task, Object param,
					Exception ex) {
				controller.stopLoading();
				controller.handleError(task, ex);
			}
		};
	}

	/**
	 * Turns a location into a city name and permit list: the first LocationRef is checked with
	 * "location_verify", and its ref is used for "permit_search". When the list is empty, search
	 * and cityText both stay null and the form shows that detection failed.
	 */
	private TaskCallback createDetectionCallback(final GpsLocation gps, final LocationList cached) {
		final PermitController that = this;
		return new TaskCallback() {
			private PermitsResponse search;
			private String cityText;

			@Override
			public void doInBackground(CancellableTask task, Object param) throws Exception {
				// Cleared at the start of each run so that values from an earlier run of this
				// callback are not reused.
				search = null;
				cityText = null;
				LocationList list;
				if (cached != null) {
					list = cached;
				} else {
					list = controller.determineLocation(gps);
				}
				if (list.locations.size() > 0) {
					LocationRef ref = (LocationRef) list.locations.elementAt(0);
					Hashtable params = controller.getParams();
					params.put("data", ref.ref);
					LocationNameElement resp = (LocationNameElement) controller.requestOperationDefault("location_verify", params);
					// The shown city text joins the location and its parent with a comma, in the
					// form "locationName, parentName".
					cityText = (resp.locationName + ", " + resp.parentName);
					search = that.fetchPermitSearch(ref.ref);
				}
			}

			@Override
			public void onSuccess(CancellableTask task, Object result) {
				controller.runOnFormThread(new Runnable() {
					public void run() {
						applyDetectedCity(search, cityText);
					}
				});
			}

			@Override
			public void onError(CancellableTask task, Object param, Exception ex) {
				// A failure is logged and then handled as "city not found" instead of being shown
				// as an error dialog.
				controller.logError("getCityPermitsDetectionTaskError", ex);
				controller.runOnFormThread(new Runnable() {
					public void run() {
						applyDetectedCity(null, null);
					}
				});
			}

			@Override
			public void onStart(CancellableTask task, Object param) {
			}
		};
	}

	/**
	 * Applies a detection result only if the verify form is still current, unfinished and without
	 * a search, so that a manual choice made meanwhile is kept.
	 */
	private void applyDetectedCity(PermitsResponse search, String cityText) {
		r form = findVerifyForm();
		if (form != null) {
			if (form.e("permitSearch") == null) {
				showSearchResults(form, search, cityText);
			}
		}
	}

	/**
	 * Groups permit entries by groupName in a Hashtable, keeping each group's first appearance
	 * order in the combo model; entries with a null groupName are left out. The group key "_none_"
	 * is shown under the translated "other" name but still stored under "_none_".
	 */
	private void populatePermitSelectors(h_2 groupCombo, h_2 typeCombo, PermitsResponse search,
			r form) {
		Hashtable groupMap = new Hashtable();
		d groupModel = new d();
		groupModel.a(controller.resolve("hintComboSelect"));
		for (int i = 0; i < search.items.size(); i++) {
			PermitEntry entry = (PermitEntry) search.items.elementAt(i);
			if (entry.groupName != null) {
				NamedList group = (NamedList) groupMap.get(entry.groupName);
				if (group == null) {
					String groupName = "_none_".equals(entry.groupName) ? controller
							.resolve("permitOtherGroupName") : entry.groupName;
					group = new NamedList(groupName, new Vector());
					groupMap.put(entry.groupName, group);
					groupModel.a(group);
				}
				group.getItems().addElement(entry);
			}

		}
		// A count of 2 means the hint plus exactly one group; index 1, that group's position, is
		// passed to the model and the group rows are hidden because there is nothing to choose.
		if (groupModel.a() == 2) {
			groupModel.c(1);
			setGroupRowsVisible(form, false);
		} else {
			setGroupRowsVisible(form, true);
		}
		groupCombo.a(groupModel);
		// The type combo is rebuilt right away so that it matches the group state set just above.
		populateTypeCombo(groupCombo, typeCombo, form);
	}

	/**
	 * Fills the type combo from whatever the group combo yields when that value is a NamedList;
	 * otherwise only the hint is left and the type row is hidden.
	 */
	private void populateTypeCombo(h_2 groupCombo, h_2 typeCombo,
			r form) {
		d typeModel = new d();
		typeModel.a(controller.resolve("hintComboSelect"));
		// Read before the new model is set, so a type that was already chosen can be restored
		// after the rebuild.
		Object previousSelection = typeCombo.H();
		Object group = groupCombo.H();
		boolean groupSelected = ((group != null) && (group instanceof NamedList));
		if (groupSelected) {
			Vector items = ((NamedList) group).getItems();
			for (int i = 0; i < items.size(); i++) {
				PermitEntry entry = (PermitEntry) items.elementAt(i);
				typeModel.a(entry);
				// The match is by reference, so it only holds when the same PermitEntry object is
				// still in the group; the index given is that entry's position in the new model.
				if (previousSelection != null && previousSelection == entry) {
					typeModel.c(typeModel.a() - 1);
				}
			}
		}
		typeCombo.a(typeModel);
		MobileApp tm = controller.getTranslationManager();
		if (tm != null) {
			if (groupSelected) {
				controller.showComponent(tm.findLabel("permitTypeLabel", form));
				controller.showComponent(tm.findComboBox("permitTypeCombo", form));
			} else {
				controller.hideComponent(tm.findLabel("permitTypeLabel", form));
				controller.hideComponent(tm.findComboBox("permitTypeCombo", form));
			}
		}
		// Refreshes the button containers to match the new type value.
		selectedPermitType(form);
	}

	private void setGroupRowsVisible(r form,
			boolean isVisible) {
		MobileApp tm = controller.getTranslationManager();
		if (tm != null) {
			if (isVisible) {
				controller.showComponent(tm.findLabel("permitGroupLabel", form));
				controller.showComponent(tm.findComboBox("permitGroupCombo", form));
			} else {
				controller.hideComponent(tm.findLabel("permitGroupLabel", form));
				controller.hideComponent(tm.findComboBox("permitGroupCombo", form));
			}
		}
	}

	/**
	 * Chooses among three outcomes: no city text shows the detection failure, a city without a
	 * search shows the no-permits text, and both present store the search and fill the selectors.
	 */
	private void showSearchResults(r form,
			PermitsResponse search, String cityText) {
		MobileApp tm = controller.getTranslationManager();
		if (tm != null) {
			if (search == null || (cityText == null)) {
				if (cityText == null) {
					showCityDetectionFailed(form);
				} else {
					showCityWithoutPermits(form, cityText);
				}
			} else {
				// Setting the finished marker here makes findVerifyForm return null from now on,
				// which blocks later detection results from replacing this one.
				form.b("finishedDetectingLocation", Boolean.TRUE);
				form.b("permitSearch", search);
				setDetectedCity(form, cityText, null);
				populatePermitSelectors(tm.findComboBox("permitGroupCombo", form), tm.findComboBox(
						"permitTypeCombo", form), search, form);
				selectedPermitType(form);
				form.J();
			}
		}
	}

	/**
	 * Returns the verify form only while it is current and detection has not finished; every async
	 * detection path checks this before touching the screen.
	 */
	private r findVerifyForm() {
		r form = controller.getFormIfCurrent("permitVerifyForm");
		if (form != null) {
			if (form.e("finishedDetectingLocation") == null) {
				return form;
			}
		}
		return null;
	}

	private void showCityWithoutPermits(r form, String cityText) {
		MobileApp tm = controller.getTranslationManager();
		if (tm != null) {
			form.b("finishedDetectingLocation", Boolean.TRUE);
			String info = controller.resolve("permitDetectedCityHasNoPermits");
			// Replaces each "%s" in the translated text with the city name.
			info = StringUtil.replaceAll(info, "%s", cityText);
			setDetectedCity(form, cityText, info);
		}
	}

	/**
	 * Writes the city or status text into detectedCityValue; a null info hides the info text and a
	 * non-null one shows it.
	 */
	private void setDetectedCity(r form,
			String currentCity, String info) {
		MobileApp tm = controller.getTranslationManager();
		if (tm != null) {
			ai value = tm.findTextArea("detectedCityValue", form);
			value.b(currentCity);
			ai infoText = tm.findTextArea("infoText", form);
			if (info != null) {
				infoText.b(info);
				controller.showComponent(infoText);
			} else {
				controller.hideComponent(infoText);
			}
			form.J();
		}
	}

	/**
	 * Sends ref as "data" to "permit_search" and returns null when the reply has no items, so
	 * callers only need to check for null.
	 */
	private PermitsResponse fetchPermitSearch(String ref)
			throws Exception {
		Hashtable params = controller.getParams();
		params.put("data", ref);
		PermitsResponse response = (PermitsResponse) controller.requestOperationDefault("permit_search", params);
		if (response.items == null || response.items.isEmpty()) {
			response = null;
		}
		return response;
	}

	/**
	 * The failure text takes the place of the city name, and the permit type area is reset to show
	 * the cancel button only.
	 */
	private void showCityDetectionFailed(r form) {
		MobileApp tm = controller.getTranslationManager();
		if (tm != null) {
			String reason = controller.resolve("permitsCityDetectionFailed");
			setDetectedCity(form, reason, null);
			form.b("finishedDetectingLocation", Boolean.TRUE);
			resetPermitTypeSection(form);
		}
	}

	/**
	 * Puts the verify form back to "detecting": both keys are cleared so that detection results
	 * are accepted again, the manual entry button is shown, and the manual combo and info text are
	 * hidden.
	 */
	public void resetCityDetection(r form) {
		MobileApp tm = controller.getTranslationManager();
		if (tm != null) {
			form.b("finishedDetectingLocation", (Object) null);
			form.b("permitSearch", (Object) null);
			String status = controller.resolve("permitsDetectingCityStatus");
			setDetectedCity(form, status, null);
			controller.showComponent(tm.findContainer("cityDetectionContainer", form));
			controller.showComponent(tm.findButton("enterManuallyButton", form));
			controller.hideComponent(tm.findContainer("manualCityEntryContainer", form));
			controller.hideComponent(tm.findTextArea("infoText", form));
			resetPermitTypeSection(form);
		}
	}

	/**
	 * Hides the type and group rows and shows the single cancel container instead of the two
	 * buttons.
	 */
	private void resetPermitTypeSection(r form) {
		MobileApp tm = controller.getTranslationManager();
		if (tm != null) {
			h_2 combo = tm.findComboBox("permitTypeCombo", form);
			controller.hideComponent(combo);
			controller.hideComponent(tm.findLabel("permitTypeLabel", form));
			setGroupRowsVisible(form, false);
			controller.showComponent(tm.findComponent("largeCancelContainer", (com.codename1.l.k) form));
			controller.hideComponent(tm.findComponent("twoButtonsContainer", (com.codename1.l.k) form));
		}
	}

	/**
	 * Starts permit verification only when the type combo yields a PermitEntry; the city text now
	 * on screen is passed along for the purchase form title.
	 */
	public void confirmPermitType() {
		MobileApp tm = controller.getTranslationManager();
		if (tm != null) {
			r form = tm.getForm("permitVerifyForm");
			PermitsResponse search = (PermitsResponse) form.e("permitSearch");
			h_2 combo = tm.findComboBox("permitTypeCombo", form);
			ai cityText = tm.findTextArea("detectedCityValue", form);
			Object sel = combo.H();
			if (sel instanceof PermitEntry) {
				PermitEntry entry = (PermitEntry) sel;
				controller.runTask(createPermitVerifyCallback(entry, search, cityText.v()));
			}
		}
	}

	/**
	 * Asks "permit_verify" for the rates of the chosen permit code and opens the purchase form
	 * when at least one usable rate is left.
	 */
	private TaskCallback createPermitVerifyCallback(final PermitEntry entry, final PermitsResponse search, final String cityName) {
		final PermitController that = this;
		return new TaskCallback() {
			private PermitContainer container;

			@Override
			public void onStart(CancellableTask task, Object param) {
				controller.showForm(controller.getTranslationManager().getCurrentForm());
			}

			@Override
			public void doInBackground(CancellableTask task, Object param) throws Exception {
				Hashtable params = controller.getParams();
				params.put("data", entry.permitCode);
				container = (PermitContainer) controller.requestOperationDefault("permit_verify", params);
				// A reply without rates becomes an exception carrying a translated message, so
				// onError shows it through handleError.
				if (container.rates == null || container.rates.items.isEmpty()) {
					throw new Exception(controller.resolve("permitNoRateDefinedError"));
				}
			}

			@Override
			public void onSuccess(CancellableTask task, Object result) {
				controller.runOnFormThread(new Runnable() {
					public void run() {
						controller.stopLoading();
						controller.getTranslationManager();
						removeUnavailableRates(container);
						// Only target type "C" can be bought here; any other type, or a list
						// emptied by the rate filter, gives the "not available from app" message
						// with the permit name.
						if (!"C".equals(entry.targetType) || container.rates.items.isEmpty()) {
							String message;
							message = controller.resolve("permitNotAvailableFromAppError");
							message = StringUtil.replaceAll(message, "%s", entry.permit);
							controller.showInfoMessage(message, true);
						} else {
							// The purchase form starts with the current time as the default date
							// and no restored attachment rows.
							that.fillPurchaseForm(container, entry, search, cityName, new Date(), null);
							controller.showForm("permitPurchaseForm");
						}
					}

					// keeps only rates that are either month based or duration based, not both or neither
					private void removeUnavailableRates(PermitContainer container) {
						int i = 0;
						while (i < container.rates.items.size()) {
							RateRecord rate = (RateRecord) (container.rates.items
									.elementAt(i));
							// A rate survives only when exactly one of months and
							// seconds is positive and the other is zero. For example,
							// months=2 with 0 seconds is kept, while 0/0 and 2/86400 are both
							// removed.
							if (!((rate.issuingPeriodMon > 0) && (rate.issuingPeriodSec == 0))
									&& !((rate.issuingPeriodSec > 0) && (rate.issuingPeriodMon == 0))) {
								container.rates.items.removeElementAt(i);
								i--;
							}
							i++;
						}
					}

				});
			}

			@Override
			public void onError(CancellableTask task, Object param,
					Exception ex) {
				controller.stopLoading();
				controller.handleError(task, ex);
			}
		};
	}

	/**
	 * Stores container, entry, search and city under the keys that buildPurchaseRecord and
	 * createPurchaseCallback read back, then builds the rate, month, date, car and attachment
	 * controls. uploadedFiles is non-null only when restoring after a photo, and its rows are
	 * reused in order.
	 */
	private void fillPurchaseForm(PermitContainer container,
			PermitEntry entry, PermitsResponse search, String cityName, Date defaultDate, Vector uploadedFiles) {
		MobileApp tm = controller.getTranslationManager();
		if (tm != null) {
			r form = tm.getForm("permitPurchaseForm");
			form.b("permitData", container);
			form.b("permitListPermit", entry);
			form.b("permitSearch", search);
			form.b("cityName", cityName);
			// The title has the city on the first line and the permit name on the second, and
			// confirmPurchase copies it into the confirmation text.
			String title = (cityName + "\n" + entry.permit);
			tm.findTextArea("formTitelLabel", form).b(title);
			h_2 rateCombo = tm.findComboBox("rateCombo", form);
			final d rateModel = new d();
			// With exactly one rate there is no hint entry, so index 0 is that rate; with more
			// rates the hint comes first and the user has to choose.
			if (container.rates.items.size() != 1) {
				rateModel.a(controller.resolve("hintComboSelect"));
			}
			for (int idx = 0; idx < container.rates.items.size(); idx++) {
				RateRecord rec = (RateRecord) container.rates.items.elementAt(idx);
				rateModel.a(rec);
			}
			rateCombo.a(rateModel);
			ai rateText = tm.findTextArea("rateText", form);
			// A single rate is shown as plain text instead of a combo, using the text form of the
			// rate object.
			if (container.rates.items.size() == 1) {
				rateCombo.a(0);
				rateText.b(rateModel.a(0).toString());
				controller.hideComponent(rateCombo);
				controller.showComponent(rateText);
			} else {
				controller.showComponent(rateCombo);
				controller.hideComponent(rateText);
			}
			h_2 monthCombo = tm.findComboBox("monthCombo", form);
			monthCombo.a(buildMonthOptions());
			// The date picker is made once per form and kept under "datePicker"; a failure is only
			// logged, and the later date reads and writes then do nothing.
			if (form.e("datePicker") == null) {
				try {
					Task o = ConnectionManager.openConnection("now-ui:prepareDatePicker");
					d_2 datePicker = (d_2) o.run2(controller.resolve("dateFormat"));
					datePicker.a_("largeLonelyTextInputInForm");
					tm.findContainer("datePickerContainer", form).p(datePicker);
					datePicker.a(new com.codename1.l.b.b_2() {
						public void a(a_2 evt) {
							// Changing the date only refreshes the texts (false), not which rows
							// are visible.
							updatePurchaseForm(false);
						}
					});
					form.b("datePicker", (Object) datePicker);
				} catch (Exception ex) {
					controller.logError("prepareDatePickerEx", ex);
				}
			}
			setDatePickerDate(form, defaultDate);
			setupCarSelection(form, null);
			final com.codename1.l.k container2 = tm.findContainer("attachmentsContainer", form);
			if ((container.attributes == null) || container.attributes.attributes.isEmpty()) {
				controller.hideComponent(container2);
			} else {
				// The attachment container is rebuilt from scratch on every fill, with one caption
				// and one AttachmentField for each ParamSpec.
				container2.I();
				for (int i = 0; i < container.attributes.attributes.size(); i++) {
					final ParamSpec spec = (ParamSpec) (container.attributes.attributes.elementAt(i));
					final com.codename1.l.v info = new com.codename1.l.v(spec.value + ":");
					info.a_("balanceInfoLabel");
					container2.p(info);
					new c(1).a(4);
					AttachmentField temp_row;
					if (uploadedFiles != null && (i < uploadedFiles.size())) {
						temp_row = (AttachmentField) (uploadedFiles.elementAt(i));
					} else {
						temp_row = new AttachmentField(controller, spec.name, i);
					}
					final AttachmentField row = temp_row;
					final int rowIndex = i;
					row.a(new b_2() {
						public void a(a_2 evt) {
							// The row's file counter and index are passed to the picker, so the
							// photo can be matched to its row and version when the app comes back.
							int photoCounter = row.getFileCounter();
							new PhotoPicker(controller, true, photoCounter, rowIndex, new Marker() {}, controller.resolve("permitErrorTakePhotoFailed")) {
								@Override
								public void prepareCamera() throws Exception {
									Task o = ConnectionManager.openConnection("now-deviceutil:serializeAppStatusForPhotoTaking?");
									// Before the camera opens, the whole purchase form state is
									// sent off as a SyncRecord, which handlePhotoTaken reads back
									// through restorePurchaseForm.
									o.run2(buildPurchaseRecord(form));
								}
							};
						}
					});
					container2.p(row);
					// Stored under "attachmentRow" plus the index; other methods look rows up by
					// index from 0 up to the attribute count, so every index must be filled here.
					form.b("attachmentRow" + i, (Object) row);
				}
				controller.showComponent(container2);
			}
			updatePurchaseForm(true);
		}
	}

	/**
	 * Uploads one row's image as "account_file_put". The "data" value is
	 * "permit_data,attachment_KEY,KEY", where KEY is the row's file key. Both success and failure
	 * report back through the row with the counter captured here, then call attachPhotoRows to
	 * start the next waiting row.
	 */
	private void uploadAttachment(final r form, final AttachmentField row) {
		// Captured before upload starts, so the row can tell whether a finished upload still
		// belongs to its current file.
		final int uploadCounter = row.getFileCounter();
		try {
			Hashtable params = controller.getParams();
			final String fileName = row.getFileKey();
			BookingResult conn = controller.getConnection();
			final String serverUrl = conn.serverUrl;
			params.put("format", "json");
			params.put("operation", "account_file_put");
			params.put("version", conn.version);
			params.put("language", conn.language);
			String fileId = "attachment_" + fileName;
			params.put("data", "permit_data," + fileId + "," + fileName);
			String file = row.getIconPath();
			TextRequest textRequest = new TextRequest(file,
					params, serverUrl,
					fileId) {

				@Override
				public void onText(final String v) {
					controller.runOnFormThread(new Runnable() {
						public void run() {
							System.out.println("image uploaded: " + v);
							row.onUploadComplete(controller, v, uploadCounter);
							form.J();
							attachPhotoRows();
						}
					});
				}

				@Override
				public void onError(final Exception e) {
					controller.runOnFormThread(new Runnable() {
						public void run() {
							controller.logError(
									"image upload error", e);
							row.onUploadError(controller, uploadCounter);
							form.J();
							attachPhotoRows();
						}
					});
				}
			};
			// The row is marked as uploading before the request is sent, so attachPhotoRows won't
			// start a second upload while this one runs.
			row.startUpload(controller, textRequest);
			Task t = ConnectionManager.openConnection("now-deviceutil:uploadImage?");
			t.run2(textRequest);
		} catch (Exception ex) {
			controller.logError("getUserPhotoOruploadImageEx", ex);
			row.onUploadError(controller, uploadCounter);
			attachPhotoRows();
		}
		form.J();
	}

	/**
	 * Gathers everything needed to rebuild the purchase and verify forms after the camera: stored
	 * objects, rate id, date, month, car choice, manual city choices and the detected city text;
	 * it returns null without a translation manager.
	 */
	private SyncRecord buildPurchaseRecord(r form) {
		MobileApp tm = controller.getTranslationManager();
		if (tm != null) {
			PermitContainer container = (PermitContainer) form
					.e("permitData");
			Vector attachmentRows = new Vector();
			if (container.attributes != null) {
				for (int i = 0; i < container.attributes.attributes.size(); i++) {
					AttachmentField row = (AttachmentField) form
							.e("attachmentRow" + i);
					attachmentRows.addElement(row);
				}
			}
			PermitEntry entry = (PermitEntry) form.e("permitListPermit");
			PermitsResponse search = (PermitsResponse) form.e("permitSearch");
			String cityName = (String) form.e("cityName");
			final h_2 rateCombo = tm.findComboBox("rateCombo", form);
			final Object sr = rateCombo.H();
			String rateId = null;
			if (sr != null && sr instanceof RateRecord) {
				rateId = ((RateRecord) sr).rateId;
			}
			Date stamp = getDatePickerDate(form);
			h_2 monthCombo = tm.findComboBox("monthCombo", form);
			Object o = monthCombo.H();
			MonthYear month = null;
			if (o != null && o instanceof MonthYear) {
				month = (MonthYear) o;
			}
			h_2 carCombo = tm.findComboBox("carCombo", form);
			String carNo = null;
			// carNo stays null when the car combo is empty or its last entry, the typed plate, is
			// chosen; the typed text is kept separately in carNo2.
			if ((carCombo.I().a() == 0)
					|| (carCombo.G() == (carCombo.I().a() - 1))) {
			} else {
				carNo = carCombo.H().toString();
			}
			String carNo2 = tm.findTextField("enterAnotherCarField", form).v();
			r form2 = tm.getForm("permitVerifyForm");
			String detectedCity = tm.findTextArea("detectedCityValue", form2).v();
			int cityIndex = -1;
			Vector choices = null;
			com.codename1.l.k container2 = tm
					.findContainer("manualCityEntryContainer", form2);
			// Manual city choices and their index are kept only while the manual city container is
			// shown; otherwise choices stays null and cityIndex stays -1, and restorePurchaseForm
			// hides that container.
			if (tm.isShown(container2)) {
				h_2 combo = tm.findComboBox(
						"manualLocationSelectionCombo", form2);
				cityIndex = combo.G();
				com.codename1.l.e.g model = combo
						.I();
				choices = new Vector();
				for (int i = 0; i < model.a(); i++) {
					Object elt = model.a(i);
					if (elt instanceof SerialPair) {
						choices.addElement((SerialPair) elt);
					}
				}
			}
			SyncRecord record = new SyncRecord(container, attachmentRows, entry, search, cityName,
					rateId, stamp, month, carNo, carNo2, choices,
					cityIndex, detectedCity);
			return record;
		}
		return null;
	}

	/**
	 * Rebuilds the purchase form from a SyncRecord, then the verify form behind it, so the back
	 * step leads to the same permit type selection. fileName and rowIndex name the photo just
	 * taken.
	 */
	private void restorePurchaseForm(SyncRecord record, final String fileName, int rowIndex) {
		MobileApp tm = controller.getTranslationManager();
		if (tm != null) {
			r form = tm.getForm("permitPurchaseForm");
			PermitContainer container = record.getHeader();
			form.b("permitData", container);
			// Getters are used by role: `getMeta` is the permit entry, `getSummary` the search,
			// `getTitle` the city name, `getItems` the attachment rows, `getStatus` the rate id,
			// `getLocation` the month, `getCode` and `getFooter` the picked and typed car,
			// `getEntries` and `getCount` the manual city choices and index, and `getNote` the
			// detected city text. `buildPurchaseRecord` must pass them in the matching constructor
			// slots.
			fillPurchaseForm(container, record.getMeta(), record.getSummary(),
					record.getTitle(), record.getDate(), record.getItems());
			String rateId = record.getStatus();
			if (rateId != null) {
				h_2 rateCombo = tm.findComboBox("rateCombo", form);
				com.codename1.l.e.g rateModel = rateCombo.I();
				for (int i = 0; i < rateModel.a(); i++) {
					Object o = rateModel.a(i);
					// The rate is matched by rateId, not by reference, because the record's
					// RateRecord objects are new instances.
					if ((o instanceof RateRecord) && rateId.equals(((RateRecord) o).rateId)) {
						rateModel.c(i);
					}
				}
			}
			Date stamp = record.getDate();
			if (stamp != null) {
				setDatePickerDate(form, stamp);
			}
			MonthYear month = record.getLocation();
			if (month != null) {
				h_2 monthCombo = tm.findComboBox("monthCombo", form);
				com.codename1.l.e.g monthModel = monthCombo.I();
				for (int i = 0; i < monthModel.a(); i++) {
					Object o = monthModel.a(i);
					if ((o instanceof MonthYear)
							&& month.equals((MonthYear) o)) {
						monthModel.c(i);
					}
				}
			}
			// Texts and row visibility are refreshed once, and only when at least one of these
			// values was restored.
			if (rateId != null || stamp != null || month != null) {
				updatePurchaseForm(true);
			}
			String carNo = record.getCode();
			boolean found = false;
			String carNo2 = record.getFooter();
			h_2 carCombo = tm.findComboBox("carCombo", form);
			com.codename1.l.e.g carModel = carCombo.I();
			for (int i = 0; i < carModel.a(); i++) {
				// Compares the stored plate with each combo value; a match selects that entry and
				// hides the typed-plate field.
				if (carNo != null && carNo.equals(carModel.a(i))) {
					carCombo.a(i);
					found = true;
				}
			}
			final String customCar;
			// If the plate was in the list or none was picked, the typed text is restored;
			// otherwise the picked plate is no longer listed, so the last entry is chosen and that
			// plate is placed in the text field. For example, a stored "ABC1" missing from the
			// list ends up typed in.
			if (found || carNo == null) {
				customCar = carNo2;
			} else {
				customCar = carNo;
			}
			final com.codename1.l.v label = tm.findLabel("enterCarLabel",
					form);
			aj textCar = tm.findTextField("enterAnotherCarField", form);
			if (found) {
				setPairVisible(label, textCar, false);
			} else {
				carCombo.a(carModel.a() - 1);
				setPairVisible(label, textCar, true);
			}
			tm.findTextField("enterAnotherCarField", form).b(customCar);
			// The new photo is loaded into its row only if rowIndex is within the attribute count;
			// the index is also kept as the preferred row so that attachPhotoRows uploads it
			// first.
			if (fileName != null) {
				if ((container.attributes != null)
						&& (rowIndex < container.attributes.attributes.size())) {
					form.b("preferredUploadedRowNo",
							new Integer(rowIndex));
					AttachmentField row = (AttachmentField) form
							.e("attachmentRow" + rowIndex);
					row.loadIcon(controller, fileName, true);
				}
			}
			form.J();
			r form2 = tm.getForm("permitVerifyForm");
			// The verify form is marked finished and given the saved search, so detection won't
			// run over the restored selection.
			form2.b("finishedDetectingLocation", Boolean.TRUE);
			form2.b("permitSearch", record.getSummary());
			h_2 groupCombo = tm.findComboBox("permitGroupCombo", form2);
			h_2 typeCombo = tm.findComboBox("permitTypeCombo", form2);
			populatePermitSelectors(groupCombo, typeCombo, record.getSummary(), form2);
			String permitCode = record.getMeta().permitCode;
			if (permitCode != null) {
				com.codename1.l.e.g groupModel = groupCombo.I();
				for (int i = 0; i < groupModel.a(); i++) {
					Object o = groupModel.a(i);
					if ((o != null) && (o instanceof NamedList)) {
						Vector items = ((NamedList) o).getItems();
						for (int j = 0; j < items.size(); j++) {
							PermitEntry entry = (PermitEntry) items.elementAt(j);
							// Picks the group that holds the permit code and rebuilds the type
							// combo from it before the type itself is chosen below.
							if (permitCode.equals(entry.permitCode)) {
								groupModel.c(i);
								refreshGroupAndType(form2);
							}
						}
					}
				}
				com.codename1.l.e.g typeModel = typeCombo.I();
				for (int i = 0; i < typeModel.a(); i++) {
					Object o = typeModel.a(i);
					if ((o != null) && (o instanceof PermitEntry)) {
						if (permitCode.equals(((PermitEntry) o).permitCode)) {
							typeModel.c(i);
						}
					}
				}
			}
			// Restores the manual city combo with its saved index when choices were recorded, and
			// hides the detection controls as startLocationDetection does.
			if (record.getEntries() != null) {
				h_2 choices = tm.findComboBox("manualLocationSelectionCombo", form2);
				d choiceModel = buildLocationChoices(record.getEntries());
				choices.a(choiceModel);
				choices.a(record.getCount());
				controller.showComponent(tm.findContainer("manualCityEntryContainer", form2));
				hideCityDetectionControls(form2);
			} else {
				controller.hideComponent(tm.findContainer("manualCityEntryContainer", form2));
			}
			if (record.getNote() != null) {
				tm.findTextArea("detectedCityValue", form2).b(record.getNote());
			}
			controller.hideComponent(tm.findTextArea("infoText", form2));
			selectedPermitType(form2);
		}
	}

	/**
	 * Restores app state after the camera returns. The result is kept in a one-element array so
	 * the inner Runnable can set it; it becomes true only when parsing, restoring and showing all
	 * succeed, and any exception is logged.
	 */
	public boolean handlePhotoTaken(final String fileName) {
		final boolean[] res = new boolean[] { false };
		controller.runOnFormThread(new Runnable() {
			public void run() {
				try {
					PhotoResult pr = PhotoPicker
							.parseTakenPhoto(fileName);
					Task o = ConnectionManager.openConnection("now-deviceutil:internalizeAppStatusAfterPhotoTaking?");
					SyncRecord record = (SyncRecord) o.run2(new RecordFactory() {
						@Override
						public Record create() {
							return new SyncRecord(controller);
						}
					});
					restorePurchaseForm(record, pr.getFileName(), pr.getIndex());
					MobileApp tm = controller.getTranslationManager();
					if (tm != null) {
						r form = tm.getCurrentForm();
						// If the purchase form is not on screen it is shown, and onFormShown then
						// starts uploads; if it is already current, uploads start here directly.
						if ((form == null)
								|| !"permitPurchaseForm".equals(form.bf())) {
							controller.showForm("permitPurchaseForm");
						} else {
							attachPhotoRows();
						}
					}
					res[0] = true;
				} catch (Exception ex) {
					controller.logError("handlePhotoTakenIntentEx", ex);
				}
			}
		});
		return res[0];
	}

	/**
	 * Starts at most one upload, and only while the purchase form is current, the controller is
	 * ready and no row is uploading. The preferred row is taken if it is ready; otherwise the last
	 * ready row is used. For example, with rows 0 and 2 ready and row 0 preferred, row 0 goes
	 * first, and its completion calls this again for row 2.
	 */
	private void attachPhotoRows() {
		MobileApp tm = controller.getTranslationManager();
		if (tm != null) {
			r form = controller.getFormIfCurrent("permitPurchaseForm");
			if ((form != null) && controller.isReady()) {
				PermitContainer container = (PermitContainer) form
						.e("permitData");
				if (container.attributes != null) {
					Integer preferred = (Integer) form
							.e("preferredUploadedRowNo");
					AttachmentField uploadPreferred = null;
					AttachmentField uploadAny = null;
					boolean scheduledForUpload = false;
					for (int i = 0; i < container.attributes.attributes.size(); i++) {
						AttachmentField row = (AttachmentField) form
								.e("attachmentRow" + i);
						if (row.isUploading()) {
							scheduledForUpload = true;
						}
						if (row.isReadyToUpload()) {
							if (preferred != null && preferred.intValue() == i) {
								uploadPreferred = row;
							}
							uploadAny = row;
						}
					}
					if (!scheduledForUpload && (uploadAny != null)) {
						uploadAttachment(form, uploadPreferred != null ? uploadPreferred : uploadAny);
					}
				}
			}
		}
	}

	/**
	 * Fills the car combo and plate field through the controller; when carCombo.x() returns 1,
	 * only the typed-plate pair is shown.
	 */
	private void setupCarSelection(r form, String carNo) {
		MobileApp tm = controller.getTranslationManager();
		if (tm != null) {
			h_2 carCombo = tm.findComboBox("carCombo", form);
			aj anotherCar = tm.findTextField("enterAnotherCarField", form);
			controller.populateCarSelector(anotherCar, carCombo, carNo);
			com.codename1.l.v carLabel = tm.findLabel("permitCarLabel",
					form);
			com.codename1.l.v anotherCarLabel = tm.findLabel(
					"enterCarLabel", form);
			if ((carCombo.x() == 1)) {
				controller.hideComponent(carCombo);
				controller.hideComponent(carLabel);
				setPairVisible(anotherCarLabel, anotherCar, true);
			} else {
				controller.showComponent(carCombo);
				controller.showComponent(carLabel);
				setPairVisible(anotherCarLabel, anotherCar, false);
			}
		}
	}

	private void setPairVisible(com.codename1.l.v label, aj element,
			boolean isVisible) {
		if (isVisible) {
			controller.showComponent(label);
			controller.showComponent(element);
		} else {
			controller.hideComponent(label);
			controller.hideComponent(element);
		}
	}

	/**
	 * Attaches the list's action listener once per form: tapping a permit fetches its current
	 * record through checkPermit.
	 */
	public void showPermitsList(final r form) {
		MobileApp app = controller.getTranslationManager();
		if (app != null) {
			if (controller.isFormNotSetUp(form)) {
				final w list = app.findFormList("permitsList", form);
				list.a(new b_2() {
					public void a(a_2 evt) {
						PermitInfo info = (PermitInfo) list.H();
						checkPermit(info);
					}
				});
				controller.markFormSetUp(form);
			}
		}
	}

	/**
	 * Loads the record for the tapped permit with "permit_check" by its recordId, then opens the
	 * permit form.
	 */
	private void checkPermit(final PermitInfo info) {
		final PermitController that = this;
		controller.runTask(new TaskCallback() {
			private PermitRecord record;

			@Override
			public void onStart(CancellableTask task, Object param) {
				MobileApp tm = controller.getTranslationManager();
				if (tm != null) {
					controller.showForm(tm.getCurrentForm());
				}
			}

			@Override
			public void doInBackground(CancellableTask task, Object param) throws Exception {
				Hashtable params = controller.getParams();
				params.put("data", info.recordId);
				record = (PermitRecord) controller.requestOperationDefault("permit_check", params);
			}

			@Override
			public void onSuccess(CancellableTask task, Object result) {
				controller.stopLoading();
				that.showPermitForm(record);
			}

			@Override
			public void onError(CancellableTask task, Object param, Exception ex) {
				controller.stopLoading();
				controller.handleError(task, ex);
			}
		});
	}

	private void showPermitForm(final PermitRecord record) {
		final PermitController that = this;
		controller.runOnFormThread(new Runnable() {
			public void run() {
				MobileApp tm = controller.getTranslationManager();
				if (tm != null) {
					r form = tm.getForm("permitForm");
					that.fillPermitForm(form, record);
					controller.showForm("permitForm");
				}
			}
		});
	}

	/**
	 * Shows the car row only for records whose subject is a car, and the edit button only for
	 * cancellable records; both edit panels start hidden. The record is stored under "permitData"
	 * for car changes and polling.
	 */
	private void fillPermitForm(final r form, final PermitRecord record) {
		MobileApp tm = controller.getTranslationManager();
		if (tm != null) {
			bindSessionBadge(form, record, true);
			if (record.isCardSubject()) {
				tm.findLabel("carValue", form).b(record.subject);
				controller.showComponent(tm.findContainer("carViewContainer", form));
			} else {
				controller.hideComponent(tm.findContainer("carViewContainer", form));
			}
			if (record.isCancellable()) {
				controller.showComponent(tm.findContainer("carEditButtonContainer", form));
			} else {
				controller.hideComponent(tm
						.findContainer("carEditButtonContainer", form));
			}
			controller.hideComponent(tm.findContainer("editCarPanel", form));
			controller.hideComponent(tm.findContainer("editCarButtonsPanel", form));
			form.b("permitData", record);
			form.J();
		}
	}

	/**
	 * Creates the session badge the first time and keeps it under "sessionInfoBadge", so later
	 * calls rebind the same component instead of adding another one.
	 */
	private void bindSessionBadge(r form, PermitRecord record, boolean empty) {
		MobileApp app = controller.getTranslationManager();
		if (app != null) {
			SessionBadgeComponent rt = (SessionBadgeComponent) form
					.e("sessionInfoBadge");
			if (rt == null) {
				rt = new SessionBadgeComponent(
						controller,
						app, Integer.MAX_VALUE, false, false);
				com.codename1.l.j badgeContainer = app.findComponent("sessionBadgeContainer", (com.codename1.l.k) form);
				com.codename1.l.k contentFields = app.findContainer("stopContentFields1", form);
				contentFields.b(badgeContainer, rt, null);
				form.b("sessionInfoBadge", (Object) rt);
			}
			TicketView session = new TicketView(record);
			rt.bindSession(session, true, false, false,
					null, false, false);
		}
	}

	/**
	 * Checks the chosen car against the permit's current subject: the same plate gives an error
	 * message, a different one asks for confirmation and then runs reassignCar. The method returns
	 * true in every path.
	 */
	public boolean confirmCarChange() {
		MobileApp tm = controller.getTranslationManager();
		if (tm != null) {
			final r form = tm.getForm("permitForm");
			final PermitRecord record = (PermitRecord) form.e("permitData");
			if (record != null) {
				// A null car means the typed plate was empty, and buildCarSelection has already
				// shown the message.
				TextFlag car = buildCarSelection(form);
				if (car != null) {
					if (car.getLabel().equals(record.subject)) {
						String err = controller.resolve("permitErrorTheCarIsAlreadyAssigned");
						err = StringUtil.replaceAll(err, "%s", car.getLabel());
						controller.showInfoMessage(err, false);
					} else {
						String message = controller.resolve("permitConfirmLicensePlateChange");
						message = StringUtil.replaceAll(message, "%s", car.getLabel());
						String confirmTitle = controller.resolve("pleaseConfirmTitle");
						String confirm = controller.resolve("confirmButton");
						String cancel = controller.resolve("cancel");
						final TextFlag finalCar = car;
						controller.showConfirmRun(confirmTitle, message, confirm, cancel, new Runnable() {
							public void run() {
								reassignCar(form, record, finalCar);
							}
						});
					}
				}
			}
		}
		return true;
	}

	private void reassignCar(final r form, final PermitRecord record, final TextFlag car) {
		controller.runTask(new TaskCallback() {
			PermitRecord reassigned;

			@Override
			public void onStart(CancellableTask task, Object param) {
				MobileApp tm = controller.getTranslationManager();
				if (tm != null) {
					controller.showForm(tm.getCurrentForm());
				}
			}

			// Stores a typed plate first, then calls "permit_reassign". If that fails, it is
			// retried once; when the failure was "err_illegal_subject" for a plate from the list,
			// "car_store" runs before the retry, and a failure of that store throws the first
			// error. A failure of the retry goes to onError.
			@Override
			public void doInBackground(CancellableTask task, Object param) throws Exception {
				storeCar(car);
				try {
					requestReassign(car.getLabel());
				} catch (Exception ex) {
					if (ex instanceof ServiceException) {
						ServiceException err = (ServiceException) ex;
						if (!car.isFlagged()
								&& "err_illegal_subject".equals(err.url)) {
							try {
								Hashtable params = controller.getParams();
								params.put("data", car.getLabel());
								controller.requestOperationDefault("car_store", params);
							} catch (Exception ex2) {
								controller.logError("car_store error", ex2);
								throw ex;
							}
						}
					}
					requestReassign(car.getLabel());
				}
				// The new subject is added to the recent entries only when the reply carries one.
				if (reassigned.subject != null) {
					controller.addRecentEntry(reassigned.subject);
				}
			}

			private void requestReassign(String carNo) throws Exception {
				Hashtable params = controller.getParams();
				// The "data" value has the shape "permitId,C,plate".
				params.put("data", record.permitId + "," + "C" + "," + carNo);
				reassigned = (PermitRecord) controller.requestOperationDefault("permit_reassign", params);
			}

			@Override
			public void onSuccess(CancellableTask task, Object result) {
				controller.runOnFormThread(new Runnable() {
					public void run() {
						controller.stopLoading();
						fillPermitForm(form, reassigned);
						form.J();
					}
				});
			}

			@Override
			public void onError(CancellableTask task, Object param,
					Exception ex) {
				controller.stopLoading();
				controller.handleError(task, ex);
			}
		});
	}

	/**
	 * Goes back to viewing the car and rebinds the badge; it returns true whether or not a record
	 * is stored.
	 */
	public boolean showCarEditForm() {
		MobileApp tm = controller.getTranslationManager();
		if (tm != null) {
			r form = tm.getForm("permitForm");
			PermitRecord record = (PermitRecord) form.e("permitData");
			if (record != null) {
				bindSessionBadge(form, record, true);
				controller.showComponent(tm.findContainer("carEditButtonContainer", form));
				controller.hideComponent(tm.findContainer("editCarPanel", form));
				controller.hideComponent(tm.findContainer("editCarButtonsPanel", form));
				form.J();
			}
		}
		return true;
	}

	/**
	 * Opens the car editing panels, fills the car selector with the current subject preselected
	 * and opens the combo at once; it returns true in every path.
	 */
	public boolean hideCarEditForm() {
		MobileApp tm = controller.getTranslationManager();
		if (tm != null) {
			r form = tm.getForm("permitForm");
			PermitRecord record = (PermitRecord) form.e("permitData");
			if (record != null) {
				bindSessionBadge(form, record, false);
				controller.hideComponent(tm.findContainer("carEditButtonContainer", form));
				controller.showComponent(tm.findContainer("editCarPanel", form));
				controller.showComponent(tm.findContainer("editCarButtonsPanel", form));
				setupCarSelection(form, record.subject);
				form.J();
				ComboboxOpener.open(tm.findComboBox("carCombo", form));
			}
		}
		return true;
	}

	/**
	 * Sets up listeners once per form. A rate change refreshes both the texts and the visible
	 * rows, because the rate decides between the month and date controls, while a month change
	 * refreshes only the texts.
	 */
	public void setupPurchaseForm(final r form) {
		if (controller.isFormNotSetUp(form)) {
			MobileApp tm = controller.getTranslationManager();
			h_2 rateCombo = tm.findComboBox("rateCombo", form);
			rateCombo.b("comboDialogKey",
					controller.resolve("permitRateLabel"));
			final h_2 monthCombo = tm.findComboBox("monthCombo", form);
			monthCombo.b(
					"comboDialogKey", controller.resolve("permitPeriodLabel"));
			UiUtils.setActionListener(rateCombo, new com.codename1.l.b.b_2() {
				public void a(a_2 evt) {
					updatePurchaseForm(true);
				}
			});
			UiUtils.setActionListener(monthCombo,
					new com.codename1.l.b.b_2() {
						public void a(a_2 evt) {
							updatePurchaseForm(false);
						}
					});
			h_2 carCombo = tm.findComboBox("carCombo", form);
			carCombo.b(
							"comboDialogKey",
							controller.resolve("permitCarLabel"));
			// A null onSelected means that picking a car here only toggles the typed-plate field;
			// purchases read the car later in confirmPurchase.
			setupCarSelectionDialog(form, (Runnable) null);
			controller.markFormSetUp(form);
		}
	}

	/**
	 * On the permit form, status polling starts; on the purchase form, waiting attachment uploads
	 * resume.
	 */
	public void onFormShown() {
		r permitForm = controller.getFormIfCurrent("permitForm");
		if (permitForm != null) {
			scheduleCarCheck(permitForm);
		} else {
			r purchaseForm = controller
					.getFormIfCurrent("permitPurchaseForm");
			if (purchaseForm != null) {
				controller.runOnFormThread(new Runnable() {
					public void run() {
						attachPhotoRows();
					}
				});
			}
		}
	}

	public void refreshPurchaseForm() {
		attachPhotoRows();
	}

	public void startCarCheck(r form) {
		scheduleCarCheck(form);
	}

	/**
	 * Only cancellable permits are polled. Each call raises openCounter and starts a new chain on
	 * its own Timer, so any older chain stops at its next run when it finds a stale number. The
	 * first check comes after 2500 ms.
	 */
	private void scheduleCarCheck(r form) {
		PermitRecord record = (PermitRecord) form.e("permitData");
		if (record != null && record.isCancellable()) {
			openCounter++;
			final int requestNo = openCounter;
			Timer timer = new Timer();
			// The delay lives in a one-element array shared by every task of this chain, so each
			// new task schedules with the value grown by computeBackoffMs.
			long[] delay = new long[] { 2500l };
			timer.schedule(createCarCheckTask(timer, requestNo, delay), delay[0]);
		}
	}

	/**
	 * Each run checks the permit once and schedules the next task on the same timer; any return,
	 * or an exception, leaves rescheduled false, and the finally block then cancels the timer and
	 * ends the chain.
	 */
	private TimerTask createCarCheckTask(final Timer timer, final int requestNo, final long[] delay) {
		return new TimerTask() {
			public void run() {
				boolean rescheduled = false;
				try {
					if (requestNo != openCounter) {
						return;
					}
					if (!controller.isReady()) {
						return;
					}
					r form = controller
							.getFormIfCurrent("permitForm");
					if (form == null) {
						return;
					}
					// The record is read on every run, so it is the one set by the last
					// fillPermitForm call.
					PermitRecord record = (PermitRecord) form.e("permitData");
					Hashtable params = controller.getParams();
					params.put("data", record.permitId);
					final PermitRecord fresh = (PermitRecord) (controller
							.requestOperationDefault("permit_check", params));
					// The form is refilled only when status, info or record version differ from
					// the record already shown. A null status or info in the fresh record counts
					// as no change.
					if (((fresh.status != null) && (!fresh.status.equals(record.status)))
							|| (fresh.info != null && (!fresh.info.equals(record.info)))
							|| (fresh.recordVersion != record.recordVersion)) {
						// The form is refilled on the form thread, and only if the permit form is
						// still current at that time.
						if (controller.isReady()) {
							controller.runOnFormThread(new Runnable() {
								public void run() {
									r current = controller
											.getFormIfCurrent("permitForm");
									if (current != null) {
										fillPermitForm(current, fresh);
									}
								}
							});
						}
					}
					if (!controller.isReady()) {
						return;
					}
					// Polling ends once the permit is no longer cancellable.
					if (!fresh.isCancellable()) {
						return;
					}
					delay[0] = controller
							.computeBackoffMs(delay[0]);
					timer.schedule(createCarCheckTask(timer, requestNo, delay), delay[0]);
					rescheduled = true;
				} catch (Exception ex) {
					controller.logError("Permit check:", ex);
				} finally {
					if (!rescheduled) {
						timer.cancel();
					}
				}
			}
		};
	}

	/**
	 * Once per form, picking a listed car goes straight to confirmCarChange; picking the last
	 * entry opens the typed-plate field instead, and confirmation is then started elsewhere.
	 */
	public void setupPermitForm(final r form) {
		if (controller.isFormNotSetUp(form)) {
			MobileApp tm = controller.getTranslationManager();
			if (tm != null) {
				h_2 carCombo = tm.findComboBox("carCombo", form);
				carCombo.b("comboDialogKey", controller.resolve("permitCarLabel"));
				setupCarSelectionDialog(form, new Runnable() {
					public void run() {
						controller.runOnFormThread(new Runnable() {
							public void run() {
								confirmCarChange();
							}
						});
					}
				});
				controller.markFormSetUp(form);
			}
		}
		form.J();
	}

	/**
	 * Shared by the purchase and permit forms. The last combo index shows an empty plate field and
	 * skips onSelected, and any other index hides the field and runs onSelected when one is given.
	 */
	private void setupCarSelectionDialog(final r form, final Runnable onSelected) {
		MobileApp tm = controller.getTranslationManager();
		if (tm != null) {
			final h_2 carCombo = tm.findComboBox("carCombo", form);
			UiUtils.setActionListener(carCombo, new com.codename1.l.b.b_2() {
				public void a(a_2 evt) {
					controller.runOnFormThread(new Runnable() {
						public void run() {
							MobileApp tm = controller.getTranslationManager();
							if (tm != null) {
								com.codename1.l.v carLabel = tm.findLabel(
										"enterCarLabel", form);
								aj textField = tm.findTextField("enterAnotherCarField", form);
								boolean save = true;
								int index = carCombo.G();
								int itemCount = carCombo.I().a();
								if (index == itemCount - 1) {
									setPairVisible(carLabel, textField, true);
									form.J();
									textField.b("");
									save = false;
								} else {
									setPairVisible(carLabel, textField, false);
									form.J();
								}
								if ((save) && (onSelected != null)) {
									onSelected.run();
								}
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Gives twelve consecutive MonthYear values, beginning with the month of the controller's
	 * current calendar.
	 */
	private com.codename1.l.e.g buildMonthOptions() {
		d model = new d();
		Calendar calendar = controller
				.getCurrentCalendar();
		MonthYear month = new MonthYear(
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.YEAR));
		for (int i = 0; i < 12; i++) {
			model.a(month);
			month = month.plusMonths(1);
		}
		return model;
	}

	/**
	 * Does nothing when the form has no date picker; errors are logged.
	 */
	private void setDatePickerDate(r form, Date stamp) {
		d_2 datePicker = (d_2) form
				.e("datePicker");
		if (datePicker != null) {
			try {
				Task o = ConnectionManager
						.openConnection("now-ui:setDatePickerDate");
				o.run2(new DatedValue(datePicker, stamp));
			} catch (Exception ex) {
				controller.logError("setDatePickerDate", ex);
			}
		}
	}

	/**
	 * Returns null when there is no date picker or reading it fails.
	 */
	private Date getDatePickerDate(r form) {
		d_2 datePicker = (d_2) form.e("datePicker");
		if (datePicker != null) {
			try {
				Task o = ConnectionManager
						.openConnection("now-ui:getDatePickerDate");
				return (Date) o.run2(datePicker);
			} catch (Exception ex) {
				controller.logError("getDatePickerDate", ex);
			}
		}
		return null;
	}

	/**
	 * Refreshes the period and price texts from the chosen rate. With updateFields it also shows
	 * or hides the rows: the month combo for month rates, the date picker for timed rates, and the
	 * address fields only when the container is cancelable.
	 */
	private void updatePurchaseForm(boolean updateFields) {
		MobileApp tm = controller.getTranslationManager();
		if (tm != null) {
			r form = tm.getForm("permitPurchaseForm");
			h_2 rateCombo = tm.findComboBox("rateCombo", form);
			h_2 monthCombo = tm.findComboBox("monthCombo", form);
			com.codename1.l.v validUntilValue = tm.findLabel(
					"validUntilValue", form);
			com.codename1.l.v priceValue = tm.findLabel("permitPriceValue",
					form);
			com.codename1.l.v periodLabel = tm.findLabel(
					"permitPeriodLabel", form);
			Object o = rateCombo.H();
			// No RateRecord means the hint is chosen; every detail row is then hidden and only the
			// back container stays.
			boolean success = o instanceof RateRecord;
			boolean onStop;
			if (success) {
				RateRecord rate = (RateRecord) o;
				onStop = rate.isTimed();
				if (!onStop) {
					periodLabel.b(controller
							.resolve("permitPeriodLabel"));
					MonthYear firstMonth = (MonthYear) monthCombo
							.H();
					// The period covers issuingPeriodMon months counting the first one: with 3
					// months the last month is the first plus 2.
					MonthYear lastMonth = firstMonth
							.plusMonths(rate.issuingPeriodMon - 1);
					String str = controller
							.resolve("permitValidPeriod");
					str = StringUtil.replaceAll(str, "%start",
							firstMonth.toFirstOfMonth());
					String stop = lastMonth.toDisplayDate();
					str = StringUtil.replaceAll(str, "%stop", stop);
					str = str + " ";
					validUntilValue.b(str);
				} else {
					periodLabel.b(controller
							.resolve("permitValidFromLabel"));
					Date purchaseDate = getDatePickerDate(form);
					try {
						// The day offset uses whole days minus one, because the start day counts:
						// 604800 seconds gives 7 days and add=6. 90000 seconds gives add=0, since
						// the integer division drops the spare hour.
						String url = "now-util:getAddDaysToStamp?stamp="
								+ (purchaseDate.getTime()
										+ "&add="
										+ (rate.issuingPeriodSec / 86400 - 1) + "&addMonths="
										+ rate.issuingPeriodMon);
						Task job = ConnectionManager.openConnection(url);
						Object result = job.run2(StringUtil.cacheGet("appClassInstance"));
						String expirationDate = (String) controller
								.getDateFormat().run2(new Date(((Long) result).longValue()));
						String str = controller
								.resolve("permitWillBeValidUntil");
						str = StringUtil.replaceAll(str, "%s", expirationDate);
						str = str + " ";
						validUntilValue.b(str);
					} catch (Exception e) {
						controller.logError("date format error", e);
					}
				}
				priceValue.b(rate.totalChargeText);
			} else {
				onStop = false;
			}
			PermitContainer container = (PermitContainer) form
					.e("permitData");
			if (updateFields) {
				com.codename1.l.k priceContainer2 = tm.findContainer(
						"priceContainer", form);
				com.codename1.l.k twoButtons = tm.findContainer(
						"twoButtonsContainer", form);
				com.codename1.l.k backContainer = tm.findContainer(
						"largeBackContainer", form);
				com.codename1.l.k selectCarField = tm.findContainer(
						"carContainer", form);
				com.codename1.l.k datePickerContainer = tm
						.findContainer("datePickerContainer", form);
				boolean showAddress = false;
				if (success) {
					controller.showComponent(periodLabel);
					if (onStop != false) {
						controller.hideComponent(monthCombo);
						controller.showComponent(datePickerContainer);
					} else {
						controller.showComponent(monthCombo);
						controller
								.hideComponent(datePickerContainer);
					}
					controller.showComponent(validUntilValue);
					controller.showComponent(selectCarField);
					controller.showComponent(priceContainer2);
					controller.showComponent(twoButtons);
					controller.hideComponent(backContainer);
					showAddress = container.isCancelable();
				} else {
					controller.hideComponent(periodLabel);
					controller.hideComponent(monthCombo);
					controller.hideComponent(datePickerContainer);
					controller.hideComponent(validUntilValue);
					controller.hideComponent(selectCarField);
					controller.hideComponent(priceContainer2);
					controller.hideComponent(twoButtons);
					controller.showComponent(backContainer);
				}
				String[] labels = { "permitStreet", "permitHouse",
						"permitApartment" };
				for (int i = 0; i < labels.length; i++) {
					String key = labels[i];
					com.codename1.l.v label = tm.findLabel(key
							+ "Label", form);
					aj field = tm.findTextField(key,
							form);
					if (showAddress) {
						controller.showComponent(label);
						controller.showComponent(field);
					} else {
						controller.hideComponent(label);
						controller.hideComponent(field);
					}
				}
			}
			form.J();
		}
	}

	/**
	 * Drops spaces and the characters - _ . , : ; and upper-cases the rest: " ab-12.3" becomes
	 * "AB123" once trimmed.
	 */
	private String normalizePlate(String plate) {
		StringBuffer normalizedPlate = new StringBuffer();
		for (int i = 0; i < plate.length(); i++) {
			char c = plate.charAt(i);
			if (!(c == ' ' || (c == '-') || (c == '_') || (c == '.')
					|| (c == ',') || (c == ':') || (c == ';'))) {
				normalizedPlate.append(c);
			}
		}
		String anotherCarStr2 = normalizedPlate.toString().toUpperCase();
		return anotherCarStr2;
	}

	/**
	 * A typed plate gives a TextFlag flagged true, which storeCar saves on the server; a plate
	 * picked from the combo is flagged false. An empty typed plate shows a message and gives null.
	 */
	private TextFlag buildCarSelection(r form) {
		MobileApp tm = controller.getTranslationManager();
		TextFlag car = null;
		if (tm != null) {
			h_2 carCombo = tm.findComboBox("carCombo", form);
			if (carCombo.G() == (carCombo.I().a() - 1)) {
				aj textChild = tm.findTextField(
						"enterAnotherCarField", form);
				String normalizedPlate = normalizePlate(textChild.v().trim());
				if (normalizedPlate.length() == 0) {
					String err = controller.resolve("registerMissingData");
					controller.showInfoMessage(err, false);
				} else {
					car = new TextFlag(normalizedPlate, true);
				}
			} else {
				car = new TextFlag(carCombo.H().toString(), false);
			}
			return car;
		}
		return null;
	}

	public void confirmPurchase() {
		MobileApp tm = controller.getTranslationManager();
		if (tm != null) {
			final r form = tm.getForm("permitPurchaseForm");
			final String dateText;
			final TextFlag car = buildCarSelection(form);
			if (car != null) {
				final PermitContainer container = (PermitContainer) form
						.e("permitData");
				// Checks each attachment row before the dialog: a failed upload offers to retry
				// all rows, and a required row with no attachment names the missing item. Both
				// stop the purchase.
				if (container.attributes != null
						&& container.attributes.attributes != null) {
					for (int i = 0; i < container.attributes.attributes
							.size(); i++) {
						final ParamSpec param = (ParamSpec) container.attributes.attributes
								.elementAt(i);
						final AttachmentField row = (AttachmentField) form
								.e("attachmentRow" + i);
						if (row.isFailed()) {
							controller
									.showConfirmRun(
											controller
													.resolve("permitUploadError"),
											controller
													.resolve("permitUploadTryAgainConfirmation"),
											controller.resolve("yes"),
											controller.resolve("no"),
											new Runnable() {
												public void run() {
													controller
															.runOnFormThread(new Runnable() {
																public void run() {
																	retryAttachments(form);
																}
															});
												}
											});
							return;
						}
						if (param.isRequired() && !row.hasAttachment()) {
							controller
									.showInfoMessage(
											StringUtil
													.replaceAll(
															controller
																	.resolve("permitErrorAttachmentRequired"),
															"%s", param.value),
											false);
							return;
						}
					}
				}
				final h_2 rateCombo = tm.findComboBox("rateCombo", form);
				final RateRecord rate = (RateRecord) rateCombo.H();
				String validFrom;
				// A timed rate starts on the chosen day at midnight; a month rate starts from the
				// chosen MonthYear. In both cases dateText is sent and validFrom is only shown.
				if (rate.isTimed()) {
					Date stamp = getDatePickerDate(form);
					try {
						Task toIsoDate = ConnectionManager
								.openConnection(controller
										.buildDatetimeFormatUrl("date", "dd.MM.yyyy"));
						dateText = (String) toIsoDate.run2(stamp) + "T00:00:00";
						validFrom = (String) controller.getDateFormat().run2(stamp);
					} catch (Exception e) {
						controller.logError("dateFormatEx", e);
						controller.showInfoMessage("error: " + e, false);
						return;
					}
				} else {
					MonthYear month = (MonthYear) tm.findComboBox("monthCombo", form).H();
					dateText = month.toIsoDateTime();
					validFrom = month.toString();
				}
				StringBuffer confirmBody = new StringBuffer();
				confirmBody.append(tm.findTextArea(
						"formTitelLabel", form).v());
				confirmBody.append("\n\n");
				confirmBody.append(controller
						.resolve("permitRateLabel"));
				confirmBody.append(" ");
				confirmBody.append(rate.toString());
				confirmBody.append("\n");
				confirmBody.append(controller
						.resolve("permitValidFromLabel"));
				confirmBody.append(" ");
				confirmBody.append(validFrom);
				confirmBody.append("\n");
				final String street;
				final String house;
				final String apartment;
				// The address is read only for cancelable containers; otherwise the three fields
				// stay null.
				if (container.isCancelable()) {
					street = tm.findTextField("permitStreet", form).v();
					confirmBody.append(controller
							.resolve("permitStreetLabel")
							+ " " + street);
					confirmBody.append("\n");
					house = tm.findTextField("permitHouse", form).v();
					confirmBody.append(controller
							.resolve("permitHouseLabel")
							+ " " + house);
					confirmBody.append("\n");
					apartment = tm
							.findTextField("permitApartment", form)
							.v();
					confirmBody.append(controller
							.resolve("permitApartmentLabel")
							+ " "
							+ apartment);
					confirmBody.append("\n");
				} else {
					street = null;
					house = null;
					apartment = null;
				}
				confirmBody
						.append(controller.resolve("permitCarLabel"))
						.append(" ").append(car.getLabel()).append("\n")
						.append("\n");
				confirmBody
						.append(controller.resolve("permitPriceLabel"));
				confirmBody.append(" ").append(rate.totalChargeText);
				String message = controller
						.resolve("permitConfirmPermitPurchaseDialog");
				String acceptPhrase = controller
						.resolve("confirmButton");
				String rejectPhrase = controller.resolve("cancel");
				controller.showConfirmRun(message, confirmBody.toString(),
						acceptPhrase, rejectPhrase, new Runnable() {
					public void run() {
						controller
								.runOnFormThread(new Runnable() {
									public void run() {
										// Checked again when the user confirms, because an upload
										// may still be running: a required row without a file id
										// stops the purchase with a "wait for upload" message.
										Vector fileNames = new Vector();
										Vector attachments = new Vector();
										if (container.attributes != null
												&& (container.attributes.attributes != null)) {
											for (int i = 0; i < container.attributes.attributes
													.size(); i++) {
												final ParamSpec param2 = (ParamSpec) container.attributes.attributes
														.elementAt(i);
												AttachmentField row = (AttachmentField) form
														.e("attachmentRow"
																+ i);
												String imgData = row.getFileId();
												if (param2.isRequired()
														&& (imgData == null)) {
													controller
															.showInfoMessage(
																	StringUtil
																			.replaceAll(
																					controller
																							.resolve("permitErrorAttachmentUploadWaitRequired"),
																					"%s",
																					param2.value),
																	false);
													return;
												}
												// fileNames holds the server file ids that are sent,
												// and attachments holds the local paths that are
												// deleted after a successful purchase.
												if (imgData != null) {
													fileNames
															.addElement(imgData);
													attachments.addElement(row
															.getIconPath());
												}
											}
										}
										controller
												.runTask(createPurchaseCallback(
														car,
														rate,
														dateText,
														fileNames,
														attachments,
														street,
														house,
														apartment));
									}
								});
					}
				});
			}
		}
	}

	/**
	 * Asks every row to retry, then starts the first waiting upload; attachPhotoRows passes on to
	 * the next row after each one ends.
	 */
	private void retryAttachments(r form) {
		PermitContainer container = (PermitContainer) form
				.e("permitData");
		if (container.attributes != null
				&& container.attributes.attributes != null) {
			for (int i = 0; i < container.attributes.attributes.size(); i++) {
				AttachmentField row = (AttachmentField) form
						.e("attachmentRow" + i);
				row.retryUpload(controller);
			}
		}
		form.J();
		attachPhotoRows();
	}

	/**
	 * The openFlow value 1 tells setupPermitSelectors to keep the current detection state instead
	 * of starting over.
	 */
	public void openVerifyForm() {
		MobileApp tm = controller.getTranslationManager();
		if (tm != null) {
			tm.getForm("permitVerifyForm")
					.b("openFlow",
							new Integer(1));
			controller.showForm("permitVerifyForm");
		}
	}

	/**
	 * Only typed plates, flagged true, are stored with "car_store" before they are used.
	 */
	private void storeCar(TextFlag car) throws Exception {
		if (car.isFlagged()) {
			Hashtable params = controller.getParams();
			params.put("data", car.getLabel());
			controller.requestOperationDefault("car_store", params);
		}
	}

	/**
	 * Buys the permit with "permit_purchase". When the limit is reached and the container's
	 * fetchRatingUrl is false, it sets up the waiting list form instead of failing.
	 */
	private TaskCallback createPurchaseCallback(final TextFlag car, final RateRecord rate, final String dateText,
			final Vector fileIds, final Vector iconPaths, final String street, final String house,
			final String apartment) {
		return new TaskCallback() {
			private PermitRecord purchased;
			private String waitingPrefix = null;
			private String waitingLimit = null;

			@Override
			public void onStart(CancellableTask task, Object param) {
				controller.showForm(controller
						.getTranslationManager().getCurrentForm());
			}

			@Override
			public void doInBackground(CancellableTask task, Object param) throws Exception {
				storeCar(car);
				Hashtable params = controller.getParams();
				MobileApp tm = controller.getTranslationManager();
				if (tm != null) {
					r form = tm.getForm("permitPurchaseForm");
					PermitContainer container = (PermitContainer) form
							.e("permitData");
					PermitEntry entry = (PermitEntry) form
							.e("permitListPermit");
					PermitsResponse search = (PermitsResponse) form
							.e("permitSearch");
					// The date goes with the search's time zone id after an "@", and the "data"
					// value becomes "permitCode,rateId,targetType,plate,date@zone".
					String dateValue = dateText + "@" + search.timezoneId;
					if (fileIds != null && !fileIds.isEmpty()) {
						String[] attachment = new String[fileIds.size()];
						for (int i = 0; i < attachment.length; i++) {
							attachment[i] = (String) fileIds.elementAt(i);
						}
						params.put("attachment[]", attachment);
					}
					params.put("data", container.permitCode + "," + rate.rateId + ","
							+ (entry.targetType) + "," + car.getLabel() + ","
							+ dateValue);
					try {
						purchased = (PermitRecord) controller.requestOperationDefault("permit_purchase", params);
					} catch (Exception ex) {
						if (ex instanceof ServiceException) {
							ServiceException err = (ServiceException) ex;
							if ((err.url != null)
									&& err.url.startsWith("err_purchase_permit_limit_reached")) {
								if (false == container.fetchRatingUrl()) {
									// Kept as the prefix for "permit_queue_register";
									// submitWaitingList adds the email, giving
									// "rateId,date@zone,M,email". Returning here without a record
									// makes onSuccess show the waiting list form.
									waitingPrefix = rate.rateId + "," + dateValue + ",M,";
									waitingLimit = err.response.errorInfo;
									return;
								}
							}
						}
						throw ex;
					}
					// Local photos are deleted only after a successful purchase; a failure to
					// delete is only logged.
					deleteTakenPhotos(iconPaths);
					if (purchased.subject != null) {
						controller.addRecentEntry(purchased.subject);
					}
				}
			}

			@Override
			public void onSuccess(CancellableTask task, Object result) {
				controller.runOnFormThread(new Runnable() {
					public void run() {
						controller.stopLoading();
						if (waitingPrefix != null) {
							MobileApp tm = controller.getTranslationManager();
							if (tm != null) {
								r form = tm.getForm("permitAddWaitingListForm");
								form.b("dataPrefix", waitingPrefix);
								controller.getBadge(form).setTitleAndBody(waitingLimit, controller.resolve("permitAddToWaitingListQuestion"));
								controller.showForm("permitAddWaitingListForm");
							}
						} else {
							showPermitForm(purchased);
						}
					}
				});
			}

			@Override
			public void onError(CancellableTask task, Object param,
					Exception ex) {
				controller.stopLoading();
				controller.handleError(task, ex);
			}
		};
	}

	private void deleteTakenPhotos(Vector iconPaths) {
		if (iconPaths != null) {
			try {
				Task o = ConnectionManager
						.openConnection("now-deviceutil:deleteTakenPhotos?");
				o.run2(iconPaths);
			} catch (Exception ex) {
				controller
						.logStackTrace("now-deviceutil:deleteTakenPhotos?");
			}
		}
	}

	/**
	 * Fills both email fields with the stored contact email, or with empty text when there is
	 * none.
	 */
	public void fillEmailFields(r form) {
		MobileApp tm = controller.getTranslationManager();
		if (tm != null) {
			Account2 account = controller.getAccountStore();
			String email = "";
			if ((account != null)
					&& (account.contactEmail != null)) {
				email = account.contactEmail;
			}
			tm.findTextField("email", form).b(email);
			tm.findTextField("repeatEmailField", form).b(email);
			form.J();
		}
	}

	public boolean closePurchaseForm() {
		controller.showForm("permitPurchaseForm");
		return true;
	}

	/**
	 * Registers for the waiting list using the prefix saved by the purchase callback. A failure to
	 * save the email in the wallet is only logged, while a failure to register goes to onError.
	 * After the message, the permit list is reloaded. It returns true in every path.
	 */
	public boolean submitWaitingList() {
		MobileApp tm = controller.getTranslationManager();
		if (tm != null) {
			final r form = tm.getForm("permitAddWaitingListForm");
			final String email = controller.getRepeatedEmail(form);
			if (email != null) {
				controller.runTask(new TaskCallback() {
					private InfoResponse response;

					@Override
					public void onStart(CancellableTask task, Object param) {
						MobileApp tm = controller.getTranslationManager();
						if (tm != null) {
							controller.showForm(tm.getCurrentForm());
						}
					}

					@Override
					public void doInBackground(CancellableTask task, Object param) throws Exception {
						String dataString = (String) form.e("dataPrefix");
						Hashtable params = controller.getParams();
						params.put("data", dataString + email);
						response = (InfoResponse) controller.requestOperationDefault("permit_queue_register", params);
						try {
							controller.storeWalletData("\n" + "contactEmail:" + email);
						} catch (Exception ex) {
							controller.logError("account_store error", ex);
						}
					}

					@Override
					public void onSuccess(CancellableTask task, Object result) {
						controller.stopLoading();
						controller.showMessageWithCallback(response.info, new Runnable() {
							public void run() {
								controller.runOnFormThread(new Runnable() {
									public void run() {
										loadPermitList();
									}
								});
							}
						}, true);
					}

					@Override
					public void onError(CancellableTask task, Object param, Exception ex) {
						controller.stopLoading();
						controller.handleError(task, ex);
					}
				});
			}
		}
		return true;
	}

	/**
	 * Listeners are added once per form, while the title and the reset run on every call. The
	 * openFlow value is cleared after reading, so keeping the state applies to only one showing.
	 */
	public void setupPermitSelectors(final r form) {
		MobileApp tm = controller.getTranslationManager();
		if (controller.isFormNotSetUp(form)) {
			final h_2 typeCombo = tm.findComboBox("permitTypeCombo", form);
			typeCombo.b("comboDialogKey",
					controller.resolve("permitPermitTypeLabel"));
			UiUtils.setActionListener(typeCombo, new com.codename1.l.b.b_2() {
				public void a(a_2 evt) {
					controller.runOnFormThread(new Runnable() {
						public void run() {
							PermitEntry p = selectedPermitType(form);
							if (p != null) {
								confirmPermitType();
							}
						}
					});
				}
			});
			final h_2 groupCombo = tm.findComboBox("permitGroupCombo", form);
			groupCombo.b("comboDialogKey",
					controller.resolve("permitGroupLabel"));
			UiUtils.setActionListener(groupCombo, new com.codename1.l.b.b_2() {
				public void a(a_2 evt) {
					controller.runOnFormThread(new Runnable() {
						public void run() {
							refreshGroupAndType(form);
						}
					});
				}
			});
			final h_2 manualCombo = tm.findComboBox("manualLocationSelectionCombo", form);
			manualCombo.b("comboDialogKey",
					controller.resolve("permitCityLabel"));
			UiUtils.setActionListener(manualCombo, new com.codename1.l.b.b_2() {
				public void a(a_2 evt) {
					controller.runOnFormThread(new Runnable() {
						public void run() {
							Object sel = manualCombo.H();
							if (sel != null && (sel instanceof SerialPair)) {
								SerialPair pair = (SerialPair) sel;
								// Choosing a city by hand clears the old type selection first,
								// then searches that city's permits with the pair's ref.
								resetPermitTypeSection(form);
								form.J();
								controller.runTask(createPermitSearchCallback(pair
										.getFirst(), pair.getSecond()));
							}
						}
					});
				}
			});
			controller.markFormSetUp(form);
		}
		ai titleLabel = tm
				.findTextArea("formTitelText", form);
		String title = controller.resolve("permitPurchaseTitle");
		titleLabel.b(title);
		Integer openFlow = (Integer) form.e("openFlow");
		form.b("openFlow", (Object) null);
		if ((openFlow == null)
				|| (openFlow.intValue() != 1)) {
			resetCityDetection(form);
		}
	}

	/**
	 * Rebuilds the type combo from the group now chosen.
	 */
	private void refreshGroupAndType(r form) {
		MobileApp tm = controller.getTranslationManager();
		if (tm != null) {
			h_2 groupCombo = tm.findComboBox("permitGroupCombo", form);
			h_2 typeCombo = tm.findComboBox("permitTypeCombo", form);
			populateTypeCombo(groupCombo, typeCombo, form);
		}
	}

	/**
	 * Shows the two-button container when a PermitEntry is chosen and the single cancel container
	 * otherwise, then returns the entry or null.
	 */
	private PermitEntry selectedPermitType(r form) {
		MobileApp tm = controller.getTranslationManager();
		PermitEntry entry = null;
		if (tm != null) {
			h_2 combo = tm.findComboBox("permitTypeCombo", form);
			Object sel = combo.H();
			com.codename1.l.k containerLarge = tm.findContainer(
					"largeCancelContainer", form);
			com.codename1.l.k container2 = tm.findContainer(
					"twoButtonsContainer", form);
			if (sel instanceof PermitEntry) {
				controller.showComponent(container2);
				controller.hideComponent(containerLarge);
				entry = (PermitEntry) sel;
			} else {
				controller.hideComponent(container2);
				controller.showComponent(containerLarge);
			}
			form.J();
		}
		return entry;
	}

	/**
	 * Checks the app's state before loading: expired terms, a needed verification or a pending
	 * refresh each take over and skip the list. It returns true in every path.
	 */
	public boolean loadPermitList() {
		if (controller.getPropertyModel().showExpiredTermsForm(false)) {
			return true;
		}
		if (controller.needsVerification()) {
			controller.navigateHome();
			return true;
		}
		if (controller.isRefreshPending()) {
			controller
					.runTask(controller.createPaymentCallback(false, false,
							false, false, 500, false));
			return true;
		}
		controller.runTask(new TaskCallback() {
			private PermitList list;

			@Override
			public void onStart(CancellableTask task, Object param) {
				MobileApp tm = controller.getTranslationManager();
				if (tm != null) {
					controller.showForm(tm.getCurrentForm());
				}
			}

			@Override
			public void doInBackground(CancellableTask task, Object param) throws Exception {
				Hashtable params = controller.getParams();
				list = (PermitList) controller
						.requestOperationDefault("permit_list", params);
			}

			@Override
			public void onSuccess(CancellableTask task, Object result) {
				controller.runOnFormThread(new Runnable() {
					public void run() {
						MobileApp tm = controller.getTranslationManager();
						if (tm != null) {
							r form = tm.getForm("permitsForm");
							w permitsList = tm
									.findFormList("permitsList", form);
							d model = new d();
							for (int i = 0; i < list.items.size(); i++) {
								PermitInfo permitInfo = (PermitInfo) list.items.elementAt(i);
								model.a(permitInfo);
							}
							permitsList.a(model);
							permitsList.a(new SessionListRenderer(tm, controller));
							controller.stopLoading();
							ai title = tm
									.findTextArea("formTitelText", form);
							// An empty list switches to the "no active permits" title and hides
							// the list container.
							String me = controller
									.resolve((model.a() == 0) ? "permitNoActivePermitsTitle"
											: "permitsActiveListTitle");
							title.b(me);
							com.codename1.l.k container2 = tm.findContainer(
									"sessionsListContainer", form);
							if (model.a() == 0) {
								controller.hideComponent(container2);
							} else {
								controller.showComponent(container2);
							}
							controller.showForm("permitsForm");
						}
					}
				});
			}

			@Override
			public void onError(CancellableTask task, Object param,
					Exception ex) {
				controller.stopLoading();
				controller.handleError(task, ex);
			}
		});
		return true;
	}

	public boolean closeVerifyForm() {
		controller.showForm("permitVerifyForm");
		return true;
	}

	/**
	 * The permit screens' entry point: buying a permit starts with the type selection.
	 */
	public void showMain() {
		// Opening through openVerifyForm sets openFlow to 1, so the verify form keeps its current
		// state on this entry.
		openVerifyForm();
	}

	/**
	 * One step back in the permit flow, from the form on screen: the waiting list returns to the
	 * purchase form, the purchase form to the permit type selection, and a permit to the list.
	 */
	public void goBack() {
		MobileApp tm = controller.getTranslationManager();
		r form = tm != null ? tm.getPlatformForm() : null;
		String name = form != null ? form.bf() : null;
		if ("permitAddWaitingListForm".equals(name)) {
			closePurchaseForm();
		} else if ("permitPurchaseForm".equals(name)) {
			closeVerifyForm();
		} else if ("permitForm".equals(name)) {
			loadPermitList();
		}
	}

	/**
	 * The permit flow has no forward step of its own, so nothing is done.
	 */
	public void goForward() {
	}

	/**
	 * Leaves the permit flow for the home screen.
	 */
	public void back() {
		// Goes home directly, whichever permit form is on screen.
		controller.navigateHome();
	}

	/**
	 * Leaving the permit form ends its car check polling: a newer openCounter stops the running
	 * chain at its next run. Every other form is left alone.
	 */
	public void onFormLeave(r form) {
		// Only leaving the permit form raises the counter; the running polling chain sees a stale
		// number and cancels its timer.
		if (form != null && "permitForm".equals(form.bf())) {
			openCounter++;
		}
	}

}
