// Replacement for the app's back end, which can't be had: the routing API (/v2 matrix and directions, as straight lines) and the help page.
package server;

import static server.ReplacementServer.*;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

class RoutingRoutes {
    static final double SPEED = 40 / 3.6;

    static void register(ReplacementServer s) {
        s.open("/v2/matrix/driving-car", r -> {
            JSONArray locs = r.json == null ? null : r.json.optJSONArray("locations");
            if (locs == null || locs.length() < 2) return failure("Need at least two locations");
            double unit = r.json.optString("units", "m").equals("km") ? 1000 : r.json.optString("units").equals("mi") ? 1609.344 : 1;
            JSONArray sources = indices(r.json.optJSONArray("sources"), locs), dests = indices(r.json.optJSONArray("destinations"), locs);
            JSONArray distances = new JSONArray(), durations = new JSONArray();
            for (int i = 0; i < sources.length(); i++) {
                JSONArray d = new JSONArray(), t = new JSONArray();
                for (int j = 0; j < dests.length(); j++) {
                    // Distance here comes from ReplacementServer.metres between the two points,
                    // while openrouteservice measures it along roads.
                    double m = metres(locs.optJSONArray(sources.optInt(i)), locs.optJSONArray(dests.optInt(j)));
                    d.put(Math.round(m / unit * 100) / 100.0);
                    // Duration assumes a fixed 40 km/h, so 1000 m gives 90 s; openrouteservice
                    // uses road speeds instead.
                    t.put(Math.round(m / SPEED * 100) / 100.0);
                }
                distances.put(d);
                durations.put(t);
            }
            JSONObject out = new JSONObject();
            JSONArray metrics = r.json.optJSONArray("metrics") == null ? new JSONArray().put("duration") : r.json.optJSONArray("metrics");
            if (has(metrics, "distance")) put(out, "distances", distances);
            if (has(metrics, "duration")) put(out, "durations", durations);
            return out;
        });
        s.open("/v2/directions/driving-car/", r -> {
            JSONArray coords = r.json == null ? null : r.json.optJSONArray("coordinates");
            if (coords == null || coords.length() < 2) return failure("Need at least two coordinates");
            double m = 0;
            StringBuilder line = new StringBuilder();
            long lastLat = 0, lastLng = 0;
            for (int i = 0; i < coords.length(); i++) {
                JSONArray c = coords.optJSONArray(i);
                if (i > 0) m += metres(coords.optJSONArray(i - 1), c);
                long lat = Math.round(c.optDouble(1) * 1e5), lng = Math.round(c.optDouble(0) * 1e5);
                encode(lat - lastLat, line);
                encode(lng - lastLng, line);
                lastLat = lat;
                lastLng = lng;
            }
            // Unlike openrouteservice, the route has no segments or bounding box, and its geometry
            // joins the given points directly instead of following roads.
            return obj("routes", new JSONArray().put(obj("summary", obj("distance", Math.round(m * 10) / 10.0, "duration", Math.round(m / SPEED * 10) / 10.0),
                    "geometry", line.toString(), "way_points", new JSONArray().put(0).put(coords.length() - 1))));
        });
        s.open("/help/android/", r -> {
            String phone = r.user == null ? s.data.optString("support_phone") : r.customer().optString("support_phone");
            return Reply.html(200, "<h3>Help centre</h3><p>Questions about tracking, alerts or billing? Call us.</p>"
                    + "<button onclick=\"Android.callSupport('" + phone + "')\">Call " + phone + "</button>"
                    + "<p><a href=\"mailto:" + s.data.optString("support_email") + "\">" + s.data.optString("support_email") + "</a></p>");
        });
    }

    static JSONArray indices(JSONArray given, JSONArray locs) {
        if (given != null) return given;
        JSONArray all = new JSONArray();
        for (int i = 0; i < locs.length(); i++) all.put(i);
        return all;
    }

    static double metres(JSONArray a, JSONArray b) { return ReplacementServer.metres(a.optDouble(1), a.optDouble(0), b.optDouble(1), b.optDouble(0)); }

    /** One value in the encoded polyline format (precision 1e-5). */
    static void encode(long v, StringBuilder out) {
        long z = v < 0 ? ~(v << 1) : v << 1;
        for (; z >= 0x20; z >>= 5) out.append((char) ((0x20 | (z & 0x1f)) + 63));
        out.append((char) (z + 63));
    }

    static Reply failure(String msg) {
        return new Reply(400, "application/json; charset=utf-8", obj("error", obj("code", 2003, "message", msg)).toString().getBytes(StandardCharsets.UTF_8));
    }
}
