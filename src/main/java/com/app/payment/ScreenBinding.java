/*
 * Pairs a payment response with a component. The constructor sets both once, and with no setters
 * they are only read back through the getters.
 */
package com.app.payment;

import com.b.permit.response.PaymentResponse;
import com.codename1.l.t;

public class ScreenBinding {
    private t component;
    private PaymentResponse binding;

    /**
     * The constructor takes the binding first and the component second, which is the reverse of
     * the field order.
     */
    public ScreenBinding(PaymentResponse binding, t component) {
        this.component = component;
        this.binding = binding;
    }

    public t getComponent() {
        return component;
    }

    public PaymentResponse getBinding() {
        return binding;
    }
}
