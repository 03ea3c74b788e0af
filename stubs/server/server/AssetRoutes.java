// Replacement for the app's back end, which can't be had: assets, live data, commands, vehicle papers, history, alerts and reports.
package server;

import static server.ReplacementServer.*;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

class AssetRoutes {
    static final long DAY = 86400000L, IST = 19800000L;

    static void register(ReplacementServer s) {
        s.on("/json/assets/", r -> {
            List<JSONObject> assets = s.assetsOf(r.user);
            JSONArray list = new JSONArray();
            for (JSONObject a : assets) list.put(json(s, a, false));
            return obj("error", false, "data", list);
        });
        s.on("/json/asset/{id}/live/", r -> {
            JSONObject a = r.asset(r.gi(0));
            return a == null ? err("Asset not found") : obj("error", false, "data", json(s, a, r.b("stats") && r.can(140)));
        });
        s.on("/json/parking/{id}/{state}/", r -> {
            JSONObject a = r.asset(r.gi(0));
            if (a == null) return err("Asset not found");
            if (!r.can(40)) return err("Permission denied");
            boolean on = r.g(1).equals("on");
            put(put(a, "parking", on), "parking_snoozed", !on && r.b("snooze"));
            if (on) put(put(a, "parking_auto", r.b("auto")), "parking_auto_time", r.l("auto_time", 300000));
            else if (!r.b("snooze")) put(a, "parking_auto", false);
            return obj("error", false, "result", "Parking " + (on ? "enabled" : r.b("snooze") ? "snoozed" : "disabled"));
        });
        s.on("/json/security/{id}/{state}/", r -> {
            JSONObject a = r.asset(r.gi(0));
            if (a == null) return err("Asset not found");
            if (!r.can(40) || !a.optBoolean("security_supported")) return err(r.can(40) ? "Security mode not supported" : "Permission denied");
            put(a, "security", r.g(1).equals("on"));
            return obj("error", false, "result", "Security " + (a.optBoolean("security") ? "enabled" : "disabled"));
        });
        s.on("/json/otp/perform/3/{id}/{req}/", r -> {
            JSONObject a = r.asset(r.gi(0));
            if (a == null) return err("Asset not found");
            if (!r.can(139) || !a.optBoolean("immobilizer")) return err(r.can(139) ? "Immobilizer not supported" : "Permission denied");
            if (r.gi(1) != 2 && r.gi(1) != 3) return err("Unknown command");
            if (!r.verified(3)) return err(r.p("password", "").isEmpty() ? "Invalid OTP" : "Invalid security password");
            put(a, "mobilized", r.gi(1) == 3);
            return obj("error", false, "result", (r.gi(1) == 2 ? "Immobilize" : "Mobilize") + " command sent to " + a.optString("name"));
        });
        s.on("/json/asset/info/{id}/", r -> {
            JSONObject a = r.asset(r.gi(0));
            if (a == null || !r.can(36)) return err(a == null ? "Asset not found" : "Permission denied");
            JSONObject v = a.optJSONObject("vehicle");
            return obj("error", false, "asset_info", obj("odometer", a.optJSONObject("last").optDouble("odometer"), "vehicle", v));
        });
        s.on("/json/otp/perform/4/{id}/", r -> {
            JSONObject a = r.asset(r.gi(0));
            if (a == null || !r.can(37)) return err(a == null ? "Asset not found" : "Permission denied");
            if (!r.verified(4)) return err(r.p("password", "").isEmpty() ? "Invalid OTP" : "Invalid security password");
            if (r.p("brand", "").trim().isEmpty()) return err("Brand is required");
            JSONObject v = a.optJSONObject("vehicle");
            String[] keys = {"brand", "brand", "model", "model", "regDate", "reg_date", "rcNumber", "rc_number", "chassisNumber", "chassis_number",
                    "engineNumber", "engine_number", "roadPermitExpiry", "road_permit_expiry", "pollutionValidity", "pollution_expiry",
                    "insuranceValidity", "insurance_validity", "driverName", "driver_name", "driverMobile", "driver_mobile", "driverLicense", "driver_license"};
            for (int i = 0; i < keys.length; i += 2) put(v, keys[i + 1], r.p(keys[i], "").trim());
            put(v, "mfg_year", r.i("mfgYear", 0));
            String[] km = {"frontTyreDueKm", "front_tyre_due", "rearTyreDueKm", "rear_tyre_due", "engineOilDueKm", "engine_oil_due", "serviceDueKm", "service_due"};
            for (int i = 0; i < km.length; i += 2) put(v, km[i + 1], r.d(km[i], 0) * 1000);
            put(a.optJSONObject("last"), "odometer", r.d("odometer", 0) * 1000);
            return obj("error", false, "msg", "Saved");
        });
        s.on("/json/geocode/", r -> obj("error", false, "address", address(s, r.customer().optInt("id"), r.d("lat", 0), r.d("lng", 0))));
        s.on("/json/history/location/{id}/", r -> {
            JSONObject a = r.asset(r.gi(0));
            if (a == null || !r.can(39)) return err(a == null ? "Asset not found" : "Permission denied");
            JSONObject plan = s.byId("plans", a.optInt("plan"));
            if (r.l("start", 0) >= r.l("end", 0)) return err("The start time must be before the end time");
            if (plan != null && r.l("start", 0) * 1000 < now() - plan.optInt("history") * DAY)
                return err("History of the last " + plan.optInt("history") + " days only is kept on this plan");
            List<JSONObject> pts = points(s, a.optInt("id"), r.l("start", 0) * 1000, r.l("end", 0) * 1000);
            JSONArray out = new JSONArray();
            long stop = 0, idle = 0, move = 0;
            double dis = 0;
            for (int i = 0; i < pts.size(); i++) {
                JSONObject p = pts.get(i);
                if (i > 0) {
                    JSONObject q = pts.get(i - 1);
                    long dt = p.optLong("t") - q.optLong("t");
                    int st = q.optInt("status");
                    if (st == 4) move += dt; else if (st >= 2) idle += dt; else stop += dt;
                    dis += metres(q.optDouble("lat"), q.optDouble("lng"), p.optDouble("lat"), p.optDouble("lng"));
                }
                out.put(obj("latlng", obj("lat", p.optDouble("lat"), "lng", p.optDouble("lng")), "timestamp", p.optLong("t") / 1000,
                        "course", p.optDouble("course", 0), "speed", p.optDouble("speed", 0), "status", p.optInt("status"),
                        "address", p.optString("address", address(s, a.optInt("customer"), p.optDouble("lat"), p.optDouble("lng"))),
                        "power", p.optBoolean("power", true), "stop", stop, "idle", idle, "move", move, "dis", dis));
            }
            return obj("error", false, "data", out);
        });
        s.on("/json/history/alert/", r -> {
            if (!r.can(194)) return err("Permission denied");
            JSONObject data = new JSONObject();
            for (JSONObject a : requested(r)) {
                JSONArray list = new JSONArray();
                for (JSONObject al : alerts(s, r, a)) {
                    list.put(obj("alert_type", al.optInt("type"), "timestamp", al.optLong("t") / 1000,
                            "latlng", obj("lat", al.optDouble("lat"), "lng", al.optDouble("lng")), "speed", al.optDouble("speed", 0),
                            "course", al.optDouble("course", 0), "extra", al.has("extra") ? al.optJSONObject("extra") : new JSONObject(),
                            "address", al.optString("address", address(s, a.optInt("customer"), al.optDouble("lat"), al.optDouble("lng")))));
                }
                put(data, String.valueOf(a.optInt("id")), list);
            }
            put(r.user, "alerts_seen", now());
            return obj("error", false, "data", data);
        });
        s.on("/json/history/alert/count/", r -> {
            JSONObject data = new JSONObject();
            for (JSONObject a : requested(r)) {
                JSONObject byType = new JSONObject();
                for (JSONObject al : alerts(s, r, a)) put(byType, "" + al.optInt("type"), byType.optInt("" + al.optInt("type")) + 1);
                JSONArray list = new JSONArray();
                for (String t : byType.keySet()) list.put(obj("type", Integer.parseInt(t), "count", byType.optInt(t)));
                put(data, String.valueOf(a.optInt("id")), list);
            }
            return obj("error", false, "data", data);
        });
        s.on("/json/report/{type}/", r -> {
            long start = r.l("start", 0) * 1000, end = r.l("end", 0) * 1000;
            boolean distance = r.g(0).equals("distance");
            int source = r.i("source", 0);
            if (!distance && !r.g(0).equals("working")) return err("Report not available here");
            JSONObject data = new JSONObject();
            for (JSONObject a : requested(r)) {
                JSONArray days = new JSONArray();
                for (long d = start; d < end; d += DAY) {
                    double[] sum = summary(s, a.optInt("id"), d, Math.min(end, d + DAY), source);
                    days.put(distance ? obj("dis", sum[0]) : obj("duration", (long) sum[1]));
                }
                put(data, String.valueOf(a.optInt("id")), days);
            }
            return obj("error", false, "data", data);
        });
        s.open("/reports/android/", r -> {
            if (r.user == null) return Reply.html(403, "<h3>Session expired. Please sign in again.</h3>");
            long day = (now() + IST) / DAY * DAY - IST;
            StringBuilder html = new StringBuilder();
            for (String when : new String[] {"today", "yesterday"}) {
                long from = when.equals("today") ? day : day - DAY, to = when.equals("today") ? now() : day;
                html.append("<h3>Summary report, ").append(when).append("</h3><table><tr><th>Asset</th><th>Distance (km)</th><th>Ignition on (h)</th></tr>");
                StringBuilder csv = new StringBuilder("Asset,Distance (km),Ignition on (h)\n");
                for (JSONObject a : s.assetsOf(r.user)) {
                    double[] sum = summary(s, a.optInt("id"), from, to, 1);
                    String row = String.format(Locale.US, "%s,%.2f,%.2f", a.optString("name"), sum[0] / 1000, sum[1] / 3600000);
                    csv.append(row).append('\n');
                    html.append("<tr><td>").append(row.replace(",", "</td><td>")).append("</td></tr>");
                }
                String url = "data:text/csv;base64," + Base64.getEncoder().encodeToString(csv.toString().getBytes(StandardCharsets.UTF_8));
                html.append("</table><button onclick=\"Android.saveFile('summary-").append(when).append(".csv','").append(url).append("')\">Save</button>");
            }
            return Reply.html(200, html.toString());
        });
    }

