/*
 * Holds one partner read from app config: name, description, payment sources, locality matcher,
 * Other flag and id. Partners are numbered from 0 in config keys, and reading stops at the first
 * index without a name for the requested language. loadPartners and findPartner therefore see only
 * a gap-free run, and payment sources stop the same way.
 */
package com.parking.app.style;

import com.codename1.l.e.g;
import com.app.payment.TokenMatcher;

import ee.brivono.framework.mobile.Labeled;
import ee.brivono.framework.mobile.collections.MapStore;

import java.util.Vector;

public class SubscribingPartner implements Labeled{
    private String name;
    private Vector paymentTypes;
    private TokenMatcher localities;
	private String description;
	private boolean isOther;
	private String id;

	private SubscribingPartner(String partnerName, String partnerDescription,
            Vector partnerPaymentTypes, TokenMatcher partnerLocalities, boolean otherFlag, String subscribingPartnerId){
	    name = partnerName;
	    description = partnerDescription;
	    paymentTypes = partnerPaymentTypes;
	    localities = partnerLocalities;
	    isOther = otherFlag;
	    id = subscribingPartnerId;
	}

    public String getId() {
        return id;
    }

	public static SubscribingPartner loadPartner(
	        MapStore appConfig, int partnerIndex, String lang){
	    // Only the name and description keys carry the language; the localities, isOther and ID
	    // keys do not, so those values are shared by every language.
	    String name = (String)appConfig.get("subscribingPartner"+partnerIndex+"_name_"+lang);
	    if(name!=null){
	        String description = (String)appConfig.get("subscribingPartner"+partnerIndex+"_desc_"+lang);
	        Vector paymentTypes = new Vector();
	        boolean quit = false;
	        // Payment sources are loaded by index from 0 until PaymentSource.load returns null.
	        for(int p=0; !quit; p++){
	            PaymentSource ps = PaymentSource.load(appConfig, partnerIndex, p, lang);
	            if(ps!=null)
	                paymentTypes.addElement(ps);
	            else
	                quit = true;
	        }
	        TokenMatcher localities = null;
	        String localitiesString = (String)appConfig.get("subscribingPartner"+partnerIndex+"_localities");
	        // Without localities the matcher stays null, and coversLocality then returns false.
	        if(localitiesString!=null)
	            localities = new TokenMatcher(localitiesString);
			// Only the exact string "1" sets the flag.
			boolean isOther = "1".equals(appConfig.get("subscribingPartner"+partnerIndex+"_isOther"));
			String partnerID = loadPartnerId(appConfig, partnerIndex);
	        return new SubscribingPartner(name, description, paymentTypes, localities, 
    			isOther, partnerID);
	    }
	    return null;
	}

	/**
	 * Loads list of partners with all, but does not set any as selected.
	 */
	public static void loadPartners(
	        MapStore appConfig, String lang,
	        g choices){
	    
        boolean quit1 = false;
        // Entries are appended in config order after whatever the caller already added, which is
        // the hint in startRegistration.
        for(int i=0; !quit1; i++){
            SubscribingPartner partner = loadPartner(appConfig, i, lang);
            if(partner!=null)
                choices.a(partner);
            else
                quit1 = true;
        }
	}
	
	private static String loadPartnerId(MapStore appConfig,
            int i) {
		
		// Surrounding whitespace is trimmed and a blank ID becomes null, so such a partner never
		// matches an id lookup.
		String val = (String)appConfig.get("subscribingPartner"+i+"_ID");
		if(val!=null){
			val = val.trim();
			if(val.length()==0)
				val=null;
		}
		return val;
	}

	/**
	 * Reloads partners from config on each call and returns the first one whose id equals
	 * identifier, or null after the last partner.
	 */
	public static SubscribingPartner findPartner(MapStore appConfig, String identifier, String lang){
		boolean quit = false;
		for(int i=0; !quit; i++){
			SubscribingPartner actualPartner = loadPartner(appConfig, i, lang);
			if(actualPartner!=null){
				if(identifier.equals(actualPartner.getId()))
					return actualPartner;
			} else
				quit = true;
		}
		return null;
	}

	@Override
	public String getKey() {
		return name;
	}

    public boolean hasMultiplePaymentTypes() {
        // A partner with exactly one payment type does not count; the registration flow then skips
        // the payment combo and uses that type directly.
        return paymentTypes.size()>1;
    }

    /**
     * Check if this partner's localities contain the given locality.
     */
    public boolean coversLocality(String locality){
        if(localities!=null)
            return localities.containsToken(locality);
        return false;
    }

    /**
     * Get human description of partner.
     */
	public String getDescription() {
		return description;
	}

	@Override
	public String toString(){
	    return name;
	}

	public Vector getPaymentTypes(){
		return paymentTypes;
	}

	public boolean isOther() {
		return isOther;
	}

    @Override
    public String getValue() {
        return null;
    }
}
