/*
 * Stand-in of the parking service: files (protocol.md 5.7: file_list, file_get, uploads) and the
 * account web pages that account_web_access points to, with the history and package JSON built
 * from the sessions and payments the stand-in recorded.
 */
package stub.parking;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stub.parking.ParkingServiceStub.Fault;
import stub.parking.ParkingServiceStub.Reply;
import stub.parking.ParkingServiceStub.Req;
import stub.parking.ParkingServiceStub.Xml;
import stub.parking.StubState.Account;
import stub.parking.StubState.Payment;
import stub.parking.StubState.Session;

class FileOps {
    private final StubState st;

    FileOps(StubState st) {
        this.st = st;
    }

    /** Multipart image upload (account_file_put): the file is kept and its id returned. */
    String filePut(Req r) {
        Account a = st.auth(r);
        if (r.files.isEmpty()) {
            throw new Fault("err_missing_field", "Missing field: file");
        }
        String id = st.nextId("F");
        a.uploads.put(id, r.files.values().iterator().next());
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("fileID", id);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", 1);
        out.put("response", response);
        return Json.write(out);
    }

    /** The files the stand-in holds (stubs/data/files, or its partnerID sub-folder). */
    String fileList(Req r) {
        String partner = r.get("partnerID");
        boolean sub = partner != null && !partner.isEmpty();
        File[] list = (sub ? new File(st.fileDir, partner) : st.fileDir).listFiles(File::isFile);
        Xml x = new Xml();
        if (list != null) {
            Arrays.sort(list);
            for (File f : list) {
                x.open("file").el("id", sub ? partner + "/" + f.getName() : f.getName()).el("name", f.getName())
                        .el("time", f.lastModified() / 1000).close("file");
            }
        }
        return x.end();
    }

    /** The raw bytes of a file by its id; a text file's links to this machine's default address name the stand-in's. */
    Reply fileGet(Req r) throws IOException {
        String id = r.need("data");
        File f = new File(st.fileDir, id).getCanonicalFile();
        if (!f.getPath().startsWith(st.fileDir.getCanonicalPath() + File.separator) || !f.isFile()) {
            return new Reply(404, "text/plain", ("no file " + id).getBytes(StandardCharsets.UTF_8));
        }
        String n = f.getName();
        String type = n.endsWith(".json") ? "application/json" : n.endsWith(".html") ? "text/html; charset=utf-8"
                : n.endsWith(".txt") ? "text/plain; charset=utf-8" : n.endsWith(".png") ? "image/png" : "application/octet-stream";
        byte[] bytes = Files.readAllBytes(f.toPath());
        // the app's settings and text files name this service at the app's default address: the stand-in answers with its own
        if (type.startsWith("text/") || type.equals("application/json")) {
            bytes = new String(bytes, StandardCharsets.UTF_8).replace("http://127.0.0.1:8080", r.base()).getBytes(StandardCharsets.UTF_8);
        }
        return new Reply(200, type, bytes);
    }

    /** data = home|history|packages|page: a URL with a query part, since the app appends "&...". */
    String webAccess(Req r) {
        Account a = st.auth(r);
        String page = r.data().isEmpty() ? "home" : r.data();
        return new Xml().el("pendingServiceURL", r.base() + "/web/?sid=" + st.newToken(a, st.webSessions)
                + "&page=" + URLEncoder.encode(page, StandardCharsets.UTF_8)).el("pendingServiceInterface", "WEB").end();
    }

    // ------------------------------------------------------------------------ web pages

