package com.parking.app.response;

/**
 * The type of ParkingController's field appDataCache. Nothing uses a member of it, so it has none.
 */
public class DataCache {
}
