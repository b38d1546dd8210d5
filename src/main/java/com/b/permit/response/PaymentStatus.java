/*
 * Gathers payment and order fields from the text of the current element and maps the status
 * strings to numeric codes. The paid, failed and completed checks are derived from those codes.
 */
package com.b.permit.response;

import org.xml.sax.SAXException;

public class PaymentStatus extends ResponseBase {
    public String paymentId;
    public String status;
    public String orderId;
    public String orderStatus;
    public String systemId;
    public String methodName;
    public String info;
    public String textCode;

    // 1 initiated, 2 authorised, 3 captured, 4 settled, 5 failed, 6 cancelled, 7 refunded, 8 charged back
    public int getPaymentStatusCode() {
        // Any unrecognised or missing status, including "initiated", falls back to 1.
        if ("authorised".equals(status))
            return 2;
        else if ("captured".equals(status))
            return 3;
        else if ("settled".equals(status))
            return 4;
        else if ("failed".equals(status))
            return 5;
        else if ("cancelled".equals(status))
            return 6;
        else if ("refunded".equals(status))
            return 7;
        else if ("charged_back".equals(status))
            return 8;
        return 1;
    }

    // 1 active, 2 processing, 3 completed
    public int getOrderStatusCode() {
        // Any other or missing order status, including "active", counts as 1.
        if ("processing".equals(orderStatus))
            return 2;
        else if ("completed".equals(orderStatus))
            return 3;
        return 1;
    }

    public boolean isCompleted() {
        // Only order status "completed" gives true; the payment status is not consulted.
        return getOrderStatusCode() == 3;
    }

    public boolean isPaid() {
        int ps = getPaymentStatusCode();
        // Only captured (3) and settled (4) count as paid, so status "authorised" (2) gives false.
        return ps == 3 || ps == 4;
    }

    public boolean isFailed() {
        return getPaymentStatusCode() == 5;
    }

    @Override
    public boolean delegateText(String element, String data) throws SAXException {
        if (!super.delegateText(element, data))
            return false;
        // Each field except info is replaced by the latest text event; info is passed to append2
        // with its earlier value.
        if ("paymentID".equals(currentElement))
            paymentId = data;
        else if ("status".equals(currentElement))
            status = data;
        else if ("orderID".equals(currentElement))
            orderId = data;
        else if ("orderStatus".equals(currentElement))
            orderStatus = data;
        else if ("paymentSystemID".equals(currentElement))
            systemId = data;
        else if ("paymentMethodName".equals(currentElement))
            methodName = data;
        else if ("info".equals(currentElement))
            info = append2(info, data);
        else if ("textCode".equals(currentElement))
            textCode = data;
        return true;
    }
}
