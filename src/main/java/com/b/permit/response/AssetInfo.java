/*
 * Builds an asset record from an element's attributes, trimming the distance to a whole-number
 * string. It gathers the asset element's text into assetText, but only when the base handler
 * accepts the text event.
 */
package com.b.permit.response;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AssetInfo extends ResponseBase {
    public String distance;
    public String assetType;
    public String partnerId;
    public String assetText;
    public String code;

    public AssetInfo(Attributes attrs) {
        code = attrs.getValue("code");
        distance = attrs.getValue("distance");
        // The distance may come with a unit suffix (e.g. "3m"); remove the trailing "m" after a digit.
        if (distance != null && distance.endsWith("m") && distance.length() > 1) {
            // The character before the "m" must be a digit, so "3m" becomes "3" while "km" stays
            // unchanged; a lone "m" fails the length check and is kept.
            char cc = distance.charAt(distance.length() - 2);
            if (cc >= '0' && cc <= '9')
                distance = distance.substring(0, distance.length() - 1);
        }

        // Get rid of decimals as well (e.g. "3.45" -> "3")...
        if (distance != null) {
            int dp = distance.indexOf(".");
            // dp > 0 cuts at the first dot, so "3.45" gives "3"; a leading dot such as ".5" gives
            // dp 0 and the value is kept whole.
            if (dp > 0)
                distance = distance.substring(0, dp);
        }
        assetType = attrs.getValue("assetType");
        partnerId = attrs.getValue("partnerID");
    }

    @Override
    public boolean delegateStart(String element, Attributes attributes) throws SAXException {
        if (!super.delegateStart(element, attributes))
            return false;
        return true;
    }

    @Override
    public boolean delegateText(String element, String data) throws SAXException {
        if (!super.delegateText(element, data))
            return false;
        if ("asset".equals(element))
            assetText = append2(assetText, data);
        return true;
    }
}
