package com.b.permit.response;

import ee.brivono.framework.mobile.StringUtil;

import org.xml.sax.SAXException;

public class DeltaResponse extends ResponseBase {
	public int delta;

	@Override
	public boolean delegateText(String name, String value)
			throws SAXException {
		if (!super.delegateText(name, value)) {
			return false;
		}
		// The value is narrowed to int, and a missing element leaves delta at 0.
		if ("delta".equals(currentElement)) {
			delta = (int)StringUtil.parseNumber(value);
		}
		return true;
	}

	@Override
	public boolean isFinished() {
		return true;
	}
}
