package com.b.permit.response;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AssetsResponse extends ResponseBase {
	public Vector assets;

	public AssetsResponse() {
		assets = new Vector();
	}

	@Override
	public boolean delegateStart(String name, Attributes attrs)
			throws SAXException {
		if (!super.delegateStart(name, attrs)) {
			return false;
		}
		// Each item is added before its child parser runs, so the list follows document order.
		if ("asset".equals(name)) {
			AssetInfo ai = new AssetInfo(attrs);
			assets.addElement(ai);
			return setChildParser(ai);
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
