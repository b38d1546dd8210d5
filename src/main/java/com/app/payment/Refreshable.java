/*
 * Contract for objects that can be refreshed and asked whether they are ready.
 */
package com.app.payment;

public interface Refreshable {
    void refresh();

    boolean isReady();
}
