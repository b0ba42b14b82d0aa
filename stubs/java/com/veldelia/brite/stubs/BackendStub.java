// Stand-in for the Brite backend (every call of api/API.kt), Google's Directions and Distance Matrix services and S3.
package com.veldelia.brite.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * One HTTP server on a free loopback port, all state in memory, seeded from stubs/backend-seed.json:
 * <ul>
 * <li>{@code baseUrl()} = http://127.0.0.1:PORT/api/v2/ answers the app's Retrofit calls (api/API.kt);</li>
 * <li>{@code mapsBaseUrl()} = http://127.0.0.1:PORT answers /maps/api/directions/json and
 * /maps/api/distancematrix/json as google-maps-services reads them (a straight line, great-circle
 * distance, walking time at 5 km/h);</li>
 * <li>{@code s3Endpoint()} = http://127.0.0.1:PORT/s3 stores objects PUT by the AWS SDK (path style,
 * /s3/bucket/key) and serves them back on GET.</li>
 * </ul>
 * Every reply of the app's API is {"status": code, "data": ...}; errors carry data.message, as
 * BaseActivity.getApiError reads them. Billing answers "declined" unless a test calls markPaid.
 */
public final class BackendStub {
    private static final double NEARBY_M = 5000;
    private static final String BIKE_KEYS = "id,name,model,description,asset_type,lock_type,lock_type_version,latitude,longitude,battery_percentage,remaining_distance,station";
    private static final String LOCK_KEYS = BIKE_KEYS + ",lock,mac_address,active,repair_active,SYSTEM,system";
    private static final String SYSTEM_KEYS = "id,name,description,phone,email,website_url,facebook_url,instagram_url,system_image,additional_info,pause_needed,top_lock_beep_enabled,system_type,unit_type,system_plan,capture_locked_bike_image,capture_system_qr_code,reserve_enabled,currency_symbol,charge,station_less,outside_geofence,privacy_policy_required,is_license_required";
    private static final String LIST_KEYS = "id,name,description,email,phone,system_image,polygon_data,privacy_policy_required,additional_info,is_license_required";
    private static final String ZONE_KEYS = "id,name,latitude,longitude,polygon_data,speed";
    private static final String PLAN_KEYS = "id,name,description,category,display_text,cost,duration,rental_base_price,rental_rate,rental_increment,free_periods_per_trip,is_completely_free,admin_approval_required";
    private static final String AD_KEYS = "id,title,description,image,icon,offer,latitude,longitude,radius,valid_from,valid_to";
    private static final String DATUM_KEYS = "id,SYSTEM,model,name,lock_type,repair_active,latitude,longitude,description,active,station,lock,mac_address";

    private static HttpServer server;
    private static String host;
    private static JsonObject seed;
    private static final Map<String, List<JsonObject>> db = new HashMap<>();
    private static final Map<String, String> pendingOtp = new HashMap<>(), sentSms = new HashMap<>();
    private static final Map<String, Long> otpExpires = new HashMap<>();
    private static final Map<String, byte[]> objects = new HashMap<>();
    private static final Set<String> usedTokens = new HashSet<>();
    private static final SecureRandom random = new SecureRandom();
    private static int nextId;

    private BackendStub() {
    }

    // ------------------------------------------------------------------ test- and launcher-facing calls

    /**
     * Starts the server with fresh seed data (no-op when running), sets the system properties
     * brite.baseUrl, brite.mapsBaseUrl and brite.s3Endpoint to its addresses and returns baseUrl().
     * Call stop() when done: the server's dispatcher thread keeps a JVM alive.
     */
    public static synchronized String start() throws IOException {
        if (server != null) return baseUrl();
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v2/", ex -> serve(ex, BackendStub::api));
        server.createContext("/maps/api/", ex -> serve(ex, BackendStub::maps));
        server.createContext("/s3/", ex -> serve(ex, BackendStub::s3));
        server.start();
        host = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
        System.setProperty("brite.baseUrl", baseUrl());
        System.setProperty("brite.mapsBaseUrl", mapsBaseUrl());
        System.setProperty("brite.s3Endpoint", s3Endpoint());
        System.out.println("[backend stand-in] " + baseUrl() + " (maps " + mapsBaseUrl() + ", s3 " + s3Endpoint() + ")");
        return baseUrl();
    }

    /** The server is stopped outside the lock: a request still being served needs it to finish. */
    public static void stop() {
        HttpServer running;
        synchronized (BackendStub.class) {
            running = server;
            server = null;
        }
        if (running != null) running.stop(0);
    }

    /** The app's base address, ending in /api/v2/. */
    public static String baseUrl() {
        return host + "/api/v2/";
    }

    /** Base address for google-maps-services (GeoApiContext's base URL override). */
    public static String mapsBaseUrl() {
        return host;
    }

    /** Endpoint for AmazonS3Client.setEndpoint; objects go to /s3/bucket/key. */
    public static String s3Endpoint() {
        return host + "/s3";
    }

    /** The last 4-digit code sent to this phone number, or null. */
    public static synchronized String lastOtp(String phone) {
        String sms = sentSms.get(phone(phone));
        return sms == null ? null : sms.substring(4, 8);
    }

    /** The last SMS text sent to this phone number (as the SMS Retriever would hand it to the app), or null. */
    public static synchronized String lastSms(String phone) {
        return sentSms.get(phone(phone));
    }

    /** A fresh session token for this phone number (the user is created when unknown), skipping the SMS step. */
    public static synchronized String signIn(String phone) {
        JsonObject u = user(phone(phone));
        if (u == null) u = newUser(phone(phone));
        u.addProperty("token", token());
        return str(u, "token");
    }

    /** From now on the billing accepts this user's charges: plan purchases, ride charges and pending payments. */
    public static synchronized void markPaid(String phone) {
        need(user(phone(phone)), "user " + phone).addProperty("billing_ok", true);
    }

    /** Approves this user's pending registration with the system (name or id). */
    public static synchronized void approve(String phone, String system) {
        JsonObject u = need(user(phone(phone)), "user " + phone), s = need(system(system), "system " + system);
        if (reg(u, s) == null) throw new IllegalStateException(phone + " has not registered with " + system);
        u.getAsJsonObject("systems").addProperty(str(s, "id"), true);
    }

    /** The rider puts the cable pin of an e-scooter back in (true) or pulls it out (false). */
    public static synchronized void setCablePin(int bikeId, boolean inserted) {
        need(find("bikes", "id", String.valueOf(bikeId)), "bike " + bikeId).addProperty("pin", inserted);
    }

