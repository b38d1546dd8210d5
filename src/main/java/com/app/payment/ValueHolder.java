package com.app.payment;

import com.b.permit.response.PaymentResponse;
import com.codename1.l.e.d;

/**
 * Holds the last selected PaymentResponse. It stays null until setItem is called.
 */
public class ValueHolder extends d {

    private PaymentResponse selected = null;

    public ValueHolder() {
    }

    public PaymentResponse getSelected() {
        return selected;
    }

    public void setItem(PaymentResponse item) {
        this.selected = item;
    }

    public void setItem(ScreenBinding item) {
        setItem(item);
    }

}
