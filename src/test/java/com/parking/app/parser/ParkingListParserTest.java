package com.parking.app.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

import ee.brivono.framework.mobile.api.SessionInfo;

/**
 * The parking_list answer: one entry per session element, read from its attributes.
 */
public class ParkingListParserTest {

    @Test
    public void listGivesOneEntryPerSessionWithOwner() throws Exception {
        ParkingListParser p = new ParkingListParser();
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(("<response status=\"1\">"
                + "<session sessionID=\"S1\" recordVersion=\"4\" startTime=\"1700000000\" anticipatedStopTime=\"1700003600\""
                + " subjectType=\"C\" subject=\"ABC123\" overdue=\"1\" owner=\"7\"/>"
                + "<session sessionID=\"S2\" stopTime=\"1700001000\"/></response>").getBytes("UTF-8")), p);
        assertEquals(2, p.sessions.size());
        SessionInfo first = (SessionInfo) p.sessions.elementAt(0);
        assertEquals("S1", first.sessionId);
        assertEquals(4, first.recordVersion);
        assertEquals(1700003600, first.anticipatedStopTime);
        assertEquals("ABC123", first.subject);
        assertEquals("7", first.owner);
        assertTrue(first.overdue);
        SessionInfo second = (SessionInfo) p.sessions.elementAt(1);
        assertEquals(1700001000, second.stopTime);
        assertEquals(null, second.owner);
        assertFalse(second.overdue);
    }
}
