/*
 * Maps a request type string to work: createRequest sends a request and createHandler builds the
 * parser for a response. Both first offer the type to ZoneRequestFactory and return its result
 * when it is non-null. Only after that are the local parking types checked, and any other type
 * gives null.
 */
package com.parking.app.parser;

import com.parking.app.ParkingController;

import ee.brivono.framework.mobile.model.ResponseParser;
import ee.brivono.framework.mobile.partner.zone.ZoneRequestFactory;

import java.util.Hashtable;

public class RequestFactory  {
	
	public static ResponseParser createRequest(ParkingController controller, String requestType, Hashtable params, String value, String extraValue, boolean flag, ResponseParser parser, boolean secondFlag) throws Exception {
		
		ResponseParser zoneParser = ZoneRequestFactory.dispatchAsset(requestType, params, parser, controller, controller, controller);
		if (zoneParser != null) return zoneParser;
		
		// parking_verify is sent under the name zone_verify, with every other argument passed
		// through unchanged.
		if ("parking_verify".equals(requestType)) {
			return controller.sendRequestFull("zone_verify", params, value, extraValue, flag, parser, secondFlag);
		}
		
		return null;
	}
	
	/**
	 * Factory for creating response handlers by request type.
	 */
	public static ResponseParser createHandler(ParkingController controller, String requestType) {

		ResponseParser zoneParser = ZoneRequestFactory.createZoneRequest(requestType, controller, controller);
		if (zoneParser != null) return zoneParser;
		
		if ("parking_list".equals(requestType)) return new ParkingListParser();
		// A null requestType gets past the null-safe check above but throws NullPointerException
		// here, unless the zone factory has already returned. All five session actions share
		// ParkingSessionParser.
		if (requestType.equals("parking_start") || requestType.equals("parking_extend") || requestType.equals("parking_stop") || 
				requestType.equals("parking_cancel") || requestType.equals("parking_check")) {
			return new ParkingSessionParser(controller);
		}
		if ("account_check".equals(requestType)) return new AccountCheckParser();
		return null;
	}


}
