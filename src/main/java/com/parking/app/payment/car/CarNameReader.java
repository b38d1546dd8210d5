/*
 * Returns the stored account's accountID as the car name, or null when no account store is loaded.
 */
package com.parking.app.payment.car;

import com.parking.app.ParkingController;

import ee.brivono.framework.mobile.model.Account2;

public class CarNameReader {
  
  public static String getCarName(ParkingController app) {
    Account2 account = app.getAccountStore();
    if( account == null )
      return null;
    String name = account.accountID; 
    return name;
  }

}
