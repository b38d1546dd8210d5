/*
 * Chooses the e-mail from emailSelectCombo when it is found and shown and holds a SerialPair whose
 * second value is not "OTHER"; otherwise falls back to the trimmed emailField value.
 */
package com.parking.app.payment.email;

import com.codename1.l.h_2;
import com.codename1.l.r;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.SerialPair;

public class EmailResolver {

  public static String getSelectedEmail( MobileApp app, r res ) {
    String email = null;
    h_2 emailSelectCombo = app.findComboBox( "emailSelectCombo", res );
    if( emailSelectCombo != null && app.isShown( emailSelectCombo ) ) {
      Object selectedItem = emailSelectCombo.H();
      if( selectedItem instanceof SerialPair ) {
        SerialPair item = (SerialPair) selectedItem;
        if( !"OTHER".equals( item.getSecond() ) )
          email = item.getSecond();
      }
    }
    // A hidden combo, a non-pair item, or the "OTHER" choice all end up here.
    if( email == null )
      email = app.findTextField( "emailField", res ).v().trim();
    return email;
  }
}
