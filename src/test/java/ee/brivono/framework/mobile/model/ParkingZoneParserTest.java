package ee.brivono.framework.mobile.model;

import static ee.brivono.framework.mobile.model.ParkingSessionTest.parse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import ee.brivono.framework.mobile.android.collections.HashMapStore;
import ee.brivono.framework.mobile.android.collections.ItemList;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.collections.ObjectList;
import ee.brivono.framework.mobile.collections.Storage;
import ee.brivono.framework.mobile.data.Availability;

/**
 * The parking_verify answer: zone, durations offered in the start form, rates and properties.
 */
public class ParkingZoneParserTest {
    /** 30 minutes current duration, labels in minutes. */
    static final DurationSource SOURCE = new DurationSource() {
        public int getSize() { return 1800; }
        public String getLabel(int seconds) { return seconds / 60 + " min"; }
        public Storage createList() {
            return new Storage() {
                public MapStore newMap() { return new HashMapStore(); }
                public MapStore getMap(Object key) { return null; }
                public ObjectList newList() { return new ItemList(); }
                public boolean containsKey(Object key) { return false; }
            };
        }
        public boolean hasTimeLimit() { return true; }
    };

    static ParkingZoneParser verify(String body) throws Exception {
        return parse(new ParkingZoneParser(new Availability() {
            public boolean isAvailable() { return true; }
        }, SOURCE), "<response status=\"1\">" + body + "</response>");
    }

    @Test
    public void verifyAnswerGivesZoneDurationsAndRates() throws Exception {
        ParkingZoneParser z = verify("<zoneType>E</zoneType><zoneID>A12</zoneID><partnerID>7</partnerID>"
                + "<partnerName>Parking Ltd</partnerName><accessControlMode>V</accessControlMode>"
                + "<durationsList><duration>15</duration><duration>60</duration></durationsList>"
                + "<rate startHour=\"8\" startMinute=\"0\" stopHour=\"18\" stopMinute=\"0\" costText=\"2 EUR/h\"/>"
                + "<locationInfo><assetUniqueID>C-1</assetUniqueID></locationInfo>");
        assertEquals("A12", z.zoneId);
        assertTrue(z.isExternalZone());
        assertTrue(z.isTicketVerification());
        assertEquals("C-1", z.getLabel());
        assertEquals("2 EUR/h", ((Rate) z.rates.elementAt(0)).costText);
        Vector options = z.durations.getOptions();
        assertEquals(3, options.size());
        ComboItem current = (ComboItem) options.elementAt(1);
        assertEquals("30 min", current.toString());
        assertEquals("", current.getValue());
        assertEquals("60", ((ComboItem) options.elementAt(2)).getValue());
        assertEquals("60 min", options.elementAt(2).toString());
    }

    @Test
    public void propertiesDecideOutletsAndLabelFallsBackToZone() throws Exception {
        ParkingZoneParser z = verify("<zoneID>B7</zoneID><propertiesList><property name=\"outletNumbersList\">1,2</property>"
                + "<property name=\"isCostValidationEnabled\">1</property></propertiesList>"
                + "<locationInfo><locationName>Pier</locationName></locationInfo>");
        assertTrue(z.hasOutlets());
        assertFalse(z.isPreset());
        assertEquals("1,2", z.handleText("outletNumbersList"));
        assertEquals("B7", z.getLabel());
        assertTrue(new ParkingInfo(new NameFormatter() {
            public String format(ParkingZoneParser zone) { return zone.zoneId; }
        }, z).isCostValidationEnabled());
        assertEquals(1, verify("<zoneID>B7</zoneID>").durations.getOptions().size());
    }
}
