package com.app.payment;

import com.codename1.l.e.g;

/**
 * Receives a {@link g} object.
 */
public interface StyleListener {

    /**
     * @param cmp received object.
     */
    void onStyle (g cmp);
}
