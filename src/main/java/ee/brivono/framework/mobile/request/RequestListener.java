package ee.brivono.framework.mobile.request;

/**
 * The type of ParkingController's field requestListener. Nothing uses a member of it, so it has none.
 */
public class RequestListener {
}
