/*
 * Stand-in of the parking service: pending-service requests (protocol.md section 3), funds and
 * payment sources (5.4) and products bought through a tag or QR code (5.5).
 */
package stub.parking;

import stub.parking.ParkingServiceStub.Fault;
import stub.parking.ParkingServiceStub.Reply;
import stub.parking.ParkingServiceStub.Req;
import stub.parking.ParkingServiceStub.Xml;
import stub.parking.StubState.Account;
import stub.parking.StubState.Payment;
import stub.parking.StubState.Product;
import stub.parking.StubState.Purchase;
import stub.parking.StubState.Session;
import stub.parking.StubState.Source;

import java.util.ArrayList;
import java.util.List;

class FundsOps {
    static final long MIN_TOPUP = 1000;
    static final long DEFAULT_TOPUP = 2000;
    static final long[] AMOUNTS = {1000, 2000, 5000};

    private final StubState st;

    FundsOps(StubState st) {
        this.st = st;
    }

    // -------------------------------------------------------------- pending-service requests

    /** With data ",mode" the card-entry service (interface API), without it the web funding page. */
    String accountFund(Req r) {
        Account a = st.auth(r);
        boolean api = !r.data().isEmpty();
        return new Xml().el("pendingServiceURL", api ? st.psrUrl(r, a) : r.base() + "/web/?sid=" + st.newToken(a, st.webSessions) + "&page=fund")
                .el("pendingServiceInterface", api ? "API" : "WEB").el("pendingServiceOperation", "account_fund")
                .el("info", "Add a payment card to top up your balance.").end();
    }

    /** The pending-service URL: GET is payment_list, POST (the card fields by their ref) is addSP. */
    Reply psr(Req r) {
        Account a = st.psrSessions.get(r.get("scID"));
        if (a == null) {
            throw new Fault("session_expired", "The payment session has expired.");
        }
        return Reply.xml("GET".equals(r.method) ? paymentList() : addSource(r, a));
    }

    private String paymentList() {
        Xml x = new Xml().open("paymentMethodsList");
        String[][] brands = {{"VISA", "Visa"}, {"MC", "Mastercard"}};
        for (String[] b : brands) {
            x.open("method", "name", b[1], "system", "CARD", "status", "active", "facilitator", b[0])
                    .empty("field", "type", "text", "id", "pan", "name", "Card number", "format", "#### #### #### ####", "mandatory", "1", "ref", "card[PAN]")
                    .empty("field", "type", "text", "id", "validThru", "name", "Valid thru", "format", "MM/YY", "mandatory", "1", "ref", "card[validThru]")
                    .empty("field", "type", "text", "id", "csc", "name", "Security code", "format", "###", "mandatory", "1", "ref", "card[CSC]")
                    .el("field", StubState.amount(DEFAULT_TOPUP), "type", "monetary", "id", "defaultAmount", "name", "Top-up amount",
                            "min", StubState.amount(MIN_TOPUP), "list", "10,20,50", "feature", "topup", "ref", "card[defaultAmount]")
                    .el("field", "0", "type", "option", "id", "auto", "name", "Automatic top-up", "feature", "topup", "ref", "auto")
                    .close("method");
        }
        x.close("paymentMethodsList").el("paymentSystemID", "CARD").el("isAutoEnabled", "0");
        amounts(x);
        return x.end();
    }

    /** Checks the card (Luhn, expiry, security code) and keeps it as a payment source. */
    private String addSource(Req r, Account a) {
        String pan = r.need("card[PAN]").replaceAll("[^0-9]", "");
        String exp = r.need("card[validThru]");
        Source s = new Source();
        s.brand = pan.startsWith("4") ? "VISA" : pan.startsWith("5") || pan.startsWith("2") ? "MC"
                : pan.startsWith("34") || pan.startsWith("37") ? "AMEX" : "DISCOVER";
        // a refused card is an error whose item names the field (the app marks that row)
        if (!luhn(pan)) {
            throw new Fault("err_invalid_data", "The card number is not valid.").with("item", "card[PAN]");
        } else if (!exp.matches("(0[1-9]|1[0-2])/[0-9]{2}")) {
            throw new Fault("err_invalid_data", "The expiry date must be MM/YY.").with("item", "card[validThru]");
        } else if (!r.need("card[CSC]").matches("[0-9]{3,4}")) {
            throw new Fault("err_invalid_data", "The security code is not valid.").with("item", "card[CSC]");
        }
        s.expMonth = Integer.parseInt(exp.substring(0, 2));
        s.expYear = 2000 + Integer.parseInt(exp.substring(3));
        if (st.expired(s)) {
            throw new Fault("err_invalid_data", "The card has expired.").with("item", "card[validThru]");
        }
        s.id = st.nextId("SRC");
        s.last4 = pan.substring(pan.length() - 4);
        s.auto = "1".equals(r.get("auto"));
        String amount = r.get("card[defaultAmount]");
        s.autoCents = amount == null || amount.isEmpty() ? DEFAULT_TOPUP : Math.max(MIN_TOPUP, StubState.money(amount));
        a.sources.add(s);
        Xml x = new Xml();
        source(x, s);
        return x.el("info", "Your card was added.").end();
    }

