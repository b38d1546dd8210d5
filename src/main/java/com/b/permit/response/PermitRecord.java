/*
 * Fills a permit record from the text of its child elements, one field per element name. From
 * those fields it decides whether the record is pending, a card subject or cancellable.
 */
package com.b.permit.response;

import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.model.ResponseParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PermitRecord extends ResponseParser {
    public String visualId;
    public String permitId;
    public String status;
    public String subject;
    public String totalChargeText;
    public String info;
    public String ownerPartnerId;
    public String subjectType;
    public String targetFixed;
    public int recordVersion;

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

        // String fields are passed to append2 with their earlier values. recordVersion is instead
        // replaced on each event by the text parsed with StringUtil.parseNumber and cast to int.
        if ("permitID".equals(currentElement))
            permitId = append2(permitId, data);
        else if ("status".equals(currentElement))
            status = append2(status, data);
        else if ("recordVersion".equals(currentElement))
            recordVersion = (int)StringUtil.parseNumber(data);
        else if ("subject".equals(currentElement))
            subject = append2(subject, data);
        else if ("totalChargeText".equals(currentElement))
            totalChargeText = append2(totalChargeText, data);
        else if ("visualID".equals(currentElement))
            visualId = append2(visualId, data);
        else if ("info".equals(currentElement))
            info = append2(info, data);
        else if ("ownerPartnerID".equals(currentElement))
            ownerPartnerId = append2(ownerPartnerId, data);
        else if ("subjectType".equals(currentElement))
            subjectType = append2(subjectType, data);
        else if ("isTargetFixed".equals(currentElement))
            targetFixed = append2(targetFixed, data);

        return true;
    }

    public boolean isPending() {
        return "pending".equals(status);
    }

    public boolean isCardSubject() {
        // Only subject type "C" gives true; any other value or null gives false.
        return "C".equals(subjectType);
    }

    public boolean isCancellable() {
        // Needs a card subject, a status other than cancelled or pending, and isTargetFixed text
        // other than "1". For example, subjectType "C", status "active" and no isTargetFixed
        // element gives true.
        return isCardSubject() && !"cancelled".equals(status) && !isPending() && !"1".equals(targetFixed);
    }
}
