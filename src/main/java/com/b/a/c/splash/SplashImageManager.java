/*
 * Chooses splash content for a location or campaign from the account's server file list.
 * detectLocation turns a GPS position into location names, caching the result through the
 * controller, and looks for a file ending in _<name>.txt for each name. loadSplashIntoCache does
 * the same for a stop's campaign and zones. findSplashEntry reads flags from the matching inf
 * file's name, requests splash images through the image cache connection, saves a
 * locationExtraInfo string and returns an ActionItem. State is shared through the image cache's
 * active prefix and the controller's saved config, and form changes are posted to the form thread.
 */
package com.b.a.c.splash;

import com.codename1.l.d_2;
import com.codename1.l.k;
import com.codename1.l.n;
import com.codename1.l.r;
import com.codename1.l.t;
import com.parking.app.ParkingController;
import com.b.permit.response.LocationList;
import com.b.permit.response.LocationRef;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.GpsLocation;
import ee.brivono.framework.mobile.ImageRequest;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.model.FileInfo;
import ee.brivono.framework.mobile.model.FileList;
import ee.brivono.framework.mobile.model.ParkingInfo;
import ee.brivono.framework.mobile.model.ParkingRecord;

import java.util.Hashtable;
import java.util.Vector;

public class SplashImageManager {
	/**
	 * The name is stripped to letters, digits and dots before the image cache is asked; any
	 * failure is logged and yields null.
	 */
	public static t loadCustomSplash(String image) {
		try {
			return (t)ConnectionManager.openConnection("now-imagecache:getActiveSplashImage").run2(stripNonAlnum(image));
		} catch (Exception ex) {
			ParkingController.logError("getCustomSplashImageEx: ", ex);
		}
		return null;
	}
	
	/**
	 * Takes the text between the first '_' and the last '.', so "inf_home.txt" gives
	 * "splash_home_". With no '_' after index 0, or no '.' after it, the whole name is used after
	 * a stack trace is printed: "info" gives "splash_info_".
	 */
	public static String buildSplashPrefix(String inf_file_name) {
		// search marker
		int dln = inf_file_name.indexOf("_");
		if (dln > 0 && dln < inf_file_name.length()) {
			// search suffix
			int dln2 = inf_file_name.lastIndexOf('.');
			if (dln2 > dln) {
				return "splash_" + inf_file_name.substring(dln+1, dln2) + "_";
			}
		}
		try {
			// fallback
			throw new Exception("Error: " + inf_file_name + " has no marker _ fro splash image name");
		}
		catch (Exception ex1) {
			ex1.printStackTrace();
			return "splash_" + inf_file_name + "_";
		}
	}
	
	/**
	 * Swaps Portrait and Landscape, so "splashPortrait.png" gives "splashLandscape.png" and back.
	 * Returns null when neither word occurs after index 0, including names that start with one of
	 * them.
	 */
	public static String toLandscapeName(String portraitName) {
		
		int m = portraitName.indexOf("Portrait");
		if (m > 0) {
			return portraitName.substring(0, m) + "Landscape" + portraitName.substring(m+8);
		}
		else {
			m = portraitName.indexOf("Landscape");
			if (m > 0) {
				return portraitName.substring(0, m) + "Portrait" + portraitName.substring(m+9);
			}
			else {
				return null;
			}
		}
	}
	
	public static void queryImageFile(MobileApp app, String file_prefix, String imageName) throws Exception {
		// The first ImageRequest argument comes from the X-Parking-Download-File-Prefix app
		// property.
		ConnectionManager.openConnection("now-imagecache:queryImageFile").run2(
				new ImageRequest(MobileApp.getProperty("X-Parking-Download-File-Prefix"), file_prefix, imageName));
		
	}
	
