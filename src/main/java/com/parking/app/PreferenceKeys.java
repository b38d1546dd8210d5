/*
 * Appends the fixed set of preference key names to the caller's vector in this order; nothing is
 * checked, so calling it twice on one vector adds every key a second time.
 */
package com.parking.app;

import java.util.Vector;

public class PreferenceKeys {
	public static void addPreferenceKeys(Vector list) {

		// The vector is added to, not replaced, so keys already in it stay ahead of these.
		list.addElement("phoneNo");
		list.addElement("PIN");
		list.addElement("rememberPIN");

		list.addElement("selectedProvider");
		list.addElement("lastSelOutlet");
		list.addElement("appRated");
		list.addElement("calendarIds");
		list.addElement("calendarRemindMinutes");
		list.addElement("languageVariables");
		list.addElement("turnedOffWarnings");
		list.addElement("carsList");
		list.addElement("deviceLanguage");
		list.addElement("calendarEventTimes");
		list.addElement("noGps");
		list.addElement("authToken");
		list.addElement("hasLoggedIn");
		list.addElement("lastVersionCheckStamp");
		list.addElement("thumbDownUp");
		list.addElement("inRegisterFlow");
		list.addElement("calAccessDisabled");
		list.addElement("termsCondVersion");
		list.addElement("termsCheckTime");
		list.addElement("cardNumber");
		list.addElement("locationExtraInfo");
		list.addElement("EVCarInfo");
		list.addElement("inRegProgEmail");
		list.addElement("lastCarSessionCarID");
		list.addElement("carSessionsStartedInApp");
		list.addElement("splashImageTimeout");
	}
}
