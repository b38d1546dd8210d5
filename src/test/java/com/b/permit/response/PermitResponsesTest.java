package com.b.permit.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import javax.xml.parsers.SAXParserFactory;
import org.junit.Test;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PermitResponsesTest {
    static <T extends DefaultHandler> T parse(T handler, String xml) throws Exception {
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), handler);
        return handler;
    }

    @Test
    public void paymentStatusReadsStatesAndJoinsInfo() throws Exception {
        PaymentStatus p = parse(new PaymentStatus(), "<response status=\"1\"><paymentID>P7</paymentID>"
                + "<status>captured</status><orderStatus>completed</orderStatus><info>paid &amp; done</info></response>");
        assertEquals("P7", p.paymentId);
        assertTrue(p.isPaid());
        assertTrue(p.isCompleted());
        assertEquals("paid & done", p.info);
        PaymentStatus authorised = parse(new PaymentStatus(), "<response status=\"1\"><status>authorised</status></response>");
        assertFalse(authorised.isPaid());
        assertEquals(1, authorised.getOrderStatusCode());
        assertTrue(parse(new PaymentStatus(), "<response><status>failed</status></response>").isFailed());
    }

    @Test
    public void errorAnswerGivesCodeAndTextButNoData() throws Exception {
        PaymentStatus p = parse(new PaymentStatus(), "<response status=\"0\"><errorCode>2004</errorCode>"
                + "<errorInfo>Payment not found</errorInfo><status>captured</status></response>");
        assertTrue(p.isError());
        assertEquals("2004", p.errorCode);
        assertEquals("Payment not found", p.errorInfo);
        assertNull(p.status);
    }

    @Test(expected = SAXException.class)
    public void otherRootIsRefused() throws Exception {
        parse(new PaymentStatus(), "<answer status=\"1\"/>");
    }

    @Test
    public void amountsNeedTextAndValue() throws Exception {
        AmountsResponse a = parse(new AmountsResponse(), "<response status=\"1\"><amounts>"
                + "<amount text=\"1 hour\">2.50</amount><amount>9.99</amount><amount text=\"Day\">12</amount>"
                + "</amounts></response>");
        assertEquals(2, a.amounts.size());
        assertEquals("2.50", ((AmountEntry) a.amounts.elementAt(0)).getValue());
        assertEquals("12", ((AmountEntry) a.amounts.elementAt(1)).getValue());
    }
}
