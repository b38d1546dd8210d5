package ee.brivono.framework.mobile;

/**
 * The type of ParkingController's field zoneMap. Nothing uses a member of it, so it has none.
 */
public class ZoneMap {
}
