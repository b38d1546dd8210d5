/*
 * Builds a payment-method list for a selection component. The constructor hands the default-method
 * text and then each PaymentMethod of the given list to the inherited a(...). The lookups read
 * entries back from index 1 upward as PaymentMethod and leave index 0 aside. Two TicketRegistry
 * objects, built with 0 and 1, and a title are held alongside.
 */
package com.app.payment;

import com.b.permit.response.PaymentMethod;
import com.b.permit.response.PaymentMethodList;
import com.codename1.l.e.d;

import java.util.Vector;

public class CardGroup extends d {

    private TicketRegistry primaryGroup;
    private TicketRegistry secondaryGroup;
    private String title;

    public CardGroup(String defaultMethodText, PaymentMethodList registry, String title) {
        this.title = title;
        primaryGroup = new TicketRegistry(0);
        secondaryGroup = new TicketRegistry(1);

        // add default payment method
        a(defaultMethodText);

        // add all payment methods (cards)
        Vector methods = registry.methods;
        for (int i = 0; i < methods.size(); i++) {
            Object desc = methods.elementAt(i);
        }

        for (int i = 0; i < methods.size(); i++) {
            PaymentMethod desc = (PaymentMethod) methods.elementAt(i);
            a(desc);
        }

        // with a single payment method, select it
        if (methods.size() == 1) {
            // Only a list of exactly one method passes 1 here, the first index the lookups read as
            // a PaymentMethod.
            c(1);
        }
    }

    /**
     * Returns ticket position of a credit card ticket.
     *
     * @param facilitator 1=AMEX; 2=VISA;3=MASTERCARD;4=DISCOVER
     * @return the position of the matching card, or null
     */
    public TicketPosition findCard(int facilitator) {
        // Codes map to facilitator strings as 1 "AMEX", 2 "VISA", 3 "MC" and 4 "DISCOVER", so code
        // 3 matches an entry whose facilitator is "MC". The first match is returned with its
        // index; any other code never matches and gives null.
        for (int i = 1; i < a(); i++) {
            PaymentMethod desc = (PaymentMethod) a(i);
            boolean matchesCard = "AMEX".equals(desc.facilitator) && facilitator == 1;
            matchesCard |= "VISA".equals(desc.facilitator) && facilitator == 2;
            matchesCard |= "MC".equals(desc.facilitator) && facilitator == 3;
            matchesCard |= "DISCOVER".equals(desc.facilitator) && facilitator == 4;
            if (matchesCard) {
                return new TicketPosition(desc, i);
            }
        }
        return null;
    }

    public PaymentMethod firstCard() {
        return (PaymentMethod) a(1);
    }

    public PaymentMethod defaultCard() {
        // Returns the first entry from index 1 whose isCardPayment is true, or null when there is
        // none.
        for (int i = 1; i < a(); i++) {
            PaymentMethod desc = (PaymentMethod) a(i);
            if (desc.isCardPayment()) {
                return desc;
            }
        }
        return null;
    }

    /**
     * Returns ticket registry for credit card part (i=0) or payment method part
     * (otherwise).
     */
    public TicketRegistry group(int i) {
        return i == 0 ? primaryGroup : secondaryGroup;
    }

    public boolean hasDefaultCard() {
        int len = a();
        // With fewer than two entries only index 0 exists, which the loop below skips anyway.
        if (len < 2) {
            return false;
        }
        for (int i = 1; i < len; i++) {
            PaymentMethod desc = (PaymentMethod) a(i);
            if (desc.isCardPayment()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasNonDefaultCard() {
        int len = a();
        // True as soon as any entry from index 1 is not a card payment; false for a list of zero
        // or one entries.
        for (int i = 1; i < len; i++) {
            PaymentMethod desc = (PaymentMethod) a(i);
            if (!desc.isCardPayment()) {
                return true;
            }
        }
        return false;
    }

    public int cardCount() {
        // Leaves out the entry at index 0, matching the lookups that start at 1.
        return a() - 1;
    }

    public String getTitle() {
        return title;
    }

}
