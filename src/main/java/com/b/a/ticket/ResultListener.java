/*
 * Callback that receives a location and a success flag. PendingResult.complete invokes it.
 */
package com.b.a.ticket;

import ee.brivono.framework.mobile.GpsLocationWrapper;

public interface ResultListener {
    void onResult(GpsLocationWrapper location, boolean success);
}
