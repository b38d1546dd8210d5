/*
 * Loads and stores a phone's car bindings through the phone meta service, keyed by the account's
 * bindingDeviceID. Fetched meta ("phone_meta_get") becomes a ResponseBuilder through newBinding,
 * and storeBinding installs it on the controller with setResponseBuilder. loadCarBindings also
 * turns the OTHER_CAR_TYPES_LIST and CUSTOM_CAR_MODELS_LIST custom fields into a sorted list of
 * CarEntry objects, and buildCustomFields writes non-current cars back into those two fields for
 * upload. Uploads run blocking or async; async results are stored first and then handed to the
 * caller's ResultHandler via runOnFormThread. Fetches and uploads resolve the device id first and
 * skip the network when it is missing.
 */
package com.parking.app.payment.binding;

import com.app.cache.page.PageLoader;
import com.app.payment.JsonFetcher;
import com.parking.app.payment.cars.CarModelCatalog;
import com.b.a.car.registration.CarEntry;
import com.b.a.ticket.ResponseBuilder;
import com.parking.app.ParkingController;
import com.selvevia.car.CarSelection;
import com.selvevia.car.CarSelectionHelper;
import com.selvevia.car.SelectedCar;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.cache.ResponseHandler;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.model.Account2;
import ee.brivono.framework.mobile.net.FileRequest;
import ee.brivono.framework.mobile.upload.ChargeStatus;
import ee.brivono.framework.mobile.upload.Params;
import ee.brivono.framework.mobile.upload.Payload;
import ee.brivono.framework.mobile.upload.PhoneMetaOp;
import ee.brivono.framework.mobile.upload.ResultCallback;
import ee.brivono.framework.mobile.upload.ResultHandler;
import ee.brivono.framework.mobile.upload.Uploader;
import ee.brivono.framework.mobile.vehicle.CustomFieldsData;

import java.util.Hashtable;
import java.util.Vector;

public class BindingManager {

  /**
   * Fetches only when the controller has no wallet info yet; a null fetch (no device id) leaves
   * state untouched, and pages are refreshed only after a new response has been set.
   */
  public static void ensureBindingLoaded(ParkingController app) throws Exception {
    if( null == app.getWalletInfo() ) {
      ResponseBuilder response2 = fetchBinding( app );
      if( response2 != null ) {
        app.setResponseBuilder( response2 );
        PageLoader.refreshPages( app );
      }
    }
  }

  /**
   * Loads all car bindings for the account, including the server-side binding
   * and any custom car descriptions stored in the phone meta.
   */
  public static BindingResult loadCarBindings(ParkingController app,
      CarModelCatalog carCatalog, boolean exludeCurrentFromBindingEntries,
      MapStore phoneMetaData) throws Exception {
    Vector cars = new Vector();
    // Caller-supplied meta avoids a second phone_meta_get; when the fetch returns null (no device
    // id), the result holds an empty car list and null meta.
    MapStore phoneMeta = phoneMetaData != null ? phoneMetaData : fetchPhoneMeta( app );
    if( phoneMeta != null ) {

      // Server-side binding
      ResponseBuilder binding = toBinding( app, phoneMeta );
      if( binding != null ) {
        SelectedCar sessionCar = binding.getSession();
        // The session car is listed only when it is a real choice, neither the "don't want to
        // select" marker nor the default car; the fifth CarEntry argument is the inverse of
        // exludeCurrentFromBindingEntries.
        if( sessionCar != null && !sessionCar.isDontWantToSelect() && !sessionCar.isDefaultCar() ) {
          cars.addElement( new CarEntry( app, null, sessionCar, carCatalog, !exludeCurrentFromBindingEntries, false ) );
        }
      }

      // Custom car descriptions from phone meta
      MapStore dataMap = CustomFieldsData.findDataMap( phoneMeta, app.getConnectionManager() );
      String typesValue = CustomFieldsData.getCustomField( dataMap, "OTHER_CAR_TYPES_LIST" );
      String modelsValue = CustomFieldsData.getCustomField( dataMap, "CUSTOM_CAR_MODELS_LIST" );
      if( typesValue != null && modelsValue != null ) {
        // Both lists are ';'-separated and paired by index, so types "A;B;C" with models "x;y"
        // give count 2 and C is dropped.
        String listSeparator = new String( new char[] { ';' } );
        String[] carTypes = StringUtil.splitTokens( typesValue, listSeparator );
        String[] carModels = StringUtil.splitTokens( modelsValue, listSeparator );
        int count = Math.min( carTypes.length, carModels.length );
        for( int i = 0; i < count; i++ ) {
          // An empty type token skips its index without shifting the pairing, so the model at that
          // index is discarded too.
          if( carTypes[i].length() <= 0 )
            continue;
          SelectedCar customCar = SelectedCar.parse( carTypes[i], true, carModels[i], ChargeStatus.notDetermined() );
          if( customCar != null && !customCar.isDontWantToSelect() ) {
            cars.addElement( new CarEntry( app, null, customCar, carCatalog, false, false ) );
          }
        }
      }
    }
    // Sorting happens after both sources are combined, so the session car and custom cars are
    // ordered together.
    app.sortVector( cars, null );
    return new BindingResult( cars, phoneMeta );
  }

