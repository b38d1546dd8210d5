/*
 * Extends SessionList's session parsing so each parsed SessionInfo also carries the owner
 * attribute from the same element.
 */
package com.parking.app.parser;

import com.b.permit.response.SessionList;

import ee.brivono.framework.mobile.api.SessionInfo;

import org.xml.sax.Attributes;

public class ParkingListParser extends SessionList {
		
	@Override
	public SessionInfo parseSession(Attributes attributes) {
    	SessionInfo entry = super.parseSession(attributes);
        // SAX getValue returns null when the attribute is absent, and that null is stored as
        // owner.
        String owner = attributes.getValue("owner");
        entry.owner = owner;
        return entry;
    }

}
