/*
 * Produces a name string for a given ParkingZoneParser.
 */
package ee.brivono.framework.mobile.model;

public interface NameFormatter {
	
	String format(ParkingZoneParser zone);

}
