package com.parking.app;

/**
 * The type of ParkingController's field sessionHelper. Nothing uses a member of it, so it has none.
 */
public class SessionHelper {
}
