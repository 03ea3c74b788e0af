// Replacement for the app's back end, which can't be had: shared locations (current and live links) and the public live page.
package server;

import static server.ReplacementServer.*;

import org.json.JSONObject;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

class ShareRoutes {
    static void register(ReplacementServer s) {
        s.on("/json/shared-locations/{type}/", r -> {
            if (!r.can(19)) return err("Permission denied");
            boolean live = r.g(0).equals("live");
            List<JSONObject> shares = s.find("shares", x -> x.optInt("customer") == r.user.optInt("customer") && x.optString("type").equals(live ? "live" : "current"));
            shares.sort(Comparator.comparingLong(x -> -x.optLong("shared")));
            JSONObject page = page(shares, r.i("page", 1), 10, "final_page");
            for (int i = 0; i < page.optJSONArray("data").length(); i++) {
                JSONObject x = page.optJSONArray("data").optJSONObject(i);
                JSONObject row = obj("id", live ? x.optString("token") : x.optInt("id"), "asset", s.byId("assets", x.optInt("asset")).optString("name"),
                        "shared_on", x.optLong("shared"), "recipient", obj("name", x.opt("name"), "email", x.opt("email"), "mobile", x.opt("mobile")));
                if (live) put(put(row, "start", x.optLong("start")), "validity", x.optLong("validity"));
                page.optJSONArray("data").put(i, row);
            }
            return page;
        });
        s.on("/json/shared/location/remove/{token}/", r -> {
            if (!r.can(22)) return err("Permission denied");
            if (s.find("shares", x -> x.optString("token").equals(r.g(0)) && x.optInt("customer") == r.user.optInt("customer")).isEmpty())
                return err("Shared location not found");
            s.remove("shares", x -> x.optString("token").equals(r.g(0)));
            return ok();
        });
        s.on("/json/shared/location/add/", r -> {
            if (!r.can(20)) return err("Permission denied");
            JSONObject a = r.asset(r.i("asset", 0));
            boolean live = r.p("type", "").matches("2|live");
            String name = r.p("name", "").trim(), email = r.p("email", "").trim(), mobile = r.p("mobile", "").trim();
            long start = r.l("start", now()), end = r.l("validity", 0);
            if (a == null) return err("Asset not found");
            if (email.isEmpty() && mobile.isEmpty()) return err("E-mail or mobile of the recipient is required");
            if (live && (end <= start || end <= now())) return err("The link must end after it starts and in the future");
            String token = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            JSONObject last = a.optJSONObject("last");
            JSONObject x = s.add("shares", obj("customer", r.user.optInt("customer"), "asset", a.optInt("id"), "type", live ? "live" : "current",
                    "token", token, "shared", now(), "name", name.isEmpty() ? null : name, "email", email.isEmpty() ? null : email,
                    "mobile", mobile.isEmpty() ? null : mobile, "start", live ? start : now(), "validity", live ? end : now(),
                    "lat", last.optDouble("lat"), "lng", last.optDouble("lng")));
            return obj("error", false, "id", live ? token : x.opt("id"), "link", "http://" + r.ex.getRequestHeaders().getFirst("Host") + "/shared/location/" + token + "/");
        });
        s.open("/shared/location/{token}/", r -> {
            List<JSONObject> l = s.find("shares", x -> x.optString("token").equals(r.g(0)));
            if (l.isEmpty()) return Reply.html(404, "<h3>This link does not exist.</h3>");
            JSONObject x = l.get(0), a = s.byId("assets", x.optInt("asset"));
            boolean live = x.optString("type").equals("live");
            if (live && now() < x.optLong("start")) return Reply.html(200, "<h3>Sharing of " + a.optString("name") + " has not started yet.</h3>");
            if (live && now() > x.optLong("validity")) return Reply.html(410, "<h3>This link has expired.</h3>");
            JSONObject p = live ? a.optJSONObject("last") : x;
            return Reply.html(200, "<h3>" + a.optString("name") + "</h3><p id=\"pos\">" + p.optDouble("lat") + ", " + p.optDouble("lng") + "</p><p>"
                    + AssetRoutes.address(s, a.optInt("customer"), p.optDouble("lat"), p.optDouble("lng")) + "</p>");
        });
    }
}
