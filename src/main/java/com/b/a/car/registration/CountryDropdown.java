/*
 * A country selector whose entries come from the catalog's country list built for the device
 * country. Selection works on CarOption entries: selectByCode matches on the country name with an
 * "XX" fallback, and getSelectedOption ignores other element types. The paint override draws the
 * selected option's code followed by an arrow icon, placed with measurements taken once in the
 * constructor.
 */
package com.b.a.car.registration;

import com.codename1.l.h_2;
import com.codename1.l.p;
import com.codename1.l.s;
import com.codename1.l.t;
import com.parking.app.ParkingConfig;
import com.parking.app.ParkingController;
import com.parking.app.payment.cars.CarModelCatalog;
import com.app.core.logic.device.DeviceUtil;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.menu.UiUtils;

public class CountryDropdown extends h_2 {
    private t arrowIcon;
    /**
     * Measured width of a three-'X' string, used in the preferred width.
     */
    private int arrowWidth;
    /**
     * Set from arrowIcon.j(), so it always equals that value.
     */
    private int arrowHeight;
    
    public CountryDropdown(MobileApp app, ParkingController controller, CarModelCatalog carModelsConfig) {
        super(buildCountryModel(controller, carModelsConfig));
        this.arrowIcon=app.loadResource("whiteDropdownArray.png");
        this.a_("carCountryDropdown");
        this.arrowWidth=this.aL().l().a(StringUtil.repeatChar('X', 3));
        this.arrowHeight=arrowIcon.j();
    }


    public CarOption getSelectedOption() {
        CarOption retval=null;
        Object element=this.H();
        if (element instanceof CarOption)
            retval=(CarOption)element;
        return retval;
    } // getSelectedOption
    

    /**
     * Compares the code with each CarOption's country name, not its code. A null or unmatched code
     * falls through to the entry whose country name is "XX"; if that is absent too, the method
     * returns without changing anything.
     */
    public void selectByCode(String code) {
    	com.codename1.l.e.g model=this.I();
    	for (int i=0; i<model.a(); i++) {
    		Object element=model.a(i);
    		if (element instanceof CarOption) {
    			CarOption item=(CarOption)element;
    			String carCode=item.getCountryName();
    			if (code!=null&&code.equals(carCode)) {
    				model.c(i);
    				return;
    			} // if
    		} // if
    	} // for
    	
    	// fall back to the "XX" entry
    	for (int i=0; i<model.a(); i++) {
    		Object element=model.a(i);
    		if (element instanceof CarOption) {
    			CarOption item=(CarOption)element;
    			String carCode=item.getCountryName();
    			if ("XX".equals(carCode)) {
    				model.c(i);
    				return;
    			} // if
    		} // if
    	} // for
    	
    	
    }

    private static com.codename1.l.e.g buildCountryModel(ParkingController controller, CarModelCatalog carModelsConfig) {
        String deviceCountry = DeviceUtil.getDeviceCountry();
        return carModelsConfig.buildCountryList(deviceCountry, controller);
    }
    

    /**
     * Takes the device country, then the configured default, upper-casing whichever is valid
     * first; e.g. device "ee" becomes "EE" if the catalog knows "EE". If neither passes, the
     * catalog's first country id is used.
     */
    public static String resolveCountry(CarModelCatalog model, ParkingController controller) {
        String selected=validCountryCode(model, DeviceUtil.getDeviceCountry());
        if (selected==null) {
            selected=validCountryCode(model, ParkingConfig.getDefaultCountry(controller));
			if (selected==null)
				selected=model.getFirstCountryId();
        }
        return selected;
    }

    /**
     * Accepts only exactly two characters that the catalog maps to a non-null value; null, "E" or
     * "EST" give null.
     */
    private static String validCountryCode(CarModelCatalog model, String country) {
        String retval=null;
        if (country!=null&&country.length()==2) {
            country=country.toUpperCase();
            if (model.getCodeById(country)!=null)
            	retval=country;
        }
        return retval;
    }

	@Override
	public void a(s graphics) {
		CarOption item=this.getSelectedOption();
		p f=this.aL().l();
		int y=R()+(this.W()-f.a())/2;
		String carCode=null;
		int carCodeWidth=0;
		if (item!=null) {			
			UiUtils.applyStyle(graphics, this.aL());
			carCode=item.getCode();
			carCodeWidth=f.a(carCode);
		}
		// Since arrowHeight equals arrowIcon.j(), the start is one icon measure in plus half of
		// the width left after the code text and three icon measures.
		int x=this.arrowIcon.j()+carCodeWidth;
		x=Q()+this.arrowHeight+(this.V()-this.arrowHeight-x-this.arrowIcon.j())/2;
		if (carCode!=null) {
			UiUtils.applyStyle(graphics, this.aL());
			graphics.a(carCode, x, y);
			x+=carCodeWidth;
		}
		// The arrow sits 0.6 of the font's a() value below the text y, e.g. 12 for a value of 20.
		graphics.a(this.arrowIcon, x, 
	            y+(int)((double)f.a()*.6));		
	}
	
    /**
     * With arrowHeight equal to arrowIcon.j(), the first value is five icon measures plus the
     * three-'X' width, e.g. icon 10 and text 30 give 80.
     */
    @Override
    protected com.codename1.l.c.a_2 d() {
    	return new com.codename1.l.c.a_2(this.arrowHeight+this.arrowIcon.j()*4+this.arrowWidth, this.arrowIcon.k());
    }		
}