    /** The bytes stored under bucket/key, or null. */
    public static synchronized byte[] s3Object(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    /**
     * A copy of the stored records of one kind: users, systems, bikes, plans, ads, reservations,
     * rentals, payments, reports, heartbeats, bluetooth_failures.
     */
    public static synchronized List<JsonObject> records(String kind) {
        return list(kind).stream().map(JsonObject::deepCopy).collect(Collectors.toList());
    }

    // ------------------------------------------------------------------ plumbing

    private interface Handler {
        Reply handle(HttpExchange ex, String path, Map<String, String> query, byte[] body);
    }

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static final class Fail extends RuntimeException {
        final int code;
        final JsonObject data;

        Fail(int code, JsonObject data) {
            super(data.toString(), null, false, false);
            this.code = code;
            this.data = data;
        }
    }

    private static Fail fail(int code, String message) {
        return new Fail(code, obj("message", message));
    }

    private static void serve(HttpExchange ex, Handler h) throws IOException {
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
            synchronized (BackendStub.class) {
                r = h.handle(ex, path, query(ex.getRequestURI().getRawQuery()), body);
            }
        } catch (Fail f) {
            r = json(f.code, obj("status", f.code, "data", f.data));
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = json(500, obj("status", 500, "data", obj("message", "Server error: " + e)));
        }
        r.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        ex.getResponseHeaders().add("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0) ex.getResponseBody().write(r.body);
        ex.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Reply json(int code, JsonElement e) {
        return new Reply(code, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(JsonElement data) {
        return json(200, obj("status", 200, "data", data));
    }

    // ------------------------------------------------------------------ the app's API (api/API.kt)

    private static Reply api(HttpExchange ex, String path, Map<String, String> q, byte[] raw) {
        String m = ex.getRequestMethod(), text = new String(raw, StandardCharsets.UTF_8).trim();
        path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        JsonElement parsed;
        try {
            parsed = text.isEmpty() ? null : new JsonParser().parse(text);
        } catch (RuntimeException e) {
            throw fail(400, "The request body is not JSON");
        }
        JsonObject b = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        String key = m + " " + path;
        long t = now();
        list("reservations").removeIf(v -> lng(v, "expires") < t);

        if (m.equals("GET") && path.startsWith("system/privacy-policy/")) return policy(path.substring(22));
        if (key.equals("POST user/request-otp")) return ok(requestOtp(b));
        if (key.equals("POST user/verify-otp")) return ok(verifyOtp(b));
        JsonObject u = me(ex), s = sys(ex);
        if (m.equals("GET") && path.startsWith("user/system/details/")) return ok(listed(u, secret(path.substring(20))));
        if (m.equals("PUT") && path.startsWith("system/reservation/cancel/")) return ok(cancel(u, path.substring(26)));
        switch (key) {
            case "GET system/get-token": return ok(seed.get("creds"));
            case "GET system/user-system-status": return ok(startup(u, s));
            case "GET system/usage/history": return ok(history(u));
            case "GET user/system/list": return ok(systems(u, q));
            case "POST system/update-token":
                u.add("device_token", el(str(b, "device_token")));
                return ok(msg("Device token saved"));
            case "GET system/asset-guide-screens": return ok(guides());
            case "POST system/e-scooter-lock": return ok(scooter(u, b, "lock"));
            case "POST system/e-scooter-unlock": return ok(scooter(u, b, "unlock"));
            case "POST system/e-scooter-rental-status": return ok(scooter(u, b, "status"));
            case "POST system/e-scooter-external-pin-status": return ok(scooter(u, b, "pin"));
            case "POST system/e-scooter-play-voice": return ok(scooter(u, b, "voice"));
            case "POST user/system/register": return ok(register(u, b));
            case "GET user/system/register/status": return ok(registration(u, q.get("system_id")));
            case "GET system/rental/active": member(u, s); return ok(active(u));
            case "POST system/rental/start": return ok(startRental(u, s, b));
            case "PUT system/rental/end": return ok(endRental(u, b));
            case "PUT system/rental/pause": return ok(pause(u, b));
            case "PUT system/rental/generate_unlock_code": return ok(unlockCode(u, b));
            case "POST system/rate-ride": return ok(rate(u, b));
            case "POST system/rental/bluetooth/failed":
                record("bluetooth_failures", u, b);
                return ok(msg("Bluetooth failure reported"));
            case "POST system/bikes/heart-beat-pulse": return ok(heartbeat(u, b));
            case "GET system/reasons": return ok(seed.get("end_reasons"));
            case "GET system/end_rental_request_status": return ok(endRequestStatus(u));
            case "GET system/stations/qr": return ok(stationQr(s, q.get("qr_code_key")));
            case "PUT user/profile/update": return ok(updateProfile(u, b));
            case "GET system/cards": return ok(cards(u));
            case "PUT system/cards":
                JsonObject chosen = card(u, b);
                for (JsonElement c : cards(u)) c.getAsJsonObject().addProperty("default", c == chosen);
                return ok(msg("Card ending in " + str(chosen, "last4") + " is now your default"));
            case "POST system/cards": return ok(addCard(u, b));
            case "DELETE system/cards": return ok(deleteCard(u, b));
            case "POST system/rental/payment": return ok(payPending(u, b));
            case "GET system/plans": return ok(plans(u, s));
            case "PUT system/plans/purchase": return ok(selectPlan(u, s, b));
            case "POST system/plans/purchase": return ok(purchasePlan(u, s, b));
            case "GET system/location/based/ads": return ok(ads(s, q));
            case "POST system/report-issue": return ok(report(u, s, b));
            case "GET system/bikes": return ok(nearbyBikes(u, s, q));
            case "POST system/bikes/nearest": return ok(reserve(u, s, b));
            case "PUT admin/bike/location/update": return ok(updateLocations(b));
            case "GET system/stations": member(u, s); return ok(obj("stations", zones(s, "stations")));
            default: throw fail(404, "No such call: " + key);
        }
    }

    private static JsonObject me(HttpExchange ex) {
        String t = ex.getRequestHeaders().getFirst("Access-Token");
        for (JsonObject u : list("users")) if (t != null && !t.isEmpty() && t.equals(str(u, "token"))) return u;
        throw fail(401, "Your session has expired, please log in again");
    }

    /** The system named by the System-ID header (the app sends the system name, "Brite" when none is chosen). */
    private static JsonObject sys(HttpExchange ex) {
        String n = ex.getRequestHeaders().getFirst("System-ID");
        JsonObject s = system(n == null || n.isEmpty() ? "Brite" : n);
        if (s == null) throw fail(404, "Unknown system " + n);
        return s;
    }

    // --- sign-in and profile

    private static JsonObject requestOtp(JsonObject b) {
        String phone = phone(str(b, "phone_number"));
        if (!phone.matches("\\+?\\d{7,15}")) throw fail(400, "Enter a valid phone number");
        String code = String.format(Locale.US, "%04d", random.nextInt(10000));
        String sms = "<#> " + code + " is your one-time password. This password is valid for 10 minutes. " + Objects.toString(str(b, "hash_key"), "");
        pendingOtp.put(phone, code);
        otpExpires.put(phone, now() + 600);
        sentSms.put(phone, sms);
        System.out.println("[SMS to " + phone + "] " + sms);
        return msg("A code was sent to " + phone);
    }

    private static JsonObject verifyOtp(JsonObject b) {
        String phone = phone(str(b, "phone_number")), otp = str(b, "otp");
        if (otp == null || !otp.equals(pendingOtp.get(phone)) || otpExpires.get(phone) < now()) throw fail(400, "This code is not right or has expired, please ask for a new one");
        pendingOtp.remove(phone);
        JsonObject u = user(phone);
        if (u == null) u = newUser(phone);
        u.addProperty("token", token());
        u.add("device_token", el(str(b, "device_token")));
        return profile(u);
    }

    private static JsonObject profile(JsonObject u) {
        boolean ok = licenceOk(u);
        return obj("username", str(u, "phone"), "email", str(u, "email"), "first_name", str(u, "first_name"),
                "last_name", str(u, "last_name"), "license_number", str(u, "license_number"),
                "license_front", url(str(u, "license_front")), "license_back", url(str(u, "license_back")),
                "license_approval_status", ok ? "approved" : "missing", "ride_escooter", ok,
                "ride_escooter_message", escooterMessage(u), "access_token", str(u, "token"));
    }

    private static JsonObject updateProfile(JsonObject u, JsonObject b) {
        String email = str(b, "email");
        if (email != null) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(400, "Enter a valid e-mail address");
            for (JsonObject o : list("users"))
                if (o != u && email.equalsIgnoreCase(str(o, "email"))) throw fail(400, "This e-mail address is already used");
        }
        for (String k : new String[]{"first_name", "last_name"})
            if (str(b, k) != null && str(b, k).trim().isEmpty()) throw fail(400, "Enter your " + k.replace('_', ' '));
        for (String k : new String[]{"email", "first_name", "last_name", "license_number", "license_front", "license_back"}) {
            String v = str(b, k);
            if (v != null) u.addProperty(k, k.startsWith("license_f") || k.startsWith("license_b") ? v.substring(v.lastIndexOf('/') + 1) : v.trim());
        }
        return profile(u);
    }

    private static boolean licenceOk(JsonObject u) {
        return !empty(str(u, "license_number")) && !empty(str(u, "license_front")) && !empty(str(u, "license_back"));
    }

    private static String escooterMessage(JsonObject u) {
        return licenceOk(u) ? "" : "Add your driving licence and both photos of it in your profile to ride e-scooters";
    }

    /** An uploaded licence photo's S3 key as the address it can be fetched from. */
    private static String url(String key) {
        return empty(key) || key.contains("://") ? key : s3Endpoint() + "/" + str(seed.getAsJsonObject("creds"), "S3_BUCKET_NAME") + "/" + key;
    }

    // --- systems

    private static JsonObject startup(JsonObject u, JsonObject s) {
        Boolean r = reg(u, s);
        if (Boolean.FALSE.equals(r)) member(u, s);
        JsonArray selected = new JsonArray();
        for (JsonObject p : plansOf(s)) if (selected(u, p)) selected.add(planJson(u, p));
        return obj("system", pick(s, SYSTEM_KEYS), "ride_escooter", licenceOk(u), "ride_escooter_message", escooterMessage(u),
                "card_added", cards(u).size() > 0, "plan_purchased", plansOf(s).stream().anyMatch(p -> purchased(u, p)),
                "registered_to_system", r != null, "selected_plans", selected, "control_zone", zones(s, "control_zone"),
                "no_parking_area", zones(s, "no_parking_area"), "service_area", zones(s, "service_area"));
    }

    private static JsonArray systems(JsonObject u, Map<String, String> q) {
        double[] at = point(q.get("latitude"), q.get("longitude"));
        if (at == null) throw fail(400, "Your location is needed to list the systems near you");
        boolean linked = !"F".equalsIgnoreCase(q.get("get_linked"));
        JsonArray out = new JsonArray();
        list("systems").stream().filter(s -> !bool(s, "private") || linked && reg(u, s) != null)
                .sorted(Comparator.comparingDouble(s -> meters(at, pos(s)))).forEach(s -> out.add(listed(u, s)));
        return out;
    }

    private static JsonObject listed(JsonObject u, JsonObject s) {
        JsonObject j = pick(s, LIST_KEYS);
        j.addProperty("active", Boolean.TRUE.equals(reg(u, s)));
        return j;
    }

    private static JsonObject secret(String code) {
        for (JsonObject s : list("systems")) if (code.equalsIgnoreCase(str(s, "secret_code"))) return s;
        throw fail(404, "No system has the code " + code);
    }

    private static JsonObject register(JsonObject u, JsonObject b) {
        JsonObject s = system(Objects.toString(str(b, "system_id"), ""));
        if (s == null) throw fail(404, "Unknown system " + str(b, "system_id"));
        if (bool(s, "is_license_required") && !licenceOk(u)) throw fail(400, "Add your driving licence to join " + str(s, "name"));
        if (reg(u, s) == null) u.getAsJsonObject("systems").addProperty(str(s, "id"), !bool(s, "approval_required"));
        return msg(reg(u, s) ? "Welcome to " + str(s, "name") : str(s, "name") + " will check your registration soon");
    }

    private static JsonObject registration(JsonObject u, String system) {
        JsonObject s = system(Objects.toString(system, ""));
        if (s == null) throw fail(404, "Unknown system " + system);
        Boolean r = reg(u, s);
        return obj("is_active", Boolean.TRUE.equals(r), "message", r == null ? "You have not joined " + str(s, "name")
                : r ? "Your registration with " + str(s, "name") + " is active" : str(s, "name") + " is checking your registration");
    }

    private static Boolean reg(JsonObject u, JsonObject s) {
        JsonElement e = u.getAsJsonObject("systems").get(str(s, "id"));
        return e == null ? null : e.getAsBoolean();
    }

    private static void member(JsonObject u, JsonObject s) {
        Boolean r = reg(u, s);
        if (r == null) throw fail(403, "Join " + str(s, "name") + " first");
        if (!r) throw fail(406, "Your registration with " + str(s, "name") + " is waiting for approval");
    }

    private static JsonArray zones(JsonObject s, String kind) {
        JsonArray out = new JsonArray();
        for (JsonElement z : s.getAsJsonArray(kind)) out.add(pick(z.getAsJsonObject(), ZONE_KEYS));
        return out;
    }

    private static Reply policy(String id) {
        JsonObject s = system(id.replace("/", ""));
        if (s == null) return new Reply(404, "text/html", "<html><body>No such system</body></html>".getBytes(StandardCharsets.UTF_8));
        String page = "<html><body><h1>" + str(s, "name") + " privacy policy</h1><p>" + str(s, "privacy_policy") + "</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static JsonArray guides() {
        JsonArray out = new JsonArray();
        for (JsonElement c : seed.getAsJsonArray("guide_categories")) {
            String cat = c.getAsString(), asset = cat.contains("e-scooter") ? "e-scooter" : cat;
            JsonArray states = new JsonArray();
            for (Map.Entry<String, JsonElement> st : seed.getAsJsonObject("guide_states").entrySet()) {
                JsonArray tm = st.getValue().getAsJsonArray(), one = new JsonArray();
                one.add(obj("title", tm.get(0).getAsString().replace("{asset}", asset),
                        "message", tm.get(1).getAsString().replace("{asset}", asset), "image", ""));
                states.add(obj("state", st.getKey(), "guides", one));
            }
            out.add(obj("category", cat, "guides", states));
        }
        return out;
    }

    private static JsonArray ads(JsonObject s, Map<String, String> q) {
        double[] at = point(q.get("latitude"), q.get("longitude"));
        long t = now();
        JsonArray out = new JsonArray();
        for (JsonObject a : list("ads"))
            if (same(a, "system", s, "id") && lng(a, "valid_from") <= t && t <= lng(a, "valid_to")
                    && (at == null || meters(at, pos(a)) <= num(a, "radius", 0))) {
                JsonObject j = pick(a, AD_KEYS);
                j.add("SYSTEM", a.get("system"));
                out.add(j);
            }
        return out;
    }

    // --- bikes, reservations

    private static JsonArray nearbyBikes(JsonObject u, JsonObject s, Map<String, String> q) {
        member(u, s);
        double[] at = point(q.get("latitude"), q.get("longitude"));
        if (at == null) throw fail(400, "Your location is needed to find bikes");
        JsonArray bikes = new JsonArray(), out = new JsonArray();
        list("bikes").stream().filter(x -> same(x, "system", s, "id") && available(x, u) && meters(at, pos(x)) <= NEARBY_M)
                .sorted(Comparator.comparingDouble(x -> meters(at, pos(x)))).forEach(x -> bikes.add(pick(x, BIKE_KEYS)));
        out.add(obj("bikes", bikes));
        return out;
    }

    private static JsonObject reserve(JsonObject u, JsonObject s, JsonObject b) {
        member(u, s);
        String qr = str(b, "qr_code_key");
        JsonObject bike;
        if (!empty(qr)) {
            bike = list("bikes").stream().filter(x -> same(x, "system", s, "id")
                    && (qr.equalsIgnoreCase(str(x, "qr_code")) || qr.equals(str(x, "name")))).findFirst()
                    .orElseThrow(() -> fail(404, "This code is not on a bike of " + str(s, "name")));
        } else {
            if (!bool(s, "reserve_enabled")) throw fail(400, "Reservations are off in " + str(s, "name") + ": scan the code on the bike");
            if (str(b, "bike_id") != null) bike = bike(s, str(b, "bike_id"));
            else {
                double[] at = point(str(b, "lat"), str(b, "lng"));
                if (at == null) throw fail(400, "Your location is needed to find the nearest bike");
                bike = list("bikes").stream().filter(x -> same(x, "system", s, "id") && available(x, u))
                        .min(Comparator.comparingDouble(x -> meters(at, pos(x)))).orElseThrow(() -> fail(404, "No bike is free near you"));
            }
        }
        gate(u, s, bike);
        JsonObject mine = reservationOf(u);
        if (mine != null && !same(mine, "bike", bike, "id")) throw fail(400, "You already hold number " + str(bikeOf(mine), "name"));
        if (mine == null) {
            if (!available(bike, u)) throw fail(400, "Number " + str(bike, "name") + " is not free");
            list("reservations").add(obj("id", id(), "phone", str(u, "phone"), "bike", bike.get("id"), "system", s.get("id"),
                    "created", now(), "expires", now() + 60 * lng(s, "reservation_minutes")));
        }
        return bikeFull(bike);
    }

    private static JsonObject cancel(JsonObject u, String bikeId) {
        JsonObject v = reservationOf(u);
        if (v == null || !bikeId.replace("/", "").equals(str(v, "bike"))) throw fail(404, "You hold no reservation for " + bikeId);
        list("reservations").remove(v);
        return msg("Your reservation is cancelled");
    }

    /** The checks before a bike is held or ridden; each answer code is one the app handles. */
    private static void gate(JsonObject u, JsonObject s, JsonObject bike) {
        member(u, s);
        JsonObject r = activeRental(u);
        if (r != null) {
            JsonArray rentals = new JsonArray();
            rentals.add(rentalJson(r));
            throw new Fail(409, obj("message", "You are already on a ride", "rentals", rentals));
        }
        for (JsonObject p : unpaid(u)) throw fail(402, "Please pay the pending " + money(lng(p, "amount")) + " first");
        String cat = category(bike);
        if (cat.equals("e-scooter") && bool(s, "is_license_required") && !licenceOk(u)) throw fail(423, escooterMessage(u));
        if (!"paid".equalsIgnoreCase(str(s, "charge"))) return;
        if (cards(u).size() == 0) throw fail(422, "Add a card to ride");
        List<JsonObject> owned = plansOf(s).stream().filter(p -> cat.equals(str(p, "category")) && purchased(u, p)).collect(Collectors.toList());
        if (owned.isEmpty()) throw fail(420, "Buy a " + cat + " plan to ride");
        if (owned.stream().noneMatch(p -> selected(u, p))) throw fail(421, "Choose which of your " + cat + " plans to use");
    }

    private static boolean available(JsonObject bike, JsonObject u) {
        JsonObject v = find("reservations", "bike", str(bike, "id"));
        return bool(bike, "active") && !bool(bike, "repair_active") && find("rentals", "bike", str(bike, "id"), "active", "true") == null
                && (v == null || same(v, "phone", u, "phone"));
    }

    private static boolean holds(JsonObject u, JsonObject bike) {
        JsonObject v = reservationOf(u), r = activeRental(u);
        return v != null && same(v, "bike", bike, "id") || r != null && same(r, "bike", bike, "id");
    }

    private static JsonObject reservationOf(JsonObject u) {
        return find("reservations", "phone", str(u, "phone"));
    }

    private static JsonObject bike(JsonObject s, String id) {
        JsonObject b = find("bikes", "id", Objects.toString(id, ""));
        if (b == null || s != null && !same(b, "system", s, "id")) throw fail(404, "No bike number " + id + " here");
        return b;
    }

    private static JsonObject bikeOf(JsonObject rec) {
        return find("bikes", "id", str(rec, "bike"));
    }

    private static JsonObject bikeFull(JsonObject bike) {
        JsonObject j = pick(bike, LOCK_KEYS);
        j.add("unlock_code", el(str(bike, "lock_code")));
        j.addProperty("on_rental", find("rentals", "bike", str(bike, "id"), "active", "true") != null);
        return j;
    }

    private static boolean scooter(JsonObject bike) {
        return str(bike, "asset_type").contains("e-scooter");
    }

    private static String category(JsonObject bike) {
        return scooter(bike) ? "e-scooter" : str(bike, "asset_type");
    }

    private static JsonArray updateLocations(JsonObject b) {
        JsonArray out = new JsonArray();
        if (!b.has("bike_lat_lngs") || !b.get("bike_lat_lngs").isJsonArray()) throw fail(400, "bike_lat_lngs is missing");
        for (JsonElement e : b.getAsJsonArray("bike_lat_lngs")) {
            JsonObject o = e.getAsJsonObject();
            double[] at = point(str(o, "lat"), str(o, "lng"));
            for (JsonObject bike : list("bikes"))
                if (at != null && !empty(str(bike, "mac_address")) && str(bike, "mac_address").equalsIgnoreCase(str(o, "mac_address"))) {
                    move(bike, at);
                    out.add(pick(bike, DATUM_KEYS));
                }
        }
        return out;
    }

    // --- rentals

    private static JsonObject startRental(JsonObject u, JsonObject s, JsonObject b) {
        JsonObject bike = bike(s, str(b, "bike_id"));
        gate(u, s, bike);
        JsonObject mine = reservationOf(u);
        if (mine != null && !same(mine, "bike", bike, "id")) throw fail(400, "You hold a reservation for another bike");
        if (!available(bike, u)) throw fail(400, "Number " + str(bike, "name") + " is not free");
        list("reservations").remove(mine);
        JsonObject plan = plansOf(s).stream().filter(p -> category(bike).equals(str(p, "category")) && selected(u, p)).findFirst().orElse(null);
        double[] at = point(str(b, "lat"), str(b, "lng"));
        JsonArray path = new JsonArray();
        path.add(latLng(at != null ? at : pos(bike)));
        JsonObject r = obj("id", id(), "phone", str(u, "phone"), "bike", bike.get("id"), "system", s.get("id"), "plan", plan == null ? null : plan.get("id"),
                "start", now(), "end", 0, "active", true, "paused", false, "paused_at", 0, "paused_secs", 0,
                "pre_lock_code", str(b, "pre_lock_code"), "lock_duration", str(b, "duration"), "path", path);
        list("rentals").add(r);
        if (scooter(bike)) {
            bike.addProperty("locked", false);
            bike.addProperty("pin", false);
        }
        return obj("message", "Enjoy your ride", "rental_id", str(r, "id"));
    }

    private static JsonObject endRental(JsonObject u, JsonObject b) {
        JsonObject r = myRental(u, str(b, "rental_id"));
        if (!bool(r, "active")) throw fail(400, "This ride has already ended");
        JsonObject s = system(str(r, "system")), bike = bikeOf(r);
        JsonArray path = r.getAsJsonArray("path");
        double[] end = point(str(b, "lat"), str(b, "lng"));
        if (end == null) end = new double[]{num(path.get(path.size() - 1).getAsJsonObject(), "lat", 0), num(path.get(path.size() - 1).getAsJsonObject(), "lng", 0)};
        boolean force = bool(b, "force_end");
        if (!force) {
            String qr = str(b, "station_qr_code");
            if (bool(s, "capture_system_qr_code") && empty(qr)) throw fail(400, "Scan the code of a station to end the ride");
            if (bool(s, "capture_system_qr_code")) stationQr(s, qr);
            if (bool(s, "capture_locked_bike_image") && empty(str(b, "locked_bike_image"))) throw fail(400, "Take a photo of the locked " + category(bike) + " to end the ride");
            if (inside(s, "no_parking_area", end)) throw fail(400, "You cannot end the ride in a no-parking zone");
            if (s.getAsJsonArray("service_area").size() > 0 && !inside(s, "service_area", end)) throw fail(400, "Bring the " + category(bike) + " back into the service area to end the ride");
        }
        long t = now();
        if (bool(r, "paused")) r.addProperty("paused_secs", lng(r, "paused_secs") + t - lng(r, "paused_at"));
        path.add(latLng(end));
        for (String k : new String[]{"station_qr_code", "locked_bike_image", "end_method", "end_comment"}) r.add(k, el(str(b, k)));
        r.addProperty("reason", lng(b, "reason"));
        r.addProperty("end_request", force);
        r.addProperty("active", false);
        r.addProperty("paused", false);
        r.addProperty("end", t);
        move(bike, end);
        bike.addProperty("locked", true);
        long cost = cost(r);
        r.addProperty("cost", cost);
        if (cost > 0) charge(u, cost, "rental", r.get("id"));
        return ended(u, r);
    }

    /** The end-of-ride answer (APIResultData): charge, summary and card. */
    private static JsonObject ended(JsonObject u, JsonObject r) {
        JsonObject bike = bikeOf(r), s = system(str(r, "system"));
        JsonArray path = r.getAsJsonArray("path"), summary = new JsonArray();
        String name = str(bike, "name");
        summary.add(obj("rental_id", r.get("id"), "bike_name", name.matches("\\d{1,9}") ? (Object) Integer.valueOf(name) : name,
                "asset_type", str(bike, "asset_type"), "start_time", lng(r, "start"), "end_time", lng(r, "end"),
                "duration", Math.max(0, ridden(r) / 60) + " min", "distance", distance(length(path), s),
                "start_location", where(path.get(0)), "end_location", where(path.get(path.size() - 1)),
                "charge_amount", money(lng(r, "cost")), "end_mode", endMode(r), "rental_ended", true));
        return obj("message", "Your ride has ended", "charge_amount", money(lng(r, "cost")), "rental", summary,
                "last4", defaultLast4(u), "rate_in_store", false, "is_rental_ended", true);
    }

    private static String endMode(JsonObject r) {
        if (!empty(str(r, "end_method"))) return str(r, "end_method");
        for (JsonElement e : seed.getAsJsonArray("end_reasons"))
            if (lng(e.getAsJsonObject(), "id") == lng(r, "reason")) return str(e.getAsJsonObject(), "reason");
        return "app";
    }

    private static long ridden(JsonObject r) {
        long end = bool(r, "active") ? now() : lng(r, "end");
        long paused = lng(r, "paused_secs") + (bool(r, "active") && bool(r, "paused") ? now() - lng(r, "paused_at") : 0);
        return Math.max(0, end - lng(r, "start") - paused);
    }

    /** Cents for a ride: base price plus the rate for each started increment beyond the free ones. */
    private static long cost(JsonObject r) {
        JsonObject p = str(r, "plan") == null ? null : find("plans", "id", str(r, "plan"));
        if (p == null || bool(p, "is_completely_free")) return 0;
        long inc = Math.max(60, lng(p, "rental_increment")), periods = (ridden(r) + inc - 1) / inc;
        return lng(p, "rental_base_price") + lng(p, "rental_rate") * Math.max(0, periods - lng(p, "free_periods_per_trip"));
    }

    private static JsonObject pause(JsonObject u, JsonObject b) {
        JsonObject r = myRental(u, str(b, "rental_id")), s = system(str(r, "system")), bike = bikeOf(r);
        if (!bool(r, "active")) throw fail(400, "This ride has already ended");
        if (!bool(s, "pause_needed")) throw fail(400, "Rides cannot be paused in " + str(s, "name"));
        boolean p = bool(b, "pause");
        if (p != bool(r, "paused")) {
            if (p) r.addProperty("paused_at", now());
            else r.addProperty("paused_secs", lng(r, "paused_secs") + now() - lng(r, "paused_at"));
            r.addProperty("paused", p);
            if (scooter(bike)) bike.addProperty("locked", p);
        }
        return msg(p ? "Your ride is paused" : "Your ride goes on");
    }

    private static JsonObject myRental(JsonObject u, String id) {
        JsonObject r = find("rentals", "id", Objects.toString(id, ""));
        if (r == null || !same(r, "phone", u, "phone")) throw fail(404, "No ride " + id + " of yours");
        return r;
    }

    private static JsonObject activeRental(JsonObject u) {
        return find("rentals", "phone", str(u, "phone"), "active", "true");
    }

    private static JsonObject rentalJson(JsonObject r) {
        JsonObject j = bikeFull(bikeOf(r));
        j.add("rental_id", r.get("id"));
        j.addProperty("start_time", lng(r, "start"));
        j.addProperty("paused", bool(r, "paused"));
        return j;
    }

    private static JsonObject active(JsonObject u) {
        JsonArray reservations = new JsonArray(), rentals = new JsonArray(), payments = new JsonArray();
        JsonObject r = activeRental(u), v = reservationOf(u);
        if (r != null) rentals.add(rentalJson(r));
        if (v != null) reservations.add(bikeFull(bikeOf(v)));
        for (JsonObject p : unpaid(u)) {
            JsonObject ride = find("rentals", "id", str(p, "rental")), j = rentalJson(ride);
            j.addProperty("end_time", lng(ride, "end"));
            j.addProperty("charge_amount", money(lng(p, "amount")));
            j.addProperty("on_rental", false);
            j.addProperty("system_name", str(system(str(ride, "system")), "name"));
            payments.add(j);
        }
        return obj("active_rental", r != null, "end_rental_request", endRequest(u) != null, "reservations", reservations,
                "rentals", rentals, "payments", payments);
    }

    /** A ride ended with force_end waits for the operator's check for an hour after it ended. */
    private static JsonObject endRequest(JsonObject u) {
        return list("rentals").stream().filter(r -> same(r, "phone", u, "phone") && bool(r, "end_request") && now() - lng(r, "end") < 3600)
                .findFirst().orElse(null);
    }

    private static JsonObject endRequestStatus(JsonObject u) {
        JsonObject r = endRequest(u);
        return obj("status", r == null ? 0 : 1, "is_rental_ended", r != null,
                "message", r == null ? "No end-of-ride request is open" : "Your request to end ride " + str(r, "id") + " is being checked");
    }

    private static JsonObject heartbeat(JsonObject u, JsonObject b) {
        record("heartbeats", u, b);
        JsonObject r = find("rentals", "id", Objects.toString(str(b, "trip_id"), ""));
        if (r == null || !same(r, "phone", u, "phone")) return msg("No ride to follow");
        if (!bool(r, "active")) return ended(u, r);
        JsonObject bike = bikeOf(r);
        double[] at = point(str(b, "latitude"), str(b, "longitude"));
        if (at != null && !bool(r, "paused")) {
            r.getAsJsonArray("path").add(latLng(at));
            move(bike, at);
        }
        return scooter(bike) ? obj("message", "ok", "latitude", num(bike, "latitude", 0), "longitude", num(bike, "longitude", 0)) : msg("ok");
    }

    private static JsonObject unlockCode(JsonObject u, JsonObject b) {
        JsonObject bike = bike(null, str(b, "bike_id"));
        if (!"republic".equalsIgnoreCase(str(bike, "lock_type"))) throw fail(400, "Number " + str(bike, "name") + " has no code lock");
        if (!holds(u, bike)) throw fail(403, "Reserve number " + str(bike, "name") + " first");
        byte[] code = new byte[16];
        random.nextBytes(code);
        JsonObject j = bikeFull(bike);
        j.addProperty("unlock_code", hex(code));
        return j;
    }

    private static JsonObject scooter(JsonObject u, JsonObject b, String command) {
        JsonObject bike = bike(null, str(b, "id"));
        if (!scooter(bike)) throw fail(400, "Number " + str(bike, "name") + " is not an e-scooter");
        JsonObject r = activeRental(u);
        boolean riding = r != null && same(r, "bike", bike, "id");
        if (!riding && !holds(u, bike)) throw fail(403, "E-scooter " + str(bike, "name") + " is not yours");
        switch (command) {
            case "lock":
            case "unlock":
                if (!riding) throw fail(403, "Start a ride on e-scooter " + str(bike, "name") + " first");
                bike.addProperty("locked", command.equals("lock"));
                if (command.equals("unlock")) bike.addProperty("pin", false);
                return msg("E-scooter " + str(bike, "name") + (command.equals("lock") ? " is locking" : " is unlocking"));
            case "status":
                return obj("status", bool(bike, "locked") ? 1 : 0, "message", bool(bike, "locked") ? "locked" : "unlocked",
                        "latitude", num(bike, "latitude", 0), "longitude", num(bike, "longitude", 0));
            case "pin":
                return obj("status", bool(bike, "pin") ? 1 : 0, "message", bool(bike, "pin") ? "The cable pin is in" : "The cable pin is out");
            default:
                bike.addProperty("beeps", lng(bike, "beeps") + 1);
                return msg("E-scooter " + str(bike, "name") + " is beeping");
        }
    }

    private static JsonObject rate(JsonObject u, JsonObject b) {
        JsonObject r = myRental(u, str(b, "id"));
        if (bool(r, "active")) throw fail(400, "Rate the ride once it has ended");
        long rating = lng(b, "rating");
        if (rating < -1 || rating > 5) throw fail(400, "A rating goes from 1 to 5 stars");
        r.addProperty("rating", rating);
        return obj("message", rating < 1 ? "Rating skipped" : "Thanks for rating your ride", "rate_in_store", rating == 5);
    }

    private static JsonObject stationQr(JsonObject s, String code) {
        if (empty(code)) throw fail(400, "Scan the code of a station");
        for (JsonElement e : s.getAsJsonArray("stations"))
            if (code.trim().equalsIgnoreCase(str(e.getAsJsonObject(), "qr_code"))) return msg("Station " + str(e.getAsJsonObject(), "name") + " checked");
        throw fail(400, "This code is not on a station of " + str(s, "name"));
    }

    private static JsonObject report(JsonObject u, JsonObject s, JsonObject b) {
        String name = str(b, "bike_name");
        if (empty(name) && empty(str(b, "issue_image"))) throw fail(400, "Give the bike number or a photo");
        if (!empty(name) && list("bikes").stream().noneMatch(x -> same(x, "system", s, "id") && name.trim().equals(str(x, "name"))))
            throw fail(404, "No bike number " + name + " in " + str(s, "name"));
        return msg("Thanks! Report " + str(record("reports", u, b), "id") + " was sent");
    }

    private static JsonArray history(JsonObject u) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : list("rentals")) {
            if (!same(r, "phone", u, "phone") || bool(r, "active")) continue;
            JsonObject bike = bikeOf(r), p = str(r, "plan") == null ? null : find("plans", "id", str(r, "plan"));
            JsonObject pay = find("payments", "rental", str(r, "id"));
            out.add(obj("type", "rental", "rental_id", str(r, "id"), "asset_type", str(bike, "asset_type"), "created", lng(r, "start"),
                    "ended", lng(r, "end"), "rental_ended", true, "bike_name", str(bike, "name"), "name", str(bike, "name"),
                    "description", str(bike, "description"), "distance", distance(length(r.getAsJsonArray("path")), system(str(r, "system"))),
                    "start_location", where(r.getAsJsonArray("path").get(0)), "end_location", where(r.getAsJsonArray("path").get(r.getAsJsonArray("path").size() - 1)),
                    "cost", lng(r, "cost"), "charge_amount", money(lng(r, "cost")), "plan_name", p == null ? "" : str(p, "name"),
                    "is_completely_free", p == null || bool(p, "is_completely_free"), "card_last4", pay == null ? "" : str(pay, "card")));
        }
        for (JsonObject pay : list("payments")) {
            if (!same(pay, "phone", u, "phone") || str(pay, "plan") == null || !bool(pay, "paid")) continue;
            JsonObject j = pick(find("plans", "id", str(pay, "plan")), PLAN_KEYS.replace(",display_text", ""));
            String text = str(find("plans", "id", str(pay, "plan")), "display_text");
            j.add("display_text", el(empty(text) ? null : text));
            j.addProperty("type", "plan");
            j.addProperty("created", lng(pay, "created"));
            j.addProperty("ended", lng(pay, "created") + lng(j, "duration"));
            j.addProperty("plan_name", str(j, "name"));
            j.addProperty("asset_type", str(j, "category"));
            j.addProperty("charge_amount", money(lng(pay, "amount")));
            j.addProperty("card_last4", str(pay, "card"));
            out.add(j);
        }
        out.sort(Comparator.comparingLong(h -> -lng(h, "created")));
        return wrap(out);
    }

    // --- cards, payments, plans

    private static JsonArray cards(JsonObject u) {
        return u.getAsJsonArray("cards");
    }

    private static JsonObject card(JsonObject u, JsonObject b) {
        for (JsonElement c : cards(u)) if (Objects.equals(str(b, "card_id"), str(c.getAsJsonObject(), "id"))) return c.getAsJsonObject();
        throw fail(404, "No such card");
    }

    private static String defaultLast4(JsonObject u) {
        for (JsonElement c : cards(u)) if (bool(c.getAsJsonObject(), "default")) return str(c.getAsJsonObject(), "last4");
        return "";
    }

    /** Stripe card tokens as the Stripe stand-in makes them: tok_LAST4_MM_YYYY_Brand (other tokens give an "Unknown" card). */
    private static JsonObject addCard(JsonObject u, JsonObject b) {
        String tok = str(b, "token");
        if (empty(tok)) throw fail(400, "The card token is missing");
        if (!usedTokens.add(tok)) throw fail(400, "This card token was already used");
        Matcher m = Pattern.compile("tok_(\\d{4})_(\\d{1,2})_(\\d{2,4})_(.+)").matcher(tok);
        String digits = tok.replaceAll("\\D", "");
        JsonObject c = m.matches()
                ? obj("brand", m.group(4).replace('_', ' '), "last4", m.group(1), "exp_month", Integer.valueOf(m.group(2)), "exp_year", Integer.valueOf(m.group(3)))
                : obj("brand", "Unknown", "last4", digits.length() >= 4 ? digits.substring(digits.length() - 4) : "0000", "exp_month", 0, "exp_year", 0);
        c.addProperty("id", "card_" + id());
        c.addProperty("name", (Objects.toString(str(u, "first_name"), "") + " " + Objects.toString(str(u, "last_name"), "")).trim());
        c.addProperty("default", cards(u).size() == 0);
        cards(u).add(c);
        return obj("message", "Card added", "last4", str(c, "last4"), "brand", str(c, "brand"));
    }

    private static JsonObject deleteCard(JsonObject u, JsonObject b) {
        JsonObject c = card(u, b);
        if (cards(u).size() == 1 && (activeRental(u) != null || !unpaid(u).isEmpty())) throw fail(400, "Your only card is needed for your ride or pending payment");
        cards(u).remove(c);
        if (bool(c, "default") && cards(u).size() > 0) cards(u).get(0).getAsJsonObject().addProperty("default", true);
        return msg("Card removed");
    }

    private static JsonObject charge(JsonObject u, long cents, String kind, JsonElement ref) {
        JsonObject p = obj("id", id(), "phone", str(u, "phone"), kind, ref, "amount", cents, "created", now(),
                "paid", bool(u, "billing_ok") && cards(u).size() > 0, "card", defaultLast4(u));
        list("payments").add(p);
        return p;
    }

    private static List<JsonObject> unpaid(JsonObject u) {
        return list("payments").stream().filter(p -> same(p, "phone", u, "phone") && !bool(p, "paid") && str(p, "rental") != null).collect(Collectors.toList());
    }

    private static JsonObject payPending(JsonObject u, JsonObject b) {
        JsonObject p = unpaid(u).stream().filter(x -> Objects.equals(str(x, "rental"), str(b, "rental_id"))).findFirst()
                .orElseThrow(() -> fail(404, "Nothing is pending for ride " + str(b, "rental_id")));
        if (cards(u).size() == 0) throw fail(422, "Add a card to pay");
        if (!bool(u, "billing_ok")) throw fail(402, "Your card was declined; " + money(lng(p, "amount")) + " is still pending");
        p.addProperty("paid", true);
        p.addProperty("card", defaultLast4(u));
        return msg("Thank you, " + money(lng(p, "amount")) + " was paid");
    }

    private static List<JsonObject> plansOf(JsonObject s) {
        return list("plans").stream().filter(p -> same(p, "system", s, "id")).collect(Collectors.toList());
    }

    private static JsonObject plan(JsonObject s, String id) {
        return plansOf(s).stream().filter(p -> Objects.equals(str(p, "id"), id)).findFirst().orElseThrow(() -> fail(404, "No plan " + id + " in " + str(s, "name")));
    }

    private static boolean purchased(JsonObject u, JsonObject p) {
        JsonElement e = u.getAsJsonObject("plans").get(str(p, "id"));
        return e != null && (e.getAsLong() == 0 || e.getAsLong() > now());
    }

    private static boolean selected(JsonObject u, JsonObject p) {
        JsonElement e = u.getAsJsonObject("selected").get(str(p, "system") + "/" + str(p, "category"));
        return e != null && e.getAsString().equals(str(p, "id")) && purchased(u, p);
    }

    private static JsonObject planJson(JsonObject u, JsonObject p) {
        JsonObject j = pick(p, PLAN_KEYS);
        JsonElement e = u.getAsJsonObject("plans").get(str(p, "id"));
        j.addProperty("purchased", purchased(u, p));
        j.addProperty("selected", selected(u, p));
        j.addProperty("pending", false);
        j.addProperty("rejected", false);
        j.addProperty("expiration_date", e == null ? 0 : e.getAsLong());
        return j;
    }

    private static JsonArray plans(JsonObject u, JsonObject s) {
        member(u, s);
        return wrap(plansOf(s).stream().map(p -> planJson(u, p)).collect(Collectors.toList()));
    }

    private static JsonObject selectPlan(JsonObject u, JsonObject s, JsonObject b) {
        member(u, s);
        JsonObject p = plan(s, str(b, "plan_id"));
        if (!purchased(u, p)) throw fail(400, "Buy " + str(p, "name") + " first");
        u.getAsJsonObject("selected").add(str(p, "system") + "/" + str(p, "category"), p.get("id"));
        return obj("message", str(p, "name") + " is now your default plan", "plan_data", startup(u, s));
    }

    private static JsonObject purchasePlan(JsonObject u, JsonObject s, JsonObject b) {
        member(u, s);
        JsonObject p = plan(s, str(b, "plan_id"));
        if (purchased(u, p)) throw fail(400, "You already have " + str(p, "name"));
        if (lng(p, "cost") > 0) {
            if (cards(u).size() == 0) throw fail(422, "Add a card to buy a plan");
            if (!bool(u, "billing_ok")) throw fail(402, "Your card was declined; " + str(p, "name") + " was not bought");
            charge(u, lng(p, "cost"), "plan", p.get("id"));
        }
        u.getAsJsonObject("plans").addProperty(str(p, "id"), lng(p, "duration") > 0 ? now() + lng(p, "duration") : 0);
        return msg("You bought " + str(p, "name"));
    }

    // ------------------------------------------------------------------ Google Directions and Distance Matrix

    private static Reply maps(HttpExchange ex, String path, Map<String, String> q, byte[] body) {
        if (!Objects.equals(q.get("key"), str(seed.getAsJsonObject("creds"), "GOOGLE_PLACES_KEY")))
            return json(200, obj("status", "REQUEST_DENIED", "error_message", "The provided API key is invalid."));
        double kmh = q.getOrDefault("mode", "walking").equals("bicycling") ? 15 : q.getOrDefault("mode", "walking").equals("walking") ? 5 : 30;
        // Without units=imperial the text fields come out metric, whereas Google picks the unit
        // system of the origin's country or region; the numeric value fields are metres and
        // seconds either way.
        boolean metric = !"imperial".equals(q.get("units"));
        if (path.startsWith("directions/json")) {
            // Only a literal "lat,lng" is understood. A place name or street address, which Google
            // would geocode, gives NOT_FOUND here. Waypoints, alternatives and avoid are ignored,
            // and geocoded_waypoints stays empty where Google lists one entry per place.
            double[] a = point(q.get("origin")), z = point(q.get("destination"));
            if (a == null || z == null) return json(200, obj("status", "NOT_FOUND", "routes", new JsonArray(), "geocoded_waypoints", new JsonArray()));
            List<double[]> line = new ArrayList<>();
            for (int i = 0; i <= 10; i++) line.add(new double[]{a[0] + (z[0] - a[0]) * i / 10, a[1] + (z[1] - a[1]) * i / 10});
            JsonObject leg = leg(a, z, kmh, metric), polyline = obj("points", polyline(line));
            leg.addProperty("start_address", q.get("origin"));
            leg.addProperty("end_address", q.get("destination"));
            JsonObject step = leg(a, z, kmh, metric);
            step.addProperty("travel_mode", q.getOrDefault("mode", "walking").toUpperCase(Locale.US));
            step.addProperty("html_instructions", "Head straight to the destination");
            step.add("polyline", polyline);
            leg.add("steps", wrap(List.of(step)));
            JsonObject route = obj("summary", "Straight line", "legs", wrap(List.of(leg)), "overview_polyline", polyline,
                    "bounds", obj("northeast", latLng(new double[]{Math.max(a[0], z[0]), Math.max(a[1], z[1])}),
                            "southwest", latLng(new double[]{Math.min(a[0], z[0]), Math.min(a[1], z[1])})),
                    "warnings", new JsonArray(), "waypoint_order", new JsonArray(), "copyrights", "Backend stand-in");
            return json(200, obj("status", "OK", "geocoded_waypoints", new JsonArray(), "routes", wrap(List.of(route))));
        }
        if (path.startsWith("distancematrix/json") && q.get("origins") != null && q.get("destinations") != null) {
            // Unlike Google, no limit is put on the number of origins, destinations or elements,
            // so no MAX_ELEMENTS_EXCEEDED answer is possible. Each "|"-separated entry must itself
            // be "lat,lng"; an address gives a NOT_FOUND element instead of being geocoded.
            String[] os = q.get("origins").split("\\|"), ds = q.get("destinations").split("\\|");
            JsonArray rows = new JsonArray();
            for (String o : os) {
                JsonArray elements = new JsonArray();
                for (String d : ds) {
                    double[] a = point(o), z = point(d);
                    JsonObject e = a == null || z == null ? new JsonObject() : leg(a, z, kmh, metric);
                    e.addProperty("status", a == null || z == null ? "NOT_FOUND" : "OK");
                    elements.add(e);
                }
                rows.add(obj("elements", elements));
            }
            // origin_addresses and destination_addresses echo the raw query strings, where Google
            // returns the formatted addresses it resolved.
            return json(200, obj("status", "OK", "origin_addresses", wrap(List.of(os)), "destination_addresses", wrap(List.of(ds)), "rows", rows));
        }
        return json(400, obj("status", "INVALID_REQUEST", "error_message", "Unsupported request " + path));
    }

    private static JsonObject leg(double[] a, double[] z, double kmh, boolean metric) {
        double m = meters(a, z);
        long secs = Math.round(m / (kmh / 3.6)), mins = Math.max(1, Math.round(secs / 60.0));
        String time = mins < 60 ? mins + (mins == 1 ? " min" : " mins")
                : mins / 60 + (mins / 60 == 1 ? " hour " : " hours ") + mins % 60 + (mins % 60 == 1 ? " min" : " mins");
        double mi = m / 1609.344;
        String dist = metric ? (m < 1000 ? Math.round(m) + " m" : String.format(Locale.US, "%.1f km", m / 1000))
                : (mi < 0.1 ? Math.round(m * 3.28084) + " ft" : String.format(Locale.US, "%.1f mi", mi));
        return obj("distance", obj("value", Math.round(m), "text", dist), "duration", obj("value", secs, "text", time),
                "start_location", latLng(a), "end_location", latLng(z));
    }

    /** Google's encoded polyline format. */
    private static String polyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long v : new long[]{lat - lastLat, lng - lastLng}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                for (; v >= 0x20; v >>= 5) sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                sb.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ S3 (AWS SDK, path-style requests)

    private static Reply s3(HttpExchange ex, String path, Map<String, String> q, byte[] body) {
        JsonObject creds = seed.getAsJsonObject("creds");
        int slash = path.indexOf('/');
        String bucket = slash < 0 ? path : path.substring(0, slash), key = slash < 0 ? "" : path.substring(slash + 1);
        if (!bucket.equals(str(creds, "S3_BUCKET_NAME"))) return s3Error(404, "NoSuchBucket", "The bucket " + bucket + " does not exist");
        switch (ex.getRequestMethod()) {
            case "PUT":
                String auth = Objects.toString(ex.getRequestHeaders().getFirst("Authorization"), "");
                // Only the access-key id inside the Authorization header is checked. S3 also
                // recomputes the SigV4 signature, which is ignored here, so a request signed with
                // a wrong secret key still stores the object.
                if (!auth.contains("Credential=" + str(creds, "S3_ACCESS_KEY") + "/")) return s3Error(403, "InvalidAccessKeyId", "The access key is not known");
                boolean chunked = Objects.toString(ex.getRequestHeaders().getFirst("x-amz-content-sha256"), "").startsWith("STREAMING-");
                // The chunk-signature of each aws-chunked chunk is skipped rather than verified as
                // S3 does. x-amz-decoded-content-length is not compared with the length of the
                // result.
                byte[] data = chunked ? dechunk(body) : body;
                objects.put(bucket + "/" + key, data);
                Reply r = new Reply(200, "application/xml", new byte[0]);
                r.headers.put("ETag", "\"" + hex(md5(data)) + "\"");
                return r;
            // GET checks no credentials at all, while S3 refuses an unsigned read of a private
            // object with 403. A GET on the bucket itself has an empty key and gets NoSuchKey
            // here, where S3 would list the bucket.
            case "GET":
                byte[] found = objects.get(bucket + "/" + key);
                if (found == null) return s3Error(404, "NoSuchKey", "The key " + key + " does not exist");
                // The Content-Type sent with the PUT is not kept. It is guessed from the key's
                // file name, falling back to application/octet-stream, whereas S3 returns the type
                // stored with the object; user metadata is dropped as well.
                return new Reply(200, Objects.toString(URLConnection.guessContentTypeFromName(key), "application/octet-stream"), found);
            default:
                // HEAD, DELETE, POST for multipart uploads and every other object or bucket call
                // that S3 supports all get 405 here.
                return s3Error(405, "MethodNotAllowed", ex.getRequestMethod() + " is not supported");
        }
    }

    private static Reply s3Error(int code, String error, String message) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + error + "</Code><Message>" + message + "</Message></Error>";
        return new Reply(code, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** The aws-chunked body: "hex-size;chunk-signature=...\r\n" + bytes + "\r\n", ending with a size-0 chunk. */
    private static byte[] dechunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < in.length) {
            int eol = i;
            while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) eol++;
            int size = Integer.parseInt(new String(in, i, eol - i, StandardCharsets.ISO_8859_1).split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(in, eol + 2, size);
            i = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ state

    /** Back to the seed data, on the same address (tests that need a fresh state for each test). */
    public static synchronized void reset() throws IOException {
        seed = loadSeed();
        db.clear();
        pendingOtp.clear();
        sentSms.clear();
        otpExpires.clear();
        objects.clear();
        usedTokens.clear();
        nextId = 1;
        for (String kind : new String[]{"systems", "bikes", "plans", "ads", "users"})
            for (JsonElement e : seed.getAsJsonArray(kind)) list(kind).add(e.getAsJsonObject().deepCopy());
        for (JsonObject b : list("bikes")) {
            b.add("SYSTEM", b.get("system"));
            b.addProperty("active", true);
            b.addProperty("repair_active", false);
            b.addProperty("locked", true);
            b.addProperty("pin", true);
        }
        for (JsonObject u : list("users")) u.addProperty("phone", phone(str(u, "phone")));
        for (JsonObject a : list("ads")) {
            a.addProperty("valid_from", now() - 86400);
            a.addProperty("valid_to", now() + 86400 * lng(a, "valid_days"));
        }
    }

    private static JsonObject loadSeed() throws IOException {
        try (InputStream in = BackendStub.class.getResourceAsStream("/backend-seed.json")) {
            if (in != null) return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        Path file = System.getProperty("brite.backendSeed") != null ? Paths.get(System.getProperty("brite.backendSeed")) : null;
        for (Path dir = Paths.get("").toAbsolutePath(); file == null && dir != null; dir = dir.getParent())
            if (Files.exists(dir.resolve("stubs/backend-seed.json"))) file = dir.resolve("stubs/backend-seed.json");
        if (file == null) throw new IOException("stubs/backend-seed.json not found from " + Paths.get("").toAbsolutePath());
        return new JsonParser().parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static List<JsonObject> list(String kind) {
        return db.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    /** The first record of the kind whose fields equal the given values (pairs of key, value). */
    private static JsonObject find(String kind, String... kv) {
        next:
        for (JsonObject o : list(kind)) {
            for (int i = 0; i < kv.length; i += 2) if (!kv[i + 1].equals(str(o, kv[i]))) continue next;
            return o;
        }
        return null;
    }

    private static JsonObject user(String phone) {
        return find("users", "phone", phone);
    }

    private static JsonObject newUser(String phone) {
        JsonObject u = obj("phone", phone, "email", null, "first_name", null, "last_name", null,
                "license_number", "", "license_front", "", "license_back", "", "systems", new JsonObject(),
                "cards", new JsonArray(), "plans", new JsonObject(), "selected", new JsonObject());
        list("users").add(u);
        return u;
    }

    private static JsonObject system(String idOrName) {
        for (JsonObject s : list("systems")) if (idOrName.equals(str(s, "id")) || idOrName.equalsIgnoreCase(str(s, "name"))) return s;
        return null;
    }

    private static JsonObject record(String kind, JsonObject u, JsonObject body) {
        JsonObject rec = body.deepCopy();
        rec.addProperty("id", id());
        rec.addProperty("phone", str(u, "phone"));
        rec.addProperty("time", now());
        list(kind).add(rec);
        return rec;
    }

    private static <T> T need(T value, String what) {
        if (value == null) throw new IllegalArgumentException("No " + what + " in the backend stand-in");
        return value;
    }

    private static int id() {
        return nextId++;
    }

    private static String token() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        return hex(b);
    }

    /** Seconds, from the clock the caller's code sees (Robolectric's own clock inside a test). */
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String phone(String raw) {
        return Objects.toString(raw, "").replaceAll("[^+0-9]", "");
    }

    private static String money(long cents) {
        return String.format(Locale.US, "$%.2f", cents / 100.0);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ------------------------------------------------------------------ geometry

    private static double[] pos(JsonObject o) {
        return new double[]{num(o, "latitude", 0), num(o, "longitude", 0)};
    }

    private static void move(JsonObject o, double[] at) {
        o.addProperty("latitude", at[0]);
        o.addProperty("longitude", at[1]);
    }

    private static JsonObject latLng(double[] p) {
        return obj("lat", p[0], "lng", p[1]);
    }

    private static String where(JsonElement latLng) {
        return num(latLng.getAsJsonObject(), "lat", 0) + "," + num(latLng.getAsJsonObject(), "lng", 0);
    }

    /** "lat,lng", or null when it is not one. */
    private static double[] point(String latLng) {
        String[] p = Objects.toString(latLng, "").split(",");
        return p.length == 2 ? point(p[0], p[1]) : null;
    }

    private static double[] point(String lat, String lng) {
        try {
            double a = Double.parseDouble(lat.trim()), b = Double.parseDouble(lng.trim());
            return Math.abs(a) <= 90 && Math.abs(b) <= 180 ? new double[]{a, b} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Great-circle distance in metres. */
    private static double meters(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static double length(JsonArray path) {
        double m = 0;
        for (int i = 1; i < path.size(); i++) {
            JsonObject a = path.get(i - 1).getAsJsonObject(), b = path.get(i).getAsJsonObject();
            m += meters(new double[]{num(a, "lat", 0), num(a, "lng", 0)}, new double[]{num(b, "lat", 0), num(b, "lng", 0)});
        }
        return m;
    }

    private static String distance(double m, JsonObject s) {
        return "imperial".equalsIgnoreCase(str(s, "unit_type")) ? String.format(Locale.US, "%.2f mi", m / 1609.344)
                : String.format(Locale.US, "%.2f km", m / 1000);
    }

    /** Whether the point lies in one of the system's zones of that kind (ray casting over polygon_data). */
    private static boolean inside(JsonObject s, String kind, double[] p) {
        for (JsonElement z : s.getAsJsonArray(kind)) {
            JsonArray poly = z.getAsJsonObject().getAsJsonArray("polygon_data");
            boolean in = false;
            for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
                double yi = num(poly.get(i).getAsJsonObject(), "lat", 0), xi = num(poly.get(i).getAsJsonObject(), "lng", 0);
                double yj = num(poly.get(j).getAsJsonObject(), "lat", 0), xj = num(poly.get(j).getAsJsonObject(), "lng", 0);
                if ((yi > p[0]) != (yj > p[0]) && p[1] < (xj - xi) * (p[0] - yi) / (yj - yi) + xi) in = !in;
            }
            if (in) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ JSON helpers

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
        return o;
    }

    private static JsonObject msg(String message) {
        return obj("message", message);
    }

    private static JsonArray wrap(Collection<?> items) {
        return (JsonArray) el(items);
    }

    private static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object x : (Collection<?>) v) a.add(el(x));
            return a;
        }
        return new JsonPrimitive(v.toString());
    }

    private static JsonObject pick(JsonObject src, String keys) {
        JsonObject o = new JsonObject();
        for (String k : keys.split(",")) if (src.has(k)) o.add(k, src.get(k).deepCopy());
        return o;
    }

    /** A primitive as text; whole numbers without ".0", so ids compare as text. */
    private static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isNumber() && p.getAsDouble() == Math.rint(p.getAsDouble()) && Math.abs(p.getAsDouble()) < 1e15)
            return Long.toString((long) p.getAsDouble());
        return p.getAsString();
    }

    private static double num(JsonObject o, String k, double def) {
        try {
            String s = str(o, k);
            return s == null ? def : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static long lng(JsonObject o, String k) {
        return (long) num(o, k, 0);
    }

    private static boolean bool(JsonObject o, String k) {
        return "true".equalsIgnoreCase(str(o, k));
    }

    private static boolean same(JsonObject a, String ka, JsonObject b, String kb) {
        return str(a, ka) != null && str(a, ka).equals(str(b, kb));
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