	/**
	 * Returns false only when phone number, token or position is missing; every other path,
	 * including a caught exception, returns true.
	 */
	public static boolean detectLocation(final MobileApp app, final ParkingController controller, String phoneNo, String authToken, GpsLocation gpsLocation) {
		
		if(phoneNo == null || authToken == null || gpsLocation == null) {
			return false;
		}
		
		
		try {
			LocationList list = controller.getCachedDetermination(gpsLocation);
			if (list == null) {
				Hashtable props = new Hashtable();
				props.put("phoneNo", phoneNo);
				props.put("authToken", authToken);
				
				// The position is sent as "lon,lat,L,accuracy" with accuracy truncated to an int,
				// e.g. "24.7,59.4,L,12".
				props.put("data", "" + gpsLocation.getLongitude() + "," + gpsLocation.getLatitude() + "," + "L" + "," + (int) gpsLocation.getAccuracy());
				list = (LocationList)controller.requestOperation("location_determine", props, true);
				// Stores the fresh result against this position so that getCachedDetermination can
				// return it later.
				controller.setCachedDetermination(list, gpsLocation);
			}

            // When the controller is not ready, the determination is still fetched and cached, but
            // no splash work follows.
            if(!controller.isReady()) {
                    return true;
            }
			
			// set once a location was checked without a visible splash entry
 			boolean isDefaultSplash = false;
			if (list.locations.size() > 0) {
				
				Vector splashImages = new Vector();
				
				for (int i = 0; i < list.locations.size(); i++) {
					LocationRef ref = (LocationRef)list.locations.elementAt(i);
					// Location text is reduced to letters, digits and dots, and names that end up
					// empty are dropped.
					String locId = stripNonAlnum(ref.locationText);
					if (locId.length() > 0) {
						splashImages.addElement(locId);
					}
				}
				
				for (int i = 0; i < splashImages.size(); i++) {
					final String fileSuffix = "_" + ((String)splashImages.elementAt(i)) + ".txt";
					ActionItem splashEntry = findSplashEntry(app, controller, new StringFilter() {
						@Override
						public boolean accept(String fileName) {
							return fileName.endsWith(fileSuffix);
						}
					}, i == (splashImages.size() - 1));
					
					// The first visible entry wins: the active prefix is cleared when the entry is
					// not enabled, the file at its URL is loaded as splash language config, and
					// the method returns.
					if (splashEntry != null && splashEntry.visible) {
						if (!splashEntry.getEnabled()) {
							setActiveSplashPrefix(null);
						}
						loadSplashLanguage(controller, splashEntry.getUrl());
						return true;
					}
					// Any candidate that is checked without a visible entry skips the empty
					// locationExtraInfo write below.
					isDefaultSplash = true;
				}
			}
			// Without a visible entry, a null prefix and an empty timeout are set; location info
			// is emptied only when no candidate was checked.
			setActiveSplashPrefix(null);
			saveSplashTimeout(controller, "");
			if (!isDefaultSplash) {
				saveLocationInfo(app, controller, "");
			}
		} 
		catch (Exception ex) {
			ParkingController.logError("bgLocationDetectionQueriesError:", ex);
		}
		return true;
	}
	
