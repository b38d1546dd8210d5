/*
 * Creates a LocationRef from each location element's attributes and keeps them in the locations
 * vector, in the order their start events arrive.
 */
package com.b.permit.response;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LocationList extends ResponseBase {
    public Vector locations;

    public LocationList() {
        locations = new Vector();
    }

    @Override
    public boolean delegateStart(String element, Attributes attributes) throws SAXException {
        if (!super.delegateStart(element, attributes))
            return false;

        if ("location".equals(element)) {
            LocationRef rec = new LocationRef(attributes);
            locations.addElement(rec);
            // The record is stored before setChildParser is called, and that call's result becomes
            // this method's result.
            return setChildParser(rec);
        }

        return true;
    }

    @Override
    public boolean delegateText(String element, String data) throws SAXException {
        if (!super.delegateText(element, data))
            return false;

        return true;
    }
}
