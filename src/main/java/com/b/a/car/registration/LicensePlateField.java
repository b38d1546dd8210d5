/*
 * A compound field with a CountryDropdown in the "West" slot and a plate input in the "Center"
 * slot, turning their contents into a CarLicenseInfo. getSelectedCar strips spaces and hyphens,
 * upper-cases everything except sharp s and cuts the plate to twelve characters. validate reuses
 * that result for its checks, and saveState, restoreState and applyState persist or write back the
 * raw typed text and the country name.
 */
package com.b.a.car.registration;

import com.codename1.l.aj;
import com.codename1.l.k;
import com.codename1.l.r;
import com.parking.app.ParkingController;
import com.parking.app.payment.cars.CarModelCatalog;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.cache.SettingsStore;
import ee.brivono.framework.mobile.menu.UiUtils;

import java.util.Hashtable;

public class LicensePlateField extends k {
    private aj plateInput;
    private CountryDropdown countryDropdown;

    public LicensePlateField(ParkingController controller, MobileApp app, r form, CarModelCatalog carModelsConfig) {
    	super(new com.codename1.l.d.a_2());
        this.countryDropdown=new CountryDropdown(app, controller, carModelsConfig);
        this.plateInput=new aj();
        this.plateInput.a_("carEntryField");
        this.plateInput.z(4);
        this.plateInput.b(524288);
        this.plateInput.b("textfieldIsAllCaps", Boolean.TRUE);
        this.plateInput.f(12);
        this.plateInput.d("");
        b((Object)"West", (com.codename1.l.j)countryDropdown);
        b((Object)"Center", (com.codename1.l.j)plateInput);    	
    }

    /**
     * The dropdown and the plate input both report to the same helper; the input's callback drops
     * its two coordinates and passes null on.
     */
    public void bindListener(final com.codename1.l.b.b_2 carRegistrationHelper) {
        UiUtils.setActionListener(countryDropdown, carRegistrationHelper);
        plateInput.a(new com.codename1.l.b.d() {
			@Override
			public void a(int x, int y) {
				carRegistrationHelper.a(null);
			}    		
    	});
    }

    /**
     * Returns the first error text found, or null when the entry passes. Order: no field under
     * "carEntryField", no country name, empty plate after normalising, non-Latin characters, fewer
     * than five characters, plate present in "otherLicensePlates". E.g. "ab-12 3" normalises to
     * "AB123", five characters, so it passes the length check.
     */
    public static String validate(ParkingController controller, r myForm) {
        String error = null;
        String licensePlateLabel=controller.resolve("licensePlateLabel");
        LicensePlateField carEntry =(LicensePlateField)myForm.e("carEntryField");
        if (carEntry==null)
            error=controller.formatFieldError(licensePlateLabel);
        else {
            carEntry.plateInput.bQ();
            CarOption car=carEntry.countryDropdown.getSelectedOption();
            String countryCode=car!=null?car.getCountryName():null;
            if (countryCode==null)
                error=controller.resolve("invalidCountryCodeError");
            else {
                CarLicenseInfo carInfo=carEntry.getSelectedCar();
                if (carInfo==null)
                    error=controller.formatFieldError(licensePlateLabel);
                else {
                    String licensePlate=carInfo.getLicensePlate();
                    if (licensePlate==null||!isLatinOnly(licensePlate))
                        error = formatLatinError(controller, licensePlateLabel);
                    else if (licensePlate.length() < 5) {
                    	error = controller.resolve("errorLicensePlateTooShort");
                    } // if
                    else if (isRegisteredElsewhere(licensePlate, myForm)) {
                        error = controller.resolve("errorLicensePlateAlreadyRegistered");
                    } // if
                } // if
            } // if
        } // if
        return error;
    }

    /**
     * Matches only when a table key equals the normalised, upper-cased plate exactly; a missing
     * table gives false.
     */
    private static boolean isRegisteredElsewhere(String licensePlate, r myForm) {
        boolean retval=false;
        Hashtable otherLicensePlates=(Hashtable)myForm.e("otherLicensePlates");
        if (otherLicensePlates!=null&&licensePlate!=null)
            retval=null!=otherLicensePlates.get(licensePlate);
        return retval;
    }

