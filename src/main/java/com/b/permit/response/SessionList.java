/*
 * Turns each session element's attributes into a SessionInfo and appends it to sessions in the
 * order start events arrive; text events are ignored.
 */
package com.b.permit.response;

import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.api.SessionInfo;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SessionList extends ResponseBase {
    public Vector sessions;

    public SessionList() {
        sessions = new Vector();
    }

    @Override
    public boolean delegateStart(String element, Attributes attributes) throws SAXException {
        if (!super.delegateStart(element, attributes))
            return false;
        if ("session".equals(element))
            sessions.addElement(parseSession(attributes));

        return true;
    }

    public SessionInfo parseSession(Attributes attributes) {
        SessionInfo session = new SessionInfo();
        session.sessionId = attributes.getValue("sessionID");
        // Each numeric attribute goes through StringUtil.parseNumber and is narrowed to int with a
        // cast.
        session.recordVersion = (int)StringUtil.parseNumber(attributes.getValue("recordVersion"));
        session.startTime = (int)StringUtil.parseNumber(attributes.getValue("startTime"));
        session.stopTime = (int)StringUtil.parseNumber(attributes.getValue("stopTime"));
        session.anticipatedStopTime = (int)StringUtil.parseNumber(attributes.getValue("anticipatedStopTime"));
        session.subjectType = attributes.getValue("subjectType");
        session.subject = attributes.getValue("subject");
        session.maintainer = attributes.getValue("maintainer");
        // Only the exact value "1" marks a session overdue.
        session.overdue = "1".equals(attributes.getValue("overdue"));

        session.bindingDeviceId = attributes.getValue("bindingDeviceID");
        session.bindingDeviceType = attributes.getValue("bindingDeviceType");

        return session;
    }

    @Override
    public boolean delegateText(String element, String data) throws SAXException {
        // Returns true without calling the base handler, so text is neither passed up nor stored.
        return true;
    }
}
