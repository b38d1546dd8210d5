/*
 * Gets a device position on the form thread and hands it to the parking-location lookup, or falls
 * back to the manual verify form when no position can be had. run takes the controller's stored
 * PendingResult, or starts a query through ParkingLocator.queryLocation to create one. If the
 * result already holds a fix, it goes straight to deliverLocation. Otherwise locateAndDeliver
 * attaches a listener and waits for a location, either from the alternate query or from a timer
 * that fires six seconds after the query began. deliverLocation resolves the itinerary on a
 * background thread and then updates the verify form on the form thread. Each stage first calls
 * abortIfStale, which stops the chain whenever the controller is not ready.
 */
package com.parking.app;

import com.b.a.ticket.Itinerary;
import com.b.a.ticket.PendingResult;
import com.b.a.ticket.ResultListener;

import ee.brivono.framework.mobile.GpsLocation;
import ee.brivono.framework.mobile.GpsLocationWrapper;
import ee.brivono.framework.mobile.LocationObserver;
import ee.brivono.framework.mobile.LocationSource;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.Task;

import java.util.TimerTask;

final class LocationQueryTask implements Runnable {
	final ParkingController controller;
	/**
	 * Passed through to requestVerify, showVerifyForm and updateVerifyForm to pick how the verify
	 * form is shown.
	 */
	final boolean showVerify;
	/**
	 * When true, currentLocation always yields null and the listener ignores results not marked as
	 * alternately queried, so only the alternate source can supply a position.
	 */
	final boolean noAltTest;
	LocationQueryTask(ParkingController controller,boolean showVerify,boolean noAltTest){
		this.controller=controller;
		this.showVerify=showVerify;
		this.noAltTest = noAltTest;
	}
	public void run() {
		if(abortIfStale(controller,null, showVerify)){
			return;
		}
		final MobileApp app = controller.getTranslationManager();
		if(app == null){
			return;
		}
		final com.codename1.l.r form = app.getPlatformForm();
		controller.showLoading(form);
		
		// A result left by an earlier query is reused; queryLocation stores a new one on the
		// controller, which is why it is taken a second time.
		PendingResult pendingResult = controller.takePendingResult();
		if(pendingResult == null){
			ParkingLocator.queryLocation(controller);
			pendingResult = controller.takePendingResult();
		}
		if(pendingResult == null){
			showManualForm();
		} else if(pendingResult.isArmed()){
			showManualForm();
		} else {
			final GpsLocationWrapper result = pendingResult.getResult();
			if(!noAltTest && result!=null){
				deliverLocation(result,pendingResult,false,showVerify);
			} else {
				locateAndDeliver(pendingResult);
			}
		}
	}
	
	private void locateAndDeliver(final PendingResult pendingResult){
		attachListener(pendingResult);
		GpsLocation loc = getOrQueryLocation(pendingResult);
		boolean alt;
		GpsLocation currentLocation;
		// The device fix replaces the alternate one only when it is better; alt records which
		// source won and is carried into the wrapper, where getSearchRadius later reads it.
		if(loc!=null && (currentLocation = currentLocation())!=null && currentLocation.isBetterThan(loc)){
			alt = false;
			loc=currentLocation;
		} else {
			alt = true;
		}
		boolean finalize = false;
		long delay = 6000L;
		// Without a location, wait until six seconds have passed since the query started
		if(loc==null){
			// The wait is measured from the earlier of the query's creation and the app-open query
			// start. Example: created at 1000, opened at 400, now 3000 gives 6000-2600 = 3400 ms
			// to wait; at now 7000 the delta is -600, so the current location is used at once.
			long startTimeStamp = pendingResult.getCreatedAt();
			Long startStamp = getOpenStartStamp();
			if(startStamp!=null && startStamp.longValue()<startTimeStamp){
				startTimeStamp = startStamp.longValue();
			}
			long delta = 6000L - (System.currentTimeMillis() - startTimeStamp);
			if(delta <= 0){
				finalize = true;
				loc = currentLocation();
				alt=false;
			}
			delay = delta;
		} else {
			finalize = true;
		}
		if(finalize){
			pendingResult.complete(GpsLocationWrapper.wrap(loc, alt),true);
			controller.stopVerificationTask();
		} else {
			// The timer runs as a daemon and cancels itself after its single run.
			final java.util.Timer timer = new java.util.Timer(true);
			timer.schedule(new TimerTask(){
				public void run() {
					timer.cancel();
					// Once abortIfStale has cleared the listener, the late timer does nothing.
					if(pendingResult.hasListener()){
						controller.runOnFormThread(new Runnable(){
							public void run() {
								finishWithLocation(pendingResult);
							}});
					}
				}
			}, delay);
		}		
	}
	
