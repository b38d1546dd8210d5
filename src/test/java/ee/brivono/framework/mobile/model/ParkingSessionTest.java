package ee.brivono.framework.mobile.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The answers of parking_start, parking_stop and parking_check, and a status="0" answer.
 */
public class ParkingSessionTest {
    static <T extends DefaultHandler> T parse(T handler, String xml) throws Exception {
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), handler);
        return handler;
    }

    private static final String STARTED = "<response status=\"1\"><sessionID>S42</sessionID><status>active</status>"
            + "<recordVersion>3</recordVersion><zoneID>A12</zoneID><zoneType>N</zoneType><carNo>ABC123</carNo>"
            + "<startTime>1700000000</startTime><anticipatedStopTime>1700003600</anticipatedStopTime>"
            + "<startTimeText>10:00 16.11</startTimeText><costText>2.00 EUR/h</costText>"
            + "<totalCharge>2.5</totalCharge><totalChargeText>2.50 EUR</totalChargeText>"
            + "<canStop>1</canStop><canExtend>1</canExtend><bindingDeviceID>D1</bindingDeviceID>"
            + "<paymentSourcesList><source id=\"P1\" method=\"VISA\" status=\"pending\">*1881</source>"
            + "<source id=\"P2\" method=\"MC\" status=\"active\">*4444</source></paymentSourcesList>"
            + "<info>Parking started</info></response>";

    @Test
    public void startAnswerGivesIdTimesAndPrice() throws Exception {
        ParkingSession s = parse(new ParkingSession(), STARTED);
        assertEquals("S42", s.sessionID);
        assertEquals(1, s.fetchRatingUrl());
        assertEquals(3, s.recordVersion);
        assertEquals("ABC123", s.subject);
        assertEquals(1700000000000L, s.getStartTime());
        assertEquals(1700003600, s.getStopTime());
        assertEquals(2.5, s.totalCharge, 0.0);
        assertEquals("2.50 EUR", s.totalChargeText);
        assertEquals("Parking started", s.getInfo());
        assertEquals("P2", s.paymentSources.getActiveSourceId(0));
        assertTrue(s.isReminderEnabled());
        assertTrue(s.hasVehicle());
        assertFalse(s.isCompleted());
    }

    @Test
    public void stopAndExtendNeedTheFlagAndTheSameDevice() throws Exception {
        ParkingSession s = parse(new ParkingSession(), STARTED);
        Account2 other = new Account2();
        other.bindingDeviceID = "D2";
        assertFalse(s.isStopAllowed(other));
        other.bindingDeviceID = null;
        assertTrue(s.isExtendAllowed(other));
        ParkingSession fixed = parse(new ParkingSession(), "<response><sessionID>S1</sessionID></response>");
        assertFalse(fixed.isStopAllowed(null));
        assertTrue(fixed.isFixedSession());
    }

    @Test
    public void stoppedPendingAndWaitingStatuses() throws Exception {
        ParkingSession stopped = parse(new ParkingSession(), "<response status=\"1\"><sessionID>S42</sessionID>"
                + "<status>inactive</status><stopTime>1700001800</stopTime><anticipatedStopTime>1700003600</anticipatedStopTime>"
                + "</response>");
        assertTrue(stopped.isCompleted());
        assertEquals(1700001800, stopped.getStopTime());
        assertEquals(1700001800, new ParkingRecord(stopped, new ParkingInfo("", "", "", false, "", "", ""), 0).getEndTime());
        assertTrue(parse(new ParkingSession(), "<response><status>pending</status></response>").isPendingOrUpdating());
        assertTrue(parse(new ParkingSession(), "<response><status>waiting</status></response>").isUsable());
    }

    @Test
    public void errorAnswerBecomesServiceExceptionWithCodeAndText() throws Exception {
        ParkingSession s = parse(new ParkingSession(), "<response status=\"0\"><errorCode>err_park_none</errorCode>"
                + "<errorInfo>No parking</errorInfo><pendingServiceURL>http://psr/x</pendingServiceURL>"
                + "<item>zone</item></response>");
        ServiceException e = new ServiceException(s);
        assertEquals("err_park_none", e.url);
        assertEquals("No parking", e.getMessage());
        assertEquals("http://psr/x", e.getDetail());
        assertEquals("zone", e.getEntries().elementAt(0));
    }
}
