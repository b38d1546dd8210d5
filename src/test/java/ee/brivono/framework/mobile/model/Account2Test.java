package ee.brivono.framework.mobile.model;

import static ee.brivono.framework.mobile.model.ParkingSessionTest.parse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The account_check answer (also car_store, car_remove, phone_store, account_store).
 */
public class Account2Test {

    @Test
    public void accountCheckGivesTokenNamesCarsAndParking() throws Exception {
        Account2 a = parse(new Account2(), "<response status=\"1\"><accountType>C</accountType>"
                + "<name>Acme</name><contactFirstname>Mari</contactFirstname><contactSurname>Maasikas</contactSurname>"
                + "<availableFunds>12.5</availableFunds><authToken>T0K3N</authToken><partner id=\"ee1\">Parking Ltd</partner>"
                + "<carsList><car country=\"EE\" carID=\"7\">123ABC</car><car country=\"FI\"></car></carsList>"
                + "<parking><sessionID>S42</sessionID><status>pending</status><usableFunds>10</usableFunds></parking>"
                + "</response>");
        assertEquals("T0K3N", a.testRatingDialog());
        assertEquals("Mari", a.getDisplayName());
        assertEquals("Maasikas", a.getDisplaySurname());
        assertEquals(12.5, a.availableFunds, 0.0);
        assertEquals("Parking Ltd", a.partnerIDs.elementAt(0));
        assertEquals("EE1", a.partnerIDUpper.elementAt(0));
        assertEquals(1, a.carsList.cars.size());
        CarInfo car = (CarInfo) a.carsList.cars.elementAt(0);
        assertEquals("123ABC", car.name);
        assertEquals("EE", car.country);
        assertEquals("S42", a.parking.sessionID);
        assertEquals(10.0, a.parking.usableFunds, 0.0);
        assertTrue(a.isPendingParking());
    }
}
