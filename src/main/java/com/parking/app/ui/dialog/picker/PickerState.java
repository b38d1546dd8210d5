package com.parking.app.ui.dialog.picker;

/**
 * The type of ParkingController's field pickerState (set to null in initApp). Nothing uses a member of it, so it has none.
 */
public class PickerState {
}
