package com.b.permit.response;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parsed payment response. Text elements fill the fields, and the two nested lists are handed to
 * child parsers.
 */
public class PaymentResponse extends ResponseBase {

    public String redirectUrl;
    public String status;
    public String sourceId;
    public String description;
    public boolean cancellable = false;
    public String methodName;
    public String methodImage;
    public PaymentMethodList methodsList;
    public String info;
    public boolean autoEnabled;
    public String defaultAmountText;
    public String defaultAmount;
    public String minAmountText;
    public String minAmount;
    public AmountsResponse amounts;
    public String systemId;

    /**
     * Both child parsers are created up front, so the fields are never null even when the response
     * lacks those lists. topupEnabled is only passed on to the method list.
     */
    public PaymentResponse(boolean topupEnabled) {
        methodsList = new PaymentMethodList(topupEnabled);
        amounts = new AmountsResponse();
    }

    /**
     * For example, methodName "Card" with description "Visa 1234" gives "Card Visa 1234", and
     * noPrefix drops the "Card ". A blank description falls back to methodName alone, which may be
     * null.
     */
    public String getDisplayName(boolean noPrefix) {
        String s = "";
        if (description != null && description.trim().length() > 0) {
            if (!noPrefix && methodName != null) {
                s = methodName + " ";
            }
            return s + description;
        } else {
            return methodName;
        }
    }

    /**
     * True only for a non-blank redirect URL while the status is not "active".
     */
    public boolean checkRatingEligibility() {
        if (redirectUrl != null && redirectUrl.trim().length() > 0) {
            return !isActive();
        }
        return false;
    }

    @Override
    public boolean delegateStart(String name, Attributes attrs)
            throws SAXException {
        // If the base parser declines the element, that refusal is returned unchanged and nothing
        // here runs.
        if (!super.delegateStart(name, attrs)) {
            return false;
        }
        if ("paymentMethodsList".equals(name)) {
            setChildParser(methodsList);
        } else if ("selectablePaymentAmounts".equals(name)) {
            setChildParser(amounts);
        }
        return true;
    }

    @Override
    public boolean delegateText(String name, String value)
            throws SAXException {
        if (!super.delegateText(name, value)) {
            return false;
        }
        if ("redirectURL".equals(name)) {
            // Fields fed through append2 combine with the text already collected. status and
            // sourceId are plain assignments, so they keep only the last chunk.
            redirectUrl = append2(redirectUrl, value);
        } else if ("status".equals(name)) {
            status = value;
        } else if ("paymentSourceID".equals(name)) {
            sourceId = value;
        } else if ("description".equals(name)) {
            description = append2(description, value);
        } else if ("isCancellable".equals(name)) {
            // Only the exact string "1" counts as true. Any other value, or a missing one, gives
            // false.
            cancellable = "1".equals(value);
        } else if ("paymentMethodName".equals(name)) {
            methodName = append2(methodName, value);
        } else if ("paymentMethodImage".equals(name)) {
            methodImage = append2(methodImage, value);
        } else if ("info".equals(name)) {
            info = append2(info, value);
        } else if ("isAutoEnabled".equals(name)) {
            autoEnabled = "1".equals(value);
        } else if ("defaultAmountText".equals(name)) {
            defaultAmountText = append2(defaultAmountText, value);
        } else if ("defaultAmount".equals(name)) {
            defaultAmount = append2(defaultAmount, value);
        } else if ("minAmountText".equals(name)) {
            minAmountText = append2(minAmountText, value);
        } else if ("minAmount".equals(name)) {
            minAmount = append2(minAmount, value);
        } else if ("paymentSystemID".equals(name)) {
            systemId = append2(systemId, value);
        }
        return true;
    }

    public boolean isInvalid() {
        return "invalid".equals(status);
    }

    /**
     * True for status "invalid" or "pending".
     */
    public boolean hasError() {
        return isInvalid() || isPending();
    }

    public boolean isPending() {
        return "pending".equals(status);
    }

    public boolean isActive() {
        return "active".equals(status);
    }

    public boolean isCancelled() {
        return "cancelled".equals(status);
    }
}
