/*
 * Stand-in of the parking service: the state it keeps. Zones, tariffs, products, permit types,
 * vouchers, texts and packages come from the data file; accounts come only from registration.
 */
package stub.parking;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import stub.parking.ParkingServiceStub.Fault;
import stub.parking.ParkingServiceStub.Req;

class StubState {
    final File fileDir;
    final ZoneId tz;
    final List<City> cities = new ArrayList<>();
    final List<Zone> zones = new ArrayList<>();
    final List<Product> products = new ArrayList<>();
    final List<PermitType> permitTypes = new ArrayList<>();
    final Map<String, Long> vouchers = new LinkedHashMap<>();
    final Map<String, String> texts = new LinkedHashMap<>();
    final Map<String, String> packages = new LinkedHashMap<>();
    final Map<String, String> accountClasses = new LinkedHashMap<>();     // id -> account type

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Account> tokens = new LinkedHashMap<>();
    final Map<String, Account> psrSessions = new LinkedHashMap<>();
    final Map<String, Account> webSessions = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, Payment> payments = new LinkedHashMap<>();
    final Map<String, Purchase> purchases = new LinkedHashMap<>();
    final Map<String, Permit> permits = new LinkedHashMap<>();
    final Map<String, String> usedVouchers = new LinkedHashMap<>();
    final List<String> eventLog = new ArrayList<>();
    final Map<String, String> smsCodes = new LinkedHashMap<>();         // phone_auth code -> number that texted it
    boolean providerPaid;
    private int seq = 1000;
    private final SecureRandom random = new SecureRandom();

    static class City {
        String ref, name, parent, area, country;
        double lon, lat, radius;
    }

    static class Rate {
        int from, to;          // minutes of the day
        long centsPerHour;
    }

    static class Asset {
        String code, name, kind;
        double lon, lat;
        Zone zone;
    }

    static class Zone {
        String code, partnerID, partnerName, type, name, access;
        String accessCode;      // the door's code of an access D zone
        City city;
        String area;
        double lon, lat, radius;
        int[] durations;
        boolean fixed, askConfirm;
        long startFee, extendFee;
        /** How long an extension stays pending (the operator has not confirmed it yet), in seconds. */
        int pendingSeconds;
        final List<Rate> rates = new ArrayList<>();
        final List<Asset> assets = new ArrayList<>();
    }

    static class Product {
        String code, label, type, name, salesPlaceID, partnerID, partnerName;
        long cents = -1;       // -1: the buyer gives the amount
    }

    static class PermitRate {
        String id, name, origin;
        int months, seconds;
        long cents;
        PermitType type;
    }

    static class PermitType {
        String code, type, target, group, name;
        City city;
        int limit;
        int sold;
        final List<PermitRate> rates = new ArrayList<>();
        final List<String[]> attachments = new ArrayList<>();    // name, label
    }

    static class Account {
        String phone, pin, accountID;
        String accountType = "P", accountStatus = "A", fundingType = "P", billingType = "P";
        String name, surname, contactFirstname, contactSurname, contactEmail, contactIDCode, idCode;
        String registrationNumber, addressStreet, addressLocality, addressIndex, addressState, addressCountry;
        String language = "en", classID, subscribingPartnerID, bindingDeviceID, defaultCarNo;
        long balance;
        final Map<String, String> cars = new LinkedHashMap<>();             // plate -> country
        final Map<String, Map<String, Object>> carMeta = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> phoneMeta = new LinkedHashMap<>();
        final List<Source> sources = new ArrayList<>();
        final List<Payment> ledger = new ArrayList<>();
        final Map<String, String> reminders = new LinkedHashMap<>();
        final Map<String, byte[]> uploads = new LinkedHashMap<>();
        final List<String[]> supportRequests = new ArrayList<>();           // time, text
        final List<String> waitingList = new ArrayList<>();
    }

    static class Source {
        String id, brand, last4, status = "active";
        int expMonth, expYear;
        boolean auto;
        long autoCents;
    }

    /** A balance movement: top-up, voucher or purchase (negative). */
    static class Payment {
        String id, orderID, status, type, info, method, systemID;
        Account account;
        Source source;
        long cents, time;
    }

