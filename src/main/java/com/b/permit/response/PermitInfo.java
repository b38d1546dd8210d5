/*
 * Builds a permit summary from a permit element. The record id, version, activation and
 * invalidation times and subject come from attributes, and the permit id comes from the element's
 * text.
 */
package com.b.permit.response;

import ee.brivono.framework.mobile.StringUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PermitInfo extends ResponseBase {
    public String permitId;
    public String recordId;
    public int recordVersion;
    public int activateTime;
    public int invalidateTime;
    public String subjectType;
    public String subject;

    public PermitInfo(Attributes attrs) {
        recordId = attrs.getValue("recordID");
        // The three numeric attributes are read as ints through StringUtil.getIntAttribute; the
        // others stay strings.
        recordVersion = StringUtil.getIntAttribute(attrs, "recordVersion");
        activateTime = StringUtil.getIntAttribute(attrs, "activateTime");
        invalidateTime = StringUtil.getIntAttribute(attrs, "invalidateTime");
        subjectType = attrs.getValue("subjectType");
        subject = attrs.getValue("subject");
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
        // permitId comes from text, not from an attribute, and only the permit element's own text
        // is gathered.
        if ("permit".equals(element))
            permitId = append2(permitId, data);
        return true;
    }
}
