package com.b.permit.response;

import ee.brivono.framework.mobile.model.ParkingInfo;
import ee.brivono.framework.mobile.model.ParkingZoneParser;

/**
 * Pairs a product with an amount; neither is checked or copied.
 */
public class ProductAmount {
    private ParkingInfo pi;
    private ParkingZoneParser pzp;

    public ProductAmount(ParkingInfo pi, ParkingZoneParser pzp) {
        this.pi = pi;
        this.pzp = pzp;
    }

    public ParkingInfo getProduct() {
        return pi;
    }

    public ParkingZoneParser getAmount() {
        return pzp;
    }
}
