/*
 * Stand-in of the parking service: zones, locations, assets (protocol.md 5.2) and parking
 * sessions (5.3), priced from the zone's tariff.
 */
package stub.parking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import stub.parking.ParkingServiceStub.Fault;
import stub.parking.ParkingServiceStub.Req;
import stub.parking.ParkingServiceStub.Xml;
import stub.parking.StubState.Account;
import stub.parking.StubState.Asset;
import stub.parking.StubState.City;
import stub.parking.StubState.Rate;
import stub.parking.StubState.Session;
import stub.parking.StubState.Zone;

class ParkingOps {
    private final StubState st;

    ParkingOps(StubState st) {
        this.st = st;
    }

    // ------------------------------------------------------------------- locations and assets

    /**
     * data "lon,lat,,radius" or "lat,lon,L,accuracy" or "lon,lat,L,accuracy": the cities and the
     * zones (type S) around the point. The order of the two numbers is taken either way.
     */
    String locationDetermine(Req r) {
        st.auth(r);
        String[] f = r.need("data").split(",");
        double a = number(f, 0), b = number(f, 1);
        double radius = f.length > 3 && !f[3].isEmpty() ? number(f, 3) : 0;
        Xml x = new Xml();
        for (City c : st.cities) {
            if (near(a, b, c.lon, c.lat) <= c.radius + radius) {
                x.el("location", c.name, "ref", c.ref, "area", c.area, "type", "C");
            }
        }
        List<Zone> found = new ArrayList<>();
        for (Zone z : st.zones) {
            if (near(a, b, z.lon, z.lat) <= z.radius + radius) {
                found.add(z);
            }
        }
        found.sort(Comparator.comparingDouble(z -> near(a, b, z.lon, z.lat)));
        for (Zone z : found) {
            x.el("location", z.name, "ref", z.code, "area", z.area, "type", "S");
        }
        return x.end();
    }

    String locationVerify(Req r) {
        st.auth(r);
        String ref = r.need("data");
        for (City c : st.cities) {
            if (c.ref.equalsIgnoreCase(ref)) {
                return new Xml().el("locationName", c.name).el("parentName", c.parent).end();
            }
        }
        throw new Fault("err_location_unknown", "Location " + ref + " is not known.");
    }

    /** data "number,location ref,limit": zones and assets with that number, within the location if given. */
    String assetSearch(Req r) {
        st.auth(r);
        String[] f = r.need("data").split(",", -1);
        String ref = f.length > 1 ? f[1] : "";
        int limit = f.length > 2 && !f[2].isEmpty() ? (int) number(f, 2) : 50;
        Xml x = new Xml();
        int n = 0;
        for (Zone z : st.zones) {
            if (!ref.isEmpty() && (z.city == null || !z.city.ref.equalsIgnoreCase(ref))) {
                continue;
            }
            if (z.code.equalsIgnoreCase(f[0]) && n++ < limit) {
                x.empty("asset", "partnerID", z.partnerID, "partnerName", z.partnerName, "assetMatch", z.name, "zoneMatch", z.name);
            }
            for (Asset a : z.assets) {
                if (a.code.equalsIgnoreCase(f[0]) && n++ < limit) {
                    x.empty("asset", "partnerID", z.partnerID, "partnerName", z.partnerName, "assetType", "A",
                            "assetMatch", a.name, "zoneMatch", z.name);
                }
            }
        }
        return x.end();
    }

    /** data "lon,lat,1km,3,search": the nearest assets (zones without assets count as one). */
    String assetDetermine(Req r) {
        st.auth(r);
        String[] f = r.need("data").split(",");
        double lon = number(f, 0), lat = number(f, 1);
        double radius = 1000;
        if (f.length > 2 && f[2].endsWith("km")) {
            radius = 1000 * Double.parseDouble(f[2].substring(0, f[2].length() - 2));
        } else if (f.length > 2 && f[2].endsWith("m")) {
            radius = Double.parseDouble(f[2].substring(0, f[2].length() - 1));
        }
        int max = f.length > 3 ? (int) number(f, 3) : 3;
        List<Asset> found = new ArrayList<>();
        for (Asset a : assets()) {
            if (StubState.distance(lon, lat, a.lon, a.lat) <= radius) {
                found.add(a);
            }
        }
        found.sort(Comparator.comparingDouble(a -> StubState.distance(lon, lat, a.lon, a.lat)));
        Xml x = new Xml();
        for (Asset a : found.subList(0, Math.min(max, found.size()))) {
            x.el("asset", a.name, "code", a.code, "distance", Math.round(StubState.distance(lon, lat, a.lon, a.lat)) + "m",
                    "assetType", a.zone.assets.contains(a) ? "A" : null, "partnerID", a.zone.partnerID);
        }
        return x.end();
    }

