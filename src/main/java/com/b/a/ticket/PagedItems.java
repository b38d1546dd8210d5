package com.b.a.ticket;

import java.util.Vector;

/**
 * selectedIndex is kept as given and is never checked against items.
 */
public class PagedItems {
    private Vector items;
    private int selectedIndex;

    public PagedItems(Vector items, int selectedIndex) {
        this.items = items;
        this.selectedIndex = selectedIndex;
    }

    public Vector getItems() {
        return items;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
}
