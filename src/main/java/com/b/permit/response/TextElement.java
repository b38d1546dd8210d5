/*
 * Gathers the text of a text element into text through append2, and always reports itself
 * finished.
 */
package com.b.permit.response;

import org.xml.sax.SAXException;

public class TextElement extends ResponseBase {
    public String text;

    @Override
    public boolean delegateText(String element, String data) throws SAXException {
        if (!super.delegateText(element, data))
            return false;

        if ("text".equals(currentElement))
            text = append2(text, data);

        return true;
    }

    @Override
    public boolean isFinished() {
        // Returns true whatever has been parsed so far.
        return true;
    }
}