    /**
     * GET history (report=parking|invoices|support|summary, dateType or start/stop) and packages
     * as JSON, other pages as plain HTML; a POST with module=Support records a support request.
     */
    Reply web(Req r) {
        if ("planner".equals(r.get("page"))) {
            StringBuilder zones = new StringBuilder();
            for (StubState.Zone z : st.zones) {
                zones.append("<li>").append(z.code).append(' ').append(Xml.esc(z.name, false)).append("</li>");
            }
            return Reply.html("<html><head><title>Route planner</title></head><body><h1>Route planner</h1><p>Routes to the"
                    + " parking zones of " + Xml.esc(String.valueOf(r.get("city")), false) + ":</p><ul>" + zones + "</ul></body></html>");
        }
        Account a = st.webSessions.get(r.get("sid"));
        if (a == null) {
            return new Reply(403, "text/plain", "The page has expired.".getBytes(StandardCharsets.UTF_8));
        }
        st.expireSessions(a);
        String page = r.get("page");
        if ("POST".equals(r.method) && "Support".equals(r.get("module"))) {
            a.supportRequests.add(new String[] {String.valueOf(StubState.now()), r.need("messageContent")});
            return Reply.html("<html><body><p>Thank you. Your message was sent.</p></body></html>");
        }
        if ("history".equals(page)) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("data", history(a, r));
            return Reply.json(Json.write(out));
        }
        if ("packages".equals(page)) {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, String> p : st.packages.entrySet()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", p.getKey());
                m.put("status", p.getKey().equals(a.classID) ? "selected" : "available");
                m.put("name", p.getValue());
                list.add(m);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("packages", list);
            return Reply.json(Json.write(out));
        }
        String name = a.name != null ? a.name : a.phone;
        return Reply.html("<html><head><title>" + Xml.esc(String.valueOf(page), false) + "</title></head><body><h1>"
                + Xml.esc(name, false) + "</h1><p>Account " + a.accountID + ", balance " + StubState.fmt(a.balance)
                + "</p><p>Cards are added and top-ups made in the app.</p></body></html>");
    }

    private List<Object> history(Account a, Req r) {
        String report = r.get("report") == null ? "summary" : r.get("report");
        long[] range = range(r);
        List<Object> rows = new ArrayList<>();
        if ("parking".equals(report) || "summary".equals(report)) {
            for (Session s : st.sessions.values()) {
                if (s.account == a && s.stop >= range[0] && s.stop < range[1] && s.stopReason != 3 && "inactive".equals(s.status)) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("rowType", "sessionRow");
                    m.put("locationName", s.zone.name);
                    m.put("uniqueID", s.assetCode != null ? s.assetCode : s.zone.code);
                    m.put("carNo", s.subject);
                    m.put("startTimeText", st.timeText(s.start));
                    m.put("stopTime", String.valueOf(s.stop));
                    m.put("stopTimeText", st.timeText(s.stop));
                    m.put("duration", String.valueOf((s.stop - s.start + 59) / 60));
                    m.put("amount", StubState.amount(s.cost));
                    m.put("amountText", StubState.fmt(s.cost));
                    m.put("parkingFeeText", StubState.fmt(s.cost));
                    m.put("convenienceFeeText", StubState.fmt(s.fees));
                    m.put("totalCharge", StubState.amount(s.charged));
                    m.put("totalChargeText", StubState.fmt(s.charged));
                    m.put("info", s.zone.code + " " + s.zone.name + ", " + s.subject);
                    rows.add(m);
                }
            }
        }
        if ("summary".equals(report)) {
            for (Payment p : a.ledger) {
                if (p.time >= range[0] && p.time < range[1]) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("rowType", "paymentRow");
                    m.put("paymentTimeText", st.timeText(p.time));
                    m.put("paymentAmountText", StubState.fmt(p.cents));
                    m.put("paymentType", p.type);
                    m.put("info", p.method);
                    rows.add(m);
                }
            }
        }
        if ("support".equals(report)) {
            for (String[] req : a.supportRequests) {
                long time = Long.parseLong(req[0]);
                if (time >= range[0] && time < range[1]) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("requestTimeText", st.timeText(time));
                    m.put("caseType", "Support");
                    m.put("requestData", req[1]);
                    m.put("closeTime", "");
                    rows.add(m);
                }
            }
        }
        return rows;
    }

    /**
     * dateType 1 today, 5 this month, 6 last month, 7 this year, 0 the start and stop dates;
     * anything else is no limit.
     */
    private long[] range(Req r) {
        LocalDate today = LocalDate.ofInstant(Instant.ofEpochSecond(StubState.now()), st.tz);
        LocalDate from = null, to = null;
        String type = r.get("dateType");
        if ("1".equals(type)) {
            from = today;
            to = today.plusDays(1);
        } else if ("5".equals(type)) {
            from = today.withDayOfMonth(1);
            to = from.plusMonths(1);
        } else if ("6".equals(type)) {
            to = today.withDayOfMonth(1);
            from = to.minusMonths(1);
        } else if ("7".equals(type)) {
            from = today.withDayOfYear(1);
            to = from.plusYears(1);
        } else if ("0".equals(type)) {
            from = date(r.get("start"));
            to = date(r.get("stop"));
            to = to == null ? null : to.plusDays(1);
        }
        return new long[] {from == null ? 0 : from.atStartOfDay(st.tz).toEpochSecond(),
                to == null ? Long.MAX_VALUE : to.atStartOfDay(st.tz).toEpochSecond()};
    }

    private static LocalDate date(String s) {
        for (String format : new String[] {"yyyy-MM-dd", "MM/dd/yyyy", "M/d/yyyy", "dd.MM.yyyy"}) {
            try {
                return LocalDate.parse(s.trim(), DateTimeFormatter.ofPattern(format, Locale.US));
            } catch (RuntimeException e) {
                // next format
            }
        }
        return null;
    }
}
