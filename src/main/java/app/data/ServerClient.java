/*
 * Every HTTP helper funnels into call. It checks connectivity, installs the cookie handler through
 * restoreSession, and form-encodes the pairs into the query for GET or the body for POST. It
 * always returns a {response_code, content_type, response} object instead of throwing, and most
 * wrappers pass that through parse, so callers only test the "error" flag. saveSession keeps the
 * session in step in two places: the process-wide CookieManager and the preferences, which
 * restoreSession reads back in a new process. loadCustomerInfo and readAsset turn the account
 * reply into AssetRegistry state, and resolveAddress keeps a process-wide address cache. The
 * remaining helpers are stateless apart from the status tables.
 */
package app.data;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.renretia.gps.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's one door to its back end, plus the formatting, drawable, marker and file helpers every
 * screen shares. All HTTP members block, so they run off the main thread. Every call goes to the
 * base URL in the "server_url" setting of the "RenreTia" preferences when it is set, else to the
 * host the code names; the session cookies are kept in the same preferences as "<name>_value".
 */
public class ServerClient {
    public static boolean debug = false;
    public static boolean useGoogleGeocoder = false;

    /** Host of the calls that name none. */
    public static final String HOST = "https://tracking.example";
    /**
     * Cookie names that restoreSession loads and saveSession stores, each under the key name +
     * "_value". A name added here is persisted and restored automatically.
     */
    public static final String[] SESSION_COOKIES = {"sessionid", "csrftoken"};

    /**
     * STATUS_COLORS, STATUS_ICONS and STATUS_TEXTS are parallel tables indexed by status code 0 to
     * 5. Each lookup turns codes outside that range into 0. Adding a status therefore means
     * extending all three tables and the hard-coded bound of 5 in statusText, statusColor and
     * statusIconRes.
     */
    private static final int[] STATUS_COLORS = {R.color.grey_4, R.color.red, R.color.orange, R.color.colorPrimary, R.color.green, R.color.grey_8};
    private static final int[] STATUS_ICONS = {R.drawable.ic_status_unknown, R.drawable.ic_status_stopped, R.drawable.ic_status_idle,
            R.drawable.ic_status_engine_on, R.drawable.ic_status_moving, R.drawable.ic_status_not_updated};
    private static final String[] STATUS_TEXTS = {"Unknown", "Stopped", "Ignition On", "Engine On", "Moving", "Not Updated"};
    /**
     * Address cache used only by resolveAddress, keyed by the position rounded to four decimals;
     * an empty value marks a lookup in flight. A concurrent map is needed because lookups write
     * from background threads while callers read.
     */
    private static final Map<String, String> addresses = new ConcurrentHashMap<>();

    /** Rewrites an absolute URL of any host onto the "server_url" setting, keeping path and query. */
    public static String url(Context context, String address) {
        // Read on every call, so changing the setting redirects the next request without a
        // restart.
        String base = context.getSharedPreferences("RenreTia", Context.MODE_PRIVATE).getString("server_url", "");
        return base.isEmpty() ? address : address.replaceFirst("^[a-zA-Z]+://[^/]+", base.replaceFirst("/+$", ""));
    }

    //region HTTP

    /**
     * Returns {response_code, content_type, response}: the HTTP status (-1 could not connect, -2 no
     * network), the reply's content type and its body (a message for -1 and -2).
     */
    public static JSONObject sendRequest(Context context, String host, String path, String method, List<? extends Pair> params) {
        // Passes no JSON body, so params are always form-encoded: appended as a query string for
        // GET and written as the request body for POST.
        return call(context, host + path, method, params, null);
    }

    public static JSONObject request(Context context, String host, String path, String method, List<? extends Pair> params) {
        return sendRequest(context, host, path, method, params);
    }

    /**
     * Like the other parsed helpers, the result is either the server's JSON object or an object
     * whose "error" is true, never null and never a thrown exception.
     */
    public static JSONObject getJson(Context context, String path) {
        return parse(sendRequest(context, HOST, path, "GET", null));
    }

    public static JSONObject post(Context context, String path, List<? extends Pair> pairs) {
        return parse(sendRequest(context, HOST, path, "POST", pairs));
    }

    /**
     * postFormResult, postFormSimple and postRequest all delegate to post unchanged, so they send
     * the same form-encoded POST and parse the reply the same way.
     */
    public static JSONObject postFormResult(Context context, String path, List<? extends Pair> pairs) {
        return post(context, path, pairs);
    }

    public static JSONObject postFormSimple(Context context, String path, List<? extends Pair> pairs) {
        return post(context, path, pairs);
    }

    public static JSONObject postRequest(Context context, String path, List<? extends Pair> pairs) {
        return post(context, path, pairs);
    }

