/*
 * Static helpers behind the parking-location flow. queryLocation starts the GPS and alternate
 * queries and stores a PendingResult on the controller, and start schedules a LocationQueryTask on
 * the form thread to consume it. determineLocation turns a wrapped location into an Itinerary
 * through server requests: asset_determine in silent mode, and otherwise the charging determiner
 * or location_determine followed by asset_list. It then filters the asset list and decides whether
 * to offer it. updateVerifyForm renders the itinerary, and the TaskCallback factories run the
 * parking_verify request for a chosen asset. The static stopped flag, set by stop and cleared by
 * start, makes late background results be dropped.
 */
package com.parking.app;

import com.app.payment.HistoryRecord;
import com.app.payment.HistoryRow;
import com.parking.app.common.analytics.MixpanelLogger;
import com.b.permit.response.AmountHolder;
import com.b.permit.response.AssetInfo;
import com.b.permit.response.AssetsResponse;
import com.b.permit.response.LocationList;
import com.b.permit.response.LocationRef;
import com.b.a.ticket.Itinerary;
import com.b.a.ticket.PendingResult;
import com.b.a.g.form.FormBuilder;
import com.b.a.g.form.LocationDeterminer;
import com.selvevia.car.CarRegistrationFlow;
import com.b.a.g.list.ListItemPainter;

import ee.brivono.framework.mobile.GpsLocation;
import ee.brivono.framework.mobile.GpsLocationWrapper;
import ee.brivono.framework.mobile.LocationSource;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.MobileApp.CancellableTask;
import ee.brivono.framework.mobile.MobileApp.TaskCallback;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.model.AssetList;
import ee.brivono.framework.mobile.model.ParkingZoneParser;
import ee.brivono.framework.mobile.model.Reservation;
import ee.brivono.framework.mobile.model.Account2;

import java.util.Hashtable;
import java.util.Vector;

public class ParkingLocator {
	
	/**
	 * Read by LocationQueryTask and the determine listener to discard results after stop.
	 */
	static boolean stopped;
	
	/**
	 * Uses the normal timeout of 1,200,000 ms: a location aged 1,199,999 ms is returned, one aged
	 * 1,200,000 ms gives null, as does a null location.
	 */
	public static GpsLocation validLocation(GpsLocation loc, long timeStamp, long currentTime){
		if(loc!=null && (currentTime-timeStamp<getQueryTimeout(true))){
			return loc;
		} else {
			return null;
		}
	}
		
	public static void queryLocation(final ParkingController controller){
		// Stored before any bridge call so LocationQueryTask can take it right after this returns.
		final PendingResult result = new PendingResult();
		controller.setPendingResult(result);
		boolean querying = false;
		if(controller.isGpsSupported()) {
			final Task gps = controller.getGpsBridge();
			if(gps!=null){
				querying = true;
				if(isEnabled()) {
					try {
						// A failure to start the alternate query is only logged; the GPS query
						// still proceeds.
						gps.run2("startQueryAlternateLocation");						
					} catch (Exception ex) {
						ParkingController.logError("startQueryAlternateLocation", ex);
					}
				}
				
				UiUtils.runOnUiThreadSafe(new Runnable(){
					public void run() {
						try {				
							// Each GPS fix stops verification and completes the result on the form
							// thread, marked as not alternate and not a barrier.
							Integer gpsRet = (Integer) gps.run2(new LocationSource(){
								public void onLocation(final GpsLocation w, boolean cached) {
									controller.stopVerificationTask();
									controller.runOnFormThread(new Runnable(){
										public void run() {
											result.complete(GpsLocationWrapper.wrap(w, false), false);
										}										
									});
								}
								public boolean isActive() {
									return true;
								}});
							// Any return value other than 1 counts as a failed start and arms the
							// result; a null return leaves it unarmed.
							if(gpsRet!=null && gpsRet.intValue()!=1){
								controller.stopVerificationTask();
								result.setArmed(true);
							}
						} catch(Exception ex){
							ParkingController.logError("startGpsEx", ex);
							controller.stopVerificationTask();
							result.setArmed(true);
						}
					}});
			}
		} 
		// Without GPS support or a bridge, nothing will complete the result, so it is armed
		// immediately.
		if(!querying){
			result.setArmed(true);
		}
	}
	