    /**
     * Null when no option is selected, the option has no country name, or the plate is empty after
     * normalising. Truncation to 12 comes after upper-casing, e.g. " ab 12-cd " becomes "AB12CD".
     */
    public CarLicenseInfo getSelectedCar() {
        CarLicenseInfo retval=null;
        CarOption car=this.countryDropdown.getSelectedOption();
        if (car!=null) {
            String countryLetters=car.getCountryName();
            if (countryLetters!=null) {
                String licensePlate=normalizePlate(plateInput.v());
                licensePlate=toUpperCaseGerman(licensePlate);
                if (licensePlate.length()==0)
                    retval= null;
                else {
                	licensePlate = licensePlate.length() > 12 ? licensePlate.substring(0, 12) : licensePlate;
                    retval=new CarLicenseInfo(countryLetters, licensePlate);                            
                } // else
            } // if
        } // if

        return retval;
    } // getSelectedCar

    /**
     * Expects a non-null string; only the ends are trimmed, then every space and hyphen is
     * removed.
     */
    private static String normalizePlate(String plate) {
        String retval=plate.trim();
        retval=StringUtil.replaceAll(retval, " ", "");
        retval=StringUtil.replaceAll(retval, "-", "");
        return retval;
    } // normalizePlate

    /**
     * Stores the raw typed text, not the normalised plate, and the country name, or null with no
     * selection; restoreState reads the same two prefixed keys.
     */
    public void saveState(MobileApp app, r form, String prefix, SettingsStore settings) {
        settings.setString(prefix+"licensePlateEntry", this.plateInput.v());
        CarOption car=this.countryDropdown.getSelectedOption();
        String carName=car!=null?car.getCountryName():null;
        settings.setString(prefix+"selCountryCode", carName);
    } // saveState

    public void restoreState(ParkingController controller, MobileApp app, 
    		r form, String prefix, SettingsStore settings) {
    	String lpEntry=settings.getString(prefix+"licensePlateEntry");
        String selectedCountryCode=settings.getString(prefix+"selCountryCode");
        applyState(controller, app, form, lpEntry, selectedCountryCode);
    }

    /**
     * Null text becomes ""; the country goes through selectByCode, so a null or unknown name
     * selects the "XX" entry when there is one.
     */
    public void applyState(ParkingController controller, MobileApp app, 
    		r form, String lpEntry, String selectedCountryCode) {
        plateInput.b(lpEntry==null?"":lpEntry);
        countryDropdown.selectByCode(selectedCountryCode);
    } // applyState

    private static String formatLatinError(ParkingController controller, String licensePlateLabel) {
        String template=controller.resolve("pleaseUseOnlyLatinCharsIn");
        return StringUtil.replaceAll(template, "%s", licensePlateLabel);
    }
    
    /**
     * Allows ASCII letters and digits plus the German umlauts in both cases and both forms of
     * sharp s; an empty string passes.
     */
    private static boolean isLatinOnly(String s) {
        for (int i=0; i<s.length(); i++) {
            char c=s.charAt(i);
            if (!((c>='a'&&c<='z')||(c>='A'&&c<='Z')||(c>='0'&&c<='9')
                  ||c=='\u00e4'||c=='\u00c4'||c=='\u00f6'||c=='\u00d6'||c=='\u00fc'
                  ||c=='\u00dc'||c=='\u00df'||c=='\u1e9e'))
                return false;
        } // for
        return true;
    } // isLatinOnly

    /**
     * Changes characters one by one, so the length never changes; both sharp s forms are left as
     * they are, e.g. "straße" becomes "STRAßE".
     */
    private static String toUpperCaseGerman(String s) {
        StringBuffer retval=new StringBuffer(s);
        for (int i=0; i<retval.length(); i++) {
            char c=retval.charAt(i);
            if (c=='\u00df'||c=='\u1e9e')
                continue;
            retval.setCharAt(i, Character.toUpperCase(c));
        } // for
        return retval.toString();
    } // toUpperCaseGerman    
}
