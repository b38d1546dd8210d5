/*
 * Pairs a vector of items with an index given at construction; getItems returns the vector
 * reference passed in.
 */
package com.app.payment;

import java.util.Vector;

/**
 * Page of items.
 */
class ItemPage {
    private Vector items;
    private int index;

    public ItemPage (Vector items, int index) {
        super();
        this.items = items;
        this.index = index;
    }
    
    public Vector getItems () {
	return items;
    }            
    
}
