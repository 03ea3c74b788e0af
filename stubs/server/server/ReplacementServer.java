// Replacement for the app's back end, which can't be had: core of a small in-memory server (HTTP, sessions, cookies, params, data).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplacementServer implements AutoCloseable {
    public interface Handler { Object handle(Req r) throws Exception; }

    public final JSONObject data;
    public final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    public final Map<String, String> lastOtps = new ConcurrentHashMap<>();
    final Map<String, Object[]> otps = new ConcurrentHashMap<>();
    final Random random = new Random();
    private final List<Object[]> routes = new ArrayList<>();
    private final HttpServer http;

    public ReplacementServer(int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
        times(data, now());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        AccountRoutes.register(this);
        AssetRoutes.register(this);
        AlertSettingRoutes.register(this);
        GeofenceRoutes.register(this);
        ShareRoutes.register(this);
        MessageRoutes.register(this);
        UserRoutes.register(this);
        BillingRoutes.register(this);
        RoutingRoutes.register(this);
    }

    public ReplacementServer start() { http.start(); return this; }

    public void stop() { http.stop(0); }

    @Override public void close() { stop(); }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("server.port", 8080);
        ReplacementServer s = new ReplacementServer(port).start();
        System.out.println("Replacement server listening on " + s.baseUrl());
    }

    // ---- test hooks ----
    public String lastOtp(String username) { return lastOtps.get(username); }

    public String paymentSignature(String orderId, String paymentId) throws Exception { return BillingRoutes.signature(this, orderId, paymentId); }

    public synchronized void report(int asset, double lat, double lng, int status, double speed) { AssetRoutes.report(this, asset, lat, lng, status, speed); }

    public synchronized void endSessions(String username) {
        JSONObject u = userNamed(username);
        sessions.values().removeIf(id -> u != null && id == u.optInt("id"));
    }

    // ---- routing ----
    public void on(String pattern, Handler h) { route(pattern, true, h); }

    public void open(String pattern, Handler h) { route(pattern, false, h); }

    private void route(String pattern, boolean auth, Handler h) {
        String re = pattern.replaceAll("\\{\\w+\\}", "([^/]+)").replaceAll("/$", "");
        routes.add(new Object[] {Pattern.compile(re + "/?"), auth, h});
    }

    private synchronized void serve(HttpExchange ex) throws IOException {
        Req r = new Req(this, ex);
        Object out = Reply.text(404, "Not found: " + r.path);
        try {
            r.read();
            for (Object[] rt : routes) {
                Matcher m = ((Pattern) rt[0]).matcher(r.path);
                if (!m.matches()) continue;
                r.groups = new String[m.groupCount()];
                for (int i = 0; i < r.groups.length; i++) r.groups[i] = m.group(i + 1);
                out = (Boolean) rt[1] && r.user == null ? err("AUTH") : ((Handler) rt[2]).handle(r);
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = Reply.text(500, "Server error: " + e);
        }
        Reply reply = out instanceof Reply ? (Reply) out
                : new Reply(200, "application/json; charset=utf-8", String.valueOf(out).getBytes(StandardCharsets.UTF_8));
        if (r.cookie("csrftoken") == null) r.setCookie("csrftoken", UUID.randomUUID().toString().replace("-", ""));
        r.cookies.forEach(c -> ex.getResponseHeaders().add("Set-Cookie", c));
        reply.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        ex.getResponseHeaders().add("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(reply.body); }
    }

    /** A reply that is not JSON: status, content type, body and extra headers. */
    public static class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }

        static Reply text(int status, String text) { return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8)); }

        static Reply html(int status, String html) {
            return new Reply(status, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One request: path, form/query params (keys may repeat), JSON body, session user. */
    public static class Req {
        public final ReplacementServer s;
        public final HttpExchange ex;
        public final String path;
        public final Map<String, List<String>> params = new LinkedHashMap<>();
        public JSONObject json, user;
        public String sessionId;
        String[] groups;
        final List<String> cookies = new ArrayList<>();

        Req(ReplacementServer s, HttpExchange ex) {
            this.s = s;
            this.ex = ex;
            path = ex.getRequestURI().getPath();
        }

        void read() throws IOException, JSONException {
            form(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.contains("json") && !body.isEmpty()) json = new JSONObject(body);
            else form(body);
            sessionId = cookie("sessionid");
            Integer id = sessionId == null ? null : s.sessions.get(sessionId);
            user = id == null ? null : s.byId("users", id);
            if (user != null && user.optInt("state") != 1) user = null;
        }

        private void form(String raw) throws IOException {
            if (raw == null || raw.isEmpty()) return;
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
                params.computeIfAbsent(k, x -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }

        public String cookie(String name) {
            for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
                for (String c : h.split(";\\s*")) if (c.startsWith(name + "=")) return c.substring(name.length() + 1);
            return null;
        }

        void setCookie(String name, String value) { cookies.add(name + "=" + value + "; Path=/" + (value.isEmpty() ? "; Max-Age=0" : "")); }

        /** Starts a session for the user and sets the sessionid cookie. */
        void login(JSONObject u) {
            sessionId = UUID.randomUUID().toString().replace("-", "");
            s.sessions.put(sessionId, u.optInt("id"));
            user = u;
            setCookie("sessionid", sessionId);
        }

        public String p(String k) { List<String> v = params.get(k); return v == null || v.isEmpty() ? null : v.get(0); }

        public String p(String k, String def) { String v = p(k); return v == null ? def : v; }

        public int i(String k, int def) { try { return Integer.parseInt(p(k).trim()); } catch (Exception e) { return (int) d(k, def); } }

        public long l(String k, long def) { try { return Long.parseLong(p(k).trim()); } catch (Exception e) { return (long) d(k, def); } }

        public double d(String k, double def) { try { return Double.parseDouble(p(k).trim()); } catch (Exception e) { return def; } }

        public boolean b(String k) { return "true".equalsIgnoreCase(p(k)); }

        public List<String> all(String k) { return params.getOrDefault(k, List.of()); }

        /** Ids sent as repeated keys, as "[3,7]" or as "3,7". */
        public List<Integer> ids(String k) {
            List<Integer> out = new ArrayList<>();
            for (String v : all(k))
                for (String x : v.replaceAll("[\\[\\]\" ]", "").split(",")) if (!x.isEmpty()) out.add((int) Double.parseDouble(x));
            return out;
        }

        public String g(int i) { return groups[i]; }

        public int gi(int i) { return Integer.parseInt(groups[i]); }

        public JSONObject customer() { return s.byId("customers", user.optInt("customer")); }

        public boolean can(int perm) { return s.can(user, perm); }

        /** The caller's security password or an OTP of this purpose. */
        public boolean verified(int purpose) {
            String pw = p("password", ""), otp = p("otp", "");
            if (!pw.isEmpty()) return pw.equals(user.optString("sec_password"));
            return !otp.isEmpty() && s.useOtp(user.optString("username"), purpose, otp);
        }

        /** An asset the session's user may see, or null. */
        public JSONObject asset(int id) {
            for (JSONObject a : s.assetsOf(user)) if (a.optInt("id") == id) return a;
            return null;
        }
    }

    // ---- JSON helpers ----
    public static long now() { return System.currentTimeMillis(); }

    public static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    public static JSONObject put(JSONObject o, String k, Object v) {
        try { return o.put(k, v == null ? JSONObject.NULL : v); } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    public static JSONObject ok() { return obj("error", false); }

    public static JSONObject err(String msg) { return obj("error", true, "error_msg", msg); }

    public static JSONObject fieldErrors(JSONObject errors) { return put(err("Please correct the errors"), "errors", errors); }

    public static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optJSONObject(i));
        return out;
    }

    public static boolean has(JSONArray a, Object v) {
        for (int i = 0; a != null && i < a.length(); i++) if (String.valueOf(a.opt(i)).equals(String.valueOf(v))) return true;
        return false;
    }

    /** A page of a list (1-based) with its last-page flag under the given key. */
    public static JSONObject page(List<?> items, int page, int size, String lastKey) {
        JSONArray out = new JSONArray();
        int from = Math.max(0, (page - 1) * size);
        for (int i = from; i < Math.min(items.size(), from + size); i++) out.put(items.get(i));
        return put(put(ok(), "data", out), lastKey, from + size >= items.size());
    }

    /** Seed times: "x_ago" (minutes before now) and "x_in" (days after now) become "x" in epoch ms. */
    static void times(Object o, long now) {
        if (o instanceof JSONArray) for (Object x : objects((JSONArray) o)) times(x, now);
        if (!(o instanceof JSONObject)) return;
        JSONObject j = (JSONObject) o;
        for (String k : new ArrayList<>(j.keySet())) {
            times(j.opt(k), now);
            if (k.endsWith("_ago")) put(j, k.substring(0, k.length() - 4), now - (long) (j.optDouble(k) * 60000));
            else if (k.endsWith("_in")) put(j, k.substring(0, k.length() - 3), now + (long) (j.optDouble(k) * 86400000));
            else continue;
            j.remove(k);
        }
    }

    // ---- data ----
    public JSONArray list(String name) {
        if (data.optJSONArray(name) == null) put(data, name, new JSONArray());
        return data.optJSONArray(name);
    }

    public List<JSONObject> find(String name, Predicate<JSONObject> p) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : objects(list(name))) if (p.test(o)) out.add(o);
        return out;
    }

    public JSONObject byId(String name, int id) {
        List<JSONObject> l = find(name, o -> o.optInt("id") == id);
        return l.isEmpty() ? null : l.get(0);
    }

    public JSONObject add(String name, JSONObject o) {
        int id = 0;
        for (JSONObject x : objects(list(name))) id = Math.max(id, x.optInt("id"));
        if (!o.has("id")) put(o, "id", id + 1);
        list(name).put(o);
        return o;
    }

    public void remove(String name, Predicate<JSONObject> p) {
        JSONArray a = list(name);
        for (int i = a.length() - 1; i >= 0; i--) if (p.test(a.optJSONObject(i))) a.remove(i);
    }

    public JSONObject userNamed(String username) {
        List<JSONObject> l = find("users", u -> u.optString("username").equalsIgnoreCase(username == null ? "" : username.trim()));
        return l.isEmpty() ? null : l.get(0);
    }

    public JSONArray perms(JSONObject user) {
        if (user.optBoolean("owner")) {
            JSONArray all = new JSONArray();
            for (JSONObject p : objects(list("permissions"))) all.put(p.optInt("id"));
            return all;
        }
        JSONObject role = byId("roles", user.optInt("role"));
        return role == null ? new JSONArray() : role.optJSONArray("permissions");
    }

    public boolean can(JSONObject user, int perm) { return has(perms(user), perm); }

    public List<JSONObject> assetsOf(JSONObject user) {
        return find("assets", a -> a.optInt("customer") == user.optInt("customer")
                && (user.optBoolean("owner") || has(user.optJSONArray("assets"), a.optInt("id"))));
    }

    // ---- OTP ----
    public String issueOtp(String username, int purpose) {
        String code = String.format("%06d", random.nextInt(1000000));
        otps.put(username + "|" + purpose, new Object[] {code, now() + 300000});
        lastOtps.put(username, code);
        System.out.println("OTP for " + username + " (purpose " + purpose + "): " + code);
        return code;
    }

    public boolean useOtp(String username, int purpose, String code) {
        Object[] o = otps.get(username + "|" + purpose);
        if (o == null || !o[0].equals(code.trim()) || (long) o[1] < now()) return false;
        otps.remove(username + "|" + purpose);
        return true;
    }

    // ---- geometry ----
    /** Great-circle distance in metres. */
    public static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371008.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