    // ------------------------------------------------------------------ payment sources

    /** data = a source id; an unknown id answers as "no source" (amounts only). */
    String fundCheck(Req r) {
        Account a = st.auth(r);
        Source s = find(a, r.data());
        Xml x = new Xml();
        if (s != null) {
            source(x, s);
        } else {
            x.el("isAutoEnabled", "0");
            amounts(x);
        }
        return x.end();
    }

    /** data "id,auto 1|0,auto top-up amount". */
    String fundModify(Req r) {
        Account a = st.auth(r);
        String[] f = r.need("data").split(",", -1);
        Source s = known(a, f[0]);
        if (f.length > 1) {
            s.auto = "1".equals(f[1]);
        }
        if (f.length > 2 && !f[2].isEmpty()) {
            long cents = StubState.money(f[2]);
            if (cents < MIN_TOPUP) {
                throw new Fault("err_invalid_data", "The smallest top-up is " + StubState.fmt(MIN_TOPUP) + ".");
            }
            s.autoCents = cents;
        }
        Xml x = new Xml();
        source(x, s);
        return x.el("info", "Your payment source was saved.").end();
    }

    /** data = a source id, which is removed; without data nothing is pending. */
    String fundCancel(Req r) {
        Account a = st.auth(r);
        if (r.data().isEmpty()) {
            return new Xml().el("status", "cancelled").end();
        }
        Source s = known(a, r.data());
        s.status = "cancelled";
        a.sources.remove(s);
        Xml x = new Xml();
        source(x, s);
        return x.el("info", "Your payment source was removed.").end();
    }

    /** data "id1,id2,...": the new order of the sources. */
    String fundOrder(Req r) {
        Account a = st.auth(r);
        List<Source> ordered = new ArrayList<>();
        for (String id : r.need("data").split(",")) {
            Source s = known(a, id.trim());
            if (!ordered.contains(s)) {
                ordered.add(s);
            }
        }
        for (Source s : a.sources) {
            if (!ordered.contains(s)) {
                ordered.add(s);
            }
        }
        a.sources.clear();
        a.sources.addAll(ordered);
        return new Xml().el("status", "active").el("info", "The order of your payment sources was saved.").end();
    }

    // ------------------------------------------------------------------------- payments

    /**
     * data "sourceId,amount" tops up from a card; data ",paymentSystemID" hands the payment to
     * an outside provider (app store / billing), whose stand-in leaves it unpaid.
     */
    String paymentStart(Req r) {
        Account a = st.auth(r);
        String[] f = r.need("data").split(",", -1);
        Payment p;
        if (f[0].isEmpty()) {
            String system = f.length > 1 ? f[1].trim() : "";
            if (system.isEmpty()) {
                throw new Fault("err_missing_field", "Missing field: payment system");
            }
            p = st.payment(a, DEFAULT_TOPUP, "topup", system);
            p.systemID = system;
            p.info = "Complete the payment of " + StubState.fmt(p.cents) + " with " + system + ".";
        } else {
            Source s = known(a, f[0]);
            long cents = f.length > 1 ? StubState.money(f[1].replace("$", "")) : 0;
            if (cents < MIN_TOPUP) {
                throw new Fault("err_invalid_data", "The smallest top-up is " + StubState.fmt(MIN_TOPUP) + ".");
            }
            p = st.payment(a, cents, "topup", s.brand + " **** " + s.last4);
            p.source = s;
            p.systemID = "CARD";
            p.info = "Your payment of " + StubState.fmt(cents) + " is being processed.";
        }
        return payment(p);
    }

    /** data = paymentID; an initiated payment is captured (card) or left unpaid (outside provider). */
    String paymentCheck(Req r) {
        Account a = st.auth(r);
        Payment p = st.payments.get(r.need("data"));
        if (p == null || p.account != a) {
            throw new Fault("err_invalid_data", "Payment " + r.data() + " is not known.");
        }
        if ("initiated".equals(p.status)) {
            if (p.source != null ? !st.expired(p.source) : st.providerPaid) {
                st.capture(p);
            } else {
                p.status = "failed";
                p.info = p.source != null ? "The card has expired." : "The payment was not completed.";
            }
        }
        return payment(p);
    }

