package com.b.permit.response;

import org.xml.sax.SAXException;

public class InfoResponse extends ResponseBase {
	public String info;

	@Override
	public boolean delegateText(String name, String value)
			throws SAXException {
		if (!super.delegateText(name, value)) {
			return false;
		}
		// Repeated info text is combined through append2 instead of replaced.
		if ("info".equals(name)) {
			info = append2(info, value);
		}
		return true;
	}

}
