/*
 * Zone verification result built from a finished ParkingZoneParser: the constructor takes the
 * tariff rates, durations, asset and partner identifiers, zone and asset types and the details
 * table from the parser.
 */
package ee.brivono.framework.mobile.partner.zone;

import ee.brivono.framework.mobile.model.ParkingZoneParser;
import ee.brivono.framework.mobile.model.DurationSource;
import ee.brivono.framework.mobile.model.ZoneDetails;
import ee.brivono.framework.mobile.model.ZoneTariff;

public class ZoneRequest extends ZoneDetails {

	
	public ZoneRequest(DurationSource durationSource, ParkingZoneParser zoneParser, String lang) {
		super(durationSource);
		
		parking = new ZoneTariff(durationSource);
		
		// Rates are copied one by one into a new list, while durations refers to the parser's own
		// object.
		parking.rates = durationSource.createList().newList();
		if(zoneParser.rates != null) {			
			for(int i = 0; i < zoneParser.rates.size(); i++)
				parking.rates.add(zoneParser.rates.elementAt(i));
		}
		
		parking.durations = zoneParser.durations;
		
		this.assetUniqueId = zoneParser.locationInfo.assetUniqueId;
		this.assetOwnerUniqueId = zoneParser.locationInfo.assetOwnerId;

		this.partnerId = zoneParser.partnerId;
		this.partnerName = zoneParser.partnerName;

		this.assetType = zoneParser.locationInfo.assetType;
		this.parking.zoneType = zoneParser.zoneType;

		this.details = zoneParser.fetchRatingUrl();
		
		// Fall back to the language specific name
		if(this.details.get("name") == null) {
			String name = (String)this.details.get("name_" + lang);
			if(name != null) {
				details.put("name", name);
			}
		}
		
	}
	
	
}
