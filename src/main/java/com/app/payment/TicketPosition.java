/*
 * Pairs a PaymentMethod with an int position, both fixed in the constructor and only read back.
 */
package com.app.payment;

import com.b.permit.response.PaymentMethod;

public class TicketPosition {

    private PaymentMethod ticket;

    private int position;

    public TicketPosition(PaymentMethod ticket, int position) {
        this.ticket = ticket;
        this.position = position;
    }

    public PaymentMethod getTicket() {
        return ticket;
    }

    public int getPosition() {
        return position;
    }
}