  /**
   * Builds a Params object containing the non-current car information
   * from the list of cars, for storage in custom fields.
   */
  public static Params buildCustomFields(Params currentCar, Vector cars) {
    // Both buffers are appended in step so the i-th type and i-th model line up, as
    // loadCarBindings reads them back.
    StringBuffer otherCarTypesList = new StringBuffer();
    StringBuffer otherCarNamesList = new StringBuffer();
    Vector exclusionList = new Vector();

    for( int i = 0; i < cars.size(); i++ ) {
      SelectedCar car = (SelectedCar) cars.elementAt( i );
      if( !car.isDontWantToSelect() ) {
        CarSelection sel = car.toSelection();
        Params params = sel.toParams();
        // The car matching currentCar is left out because uploadCarBinding already sends it as the
        // selection params merged with these fields.
        if( currentCar == null || !currentCar.matches( params ) ) {
          boolean contains = false;
          // Deduplicates by equals against the cars already written; two identical custom cars
          // yield a single list entry.
          for( int j = 0; j < exclusionList.size(); j++ ) {
            Params excl = (Params) exclusionList.elementAt( j );
            if( excl.equals( params ) )
              contains = true;
          }
          if( !contains ) {
            CustomFieldsData.appendField( otherCarTypesList, sel.getCarType() );
            CustomFieldsData.appendField( otherCarNamesList, sel.getCustomCarModel() );
            exclusionList.addElement( params );
          }
        }
      }
    }

    return new Params(
        new String[] { "OTHER_CAR_TYPES_LIST", "CUSTOM_CAR_MODELS_LIST" },
        new String[] { otherCarTypesList.toString(), otherCarNamesList.toString() } );
  }

  /**
   * Uploads a car type selection to the server via phone meta and merges
   * in the custom car fields from {@code customCars}.
   */
  public static void uploadCarBinding(final ParkingController app, SelectedCar selection,
      final Vector customCars, final ResultHandler callback) {
    // A missing device id is reported through callback.onError on the form thread instead of being
    // thrown, so the caller always hears back on that thread.
    String phoneNumber = getBindingDeviceId( app );
    if( phoneNumber == null ) {
      app.runOnFormThread( new Runnable() {
        public void run() {
          callback.onError( new Exception( "Could not detect bindingDeviceID" ) );
        }
      } );
      return;
    }
    Params carParams = selection.toSelection().toParams();
    Params otherFields = buildCustomFields( carParams, customCars );
    // Merging puts the selected car and both list fields into a single phone meta upload.
    Params params = carParams.merge( otherFields );
    Uploader.sendAsync( new PhoneMetaOp(), app, phoneNumber, params, createUploadListener(),
        app.getConnectionManager(), new ResultCallback() {
          public void onResult(CustomFieldsData fields) {
            // storeBinding runs on the upload callback before the hop to the form thread, so
            // controller state is already updated when the caller's onResult runs.
            storeBinding( fields, app );
            app.runOnFormThread( new Runnable() {
              public void run() {
                callback.onResult( fields );
              }
            } );
          }

          public void onError(final Exception e) {
            app.runOnFormThread( new Runnable() {
              public void run() {
                callback.onError( e );
              }
            } );
          }
        } );
  }

  /**
   * Builds a ResponseBuilder from fetched meta without storing it; ensureBindingLoaded does the
   * storing. Returns null when there is no device id.
   */
  public static ResponseBuilder fetchBinding(ParkingController app) throws Exception {
    MapStore phoneMeta = fetchPhoneMeta( app );

    if( phoneMeta != null ) {
      ResponseBuilder response = toBinding( app, phoneMeta );
      return response;
    } else
      return null;
  }

  private static ResponseBuilder toBinding(ParkingController app, MapStore phoneMeta) {
    return newBinding( CustomFieldsData.fromDataMap( phoneMeta, app.getConnectionManager() ), app );
  }

  /**
   * A null binding keeps the existing wallet info, or installs an empty ResponseBuilder if there
   * is none; a non-null binding replaces it with a fresh builder, not merged with the old one.
   * Returns whatever was set.
   */
  private static ResponseBuilder storeBinding(final CustomFieldsData binding, final ParkingController app) {
    ResponseBuilder resp = app.getWalletInfo(); // take previous response if exist
    if( resp == null )
      resp = new ResponseBuilder();
    if( binding != null )
      resp = newBinding( binding, app );

    app.setResponseBuilder( resp );
    return resp;
  }

