/*
 * Reads location details from XML element text into plain fields and builds a display name from
 * the location and its parent. Its start and end handling does not call the parent class: every
 * start tag is accepted, and delegateEnd returns true only for the locationInfo end tag.
 */
package ee.brivono.framework.mobile.model;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LocationInfo extends ResponseParser {
	
	public String locationName;
	
	public String parentName;
	
	public String assetOwnerId;
	
	public String assetType;
	
	public String assetUniqueId;
	
	public String assetId;

	public LocationInfo() { }

	public String getDisplayName() {
		// The location name is trimmed, but the parent is appended untrimmed when it is not blank.
		// " A " and "B" give "A, B", and a blank parent gives "A".
		return (locationName != null ? locationName.trim() : "") + (parentName != null && parentName.trim().length() > 0 ? ", " + parentName : "");
	}

	@Override
	public boolean delegateText(String tag, String value) throws SAXException {
		if (!super.delegateText(tag, value)) {
			return false;
		}
		if ("locationName".equals(tag)) {
			// Each text chunk replaces the field rather than being appended, so the last chunk of
			// an element wins.
			locationName = value;
		} else if ("locationParentName".equals(tag)) {
			parentName = value;
		} else if ("assetType".equals(tag)) {
			assetType = value;
		} else if ("assetUniqueID".equals(tag)) {
			assetUniqueId = value;
		} else if ("assetOwnerUniqueID".equals(tag)) {
			assetOwnerId = value;
		} else if ("assetID".equals(tag)) {
			assetId = value;
		}
		return true;
	}
	
	@Override
	public boolean delegateEnd(String tag) throws SAXException {
		if ("locationInfo".equals(tag)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean delegateStart(String tag, Attributes a) throws SAXException {
		return true;
	}

}
