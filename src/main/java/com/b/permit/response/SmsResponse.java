package com.b.permit.response;

import org.xml.sax.SAXException;

public class SmsResponse extends ResponseBase {

    public String status;
    public String phoneNo;
    public String phoneNoVisual;
    public String authToken;
    public String authId;
    public String smsTo;
    public String smsText;
    /** The code that the next poll sends as data: given by the server with status "new", then kept by the caller. */
    public String message;


    @Override
    public String testRatingDialog() {
        return authToken;
    }

    @Override
    public boolean delegateText(String name, String value)
            throws SAXException {
        if (!super.delegateText(name, value)) {
            return false;
        }
        // Matches on currentElement rather than name. Each value replaces the earlier one, so text
        // split across callbacks keeps only its last chunk.
        if ("status".equals(currentElement)) {
            status = value;
        } else if ("phoneNo".equals(currentElement)) {
            phoneNo = value;
        } else if ("phoneNoVisual".equals(currentElement)) {
            phoneNoVisual = value;
        } else if ("authToken".equals(currentElement)) {
            authToken = value;
        } else if ("authID".equals(currentElement)) {
            authId = value;
        } else if ("smsTo".equals(currentElement)) {
            smsTo = value;
        } else if ("smsText".equals(currentElement)) {
            smsText = value;
        } else if ("message".equals(currentElement)) {
            message = value;
        }
        return true;
    }
}
