/*
 * Parser for zone verification responses that adds four place fields to the location data of
 * ParkingZoneParser. The constructor gives it a fresh LocationInfo, and delegateText fills it from
 * placeUniqueID, placeType, placeID and placeOwnerUniqueID elements; ZoneRequest later copies
 * these into its asset fields.
 */
package ee.brivono.framework.mobile.partner.zone;

import ee.brivono.framework.mobile.data.Availability;
import ee.brivono.framework.mobile.model.DurationSource;
import ee.brivono.framework.mobile.model.LocationInfo;
import ee.brivono.framework.mobile.model.ParkingZoneParser;

import org.xml.sax.SAXException;

public class PlaceParser extends ParkingZoneParser {

	public PlaceParser(Availability availability, DurationSource ds) {
		super(availability, ds);
		
		// Set here so delegateText always has an object to write into.
		this.locationInfo = new LocationInfo();		
	}
	
	
	@Override
	public boolean delegateText(String localName, String text) throws SAXException {
		// Each match stores what append2 returns for the field's current value and the new text,
		// then returns true to mark the element handled; any other name falls through to the
		// parent parser.
		if("placeUniqueID".equals(localName)) {
			this.locationInfo.assetUniqueId = append2(this.locationInfo.assetUniqueId, text);
			
			return true;	        		        		
		} else if("placeType".equals(localName)) {
			this.locationInfo.assetType = append2(this.locationInfo.assetType, text);
			
			return true;	        		        		
		} else if("placeID".equals(localName)) {
			this.locationInfo.assetId = append2(this.locationInfo.assetId, text);
			
			return true;	        		        		
		} else if("placeOwnerUniqueID".equals(localName)) {
			this.locationInfo.assetOwnerId = append2(this.locationInfo.assetOwnerId, text);
			
			return true;	        		        		
		}
		
		return super.delegateText(localName, text);
	}
	
	

}