    /** Redeems a voucher of the data file once. */
    String valuecardActivate(Req r) {
        Account a = st.auth(r);
        String code = r.need("data").toUpperCase();
        if (st.usedVouchers.containsKey(code)) {
            throw new Fault("err_voucher_used", "Voucher " + code + " was already used.");
        }
        Long value = st.vouchers.get(code);
        if (value == null) {
            throw new Fault("err_voucher_unknown", "Voucher " + code + " is not valid.");
        }
        st.usedVouchers.put(code, a.phone);
        st.capture(st.payment(a, value, "voucher", "Voucher " + code));
        return new Xml().el("info", StubState.fmt(value) + " was added to your balance.").el("valueRedeemed", StubState.amount(value))
                .el("creditFunds", StubState.amount(a.balance)).el("creditFundsText", StubState.fmt(a.balance))
                .el("rewardsFunds", "0.00").el("rewardsFundsText", StubState.fmt(0)).end();
    }

    // ------------------------------------------------------------------------- products

    /** data = a scanned product code or tag label. */
    String productVerify(Req r) {
        st.auth(r);
        Product p = product(r.need("data"));
        return new Xml().el("productCode", p.code).el("productType", p.type).el("productName", p.name)
                .el("salesPlaceID", p.salesPlaceID).el("partnerID", p.partnerID).el("partnerName", p.partnerName)
                .el("isLive", "1").el("cost", p.cents >= 0 ? StubState.amount(p.cents) : null)
                .el("costText", p.cents >= 0 ? StubState.fmt(p.cents) : null).end();
    }

    /**
     * data "code,place[,PIN2,amount]" or "code,place,,,subject:x" orders (waiting for consent);
     * ",,Y" / ",,N" / ",,PIN2," answer the consent; isID/isLabel/isCommand buy at once, and with
     * relServiceID=S:session the product validates (pays towards) that parking session.
     */
    String productPurchase(Req r) {
        Account a = st.auth(r);
        String data = r.need("data");
        if ("1".equals(r.get("isID")) || "1".equals(r.get("isLabel")) || "1".equals(r.get("isCommand"))) {
            Purchase pur = order(a, product(data), -1, null);
            String rel = r.get("relServiceID");
            if (rel != null && rel.startsWith("S:")) {
                Session s = st.session(a, rel.substring(2));
                if (!"active".equals(s.status)) {
                    throw new Fault("err_park_none", "Parking session " + s.id + " is not running.");
                }
                s.validated += pur.cents;
                s.version++;
                s.lastChange = StubState.now();
                pur.status = "purchased";
                pur.purchaseTime = StubState.now();
                pur.version++;
                pur.info = pur.product.name + " validated " + StubState.fmt(pur.cents) + " of your parking.";
            } else {
                complete(pur);
            }
            return purchase(pur);
        }
        String[] f = data.split(",", -1);
        if (f[0].isEmpty()) {
            Purchase pur = null;
            for (Purchase p : st.purchases.values()) {
                if (p.account == a && "waiting".equals(p.status)) {
                    pur = p;
                }
            }
            if (pur == null) {
                throw new Fault("err_invalid_data", "No purchase is waiting for your confirmation.");
            }
            String answer = f.length > 2 ? f[2] : "";
            if ("N".equals(answer)) {
                pur.status = "cancelled";
                pur.cancelTime = StubState.now();
                pur.version++;
                pur.info = "The purchase was cancelled.";
            } else {
                if (!"Y".equals(answer)) {
                    pin2(a, answer);
                }
                complete(pur);
            }
            return purchase(pur);
        }
        Product p = product(f[0]);
        String pin2 = f.length > 2 ? f[2] : "";
        long cents = p.cents;
        if (cents < 0) {
            cents = f.length > 3 ? StubState.money(f[3]) : 0;
            if (cents <= 0) {
                throw new Fault("err_missing_field", "Missing field: amount");
            }
        }
        String subject = null;
        for (String field : f) {
            if (field.startsWith("subject:")) {
                subject = field.substring(8).trim();
            }
        }
        if ("R".equals(p.type) && (subject == null || subject.isEmpty())) {
            throw new Fault("err_missing_field", "Missing field: subject");
        }
        Purchase pur = order(a, p, cents, subject);
        if (!pin2.isEmpty()) {
            pin2(a, pin2);
            complete(pur);
        }
        return purchase(pur);
    }

    String productCheck(Req r) {
        Account a = st.auth(r);
        Purchase pur = st.purchases.get(r.need("data"));
        if (pur == null || pur.account != a) {
            throw new Fault("err_product_unknown", "Purchase " + r.data() + " is not known.");
        }
        return purchase(pur);
    }

