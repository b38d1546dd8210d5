package com.parking.app.core;

/**
 * The type of ParkingController's field paymentMethods. Nothing uses a member of it, so it has none.
 */
public class PaymentMethods {
}
