/*
 * Passes text events to the base handler and stores nothing itself.
 */
package com.b.permit.response;

import org.xml.sax.SAXException;

public class PassThroughElement extends ResponseBase {
    @Override
    public boolean delegateText(String element, String data) throws SAXException {
        if (!super.delegateText(element, data))
            return false;

        return true;
    }
}
