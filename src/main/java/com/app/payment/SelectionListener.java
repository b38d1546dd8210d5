/*
 * A single callback that receives the ParkingRecord passed to onSelect.
 */
package com.app.payment;

import ee.brivono.framework.mobile.model.ParkingRecord;

public interface SelectionListener {
	public void onSelect(ParkingRecord p);
}