    /** The asset as ServerClient.readAsset reads it; the seed's "sensors" keys go to the top level (absent = not fitted).
     *  Odometer and distance go in km: the track screen shows them as they come. */
    static JSONObject json(ReplacementServer s, JSONObject a, boolean stats) {
        JSONObject last = a.optJSONObject("last"), plan = s.byId("plans", a.optInt("plan")), sensors = a.optJSONObject("sensors");
        int status = now() - last.optLong("fix") > DAY ? 5 : last.optInt("status");
        JSONObject o = obj("id", a.optInt("id"), "name", a.optString("name"), "type", a.optString("type"), "icon", a.optString("icon"),
                "device_id", a.optInt("device_id"), "functions", a.optInt("functions"), "fuel_capacity", a.optDouble("fuel_capacity", 0),
                "security_supported", a.optBoolean("security_supported"), "immobilizer", a.optBoolean("immobilizer"),
                "parking", a.optBoolean("parking"), "parking_auto", a.optBoolean("parking_auto"), "security", a.optBoolean("security"),
                "mobilized", a.optBoolean("mobilized"), "expiry", a.optLong("expiry"), "expired", a.optLong("expiry") < now(),
                "last", obj("lat", last.optDouble("lat"), "lng", last.optDouble("lng"), "status", status,
                        "status_since", last.optLong("since"), "timestamp", last.optLong("fix"), "speed", status == 4 ? last.optDouble("speed") : 0,
                        "course", last.optDouble("course", 0), "power", last.optBoolean("power", true), "odometer", Math.round(last.optDouble("odometer")) / 1000.0,
                        "address", last.optString("address", address(s, a.optInt("customer"), last.optDouble("lat"), last.optDouble("lng"))),
                        "tower", last.optJSONObject("tower")));
        if (plan != null && a.optInt("device_id") >= 0 && s.byId("customers", a.optInt("customer")).optInt("b_mode") == 2)
            put(o, "recharge", obj("time", a.optLong("expiry"), "id", a.optInt("code"), "rate", plan.optDouble("rate"), "validity", plan.optInt("validity"),
                    "history", plan.optInt("history"), "plan", plan.optString("plan_id")));
        for (String k : sensors == null ? new ArrayList<String>() : sensors.keySet()) put(o, k, sensors.opt(k));
        if (stats) {
            long day = (now() + IST) / DAY * DAY - IST;
            List<JSONObject> pts = points(s, a.optInt("id"), day, now());
            double[] sum = summary(s, a.optInt("id"), day, now(), 0);
            double max = 0, total = 0;
            int moving = 0;
            for (JSONObject p : pts) if (p.optInt("status") == 4) { max = Math.max(max, p.optDouble("speed")); total += p.optDouble("speed"); moving++; }
            put(o, "stats", obj("label", "Today", "from", day, "to", pts.isEmpty() ? now() : pts.get(pts.size() - 1).optLong("t"),
                    "odometer", Math.round(last.optDouble("odometer")) / 1000.0, "distance", Math.round(sum[0]) / 1000.0, "avg_speed", moving == 0 ? 0 : total / moving, "max_speed", max,
                    "stop", (long) sum[2], "idle", (long) sum[3], "move", (long) sum[4]));
        }
        return o;
    }

