package com.parking.app.parser;

import ee.brivono.framework.mobile.model.Account2;

import org.xml.sax.SAXException;

public class AccountCheckParser extends Account2 {
	
	/**
	 * Utility method for extracting text elements. 
	 */
	@Override
	public boolean delegateText(String name, String text) throws SAXException {
		// The superclass handles the element first; only then is the availableFunds text copied
		// into availableFundsText.
		boolean result = super.delegateText(name, text);
    	if ("availableFunds".equals(this.currentElement)) {
    		this.availableFundsText = text;
    	}
    	return result;
    }

}
