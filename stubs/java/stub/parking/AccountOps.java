/*
 * Stand-in of the parking service: account, login, registration, PIN, cars and the car and
 * phone meta JSON (protocol.md 5.1).
 */
package stub.parking;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import stub.parking.ParkingServiceStub.Fault;
import stub.parking.ParkingServiceStub.Req;
import stub.parking.ParkingServiceStub.Xml;
import stub.parking.StubState.Account;
import stub.parking.StubState.Session;
import stub.parking.StubState.Source;
import stub.parking.StubState.Zone;

class AccountOps {
    private final StubState st;
    private final ParkingOps parking;

    AccountOps(StubState st, ParkingOps parking) {
        this.st = st;
        this.parking = parking;
    }

    /** Signs in; a PIN login (or data "authentication") hands out an auth token. */
    String accountCheck(Req r) {
        Account a = st.auth(r);
        for (Session s : st.sessions.values()) {
            if (s.account == a && "waiting".equals(s.status) && !"V".equals(s.zone.access)) {
                throw new Fault("ask_pay_confirm", "Please confirm the payment for parking in zone " + s.zone.code + ".")
                        .with("pendingServiceConsentInquiry", "ask_pay_confirm")
                        .with("pendingServiceOperation", "parking_start")
                        .with("pendingServiceID", s.id);
            }
        }
        boolean byPin = r.get("authToken") == null || r.get("authToken").isEmpty();
        String token = byPin || r.data().contains("authentication") ? st.newToken(a, st.tokens) : null;
        return account(a, token);
    }

    /** Stores the "key:value" lines of data; the full account comes back. */
    String accountStore(Req r) {
        Account a = st.auth(r);
        for (Map.Entry<String, String> e : lines(r.data()).entrySet()) {
            String v = e.getValue();
            switch (e.getKey()) {
                case "name": a.name = v; break;
                case "surname": a.surname = v; break;
                case "idCode": a.idCode = v; break;
                case "contactFirstname": a.contactFirstname = v; a.accountType = "C"; break;
                case "contactSurname": a.contactSurname = v; break;
                case "crn": a.registrationNumber = v; a.accountType = "C"; break;
                case "contactIDCode": a.contactIDCode = v; break;
                case "addressStreet": a.addressStreet = v; break;
                case "addressLocality": a.addressLocality = v; break;
                case "addressIndex": a.addressIndex = v; break;
                case "addressState": a.addressState = v; break;
                case "addressCountry": a.addressCountry = v; break;
                case "subscribingPartnerID": a.subscribingPartnerID = v; break;
                case "contactEmail":
                    if (v.length() > 0 && v.indexOf('@') <= 0) {
                        throw new Fault("err_invalid_data", "The e-mail address " + v + " is not valid.");
                    }
                    a.contactEmail = v;
                    break;
                case "classID":
                    if (st.accountClasses.containsKey(v)) {
                        a.accountType = st.accountClasses.get(v);
                    } else if (v.length() > 0 && !st.packages.containsKey(v)) {
                        throw new Fault("err_invalid_data", "Package " + v + " is not offered.");
                    }
                    a.classID = v;
                    break;
                case "language":
                    if (v.length() != 2) {
                        throw new Fault("err_invalid_data", "Language " + v + " is not known.");
                    }
                    a.language = v;
                    break;
                default:
                    break;
            }
        }
        a.accountStatus = "N";
        return account(a, null);
    }

    /**
     * Registration (and a new PIN for a known number): the number counts as verified at once,
     * since no SMS gateway is at hand. "anonymous" registers only numbers that are still free.
     */
    String phoneAuth(Req r) {
        if (r.get("phoneNo") == null) {
            return smsAuth(r.data());
        }
        String phone = r.need("phoneNo");
        Account a = st.accounts.get(phone);
        if (a != null && "anonymous".equals(r.get("data"))) {
            throw new Fault("service_denied", "The phone number " + phone + " is already registered.");
        }
        if (a == null) {
            a = new Account();
            a.phone = phone;
            a.accountID = st.nextId("A");
            // the phone that registers is the account's bound device (phone_store, phone meta)
            a.bindingDeviceID = phone;
            st.accounts.put(phone, a);
        }
        return new Xml().el("status", "success").el("phoneNo", phone).el("phoneNoVisual", "+" + phone)
                .el("authToken", st.newToken(a, st.tokens)).el("authID", a.accountID).end();
    }

