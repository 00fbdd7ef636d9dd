// Stand-in for the SafeDrive backend server (the real one cannot be had here): a small in-memory HTTP server
// that answers the app's BASE_URL and SERVER_URL1 calls as described in /work/shared/gaps/server-api.md, and the
// Google Maps web APIs it calls under MAPS_API_URL (maps/api/...). This file holds the
// HTTP plumbing, the request parameters, the stored state and the seed loading; the endpoints are in Handlers.java.
package safedrive.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    /** One endpoint: computes the JSON answer from the request parameters and the stored state. */
    interface Endpoint {
        JsonObject handle(Params p);
    }

    /** An endpoint that answers a PNG image instead of JSON (the maps staticmap stand-in). */
    interface ImageEndpoint {
        byte[] png(Params p);
    }

    /** Age of the newest seed GPS record once the seed times are shifted (see loadTrips). */
    static final int NEWEST_RECORD_AGE_MINUTES = 0;

    // ---- stored state (guarded by "this"; every request runs inside synchronized (this)) ----

    /** Pre-provisioned trackers from the seed, by IMEI. A tracker is free when no vehicle has its IMEI. */
    final Map<String, Tracker> trackers = new LinkedHashMap<String, Tracker>();
    /** Users by lower-cased e-mail (e-mails match case-insensitively). */
    final Map<String, User> users = new LinkedHashMap<String, User>();
    /** Registered vehicles by IMEI. */
    final Map<String, Vehicle> vehicles = new LinkedHashMap<String, Vehicle>();
    /** Secondary-user entries (invitations made by primaries) by their globally unique id. */
    final Map<String, Secondary> secondaries = new LinkedHashMap<String, Secondary>();
    /** What the trackers uploaded (from the seed): per IMEI its trips, oldest first, each a run of GPS records. */
    final Map<String, List<Trip>> trips = new LinkedHashMap<String, List<Trip>>();
    /** The places the maps stand-in knows (from the seed), for geocoding. */
    final List<Place> gazetteer = new ArrayList<Place>();
    /** The messages of the seed (offers, alerts, ...), oldest first; each user receives copies (see Handlers). */
    final List<Message> messages = new ArrayList<Message>();
    /** The About Us content of the seed (null when the seed has none), its version strings and subscription length. */
    String aboutContent;
    final Map<String, String> aboutVersions = new LinkedHashMap<String, String>();
    int subscriptionMonths;
    /** The amount (ms) added at load to every seed time (records and messages), see loadTrips. */
    long seedShift;

    final PrintStream log;
    private final Map<String, Endpoint> routes = new HashMap<String, Endpoint>();
    private final Map<String, ImageEndpoint> imageRoutes = new HashMap<String, ImageEndpoint>();
    private final SecureRandom random = new SecureRandom();
    private long lastId = 0;
    private HttpServer http;
    private ExecutorService executor;
    private volatile int port = -1;

    static final class Tracker {
        String imei, sim, serial, qr;
    }

    static final class User {
        String email, password, phone;
        boolean emailVerified;
        String otp;            // the pending SMS OTP (sign-up, resend or password reset), null when none
        String emailToken;     // token of the e-mail verification link
        String defaultImei;    // default vehicle, may be stale (see Handlers.defaultImei)
        long registered;       // sign-up time (epoch ms): the subscription runs from it
        /** Profile and settings under the names fetchUserProfileData answers with. */
        final Map<String, String> profile = new LinkedHashMap<String, String>();
        final List<Contact> contacts = new ArrayList<Contact>();
        /** Saved locations (My Locations): name = the label, unique per user. */
        final List<Place> locations = new ArrayList<Place>();
        /** The messages delivered to this user, in delivery order. */
        final List<Delivery> inbox = new ArrayList<Delivery>();
    }

    static final class Contact {
        String id, name, phone, relationship;
    }

    static final class Vehicle {
        String id, ownerEmail, imei, sim, serial, name;
        /** What editVehicleV2 stored, under the keys fetchVehicles answers with (vehicleType, regNo, ...). */
        final Map<String, String> details = new LinkedHashMap<String, String>();
    }

    /** A seed message; imei = null: for every user, else for the users who can see that tracker's vehicle. */
    static final class Message {
        String title, text, type, from, imei;
        long time;             // epoch ms, shifted like the records
    }

    /** A message as delivered to one user: its own id (what the app sees) and the user's answer to an offer. */
    static final class Delivery {
        String id, response = "";
        Message message;
    }

    static final class Secondary {
        String id, primaryEmail, name, mobile, email;
        String linkedEmail;    // the account that claimed this entry via checkSecondaryUser/, null until then
    }

    /** One GPS record of a tracker. Ids are unique over all trackers and increase along each tracker's records. */
    static final class GpsRecord {
        long id, time;         // time in epoch milliseconds (already shifted, see loadTrips)
        double lat, lng;
        int speed;             // km/h
        String address;
        String signal;         // GSM signal: strong, moderate, weak or none
        final List<String> alerts = new ArrayList<String>();
    }

    static final class Trip {
        String imei;
        boolean open;          // still being driven: only a tracker's last trip can be open
        final List<GpsRecord> records = new ArrayList<GpsRecord>();
    }

    /** A gazetteer place, or a user's saved location (name = its label). */
    static final class Place {
        String name, address;
        double lat, lng;
    }

    public StubServer(Reader seed, PrintStream log) {
        this.log = log;
        loadSeed(JsonParser.parseReader(seed));
        new Handlers(this).register(routes, imageRoutes);
    }

    private void loadSeed(JsonElement root) {
        for (JsonElement e : root.getAsJsonObject().getAsJsonArray("trackers")) {
            JsonObject o = e.getAsJsonObject();
            Tracker t = new Tracker();
            t.imei = seedString(o, "imei_number");
            t.sim = seedString(o, "sim_number");
            t.serial = seedString(o, "serial_number");
            t.qr = seedString(o, "qrstring");
            trackers.put(t.imei, t);
        }
        JsonElement places = root.getAsJsonObject().get("gazetteer");
        if (places != null) {
            for (JsonElement e : places.getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                Place place = new Place();
                place.name = seedString(o, "name");
                place.address = seedString(o, "formatted_address");
                place.lat = seedNumber(o, "lat");
                place.lng = seedNumber(o, "lng");
                gazetteer.add(place);
            }
        }
        JsonElement uploads = root.getAsJsonObject().get("trips");
        if (uploads != null) {
            loadTrips(uploads.getAsJsonObject());
        }
        JsonElement notes = root.getAsJsonObject().get("messages");
        if (notes != null) {
            loadMessages(notes.getAsJsonArray());
        }
        JsonElement about = root.getAsJsonObject().get("about");
        if (about != null) {
            JsonObject o = about.getAsJsonObject();
            aboutContent = seedString(o, "content");
            for (String key : new String[] {"mobile", "webserver", "firmware"}) {
                aboutVersions.put(key, seedString(o.getAsJsonObject("versions"), key));
            }
            subscriptionMonths = (int) seedNumber(o, "subscription_months");
        }
    }

    /**
     * The "messages" of the seed: [{"id", "date" ("yyyy-MM-dd HH:mm:ss", shifted like the records), "type" ("Offer"
     * can be accepted or ignored), "from" ("CEAT" shows the CEAT icon), "title", "description", "imei" (optional: the
     * message goes only to the users who can see that tracker's vehicle)}, ...].
     */
    private void loadMessages(JsonArray list) {
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            Message m = new Message();
            m.time = parseTime(seedString(o, "date")) + seedShift;
            m.type = seedString(o, "type");
            m.from = seedString(o, "from");
            m.title = seedString(o, "title");
            m.text = seedString(o, "description");
            m.imei = o.has("imei") ? seedString(o, "imei") : null;
            messages.add(m);
        }
        messages.sort((a, b) -> Long.compare(a.time, b.time));
    }

    /**
     * The "trips" of the seed: {IMEI: [{"status": "closed"|"open" (default closed), "records": [{"id", "time",
     * "latitude", "longitude", "speed", "address", "alerts": [alert type, ...], "signal" (optional: the tracker's
     * previous record's, "strong" for its first)}, ...]}, ...]}, each tracker's trips oldest first.
     * Record times are written as "yyyy-MM-dd HH:mm:ss" (local time) and all shifted at load by one and the same
     * amount, so that the newest record of the whole seed is NEWEST_RECORD_AGE_MINUTES old: the trips keep their
     * spacing and stay within "the last month" (if the seed spans less than a month) whenever the server starts.
     */
    private void loadTrips(JsonObject uploads) {
        long newest = Long.MIN_VALUE;
        for (Map.Entry<String, JsonElement> e : uploads.entrySet()) {
            String imei = e.getKey();
            List<Trip> list = new ArrayList<Trip>();
            GpsRecord last = null;
            for (JsonElement te : e.getValue().getAsJsonArray()) {
                JsonObject to = te.getAsJsonObject();
                Trip trip = new Trip();
                trip.imei = imei;
                trip.open = to.has("status") && to.get("status").getAsString().equals("open");
                for (JsonElement re : to.getAsJsonArray("records")) {
                    JsonObject ro = re.getAsJsonObject();
                    GpsRecord r = new GpsRecord();
                    r.id = (long) seedNumber(ro, "id");
                    r.time = parseTime(seedString(ro, "time"));
                    r.lat = seedNumber(ro, "latitude");
                    r.lng = seedNumber(ro, "longitude");
                    r.speed = (int) seedNumber(ro, "speed");
                    r.address = seedString(ro, "address");
                    r.signal = ro.has("signal") ? seedString(ro, "signal") : last == null ? "strong" : last.signal;
                    if (ro.has("alerts")) {
                        for (JsonElement a : ro.getAsJsonArray("alerts")) {
                            r.alerts.add(a.getAsString());
                        }
                    }
                    newest = Math.max(newest, r.time);
                    trip.records.add(r);
                    last = r;
                }
                list.add(trip);
            }
            trips.put(imei, list);
        }
        long shift = System.currentTimeMillis() - NEWEST_RECORD_AGE_MINUTES * 60000L - newest;
        shift -= shift % 1000;                                   // keep whole seconds
        seedShift = newest == Long.MIN_VALUE ? 0 : shift;         // no records: nothing to shift by
        for (List<Trip> list : trips.values()) {
            for (Trip trip : list) {
                for (GpsRecord r : trip.records) {
                    r.time += shift;
                }
            }
        }
    }

    private static double seedNumber(JsonObject o, String key) {
        return o.get(key).getAsDouble();
    }

    private static long parseTime(String text) {
        try {
            return timeFormat("yyyy-MM-dd HH:mm:ss").parse(text).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("seed: time must be yyyy-MM-dd HH:mm:ss: " + text);
        }
    }

    /** A date format in the server's (= the phone's) local time zone. */
    static SimpleDateFormat timeFormat(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ROOT);
    }

    /** "yyyy-MM-dd HH:mm:ss", as the app reads record and trip times. */
    static String formatTime(long millis) {
        return timeFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private static String seedString(JsonObject o, String key) {
        return o.get(key).getAsString();
    }

    /** Binds to 127.0.0.1 (port 0 = any free port) and returns the port actually bound. */
    public int start(int port) {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.createContext("/", this::exchange);
        executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.start();
        this.port = http.getAddress().getPort();
        return this.port;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
            executor = null;
        }
    }

    /** The bound port (used in the e-mail verification link). */
    int port() {
        return port;
    }

    // ---- HTTP plumbing ----

    private void exchange(HttpExchange ex) throws IOException {
        JsonObject answer = null;
        byte[] png = null;
        try {
            String path = ex.getRequestURI().getRawPath();
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            while (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            String query = ex.getRequestURI().getRawQuery();
            log.println(ex.getRequestMethod() + " /" + path + (query == null ? "" : "?" + query));   // an access log
            Endpoint endpoint = routes.get(path);
            ImageEndpoint image = imageRoutes.get(path);
            // An unknown path, under maps/api as elsewhere, gets HTTP 200 with a JSON Error answer
            // here, unlike the Google Maps web APIs, which answer a path they do not serve with
            // HTTP 404.
            if (endpoint == null && image == null) {
                answer = error("Unknown endpoint: /" + path);
            } else {
                Params params = Params.parse(ex.getRequestURI().getRawQuery(), readAll(ex.getRequestBody()));
                synchronized (this) {
                    if (image != null) {
                        png = image.png(params);
                    } else {
                        answer = endpoint.handle(params);
                    }
                }
            }
        } catch (ErrorAnswer e) {
            answer = error(e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace(log);
            answer = error("Internal error: " + e);
        }
        byte[] body = png != null ? png : answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", png != null ? "image/png" : "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }

    /** Thrown by a handler (or by Params) to answer {"status":"Error","message":...}. */
    static final class ErrorAnswer extends RuntimeException {
        private static final long serialVersionUID = 1L;

        ErrorAnswer(String message) {
            super(message, null, false, false);
        }
    }

    /**
     * The request parameters: the query string merged with the top-level keys of a JSON body (the body wins).
     * Absent keys, JSON null, "" and "null" all read as null.
     */
    static final class Params {
        private final Map<String, String> values = new HashMap<String, String>();

        static Params parse(String rawQuery, byte[] body) {
            Params p = new Params();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (pair.isEmpty()) {
                        continue;                                  // "?&email=" starts with an empty parameter
                    }
                    int eq = pair.indexOf('=');
                    String key = percentDecode(eq < 0 ? pair : pair.substring(0, eq));
                    String value = eq < 0 ? "" : percentDecode(pair.substring(eq + 1));
                    p.values.put(key, value);
                }
            }
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (!text.isEmpty()) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                    JsonElement v = e.getValue();
                    if (v.isJsonNull()) {
                        p.values.remove(e.getKey());
                    } else {
                        p.values.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                    }
                }
            }
            return p;
        }

        /** The trimmed value, or null when it is absent, JSON null, empty or the text "null". */
        String get(String key) {
            String v = values.get(key);
            if (v == null) {
                return null;
            }
            v = v.trim();
            return v.isEmpty() || v.equalsIgnoreCase("null") ? null : v;
        }

        /** Whether the key was sent at all, even as "". */
        boolean sent(String key) {
            return values.containsKey(key);
        }

        /** Like get, but answers Error "Missing <key>" when the value is absent. */
        String require(String key) {
            String v = get(key);
            if (v == null) {
                throw new ErrorAnswer("Missing " + key);
            }
            return v;
        }
    }

    /** Decodes %XX escapes (as UTF-8) and nothing else: '+' stays a plus. A malformed escape is kept literally. */
    static String percentDecode(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
                i += 3;
            } else {
                int end = Character.isHighSurrogate(c) && i + 1 < s.length() ? i + 2 : i + 1;
                byte[] b = s.substring(i, end).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
                i = end;
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---- helpers shared by the handlers ----

    static JsonObject success(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "Success");
        o.addProperty("message", message);
        return o;
    }

    static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "Error");
        o.addProperty("message", message);
        return o;
    }

    /** The user with this e-mail (case-insensitive), or null. */
    User user(String email) {
        return email == null ? null : users.get(email.toLowerCase(Locale.ROOT));
    }

    /** A new URL-safe id (decimal digits), unique across everything this server hands out. */
    String newId() {
        return Long.toString(++lastId);
    }

    /** A random 6-digit OTP. */
    String newOtp() {
        return Integer.toString(100000 + random.nextInt(900000));
    }

    /** A random URL-safe token (32 hex digits). */
    String newToken() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    /** "Sends" an SMS: stores the OTP on the user and writes it to the log. */
    void sendOtp(User u) {
        u.otp = newOtp();
        log.println("OTP " + u.otp + " for " + u.phone);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: StubServer <seed.json> [port]   (port defaults to 8080)");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        Reader seed = new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8);
        final StubServer server;
        try {
            server = new StubServer(seed, System.out);
        } finally {
            seed.close();
        }
        int bound = server.start(port);
        System.out.println("SafeDrive stub server listening on http://127.0.0.1:" + bound + "/ (port " + bound + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                server.stop();
            }
        }));
    }
}