	/**
	 * Timer path: completes with the device location even when it is null, which deliverLocation
	 * turns into the manual form.
	 */
	private void finishWithLocation(final PendingResult pendingResult){
		if(abortIfStale(controller,pendingResult, showVerify)){
			return;
		}
		pendingResult.complete(GpsLocationWrapper.wrap(currentLocation(),false),false);								
		controller.stopVerificationTask();
	}
	
	/**
	 * Returns an alternate location that is already known. If there is none, it registers an
	 * observer and returns whatever the bridge hands back right away. When the observer fires
	 * later, it completes the result with the better of that fix and the device location.
	 */
	private GpsLocation getOrQueryLocation(final PendingResult pendingResult){
		GpsLocation loc = getAlternatelyQueried();
		if(loc==null) {
			if(ParkingLocator.isEnabled()){
				return requestAlternateLocation(new LocationObserver(){
					public void onLocationChanged(final GpsLocation w) {
						if(pendingResult.hasListener()){
							controller.runOnFormThread(new Runnable(){
								public void run() {
									if(abortIfStale(controller,pendingResult, showVerify)){
										return;
									}
									GpsLocation loc = currentLocation();
									controller.stopVerificationTask();
									if(loc!=null && loc.isBetterThan(w)){
										pendingResult.complete(GpsLocationWrapper.wrap(loc,false),true);																			
									} else {
										pendingResult.complete(GpsLocationWrapper.wrap(w, true), true);									
									}			
								}
							});	
						}
					}
				});
			}
		}
		return loc;
	}

	
	private void attachListener(final PendingResult pendingResult){
		pendingResult.setListener(new ResultListener(){
			public void onResult(final GpsLocationWrapper location,final boolean barrier) {
				// In the no-alternate test mode, results from the device GPS are dropped here.
				if(noAltTest && location!=null && !location.isAlternatelyQueried()){
					return;
				}
				controller.runOnFormThread(new Runnable(){
					public void run() {
						deliverLocation(location, pendingResult, barrier,showVerify);
					}
				});
			}								
		});		
	}
	
	private GpsLocation requestAlternateLocation(final LocationObserver l){
		Task gps = controller.getGpsBridge();
		if(gps!=null){
			try {
				GpsLocation w = (GpsLocation) gps.run2(l);
				return w;
			} catch (Exception e) {
				ParkingController.logError("setAlternateLocationListener", e);
				return null;
			}
		} else {
			return null;
		}		
	}
	
	/**
	 * Every read first stops the GPS query by handing the bridge a LocationSource whose onLocation
	 * does nothing; errors are only logged.
	 */
	final GpsLocation currentLocation(){
		stopGpsQuery();
		GpsLocation loc = controller.getBestLocation();
		return noAltTest ? null : loc;
	}
	
	private void stopGpsQuery() {
		controller.stopVerificationTask();
		Task gpsBridge;
		try {
			gpsBridge = controller.getGpsBridge();
			if(gpsBridge!=null){
				gpsBridge.run2(new LocationSource(){
					public void onLocation(GpsLocation w, boolean cached) {
						
					}
					public boolean isActive() {
						return true;
					}});
			}						
		} catch (Exception ex) {
			ParkingController.logError("gps start error", ex);
		}
	}
	
