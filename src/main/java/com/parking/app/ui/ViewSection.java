package com.parking.app.ui;

/**
 * The type of ParkingController's field activeSection. Nothing uses a member of it, so it has none.
 */
public class ViewSection {
}