    /** data "area:charging,parking": the assets of the zones in that area, of those kinds. */
    String assetList(Req r) {
        st.auth(r);
        String data = r.need("data");
        int i = data.indexOf(':');
        String area = i < 0 ? data : data.substring(0, i);
        String kinds = i < 0 ? "charging,parking" : data.substring(i + 1);
        Xml x = new Xml();
        for (Asset a : assets()) {
            if (a.zone.area.startsWith(area) && kinds.contains(a.kind)) {
                asset(x, a);
            }
        }
        return x.end();
    }

    private static void asset(Xml x, Asset a) {
        x.open("asset", "code", a.code, "partnerID", a.zone.partnerID, "status", "default", "ref", a.zone.code)
                .el("name", a.name).empty("coordinates", "centre", a.lon + "," + a.lat)
                .el("property", a.kind, "name", "kind").el("property", a.zone.name, "name", "zoneName").close("asset");
    }

    /** data "lon,lat,S,radius,charging": the country and the charging station (a zone with chargers) there. */
    String countryAndStationDetermine(Req r) {
        st.auth(r);
        String[] f = r.need("data").split(",");
        double a = number(f, 0), b = number(f, 1);
        double radius = f.length > 3 && !f[3].isEmpty() ? number(f, 3) : 0;
        for (Zone z : st.zones) {
            if (!z.assets.isEmpty() && near(a, b, z.lon, z.lat) <= z.radius + radius) {
                Xml x = new Xml().el("countryCode", z.city.country).open("station")
                        .el("locationName", z.name).el("locationParentName", z.city.name);
                for (Asset asset : z.assets) {
                    asset(x, asset);
                }
                return x.close("station").end();
            }
        }
        return new Xml().end();
    }

    /** asset_verify: the zone's tariff inside a parking element, as ZoneDetails reads it. */
    String assetVerify(Req r) {
        Account acc = st.auth(r);
        String code = r.need("data");
        Zone z = st.zone(code, r.get("partnerID"));
        Asset asset = asset(z, code);
        Xml x = new Xml().open("parking");
        tariff(x, z);
        x.el("usableFunds", StubState.amount(acc.balance)).el("usableFundsText", StubState.fmt(acc.balance)).close("parking");
        x.open("propertiesList").el("property", z.name, "name", "name").close("propertiesList");
        x.empty("coordinates", "centre", (asset != null ? asset.lon : z.lon) + "," + (asset != null ? asset.lat : z.lat));
        return location(x, z, asset).el("partnerID", z.partnerID).el("partnerName", z.partnerName).end();
    }

    /** parking_verify: durations, rates and the label for parking_start, as ParkingZoneParser reads them. */
    String parkingVerify(Req r) {
        st.auth(r);
        String code = r.need("data");
        Zone z = st.zone(code, r.get("partnerID"));
        Asset asset = asset(z, code);
        Xml x = new Xml().el("partnerID", z.partnerID).el("partnerName", z.partnerName);
        tariff(x, z);
        x.open("propertiesList").el("property", z.name, "name", "name").close("propertiesList");
        x.open("locationInfo");
        location(x, z, asset);
        return x.close("locationInfo").end();
    }

    private void tariff(Xml x, Zone z) {
        x.el("zoneType", z.type).el("zoneID", z.code).el("accessControlMode", z.access.isEmpty() ? null : z.access)
                .el("isPlaceStrict", "0").el("isRestricted", "0")
                .el("isFreeDisabled", "0").el("isFixed", z.fixed ? "1" : "0");
        if (z.startFee > 0) {
            x.el("feeStartText", StubState.fmt(z.startFee));
        }
        if (z.extendFee > 0) {
            x.el("feeExtendText", StubState.fmt(z.extendFee));
        }
        x.open("durationsList");
        for (int d : z.durations) {
            x.el("duration", d);
        }
        x.close("durationsList");
        for (Rate rate : z.rates) {
            x.empty("rate", "startHour", String.valueOf(rate.from / 60), "startMinute", String.valueOf(rate.from % 60),
                    "stopHour", String.valueOf(rate.to / 60), "stopMinute", String.valueOf(rate.to % 60),
                    "costText", StubState.rateText(rate));
        }
    }

