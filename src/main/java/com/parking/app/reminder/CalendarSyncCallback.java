package com.parking.app.reminder;

/**
 * Receives the outcome of a calendar reminder sync.
 */
public interface CalendarSyncCallback {
    /**
     * All three arrays carry session ids, whatever the parameter names suggest.
     */
    public void onSyncResult(String[] addedEventIds,
                             String[] deletedEventIds,
                             String[] failedEventIds);
}