    /**
     * Without a number the phone proves it by SMS: the first request gets the gateway's number and a code to text
     * it (status new, the code also as message, which the app polls with); the polls stay ongoing until the gateway
     * got the code (ParkingServiceStub.receiveSms), then the sender's number is registered as above.
     */
    private String smsAuth(String code) {
        if (!st.smsCodes.containsKey(code)) {
            code = st.nextId("REG");
            st.smsCodes.put(code, null);
            return new Xml().el("status", "new").el("smsTo", SMS_GATEWAY).el("smsText", code).el("message", code).end();
        }
        String phone = st.smsCodes.get(code);
        if (phone == null) {
            return new Xml().el("status", "ongoing").end();
        }
        st.smsCodes.remove(code);
        Req verified = new Req();
        verified.add("phoneNo", phone);
        return phoneAuth(verified);
    }

    /** The number of the stand-in's SMS gateway. */
    static final String SMS_GATEWAY = "+12175550111";

    /** Sets the PIN given in data, signed in with the old PIN or a token. */
    String loginDetailsReset(Req r) {
        Account a = st.auth(r);
        String pin = r.need("data");
        if (!pin.matches("[0-9]{4,8}")) {
            throw new Fault("err_invalid_data", "The PIN must have 4 to 8 digits.");
        }
        a.pin = pin;
        return new Xml().el("authToken", st.newToken(a, st.tokens)).el("info", "Your PIN was changed.").end();
    }

    /** delta = device time - server time, in seconds. */
    String timeCheck(Req r) {
        try {
            return new Xml().el("delta", Long.parseLong(r.need("data")) - StubState.now()).end();
        } catch (NumberFormatException e) {
            throw new Fault("err_invalid_data", "The time " + r.data() + " is not a number.");
        }
    }

    String getText(Req r) {
        String text = st.texts.get(r.need("data"));
        if (text == null) {
            throw new Fault("err_invalid_data", "There is no text " + r.data() + ".");
        }
        return new Xml().el("text", text).end();
    }

    String eventLog(Req r) {
        st.eventLog.add(r.get("phoneNo") + " " + r.need("data"));
        return new Xml().end();
    }

    /** data "carNo:PLATE[\ncountry:CC]" or just "PLATE". */
    String carStore(Req r) {
        Account a = st.auth(r);
        Map<String, String> f = lines(r.need("data"));
        String plate = (f.containsKey("carNo") ? f.get("carNo") : r.data()).trim().toUpperCase();
        if (!plate.matches("[A-Z0-9 -]{1,12}")) {
            throw new Fault("err_invalid_data", "The license plate " + plate + " is not valid.");
        }
        a.cars.put(plate, f.containsKey("country") ? f.get("country") : "US");
        if (a.defaultCarNo == null) {
            a.defaultCarNo = plate;
        }
        return account(a, null);
    }

    String carRemove(Req r) {
        Account a = st.auth(r);
        String plate = r.need("data").toUpperCase();
        if (a.cars.remove(plate) == null) {
            throw new Fault("err_invalid_data", "The car " + plate + " is not on this account.");
        }
        a.carMeta.remove(plate);
        if (plate.equals(a.defaultCarNo)) {
            a.defaultCarNo = null;
        }
        return account(a, null);
    }

    /** data "phoneNo:<binding device id>\ndefaultCarNo:PLATE". */
    String phoneStore(Req r) {
        Account a = st.auth(r);
        Map<String, String> f = lines(r.need("data"));
        if (f.containsKey("phoneNo")) {
            a.bindingDeviceID = f.get("phoneNo");
        }
        String car = f.get("defaultCarNo");
        if (car != null) {
            car = car.toUpperCase();
            if (car.length() > 0 && !a.cars.containsKey(car)) {
                throw new Fault("err_invalid_data", "The car " + car + " is not on this account.");
            }
            a.defaultCarNo = car.length() > 0 ? car : null;
        }
        return account(a, null);
    }

