package com.parking.app.ui;

/**
 * The type of ParkingController's fields currentScreen, previousScreen and pendingScreen. Nothing uses a member of it, so it has none.
 */
public class ScreenState {
}
