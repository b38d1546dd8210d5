package com.b.a.ticket;

import java.util.Vector;

/**
 * count is kept as given and is never checked against items.
 */
public class PagedItems {
    private Vector items;
    private int count;

    public PagedItems(Vector items, int count) {
        this.items = items;
        this.count = count;
    }

    public Vector getItems() {
        return items;
    }

    public int getCount() {
        return count;
    }
}