	private static boolean isNoAltLocationTest(ParkingController controller){
		Account2 acc = controller.getAccountStore();
		if(acc!=null) return "NOWALTLOCATIONTEST".equals(acc.getDisplaySurname());
		else return false;
	}
	
	/**
	 * Always true, so every alternate-location branch in both files is taken.
	 */
	static boolean isEnabled(){
		return true;
	}
	
	public static void stop() {
		stopped = true;
	}
	
	public static void start(final ParkingController controller, boolean showVerify) {
		// Cleared before scheduling so a previous stop does not discard this run.
		stopped = false;
		boolean noAltTest = isNoAltLocationTest(controller);
		controller.runOnFormThread(new LocationQueryTask(controller, showVerify, noAltTest));			
	}

	static Itinerary determineLocation(ParkingController controller,final GpsLocationWrapper location) throws Exception {
		final boolean async = controller.isSilent();
		// Silent mode makes a single asset_determine request around the point, or around a
		// configured test location for the test account; an empty answer gives a null asset list
		// and no origin or destination.
		if(async){
			GpsLocation w = location.getLocation();
			Hashtable params = controller.getParams();
			Account2 acc = controller.getAccountStore();
			String searchLoc = (acc!=null && "NOWTESTMOCKLOC".equals(acc.surname))?MobileApp.getProperty("X-Parking-Test-Location"):
				w.getLongitude()+","+w.getLatitude();
			params.put("data",searchLoc +",1km,3,"+MobileApp.getProperty("X-Parking-Asset-Determine-Search"));
			AssetsResponse assets = (AssetsResponse)controller.requestOperationDefault("asset_determine", params);				
			Vector assetsList = assets.assets.isEmpty()?null:assets.assets;
			return new Itinerary(assetsList,null,null,CarRegistrationFlow.loadCarFormState(controller));
		}
		Itinerary itinerary = fetchLocationCandidates(controller, location);
		Vector assetsList = itinerary.getLegs();
		if(assetsList!=null){
			// Drops entries missing partnerID or code; i-- keeps the element shifted into slot i
			// from being skipped.
			for(int i = 0; i < assetsList.size(); i++){
				Reservation a = (Reservation)assetsList.elementAt(i);
				if(a.partnerID==null || a.code==null){
					assetsList.removeElementAt(i);
					i--;
				}
			}
		}
		boolean useAllSelectables = false;
		// Several assets are offered only when all of them share one station number, which is the
		// code minus a configured suffix length. Example with suffix 2: 10501 and 10502 both give
		// 105 and are kept; 10501 and 20601 give null. Codes no longer than the suffix are ignored
		// in the comparison.
		if(assetsList!=null && assetsList.size()>1){
			String stationSuffixLength = MobileApp.getProperty("X-Parking-Station-Suffix-Length");
			if(stationSuffixLength!=null && stationSuffixLength.length()>0){
				int suffixLength = Integer.parseInt(stationSuffixLength);
				if(suffixLength>0){
					String prevStationNumber = null;
					useAllSelectables = true;
					for(int i = 0; i < assetsList.size(); i++){
						Reservation a = (Reservation)assetsList.elementAt(i);
						if(a.partnerID!=null && a.code!=null && a.code.length()>suffixLength){
							String stationNumber = a.code.substring(0,a.code.length()-suffixLength);
							if(prevStationNumber==null){
								prevStationNumber = stationNumber;
							} else if(!prevStationNumber.equals(stationNumber)){
								useAllSelectables = false;
							}
						} 
					}
				}
			}
		} else if(assetsList!=null && assetsList.size()==1){
			useAllSelectables = true;
		}
		Vector assets = useAllSelectables ? assetsList : null;
		return new Itinerary(assets,itinerary.getOrigin(),itinerary.getDestination(), CarRegistrationFlow.loadCarFormState(controller));
	}
	
