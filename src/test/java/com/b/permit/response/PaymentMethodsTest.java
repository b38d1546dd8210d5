package com.b.permit.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.app.payment.TicketRegistry;
import org.junit.Test;

/** The card-registration rules (J24) that the payment_list answer drives. */
public class PaymentMethodsTest {
    static final String LIST = "<response status=\"1\"><status>pending</status><redirectURL>https://psr/3ds</redirectURL>"
            + "<paymentMethodsList>"
            + "<method name=\"Visa\" system=\"CARD\" status=\"active\" facilitator=\"VISA\" billingType=\"R\">"
            + "<field type=\"text\" format=\"#### ####\" name=\"Card number\" ref=\"card[PAN]\" mandatory=\"1\"/>"
            + "<field type=\"text\" format=\"MM/YY\" name=\"Valid thru\" ref=\"card[validThru]\"/>"
            + "<field type=\"monetary\" name=\"Amount\" min=\"5.00\" list=\"5,10,20\" ref=\"card[defaultAmount]\" feature=\"topup\"/>"
            + "</method>"
            + "<method name=\"Invoice\" system=\"INV\" status=\"active\" facilitator=\"VISA\" chargeAmount=\"1.00\">"
            + "<field type=\"text\" format=\"#### ####\" name=\"Card number\" ref=\"card[PAN]\"/>"
            + "<field type=\"text\" name=\"Email\" description=\"Where invoices go\" ref=\"inv[email]\"/>"
            + "</method></paymentMethodsList></response>";

    static PaymentResponse parse() throws Exception {
        return PermitResponsesTest.parse(new PaymentResponse(true), LIST);
    }

    @Test
    public void sourceStateDecidesErrorIconAndRedirect() throws Exception {
        PaymentResponse r = parse();
        assertTrue(r.isPending());
        assertTrue(r.hasError());
        assertFalse(r.isActive());
        assertTrue(r.checkRatingEligibility());
        r.status = "active";
        assertFalse(r.hasError());
        assertFalse(r.checkRatingEligibility());
    }

    @Test
    public void fieldKindsChooseTheirInput() throws Exception {
        PaymentMethod visa = (PaymentMethod) parse().methodsList.methods.elementAt(0);
        PaymentField pan = visa.findField("PAN");
        PaymentField expiry = visa.findField("validThru");
        PaymentField amount = visa.findField("defaultAmount");
        assertTrue(pan.isNumeric());
        assertTrue(pan.isEditable());
        assertFalse(pan.isComboBox());
        assertTrue(expiry.isExpiryDate());
        assertTrue(expiry.isComboBox());
        assertFalse(expiry.isEditable());
        assertEquals(PaymentField.TOPUP_YES, amount.topupKind());
        assertTrue(amount.isVisibleTopup());
        assertTrue(amount.isComboBox());
        assertTrue(amount.isDecimal());
        assertEquals(5.0, amount.getMinAmount(), 0);
        assertTrue(visa.isCardPayment());
        assertEquals("R", visa.billingType);
        assertNull(visa.getChargeAmount());
    }

    @Test
    public void methodsShareTheRowsOfEqualFields() throws Exception {
        PaymentResponse r = parse();
        PaymentMethod visa = (PaymentMethod) r.methodsList.methods.elementAt(0);
        PaymentMethod invoice = (PaymentMethod) r.methodsList.methods.elementAt(1);
        assertFalse(invoice.isCardPayment());
        assertEquals("1.00", invoice.getChargeAmount());
        TicketRegistry rows = new TicketRegistry(0);
        assertEquals(0, rows.addTicket(visa, visa.findField("PAN")));
        assertEquals(1, rows.addTicket(visa, visa.findField("validThru")));
        assertEquals(-1, rows.addTicket(invoice, invoice.findField("PAN")));
        assertEquals(2, rows.addTicket(invoice, invoice.findField("email")));
        assertEquals(2, rows.countTicketsAt(0));
        assertEquals(2, rows.findNextIndex(invoice, 0));
        assertEquals(-1, rows.findNextIndex(visa, 1));
    }
}
