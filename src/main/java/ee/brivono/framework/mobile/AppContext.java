package ee.brivono.framework.mobile;

/**
 * The type of ParkingController's field appContext. Nothing uses a member of it, so it has none.
 */
public class AppContext {
}
