package com.b.permit.response;

import ee.brivono.framework.mobile.model.ParkingRecord;
import ee.brivono.framework.mobile.model.ParkingZoneParser;

/**
 * Pairs a purchase with an amount. Both are stored as given and may be null.
 */
public class PackageAmount {
	ParkingRecord pr;
	ParkingZoneParser pzp;

	public PackageAmount(ParkingRecord pr, ParkingZoneParser pzp) {
		this.pr = pr;
		this.pzp = pzp;
	}

	public ParkingRecord getPurchase() {
		return pr;
	}

	public ParkingZoneParser getAmount() {
		return pzp;
	}
}