    private static Xml location(Xml x, Zone z, Asset asset) {
        x.el("locationName", asset != null ? asset.name : z.name).el("locationParentName", z.city != null ? z.city.name : null);
        if (asset != null) {
            x.el("assetType", "A").el("assetUniqueID", asset.code).el("assetID", asset.code);
        }
        return x;
    }

    // ------------------------------------------------------------------------ sessions

    /**
     * A new session: data "label[,subject],minutes[,access code]"; or data = the id of a session
     * waiting for consent, which starts it.
     */
    String start(Req r) {
        Account a = st.auth(r);
        String data = r.need("data");
        if (data.indexOf(',') < 0) {
            Session s = st.session(a, data);
            if ("waiting".equals(s.status)) {
                s.status = "active";
                s.version++;
                s.lastChange = StubState.now();
                s.info = "Parking started in zone " + s.zone.code + ".";
            } else if (!"active".equals(s.status)) {
                throw new Fault("err_park_none", "Parking session " + s.id + " is not running.");
            }
            return session(s);
        }
        String[] f = data.split(",", -1);
        Zone z = st.zone(f[0], r.get("partnerID"));
        String subject = f.length > 2 ? f[1].trim().toUpperCase() : "";
        String minutes = f.length > 2 ? f[2] : f[1];
        if (subject.isEmpty() && a.defaultCarNo != null) {
            subject = a.defaultCarNo;
        }
        if (subject.isEmpty()) {
            throw new Fault("err_missing_field", "Missing field: license plate");
        }
        Session s = new Session();
        s.id = st.nextId("");
        s.account = a;
        s.zone = z;
        s.subject = subject;
        s.subjectType = "O".equals(z.type) ? "C" : "S";
        Asset asset = asset(z, f[0]);
        s.assetCode = asset != null ? asset.code : null;
        s.start = StubState.now();
        s.lastChange = s.start;
        if (!minutes.trim().isEmpty()) {
            s.anticipatedStop = s.start + 60L * minutes(minutes);
        }
        s.fees = z.startFee;
        s.version = 1;
        if (!st.ensureFunds(a, estimate(s, true))) {
            Fault fault = new Fault("err_funds_insufficient", "Your balance of " + StubState.fmt(a.balance)
                    + " is too small for this parking (" + StubState.fmt(estimate(s, true)) + ").");
            if (r.get("psrAPIOps") != null && r.get("psrAPIOps").contains("payment_start")) {
                fault.with("pendingServiceInterface", "API").with("pendingServiceOperation", "payment_start")
                        .with("pendingServiceURL", st.psrUrl(r, a));
            }
            throw fault;
        }
        if ("D".equals(z.access)) {
            // an access D zone's booked stay is paid at once: the answer is the finished session with the door's code
            st.sessions.put(s.id, s);
            st.finish(s, Math.max(s.start, s.anticipatedStop), 1);
            s.info = "Paid " + StubState.fmt(s.charged) + ". The door code is " + z.accessCode + ".";
            return session(s);
        }
        boolean consent = z.askConfirm && r.get("psrAPIOps") != null && r.get("psrAPIOps").contains("ask_pay_confirm");
        // a validated (V) zone's session is priced at once and waits for payment (parking_stop)
        s.status = "V".equals(z.access) || consent ? "waiting" : "active";
        s.info = "V".equals(z.access) ? "Please pay " + StubState.fmt(estimate(s, true)) + " for ticket " + subject + "."
                : consent ? "Please confirm parking in zone " + z.code + " for " + StubState.fmt(estimate(s, true)) + "."
                : "Parking started in zone " + z.code + ".";
        st.sessions.put(s.id, s);
        return session(s);
    }

