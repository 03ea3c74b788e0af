// Replacement for the app's back end, which can't be had: geofences and points of interest (POIs).
package server;

import static server.ReplacementServer.*;

import org.json.JSONArray;
import org.json.JSONObject;

class GeofenceRoutes {
    static void register(ReplacementServer s) {
        s.on("/json/geofences/", r -> {
            if (!r.can(183)) return err("Permission denied");
            JSONArray out = new JSONArray();
            for (JSONObject f : s.find("geofences", f -> f.optInt("customer") == r.user.optInt("customer")))
                out.put(obj("id", f.optInt("id"), "name", f.optString("name"), "center", obj("lat", f.optDouble("lat"), "lng", f.optDouble("lng")), "radius", f.optDouble("radius")));
            return obj("error", false, "data", out);
        });
        s.on("/json/geofence/add/", r -> save(r, "geofences", null, 184));
        s.on("/json/geofence/{id}/edit/", r -> save(r, "geofences", r.gi(0), 185));
        s.on("/json/geofence/{id}/delete/", r -> {
            if (delete(r, "geofences", 186) == null) return err(r.can(186) ? "Geofence not found" : "Permission denied");
            s.remove("alert_rules", x -> x.optInt("fence", -1) == r.gi(0));
            return ok();
        });
        s.on("/json/pois/", r -> {
            if (!r.can(32)) return err("Permission denied");
            JSONArray out = new JSONArray();
            for (JSONObject p : s.find("pois", p -> p.optInt("customer") == r.user.optInt("customer")))
                out.put(obj("id", p.optInt("id"), "name", p.optString("name"), "lat", p.optDouble("lat"), "lng", p.optDouble("lng")));
            return obj("error", false, "data", out);
        });
        s.on("/json/poi/add/", r -> save(r, "pois", null, 32));
        s.on("/json/poi/{id}/edit/", r -> save(r, "pois", r.gi(0), 32));
        s.on("/json/poi/{id}/delete/", r -> delete(r, "pois", 32) == null ? err(r.can(32) ? "POI not found" : "Permission denied") : ok());
    }

    static JSONObject save(Req r, String kind, Integer id, int perm) {
        if (!r.can(perm)) return err("Permission denied");
        JSONObject o = id == null ? obj("customer", r.user.optInt("customer")) : r.s.byId(kind, id);
        if (o == null || o.optInt("customer") != r.user.optInt("customer")) return err("Not found");
        String name = r.p("name", "").trim();
        double lat = r.d("lat", 999), lng = r.d("lng", 999), radius = r.d("radius", 0);
        if (name.isEmpty()) return err("Name is required");
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180) return err("Invalid position");
        if (kind.equals("geofences") && radius <= 0) return err("Radius must be greater than zero");
        put(put(put(o, "name", name), "lat", lat), "lng", lng);
        if (kind.equals("geofences")) put(o, "radius", radius);
        if (id == null) r.s.add(kind, o);
        return obj("error", false, "id", o.optInt("id"));
    }

    static JSONObject delete(Req r, String kind, int perm) {
        JSONObject o = r.s.byId(kind, r.gi(0));
        if (!r.can(perm) || o == null || o.optInt("customer") != r.user.optInt("customer")) return null;
        r.s.remove(kind, x -> x == o);
        return o;
    }
}
