/*
 * Static entry points that map request names to zone handling on a Gateway. createZoneRequest
 * supplies a PlaceParser for zone_verify, verifyZone runs that request and wraps the parsed result
 * in a ZoneRequest, and loadAssets fetches the partner's zone geodata and turns each item into a
 * PointGeometry placemark. dispatchAsset routes asset_verify and asset_list to those two paths and
 * returns null for any other name.
 */
package ee.brivono.framework.mobile.partner.zone;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.data.Gateway;
import ee.brivono.framework.mobile.data.GatewayHelper;
import ee.brivono.framework.mobile.data.HeaderSource;
import ee.brivono.framework.mobile.data.SessionProvider;
import ee.brivono.framework.mobile.items.ItemSet;
import ee.brivono.framework.mobile.items.ItemValue;
import ee.brivono.framework.mobile.model.Coordinates;
import ee.brivono.framework.mobile.model.DurationSource;
import ee.brivono.framework.mobile.model.KmlHandler;
import ee.brivono.framework.mobile.model.ParkingZoneParser;
import ee.brivono.framework.mobile.model.ResponseParser;
import ee.brivono.framework.mobile.model.StreamConsumer;

import java.io.InputStream;
import java.util.Hashtable;

public class ZoneRequestFactory {

	public static boolean isRussianBranch(HeaderSource headerSource) {

		// True only for header value "1"; a missing header or any other value gives false.
		String headerValue = headerSource.getHeader("RU-Branch");
		return "1".equals(headerValue);
	}


	public static ZoneRequest verifyZone(Gateway gateway, Hashtable params,
			ResponseParser parser, DurationSource durationSource) throws Exception {

		// The execute result is cast to ParkingZoneParser, so any other result type throws
		// ClassCastException.
		ParkingZoneParser zoneParser = (ParkingZoneParser)gateway.execute("zone_verify", params, parser);


		// The connection's language selects the name_<lang> fallback inside ZoneRequest.
		ZoneRequest result = new ZoneRequest(durationSource, zoneParser, gateway.getConnection().language);

		return result;
	}

	public static void loadAssets(Gateway gateway, HeaderSource headerSource, final KmlHandler handler) throws Exception {



		Hashtable params = new Hashtable();

		// The partner id comes from the Service-Partner-ID header; every parameter is sent as a
		// string.
		String partnerId = headerSource.getHeader("Service-Partner-ID");

		params.put("partnerID", partnerId);
		params.put("format", "json");
		params.put("pretty", "0");
		params.put("center", "0");
		params.put("resultLimit",  "1-100");

		GatewayHelper.executeWithCallback(gateway, "zone_geodata", params, new StreamConsumer() {

			@Override
			public void consume(InputStream in) throws Exception {

				// The task opened under now-util:parseZoneGeodata turns the stream into an
				// ItemSet, and each item then becomes one placemark added to the handler.
				ee.brivono.framework.mobile.Task parser = ConnectionManager.openConnection("now-util:parseZoneGeodata");

				ItemSet itemSet = (ItemSet)parser.run2(in);




				for(int i = 0; i < itemSet.size(); i++) {
					ItemValue value = itemSet.get(i);

					PointGeometry p = new PointGeometry(handler.isKmlFound(), handler.createParkingData());

					// The uniqueid value serves as both code and display name.
					p.extendedData.code = value.convert("uniqueid");
					p.name = p.extendedData.code;

					p.extendedData.partnerId = value.convert("partner");


					p.styleUrl = "#local_kml_default_style_map";
					// point gets a Coordinates object before handleText sets latitude and
					// longitude from the coordinates string.
					p.point = new Coordinates();					
					p.handleText(value.convert("coordinates"));

					handler.placemarks.add(p);
				}

			}
		});

	}	

	public static ResponseParser dispatchAsset(String name, Hashtable params, ResponseParser parser, Gateway gateway,
			SessionProvider sessionProvider, HeaderSource headerSource) throws Exception {
		
		// asset_verify passes the session as the DurationSource; asset_list fills the given
		// parser, which must be a KmlHandler, and returns that same object.
		if("asset_verify".equals(name)) {
			return verifyZone(gateway, params,
					parser, sessionProvider.getSession());
		} else if("asset_list".equals(name)) {
			ZoneRequestFactory.loadAssets(gateway, headerSource, (KmlHandler)parser);
			
			return parser;
		}
		
		return null;
	}

	public static ResponseParser createZoneRequest(String name, SessionProvider sessionProvider,
			Availability availability) {

		if("zone_verify".equals(name)) {
			return new PlaceParser(availability, sessionProvider.getSession());			
			
		}

		return null;
	}
	
	

}