	private static Itinerary fetchLocationCandidates(final ParkingController controller, final GpsLocationWrapper location)
			throws Exception {
		// Pairs an S-type location with the most specific other location whose area is a prefix of
		// the zone's area.
		class ZoneMatch {

			LocationRef zone, best;

			public ZoneMatch(LocationRef zone) {
				this.zone = zone;
			}
		}

		// With charging enabled, the whole lookup is delegated to LocationDeterminer.
		if(controller.isChargingEnabled()){
			return LocationDeterminer.determineLocation(controller, location);
		}
		Hashtable params = controller.getParams();
		GpsLocation w = location.getLocation();
		// The radius field carries the source parity from getSearchRadius.
		params.put("data", w.getLongitude() + "," + w.getLatitude() + ",,"+getSearchRadius(location));
		LocationList assets = (LocationList) controller.requestOperationDefault("location_determine", params);
		Vector<ZoneMatch> zones = new Vector<ZoneMatch>();
		String origin = null, destination = null;
		if(!assets.locations.isEmpty()){
			for (int i = 0; i < assets.locations.size(); i++) {
				LocationRef l = (LocationRef) assets.locations.elementAt(i);
				if ("S".equals(l.type)) {
					zones.addElement(new ZoneMatch(l));
				}
			}
			for (int i = 0; i < assets.locations.size(); i++) {
				LocationRef l = (LocationRef) assets.locations.elementAt(i);
				if (!"S".equals(l.type)) {
					for (int j = 0; j < zones.size(); j++) {
						ZoneMatch zm = zones.elementAt(j);
						// A longer prefix wins. Example: zone area ABCD with candidates A and AB
						// keeps AB.
						if (zm.zone.area.startsWith(l.area)
								&& (zm.best == null || zm.best.area.length() < l.area.length())) {
							zm.best = l;
						}
					}
				}
			}
			// Only the first zone sets origin and destination; both stay null when it has no
			// matching parent.
			if (!zones.isEmpty()) {
				ZoneMatch match = zones.elementAt(0);
				if (match.best != null) {
					origin = match.zone.locationText;
					destination = match.best.locationText;
				}
			}
		}
		Vector assetsList = null;
		if (!zones.isEmpty()) {
			assetsList = zones.isEmpty() ? null : new Vector();
			// Assets of all zones are merged, skipping blank codes and keeping the first entry for
			// each code_partnerID pair.
			Hashtable assetNames = new Hashtable();
			for (int i = 0; i < zones.size(); i++) {
				Hashtable zoneParams = controller.getParams();
				zoneParams.put("data", zones.elementAt(i).zone.area + ":charging,parking");
				AssetList assetList = (AssetList) controller.requestOperationDefault("asset_list", zoneParams);
				for (int j = 0; j < assetList.assets.size(); j++) {
					Reservation a = (Reservation) assetList.assets.get(j);
					if (a.code != null && a.code.trim().length() > 0) {
						String name = a.code + "_" + a.partnerID;
						if (!assetNames.containsKey(name)) {
							assetsList.addElement(a);
							assetNames.put(name, name);
						}
					}
				}
			}
		}
		return new Itinerary(assetsList,origin,destination,CarRegistrationFlow.loadCarFormState(controller));
	}

	// The radius parity tells whether the location came from the alternate query: even if so, odd otherwise
	public static int getSearchRadius(GpsLocationWrapper location) {
		// The accuracy is truncated, then adjusted. Examples: 15.7 gives 15, which stays 15 for a
		// device fix and becomes 14 for an alternate one. 20 from a device becomes 19. 0 from a
		// device becomes -1 and is raised to 1, while 0 from an alternate fix stays 0.
		int searchRadius = (int)location.getLocation().getAccuracy();
		if(location.isAlternatelyQueried()){
			if(searchRadius % 2 != 0){
				searchRadius--;
				if(searchRadius<0){
					searchRadius=0;
				}
			}
		} else {
			if(searchRadius % 2 != 1){
				searchRadius--;
				if(searchRadius<0){
					searchRadius=1;
				}
			}				
		}
		return searchRadius;
	}

