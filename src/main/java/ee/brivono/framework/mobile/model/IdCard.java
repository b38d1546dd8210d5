/*
 * Describes one ID card parsed from XML. The car, type, active flag and record id come from the
 * start tag's attributes, and the card number comes from the element's text.
 */
package ee.brivono.framework.mobile.model;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class IdCard extends ResponseParser {
	
	public String idCardNumber;
	
	public String assignedCar;
	
	public String cardType;
	
	public String active;
	
	public String recordId;
	
	public IdCard(Attributes a) {
		// Attributes.getValue returns null for an absent attribute, so any of these fields can be
		// null.
		assignedCar = a.getValue("assignedCar");
		cardType = a.getValue("cardType");
		active = a.getValue("active");
		recordId = a.getValue("recordID");
	}

	@Override
	public boolean delegateText(String tag, String value) throws SAXException {
		if (!super.delegateText(tag, value)) {
			return false;
		}
		
		if ("idcard".equals(tag)) {
			idCardNumber = append2(idCardNumber, value);
		}
		return true;
	}
	
	public boolean isActive() {
		// Only the exact string "1" counts as active; null or any other value does not.
		return "1".equals(active);
	}
	
	public boolean isVid() {
		return "VID".equals(cardType);
	}

}
