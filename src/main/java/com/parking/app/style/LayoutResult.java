package com.parking.app.style;

/**
 * The type of ParkingController's field layoutModel. Nothing uses a member of it, so it has none.
 */
public class LayoutResult {
}
