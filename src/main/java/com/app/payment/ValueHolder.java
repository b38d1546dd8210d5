package com.app.payment;

import com.b.permit.response.PaymentResponse;
import com.codename1.l.e.d;

/**
 * List model of the account's payment sources (ScreenBinding entries), plus the last selected
 * PaymentResponse, which stays null until setItem is called with one.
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
        a(item);
    }

    public int getSize() {
        return a();
    }

    public Object getItem(int index) {
        return a(index);
    }

}