    /** car_meta_get/put and phone_meta_get/put: a JSON map per car or device; put merges the uploaded "data". */
    @SuppressWarnings("unchecked")
    String meta(Req r, String op) {
        Account a = st.auth(r);
        Map<String, Map<String, Object>> all = op.startsWith("car") ? a.carMeta : a.phoneMeta;
        Map<String, Object> map = all.computeIfAbsent(r.need("data"), k -> new LinkedHashMap<>());
        if (op.endsWith("_put")) {
            if (r.files.isEmpty()) {
                throw new Fault("err_missing_field", "Missing field: file");
            }
            Object parsed;
            try {
                parsed = Json.read(new String(r.files.values().iterator().next(), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw new Fault("err_invalid_data", "The uploaded file is not JSON.");
            }
            Object data = parsed instanceof Map ? ((Map<String, Object>) parsed).get("data") : null;
            if (!(data instanceof Map)) {
                throw new Fault("err_invalid_data", "The uploaded JSON has no data object.");
            }
            map.putAll((Map<String, Object>) data);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", 1);
        out.put("data", map);
        return Json.write(out);
    }

    // -----------------------------------------------------------------------------------

    /** The full account as Account2 reads it. */
    String account(Account a, String token) {
        Xml x = new Xml().el("accountID", a.accountID).el("accountType", a.accountType).el("accountStatus", a.accountStatus)
                .el("fundingType", a.fundingType).el("billingType", a.billingType)
                .el("availableFunds", StubState.amount(a.balance)).el("availableFundsText", StubState.fmt(a.balance))
                .el("creditLimit", "0").el("defaultCarNo", a.defaultCarNo).el("isPhoneVerified", "1")
                .el("classID", a.classID).el("name", a.name).el("surname", a.surname)
                .el("contactFirstname", a.contactFirstname).el("contactSurname", a.contactSurname)
                .el("contactEmail", a.contactEmail).el("contactIDCode", a.contactIDCode).el("idCode", a.idCode)
                .el("registrationNumber", a.registrationNumber).el("addressStreet", a.addressStreet)
                .el("addressLocality", a.addressLocality).el("addressIndex", a.addressIndex)
                .el("addressState", a.addressState).el("addressCountry", a.addressCountry)
                .el("language", a.language).el("authToken", token).el("isTemporaryPIN", "0")
                .el("accessToken", token == null ? null : "support-desk-" + token)
                .el("subscribingPartnerID", a.subscribingPartnerID).el("isAccountAdmin", "1")
                .el("bindingDeviceID", a.bindingDeviceID).el("planFlagEnabled", "1");
        Map<String, String> partners = new LinkedHashMap<>();
        for (Zone z : st.zones) {
            partners.put(z.partnerID, z.partnerName);
        }
        for (Map.Entry<String, String> p : partners.entrySet()) {
            x.el("partner", p.getValue(), "id", p.getKey());
        }
        x.open("parking");
        Session current = null;
        for (Session s : st.sessions.values()) {
            if (s.account == a && ("active".equals(s.status) || "waiting".equals(s.status))) {
                current = s;
            }
        }
        if (current != null) {
            parking.sessionFields(x, current);
        } else {
            funds(x, a);
        }
        x.open("paymentSourcesList");
        for (Source s : a.sources) {
            x.el("source", "**** " + s.last4, "id", s.id, "method", s.brand, "status", s.status,
                    "auto", s.auto ? "1" : "0", "system", "CARD");
        }
        x.close("paymentSourcesList").close("parking").open("carsList");
        int n = 0;
        for (Map.Entry<String, String> car : a.cars.entrySet()) {
            x.el("car", car.getKey(), "country", car.getValue(), "carID", String.valueOf(++n));
        }
        return x.close("carsList").end();
    }

    /** The balance fields that a ParkingSession reads. */
    static void funds(Xml x, Account a) {
        x.el("usableFunds", StubState.amount(a.balance)).el("usableFundsText", StubState.fmt(a.balance))
                .el("creditFunds", StubState.amount(a.balance)).el("creditFundsText", StubState.fmt(a.balance))
                .el("rewardsFunds", "0.00").el("rewardsFundsText", StubState.fmt(0));
    }

    /** "key:value" lines. */
    static Map<String, String> lines(String data) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String line : data.split("\n")) {
            int i = line.indexOf(':');
            if (i > 0) {
                m.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
            }
        }
        return m;
    }
}
