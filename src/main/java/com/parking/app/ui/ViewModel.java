package com.parking.app.ui;

/**
 * The type of ParkingController's field viewModel. Nothing uses a member of it, so it has none.
 */
public class ViewModel {
}