    private Purchase order(Account a, Product p, long cents, String subject) {
        Purchase pur = new Purchase();
        pur.id = st.nextId("PKG");
        pur.account = a;
        pur.product = p;
        pur.cents = cents >= 0 ? cents : p.cents;
        if (pur.cents < 0) {
            throw new Fault("err_missing_field", "Missing field: amount");
        }
        pur.subject = subject;
        pur.status = "waiting";
        pur.orderTime = StubState.now();
        pur.version = 1;
        pur.info = "Please confirm: " + p.name + " for " + StubState.fmt(pur.cents) + ".";
        st.purchases.put(pur.id, pur);
        return pur;
    }

    private void complete(Purchase pur) {
        if (!st.ensureFunds(pur.account, pur.cents)) {
            throw new Fault("err_funds_insufficient", "Your balance of " + StubState.fmt(pur.account.balance)
                    + " is too small for " + pur.product.name + " (" + StubState.fmt(pur.cents) + ").");
        }
        st.debit(pur.account, pur.cents, pur.product.name);
        pur.status = "purchased";
        pur.purchaseTime = StubState.now();
        pur.version++;
        pur.info = "You bought " + pur.product.name + " for " + StubState.fmt(pur.cents) + ".";
    }

    /** The purchase PIN: the first two digits of the account's PIN. */
    private static void pin2(Account a, String given) {
        if (a.pin == null || given.length() == 0 || !given.equals(a.pin.substring(0, Math.min(2, a.pin.length())))) {
            throw new Fault("err_product_auth", "The purchase PIN is wrong.");
        }
    }

    /** By code or label; a command tag's data (entries split by ~, key'value) names it in one entry. */
    private Product product(String value) {
        for (String entry : value.split("[~']")) {
            for (Product p : st.products) {
                if (p.code.equalsIgnoreCase(entry) || p.label.equalsIgnoreCase(entry)) {
                    return p;
                }
            }
        }
        throw new Fault("err_product_unknown", "Product " + value + " is not known.");
    }

    // -----------------------------------------------------------------------------------

    private String purchase(Purchase p) {
        boolean paid = "purchased".equals(p.status);
        return new Xml().el("packageID", p.id).el("ownerPartnerID", p.product.partnerID).el("status", p.status)
                .el("recordVersion", p.version).el("orderTime", p.orderTime)
                .el("purchaseTime", p.purchaseTime > 0 ? p.purchaseTime : null).el("cancelTime", p.cancelTime > 0 ? p.cancelTime : null)
                .el("cost", StubState.amount(p.cents)).el("costText", StubState.fmt(p.cents))
                .el("totalCost", StubState.amount(p.cents)).el("totalCostText", StubState.fmt(p.cents))
                .el("creditCost", paid ? StubState.amount(p.cents) : null).el("creditCostText", paid ? StubState.fmt(p.cents) : null)
                .el("creditFunds", StubState.amount(p.account.balance)).el("creditFundsText", StubState.fmt(p.account.balance))
                .el("rewardsFunds", "0.00").el("rewardsFundsText", StubState.fmt(0))
                .el("pendingServiceConsentInquiry", "waiting".equals(p.status) ? "ask_pay_confirm" : null)
                .el("info", p.info).end();
    }

    private static String payment(Payment p) {
        boolean done = !"initiated".equals(p.status);
        return new Xml().el("paymentID", p.id).el("status", p.status).el("orderID", p.orderID)
                .el("orderStatus", done ? "completed" : "processing").el("paymentSystemID", p.systemID)
                .el("paymentMethodName", p.method).el("info", p.info).end();
    }

    private static void source(Xml x, Source s) {
        x.el("status", s.status).el("paymentSourceID", s.id).el("description", "**** " + s.last4)
                .el("paymentMethodName", s.brand).el("isCancellable", "pending".equals(s.status) ? "1" : "0").el("isAutoEnabled", s.auto ? "1" : "0")
                .el("defaultAmount", StubState.amount(s.autoCents)).el("defaultAmountText", StubState.fmt(s.autoCents));
        amounts(x);
    }

    private static void amounts(Xml x) {
        x.el("minAmount", StubState.amount(MIN_TOPUP)).el("minAmountText", StubState.fmt(MIN_TOPUP)).open("selectablePaymentAmounts");
        for (long c : AMOUNTS) {
            x.el("amount", StubState.amount(c), "text", StubState.fmt(c));
        }
        x.close("selectablePaymentAmounts");
    }

    private static Source find(Account a, String id) {
        for (Source s : a.sources) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    private static Source known(Account a, String id) {
        Source s = find(a, id);
        if (s == null) {
            throw new Fault("illegal_access", "Payment source " + id + " is not on this account.");
        }
        return s;
    }

    private static boolean luhn(String pan) {
        if (pan.length() < 13 || pan.length() > 19) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int d = pan.charAt(pan.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }
}
