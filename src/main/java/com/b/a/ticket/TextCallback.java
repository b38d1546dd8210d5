/*
 * Single-method callback that receives one string.
 */
package com.b.a.ticket;

public interface TextCallback {
    void accept(String text);
}