	/**
	 * When the controller is not ready, both the controller's stored result and the given one lose
	 * their listener so later callbacks have no target, and verification is requested instead.
	 */
	final boolean abortIfStale(ParkingController controller, PendingResult pendingResult, boolean showVerify2) {
		if(!controller.isReady()){
			PendingResult pending = controller.takePendingResult();
			if(pending!=null){
				pending.setListener(null);
			}
			if(pendingResult!=null){
				pendingResult.setListener(null);
			}
			controller.requestVerify(showVerify2);
			return true;
		}
		return false;
	}
	
	
	final void deliverLocation(GpsLocationWrapper result, PendingResult pendingResult, boolean barrier, boolean showVerify){
		if(abortIfStale(controller, pendingResult, showVerify)){
			return;
		}
		// A result that is not a barrier may be swapped for a better alternate location before
		// lookup.
		if(!barrier && ParkingLocator.isEnabled()){
			result = preferAlternate(result);
		}
		if(result!=null){				
			final GpsLocationWrapper target = result;
			// determineLocation issues server requests, so it runs off the form thread; only the
			// form update returns to it.
			new Thread(){
				public void run() {
					try {						
						Itinerary itinerary = ParkingLocator.determineLocation(controller,target);
						// ParkingLocator.stop sets this flag, discarding a lookup that finishes
						// after the flow was stopped.
						if(ParkingLocator.stopped){
							return;
						}
						controller.runOnFormThread(new Runnable(){
							public void run() {
								if(abortIfStale(controller, pendingResult, showVerify)){
									return;
								}
								MobileApp app = controller.getTranslationManager();
								ParkingLocator.updateVerifyForm(controller, itinerary, app, false,showVerify);
							}});
					} catch(Exception ex){
						handleFailure(ex, pendingResult);
					}
				}
			}.start();
		} else {
			showManualForm();
		}
	}

	/**
	 * Only device-sourced or null results are replaced, and only by a non-null alternate location
	 * that is better or when nothing was present.
	 */
	private GpsLocationWrapper preferAlternate(GpsLocationWrapper result) {
		if(result==null || !result.isAlternatelyQueried()){
			GpsLocation loc = getAlternatelyQueried();
			if(loc!=null && (result==null || (result!=null && loc.isBetterThan(result.getLocation())))){
				result = GpsLocationWrapper.wrap(loc, true);
			}
		}
		return result;
	}
	
	public GpsLocation getAlternatelyQueried() {
		Task gps = controller.getGpsBridge();
		if(gps!=null){
			try {
				GpsLocation w = (GpsLocation) gps.run2("getAlternatelyQueriedLocation");
				return w;
			} catch (Exception e) {
				ParkingController.logError("getAlternatelyQueriedLocation", e);
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Start time of the location query made on app open, or null when it is unavailable or fails.
	 */
	public Long getOpenStartStamp() {
		if(ParkingLocator.isEnabled()){
			Task gps = controller.getGpsBridge();
			if(gps!=null){
				try {
					Long w = (Long) gps.run2("getLocationQueryOnAppOpenStartStamp");
					return w;
				} catch (Exception e) {
					ParkingController.logError("getLocationQueryOnAppOpenStartStamp", e);
					return null;
				}
			} else {
				return null;
			}			
		} else {
			return null;
		}
	}
	
	private void showManualForm() {
		ParkingLocator.resetBusyState();
		controller.runOnFormThread(new Runnable(){
			public void run() {
				controller.showVerifyForm(showVerify);
			}				
		});									
	}
		
	/**
	 * Any lookup exception ends the loading state and is shown as an error, unless the controller
	 * became not ready meanwhile.
	 */
	public void handleFailure(final Exception ex, final PendingResult pendingResult) {
		controller.runOnFormThread(new Runnable(){
			public void run() {
				if(abortIfStale(controller, pendingResult, showVerify)){
					return;
				}
				controller.stopLoading();
				controller.showErrorMessage(controller.describeThrowable((Throwable) ex), ex);										
			}
		});
	}
}