	static void updateVerifyForm(final ParkingController controller, Itinerary itinerary, final MobileApp app, boolean renewOnly,boolean showVerifyForm){
		// When renewing, the form is used only if it is the current one; otherwise nothing
		// happens.
		com.codename1.l.r verifyForm = renewOnly ? controller.getFormIfCurrent("verifyForm") : app.getForm("verifyForm");
		if(verifyForm!=null) {
			Vector assetsList = itinerary!=null?itinerary.getLegs():null;
			if(assetsList!=null){
				final Vector assets = assetsList;
				final com.codename1.l.r form = verifyForm;
				// A renewal leaves alone a form that already holds an asset list or the
				// manual-mode marker, as set at the end of this branch or elsewhere.
				boolean oldScreen = renewOnly && 
					(verifyForm.e("assetsList")!=null || (form.e("verifyFormInManualMode")!=null));
				if(!oldScreen){
					if(controller.isSilent()){
						final com.codename1.l.ai titleLabel = app.findTextArea("formTitelText",verifyForm);
						titleLabel.b(controller.resolve("selectParkingLocationFromDetectedListTitle"));
						if(controller.isChargingEnabled()){
							ListItemPainter.setSubtitle(app,controller,form);
						}
						app.findButton("locationDetermineToggleButton",form).b(controller.resolve("enterAnotherLocationCommand"));
						com.codename1.l.k c = app.findContainer("resizingContent",form);
						// Removes every child after the first before the new list is added, so
						// repeated calls do not stack lists.
						while(c.by()>1){
							c.q(c.b(1));
						}
						com.codename1.l.k listContainer = new com.codename1.l.k();
						listContainer.a(new com.codename1.l.d.b_2(2));
						String listStyle = controller.isChargingEnabled()?ListItemPainter.getContainerName():"listBackgroundContainerTopPadded"; 
						listContainer.a_(listStyle);
						c.p(listContainer);									
						com.codename1.l.e.d listModel = new com.codename1.l.e.d();
						String fmTxt = controller.resolve("meters.short");
						for(int i = 0; i < assets.size(); i++){
							AssetInfo as = (AssetInfo)assets.elementAt(i);
							// Each row's text fills the %name and %code placeholders of the
							// selectableAssetText template.
							String text = StringUtil.replaceAll(StringUtil.replaceAll(controller.resolve("selectableAssetText"),"%name",as.assetText),"%code",as.code);
							listModel.a(new HistoryRecord(as, text,fmTxt));
						}
						final com.codename1.l.w selectionList = new com.codename1.l.w(listModel);
						selectionList.a(new HistoryRow(app,controller));
						c.p(selectionList);
						final com.codename1.l.r verifyForm2 = verifyForm;
						// Picking a row runs the partner verify task for that entry.
						selectionList.a(new com.codename1.l.b.b_2() {						
							public void a(com.codename1.l.b.a_2 evt) {
								HistoryRecord rec = (HistoryRecord)selectionList.H();
								if(rec != null){
									controller.runTask(createPartnerVerifyListener(controller, verifyForm2, rec.getEntry()));
								}
							}
						});
					} else  {
						String origin = itinerary!=null?itinerary.getOrigin():null;
						String destination = itinerary!=null?itinerary.getDestination():null;
						if(controller.isChargingEnabled()){
							FormBuilder.buildForm(verifyForm,app,controller, origin, destination,assets,itinerary!=null?itinerary.getFare():null);
						}
						com.codename1.l.ai prefixLabel = app.findTextArea("locationDetermineSuffix", verifyForm);
						com.codename1.l.ai originLabel = app.findTextArea("determinedLocationName", verifyForm);
						com.codename1.l.ai destinationLabel = app.findTextArea("determinedLocationParentName", verifyForm);
						controller.showComponent(prefixLabel);
						controller.showComponent(app.findButton("chooseAnotherButton", verifyForm));																
						if(prefixLabel!=null) {
							prefixLabel.b(controller.resolve("welcomeAt"));
						}
						if(originLabel != null) {
							originLabel.a_("headerText2");
							originLabel.b(origin != null ? origin.toUpperCase() : "");
						}
						controller.showComponent(destinationLabel);
						if(destinationLabel != null) {
							destinationLabel.b(destination != null ? destination.toUpperCase() : "");
						}
						verifyForm.b("theDetectedStationName", origin);
					}
					// Clears the manual marker and stores the assets that oldScreen checks on a
					// later renewal.
					verifyForm.b("verifyFormInManualMode", (Object) null);
					verifyForm.b("assetsList", assets);
					// A renewal updates the form without showing it again; otherwise verifyForm
					// becomes the displayed form.
					if(renewOnly){
						verifyForm.J();
					} else {					
						controller.showForm("verifyForm");
					}					
				}
			} else if(renewOnly ){
				controller.prepareLocationForm(verifyForm);
			} else {
				controller.showVerifyForm(showVerifyForm);
			}
			// Reached only when the form was found.
			resetBusyState();			
		}
	}
	
