package com.b.permit.response;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AssetListResponse extends ResponseBase {
	public Vector assets;

	public AssetListResponse() {
		assets = new Vector();
	}

	@Override
	public boolean delegateStart(String name, Attributes attrs)
			throws SAXException {
		if (!super.delegateStart(name, attrs)) {
			return false;
		}
		// Assets come only from attributes; a missing attribute leaves its field null.
		if ("asset".equals(name)) {
			AssetEntry ae = new AssetEntry();
			ae.partnerId = attrs.getValue("partnerID");
			ae.partnerName = attrs.getValue("partnerName");
			ae.assetType = attrs.getValue("assetType");
			ae.assetMatch = attrs.getValue("assetMatch");
			ae.zoneMatch = attrs.getValue("zoneMatch");
			assets.addElement(ae);
		}
		return true;
	}

	@Override
	public boolean delegateText(String name, String value)
			throws SAXException {
		// Text is ignored, and the base parser is never consulted for it.
		return true;
	}

}