    static class Session {
        String id, status, subject, subjectType, assetCode, info;
        Account account;
        Zone zone;
        long start, anticipatedStop, stop, lastChange, pendingUntil;
        long cost, fees, validated, charged;
        int version, stopReason;
    }

    static class Purchase {
        String id, status, subject, info;
        Account account;
        Product product;
        long cents, orderTime, purchaseTime, cancelTime;
        int version;
    }

    static class Permit {
        String recordID, permitID, visualID, status, subject;
        Account account;
        PermitRate rate;
        long activate, invalidate, cents;
        int version;
        List<String> attachments;
    }

    StubState(File dataFile) throws Exception {
        fileDir = new File(dataFile.getParentFile(), "files");
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile).getDocumentElement();
        tz = ZoneId.of(root.getAttribute("timezone"));
        for (Element e : children(root, "city")) {
            City c = new City();
            c.ref = e.getAttribute("ref");
            c.name = e.getAttribute("name");
            c.parent = e.getAttribute("parent");
            c.country = e.getAttribute("country");
            c.area = e.getAttribute("area");
            c.lon = Double.parseDouble(e.getAttribute("lon"));
            c.lat = Double.parseDouble(e.getAttribute("lat"));
            c.radius = Double.parseDouble(e.getAttribute("radius"));
            cities.add(c);
        }
        for (Element e : children(root, "zone")) {
            Zone z = new Zone();
            z.code = e.getAttribute("code");
            z.partnerID = e.getAttribute("partnerID");
            z.partnerName = e.getAttribute("partnerName");
            z.type = e.getAttribute("type");
            z.name = e.getAttribute("name");
            z.city = city(e.getAttribute("city"));
            z.area = e.getAttribute("area");
            z.lon = Double.parseDouble(e.getAttribute("lon"));
            z.lat = Double.parseDouble(e.getAttribute("lat"));
            z.radius = Double.parseDouble(e.getAttribute("radius"));
            String[] d = e.getAttribute("durations").split(",");
            z.durations = new int[e.getAttribute("durations").isEmpty() ? 0 : d.length];
            for (int i = 0; i < z.durations.length; i++) {
                z.durations[i] = Integer.parseInt(d[i].trim());
            }
            z.fixed = "1".equals(e.getAttribute("fixed"));
            z.askConfirm = "1".equals(e.getAttribute("askConfirm"));
            z.pendingSeconds = e.getAttribute("pendingSeconds").isEmpty() ? 0 : Integer.parseInt(e.getAttribute("pendingSeconds"));
            z.access = e.getAttribute("access");
            z.startFee = money(e.getAttribute("startFee"));
            z.extendFee = money(e.getAttribute("extendFee"));
            z.accessCode = e.getAttribute("accessCode");
            for (Element r : children(e, "rate")) {
                Rate rate = new Rate();
                rate.from = minuteOfDay(r.getAttribute("from"));
                rate.to = minuteOfDay(r.getAttribute("to"));
                rate.centsPerHour = money(r.getAttribute("perHour"));
                z.rates.add(rate);
            }
            for (Element a : children(e, "asset")) {
                Asset asset = new Asset();
                asset.code = a.getAttribute("code");
                asset.name = a.getAttribute("name");
                asset.kind = a.getAttribute("kind");
                asset.lon = Double.parseDouble(a.getAttribute("lon"));
                asset.lat = Double.parseDouble(a.getAttribute("lat"));
                asset.zone = z;
                z.assets.add(asset);
            }
            zones.add(z);
        }
        for (Element e : children(root, "product")) {
            Product p = new Product();
            p.code = e.getAttribute("code");
            p.label = e.getAttribute("label");
            p.type = e.getAttribute("type");
            p.name = e.getAttribute("name");
            p.salesPlaceID = e.getAttribute("salesPlaceID");
            p.partnerID = e.getAttribute("partnerID");
            p.partnerName = e.getAttribute("partnerName");
            if (e.hasAttribute("cost")) {
                p.cents = money(e.getAttribute("cost"));
            }
            products.add(p);
        }
        for (Element e : children(root, "permit")) {
            PermitType t = new PermitType();
            t.code = e.getAttribute("code");
            t.type = e.getAttribute("type");
            t.target = e.getAttribute("target");
            t.group = e.getAttribute("group");
            t.name = e.getAttribute("name");
            t.city = city(e.getAttribute("city"));
            t.limit = e.hasAttribute("limit") ? Integer.parseInt(e.getAttribute("limit")) : 0;
            for (Element r : children(e, "rate")) {
                PermitRate rate = new PermitRate();
                rate.id = r.getAttribute("id");
                rate.name = r.getAttribute("name");
                rate.months = Integer.parseInt(r.getAttribute("months"));
                rate.seconds = Integer.parseInt(r.getAttribute("seconds"));
                rate.origin = r.hasAttribute("origin") ? r.getAttribute("origin") : null;
                rate.cents = money(r.getAttribute("price"));
                rate.type = t;
                t.rates.add(rate);
            }
            for (Element a : children(e, "attachment")) {
                t.attachments.add(new String[] {a.getAttribute("name"), a.getAttribute("text")});
            }
            permitTypes.add(t);
        }
        for (Element e : children(root, "voucher")) {
            vouchers.put(e.getAttribute("code"), money(e.getAttribute("value")));
        }
        for (Element e : children(root, "text")) {
            texts.put(e.getAttribute("key"), e.getTextContent().trim());
        }
        for (Element e : children(root, "package")) {
            packages.put(e.getAttribute("id"), e.getAttribute("name"));
        }
        for (Element e : children(root, "accountClass")) {
            accountClasses.put(e.getAttribute("id"), e.getAttribute("accountType"));
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getParentNode() == parent) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }

    private City city(String ref) {
        for (City c : cities) {
            if (c.ref.equals(ref)) {
                return c;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------- lookups

    /** The account that the request signs in with: phoneNo and authToken or PIN. */
    Account auth(Req r) {
        Account a = accounts.get(r.need("phoneNo"));
        String token = r.get("authToken");
        boolean ok;
        if (token != null && token.length() > 0) {
            ok = a != null && tokens.get(token) == a;
        } else {
            ok = a != null && a.pin != null && a.pin.equals(r.get("PIN"));
        }
        if (!ok) {
            throw new Fault("err_pin_invalid", "Wrong phone number or PIN.");
        }
        expireSessions(a);
        return a;
    }

    String newToken(Account a, Map<String, Account> map) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        map.put(s.toString(), a);
        return s.toString();
    }

    /** The pending-service URL where the app lists payment methods and adds a card (section 3). */
    String psrUrl(Req r, Account a) {
        return r.base() + "/psr/?scID=" + newToken(a, psrSessions);
    }

    String nextId(String prefix) {
        return prefix + (++seq);
    }

    /** A zone by its code or by one of its assets' codes, the given partner's first. */
    Zone zone(String code, String partnerID) {
        Zone found = null;
        for (Zone z : zones) {
            boolean match = z.code.equalsIgnoreCase(code);
            for (Asset a : z.assets) {
                match |= a.code.equalsIgnoreCase(code);
            }
            if (match && (found == null || z.partnerID.equals(partnerID))) {
                found = z;
            }
        }
        if (found == null) {
            throw new Fault("err_zone_unknown", "Zone " + code + " is not known.");
        }
        return found;
    }

    Session session(Account a, String id) {
        Session s = sessions.get(id);
        if (s == null || s.account != a) {
            throw new Fault("err_park_none", "There is no parking session " + id + ".");
        }
        return s;
    }

    /** Sessions whose booked time has run out end at their anticipated stop time. */
    void expireSessions(Account a) {
        for (Session s : sessions.values()) {
            if (s.account == a && "pending".equals(s.status) && now() >= s.pendingUntil) {
                s.status = "active";
                s.version++;
                s.lastChange = now();
                s.info = "Parking in zone " + s.zone.code + " runs until " + timeText(s.anticipatedStop) + ".";
            }
            if (s.account == a && "active".equals(s.status) && s.anticipatedStop > 0 && now() >= s.anticipatedStop) {
                finish(s, s.anticipatedStop, 2);
            }
        }
    }

    /** Ends a session: the final price is debited from the balance. */
    void finish(Session s, long stopTime, int reason) {
        s.stop = stopTime;
        s.status = "inactive";
        s.stopReason = reason;
        s.cost = price(s.zone, s.start, stopTime, true);
        s.charged = Math.max(0, s.cost + s.fees - s.validated);
        ensureFunds(s.account, s.charged);
        s.account.balance -= s.charged;
        s.version++;
        s.lastChange = now();
        s.info = "Parking stopped. Charged " + fmt(s.charged) + ".";
    }

    /**
     * True when the balance covers the amount; an active source with automatic top-up is charged
     * for the missing part (at least its top-up amount) first.
     */
    boolean ensureFunds(Account a, long cents) {
        if (a.balance >= cents) {
            return true;
        }
        for (Source src : a.sources) {
            if (src.auto && "active".equals(src.status) && !expired(src)) {
                Payment p = payment(a, Math.max(src.autoCents, cents - a.balance), "topup", src.brand + " **** " + src.last4);
                p.source = src;
                capture(p);
                return true;
            }
        }
        return false;
    }

    Payment payment(Account a, long cents, String type, String method) {
        Payment p = new Payment();
        p.id = nextId("PAY");
        p.orderID = nextId("ORD");
        p.account = a;
        p.cents = cents;
        p.type = type;
        p.method = method;
        p.status = "initiated";
        p.time = now();
        payments.put(p.id, p);
        return p;
    }

    /** Books a payment: the amount goes to the balance and shows in the history. */
    void capture(Payment p) {
        p.status = "captured";
        p.account.balance += p.cents;
        p.account.ledger.add(p);
        p.info = fmt(p.cents) + " was added to your balance.";
    }

    /** Records a purchase paid from the balance. */
    void debit(Account a, long cents, String what) {
        Payment p = payment(a, -cents, "purchase", what);
        p.status = "captured";
        p.info = what;
        a.balance -= cents;
        a.ledger.add(p);
    }

    boolean expired(Source s) {
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochSecond(now()), tz);
        return s.expYear < t.getYear() || s.expYear == t.getYear() && s.expMonth < t.getMonthValue();
    }

    // ------------------------------------------------------------------------- tariff

    /**
     * The zone's price for the minutes from start to stop: each minute costs the hourly rate of
     * the window it starts in (no window: free). Started minutes count when roundUp is set, and
     * at least one minute is charged.
     */
    long price(Zone z, long start, long stop, boolean roundUp) {
        long minutes = roundUp ? (stop - start + 59) / 60 : (stop - start) / 60;
        if (roundUp && minutes < 1) {
            minutes = 1;
        }
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochSecond(start), tz);
        double cents = 0;
        for (long m = 0; m < minutes; m++, t = t.plusMinutes(1)) {
            int minuteOfDay = t.getHour() * 60 + t.getMinute();
            for (Rate r : z.rates) {
                if (minuteOfDay >= r.from && minuteOfDay < r.to) {
                    cents += r.centsPerHour / 60.0;
                    break;
                }
            }
        }
        return Math.round(cents);
    }

    // ------------------------------------------------------------------------- formats

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** "2.40" gives 240 cents; empty gives 0. */
    static long money(String s) {
        if (s == null || s.trim().isEmpty()) {
            return 0;
        }
        return Math.round(Double.parseDouble(s.trim()) * 100);
    }

    static String amount(long cents) {
        return String.format(Locale.US, "%.2f", cents / 100.0);
    }

    static String fmt(long cents) {
        return (cents < 0 ? "-$" : "$") + amount(Math.abs(cents));
    }

    String timeText(long seconds) {
        return seconds <= 0 ? null : DateTimeFormatter.ofPattern("MM/dd/yyyy h:mm a", Locale.US)
                .format(LocalDateTime.ofInstant(Instant.ofEpochSecond(seconds), tz));
    }

    static int minuteOfDay(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    static String rateText(Rate r) {
        return r.centsPerHour == 0 ? "free" : fmt(r.centsPerHour) + "/h";
    }

    /** Distance in metres between two points given as longitude and latitude. */
    static double distance(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
