/*
 * Collects a PermitInfo for each permit element into permits, which is the same vector as the
 * inherited items field.
 */
package com.b.permit.response;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PermitList extends ResponseBase {
    public Vector permits;

    public PermitList() {
        permits = items = new Vector();
    }

    @Override
    public boolean delegateStart(String element, Attributes attributes) throws SAXException {
        if (!super.delegateStart(element, attributes))
            return false;
        if ("permit".equals(element)) {
            PermitInfo p1 = new PermitInfo(attributes);
            permits.addElement(p1);
            // The record is added before setChildParser is called, and that call's result is
            // returned.
            return setChildParser(p1);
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