	/**
	 * Scans files until a matching inf_ or inf1 name sets file_prefix, and fileId ends as the id
	 * of the last file scanned. Names starting "inf_" set flag 1 and keep their id. Other inf
	 * names take their flags from characters 4 and 5, so "inf101_x.txt" sets only flag 2 and,
	 * because it starts with "inf1", also a prefix.
	 */
	private static ActionItem findSplashEntry(MobileApp app, ParkingController controller, StringFilter matcher, boolean saveLocationInfo) throws Exception {
		
		FileList files = controller.createAccountOperation();

		String file_prefix = null;
		String text = null;
		// id of the last file looked at
		String fileId = null;
		
		int j;
		boolean splash1 = false;
		boolean splash2 = false;
		String url = null;
		
		boolean hasSplash = false; 
		for (j = 0; file_prefix == null && j < files.files.size(); j++) {
			
			FileInfo fileInfo = (FileInfo)files.files.elementAt(j);
			fileId = fileInfo.id;
			if (fileInfo.name != null && matcher.accept(fileInfo.name)) {
				if (fileInfo.name.startsWith("inf_") || fileInfo.name.startsWith("inf1")) { 
					file_prefix = buildSplashPrefix(fileInfo.name);
				}
				
				if (fileInfo.name.startsWith("inf_")) {  
					splash1 = true;
					splash2 = false;
					text = fileInfo.id;
				}
				else if (fileInfo.name.startsWith("inf") && fileInfo.name.charAt(6) == '_') { // flags at positions 4 and 5, '_' at 6
					splash1 = fileInfo.name.charAt(4) == '1';
					splash2 = fileInfo.name.charAt(5) == '1';
					if(splash1 || splash2) {// keep the file id if either flag is set
						text = fileInfo.id;
					}
				}
			}
		}
		
		// A prefix triggers the image checks and downloads, and it counts as a splash even without
		// flags.
		if (file_prefix != null) {
			querySplashImage(app, controller, file_prefix);
			hasSplash = true;
		}
		
		String locationInfo;
		if ((splash1 || splash2) && text != null) {
			// locationInfo reads "flag1,flag2,id", e.g. "0,1,abc" when only flag 2 is set; the id
			// becomes the URL only when flag 1 is set.
			locationInfo = (splash1 ? "1" : "0") + "," + (splash2 ? "1" : "0") + "," + text;
			if (splash1) {
				url = text;
			}
			hasSplash = true;
		}
		else {
			locationInfo = "";
		}
		
		
		
		// Returns null with nothing saved when no splash was found and the caller did not ask for
		// a save; otherwise the info, possibly empty, is saved.
		if (!hasSplash && !saveLocationInfo) {
			return null;
		}
		
		saveLocationInfo(app, controller, locationInfo);
		
		return new ActionItem(fileId, url, hasSplash,
					file_prefix != null, // greenVisible
					 splash2 && text != null// buttonVisible
		);
	}
		
	/**
	 * Saves the info first. Then, on the form thread, it resets the valet button only when the
	 * current form's bf() is verifyForm, and it calls form.J() when restoreValetForm returns true.
	 */
	private static void saveLocationInfo(final MobileApp app, final ParkingController controller, final String locationInfo) throws Exception {
		controller.saveConfig("locationExtraInfo", locationInfo);
		controller.runOnFormThread(new Runnable() {  
			
			@Override
			public void run() {
				r form = app.getPlatformForm();
				 if (
						 form != null &&
						 "verifyForm".equals(form.bf()) &&
						 restoreValetForm(app, controller, app.findButton("valetModeButton", form), locationInfo, form)
						 ) {
					form.J();
				 }
			}
		});
	}
	
	/**
	 * @param app MobileApp
	 * @param controller ParkingController
	 * @param valetButton valetModeButton
	 * @param locationInfo the 'locationExtraInfo' property
	 * @param form current form
	 * @return true if the used layout has changed and we should re-style the form, false otherwise
	 */
	public static boolean restoreValetForm(MobileApp app, ParkingController controller, d_2 valetButton, String locationInfo, r form) {
		// Passes the resolved valetModeShowCommand text and a null infoFileId to b. The method
		// returns true only when ae() did not already return ButtonFormContainerPadded before a_
		// applied it.
		valetButton.b(controller.resolve("valetModeShowCommand"));
		valetButton.b("infoFileId", null);
		boolean styleChanged = !valetButton.ae().equals("ButtonFormContainerPadded");
		valetButton.a_("ButtonFormContainerPadded");
		
		// The spacer is found by name on the given form, and the controller restyles both it and
		// the button.
		k spacer = app.findContainer("valetButtonUpperSpacerContainer", form);
		
		valetButton.e((t)null);
		valetButton.c((t)null);
		valetButton.b((t)null);
		
		controller.restyle(valetButton);
		controller.restyle(spacer);
		
		return styleChanged;
		
	}
		
	/**
	 * Joins the session's owner partner id and the zone id with '_'; missing info gives "<id>_null".
	 */
	private static String splashKey(ParkingRecord stop) {
		String cellServer = stop.getSession().ownerPartnerID;
		ParkingInfo info = stop.getInfo();
		String zoneId = (info != null ? info.getZoneId() : null);
		return cellServer + "_" + zoneId;
	}
	