    /** data "minutes,sessionID" or ",sessionID": adds minutes to the booked time. */
    String extend(Req r) {
        Account a = st.auth(r);
        String[] f = r.need("data").split(",", -1);
        Session s = running(a, f.length > 1 ? f[1] : f[0]);
        if (s.anticipatedStop == 0 || s.zone.fixed) {
            throw new Fault("err_invalid_data", "Parking session " + s.id + " has no end time to extend.");
        }
        int add = f.length > 1 && !f[0].trim().isEmpty() ? minutes(f[0]) : (s.zone.durations.length > 0 ? s.zone.durations[0] : 60);
        long oldStop = s.anticipatedStop;
        long oldFees = s.fees;
        s.anticipatedStop += 60L * add;
        s.fees += s.zone.extendFee;
        if (!st.ensureFunds(a, estimate(s, true))) {
            s.anticipatedStop = oldStop;
            s.fees = oldFees;
            throw new Fault("err_funds_insufficient", "Your balance of " + StubState.fmt(a.balance) + " is too small to extend.");
        }
        s.version++;
        s.lastChange = StubState.now();
        s.info = "Parking extended by " + add + " minutes.";
        if (s.zone.pendingSeconds > 0) {
            s.status = "pending";
            s.pendingUntil = s.lastChange + s.zone.pendingSeconds;
            s.info = "The operator of zone " + s.zone.code + " has not confirmed the extension yet.";
        }
        return session(s);
    }

    /** data "sessionID" or ",sessionID,payload": ends the session and debits its price. */
    String stop(Req r) {
        Account a = st.auth(r);
        String data = r.need("data");
        String[] f = data.split(",", -1);
        Session s = st.session(a, data.startsWith(",") ? f[1] : f[0]);
        if ("waiting".equals(s.status) && "V".equals(s.zone.access)) {
            // paying a validated (valet) session: its booked time is charged
            st.finish(s, s.anticipatedStop, 1);
            return session(s);
        }
        s = running(a, s.id);
        long now = StubState.now();
        st.finish(s, s.anticipatedStop > 0 ? Math.min(now, s.anticipatedStop) : now, 1);
        return session(s);
    }

    /** Drops a session that waits for consent, or all of them when no id is given; nothing is charged. */
    String cancel(Req r) {
        Account a = st.auth(r);
        Session last = null;
        for (Session s : st.sessions.values()) {
            if (s.account == a && "waiting".equals(s.status) && (r.data().isEmpty() || s.id.equals(r.data()))) {
                s.status = "inactive";
                s.stopReason = 3;
                s.fees = 0;
                s.stop = StubState.now();
                s.version++;
                s.lastChange = s.stop;
                s.info = "Parking was cancelled.";
                last = s;
            }
        }
        if (last == null && !r.data().isEmpty()) {
            Session s = st.session(a, r.data());
            throw new Fault("err_invalid_data", "Parking session " + s.id + " is " + s.status + " and can't be cancelled.");
        }
        return last != null ? session(last) : new Xml().end();
    }

    String check(Req r) {
        Account a = st.auth(r);
        st.expireSessions(a);
        return session(st.session(a, r.need("data")));
    }

    /** The running and waiting sessions of the account (an unpaid valet ticket is no parking yet). */
    String list(Req r) {
        Account a = st.auth(r);
        st.expireSessions(a);
        Xml x = new Xml();
        for (Session s : st.sessions.values()) {
            if (s.account == a && ("active".equals(s.status) || "waiting".equals(s.status) && !"V".equals(s.zone.access))) {
                x.empty("session", "sessionID", s.id, "recordVersion", String.valueOf(s.version), "startTime", String.valueOf(s.start),
                        "stopTime", String.valueOf(s.stop), "anticipatedStopTime", String.valueOf(s.anticipatedStop),
                        "subjectType", s.subjectType, "subject", s.subject, "overdue", "0", "owner", a.phone);
            }
        }
        return x.end();
    }

    /** data "2,on,2,key": a reminder warning turned on (1) or off (0). */
    String setComm(Req r) {
        Account a = st.auth(r);
        String[] f = r.need("data").split(",");
        if (f.length < 4) {
            throw new Fault("err_invalid_data", "Reminder setting " + r.data() + " is not valid.");
        }
        a.reminders.put(f[3], f[1]);
        return new Xml().end();
    }

    // -----------------------------------------------------------------------------------

    private String session(Session s) {
        Xml x = new Xml();
        sessionFields(x, s);
        return x.end();
    }

