package com.parking.app.response;

/**
 * The type of ParkingController's field serviceInfo. Nothing uses a member of it, so it has none.
 */
public class ServiceInfo {
}
