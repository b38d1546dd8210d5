/*
 * Pairs the car list built by loadCarBindings with the phone meta it used, so callers can pass
 * that meta back in as phoneMetaData.
 */
package com.parking.app.payment.binding;

import ee.brivono.framework.mobile.collections.MapStore;

import java.util.Vector;

public class BindingResult {
  private Vector cars;
  private MapStore meta;

  public BindingResult(Vector cars, MapStore meta) {
    this.cars = cars;
    this.meta = meta;
  }

  public Vector getCars() {
    return cars;
  }

  public MapStore getMeta() {
    return meta;
  }
}
