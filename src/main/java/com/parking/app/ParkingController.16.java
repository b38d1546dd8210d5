/*
 * Drives zone verification and the start of a parking session, and keeps the turned-off comm
 * warnings in sync with the server. Task callbacks built by createVerifyListener,
 * createVerifyCallback and createWarningCallback call server operations with the map from
 * getParams. They store the results in callback or controller fields (parser, group, bookingData),
 * and then on the form thread fill and show forms. showStartForm is the shared end point: it picks
 * the outlet review form, the EVC start form or the general start form. Each doInBackground writes
 * state that the matching onSuccess reads, so onSuccess must run after it. The session-mode verify
 * callback likewise needs its onStart runnable to run before doInBackground.
 */
package com.parking.app;
import com.app.payment.ConnectorUtils;
import com.parking.app.payment.SessionManager;
import com.b.permit.response.AmountHolder;
import com.codename1.l.h_2;

import ee.brivono.framework.params.ParamsHandler;
import ee.brivono.framework.mobile.model.Account2;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.model.ParkingZoneParser;
import ee.brivono.framework.mobile.model.SessionState;
import ee.brivono.framework.mobile.GpsLocation;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.MediaEngine;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.Labeled;
import ee.brivono.framework.mobile.StringUtil;
import com.app.payment.Refreshable;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.data.DataListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

