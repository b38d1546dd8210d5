/*
 * A named group of items. toString gives only the name, so string rendering shows the title and
 * not the contents.
 */
package com.b.a.ticket;

import java.util.Vector;

public class NamedList {
    private String name;
    private Vector items;

    public NamedList(String name, Vector items) {
        this.name = name;
        this.items = items;
    }

    public Vector getItems() {
        return items;
    }

    @Override
    public String toString() {
        return name;
    }
}
