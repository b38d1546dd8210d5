package com.b.permit.response;

import ee.brivono.framework.mobile.StringUtil;

import org.xml.sax.SAXException;

/**
 * Redemption result. Numbers go through parseNumber, and plain text values replace earlier ones.
 */
public class RedemptionResponse  extends ResponseBase {
	public String info;
	public double valueRedeemed;
	public double creditFunds;
	public String creditFundsText;
	public double rewardsFunds;
	public String rewardsFundsText;

	@Override
	public boolean delegateText(String name, String value)
			throws SAXException {
		if (!super.delegateText(name, value)) {
			return false;
		}
		// Only info combines across callbacks through append2.
		if ("info".equals(currentElement)) {
			info = append2(info, value);
		} else if ("valueRedeemed".equals(currentElement)) {
			valueRedeemed = StringUtil.parseNumber(value);
		} else if ("creditFunds".equals(currentElement)) {
			creditFunds = StringUtil.parseNumber(value);
		} else if ("creditFundsText".equals(currentElement)) {
			creditFundsText = value;
		} else if ("rewardsFunds".equals(currentElement)) {
			rewardsFunds = StringUtil.parseNumber(value);
		} else if ("rewardsFundsText".equals(currentElement)) {
			rewardsFundsText = value;
		}
		return true;
	}

}
