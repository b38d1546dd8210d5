/*
 * Declares no members, so implementing it adds only a type tag.
 */
package com.app.payment;

public interface Marker {}
