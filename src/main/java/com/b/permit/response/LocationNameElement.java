/*
 * Fills locationName and parentName from the text of the matching current element. Each new chunk
 * goes to append2 along with the field's earlier value, and other elements' text is accepted but
 * not stored.
 */
package com.b.permit.response;

import ee.brivono.framework.mobile.model.ResponseParser;

import org.xml.sax.SAXException;

public class LocationNameElement extends ResponseParser {
    public String locationName;
    public String parentName;

    @Override
    public boolean delegateText(String element, String data) throws SAXException {
        if (!super.delegateText(element, data))
            return false;

        if ("locationName".equals(currentElement))
            locationName = append2(locationName, data);
        else if ("parentName".equals(currentElement))
            parentName = append2(parentName, data);
        return true;
    }
}
