package com.app.payment;

/**
 * Notifies about state change.
 */
public interface StateListener {

    /**
     * State has changed.
     *
     * @param success new state.
     */
    void onStateChanged (boolean success);
}