    static List<JSONObject> points(ReplacementServer s, int asset, long from, long to) {
        List<JSONObject> pts = s.find("history", p -> p.optInt("asset") == asset && p.optLong("t") >= from && p.optLong("t") <= to);
        pts.sort(Comparator.comparingLong(p -> p.optLong("t")));
        return pts;
    }

    /** Over [from, to): distance m, working ms for the source (0 = ignition), stop, idle and move ms. */
    static double[] summary(ReplacementServer s, int asset, long from, long to, int source) {
        double[] sum = new double[5];
        List<JSONObject> pts = points(s, asset, from, to);
        for (int i = 1; i < pts.size(); i++) {
            JSONObject q = pts.get(i - 1), p = pts.get(i);
            int st = q.optInt("status");
            double dt = p.optLong("t") - q.optLong("t");
            sum[0] += metres(q.optDouble("lat"), q.optDouble("lng"), p.optDouble("lat"), p.optDouble("lng"));
            boolean working = source == 3 || source == 6 ? st == 4 : source == 2 || source == 4 ? st >= 3 : source == 5 ? st >= 2 && q.optBoolean("power", true) : st >= 2;
            if (working) sum[1] += dt;
            sum[st == 4 ? 4 : st >= 2 ? 3 : 2] += dt;
        }
        return sum;
    }

