package com.parking.app.flow;

/**
 * The type of ParkingController's field zoneView. Nothing uses a member of it, so it has none.
 */
public class ZoneView {
}
