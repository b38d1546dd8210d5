/*
 * Placemark filled from a coordinate string, either a single comma-separated pair or a list of
 * pairs separated by "|"; handleText picks the branch, and parseLatLon overrides the parent's pair
 * parsing with a comma split.
 */
package ee.brivono.framework.mobile.partner.zone;

import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.model.ParkingData;
import ee.brivono.framework.mobile.model.Placemark;

public class PointGeometry extends Placemark {
	

	public PointGeometry(boolean fetchNowParkData, ParkingData parkingData) {
		super(fetchNowParkData, parkingData);

	}
	
	// A single "x,y" pair is stored directly, anything else is parsed as a "|"-separated geometry
	public void handleText(String text) {
		// For "24.7,59.4" the comma is at index 4, giving latitude 24.7 and longitude 59.4; text
		// without a comma, or starting with one, leaves both unchanged. Null text takes the
		// geometry branch.
		if(text != null && text.indexOf("|") == -1) {
			int index = text.indexOf(",");
				
				if(index > 0 && index < text.length()) {
					latitude = Double.parseDouble(text.substring(0, index));
					longitude = Double.parseDouble(text.substring(index+1));
				}
		} else {
			parseGeometry(text, "|");
		}
	}
	
	
	@Override
	protected boolean parseLatLon(String str, double[] result) {
		
		String[] parts = StringUtil.splitTokens(str, ",");

		if(parts.length == 2) {
		
			double latitude = Double.parseDouble(parts[0]);
			double longitude = Double.parseDouble(parts[1]);					
			
			result[0] = latitude;
			result[1] = longitude;
			
			return true;
		}
		
		return false;
	}
	

}
