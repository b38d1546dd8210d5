package com.parking.app.core;

/**
 * The type of ParkingController's field priceInfo. Nothing uses a member of it, so it has none.
 */
public class PriceInfo {
}
