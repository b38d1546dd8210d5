/*
 * Describes one input field of a payment method, read from a field element's attributes. It
 * classifies how the field is entered: plain text, a numeric or decimal amount, a combo of top-up
 * amounts or expiry month and year, or a hidden value. The topup flag passed in decides only
 * whether a "topup" feature field with ref "auto" counts as an automatic top-up.
 */
package com.b.permit.response;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PaymentField extends ResponseBase {
    public static final int FTYPE_TEXT = 1;
    public static final int FTYPE_HIDDEN = 2;
    public static final int FTYPE_MONETARY = 3;
    public static final int FTYPE_OPTION = 4;

    public static final int TOPUP_NO = 0;
    public static final int TOPUP_YES = 1;
    public static final int TOPUP_AUTO = -1;

    /**
     * When false, topupKind treats an auto top-up field as an ordinary TOPUP_YES one.
     */
    private boolean topupEnabled;

    /**
     * Stays 0, which matches no FTYPE constant, when the type attribute is missing or unknown.
     */
    public int fieldType;
    public String format;
    public String id;
    public String name;
    public String description;
    public boolean mandatory;
    public String min;
    public String ref;
    public String list;
    public String refName;
    public String fieldValue;
    public String feature;

    public PaymentField(boolean topupEnabled, Attributes attrs) {
        this.topupEnabled = topupEnabled;
        parseFieldType(attrs.getValue("type"));
        id = attrs.getValue("id");
        format = attrs.getValue("format");
        name = attrs.getValue("name");
        description = attrs.getValue("description");
        // Only the exact string "1" makes the field mandatory; any other value or a missing
        // attribute gives false.
        mandatory = "1".equals(attrs.getValue("mandatory"));
        min = attrs.getValue("min");
        ref = attrs.getValue("ref");
        list = attrs.getValue("list");
        if (list != null) {
            list = list.trim();
            // A blank list is stored as null, so isTopupField sees no list.
            if (list.length() == 0)
                list = null;
        }

        if (ref != null) {
            // Use the name inside the last [...] of the reference, if there is one
            int io1 = ref.lastIndexOf('[');
            int io2 = ref.lastIndexOf(']');
            // The brackets must enclose at least one character and '[' must not come first. For
            // example, "card[PAN]" gives io1 4 and io2 8, so refName is "PAN", while "[PAN]" and
            // "x[]" keep the whole ref.
            if (io1 + 1 < io2 && io1 > 0 && io2 > 0)
                refName = ref.substring(io1 + 1, io2);
            else
                refName = ref;
        } else {
            refName = null;
        }
        feature = attrs.getValue("feature");
    }

    /**
     * Return the minimum value as a double.
     *
     * @return the low part of the amount range.
     */
    public double getMinAmount() {
        // Throws NullPointerException when min is null and NumberFormatException when it is not a
        // number, so call hasMin first.
        return Double.parseDouble(min);
    }

    private void parseFieldType(String typeAttr) {
        if ("text".equals(typeAttr))
            fieldType = FTYPE_TEXT;
        else if ("hidden".equals(typeAttr))
            fieldType = FTYPE_HIDDEN;
        else if ("monetary".equals(typeAttr))
            fieldType = FTYPE_MONETARY;
        else if ("option".equals(typeAttr))
            fieldType = FTYPE_OPTION;
    }

    public int topupKind() {
        if ("topup".equals(feature)) {
            // With feature "topup" and ref "auto", this gives TOPUP_AUTO only when topupEnabled is
            // set; otherwise it gives TOPUP_YES.
            if (topupEnabled && isAutoTopup())
                return TOPUP_AUTO;
            else
                return TOPUP_YES;
        }
        return TOPUP_NO;
    }

    public boolean sameAs(PaymentField other) {
        // Fields match on type, a non-null equal name and an equal min, with two null mins
        // counting as equal; a null name never matches.
        return fieldType == other.fieldType &&
                name != null && name.equals(other.name) &&
                ((min == null && other.min == null) ||
                        (min != null && other.min != null && min.equals(other.min)));
    }

    public boolean isNumeric() {
        // A non-empty format made only of spaces and '#', such as "### ###", is numeric. Without a
        // format, min decides: "100" is numeric, "1.5" is not, and an empty min counts as numeric.
        if (format != null && format.length() > 0) {
            for (int i = 0; i < format.length(); i++) {
                char cc = format.charAt(i);
                if (cc != ' ' && cc != '#')
                    return false;
            }
            return true;
        } else if (min != null) {
            for (int i = 0; i < min.length(); i++) {
                char cc = min.charAt(i);
                if (cc < '0' || cc > '9')
                    return false;
            }
            return true;
        }
        return false;
    }

    public boolean hasMin() {
        return min != null;
    }

    public boolean isEditable() {
        return !isMmYyFormat() && !isVisibleTopup() && (fieldType == FTYPE_TEXT || fieldType == FTYPE_MONETARY);
    }

    public boolean isMmYyFormat() {
        return fieldType == FTYPE_TEXT && "MM/YY".equals(format);
    }

    public boolean isVisibleTopup() {
        return isTopupField() && fieldType != FTYPE_HIDDEN;
    }

    protected boolean isTopupField() {
        // Needs the TOPUP_YES kind, a non-blank min and a list; while topupKind reports
        // TOPUP_AUTO, the field never qualifies.
        return topupKind() == TOPUP_YES && min != null && min.trim().length() > 0 && list != null;
    }

    public boolean isExpiryDate() {
        return isMmYyFormat();
    }

    /**
     * Entered through a combo: the listed top-up amounts or the expiry month and year.
     */
    public boolean isComboBox() {
        return isVisibleTopup() || isMmYyFormat();
    }

    /** Monetary fields take a decimal amount. */
    public boolean isDecimal() {
        return fieldType == FTYPE_MONETARY;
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
        if ("field".equals(element))
            fieldValue = data;
        return true;
    }

    /**
     * Checks if the field needs a visible entry.
     */
    public boolean isEntryRequired() {
        return isAutoTopup() || isVisibleTopup() || (description != null && description.trim().length() > 0);
    }

    public boolean isAutoTopup() {
        return "topup".equals(feature) && "auto".equals(ref);
    }
}
