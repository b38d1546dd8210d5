package com.parking.app.ui;

/**
 * The type of ParkingController's field valueCache (created in initApp). Nothing uses a member of it, so it has none.
 */
public class ValueCache {
}
