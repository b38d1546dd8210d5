package com.app.payment;

/**
 * Notifies about errors.
 */
public interface ErrorListener {

    /**
     * Notification for an error.
     *
     * @param error error text.
     * @param errEx exception instance being handled.
     */
    void onError (String error, Exception errEx);
}