  /**
   * Server fields are applied only when app.hasRegion(); otherwise the builder stays empty, but it
   * is timestamped either way.
   */
  private static ResponseBuilder newBinding( CustomFieldsData binding, ParkingController app ) {
    ResponseBuilder response = new ResponseBuilder();
    if( app.hasRegion() ) {
      CarSelectionHelper.applyServerResponse( binding, response );
    }
    response.setTimestamp( System.currentTimeMillis() );
    return response;
  }

  private static MapStore fetchPhoneMeta(ParkingController app) throws Exception {
    String phoneNumber = getBindingDeviceId( app );
    if( phoneNumber != null ) {
      Hashtable par = app.getParams();
      // The device id goes in the "data" entry of the controller's request parameters.
      par.put( "data", phoneNumber );
      MapStore phoneMeta = JsonFetcher.fetchJson( "phone_meta_get", app, par );
      return phoneMeta;
    } else
      return null;
  }

  public static Payload getBindingInfo(ParkingController app) {
    ResponseBuilder binding = app.getWalletInfo();
    String bindingDeviceID = getBindingDeviceId( app );
    // The Payload carries the built binding, or null, together with the device id, which may
    // itself be null.
    if( binding != null )
      return new Payload( binding.build(), bindingDeviceID );
    else
      return new Payload( null, bindingDeviceID );
  }

  public static String getBindingDeviceId(ParkingController app) {
    Account2 accountStore = app.getAccountStore();
    // An empty id is treated like a missing one; callers take the null return to mean "skip the
    // phone meta request".
    if( accountStore == null || accountStore.bindingDeviceID == null || accountStore.bindingDeviceID.length() <= 0 ) {
      System.out.println( "Fatal error: wailed to read current bindingDeviceID, can't access phone_meta" );
      return null;
    }
    String phoneNumber = accountStore.bindingDeviceID;
    return phoneNumber;
  }

  /**
   * Uploads custom field data to phone meta and applies the server response.
   * Returns the resulting {@link ResponseBuilder}.
   */
  public static ResponseBuilder uploadCustomFields(ParkingController app, final Params params) throws Exception {
    String phoneNumber = getBindingDeviceId( app );
    if( phoneNumber == null ) {
      // Without a device id nothing is uploaded; storeBinding(null) still returns the previous or
      // an empty ResponseBuilder, which is also set on the controller.
      ParkingController.logStackTrace( "BAD: can't detect current binding device, can't store custom fields" );
      return storeBinding( null, app );
    }

    // Blocks the calling thread until the upload finishes; the inline handler routes the request
    // the same way createUploadListener does.
    CustomFieldsData binding = Uploader.sendBlocking( new PhoneMetaOp(), app, phoneNumber, params,
        new ResponseHandler() {
          public void handle(FileRequest request) throws Exception {
            ConnectionManager.openConnection( "now-util:uploadJsonData" ).run2( request );
          }
        }, app.getConnectionManager() );
    return storeBinding( binding, app );
  }

  /**
   * Asynchronous variant of {@link #uploadCustomFields}; the result is
   * delivered to the callback through {@code runOnFormThread}.
   */
  public static void uploadCustomFieldsAsync(final ParkingController app, final Params params, final ResultHandler callback) {
    String phoneNumber = getBindingDeviceId( app );
    if( phoneNumber == null ) {
      ParkingController.logStackTrace( "BAD: can't detect current binding device, can't store custom fields" );
      // Same fallback as the blocking variant, but the callback receives a null result on the form
      // thread rather than onError, unlike uploadCarBinding.
      storeBinding( null, app );
      app.runOnFormThread( new Runnable() {
        public void run() {
          callback.onResult( (CustomFieldsData) null );
        }
      } );
      return;
    }
    Uploader.sendAsync( new PhoneMetaOp(), app, phoneNumber, params, createUploadListener(),
        app.getConnectionManager(), new ResultCallback() {
          public void onResult(final CustomFieldsData fields) {
            storeBinding( fields, app );
            app.runOnFormThread( new Runnable() {
              public void run() {
                callback.onResult( fields );
              }
            } );
          }

          public void onError(final Exception e) {
            app.runOnFormThread( new Runnable() {
              public void run() {
                callback.onError( e );
              }
            } );
          }
        } );
  }

  /**
   * Returns a response handler suitable for the upload connections.
   */
  public static ResponseHandler createUploadListener() {
    // Each call returns a new handler that runs the request over the "now-util:uploadJsonData"
    // connection.
    return new ResponseHandler() {
      public void handle(FileRequest request) throws Exception {
        ConnectionManager.openConnection( "now-util:uploadJsonData" ).run2( request );
      }
    };
  }
  
}
