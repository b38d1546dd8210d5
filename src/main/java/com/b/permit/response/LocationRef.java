/*
 * Holds a location reference read from the ref, area and type attributes, and gathers the location
 * element's own text into locationText.
 */
package com.b.permit.response;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LocationRef extends ResponseBase {
    public String ref;
    public String area;
    public String type;
    public String locationText;

    public LocationRef(Attributes attrs) {
        ref = attrs.getValue("ref");
        area = attrs.getValue("area");
        type = attrs.getValue("type");
    }

    @Override
    public boolean delegateStart(String element, Attributes attributes) throws SAXException {
        if (!super.delegateStart(element, attributes))
            return false;
        return true;
    }

    @Override
    public boolean delegateText(String element, String data) throws SAXException {
        if (!super.delegateText(element, data))
            return false;
        // The match is on the element argument rather than currentElement, and only "location"
        // text is kept; any other element's text is accepted but dropped.
        if ("location".equals(element))
            locationText = append2(locationText, data);
        return true;
    }
}
