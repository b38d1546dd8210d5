/*
 * A single-method test that accepts or rejects a string value.
 */
package com.b.a.c.splash;

interface StringFilter
{
    boolean accept(final String value);
}
