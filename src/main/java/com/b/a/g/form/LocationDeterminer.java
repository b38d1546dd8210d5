/*
 * Finds the nearby charging station for the current GPS position and returns it as an Itinerary.
 * The request parameters go into controller.getParams(), the reply is parsed by a
 * CountryCodeParser, and on success its country code and the current time are written to
 * controller.title and controller.deadlineMillis. When the request throws, or the station is
 * missing, unnamed or without assets, the result comes from getTestLocation or is an Itinerary
 * with null assets and names; every path loads the car form state.
 */
package com.b.a.g.form;

import com.parking.app.ParkingController;
import com.parking.app.ParkingLocator;
import com.b.a.ticket.Itinerary;
import com.selvevia.car.CarRegistrationFlow;

import ee.brivono.framework.mobile.GpsLocation;
import ee.brivono.framework.mobile.GpsLocationWrapper;
import ee.brivono.framework.mobile.model.Account2;
import ee.brivono.framework.mobile.model.BookingResult;
import ee.brivono.framework.mobile.model.Reservation;

import java.util.Hashtable;
import java.util.Vector;

public class LocationDeterminer {

    /**
     * Determines the charging station and its assets near the current GPS position.
     * Falls back to a test location or to an empty result.
     **/
    public static Itinerary determineLocation(ParkingController controller, GpsLocationWrapper wrapm) throws Exception {
        String baseUrl = controller.getAppConfigLogic().getLocalServiceUrl();

        GpsLocation gpsLoc = wrapm.getLocation();
        Hashtable<String, String> params = controller.getParams();
        // Longitude comes before latitude: longitude 24.7 and latitude 59.4 give 24.7,59.4,S,
        // followed by the search radius and charging.
        params.put("data", gpsLoc.getLongitude() + "," + gpsLoc.getLatitude() + ",S," + ParkingLocator.getSearchRadius(wrapm) + ",charging");
        BookingResult acc = controller.getConnection();
        params.put("format", "xml");
        params.put("version", acc.version);
        params.put("language", acc.language);
        params.put("operation", "country_and_station_determine");
        LocationParser parser2 = null;
        try {
            CountryCodeParser coutryParser = (CountryCodeParser) controller.sendRequestFull("country_and_station_determine", params, null, baseUrl, false, new CountryCodeParser(controller.getConnectionManager()), false);
            parser2 = coutryParser.station;
            controller.title = coutryParser.countryCode;
            controller.deadlineMillis = System.currentTimeMillis();
        } catch (Exception e) {
            parser2 = null;
        }

        if (parser2 != null && (parser2.locationName == null || parser2.assets.isEmpty())) {
            parser2 = null;
        }
        if (parser2 == null) {
            Itinerary testItin = getTestLocation(controller);
            if (testItin != null) {
                return testItin;
            } else {
                return new Itinerary(null, null, null, CarRegistrationFlow.loadCarFormState(controller));
            }
        }

        return new Itinerary(parser2.assets, parser2.locationName, parser2.locationParentName, CarRegistrationFlow.loadCarFormState(controller));
    }

    private static Itinerary getTestLocation(ParkingController controller) throws Exception {
        Account2 accLogic = controller.getAccountStore();
        // Only an account whose surname equals the marker string gets the fixed three-asset
        // itinerary; no account or any other surname returns null.
        if (accLogic != null && "NOWTESTMOCKLOC".equals(accLogic.surname)) {
            Vector assets = new Vector();
            assets.addElement(new Reservation(controller.getConnectionManager(), "99901", "FASTNED", 0));
            assets.addElement(new Reservation(controller.getConnectionManager(), "99903", "FASTNED", 0));
            assets.addElement(new Reservation(controller.getConnectionManager(), "99904", "FASTNED", 0));
            return new Itinerary(assets, "Terschuur", "Barneveld", CarRegistrationFlow.loadCarFormState(controller));
        } else {
            return null;
        }
    }
}