    /** The fields that ParkingSession reads, with the price so far (running) or the final one. */
    void sessionFields(Xml x, Session s) {
        boolean active = "active".equals(s.status);
        boolean open = active || "waiting".equals(s.status) || "pending".equals(s.status);
        long parkingCost = open ? estimate(s, false) - s.fees : s.cost;
        long total = open ? Math.max(0, parkingCost + s.fees - s.validated) : s.charged;
        x.el("sessionID", s.id).el("status", s.status).el("isParking", active ? "1" : "0")
                .el("canStop", active ? "1" : "0")
                .el("canExtend", active && s.anticipatedStop > 0 && !s.zone.fixed ? "1" : "0")
                .el("ownerPartnerID", s.zone.partnerID).el("zoneID", s.zone.code).el("zoneType", s.zone.type)
                .el("textCode", "session_" + s.zone.type)
                .el("recordVersion", s.version).el("subject", s.subject).el("subjectType", s.subjectType)
                .el("startTime", s.start).el("startTimeText", st.timeText(s.start))
                .el("anticipatedStopTime", s.anticipatedStop > 0 ? s.anticipatedStop : null)
                .el("anticipatedStopTimeText", st.timeText(s.anticipatedStop))
                .el("stopTime", s.stop > 0 ? s.stop : null).el("stopTimeText", st.timeText(s.stop))
                .el("lastChangeTime", s.lastChange).el("stopReason", s.stopReason > 0 ? s.stopReason : null)
                .el("assetUniqueID", s.assetCode).el("assetType", s.assetCode != null ? "A" : null)
                .el("costText", StubState.fmt(parkingCost)).el("fees", StubState.amount(s.fees)).el("feesText", StubState.fmt(s.fees))
                .el("totalCharge", StubState.amount(total)).el("totalChargeText", StubState.fmt(total))
                .el("payableAmountText", StubState.fmt(total));
        if (s.validated > 0) {
            x.el("validatedAmount", StubState.amount(s.validated)).el("validatedAmountText", StubState.fmt(s.validated));
        }
        if ("D".equals(s.zone.access)) {
            x.el("accessCode", s.zone.accessCode);
        }
        x.el("info", s.info);
        AccountOps.funds(x, s.account);
    }

    /**
     * Price of the booked time plus fees. Without a booked end it is the time so far, or, for
     * the funds check, at least one hour.
     */
    private long estimate(Session s, boolean forFunds) {
        long end = s.anticipatedStop > 0 ? s.anticipatedStop : forFunds ? Math.max(StubState.now(), s.start + 3600) : StubState.now();
        return st.price(s.zone, s.start, end, true) + s.fees;
    }

    private Session running(Account a, String id) {
        Session s = st.session(a, id);
        if (!"active".equals(s.status)) {
            throw new Fault("err_park_none", "Parking session " + id + " is not running.");
        }
        return s;
    }

    private static int minutes(String v) {
        try {
            int m = Integer.parseInt(v.trim());
            if (m > 0) {
                return m;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new Fault("err_invalid_data", "The duration " + v + " is not valid.");
    }

    private static Asset asset(Zone z, String code) {
        for (Asset a : z.assets) {
            if (a.code.equalsIgnoreCase(code)) {
                return a;
            }
        }
        return null;
    }

    /** Every asset; a zone without assets counts as one parking asset with the zone's code. */
    private List<Asset> assets() {
        List<Asset> all = new ArrayList<>();
        for (Zone z : st.zones) {
            all.addAll(z.assets);
            if (z.assets.isEmpty()) {
                Asset a = new Asset();
                a.code = z.code;
                a.name = z.name;
                a.kind = "parking";
                a.lon = z.lon;
                a.lat = z.lat;
                a.zone = z;
                all.add(a);
            }
        }
        return all;
    }

    /** The distance to a point, whichever order the two numbers came in. */
    private static double near(double a, double b, double lon, double lat) {
        return Math.min(StubState.distance(a, b, lon, lat), StubState.distance(b, a, lon, lat));
    }

    private static double number(String[] f, int i) {
        try {
            return Double.parseDouble(f[i].trim());
        } catch (RuntimeException e) {
            throw new Fault("err_invalid_data", "Field " + (i + 1) + " of the data is not a number.");
        }
    }
}
