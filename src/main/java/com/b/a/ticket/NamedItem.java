/*
 * Pairs a reservation with a display name. toString returns the name, so anything that renders the
 * item as a string shows it.
 */
package com.b.a.ticket;

import ee.brivono.framework.mobile.model.Reservation;

public class NamedItem {
    public String name;
    public Reservation item;

    public NamedItem(String name, Reservation item) {
        this.name = name;
        this.item = item;
    }

    @Override
    public String toString() {
        return name;
    }
}
