/*
 * Reads and updates car data in the controller's account store. getSelectedCar and getCarTable
 * derive views from it. saveDefaultCarNo and removeCar send "phone_store" and "car_remove"
 * requests, then copy parts of the returned account back into the stored one so the local store
 * follows the server's reply.
 */
package com.parking.app.payment.car;

import com.parking.app.ParkingController;

import ee.brivono.framework.mobile.model.Account2;
import ee.brivono.framework.mobile.model.CarInfo;
import ee.brivono.framework.mobile.model.IdCard;
import ee.brivono.framework.mobile.model.IdCardList;

import java.util.Hashtable;

public class CarStore {
  
  public static CarInfo getSelectedCar(ParkingController app) {
    Account2 account2 = app.getAccountStore();
    // Returns null with no account or no cars; otherwise returns the car whose name equals
    // defaultCarNo, or the first car when defaultCarNo is null or matches none.
    if( account2 == null || account2.carsList == null || account2.carsList.cars.size() <= 0 )
      return null;
    String selected = account2.defaultCarNo; 
    if( selected != null ) {
      for( int i = 0; i < account2.carsList.cars.size(); i++ ) {
        CarInfo car = (CarInfo) account2.carsList.cars.elementAt( i );
        if( selected.equals( car.name ) ) {
          return car;
        }
      }
    }
    CarInfo selectedCar = (CarInfo)account2.carsList.cars.elementAt( 0 ); // take first car as default
    return selectedCar;
  }
  
  public static Hashtable getCarTable(ParkingController app) {
    Hashtable carTable = new Hashtable();
    Account2 account2 = app.getAccountStore();
    if( account2 != null ) {
      IdCardList cards = account2.idcardsList;
      if( cards != null && cards.cards != null ) {
        for( int i = 0; i < cards.cards.size(); i++ ) {
          IdCard card = (IdCard) cards.cards.elementAt( i );
          // Only cards with an assigned car that pass isVid and isActive are indexed, keyed by
          // assignedCar; a later card for the same car replaces an earlier one.
          if( card.assignedCar != null && card.isVid() && card.isActive() )
            carTable.put( card.assignedCar, card );
        }
      }
    }
    return carTable;
  }
  
  public static void saveDefaultCarNo(ParkingController app, String defaultCarNo) throws Exception {
    Account2 account2 = app.getAccountStore();
    if( account2 == null || account2.bindingDeviceID == null )
      return;
    // Skips the request when the default is unchanged; otherwise sends
    // "phoneNo:<id>\ndefaultCarNo:<no>", and only defaultCarNo is copied from the reply.
    if( account2.defaultCarNo == null || !account2.defaultCarNo.equals( defaultCarNo ) ) {
      Hashtable par = app.getParams();
      par.put( "data", "phoneNo:" + account2.bindingDeviceID + "\ndefaultCarNo:" + defaultCarNo );
      account2 = (Account2)app.requestOperationDefault( "phone_store", par );
      copySelectedCar( app, account2 );
    }
  }
  
  public static void updateCarState(ParkingController app, Account2 account) {
    Account2 account2 = app.getAccountStore();
    // The car list is replaced only when a local store exists, and defaultCarNo is then copied
    // from the same reply.
    if( account2 != null )
      account2.carsList = account.carsList;
    copySelectedCar( app, account );
  }
  
  public static void removeCar(ParkingController app, String carNo) throws Exception {
    Hashtable pars = app.getParams();
    pars.put( "data", carNo );
    Account2 account2 = (Account2)app.requestOperationDefault( "car_remove", pars );
    updateCarState(app, account2);
    app.checkAccountStatus();
  }
  
  public static void copySelectedCar(ParkingController app, Account2 account) {
    Account2 account2 = app.getAccountStore();
    if( account2 != null ) {
      account2.defaultCarNo = account.defaultCarNo;
    }
  }
}
