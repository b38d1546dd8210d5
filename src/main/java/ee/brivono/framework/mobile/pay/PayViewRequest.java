package ee.brivono.framework.mobile.pay;

import ee.brivono.framework.mobile.menu.ComponentSpec;

/**
 * What the app hands to the platform's native pay view ("now-ui:openPayView"): the back button,
 * the order text, whether the price is fixed, the kind of order and the amounts in cents (total,
 * still due, already paid).
 */
public abstract class PayViewRequest {

    public final ComponentSpec backButton;
    public final String description;
    public final boolean fixedPrice;
    public final String kind;
    public final int total;
    public final int due;
    public final int alreadyPaid;

    public PayViewRequest(ComponentSpec backButton, String description, boolean fixedPrice, String kind,
                          int total, int due, int alreadyPaid) {
        this.backButton = backButton;
        this.description = description;
        this.fixedPrice = fixedPrice;
        this.kind = kind;
        this.total = total;
        this.due = due;
        this.alreadyPaid = alreadyPaid;
    }
}