	static void resetBusyState(){
		MixpanelLogger.noOp();
	}
	
	/**
	 * Background lookup whose success renews the current verify form in place unless the flow was
	 * stopped; errors are only logged.
	 */
	public static TaskCallback createDetermineListener(final ParkingController controller,final GpsLocationWrapper location){
		return new TaskCallback() {
			private Itinerary itinerary;
			public void doInBackground(CancellableTask task, Object data)
					throws Exception {
				itinerary = determineLocation(controller,location);
			}
			public void onError(CancellableTask task, Object data, Exception projectedException) {
				ParkingController.logError("location_determine error", projectedException);
			}
			public void onStart(CancellableTask task, Object data) {
				
			}
			
			public void onSuccess(CancellableTask task, Object data) {
				final MobileApp app = controller.getTranslationManager();
				if(app!=null){
					controller.runOnFormThread(new Runnable(){
						public void run() {
							if(!stopped) {
								updateVerifyForm(controller, itinerary, app, true,false);
							}
						}
					});					
				}
			}
		};
	}
	
	/**
	 * Verifies the reservation's code and partner with parking_verify, marked as manually
	 * triggered, and then hands the amount to PaymentHandler.
	 */
	public static TaskCallback createAssetVerifyListener(final ParkingController controller,final com.codename1.l.r form,final Reservation reservation){
		return new TaskCallback() {
			private AmountHolder result;
			public void onStart(CancellableTask task, Object data) {
				controller.showLoading(form);
			}
			public void doInBackground(CancellableTask task, Object data) throws Exception {
				Hashtable params = controller.getParams();
				params.put("services", "parking");
				params.put("data", reservation.code);
				params.put("partnerID", reservation.partnerID);
				params.put("triggeredBy","manual");
				ParkingZoneParser asset = (ParkingZoneParser)controller.requestOperationDefault("parking_verify", params);
				result = controller.toAmountHolder(asset);									
			}
			public void onSuccess(CancellableTask task, Object data) {
				controller.runOnFormThread(new Runnable(){
					public void run() {
						PaymentHandler.verifyAndPay(form, controller, result, reservation.code, reservation.partnerID);																		
					}});
			}
			public void onError(CancellableTask task, Object data, Exception cause) {
				controller.stopLoading();
				controller.handleError(task, cause);
			}
		};
	}
	
	/**
	 * Same request as the asset verify listener, but built from an AssetInfo; on success it opens
	 * the parking form instead of paying.
	 */
	public static TaskCallback createPartnerVerifyListener(final ParkingController controller,final com.codename1.l.r form,final AssetInfo as){
		return new TaskCallback() {
			private AmountHolder result;
			public void onStart(CancellableTask task, Object data) {
				controller.showLoading(form);
			}
			public void doInBackground(CancellableTask task, Object data) throws Exception {
				Hashtable params = controller.getParams();
				params.put("services", "parking");
				params.put("data", as.code);
				params.put("partnerID", as.partnerId);
				params.put("triggeredBy","manual");
				ParkingZoneParser asset = (ParkingZoneParser)controller.requestOperationDefault("parking_verify", params);
				result = controller.toAmountHolder(asset);									
			}
			public void onSuccess(CancellableTask task, Object data) {
				controller.runOnFormThread(new Runnable(){
					public void run() {
						controller.openParkingForm(form.bf(), null, as.code, as.partnerId, result, false);																		
					}});
			}
			public void onError(CancellableTask task, Object data, Exception cause) {
				controller.stopLoading();
				controller.handleError(task, cause);
			}
		};
	}
	
	/**
	 * Normal gives 10 × 120000 = 1,200,000 ms; otherwise 120,000 ms.
	 */
	public static long getQueryTimeout(boolean normal) {
		return (normal?10:1)*120000L;
	}
}