    /**
     * Each value goes out through String.valueOf, so a LatLng of 12.5, 77.25 with radius 100 is
     * sent as lat=12.5, lng=77.25 and radius=100.0. position must be non-null.
     */
    public static JSONObject createGeofence(Context context, String path, String name, LatLng position, double radius) {
        ArrayList<Pair> pairs = new ArrayList<>();
        pairs.add(new Pair<>("name", name));
        pairs.add(new Pair<>("lat", position.latitude));
        pairs.add(new Pair<>("lng", position.longitude));
        pairs.add(new Pair<>("radius", radius));
        return post(context, path, pairs);
    }

    public static JSONObject fetchRoles(Context context, int page, int pageSize) {
        ArrayList<Pair> pairs = new ArrayList<>();
        pairs.add(new Pair<>("page", page));
        pairs.add(new Pair<>("size", pageSize));
        // Being a GET, the pairs become the query: page 2 and size 20 request
        // "/json/roles/?page=2&size=20".
        return parse(sendRequest(context, HOST, "/json/roles/", "GET", pairs));
    }

    public static JSONObject getRoles(Context context, int page, int pageSize) {
        return fetchRoles(context, page, pageSize);
    }

    public static JSONObject getUsers(Context context, int page) {
        ArrayList<Pair> pairs = new ArrayList<>();
        pairs.add(new Pair<>("page", page));
        return parse(sendRequest(context, HOST, "/json/users/", "GET", pairs));
    }

    public static JSONObject getUserVisibleAssets(Context context, int userId) {
        // userId is joined into the path as a decimal number; the same pattern holds for the user
        // edit, password, role, assets and state calls below.
        return getJson(context, "/json/user/" + userId + "/visible-assets/");
    }

    public static JSONObject editUser(Context context, int userId, List<? extends Pair> pairs) {
        return post(context, "/json/user/" + userId + "/edit/", pairs);
    }

    public static JSONObject setUserPassword(Context context, int userId, List<? extends Pair> pairs) {
        return post(context, "/json/user/" + userId + "/password/", pairs);
    }

    public static JSONObject assignUserRole(Context context, int userId, List<? extends Pair> pairs) {
        return post(context, "/json/user/" + userId + "/role/", pairs);
    }

    public static JSONObject bulkAssignAssetsToUser(Context context, int userId, List<? extends Pair> pairs) {
        return post(context, "/json/user/" + userId + "/assets/", pairs);
    }

    public static JSONObject deleteUser(Context context, int userId) {
        // A null pair list still makes a POST with an empty form body, carrying the CSRF header
        // like any other POST.
        return post(context, "/json/user/" + userId + "/delete/", null);
    }

    public static JSONObject activateUser(Context context, int userId) {
        return post(context, "/json/user/" + userId + "/activate/", null);
    }

    public static JSONObject deactivateUser(Context context, int userId) {
        return post(context, "/json/user/" + userId + "/deactivate/", null);
    }

    /**
     * Per-day report of the given type (an index into AlertConstants.reportTypes, e.g. 1 distance,
     * 6 working hours) for the assets between two epoch-second times; source is the working-hours
     * sensor (1-based AlertConstants.sensorNames). The last five arguments (always 0 and false) are not sent.
     */
    public static JSONObject fetchReport(Context context, int[] assetIds, int reportType, int source, long fromSec, long toSec,
                                         int a, int b, int c, int d, boolean e) {
        StringBuilder assets = new StringBuilder("[");
        // Builds a bracketed, comma-separated list: {4, 9} gives "[4,9]" and an empty array gives
        // "[]". call then URL-encodes it into the query.
        for (int i = 0; i < assetIds.length; i++) assets.append(i > 0 ? "," : "").append(assetIds[i]);
        ArrayList<Pair> pairs = new ArrayList<>();
        pairs.add(new Pair<>("assets", assets.append("]").toString()));
        pairs.add(new Pair<>("source", source));
        pairs.add(new Pair<>("start", fromSec));
        pairs.add(new Pair<>("end", toSec));
        // reportType indexes row 1 of AlertConstants.reportTypes to pick the path segment, so it
        // must lie within that row or the lookup throws.
        return parse(sendRequest(context, HOST, "/json/report/" + AlertConstants.reportTypes[1][reportType] + "/", "GET", pairs));
    }

    /** Asks the server to send a one-time code for a purpose (1 login, 2 reset, 3 asset command, 4 asset data, 6 security password). */
    public static JSONObject generateOtp(Context context, int otpType, String username) {
        ArrayList<Pair> pairs = new ArrayList<>();
        // Without a username the POST goes out with an empty body.
        if (username != null) pairs.add(new Pair<>("username", username));
        return post(context, "/json/otp/generate/" + otpType + "/", pairs);
    }