	/**
	 * Uses the same key that loadSplashIntoCache stores under, so a hit needs the same partner and
	 * zone; it returns null when there is no entry.
	 */
	public static LabeledToggle getCachedSplash(Hashtable splashCache, ParkingRecord stop) {
		return (LabeledToggle)splashCache.get(splashKey(stop));
	}
	
	/**
	 * The campaign is the session's owner partner; nothing happens without one. Splits zones at the
	 * first comma (at most two), e.g. "A1,
	 * B2" tries "_camp_A1.txt" then "_camp_B2.txt", then any campaign file.
	 */
	public static void loadSplashIntoCache(final MobileApp app, final ParkingController controller, final Hashtable splashCache, ParkingRecord stop) throws Exception {
		String campaignId = stop.getSession().ownerPartnerID;
		if (campaignId != null) {
			campaignId = stripNonAlnum(campaignId);
			ParkingInfo info = stop.getInfo();
			
			ActionItem splashEntry = null;
			
			String zoneId = info != null ? info.getZoneId() : null;
			if (zoneId != null) {
				// A comma at index 0 is not a split point, and a trailing comma yields a single
				// zone: "A1," gives {"A1"}.
				int m = zoneId.indexOf(",");
				String[] zones;
				if (m > 0) {
					if (m < zoneId.length() - 1) {
						zones = new String[] {zoneId.substring(0, m), zoneId.substring(m+1)};
					}
					else {
						zones = new String[] {zoneId.substring(0, m)};
					}
				}
				else {
					zones = new String[] {zoneId};
				}
				for(int nix = 0; splashEntry == null && nix < zones.length; nix++) {
					zoneId = zones[nix].trim();
					while (zoneId.length() > 1 && zoneId.charAt(0) == ' ') {
						zoneId = zoneId.substring(1);
					}
					if (zoneId.length() > 0) {
						// The filter drops everything before the first '_', which must come after
						// index 0, so "inf_camp_A1.txt" matches "_camp_A1.txt".
						final String fileName = "_" + campaignId + "_" + stripNonAlnum(zoneId) + ".txt";
						splashEntry = findSplashEntry(app, controller, new StringFilter() {
							@Override
							public boolean accept(String filePath) {
								int dln = filePath.indexOf("_");
								if (dln > 0 && dln < filePath.length()) {
									filePath = filePath.substring(dln);
									return filePath.startsWith(fileName);
								}
								return false;
							}
						}, false);
					}
				}
			}
			// The fallback accepts any name whose part from the first '_' starts with
			// "_<campaign>_". It passes true, so findSplashEntry returns an entry here.
			if (splashEntry == null) {
				final String file_prefix = "_" + campaignId + "_";
				splashEntry = findSplashEntry(app, controller, new StringFilter() {
					@Override
					public boolean accept(String filePath) {
						int dln = filePath.indexOf("_");
						if (dln > 0 && dln < filePath.length()) {
							return filePath.substring(dln).startsWith(file_prefix);
						}
						return false;
					}
				}, true);
			}
			
			// A LabeledToggle is cached only when the entry has text; otherwise any existing value
			// for the key stays.
			if (splashEntry.getText() != null) {
				splashCache.put(splashKey(stop), new LabeledToggle(splashEntry.getText(), splashEntry.getExternal()));
			}
			if (!splashEntry.getEnabled()) {
				setActiveSplashPrefix(null);
			}
		}
	}
	
