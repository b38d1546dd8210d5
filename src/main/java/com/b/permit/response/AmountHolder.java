package com.b.permit.response;

import ee.brivono.framework.mobile.model.ParkingZoneParser;

/**
 * Holds one amount, stored as given.
 */
public class AmountHolder {
    private ParkingZoneParser pzp;

    public AmountHolder(ParkingZoneParser pzp) {
        this.pzp = pzp;
    }

    public ParkingZoneParser getAmount() {
        return pzp;
    }
}
