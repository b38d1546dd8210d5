package com.parking.app.common;

/**
 * The type of ParkingController's field viewState. Nothing uses a member of it, so it has none.
 */
public class ViewState {
}
