/*
 * Collects a PaymentMethod for each method element into methods, giving each one the top-up flag
 * set at construction.
 */
package com.b.permit.response;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PaymentMethodList extends ResponseBase {
    private boolean topupEnabled;

    public Vector methods;

    public PaymentMethodList(boolean topupEnabled) {
        // methods and the inherited items field refer to the same vector, so methods added here
        // are also seen through items.
        methods = items = new Vector();
        this.topupEnabled = topupEnabled;
    }

    @Override
    public boolean delegateStart(String element, Attributes attributes) throws SAXException {
        if (!super.delegateStart(element, attributes))
            return false;
        if ("method".equals(element)) {
            PaymentMethod pm = new PaymentMethod(topupEnabled, attributes);
            methods.addElement(pm);
            setChildParser(pm);
        }
        return true;
    }

    @Override
    public boolean delegateText(String element, String data) throws SAXException {
        if (!super.delegateText(element, data))
            return false;
        return true;
    }
}
