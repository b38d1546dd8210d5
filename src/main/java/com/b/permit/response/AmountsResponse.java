package com.b.permit.response;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AmountsResponse extends ResponseBase {
    private String text;
    private String amountValue;
    public Vector amounts;

    public AmountsResponse() {
        amounts = new Vector();
    }

    @Override
    public boolean delegateStart(String name, Attributes attrs)
            throws SAXException {
        if (!super.delegateStart(name, attrs)) {
            return false;
        }
        // Each amount element clears the pending value, so text never carries over from the
        // previous amount.
        if ("amount".equals(name)) {
            text = attrs.getValue("text");
            amountValue = null;
        }
        return true;
    }

    @Override
    public boolean delegateText(String name, String value)
            throws SAXException {
        if (!super.delegateText(name, value)) {
            return false;
        }
        // Text is kept only when the element had a text attribute.
        if (name.equals("amount") && text != null) {
            amountValue = append2(amountValue, value);
        }
        return true;
    }

    // The amount is stored once its element closes with both text and value present.
    @Override
    public boolean delegateEnd(String name) throws SAXException {
        if ("amount".equals(name) && text != null
                && amountValue != null) {
            amounts.addElement(new AmountEntry(text, amountValue));
        }
        // Base end handling runs after the entry is added.
        return super.delegateEnd(name);
    }
}
