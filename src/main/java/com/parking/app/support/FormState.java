package com.parking.app.support;

/**
 * The type of ParkingController's field formState. Nothing uses a member of it, so it has none.
 */
public class FormState {
}