    /** Registers this device's push token; returns the HTTP status (200 = saved). */
    public static int registerToken(Context context, String fcmToken) {
        ArrayList<Pair> pairs = new ArrayList<>();
        pairs.add(new Pair<>("token", fcmToken));
        pairs.add(new Pair<>("machine", getDeviceId(context)));
        // Reads the raw status instead of parsing the body. A missing network gives -2, a failed
        // connection -1, and a server error its HTTP code.
        return sendRequest(context, HOST, "/json/fcm/register/", "POST", pairs).optInt("response_code");
    }

    public static JSONObject requestPayment(Context context, JSONObject orderBody, String purpose) {
        ArrayList<Pair> pairs = new ArrayList<>();
        // The whole order object travels as one form field holding its JSON text, not as a JSON
        // request body.
        pairs.add(new Pair<>("data", orderBody.toString()));
        if (purpose != null) pairs.add(new Pair<>("purpose", purpose));
        return post(context, "/json/billing/payment/request/", pairs);
    }

    public static JSONObject sendPaymentResponse(Context context, int requestId, List<? extends Pair> pairs) {
        return post(context, "/json/billing/payment/" + requestId + "/verify/", pairs);
    }

    /** Routing call (matrix or directions); the body goes as JSON. */
    public static JSONObject requestRoute(Context context, String path, JSONObject body) {
        // Unlike the form helpers, this hands call a JSON body, which is written with a JSON
        // content type; no form pairs are sent.
        return parse(call(context, HOST + path, "POST", null, body));
    }

