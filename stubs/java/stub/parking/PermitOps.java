/*
 * Stand-in of the parking service: permits (protocol.md 5.6): search, verify, purchase, list,
 * check, reassign to another car and the waiting list.
 */
package stub.parking;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stub.parking.ParkingServiceStub.Fault;
import stub.parking.ParkingServiceStub.Req;
import stub.parking.ParkingServiceStub.Xml;
import stub.parking.StubState.Account;
import stub.parking.StubState.Permit;
import stub.parking.StubState.PermitRate;
import stub.parking.StubState.PermitType;

class PermitOps {
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd", "MM/dd/yyyy", "M/d/yyyy", "dd.MM.yyyy", "MMM d, yyyy"};

    private final StubState st;

    PermitOps(StubState st) {
        this.st = st;
    }

    /** data = a location ref: the permit types sold there. */
    String search(Req r) {
        st.auth(r);
        String ref = r.need("data");
        Xml x = new Xml();
        for (PermitType t : st.permitTypes) {
            if (t.city != null && t.city.ref.equalsIgnoreCase(ref)) {
                x.el("permit", t.name, "permitCode", t.code, "targetType", t.target, "groupName", t.group);
            }
        }
        return x.el("locationTimezoneID", st.tz.getId()).end();
    }

    /** data = a permit code: its rates and the attachments it needs. */
    String verify(Req r) {
        st.auth(r);
        PermitType t = type(r.need("data"));
        Xml x = new Xml().el("permitCode", t.code).el("permitType", t.type).open("currentRatesList");
        for (PermitRate rate : t.rates) {
            x.el("rate", rate.name, "rateID", rate.id, "totalChargeText", StubState.fmt(rate.cents),
                    "issuingPeriodMon", String.valueOf(rate.months), "issuingPeriodSec", String.valueOf(rate.seconds),
                    "issuingOrigin", rate.origin);
        }
        x.close("currentRatesList").open("attributes");
        for (String[] att : t.attachments) {
            x.el("attribute", att[1], "name", att[0], "mode", "required");
        }
        return x.close("attributes").end();
    }

    /** data "permitCode,rateID,targetType,PLATE,date@timezone" with attachment[] file ids. */
    String purchase(Req r) {
        Account a = st.auth(r);
        String[] f = r.need("data").split(",", 5);
        if (f.length < 4) {
            throw new Fault("err_missing_field", "Missing field: license plate");
        }
        PermitRate rate = rate(type(f[0]), f[1]);
        PermitType t = rate.type;
        String plate = f[3].trim().toUpperCase();
        if (!a.cars.containsKey(plate)) {
            throw new Fault("err_illegal_subject", "The car " + plate + " is not on this account.");
        }
        List<String> attachments = new ArrayList<>();
        for (String id : r.all("attachment[]")) {
            if (a.uploads.containsKey(id)) {
                attachments.add(id);
            }
        }
        if (attachments.size() < t.attachments.size()) {
            throw new Fault("err_missing_field", "Missing attachment: " + t.attachments.get(attachments.size())[1]);
        }
        if (t.limit > 0 && t.sold >= t.limit) {
            throw new Fault("err_purchase_permit_limit_reached", "All " + t.name + " permits are sold. You can join the waiting list.");
        }
        if (!st.ensureFunds(a, rate.cents)) {
            throw new Fault("err_funds_insufficient", "Your balance of " + StubState.fmt(a.balance)
                    + " is too small for this permit (" + StubState.fmt(rate.cents) + ").");
        }
        st.debit(a, rate.cents, t.name + " " + rate.name);
        t.sold++;
        Permit p = new Permit();
        p.recordID = st.nextId("R");
        p.permitID = "P" + p.recordID.substring(1);
        p.visualID = t.code + "-" + p.recordID.substring(1);
        p.account = a;
        p.rate = rate;
        p.subject = plate;
        p.cents = rate.cents;
        p.attachments = attachments;
        p.activate = Math.max(StubState.now(), startOf(f.length > 4 ? f[4] : ""));
        p.invalidate = ZonedDateTime.ofInstant(Instant.ofEpochSecond(p.activate), st.tz)
                .plusMonths(rate.months).plusSeconds(rate.seconds).toEpochSecond();
        p.status = "issued";
        p.version = 1;
        st.permits.put(p.recordID, p);
        return permit(p);
    }

    String list(Req r) {
        Account a = st.auth(r);
        Xml x = new Xml();
        for (Permit p : st.permits.values()) {
            if (p.account == a) {
                x.el("permit", p.permitID, "recordID", p.recordID, "recordVersion", String.valueOf(p.version),
                        "activateTime", String.valueOf(p.activate), "invalidateTime", String.valueOf(p.invalidate),
                        "subjectType", "C", "subject", p.subject);
            }
        }
        return x.end();
    }

