package com.app.payment;

/**
 * Notifies about pair of values selection change.
 */
public interface PairListener {

    /**
     * Value has changed.
     *
     * @param firstEnabled first value.
     * @param secondEnabled second value.
     */
    void onPairChanged (boolean firstEnabled, boolean secondEnabled);
}
