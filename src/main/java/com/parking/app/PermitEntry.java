package com.parking.app;

import com.parking.app.payment.cars.CarModelCatalog;

import ee.brivono.framework.mobile.collections.MapStore;

/**
 * Fields are set only by the constructor and are neither validated nor copied.
 */
public class PermitEntry {

    private MapStore account;

    private String label;

    private CarModelCatalog paymentInfo;

    public PermitEntry(MapStore account, CarModelCatalog paymentInfo, String label) {
        this.account = account;
        this.label = label;
        this.paymentInfo = paymentInfo;
    }

    public CarModelCatalog getPaymentInfo() {
        return paymentInfo;
    }

    public MapStore getAccount() {
        return account;
    }
}
