package com.b.permit.response;

import ee.brivono.framework.mobile.StringUtil;

import org.xml.sax.SAXException;

/**
 * Purchase state, matched on currentElement, with numbers read through StringUtil.parseNumber.
 */
public class PurchaseRecord extends ResponseBase {
	public String packageId;
	public String ownerPartnerId;
	public String status;
	public int recordVersion;
	public int orderTime;
	public int purchaseTime;
	public int cancelTime;
	public double cost;
	public String costText;
	public double totalCost;
	public String totalCostText;
	public double creditCost;
	public String creditCostText;
	public String pendingServiceConsentInquiry2;
	public double rewardsCost;
	public String rewardsCostText;
	public double creditFunds;
	public String creditFundsText;
	public double rewardsFunds;
	public String rewardsFundsText;
	public String info;
	public String textCode;

	static int instanceCount;

	/**
	 * Status codes: missing or empty 1, pending 2, waiting 3, purchased 4, failed 5, cancelled 6.
	 * Any other status also gives 1.
	 */
	public int fetchRatingUrl() {
		int type = 1;
		if (status == null || "".equals(status)) {
			return type;
		}
		if ("pending".equals(status)) {
			type = 2;
		} else if ("waiting".equals(status)) {
			type = 3;
		} else if ("purchased".equals(status)) {
			type = 4;
		} else if ("cancelled".equals(status)) {
			type = 6;
		} else if ("failed".equals(status)) {
			type = 5;
		}
		return type;
	}

	@Override
	public boolean delegateText(String name, String value)
			throws SAXException {
		if (!super.delegateText(name, value)) {
			return false;
		}
		if ("packageID".equals(currentElement)) {
			packageId = value;
		} else if ("ownerPartnerID".equals(currentElement)) {
			ownerPartnerId = value;
		} else if ("status".equals(currentElement)) {
			status = value;
		} else if ("recordVersion".equals(currentElement)) {
			// The cast narrows the parsed number to int, so values outside the int range do not
			// survive intact.
			recordVersion = (int)StringUtil.parseNumber(value);
		} else if ("orderTime".equals(currentElement)) {
			orderTime = (int)StringUtil.parseNumber(value);
		} else if ("purchaseTime".equals(currentElement)) {
			purchaseTime = (int)StringUtil.parseNumber(value);
		} else if ("cancelTime".equals(currentElement)) {
			cancelTime = (int)StringUtil.parseNumber(value);
		} else if ("cost".equals(currentElement)) {
			cost = StringUtil.parseNumber(value);
		} else if ("costText".equals(currentElement)) {
			costText = value;
		} else if ("totalCost".equals(currentElement)) {
			totalCost = StringUtil.parseNumber(value);
		} else if ("totalCostText".equals(currentElement)) {
			totalCostText = value;
		} else if ("rewardsCost".equals(currentElement)) {
			rewardsCost = StringUtil.parseNumber(value);
		} else if ("rewardsCostText".equals(currentElement)) {
			rewardsCostText = value;
		} else if ("creditCost".equals(currentElement)) {
			creditCost = StringUtil.parseNumber(value);
		} else if ("creditCostText".equals(currentElement)) {
			creditCostText = value;
		} else if ("creditFunds".equals(currentElement)) {
			creditFunds = StringUtil.parseNumber(value);
		} else if ("creditFundsText".equals(currentElement)) {
			creditFundsText = value;
		} else if ("rewardsFunds".equals(currentElement)) {
			rewardsFunds = StringUtil.parseNumber(value);
		} else if ("rewardsFundsText".equals(currentElement)) {
			rewardsFundsText = value;
		} else if ("pendingServiceConsentInquiry".equals(currentElement)) {
			pendingServiceConsentInquiry2 = value;
		} else if ("info".equals(currentElement)) {
			info = append2(info, value);
		} else if ("textCode".equals(currentElement)) {
			textCode = value;
		}
		return true;
	}
}
