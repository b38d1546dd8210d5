package com.b.permit.response;

import ee.brivono.framework.mobile.StringUtil;

import org.xml.sax.SAXException;

/**
 * Product offer, matched on currentElement.
 */
public class ProductRecord extends ResponseBase {
	public String productCode;
	public String productType;
	public String productName;
	public String salesPlaceId;
	public String partnerId;
	public String partnerName;
	public boolean live;
	public double cost;
	public String costText;

	/**
	 * A null or unlisted productType yields 0.
	 */
	public int fetchRatingUrl() {
		return parseProductType(productType);
	}

	@Override
	public boolean delegateText(String name, String value)
			throws SAXException {
		if (!super.delegateText(name, value)) {
			return false;
		}
		if ("productCode".equals(currentElement)) {
			productCode = value;
		} else if ("productType".equals(currentElement)) {
			productType = value;
		} else if ("productName".equals(currentElement)) {
			productName = value;
		} else if ("salesPlaceID".equals(currentElement)) {
			salesPlaceId = value;
		} else if ("partnerID".equals(currentElement)) {
			partnerId = value;
		} else if ("partnerName".equals(currentElement)) {
			partnerName = value;
		} else if ("isLive".equals(currentElement)) {
			// Only "1" marks the product live.
			live = "1".equals(value);
		} else if ("cost".equals(currentElement)) {
			cost = StringUtil.parseNumber(value);
		} else if ("costText".equals(currentElement)) {
			costText = value;
		}
		return true;
	}

	// Maps the product type letter to its numeric code, 0 when unknown.
	public static int parseProductType(String value) {
		int type = 0;
		// Comparison is case-sensitive, so "i" maps to 0.
		if ("I".equals(value)) {
			type = 1;
		} else if ("O".equals(value)) {
			type = 2;
		} else if ("E".equals(value)) {
			type = 3;
		} else if ("R".equals(value)) {
			type = 4;
		}
		return type;
	}
}
