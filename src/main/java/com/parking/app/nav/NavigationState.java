package com.parking.app.nav;

/**
 * The type of ParkingController's field navigationState. Nothing uses a member of it, so it has none.
 */
public class NavigationState {
}
