package ee.brivono.framework.mobile.service;

/**
 * The type of ParkingController's field serviceState. Nothing uses a member of it, so it has none.
 */
public class ServiceState {
}
