/*
 * Groups trip attributes: express and refundable flags, a seat class, a stop count, a carrier name
 * and pricing. They are exposed only through getters.
 */
package com.b.a.ticket;

import ee.brivono.framework.mobile.ui.DetailRecord;
import ee.brivono.framework.mobile.ui.MapViewAction;

public class TripInfo {
    private boolean express;
    private boolean refundable;
    private DetailRecord seatClass;
    private int stops;
    private String carrier;
    private MapViewAction pricing;

    public boolean isExpress() {
        return express;
    }

    public boolean isRefundable() {
        return refundable;
    }

    public DetailRecord getSeatClass() {
        return seatClass;
    }

    /**
     * A plain int, so it reads 0 unless assigned.
     */
    public int getStops() {
        return stops;
    }

    public String getCarrier() {
        return carrier;
    }

    public MapViewAction getPricing() {
        return pricing;
    }
}
