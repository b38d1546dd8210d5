package com.parking.app.util;

/**
 * The type of ParkingController's field zoneCache. Nothing uses a member of it, so it has none.
 */
public class ZoneCache {
}
