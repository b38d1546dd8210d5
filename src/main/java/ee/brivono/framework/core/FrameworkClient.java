package ee.brivono.framework.core;

/**
 * The type of ParkingController's field frameworkClient. Nothing uses a member of it, so it has none.
 */
public class FrameworkClient {
}
