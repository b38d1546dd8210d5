package ee.brivono.framework.base;

/**
 * The type of ParkingController's field platform. Nothing uses a member of it, so it has none.
 */
public class Platform {
}
