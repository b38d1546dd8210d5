/*
 * Subclass of d whose a() returns the int type fixed at construction.
 */
package com.app.payment;

import com.codename1.l.e.d;

public abstract class TypedRow extends d {
    private int type;
    public TypedRow(int type) {
	super ();
	this.type = type;
    }

    @Override
    public int a () {
	return this.type;
    }
}
