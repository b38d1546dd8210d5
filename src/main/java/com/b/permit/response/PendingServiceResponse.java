package com.b.permit.response;

import org.xml.sax.SAXException;

/**
 * pendingServiceURL, pendingServiceInterface and pendingServiceOperation are inherited. Only the
 * URL and info combine through append2.
 */
public class PendingServiceResponse extends ResponseBase {

    public String textCode;
    public String info;

    @Override
    public boolean delegateText(String name, String value)
            throws SAXException {
        if (!super.delegateText(name, value)) {
            return false;
        }
        if ("pendingServiceURL".equals(currentElement)) {
            pendingServiceURL = append2(pendingServiceURL, value);
        } else if ("pendingServiceInterface".equals(currentElement)) {
            pendingServiceInterface = value;
        } else if ("pendingServiceOperation".equals(currentElement)) {
            pendingServiceOperation = value;
        } else if ("textCode".equals(currentElement)) {
            textCode = value;
        } else if ("info".equals(currentElement)) {
            info = append2(info, value);
        }
        return true;
    }


    @Override
    public boolean isFinished() {
        return true;
    }
}
