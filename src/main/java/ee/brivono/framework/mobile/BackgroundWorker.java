package ee.brivono.framework.mobile;

/**
 * The type of ParkingController's field backgroundWorker. Nothing uses a member of it, so it has none.
 */
public class BackgroundWorker {
}
