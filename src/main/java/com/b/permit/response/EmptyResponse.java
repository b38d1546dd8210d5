package com.b.permit.response;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Keeps nothing from the body; only the base parser's checks apply.
 */
public class EmptyResponse extends ResponseBase {

	public EmptyResponse() {
	}

	@Override
	public boolean delegateStart(String name, Attributes attrs)
			throws SAXException {
		if (!super.delegateStart(name, attrs)) {
			return false;
		}
		return true;
	}

	@Override
	public boolean delegateText(String name, String value)
			throws SAXException {
		if (!super.delegateText(name, value)) {
			return false;
		}
		return true;
	}

}
