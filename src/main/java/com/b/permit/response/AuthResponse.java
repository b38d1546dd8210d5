/*
 * Collects an authentication token and info text from the current element, and reports the token
 * through testRatingDialog.
 */
package com.b.permit.response;

import org.xml.sax.SAXException;

public class AuthResponse extends ResponseBase {
    public String authToken;
    public String info;

    @Override
    public String testRatingDialog() {
        return authToken;
    }

    @Override
    public boolean delegateText(String element, String data) throws SAXException {
        if (!super.delegateText(element, data))
            return false;
        // Each text event replaces the token, while info is passed to append2 with its earlier
        // value.
        if ("authToken".equals(currentElement))
            authToken = data;
        else if ("info".equals(currentElement))
            info = append2(info, data);
        return true;
    }
}
