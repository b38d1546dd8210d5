package com.b.permit.response;

import com.app.payment.SessionGroup;

import ee.brivono.framework.mobile.model.ParkingZoneParser;

/**
 * Order values fixed at construction, with sg stored as locationProfile. The fields are private
 * and have no getters.
 */
public class OrderRequest {
    public OrderRequest(String partnerId, String type, String reference,
                        SessionGroup sg, ParkingZoneParser amount) {
        this.partnerId = partnerId;
        this.type = type;
        this.reference = reference;
        locationProfile = sg;
        this.amount = amount;
    }

    private String partnerId;
    private String type;
    private String reference;
    private SessionGroup locationProfile;
    private ParkingZoneParser amount;
}
