/*
 * Subclass of ParkingSession that adds no members of its own.
 */
package ee.brivono.framework.mobile.model2;

import ee.brivono.framework.mobile.model.ParkingSession;

public class VehicleRecord extends ParkingSession {
}
