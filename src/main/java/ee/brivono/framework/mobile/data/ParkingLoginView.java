package ee.brivono.framework.mobile.data;

/**
 * The controller's login view field. The program reads no member of it.
 */
public class ParkingLoginView {
}
