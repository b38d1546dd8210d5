package com.app.payment;

import ee.brivono.framework.mobile.model.ParkingInfo;
import ee.brivono.framework.mobile.model.ParkingRecord;
import ee.brivono.framework.mobile.model.ParkingSession;

/**
 * Listener for row selection changes from the rows list.
 */
public interface SelectionListener2 {

    /**
     * Selection changed.
     *
     * @param defaultRow	selected record.
     * @param newVisible	selection flag.
     * @param newSocket		selected session.
     * @param newItem		selected item.
     * @param row			row index.
     */
    void onSelected (ParkingRecord defaultRow, boolean newVisible, ParkingSession newSocket, ParkingInfo newItem, int row);
}