    /** data = a record id or permit id. */
    String check(Req r) {
        Account a = st.auth(r);
        return permit(find(a, r.need("data")));
    }

    /** data "permitID,C,PLATE": moves the permit to another car of the account. */
    String reassign(Req r) {
        Account a = st.auth(r);
        String[] f = r.need("data").split(",");
        if (f.length < 3) {
            throw new Fault("err_missing_field", "Missing field: license plate");
        }
        Permit p = find(a, f[0]);
        String plate = f[2].trim().toUpperCase();
        if (!a.cars.containsKey(plate)) {
            throw new Fault("err_illegal_subject", "The car " + plate + " is not on this account.");
        }
        if (!"issued".equals(status(p))) {
            throw new Fault("err_invalid_data", "Permit " + p.visualID + " is " + status(p) + ".");
        }
        p.subject = plate;
        p.version++;
        return permit(p);
    }

    /** data "rateID,date@timezone,M,e-mail": joins the waiting list of a sold-out permit. */
    String queueRegister(Req r) {
        Account a = st.auth(r);
        String[] f = r.need("data").split(",", 4);
        String email = f.length > 3 ? f[3].trim() : "";
        if (email.indexOf('@') <= 0) {
            throw new Fault("err_invalid_data", "The e-mail address " + email + " is not valid.");
        }
        PermitRate rate = null;
        for (PermitType t : st.permitTypes) {
            for (PermitRate pr : t.rates) {
                if (pr.id.equals(f[0])) {
                    rate = pr;
                }
            }
        }
        if (rate == null) {
            throw new Fault("err_permit_unknown", "Permit rate " + f[0] + " is not known.");
        }
        a.waitingList.add(rate.id + " " + email);
        int position = 0;
        for (Account other : st.accounts.values()) {
            for (String entry : other.waitingList) {
                position += entry.startsWith(rate.id + " ") ? 1 : 0;
            }
        }
        return new Xml().el("info", "You are number " + position + " on the waiting list for " + rate.type.name
                + ". We will write to " + email + ".").end();
    }

    // -----------------------------------------------------------------------------------

    /** The info says what the permit is and when it is valid ("... from <start> to <stop>."), which the app shows. */
    private String permit(Permit p) {
        String info = p.rate.type.name + " (" + p.rate.name + ") for " + p.subject + " from " + st.timeText(p.activate)
                + " to " + st.timeText(p.invalidate) + ".";
        return new Xml().el("permitID", p.permitID).el("status", status(p)).el("recordVersion", p.version)
                .el("subject", p.subject).el("subjectType", "C").el("totalChargeText", StubState.fmt(p.cents))
                .el("visualID", p.visualID).el("isTargetFixed", "0")
                .el("info", info).end();
    }

    /** "issued" while valid (the app's word for a permit in force). */
    private static String status(Permit p) {
        return "issued".equals(p.status) && StubState.now() >= p.invalidate ? "expired" : p.status;
    }

    private Permit find(Account a, String id) {
        for (Permit p : st.permits.values()) {
            if (p.account == a && (p.recordID.equals(id) || p.permitID.equals(id))) {
                return p;
            }
        }
        throw new Fault("err_permit_unknown", "Permit " + id + " is not known.");
    }

    private PermitType type(String code) {
        for (PermitType t : st.permitTypes) {
            if (t.code.equalsIgnoreCase(code)) {
                return t;
            }
        }
        throw new Fault("err_permit_unknown", "Permit " + code + " is not known.");
    }

    private static PermitRate rate(PermitType t, String id) {
        for (PermitRate rate : t.rates) {
            if (rate.id.equals(id)) {
                return rate;
            }
        }
        throw new Fault("err_permit_unknown", "Rate " + id + " of permit " + t.code + " is not known.");
    }

    /** "date@timezone": that time (ISO date and time) or the start of that day (a usual date format); else 0. */
    private long startOf(String value) {
        int at = value.indexOf('@');
        String date = (at < 0 ? value : value.substring(0, at)).trim();
        ZoneId zone = st.tz;
        try {
            zone = at < 0 ? st.tz : ZoneId.of(value.substring(at + 1).trim());
        } catch (RuntimeException e) {
            // the service's own time zone
        }
        try {
            // the app's form: an ISO date and time, e.g. 2026-12-20T00:00:00
            return LocalDateTime.parse(date).atZone(zone).toEpochSecond();
        } catch (RuntimeException e) {
            // a date alone
        }
        for (String format : DATE_FORMATS) {
            try {
                return LocalDate.parse(date, DateTimeFormatter.ofPattern(format, Locale.US)).atStartOfDay(zone).toEpochSecond();
            } catch (RuntimeException e) {
                // next format
            }
        }
        return 0;
    }
}