    /**
     * Address of a position, looked up on the server; on the main thread the lookup runs in the
     * background and is awaited briefly. Without refresh a place already looked up is answered
     * from what is known.
     */
    public static String resolveAddress(final Context context, final LatLng pos, String currentAddress, boolean refresh) {
        // Locale.US keeps the decimal point a period on any device. For example 12.345678, 77.1
        // gives the key "12.3457,77.1000", so positions that round alike share one entry.
        final String key = String.format(Locale.US, "%.4f,%.4f", pos.latitude, pos.longitude);
        // Three cases follow. An empty entry (lookup pending) answers currentAddress at once; a
        // known address answers itself unless refresh is set; otherwise a new lookup starts.
        String known = addresses.get(key);
        // An empty entry marks a lookup under way.
        if ("".equals(known) || known != null && !refresh) return known.isEmpty() ? currentAddress : known;
        // Marking the key pending before the lookup starts lets further calls for the same place
        // return currentAddress instead of sending another request.
        addresses.put(key, "");
        Runnable lookup = new Runnable() {
            public void run() {
                ArrayList<Pair> pairs = new ArrayList<>();
                pairs.add(new Pair<>("lat", pos.latitude));
                pairs.add(new Pair<>("lng", pos.longitude));
                JSONObject result = parse(sendRequest(context, HOST, "/json/geocode/", "GET", pairs));
                // A failed or empty answer removes the key so the next call retries; with refresh
                // this also drops the address that was known before.
                if (!result.optBoolean("error") && !result.optString("address").isEmpty()) addresses.put(key, result.optString("address"));
                else addresses.remove(key);
            }
        };
        // Network calls are not allowed on the main thread, so there the lookup runs on a new
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The callers show the answer at once: wait a little for it, off the main thread.
            Thread thread = new Thread(lookup);
            thread.start();
            try {
                // Waits at most 3 seconds. If the reply comes later, the entry is still empty and
                // currentAddress is returned, while the thread keeps running and fills the cache
                // for later calls.
                thread.join(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else lookup.run();
        known = addresses.get(key);
        // Read again after the lookup because only the map carries the result; a missing or
        // pending entry falls back to currentAddress.
        return known == null || known.isEmpty() ? currentAddress : known;
    }

    /** Turns a raw reply into the server's JSON, or {"error":true,"error_msg":...} when there is none. */
    private static JSONObject parse(JSONObject reply) {
        // The error result is prepared first, so any JSONException below, such as a 200 JSON reply
        // whose body is not a valid JSON object, ends in error_msg "Unknown Error".
        JSONObject result = new JSONObject();
        try {
            result.put("error", true);
            result.put("error_msg", "Unknown Error");
            // Only status 200 counts as success. Any other code, including -1 and -2 from call,
            // puts the raw body or message into error_msg, so a 403 with an HTML page puts that
            // page text there. A 200 whose content type lacks "json" becomes "Invalid response
            // type". A JSON body is returned as it is, even if it carries its own error field.
            if (reply.getInt("response_code") != 200) result.put("error_msg", reply.getString("response"));
            else if (!reply.getString("content_type").contains("json")) result.put("error_msg", "Invalid response type");
            else return new JSONObject(reply.getString("response"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Never throws: connectivity, I/O and URI failures all end in a reply object. There is -2 with
     * a message when there is no network, and -1 with "Could not connect to server" when the
     * request fails before the body has been read.
     */
    private static JSONObject call(Context context, String address, String method, List<? extends Pair> params, JSONObject json) {
        SharedPreferences prefs = context.getSharedPreferences("RenreTia", Context.MODE_PRIVATE);
        int code = -1;
        String type = "", body = "Could not connect to server";
        try {
            NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                code = -2;
                body = "Not connected to internet";
            } else {
                // Runs before the connection opens, so HttpURLConnection finds the cookie handler
                // and sends the stored session.
                restoreSession(context, prefs);
                StringBuilder form = new StringBuilder();
                if (params != null) {
                    for (Pair p : params) {
                        // URLEncoder uses form encoding, so ("name", "A&B C") becomes
                        // "name=A%26B+C"; a null key or value becomes the text "null" through
                        // String.valueOf.
                        form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(String.valueOf(p.first), "UTF-8"))
                                .append('=').append(URLEncoder.encode(String.valueOf(p.second), "UTF-8"));
                    }
                }
                boolean post = "POST".equals(method);
                String target = url(context, address);
                if (!post && form.length() > 0) target += "?" + form;
                HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
                // A connect timeout of 15 seconds and a read timeout of 30 surface as IOException,
                // so they report -1.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setRequestMethod(method);
                if (post) {
                    // Django checks the CSRF token and, over HTTPS, the Referer of every POST.
                    conn.setRequestProperty("X-CSRFToken", prefs.getString("csrftoken_value", ""));
                    conn.setRequestProperty("Referer", target);
                    // When a JSON body is given it replaces the form in the body and any form
                    // pairs are dropped; on GET the JSON body is ignored.
                    conn.setRequestProperty("Content-Type", json != null ? "application/json" : "application/x-www-form-urlencoded");
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    out.write((json != null ? json.toString() : form.toString()).getBytes("UTF-8"));
                    out.close();
                }
                // getResponseCode sends the request and waits for the headers, so the session can
                // be saved before the body is read.
                int status = conn.getResponseCode();
                saveSession(conn, prefs);
                // Statuses of 400 and above have their body on the error stream, which can be
                // null; the loop then stops at once and the body is empty.
                InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; in != null && (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                // The bytes are decoded as UTF-8 whatever charset the content type names.
                body = bytes.toString("UTF-8");
                type = conn.getContentType() == null ? "" : conn.getContentType();
                // The status is stored only after the body has been read, so a failure while
                // reading still reports -1.
                code = status;
            }
        } catch (IOException | URISyntaxException e) {
            e.printStackTrace();
        }
        JSONObject reply = new JSONObject();
        try {
            reply.put("response_code", code);
            reply.put("content_type", type);
            reply.put("response", body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reply;
    }

    /** Installs the process-wide cookie store when none is set, with the session kept from an earlier run. */
    private static synchronized void restoreSession(Context context, SharedPreferences prefs) {
        // Installs once per process: if any default handler already exists, from here or
        // elsewhere, nothing is loaded. synchronized stops two first requests on different threads
        // from both building a manager.
        if (CookieHandler.getDefault() != null) return;
        // A null store makes CookieManager use its in-memory default store, and ACCEPT_ALL keeps
        // cookies from any server.
        CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        // The restored cookies are scoped to the host of the effective base URL at the moment of
        // install.
        URI uri = URI.create(url(context, HOST));
        for (String name : SESSION_COOKIES) {
            String value = prefs.getString(name + "_value", null);
            if (value == null) continue;
            HttpCookie cookie = new HttpCookie(name, value);
            cookie.setDomain(uri.getHost());
            cookie.setPath("/");
            // Version 0 makes them plain Netscape-style cookies, the form servers set with
            // Set-Cookie.
            cookie.setVersion(0);
            manager.getCookieStore().add(uri, cookie);
        }
        CookieHandler.setDefault(manager);
    }

    /** Keeps the session cookies a reply sets (or ends) in the preferences, for WebViews and the next start. */
    private static void saveSession(HttpURLConnection conn, SharedPreferences prefs) throws URISyntaxException {
        // Skipped when the reply sets no cookie or when the default handler is not a
        // CookieManager, as when another handler was installed first.
        if (conn.getHeaderField("Set-Cookie") == null || !(CookieHandler.getDefault() instanceof CookieManager)) return;
        List<HttpCookie> cookies = ((CookieManager) CookieHandler.getDefault()).getCookieStore().get(conn.getURL().toURI());
        SharedPreferences.Editor editor = prefs.edit();
        for (String name : SESSION_COOKIES) {
            // Each key is removed before looking for its cookie, so a cookie the reply expired,
            // such as sessionid on logout, also disappears from the preferences.
            editor.remove(name + "_value");
            for (HttpCookie cookie : cookies) if (name.equals(cookie.getName())) editor.putString(name + "_value", cookie.getValue());
        }
        // apply writes asynchronously, so the request does not wait on disk.
        editor.apply();
    }

    //endregion

    //region Customer info, assets and permissions

    /**
     * Reloads the account into AssetRegistry: customer, counters, support phone, feeds, named places
     * and every asset with its last position and sensors; the status counts follow from the assets.
     * The signed-in user's display name goes to the "user_name" setting of the drawer header.
     * Returns the server's reply (error_msg "AUTH" when the session is gone).
     */
    public static JSONObject loadCustomerInfo(Context context) {
        JSONObject result = parse(sendRequest(context, HOST, "/json/customer/info/", "GET", null));
        // An error reply returns before any setting or AssetRegistry field changes, so the
        // previous data stays in place.
        if (result.optBoolean("error")) return result;
        // optString turns a missing user_name into an empty string.
        context.getSharedPreferences("RenreTia", Context.MODE_PRIVATE).edit().putString("user_name", result.optString("user_name")).apply();
        AssetRegistry registry = AssetRegistry.getInstance();
        try {
            JSONObject customer = result.getJSONObject("customer");
            // customer must carry id, name, ent_state and b_mode or a JSONException aborts the
            // rest; od defaults to 0 and sd to -1.
            registry.setListener(new AssetInfo(customer.getInt("id"), customer.getString("name"), customer.getInt("ent_state"),
                    customer.getInt("b_mode"), customer.optInt("od", 0), customer.optInt("sd", -1)));
            registry.setUnreadMessages(result.optInt("unread_messages"));
            registry.setAlertCount(result.optInt("alerts"));
            // A missing support_phone becomes 0.
            registry.setSupportPhone(result.optLong("support_phone"));
            JSONArray feeds = result.optJSONArray("feeds");
            // A missing feeds array yields an empty names array rather than null.
            String[] names = new String[feeds == null ? 0 : feeds.length()];
            for (int i = 0; i < names.length; i++) names[i] = feeds.getString(i);
            registry.setFeeds(names);
            JSONArray pois = result.optJSONArray("pois");
            ArrayList<GeoFence> places = new ArrayList<>();
            for (int i = 0; pois != null && i < pois.length(); i++) {
                JSONObject poi = pois.getJSONObject(i);
                places.add(new GeoFence(poi.getDouble("lat"), poi.getDouble("lng"), poi.getString("name")));
            }
            // The place list is replaced whole under the registry's lock, so readers taking the
            // same lock see either the old list or the new one.
            synchronized (registry) {
                registry.geoFences = places;
            }
            JSONArray assets = result.getJSONArray("assets");
            ArrayList<Integer> ids = new ArrayList<>();
            TimeRange counts = new TimeRange();
            for (int i = 0; i < assets.length(); i++) {
                JSONObject json = assets.getJSONObject(i);
                AssetItem asset = registry.getAsset(json.getInt("id"));
                // An asset already in the registry is reused and overwritten by readAsset, so
                // holders of that AssetItem see the new values without a lookup.
                if (asset == null) asset = new AssetItem();
                readAsset(json, asset);
                registry.putAsset(asset.assetId, asset);
                ids.add(asset.assetId);
                // Only statuses 1 to 5 are counted: statuses 4, 4, 1 and 0 give moving 2 and
                // stopped 1, and the status-0 asset is counted nowhere.
                int status = asset.location.status;
                if (status == 1) counts.stopped++;
                else if (status == 2) counts.ignitionOn++;
                else if (status == 3) counts.engineOn++;
                else if (status == 4) counts.moving++;
                else if (status == 5) counts.notUpdated++;
            }
            registry.setStatusCounts(counts);
            // Every loaded asset becomes selected again, and the asset id list gets its own copy,
            // so changing one list does not change the other.
            registry.setSelectedIds(ids);
            registry.setAssetIds(new ArrayList<>(ids));
        } catch (JSONException e) {
            // A parse failure part-way leaves the assets already read in the registry while the
            // later steps, counts and id lists, are skipped. The result is then turned into an
            // error for the caller.
            e.printStackTrace();
            try {
                result.put("error", true);
                result.put("error_msg", "Error! parsing failed.");
            } catch (JSONException ignored) {
            }
        }
        return result;
    }

    /** The login's loading step: the account as loadCustomerInfo, plus the user's permissions. */
    public static JSONObject syncCustomerInfoWithPerms(Context context) {
        JSONObject result = loadCustomerInfo(context);
        // Permissions are replaced only after a successful load; on error the previous flags stay.
        if (!result.optBoolean("error")) savePermissions(context, result.optString("perms"));
        return result;
    }

    /** Sets AssetRegistry.flags from a JSON list of permission ids, e.g. "[19,20,38]". */
    public static void savePermissions(Context context, String perms) {
        try {
            JSONArray ids = new JSONArray(perms);
            int size = 0;
            // The array is sized to the largest id plus one: "[19,20,38]" gives 39 flags with 19,
            // 20 and 38 true, and "[]" gives an empty array. Text that is not a JSON array leaves
            // the flags unchanged.
            for (int i = 0; i < ids.length(); i++) size = Math.max(size, ids.getInt(i) + 1);
            boolean[] flags = new boolean[size];
            for (int i = 0; i < ids.length(); i++) flags[ids.getInt(i)] = true;
            AssetRegistry.getInstance().flags = flags;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Fills an asset from its JSON; absent sensors keep the values that mean "not fitted". */
    public static void readAsset(JSONObject json, AssetItem asset) throws JSONException {
        // Keys map to fields as written here, not as the names suggest: pinned holds the "expired"
        // flag and updatedAt the "expiry" value.
        asset.assetId = json.getInt("id");
        asset.assetName = json.getString("name");
        asset.assetClass = json.optString("type", "OTH");
        asset.typeCode = json.optString("icon", "OTH");
        asset.details.deviceId = json.optInt("device_id", -1);
        asset.details.securitySupported = json.optBoolean("security_supported");
        asset.pinned = json.optBoolean("expired");
        asset.updatedAt = json.optLong("expiry");
        asset.hasImmobilizer = json.optBoolean("immobilizer");
        asset.mobilized = json.optBoolean("mobilized");
        asset.parkingOn = json.optBoolean("parking");
        asset.securityOn = json.optBoolean("security");
        asset.fuelCapacity = json.optDouble("fuel_capacity", 0);
        JSONObject recharge = json.optJSONObject("recharge");
        // -1 in details.time marks an asset without a recharge object; when one is present its id
        // is required.
        asset.details.time = recharge == null ? -1 : recharge.optLong("time");
        if (recharge != null) {
            asset.details.code = recharge.getInt("id");
            asset.details.sample.rate = recharge.optDouble("rate");
            asset.details.sample.validity = recharge.optInt("validity");
            asset.details.sample.history = recharge.optInt("history");
            asset.details.sample.planId = recharge.optString("plan");
        }
        // last and its lat, lng and status are required; without them readAsset throws and
        // loadCustomerInfo reports a parse error.
        JSONObject last = json.getJSONObject("last");
        TrackPoint point = asset.location;
        point.position = new LatLng(last.getDouble("lat"), last.getDouble("lng"));
        point.status = last.getInt("status");
        point.speed = last.optDouble("speed");
        point.bearing = last.optDouble("course");
        point.ignitionOn = last.optBoolean("power");
        point.receivedAt = last.optLong("timestamp");
        point.statusSince = last.optLong("status_since");
        point.odometer = last.optDouble("odometer", -1);
        // isNull is true both for a missing key and for JSON null, so either gives a null address.
        point.address = last.isNull("address") ? null : last.optString("address");
        JSONObject tower = last.optJSONObject("tower");
        point.towerPosition = tower == null ? null : new LatLng(tower.getDouble("lat"), tower.getDouble("lng"));
        point.towerTime = tower == null ? 0 : tower.optLong("timestamp");
        point.towerAddress = tower == null || tower.isNull("address") ? null : tower.optString("address");
        JSONObject ac = json.optJSONObject("ac"), engine2 = json.optJSONObject("engine2"), door = json.optJSONObject("door");
        asset.hasAc = ac != null;
        asset.acOn = ac != null && ac.optBoolean("on");
        asset.hasSecondEngine = engine2 != null;
        asset.secondEngineOn = engine2 != null && engine2.optBoolean("on");
        asset.hasDoorSensor = door != null;
        // doorState is 1 only for an open door. A closed door and no sensor both give 0, which
        // hasDoorSensor tells apart.
        asset.doorState = door != null && door.optBoolean("open") ? 1 : 0;
        asset.gsmSignal = json.optInt("gsm", -1);
        asset.satellites = json.optInt("satellites", -1);
        JSONObject can = json.optJSONObject("can");
        // An empty object stands in for a missing can block, so every CAN field below takes its
        // default: -1 for the load, rpm and other readings, and -274 for temperatures, the
        // not-fitted value also used for tanks and tags.
        if (can == null) can = new JSONObject();
        asset.engineLoad = can.optInt("load", -1);
        asset.normalLoad = can.optInt("normal_load", -1);
        asset.engineRpm = can.optInt("rpm", -1);
        asset.throttlePosition = can.optInt("throttle", -1);
        asset.fuelPercent = can.optInt("fuel", -1);
        asset.fuelRate = can.optDouble("fuel_rate", -1);
        asset.engineRunTime = can.optInt("run_time", -1);
        asset.batteryLife = can.optInt("battery_life", -1);
        asset.coolantTemperature = can.optDouble("coolant_temp", -274);
        asset.airTemperature = can.optDouble("air_temp", -274);
        asset.oilTemperature = can.optDouble("oil_temp", -274);
        asset.hasTemperature = json.has("temperature");
        // Without the key optDouble gives NaN, so temperature and fuelLitres mean something only
        // when hasTemperature or hasFuel is true.
        asset.temperature = json.optDouble("temperature");
        asset.hasFuel = json.has("fuel");
        asset.fuelLitres = json.optDouble("fuel");
        asset.externalVoltage = json.optDouble("external_voltage", -1);
        asset.batteryVoltage = json.optDouble("battery_voltage", -1);
        JSONArray tanks = json.optJSONArray("tanks"), temperatures = json.optJSONArray("temperatures"), tags = json.optJSONArray("tags");
        // The per-tank, per-sensor and per-tag arrays are always allocated, with length 0 when the
        // list is absent, so callers can loop without null checks.
        asset.tankCount = tanks == null ? 0 : tanks.length();
        asset.tankNames = new String[asset.tankCount];
        asset.tankLitres = new double[asset.tankCount];
        asset.tankTemperatures = new double[asset.tankCount];
        for (int i = 0; i < asset.tankCount; i++) {
            asset.tankNames[i] = tanks.getJSONObject(i).getString("name");
            asset.tankLitres[i] = tanks.getJSONObject(i).optDouble("litres", -1);
            asset.tankTemperatures[i] = tanks.getJSONObject(i).optDouble("temperature", -274);
        }
        asset.hasTemperatureSensors = temperatures != null;
        asset.temperatureSensorCount = temperatures == null ? 0 : temperatures.length();
        asset.temperatureLabels = new String[asset.temperatureSensorCount];
        asset.temperatureValues = new double[asset.temperatureSensorCount];
        for (int i = 0; i < asset.temperatureSensorCount; i++) {
            asset.temperatureLabels[i] = temperatures.getJSONObject(i).getString("label");
            // Each temperature entry must have label and value; a missing one throws and aborts
            // the whole asset.
            asset.temperatureValues[i] = temperatures.getJSONObject(i).getDouble("value");
        }
        asset.hasTags = tags != null;
        asset.tagCount = tags == null ? 0 : tags.length();
        asset.tagNames = new String[asset.tagCount];
        asset.tagTemperatures = new double[asset.tagCount];
        asset.tagHumidities = new double[asset.tagCount];
        asset.tagBatteryLevels = new double[asset.tagCount];
        for (int i = 0; i < asset.tagCount; i++) {
            JSONObject tag = tags.getJSONObject(i);
            asset.tagNames[i] = tag.getString("name");
            asset.tagTemperatures[i] = tag.optDouble("temperature", -274);
            asset.tagHumidities[i] = tag.optDouble("humidity", -1);
            asset.tagBatteryLevels[i] = tag.optDouble("battery", -1);
        }
    }

    //endregion

    //region Formatting

    public static String formatDateWith(long millis, String separator) {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe. The
        // date uses the device locale and time zone, so 0 in a UTC zone gives "01-01-1970".
        return new SimpleDateFormat("dd" + separator + "MM" + separator + "yyyy", Locale.getDefault()).format(new Date(millis));
    }

    public static String formatDate(long millis) {
        return formatDateWith(millis, "-");
    }

    public static String formatTime(long millis) {
        // hh gives a 12-hour clock with the a marker, so 13:05 shows as "01:05 PM" in an English
        // locale.
        return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date(millis));
    }

    public static String formatDateTime(long millis) {
        return formatDate(millis) + " " + formatTime(millis);
    }

    /** A span of milliseconds as hours:minutes:seconds, e.g. 3723000 gives "01:02:03". */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        // Hours are not wrapped at a day, so 90000000 gives "25:00:00"; milliseconds below a whole
        // second are dropped.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** Rounds half up, e.g. roundTo(12.3456, 3) gives 12.346. */
    public static double roundTo(double value, int decimals) {
        double scale = Math.pow(10, decimals);
        // Binary doubles can round unexpectedly: roundTo(1.005, 2) multiplies to
        // 100.49999999999999 and gives 1.0.
        return Math.round(value * scale) / scale;
    }

    /** Status codes: 0 unknown, 1 stopped, 2 ignition on, 3 engine on, 4 moving, 5 not updated. */
    public static String statusText(Context context, int status) {
        // The context is not consulted; a code outside 0 to 5 reads as "Unknown".
        return STATUS_TEXTS[status >= 0 && status <= 5 ? status : 0];
    }

    public static int statusColor(Context context, int status) {
        return ContextCompat.getColor(context, STATUS_COLORS[status >= 0 && status <= 5 ? status : 0]);
    }

    //endregion

    //region Views and drawables

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 16 dp at density 2.75 gives 44.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The view's layout params must be margin params or the cast throws. requestLayout is needed
     * because editing the params in place does not trigger a new layout.
     */
    public static void setBottomMarginDp(Context context, View view, int dp) {
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin = dpToPx(context, dp);
        view.requestLayout();
    }

    public static Drawable getDrawableCompat(Context context, int resId) {
        return AppCompatResources.getDrawable(context, resId);
    }

    /** The drawable with its bounds set, ready for TextView.setCompoundDrawables. */
    public static Drawable getDrawable(Context context, int resId) {
        Drawable drawable = getDrawableCompat(context, resId);
        // setCompoundDrawables draws with the bounds as given, so unset bounds would leave the
        // drawable invisible.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    public static int statusIconRes(int status) {
        return STATUS_ICONS[status >= 0 && status <= 5 ? status : 0];
    }

    /**
     * Icon of an asset for its status: the drawable "<type>_<status>" (e.g. "car_4") named from the
     * asset class (VHL vehicle, PER person, OTH other) and type code; the status icon where there is none.
     */
    public static int findMarkerIcon(Context context, int status, String assetClass, String typeCode) {
        // codes and names are parallel arrays. The loop keeps the last matching index, and an
        // unmatched typeCode keeps names[0].
        String[] codes = AlertConstants.otherTypeCodes, names = {"other"};
        if ("VHL".equals(assetClass)) {
            codes = AlertConstants.assetTypeCodes;
            names = AlertConstants.assetTypeNames;
        } else if ("PER".equals(assetClass)) {
            codes = AlertConstants.personTypeCodes;
            names = AlertConstants.personIcons;
        }
        String name = names[0];
        for (int i = 0; i < codes.length; i++) if (codes[i].equals(typeCode)) name = names[i];
        // getIdentifier returns 0 when no drawable has that name, which selects the plain status
        // icon.
        int id = context.getResources().getIdentifier(name + "_" + status, "drawable", context.getPackageName());
        return id != 0 ? id : statusIconRes(status);
    }

    public static BitmapDescriptor createMarkerDescriptor(Context context, int resId) {
        Drawable drawable = getDrawableCompat(context, resId);
        // Uses the drawable's intrinsic size. createSizedMarkerDescriptor raises sizes below 1 to
        // 1, since a bitmap cannot have zero size and drawables without an intrinsic size report
        // -1.
        return createSizedMarkerDescriptor(context, resId, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    public static BitmapDescriptor createSizedMarkerDescriptor(Context context, int resId, int width, int height) {
        Drawable drawable = getDrawableCompat(context, resId);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /** A map marker image: the icon turned by rotation with the label under it in the given colour. */
    public static Bitmap createMarkerBitmap(Context context, LayoutInflater inflater, String label, int icon, int labelColor, float rotation) {
        // Inflating with no parent drops the layout's root layout params, and measuring with
        // UNSPECIFIED lets the view take its natural size.
        View view = inflater.inflate(R.layout.layout_map_marker_with_asset_name, null);
        TextView text = view.findViewById(R.id.map_marker_text);
        ImageView image = view.findViewById(R.id.map_marker_icon);
        text.setText(label);
        text.setTextColor(labelColor);
        image.setImageDrawable(getDrawableCompat(context, icon));
        image.setRotation(rotation);
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // layout must run before draw so the children have positions. Drawing into the bitmap
        // renders the view without attaching it to a window.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getMeasuredWidth(), 1), Math.max(view.getMeasuredHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Turns the marker and moves it to a position over the given time (on the main thread). */
    public static void animateMarker(Marker marker, LatLng to, float rotation, long durationMs, LatLngInterpolator interpolator, Filler unused) {
        // The rotation is set at once; only the position is animated.
        marker.setRotation(rotation);
        // Property.of reaches the marker through its getPosition and setPosition methods, and
        // LatLngEvaluator, built from the interpolator, supplies the in-between positions.
        ObjectAnimator animator = ObjectAnimator.ofObject(marker, Property.of(Marker.class, LatLng.class, "position"),
                new LatLngEvaluator(interpolator), to);
        animator.setDuration(durationMs);
        animator.start();
    }

    //endregion

    //region Files and device

    /** Folder of saved reports: the app's Documents folder (Android 10+), else a folder named after the app. */
    public static File getDocumentsDir(Context context) {
        // From Android 10 an app-specific folder is used, which needs no storage permission and
        // can be null when external storage is unavailable. Earlier versions use a folder in
        // shared storage that this method does not create.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        }
        return new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
    }

    public static void openFile(Context context, String path, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // getUriForFile needs a FileProvider declared under the authority package name +
        // ".fileprovider" whose paths cover the file, or it throws. The read grant lets the chosen
        // app open the content URI.
        intent.setDataAndType(fileUri(context, path), mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "Open with"));
    }

    public static void shareFile(Context context, String path, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, fileUri(context, path));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "Share via"));
    }

    private static Uri fileUri(Context context, String path) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
    }

    public static String getDeviceId(Context context) {
        // ANDROID_ID is sent as the machine value in registerToken.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    //endregion
}