public class ParkingController extends app.ui.AbstractComponentHandler implements
		ee.brivono.framework.mobile.model.Connector, MobileApp.FormListener,
		ee.brivono.framework.mobile.LocationListener2, ee.brivono.framework.mobile.net.Session,
		Refreshable, Availability, Gateway, SessionProvider, DataListener,
		ee.brivono.framework.mobile.notify.TimerProvider
{
	/**
	 * First choice of location for createVerifyListener; when it is null and nothing is cached,
	 * getBestLocation is asked instead.
	 */
	GpsLocation currentLocation = null;
	private boolean busy7 = false;
	public Account2 account = null;
	public ParkingZoneParser bookingData = null;
	private ParamsHandler commandRouter;
	/**
	 * Static, so every controller reads and writes records with the same Vector, always passed
	 * together with navigator to StringUtil.
	 */
	static final Vector listeners = new Vector();
	private static int pollIntervalMs = 250;
	private static int maxRetries = 2;
	private com.codename1.l.t accountForm;
	Vector items2;
	MediaEngine navigator;
	/**
	 * Its isCarSelectionEnabled result decides whether the start form gets a car combo or only a
	 * default car number.
	 */
	ParkingConfig accountState;
	private boolean dirty;
	com.codename1.l.v statusLabel;
	private String appName;
	/**
	 * When non-null, getBestLocation invokes "giveTheBestPossibleLocation" on it, and the verify
	 * listener stops the verification task before searching.
	 */
	Task gpsBridge;
	private int failureCount;
	private ScheduledTask appState;
	public String title;
	Timer refreshTimer;
	private boolean hasHistory;
	long lastActivityTime;
	protected SessionManager sessionManager;
	/**
	 * Its only work is showing the held form from doInBackground; start, success and error do
	 * nothing, so a failure while showing is dropped.
	 */
	private class FormCallback implements MobileApp.TaskCallback
	{
		/**
		 * The form that will be shown.
		 */
		private com.codename1.l.r form;

		FormCallback(com.codename1.l.r f)
		{
			form = f;
		}

		@Override
		public void doInBackground(MobileApp.CancellableTask mr, Object h)
				throws Exception
		{
			showFormContent(form);
		}

		@Override
		public void onSuccess(MobileApp.CancellableTask mr, Object h)
		{
		}

		@Override
		public void onError(MobileApp.CancellableTask mr, Object h, Exception ex)
		{
		}

		@Override
		public void onStart(MobileApp.CancellableTask mr, Object h)
		{
		}
	}
	int pendingCount = 0;
	protected SessionState activeSession;
	protected MobileApp formManager;
	/**
	 * When set, verification skips the asset search and uses this value as the partner id; it also
	 * stops the verify callback from scheduling a refresh on error.
	 */
	public String deviceToken;

	/**
	 * Returns null both when there is no bridge and when the invoke throws (the error is logged),
	 * so callers must handle null.
	 */
	public GpsLocation getBestLocation()
	{
		if (gpsBridge != null)
		{
			try
			{
				return (GpsLocation) gpsBridge.invoke("giveTheBestPossibleLocation");
			} catch (Exception x)
			{
				logError("giveTheBestPossibleLocation", x);
				return null;
			}
		} else
		{
			return null;
		}
	}

	/**
	 * Builds the callback that verifies the given location number.
	 * 
	 * @param locationNumber
	 *            the location number entered by the user.
	 * @return the callback that performs the verification.
	 */
	public MobileApp.TaskCallback createVerifyListener(final String locationNumber)
	{
		// doInBackground fills parser and group, and onSuccess passes them to showStartForm on the
		// form thread; a thrown exception goes to onError instead.
		MobileApp.TaskCallback rv = new MobileApp.TaskCallback()
		{
			private ParkingZoneParser parser;
			private com.app.payment.SessionGroup group;

			@Override
			public void doInBackground(MobileApp.CancellableTask mr, Object h) throws Exception
			{
				// Reset so that a run ending with several matching assets (asset stays null, no
				// verify call) reaches showStartForm with null zone params, not an earlier result.
				parser = null;
				com.b.permit.response.AssetEntry asset;
				GpsLocation gp = currentLocation;
				com.b.permit.response.LocationList tlist = getCachedLocation(gp);
				// nothing cached and no known location: ask for the best available one
				if (tlist == null && gp == null)
				{
					gp = getBestLocation();
					if (gp != null)
					{
						tlist = getCachedLocation(gp);
					}
				}
				if (gpsBridge != null)
				{
					stopVerificationTask();
				}
				// Read once into a local so the whole run takes one branch even if the field
				// changes meanwhile.
				String tDeviceToken = deviceToken;
				int extraZones = 0;
				if (tDeviceToken == null)
				{
					if (tlist == null && gp != null)
					{
						tlist = determineLocation(gp);
					}
					// extraZones acts as a flag: 1 when at least one location ref is known, which
					// makes the first search ref-qualified.
					if (tlist != null && tlist.locations.size() > 0)
					{
						extraZones = 1;
					}
					Hashtable x = getParams();
					x.put("services", "parking");
					// The data is "number,ref,50": number "123" with first ref "R1" gives
					// "123,R1,50", and with no refs "123,,50".
					x.put("data", locationNumber + "," + (extraZones > 0
							? ((com.parking.app.response.LocationEntry) tlist.locations.elementAt(0)).ref
							: "") + "," + 50);
					com.b.permit.response.AssetListResponse ares = (com.b.permit.response.AssetListResponse) requestOperationDefault("asset_search", x);
					// if there is nothing found, then start iterating through the locations...
					com.b.permit.response.AssetListResponse seg2 = null;
					// Tries the remaining refs in order until a search finds assets. For example,
					// with refs R1, R2 and R3 and no match anywhere, it searches with R1, R2 and
					// R3, then runs the ref-less search into seg2.
					if (ares.assets.isEmpty() && extraZones > 0)
					{
						for (int i = 1; ares.assets.isEmpty() && i < tlist.locations.size(); i++)
						{
							Hashtable x2 = getParams();
							x2.put("services", "parking");
							x2.put("data", locationNumber + ","
									+ ((com.parking.app.response.LocationEntry) tlist.locations.elementAt(i)).ref + "," + 50);
							ares = (com.b.permit.response.AssetListResponse) requestOperationDefault("asset_search", x2);
						}
						// last resort is there is nothing found, no location asset search...
						if (ares.assets.isEmpty())
						{
							Hashtable x2 = getParams();
							x2.put("services", "parking");
							x2.put("data", locationNumber + ",,50");
							seg2 = (com.b.permit.response.AssetListResponse) requestOperationDefault("asset_search", x2);
						}
					}
					asset = null;
					Vector dlist = ares.assets;
					// A result from a ref-qualified search is preferred; the ref-less fallback
					// list is used only when that result is empty.
					if (dlist.isEmpty() && seg2 != null)
					{
						dlist = seg2.assets;
					}
					// if still nothing was found, then the verification failed
					if (dlist.isEmpty())
					{
						// Goes to onError, which clears startZoneField, shows the verify form
						// again and passes the exception to handleError.
						throw new Exception(resolve("locationNumberNotRecognized"));
					}
					// The fourth argument is true when the list came from a search without a ref,
					// meaning either no refs were known or the ref-less fallback ran.
					group = new com.app.payment.SessionGroup(locationNumber, dlist, resolve("hintComboSelect"), extraZones == 0 || seg2 != null, ParkingController.this, StringUtil.readRecord(navigator, listeners, "selectedProvider"));
					// Only a single match is verified right away; with several, parser stays null
					// and the group holds the choices.
					if (dlist.size() == 1)
					{
						asset = (com.b.permit.response.AssetEntry) dlist.elementAt(0);
					}
					else
					{
						// if only found through the location search then do the search again without it
						if (extraZones > 0 && seg2 == null)
						{
							Hashtable x2 = getParams();
							x2.put("services", "parking");
							x2.put("data", locationNumber + ",,50");
							seg2 = (com.b.permit.response.AssetListResponse) requestOperationDefault("asset_search", x2);
							group.refreshItems(seg2.assets, ParkingController.this);
						}
					}
				}
				else
				{
					// With a device token no search happens; the asset is built from the token,
					// and its display fields are filled from the verify result below.
					asset = new com.b.permit.response.AssetEntry();
					asset.partnerId = tDeviceToken;
				}
				if (asset != null)
				{
					Hashtable x2 = getParams();
					x2.put("services", "parking");
					x2.put("data", locationNumber);
					x2.put("partnerID", asset.partnerId);
					x2.put("triggeredBy", "manual");
					parser = (ParkingZoneParser) requestOperationDefault("parking_verify", x2);
					if (tDeviceToken != null)
					{
						Vector p = new Vector();
						// Display name rule: primaryName if not blank, else secondaryName if not
						// blank, else fallbackName.
						asset.assetMatch = parser.locationInfo.primaryName != null
								&& parser.locationInfo.primaryName.trim().length() > 0 ? parser.locationInfo.primaryName
								: parser.locationInfo.secondaryName != null
										&& parser.locationInfo.secondaryName.trim().length() > 0 ? parser.locationInfo.secondaryName
										: parser.locationInfo.fallbackName;
						asset.assetType = parser.locationInfo.typeCode;
						asset.partnerName = parser.partnerName;
						asset.zoneMatch = parser.zoneId;
						p.addElement(asset);
						group = new com.app.payment.SessionGroup(locationNumber, p, resolve("hintComboSelect"), true, ParkingController.this, StringUtil.readRecord(navigator, listeners, "selectedProvider"));
					}
					// Passes the converted verify result with the asset's partner id to the group,
					// which showStartForm then receives.
					group.setFilterForKey(toParkingResult(parser), asset.partnerId);
				}
			}

			@Override
			public void onSuccess(final MobileApp.CancellableTask mr, Object h)
			{
				// Always opens the start flow with "verifyForm"/"inManual" as the previous form
				// and extra, even when parser is null.
				runOnFormThread(new Runnable()
				{
					@Override
					public void run()
					{
						showStartForm("verifyForm", "inManual", group, null, parser, true);
					}
				});
			}

			@Override
			public void onError(final MobileApp.CancellableTask mr, Object h, Exception ex)
			{
				// The form is fetched on the calling thread, and its zone field is cleared on the
				// form thread; showVerifyForm then shows the form for a retry.
				final com.codename1.l.r s = formManager.getForm("verifyForm");
				runOnFormThread(new Runnable()
				{
					@Override
					public void run()
					{
						formManager.findTextField("startZoneField", s).b("");
					}
				});
				showVerifyForm();
				handleError(mr, ex);
			}

			@Override
			public void onStart(MobileApp.CancellableTask mr, Object h)
			{
			}
		};
		return rv;
	}

	/**
	 * Displays the verification form again.
	 */
	public void showVerifyForm()
	{
		// Used by both verification error paths so the user can enter a number again; the form
		// itself is shown through runOnFormThread.
		hasHistory = false;
		stopLoading();
		final com.codename1.l.r verifyForm = formManager.getForm("verifyForm");
		formManager.findTextField("startZoneField", verifyForm).c(true);
		runOnFormThread(new Runnable()
		{
			@Override
			public void run()
			{
				verifyForm.J();
			}
		});
	}

	/**
	 * Implements the labeled interface for a zone or a street location.
	 * 
	 * @param entry
	 *            Zone or street location.
	 * @return labeled object.
	 */
	public Labeled canHandle(final com.b.permit.response.AssetEntry entry)
	{
		// construct the item text (for display)
		final String v = entry.assetType != null && entry.assetType.trim().length() > 0 ? entry.assetMatch
				: entry.zoneMatch != null && entry.zoneMatch.length() > 0 ? entry.zoneMatch
						: entry.assetMatch != null ? entry.assetMatch : "";
		// The text is fixed when the label is built. Example: assetType blank and zoneMatch "Z1"
		// give "Z1"; assetType set gives assetMatch. getDetail instead reads partnerName each time
		// it is called.
		return new Labeled()
		{
			@Override
			public String getText()
			{
				return v;
			}

			@Override
			public String getDetail()
			{
				return entry.partnerName;
			}
		};
	}

	private void handleFormRequest(String formName)
	{
		// This one name resumes navigation instead of showing a form; any other name is shown, and
		// setupCancelForm then runs on it.
		if ("normalFormAfetrParkignCheck".equals(formName))
		{
			resumeNavigation();
		}
		else
		{
			formManager.showFormNamed(formName);
			com.codename1.l.r form = formManager.getForm(formName);
			setupCancelForm(form);
		}
	}

	public void openParkingForm(String parentForm, String previousExtra, String zoneId, String partnerId,
			AmountHolder queryStatus, boolean internal)
	{
		// Builds a one-entry group from a result obtained earlier, so no server call is made;
		// queryStatus must hold a non-null amount, since partnerName is read from it directly.
		Vector v = new Vector();
		com.b.permit.response.AssetEntry entry = new com.b.permit.response.AssetEntry();
		entry.assetMatch = zoneId;
		entry.partnerId = partnerId;
		entry.partnerName = queryStatus.getAmount().partnerName;
		v.addElement(entry);
		com.app.payment.SessionGroup g = new com.app.payment.SessionGroup(zoneId, v, "", true,
				this, StringUtil.readRecord(navigator, listeners, "selectedProvider"));
		g.setFilterForKey(queryStatus, partnerId);
		ParkingZoneParser params = queryStatus.getAmount();
		showStartForm(parentForm, previousExtra, g, null, params, internal);
	}

	/**
	 * Shows the form that fits the verified zone: the outlet forms for a
	 * single charging zone with outlet numbers, otherwise the start form.
	 */
	private void showStartForm(final String previousFormName, final String previousExtra,
			final com.app.payment.SessionGroup group, final String idValue, final ParkingZoneParser zoneParams,
			final boolean canHandle)
	{
		MobileApp formManager = ParkingController.this.formManager;
		// The outlet path is taken only when this property is "1" and the group has exactly one
		// item, a CountryOption whose result is an external zone.
		boolean outlets = "1".equals(MobileApp.getProperty("X-Parking-Separate-EVC-Form"));
		if (outlets && group.getItemCount() == 1)
		{
			Object item = group.getItemAt(0);
			if (item instanceof com.app.payment.CountryOption)
			{
				final AmountHolder aq = ((com.app.payment.CountryOption) item).getQueryState();
				final ParkingZoneParser evc = aq != null ? aq.getAmount() : null;
				if (evc != null && evc.isExternalZone())
				{
					// Display the list of outlets if there are outlet numbers, the
					// duration rule allows it and the access control mode of the
					// zone is not R.
					String outletNumbersStr = evc.handleText("outletNumbersList");
					if (outletNumbersStr != null)
					{
						final String[] outlets2 = ConnectorUtils.splitList(outletNumbersStr);
						if (outlets2.length > 0)
						{
							// Passes either when the zone has no duration rule or when the rule
							// does not allow parking at this moment.
							if (!evc.durations.available || !evc.durations.isAvailableNow())
							{
								if (!"R".equals(evc.accessControlMode))
								{
									// With canHandle true and zone params present, the review form
									// is shown; otherwise the EVC start form opens directly.
									if (outlets && canHandle && zoneParams != null)
									{
										runOnFormThread(new Runnable()
										{
											@Override
											public void run()
											{
												// If checkZoneVerify returns true, neither form is
												// filled or shown.
												if (PaymentHandler.checkZoneVerify(ParkingController.this.formManager.getPlatformForm(),
														ParkingController.this, evc))
												{
													return;
												}
												final com.codename1.l.r outletForm = ParkingController.this.formManager.getForm("assetReviewForm");
												outletForm.b("zoneVerifyData", zoneParams);
												ServiceLocator.buildOutletPanel(outletForm, ParkingController.this,
														ParkingController.this.formManager, outlets2);
												// Missing names become empty strings, so toUpperCase
												// below never runs on null.
												String town = zoneParams.locationInfo.locationName == null ? ""
														: zoneParams.locationInfo.locationName;
												String country = zoneParams.locationInfo.parentName == null ? ""
														: zoneParams.locationInfo.parentName;
												ParkingController.this.formManager.findLabel("locationDetermineTitle", outletForm).b(
														resolve("welcomeHi"));
												// Every "%s" in the welcome text is replaced by the
												// account's display name; account must be non-null
												// here.
												String this2 = StringUtil.replaceAll(resolve("startNameWelcome"),
														"%s", account.getDisplayName());
												setLabelValue(ParkingController.this.formManager.findNamedLabel(
														"locationDetermineUserLabel", outletForm), this2);
												ParkingController.this.formManager.findLabel("locationDetermineSuffix", outletForm).b(
														resolve("welcomeAt"));
												ParkingController.this.formManager.findLabel("determinedLocationName", outletForm).b(town.toUpperCase());
												ParkingController.this.formManager.findLabel("determinedLocationParentName", outletForm).b(country.toUpperCase());
												// Bundles this call's arguments so the review form
												// carries everything showStartForm was given.
												outletForm.b("assetReviewFormData", 
													new com.b.permit.response.OrderRequest(previousFormName, previousExtra,
														idValue, group, zoneParams));
												showForm2("assetReviewForm");
											}
										});
										// The return keeps the general start form from also being
										// scheduled.
										return;
									}
									runOnFormThread(new Runnable()
									{
										@Override
										public void run()
										{
											final com.codename1.l.r outletForm = ParkingController.this.formManager.getForm("startFormEVC");
											outletForm.b("zoneVerifyData", evc);
											ServiceLocator.buildOutletPanel(outletForm, ParkingController.this,
													ParkingController.this.formManager, outlets2);
											outletForm.J();
											outletForm.b("previousFormName", previousFormName);
											outletForm.b("previousExtra", previousExtra);
											showFormContent(outletForm);
										}
									});
									return;
								}
							}
						}
					}
				}
			}
		}
		// Reached for every case that did not return above, including a disabled property, several
		// items, or a zone without outlets.
		runOnFormThread(new Runnable()
		{
			@Override
			public void run()
			{
				final com.codename1.l.r startForm = ParkingController.this.formManager.getForm("startForm");
				// if the car field is empty, then populate it with a
				// default value
				com.codename1.l.aj f = ParkingController.this.formManager.findTextField("carField", startForm);
				// A default car number is written only when the field is empty and the account has
				// one.
				String carNo2 = f.v();
				if (carNo2 == null || carNo2.length() == 0)
				{
					if (account != null && account.defaultCarNo != null)
					{
						f.b(account.defaultCarNo);
					}
				}
				ParkingController.this.formManager.findTextField("accessCodeField", startForm).b("");
				ParkingController.this.formManager.findTextField("spaceField", startForm).b("");
				ParkingController.this.formManager.findTextField("idField", startForm).b(
						idValue != null ? idValue : "");
				h_2 carList = ParkingController.this.formManager.findComboBox("carSelectCombo",
						startForm);
				carList.b(resolve("selectCarHint"));
				// start setting up the car number fields
				com.codename1.l.aj cfield = ParkingController.this.formManager.findTextField("carField", startForm);
				// With car selection enabled, populateCarSelector clears the text field and fills
				// the combo; otherwise a blank field gets the default car again.
				if (ParkingController.this.accountState.isCarSelectionEnabled())
				{
					populateCarSelector(cfield, carList);
				} else
				{
					if (cfield.v().trim().length() == 0 && account.defaultCarNo != null)
					{
						ParkingController.this.formManager.findTextField("carField", startForm).b(
								account.defaultCarNo);
					}
				}
				final h_2 comboBox = ParkingController.this.formManager.findComboBox
						("locationCombo", startForm);
				// The group becomes the combo's data; the type of the selected item then decides
				// between updateStartForm and hiding rows.
				comboBox.a(group);
				showComponent(ParkingController.this.formManager.findComponent(
						"locationRow", (com.codename1.l.k) startForm));
				if (comboBox.H() instanceof com.app.payment.CountryOption)
				{
					updateStartForm();
				} else
				{
					hideRowsForForm(startForm);
				}
				// Stored as form properties, like the EVC path does, so the form keeps where it
				// was opened from.
				startForm.b("previousFormName", previousFormName);
				startForm.b("previousExtra", previousExtra);
				showFormContent(startForm);
			}
		});
	}

	/**
	 * This method populates a combo box with the list of car numbers that are
	 * registered by the account.
	 */
	protected void populateCarSelector(com.codename1.l.aj cfield, h_2 carList)
	{
		// Passes null, so no car is preselected or added.
		populateCarSelector(cfield, carList, null);
	}
	/**
	 * This method populates a combo box with the list of car numbers that are
	 * registered by the account and selects the given car number.
	 */
	protected void populateCarSelector(com.codename1.l.aj cfield, h_2 carList, String selectedCarNo)
	{
		// clear cfield text box value
		cfield.b("");
		com.codename1.l.e.d cd = buildCarDialog();
		// is selectedCarNo included among items? if yes then select it,
		// otherwise add it
		if (selectedCarNo != null)
		{
			int sindex = -1;
			// The loop stops at the first entry equal to selectedCarNo; when none matches, the
			// number is added and the index computed after adding is selected.
			for (int i = 0; sindex == -1 && i < cd.a(); i++)
			{
				if (selectedCarNo.equals((String) cd.a(i)))
				{
					sindex = i;
				}
			}
			if (sindex == -1)
			{
				cd.a(selectedCarNo);
				sindex = cd.a() - 1;
			}
			cd.c(sindex);
		}
		// Added after the cars, including any added selectedCarNo, so it comes last.
		cd.a(resolve("enterAnotherCar"));
		carList.a(cd);
	}

	private void handleLocationSelection(final com.codename1.l.r s)
	{
		// A CountryOption selection goes to checkLocationSelection; anything else opens the combo
		// after the form passes validation.
		if (formManager.findComboBox("locationCombo", s).H() instanceof 
				com.app.payment.CountryOption)
		{
			checkLocationSelection();
		}
		else
		{
			applyCarSelection
					(formManager.findComboBox("locationCombo", s), s, true);
		}
	}

	public static void requestRating(com.codename1.l.aj t)
	{
		if (!t.w())
		{
			return;
		}
		t.aQ();
		hideBusyIndicator();
	}

	private static void hideBusyIndicator()
	{
		com.codename1.l.n.d().a(new Runnable()
		{
			@Override
			public void run()
			{
				com.codename1.l.n.d().b(true);
			}
		});
	}

	/**
	 * Returns without opening when the combo check fails, or when ttd is set and validateForm
	 * rejects the form.
	 */
	private void applyCarSelection(final h_2 combo, final com.codename1.l.r form, boolean ttd)
	{
		if (!combo.be())
		{
			return;
		}
		// just in case, try to validate the form
		if (ttd)
		{
			if (!validateForm(combo))
			{
				return;
			}
		}
		ee.brivono.framework.mobile.menu.ComboboxOpener.open(combo);
	}

	/**
	 * Builds the callback that verifies a zone, either with the given
	 * parameters or with the data of the active session.
	 */
	private MobileApp.TaskCallback createVerifyCallback(final Hashtable extraParams, final String token)
	{
		// Two modes: non-null extraParams verifies a manually entered zone, while null re-verifies
		// the active session and then shows the stop form.
		MobileApp.TaskCallback v = new MobileApp.TaskCallback()
		{
			/**
			 * The verification result.
			 */
			private AmountHolder result;
			/**
			 * The partner ID.
			 */
			private String partnerId;
			String pendingKey = null;
			/**
			 * The data sent for verification.
			 */
			private String dataValue;

			@Override
			public void onStart(MobileApp.CancellableTask mr, Object a)
			{
				runOnFormThread(new Runnable()
				{
					@Override
					public void run()
					{
						// doInBackground reads the partnerId and dataValue set here, so they are
						// filled only if this runnable runs before it.
						if (extraParams != null)
						{
							final com.codename1.l.r verifyForm = formManager.getForm("verifyForm");
							prepareZoneField(formManager.findTextField("startZoneField", 
									verifyForm), verifyForm);
						} else
						{
							final com.codename1.l.r platformForm = formManager.getPlatformForm();
							applyFormLoading(platformForm, statusLabel);
							final ParkingSession session = activeSession.getSession();
							partnerId = session.ownerPartnerID;
							// Non-blank alternateData wins; for example, alternateData "  " falls
							// back to zoneID.
							if (session.alternateData != null && session.alternateData.trim().length() > 0)
							{
								dataValue = session.alternateData;
							}
							else
							{
								dataValue = session.zoneID;
							}
							platformForm.J();
						}
					}
				});
			}

			/**
			 * Loads the data in the background.
			 */
			@Override
			public void doInBackground(MobileApp.CancellableTask mr, Object a) throws Exception
			{
				Hashtable x = getParams();
				if (extraParams != null)
				{
					// "services" is put after the copy, so it is "parking" even if extraParams
					// holds another value.
					StringUtil.copyInto(x, extraParams);
				} else
				{
					x.put("partnerID", partnerId);
					x.put("data", dataValue);
				}
				x.put("services", "parking");
				// Stored in the controller field, so the manual onSuccess below, and any other
				// reader, sees the latest result.
				bookingData = (ParkingZoneParser) requestOperationDefault("parking_verify", x);
				result = toParkingResult(bookingData);
			}

			@Override
			public void onSuccess(MobileApp.CancellableTask mr, Object a)
			{
				// Session mode shows the stop form; failing to reset the extend button's click
				// time is only logged and does not stop the form from showing.
				if (extraParams == null)
				{
					runOnFormThread(new Runnable()
					{
						@Override
						public void run()
						{
							com.codename1.l.r scr = formManager.getForm
									("stopForm");
							com.codename1.l.d_2 stopButton = formManager
									.findButton("extendButton", scr);
							if (stopButton != null)
							{
								try
								{
									ee.brivono.framework.mobile.ConnectionManager.openConnection
											("now-ui:resetButtonLastClickTime").resetClickTime(stopButton);
								} catch (Exception x)
								{
									logError("resetButtonLastClickTimeEx", x);
								}
							}
							formManager.showFormNamed("stopForm");
						}
					});
				} else
				{
					final MobileApp formManager2 = formManager;
					// Manual mode builds a one-entry group from bookingData. Unlike the
					// device-token path, assetMatch has no fallbackName step, and the token is
					// passed as the idField value.
					MobileApp.callSerially(new Runnable()
					{
						@Override
						public void run()
						{
							Vector p = new Vector();
							com.b.permit.response.AssetEntry entry = new com.b.permit.response.AssetEntry();
							entry.partnerId = bookingData.partnerId;
							entry.partnerName = bookingData.partnerName;
							entry.assetMatch = bookingData.locationInfo.primaryName != null
									&& bookingData.locationInfo.primaryName.trim().length() > 0 ? bookingData.locationInfo.primaryName
									: bookingData.locationInfo.secondaryName;
							entry.assetType = bookingData.locationInfo.typeCode;
							entry.zoneMatch = bookingData.zoneId;
							p.addElement(entry);
							com.app.payment.SessionGroup sg = new com.app.payment.SessionGroup(bookingData.locationInfo.primaryName, p, "",
									true, ParkingController.this, StringUtil.readRecord(navigator, listeners, "selectedProvider"));
							sg.setFilterForKey(result, bookingData.partnerId);
							showStartForm("verifyForm", "inManual", sg, token,
									bookingData, true);
						}
					});
				}
			}

			@Override
			public void onError(MobileApp.CancellableTask mr, Object a, Exception ex)
			{
				// Manual mode returns to the verify form, while session mode only ends loading; a
				// refresh is scheduled only in manual mode without a device token.
				if (extraParams != null)
				{
					showVerifyForm();
				} else
				{
					stopLoading();
				}
				if (extraParams != null && deviceToken == null)
				{
					scheduleRefresh(true, 3);
				}
				handleError(mr, ex);
			}
		};
		return v;
	}

	private String getStartFormName(ParkingZoneParser params)
	{
		// The first matching check wins: external gives EVC, normal gives PBS, inner gives ID and
		// temporary gives Ticket; null params or no match give "startFormCar".
		String formName = "startFormCar";
		if (params != null)
		{
			if (params.isExternalZone())
			{
				formName = "startFormEVC";
			} else
			{
				if (params.isNormalZone())
				{
					formName = "startFormPBS";
				} else
				{
					if (params.isInnerZone())
					{
						formName = "startFormID";
					} else
					{
						if (params.isTemporaryZone())
						{
							formName = "startFormTicket";
						}
					}
				}
			}
		}
		return formName;
	}

	/**
	 * Sends the turned-off comm warnings to the server and stores the ones
	 * that are still pending.
	 */
	private void updateTurnedOffWarnings(String[] p, String[] q, String[] comm)
	{
		// m holds the keys from p and q; keys already in the stored turnedOffWarnings list move
		// from m to tows.
		Hashtable m = new Hashtable();
		// collect the warning keys
		for (int i = 0; i < p.length; i++)
		{
			m.put(p[i], "");
		}
		for (int i = 0; i < q.length; i++)
		{
			m.put(q[i], "");
		}
		// begin to go through the turned off warnings
		String tow = StringUtil.readRecord(navigator, listeners, "turnedOffWarnings");
		Hashtable tows = new Hashtable();
		if (tow != null)
		{
			String[] p2 = StringUtil.splitTokens(tow, "|");
			for (int i = 0; i < p2.length; i++)
			{
				m.remove(p2[i]);
				tows.put(p2[i], "");
			}
		}
		// Each stored key found in comm is sent as "2,0,2,<key>" and dropped from tows only if the
		// request succeeds, so a failed request keeps it for the next run.
		for (int i = 0; i < comm.length; i++)
		{
			// turn it off
			if (tows.containsKey(comm[i]))
			{
				try
				{
					Hashtable x = getParams();
					x.put("data", "2,0,2," + comm[i]);
					requestOperationDefault("parking_set_comm", x);
					tows.remove(comm[i]);
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		int ysec = 300;
		Hashtable times = sessionManager.
				collectTimes();
		// Threshold in seconds: now minus the valet delay, plus 300. For example, now 1,000,000 s
		// and delay 60 give 999,940 + 300 = 1,000,240; only keys whose time is greater trigger
		// "2,1,2,<key>".
		int thres = (int) ((System.currentTimeMillis() - getValetDelay() * 1000L) / 1000L)
				+ ysec;
		Enumeration k = m.keys();
		while (k.hasMoreElements())
		{
			String comm2 = (String) k.nextElement();
			Integer ts = (Integer) times.get(comm2);
			if (ts != null && ts.intValue() > thres)
			{
				// trigger the turned off event
				try
				{
					Hashtable x = getParams();
					x.put("data", "2,1,2," + comm2);
					requestOperationDefault("parking_set_comm", x);
					tows.put(comm2, "");
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		// the warnings left in tows that still have a time are stored back
		StringBuffer buf = new StringBuffer();
		k = tows.keys();
		while (k.hasMoreElements())
		{
			String comm2 = (String) k.nextElement();
			// Keys with no entry in times are left out, so they drop from the stored list.
			if (times.get(comm2) != null)
			{
				if (buf.length() > 0)
				{
					buf.append("|");
				}
				buf.append(comm2);
			}
		}
		// A failed write is logged and not rethrown, so the background task still ends normally.
		try
		{
			StringUtil.writeRecordSync(navigator, listeners, "turnedOffWarnings",
					buf.toString());
		} catch (Exception x)
		{
			logError("rem conf failed", x);
		}
	}

	/**
	 * Builds the callback that updates the turned-off comm warnings in the
	 * background.
	 */
	private MobileApp.TaskCallback createWarningCallback(final String[] p, final String[] q, final String[] comm)
	{
		// All work runs in doInBackground; start, success and error are empty, so an exception
		// that escapes updateTurnedOffWarnings is silently dropped.
		MobileApp.TaskCallback rv = new MobileApp.TaskCallback()
		{
			@Override
			public void onStart(MobileApp.CancellableTask mr, Object result)
			{
			}

			@Override
			public void doInBackground(MobileApp.CancellableTask mr, Object result)
					throws Exception
			{
				updateTurnedOffWarnings(p, q, comm);
			}

			@Override
			public void onSuccess(MobileApp.CancellableTask mr, Object result)
			{
			}

			@Override
			public void onError(MobileApp.CancellableTask mr, Object result, Exception res)
			{
			}
		};
		return rv;
	}
}
