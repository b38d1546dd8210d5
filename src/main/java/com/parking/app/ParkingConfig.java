/*
 * Reads parking settings from MobileApp properties prefixed "X-Parking-" and derives feature
 * flags, the PIN length and mask, wallet partner checks and a service type list. Several flags are
 * fixed constants here, so getServiceTypes takes its branch from them. The support request mode is
 * read once per instance, when the object is created.
 */
package com.parking.app;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.model.ParkingZoneParser;

public class ParkingConfig {
	public static final String languageMapProperty = null;
	public static final String languageMapKey = MobileApp
			.getProperty("X-Parking-Default-Country-From-Language-Map");

	/**
	 * Returns the rest of the first ;-separated token that starts with the resolved language code
	 * plus a colon, e.g. code "et" over "en:GB;et:EE" gives "EE"; no match gives null.
	 */
	public static String getDefaultCountry(ParkingController controller) {
		String[] tokens = StringUtil.splitTokens(languageMapKey, ";");
		String key = controller.resolve("language_code") + ":";
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].startsWith(key)) {
				return tokens[i].substring(key.length()); 
			}
		}
		return null;
	}

	/**
	 * Trims the value and turns an empty result into null, so blank settings read as unset.
	 */
	private static String getParkingProperty(String key) {
		String value = MobileApp.getProperty("X-Parking-" + key);
		if (value != null) {
			value = value.trim();
			if (value.length() == 0)
				value = null;
		}
		return value;
	}

	public static final String supportKey = null;

	/**
	 * The pre-stored subscription class that the car registration flow hands to the register form:
	 * none, as for every other caller of RegistrationFormHelper.setRegisterFormState.
	 */
	public static final String DEFAULT = null;

	private String submitSupportMode = MobileApp.getProperty("X-Parking-Submit-Support-Request");

	/**
	 * Each enabled service is preceded by a comma, and idcards is only added alongside cars; an
	 * empty string means none is enabled.
	 */
	public String getServiceTypes() {
		boolean auth = isAuthEnabled();
		boolean cars = isCarsEnabled();
		if (auth && cars) {
			boolean idcards = isIdCardsEnabled();
			if (idcards) {
				return ",authentication,cars,idcards";
			}
			return ",authentication,cars";
		}
		if (auth) {
			return ",authentication";
		}
		if (cars) {
			boolean idcards = isIdCardsEnabled();
			if (idcards) {
				return ",cars,idcards";
			}
			return ",cars";
		}
		return "";
	}

	public String getLocalServiceUrl() {
		return getParkingProperty("Local-Service-URL");
	}

	public static boolean isAlwaysEnabled() {
		return true;
	}

	public static String getProperty(String key) {
		return getPropertyOrDefault(key, null);
	}

	public static String getPropertyOrDefault(String key, String defaultValue) {
		return MobileApp.getPropertyOrDefault("X-Parking-" + key, defaultValue);
	}

	public static boolean isIdCardsEnabled() {
		return false;
	}

	/**
	 * A missing or blank value, or any number below 2, yields 0 (no fixed length), e.g. "4" gives
	 * 4 and "1" gives 0; a non-numeric value makes parseInt throw.
	 */
	public static int getPinFixedLength(MobileApp application) {
		String plen = MobileApp.getProperty("X-Parking-PIN-Fixed-Length");
		if (plen != null) {
			plen = plen.trim();
			if (plen.length() > 0) {
				int cplen = Integer.parseInt(plen);
				if (cplen > 1) {
					return cplen;
				}
			}
		}
		return 0;
	}

	/**
	 * Builds one '#' per PIN digit, e.g. length 4 gives "####"; null when there is no fixed
	 * length.
	 */
	public static String createPinMask(MobileApp application) {
		int size = getPinFixedLength(application);
		if (size > 0) {
			byte[] mask = new byte[size];
			for (int i = 0; i < mask.length; i++) {
				mask[i] = '#';
			}
			return new String(mask);
		}
		return null;
	}

	public boolean isAuthEnabled() {
		isSupportRequestEnabled();
		return true;
	}

	public boolean isWalletAllowed() {
		return true;
	}

	public boolean isEnabled() {
		return true;
	}

	/**
	 * The id is matched wrapped in commas, so the property must begin and end with a comma, e.g.
	 * ",A,B," matches "B" but "A,B" does not.
	 */
	public boolean isWalletPartner(String partnerID) {
		String partnerIDs = MobileApp.getProperty("X-Parking-Wallet-PartnerIDs");
		return partnerIDs != null && partnerIDs.length() > 0
				&& partnerIDs.indexOf("," + partnerID + ",") >= 0;
	}

	public boolean isCarsEnabled() {
		return true;
	}

	/**
	 * External zones count as available even when temporary; other zones only when not temporary.
	 */
	public boolean isAvailable(ParkingZoneParser zone) {
		return zone.isExternalZone()
				|| (!zone.isTemporaryZone());
	}

	public boolean isSupportRequestEnabled() {
		return "2".equals(submitSupportMode);
	}

}
