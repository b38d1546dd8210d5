package com.app.payment;

/**
 * Notifies about new value selection.
 */
public interface ValueListener {

    /**
     * Value has changed.
     *
     * @param selected new value.
     */
    void onValueChanged (boolean selected);
}