    /** The assets named by the "assets" parameter (all when absent) that the user may see. */
    static List<JSONObject> requested(Req r) {
        List<Integer> ids = r.ids("assets");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : r.s.assetsOf(r.user)) if (ids.isEmpty() || ids.contains(a.optInt("id"))) out.add(a);
        return out;
    }

    /** The asset's alerts within start..end (seconds) of the types in the "alerts" mask, newest first. */
    static List<JSONObject> alerts(ReplacementServer s, Req r, JSONObject a) {
        long start = r.l("start", 0), end = r.l("end", Long.MAX_VALUE);
        int mask = r.i("alerts", 0);
        List<JSONObject> out = s.find("alerts", al -> al.optInt("asset") == a.optInt("id") && al.optLong("t") / 1000 >= start && al.optLong("t") / 1000 <= end
                && (mask <= 0 || (al.optInt("type") & mask) != 0));
        out.sort(Comparator.comparingLong(al -> -al.optLong("t")));
        return out;
    }

    static int unreadAlerts(ReplacementServer s, JSONObject user) {
        int n = 0;
        for (JSONObject a : s.assetsOf(user)) n += s.find("alerts", al -> al.optInt("asset") == a.optInt("id") && al.optLong("t") > user.optLong("alerts_seen")).size();
        return n;
    }

    /** The nearest named place (POI, geofence) within 1 km, else the coordinates. */
    static String address(ReplacementServer s, int customer, double lat, double lng) {
        String best = null;
        double bestD = 1000;
        for (String kind : new String[] {"pois", "geofences"})
            for (JSONObject p : s.find(kind, p -> p.optInt("customer") == customer)) {
                double d = metres(lat, lng, p.optDouble("lat"), p.optDouble("lng"));
                if (d < bestD) { bestD = d; best = p.optString("name"); }
            }
        if (best == null) return String.format(Locale.US, "%.5f, %.5f", lat, lng);
        return bestD < 100 ? best : Math.round(bestD) + " m from " + best;
    }

    /** A new position report: appended to the history and made the asset's live state. */
    static void report(ReplacementServer s, int asset, double lat, double lng, int status, double speed) {
        JSONObject last = s.byId("assets", asset).optJSONObject("last");
        put(last, "odometer", last.optDouble("odometer") + metres(last.optDouble("lat"), last.optDouble("lng"), lat, lng));
        if (last.optInt("status") != status) put(last, "since", now());
        put(put(put(put(put(last, "lat", lat), "lng", lng), "status", status), "speed", speed), "fix", now());
        last.remove("address");
        s.list("history").put(obj("asset", asset, "t", now(), "lat", lat, "lng", lng, "status", status, "speed", speed, "course", 0, "power", true));
    }
}
