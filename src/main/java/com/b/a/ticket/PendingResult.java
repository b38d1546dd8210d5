/*
 * One-shot holder for a GPS location result. complete stores the result and passes it to the
 * registered listener, if there is one. The listener is cleared first, so a second complete does
 * not reach it again. createdAt records the construction time, and armed is a separate flag only
 * set and read here.
 */
package com.b.a.ticket;

import ee.brivono.framework.mobile.GpsLocationWrapper;

public class PendingResult {
    private boolean armed = false;
    private GpsLocationWrapper result = null;
    private ResultListener listener = null;
    private long createdAt = System.currentTimeMillis();

    public long getCreatedAt() {
        return createdAt;
    }

    public void complete(GpsLocationWrapper result, boolean success) {
        this.result = result;
        // The field is cleared before the call, so a complete issued from inside onResult cannot
        // reach the same listener twice.
        ResultListener listener = this.listener;
        if (listener != null) {
            this.listener = null;
            listener.onResult(result, success);
        }
    }

    public GpsLocationWrapper getResult() {
        return result;
    }

    /**
     * A listener set after complete is not called with the earlier result; it waits for the next
     * complete.
     */
    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public boolean hasListener() {
        return listener != null;
    }

    public void setArmed(boolean armed) {
        this.armed = armed;
    }

    public boolean isArmed() {
        return armed;
    }
}
