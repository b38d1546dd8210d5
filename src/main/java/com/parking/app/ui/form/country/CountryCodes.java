/*
 * Static entry points for a country-code step. show has the controller complete zone selection for
 * the text field and then run a verify listener built for the given code. isAvailable returns
 * false for every input.
 */
package com.parking.app.ui.form.country;

import com.codename1.l.aj;
import com.codename1.l.r;
import com.parking.app.ParkingController;

public class CountryCodes {
	private static final String[] countryCodeNames = {"nl", "de"};
	private static final String[] countryCodeLetters = {"NL", "D"};
	private static final String[] phoneDialCodes={"","49",};
	
    public static void show(aj textField, r form, String code, ParkingController ctrl) {
        showInternal(textField, form, code, ctrl);
    }
    
    /**
     * Zone selection is completed before the verify listener is created and run.
     */
    private static void showInternal(aj textField, r form, String code, ParkingController ctrl) {
        ctrl.completeZoneSelection(textField, form);
        ctrl.runTask(ctrl.createVerifyListener(code));
    }
    
    // never available
    public static boolean isAvailable(r form, ParkingController ctrl, Runnable runnable) {
        return false;
    } // isAvailable

}
