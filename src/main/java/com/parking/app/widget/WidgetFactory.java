package com.parking.app.widget;

/**
 * The type of ParkingController's field widgetFactory (set to null in initApp). Nothing uses a member of it, so it has none.
 */
public class WidgetFactory {
}
