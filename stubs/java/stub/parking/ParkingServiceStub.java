/*
 * Stand-in of the parking service (the app's X-Parking-Service-URL backend), which can't be had.
 * Written from the app's request builders and response parsers (shared/design/protocol.md):
 * form-encoded POSTs in, compact XML (or JSON with format=json) out, state kept in memory.
 */
package stub.parking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The HTTP server: the main API on any path, the pending-service (card entry) service on /psr/
 * and the account web pages (history and package JSON, support form) on /web/; the QR code
 * generator on /qr.
 */
public class ParkingServiceStub {
    public static final String DEFAULT_DATA = "stubs/data/parking-service.xml";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    final StubState state;
    private final AccountOps accounts;
    private final ParkingOps parking;
    private final FundsOps funds;
    private final PermitOps permits;
    private final FileOps files;

    private ParkingServiceStub(int port, File dataFile) throws Exception {
        state = new StubState(dataFile);
        parking = new ParkingOps(state);
        accounts = new AccountOps(state, parking);
        funds = new FundsOps(state);
        permits = new PermitOps(state);
        files = new FileOps(state);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> serve(ex, 0));
        server.createContext("/psr/", ex -> serve(ex, 1));
        server.createContext("/web/", ex -> serve(ex, 2));
        server.createContext("/qr", ex -> serve(ex, 3));
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the stand-in with the default data file; port 0 picks a free port. */
    public static ParkingServiceStub start(int port) throws Exception {
        return new ParkingServiceStub(port, new File(DEFAULT_DATA));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL to give the app as X-Parking-Service-URL. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Stand-in of the outside payment provider (app store / billing system) that payments
     * started with a payment system id go to. It answers unpaid; only test code sets it paid.
     */
    public void setProviderPaid(boolean paid) {
        synchronized (state) {
            state.providerPaid = paid;
        }
    }

    /**
     * The SMS gateway's part (AccountOps.smsAuth): an SMS with the text body reached it from the phone number from.
     * The phone network is not stood in for: a test or the launcher hands on what the device's SMS app sends.
     */
    public void receiveSms(String from, String body) {
        synchronized (state) {
            if (state.smsCodes.containsKey(body.trim())) {
                state.smsCodes.put(body.trim(), from.replaceAll("[^0-9]", ""));
            }
        }
    }

    /**
     * An SMS from the phone number from to the number to: a code for the registration gateway (above), or a request
     * for a new PIN (PIN-SMS-Message of app_config.json to its PIN-SMS-Number) from a registered phone, which gets a
     * new PIN. Returns the SMS that the service texts back to the phone, or null.
     */
    public String receiveSms(String from, String to, String body) {
        if (AccountOps.SMS_GATEWAY.equals(to)) {
            receiveSms(from, body);
            return null;
        }
        Map<?, ?> config;
        try {
            config = (Map<?, ?>) Json.read(new String(java.nio.file.Files.readAllBytes(
                    new File(state.fileDir, "app_config.json").toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        synchronized (state) {
            StubState.Account a = state.accounts.get(from.replaceAll("[^0-9]", ""));
            if (a == null || !to.equals(config.get("PIN-SMS-Number"))
                    || !body.trim().equalsIgnoreCase(String.valueOf(config.get("PIN-SMS-Message")))) {
                return null;
            }
            a.pin = String.format("%04d", new java.security.SecureRandom().nextInt(10000));
            return "Your new PIN is " + a.pin + ".";
        }
    }

    /** Usage: ParkingServiceStub &lt;port|0&gt; [data file] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File data = new File(args.length > 1 ? args[1] : DEFAULT_DATA);
        ParkingServiceStub stub = new ParkingServiceStub(port, data);
        System.out.println("Parking service stand-in listening on port " + stub.getPort() + " (" + stub.getUrl() + ")");
    }

    // ---------------------------------------------------------------------------------------

    /** One parsed request: parameters from the query and the form or multipart body. */
    static class Req {
        String method;
        String host;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();

        String get(String key) {
            List<String> v = params.get(key);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> all(String key) {
            List<String> v = params.get(key);
            return v == null ? new ArrayList<>() : v;
        }

        /** The data field, never null. */
        String data() {
            String d = get("data");
            return d == null ? "" : d;
        }

        /** A field that must be given, trimmed. */
        String need(String key) {
            String v = get(key);
            if (v == null || v.trim().length() == 0) {
                throw new Fault("err_missing_field", "Missing field: " + key);
            }
            return v.trim();
        }

        boolean json() {
            return "json".equals(get("format"));
        }

        String base() {
            return "http://" + host;
        }

        void add(String key, String value) {
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    /** An answer: content type and bytes. */
    static class Reply {
        final String type;
        final byte[] body;
        final int code;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Reply xml(String body) {
            return new Reply(200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(String body) {
            return new Reply(200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(String body) {
            return new Reply(200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A service error as the app expects it: status="0" with errorCode and errorInfo. */
    static class Fault extends RuntimeException {
        final String code;
        final Map<String, String> extra = new LinkedHashMap<>();

        Fault(String code, String info) {
            super(info);
            this.code = code;
        }

        Fault with(String key, String value) {
            extra.put(key, value);
            return this;
        }

        Reply reply(boolean json) {
            if (json) {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("errorCode", code);
                r.put("errorInfo", getMessage());
                r.putAll(extra);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("status", 0);
                m.put("response", r);
                return Reply.json(Json.write(m));
            }
            Xml x = new Xml("0").el("errorCode", code).el("errorInfo", getMessage());
            for (Map.Entry<String, String> e : extra.entrySet()) {
                x.el(e.getKey(), e.getValue());
            }
            return Reply.xml(x.end());
        }
    }

    /** Compact XML writer for the response envelope (no whitespace between tags). */
    static class Xml {
        private final StringBuilder sb = new StringBuilder();

        Xml() {
            this("1");
        }

        Xml(String status) {
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response status=\"").append(status).append("\">");
        }

        /** An element with text; a null value writes nothing. */
        Xml el(String name, Object value) {
            if (value != null) {
                sb.append('<').append(name).append('>').append(esc(String.valueOf(value), false)).append("</").append(name).append('>');
            }
            return this;
        }

        /** Opens an element with attribute pairs (null values are left out). */
        Xml open(String name, String... attrs) {
            tag(name, attrs);
            sb.append('>');
            return this;
        }

        Xml close(String name) {
            sb.append("</").append(name).append('>');
            return this;
        }

        /** An element with attributes and text. */
        Xml el(String name, String text, String... attrs) {
            open(name, attrs);
            sb.append(esc(text == null ? "" : text, false));
            return close(name);
        }

        /** An empty element with attributes. */
        Xml empty(String name, String... attrs) {
            tag(name, attrs);
            sb.append("/>");
            return this;
        }

        private void tag(String name, String[] attrs) {
            sb.append('<').append(name);
            for (int i = 0; i + 1 < attrs.length; i += 2) {
                if (attrs[i + 1] != null) {
                    sb.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1], true)).append('"');
                }
            }
        }

        String end() {
            return sb.append("</response>").toString();
        }

        /**
         * Escapes only what must be: SAX may split text at an entity, and some parser fields keep
         * only the last piece.
         */
        static String esc(String s, boolean attribute) {
            StringBuilder b = new StringBuilder(s.length());
            for (char c : s.toCharArray()) {
                if (c == '&') {
                    b.append("&amp;");
                } else if (c == '<') {
                    b.append("&lt;");
                } else if (c == '"' && attribute) {
                    b.append("&quot;");
                } else {
                    b.append(c);
                }
            }
            return b.toString();
        }
    }

    // ---------------------------------------------------------------------------------------

    private void serve(HttpExchange ex, int kind) throws IOException {
        Reply reply;
        Req req = null;
        try {
            req = parse(ex);
            synchronized (state) {
                if (kind == 1) {
                    reply = funds.psr(req);
                } else if (kind == 2) {
                    reply = files.web(req);
                } else if (kind == 3) {
                    reply = qrCode(req);
                } else {
                    reply = dispatch(req);
                }
            }
        } catch (Fault f) {
            reply = f.reply(req != null && req.json());
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    /**
     * The QR code generator that X-Parking-QRCodeGen-URL names (set it to the stand-in's /qr?):
     * size=N&data=..&format=png gives the code for data as a PNG, N pixels a module.
     */
    private static Reply qrCode(Req r) throws Exception {
        com.google.zxing.common.BitMatrix code = new com.google.zxing.qrcode.QRCodeWriter().encode(r.need("data"),
                com.google.zxing.BarcodeFormat.QR_CODE, 0, 0);
        int n = Math.max(1, Integer.parseInt(r.need("size")));
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(code.getWidth() * n, code.getHeight() * n,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, code.get(x / n, y / n) ? 0 : 0xffffff);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    private Reply dispatch(Req r) throws IOException {
        String op = r.get("operation");
        if (op == null) {
            throw new Fault("err_missing_field", "Missing field: operation");
        }
        switch (op) {
            case "account_check": return Reply.xml(accounts.accountCheck(r));
            case "account_store": return Reply.xml(accounts.accountStore(r));
            case "phone_auth": return Reply.xml(accounts.phoneAuth(r));
            case "login_details_reset": return Reply.xml(accounts.loginDetailsReset(r));
            case "phone_open_wap": state.auth(r); return Reply.xml(new Xml().end());
            case "time_check": return Reply.xml(accounts.timeCheck(r));
            case "get_text": return Reply.xml(accounts.getText(r));
            case "event_log": return Reply.xml(accounts.eventLog(r));
            case "car_store": return Reply.xml(accounts.carStore(r));
            case "car_remove": return Reply.xml(accounts.carRemove(r));
            case "phone_store": return Reply.xml(accounts.phoneStore(r));
            case "car_meta_get": case "phone_meta_get": case "car_meta_put": case "phone_meta_put":
                return Reply.json(accounts.meta(r, op));
            case "location_determine": return Reply.xml(parking.locationDetermine(r));
            case "location_verify": return Reply.xml(parking.locationVerify(r));
            case "asset_search": return Reply.xml(parking.assetSearch(r));
            case "asset_determine": return Reply.xml(parking.assetDetermine(r));
            case "asset_list": return Reply.xml(parking.assetList(r));
            case "country_and_station_determine": return Reply.xml(parking.countryAndStationDetermine(r));
            case "asset_verify": return Reply.xml(parking.assetVerify(r));
            case "parking_verify": return Reply.xml(parking.parkingVerify(r));
            case "parking_start": return Reply.xml(parking.start(r));
            case "parking_extend": return Reply.xml(parking.extend(r));
            case "parking_stop": case "charging_stop": return Reply.xml(parking.stop(r));
            case "parking_cancel": return Reply.xml(parking.cancel(r));
            case "parking_check": case "charging_check": return Reply.xml(parking.check(r));
            case "parking_list": return Reply.xml(parking.list(r));
            case "parking_set_comm": return Reply.xml(parking.setComm(r));
            case "account_fund": return Reply.xml(funds.accountFund(r));
            case "account_fund_check": return Reply.xml(funds.fundCheck(r));
            case "account_fund_modify": return Reply.xml(funds.fundModify(r));
            case "account_fund_cancel": return Reply.xml(funds.fundCancel(r));
            case "account_fund_order": return Reply.xml(funds.fundOrder(r));
            case "payment_start": return Reply.xml(funds.paymentStart(r));
            case "payment_check": return Reply.xml(funds.paymentCheck(r));
            case "valuecard_activate": return Reply.xml(funds.valuecardActivate(r));
            case "product_verify": return Reply.xml(funds.productVerify(r));
            case "product_purchase": return Reply.xml(funds.productPurchase(r));
            case "product_check": return Reply.xml(funds.productCheck(r));
            case "permit_search": return Reply.xml(permits.search(r));
            case "permit_verify": return Reply.xml(permits.verify(r));
            case "permit_purchase": return Reply.xml(permits.purchase(r));
            case "permit_list": return Reply.xml(permits.list(r));
            case "permit_check": return Reply.xml(permits.check(r));
            case "permit_reassign": return Reply.xml(permits.reassign(r));
            case "permit_queue_register": return Reply.xml(permits.queueRegister(r));
            case "account_file_put": return Reply.json(files.filePut(r));
            case "file_list": return Reply.xml(files.fileList(r));
            case "file_get": return files.fileGet(r);
            case "account_web_access": return Reply.xml(files.webAccess(r));
            default: throw new Fault("err_invalid_operation", "Unknown operation: " + op);
        }
    }

    // ---------------------------------------------------------------------------------------

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.host = host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            form(r, q);
        }
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(r, body, type.substring(type.indexOf("boundary=") + 9).trim());
        } else if (body.length > 0) {
            form(r, new String(body, StandardCharsets.UTF_8));
        }
        return r;
    }

    private static void form(Req r, String s) {
        for (String pair : s.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            r.add(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Text parts become parameters, parts with a filename are kept as files. */
    private static void multipart(Req r, byte[] body, String boundary) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (name == null) {
                continue;
            }
            if (fileName != null) {
                r.files.put(name, bytes);
            } else {
                r.add(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static String headerValue(String headers, String key) {
        int i = headers.indexOf(" " + key + "=\"");
        if (i < 0) {
            i = headers.indexOf(";" + key + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int start = i + key.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