	/**
	 * Checks, under file_prefix, the portrait splash name and, when one exists, its landscape
	 * counterpart. The prefix becomes active only when every checked image exists. Otherwise the
	 * missing ones are requested, the landscape one only when the controller is ready, and request
	 * errors are logged.
	 */
	private static void querySplashImage(final MobileApp app, final ParkingController controller, String file_prefix) throws Exception {
		Boolean active_iss = null;
		
		n display = n.d();
		// The portrait name comes from the controller for display.A() and display.B() and is
		// stripped to letters, digits and dots.
		String portraitName = stripNonAlnum(controller.splashImageName(display.A(), display.B()));
		
		// ask the cache whether the splash image exists
		String iss = file_prefix + portraitName;
		Boolean doesExist = (Boolean)ConnectionManager.openConnection("now-imagecache:testIfImageExists").run2(iss) ;
		active_iss = doesExist;
		String landscape;
		Boolean doesExist2;
		String iss2 = null;
		if ((landscape = toLandscapeName(portraitName)) != null) {
			iss2 = file_prefix + landscape;
			doesExist2 = (Boolean)ConnectionManager.openConnection("now-imagecache:testIfImageExists").run2(iss2) ;
		}
		else {
			doesExist2 = null;
		}
		
		if (!active_iss.booleanValue() || doesExist2 != null && !doesExist2.booleanValue()) {
			try {
				
				if (!active_iss.booleanValue()) {
					queryImageFile(app, file_prefix, iss);
				}
				if (controller.isReady() && doesExist2 != null && !doesExist2.booleanValue()) {
					queryImageFile(app, file_prefix, iss2);
				}
			} catch (Exception ex) {
				
				ParkingController.logError("doSplashImageQueryIfNeededEx" , ex);
			}
		}
		else {
			setActiveSplashPrefix(file_prefix);
		}
	}
	
	private static void setActiveSplashPrefix(String file_prefix) {	
		try
			{		
			// Any exception is logged and not rethrown.
			Task setTask = ConnectionManager.openConnection("now-imagecache:setActiveSplashPrefix");
			setTask.run2(file_prefix);
		} catch (Exception ex1) {
			ParkingController.logError("setActiveSplashPrefixEX:" , ex1);
		}
	}
	
	// keeps letters, digits and '.'
	private static String stripNonAlnum(String label) {
		// Only ASCII ranges count, so "Zone Ä-1.png" gives "Zone1.png"; a null label throws.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < label.length(); i++) {
			char ch = label.charAt(i);
			if (ch >= 'a' && ch <= 'z' ||
					ch >= 'A' && ch <= 'Z' ||
					ch == '.' ||
					ch >= '0' && ch <= '9') {
			
				sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	
	private static void loadSplashLanguage(final ParkingController controller, final String fileName) {
		// Sends file_get for fileName in doInBackground and builds a PopupConfig with the resolved
		// language code. On success, the timeout is saved on the form thread when present, and
		// errors are ignored.
		controller.runTask(new MobileApp.TaskCallback() {
			
			// config is written in doInBackground and read in onSuccess, so onSuccess depends on
			// the background step having completed.
			private PopupConfig config;
			
		
			@Override
			public void onStart(MobileApp.CancellableTask task, Object state) {
				// ignored
			}
			

			@Override
			public void doInBackground(MobileApp.CancellableTask task, Object state) throws Exception {
				Hashtable props = new Hashtable();
				props.put("data", fileName);
				String popupURL = controller.requestStringResponse("file_get", props);
				config = new PopupConfig(popupURL, controller.resolve("language_code"));
			}

			@Override
			public void onError(MobileApp.CancellableTask task, Object state, Exception ex) {
				// ignored
			}

			@Override
			public void onSuccess(MobileApp.CancellableTask task, Object state) {
				controller.runOnFormThread(new Runnable() {
				
					@Override
					public void run() {
						if (config.getSplashScreenTimeout() != null) {
							saveSplashTimeout(controller, config.getSplashScreenTimeout());
						}
					}
					
				});
			}
		});
	}
	
	
	private static void saveSplashTimeout(ParkingController cotroller, String timeout) {
		// Save failures are logged and not thrown, so detectLocation and the language callback
		// carry on.
		try {
			cotroller.saveConfig("splashImageTimeout", timeout);
		}
		catch (Exception ex) {
			ParkingController.logError("saveSplashImageTimeout exception", ex);
		}
	}
}
