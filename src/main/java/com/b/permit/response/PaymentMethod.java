/*
 * Models one payment method from a method element's attributes and collects a PaymentField for
 * each nested field element, passing on the top-up flag. The collected fields are searched for a
 * hidden top-up value or a field by reference name, and to decide whether the method is a card
 * payment.
 */
package com.b.permit.response;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PaymentMethod extends ResponseBase {
    private boolean topupEnabled;

    public String name;
    public String system;
    public String status;
    public String facilitator;
    public String description;
    /** "R" marks a method that is not charged when added. */
    public String billingType;
    private String chargeAmount;
    public Vector fields;

    public PaymentMethod(boolean topupEnabled, Attributes attrs) {
        fields = new Vector();
        this.topupEnabled = topupEnabled;
        name = attrs.getValue("name");
        system = attrs.getValue("system");
        status = attrs.getValue("status");
        facilitator = attrs.getValue("facilitator");
        billingType = attrs.getValue("billingType");
        chargeAmount = attrs.getValue("chargeAmount");
    }

    /**
     * The amount charged when the method is added, or null when none is given.
     */
    public String getChargeAmount() {
        return chargeAmount;
    }

    public String getHiddenTopupValue() {
        for (int i = 0; i < fields.size(); i++) {
            PaymentField pf = (PaymentField)fields.elementAt(i);
            // Only the first hidden top-up field with a non-empty value is returned; null when
            // none has one.
            if (pf.isTopupField() && pf.fieldType == PaymentField.FTYPE_HIDDEN &&
                    pf.fieldValue != null && pf.fieldValue.length() > 0)
                return pf.fieldValue;
        }
        return null;
    }

    public boolean isCardPayment() {
        // Only these four facilitator codes can count as card payments; any other code gives false
        // without looking at the fields.
        if ("AMEX".equals(facilitator) || "VISA".equals(facilitator) || "MC".equals(facilitator) || "DISCOVER".equals(facilitator)) {
            int found = 0;
            boolean all = true;

            for (int i = 0; i < fields.size(); i++) {
                PaymentField pf = (PaymentField)fields.elementAt(i);
                // Hidden fields and top-up fields are skipped, and 0 is PaymentField.TOPUP_NO.
                // Each remaining field must be a PAN, an MM/YY validThru or a CSC, and at least
                // one must exist: PAN plus CSC passes, but adding a visible name field fails.
                if (pf.fieldType != PaymentField.FTYPE_HIDDEN && pf.topupKind() == 0) {
                    if ("PAN".equals(pf.refName) ||
                            ("validThru".equals(pf.refName) && pf.isMmYyFormat()) ||
                            "CSC".equals(pf.refName))
                        found++;
                    else
                        all = false;
                }
            }
            if (found > 0 && all)
                return true;
        }
        return false;
    }

    /**
     * Attempt to find a field by the reference name {@code refName}.
     */
    public PaymentField findField(String refName) {
        for (int i = 0; i < fields.size(); i++) {
            PaymentField pe = (PaymentField)fields.elementAt(i);
            // refName must not be null, since equals is called on it; fields without a refName
            // never match.
            if (refName.equals(pe.refName))
                return pe;
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean delegateStart(String element, Attributes attributes) throws SAXException {
        if (!super.delegateStart(element, attributes))
            return false;
        if ("field".equals(element)) {
            PaymentField field = new PaymentField(topupEnabled, attributes);
            fields.addElement(field);
            // Unlike the location and permit lists, this ignores the result of setChildParser and
            // returns true.
            setChildParser(field);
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
