// Replacement for the app's back end, which can't be had: alert (notification rule) settings, load and save.
package server;

import static server.ReplacementServer.*;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.function.Predicate;

class AlertSettingRoutes {
    static final int[] GROUPS = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 131072};

    static void register(ReplacementServer s) {
        s.on("/json/alerts/settings/", r -> {
            List<JSONObject> assets = s.assetsOf(r.user);
            JSONArray devices = new JSONArray(), support = new JSONArray(), list = new JSONArray(), alerts = new JSONArray(), fenceAlerts = new JSONArray(), fences = new JSONArray();
            int all = 0;
            for (JSONObject a : assets) {
                devices.put(obj("assetId", a.optInt("id"), "supportedFunctions", a.optInt("functions")));
                list.put(obj("id", a.optInt("id"), "name", a.optString("name")));
                all |= a.optInt("functions");
                for (JSONObject rule : s.find("alert_rules", x -> x.optInt("asset") == a.optInt("id")))
                    (rule.has("fence") ? fenceAlerts : alerts).put(rule);
            }
            for (int g : GROUPS) if ((all & g) != 0) support.put(g);
            for (JSONObject f : s.find("geofences", f -> f.optInt("customer") == r.user.optInt("customer")))
                fences.put(obj("fenceId", f.optInt("id"), "fenceName", f.optString("name")));
            return obj("error", false, "devices", devices, "support_list", support, "assets", list, "alerts", alerts,
                    "fence_alerts", fenceAlerts, "geofences", fences);
        });
        s.on("/json/alerts/settings/save/", r -> {
            JSONObject data = new JSONObject(r.p("data", "{}"));
            boolean needsCheck = false;
            // Verification as the app decides it: an SMS/e-mail rule added or removed, SMS/e-mail switched, or contacts changed
            for (String kind : new String[] {"alerts", "fence_alerts"}) {
                JSONObject part = data.optJSONObject(kind);
                if (part == null) continue;
                boolean fence = kind.equals("fence_alerts");
                for (String op : new String[] {"add", "update"})
                    for (JSONObject rule : objects(part.optJSONArray(op))) {
                        int mode = rule.optInt("mode", 1);
                        if (r.asset(rule.optInt("asset")) == null) return err("Asset not found");
                        if ((mode & 2) != 0 && rule.optString("mobile", "").isEmpty()) return err("Mobile number is required for SMS alerts");
                        if ((mode & 4) != 0 && !rule.optString("email", "").contains("@")) return err("E-mail address is required for e-mail alerts");
                        List<JSONObject> old = s.find("alert_rules", x -> x.has("fence") == fence && x.optInt("asset") == rule.optInt("asset")
                                && x.optInt("alertType") == rule.optInt("alert") && x.optInt("fence") == rule.optInt("fence"));
                        JSONObject was = old.isEmpty() ? null : old.get(0);
                        needsCheck |= was == null ? mode > 1 : ((was.optInt("deliveryMethod", 1) ^ mode) > 1) || !rule.optString("email", "").equals(was.optString("email", ""))
                                || !rule.optString("mobile", "").equals(was.isNull("mobile") ? "" : was.optString("mobile", ""));
                    }
                JSONObject del = part.optJSONObject("del") == null ? new JSONObject() : part.optJSONObject("del");
                for (JSONObject x : s.find("alert_rules", deleted(r, fence, del))) needsCheck |= x.optInt("deliveryMethod", 1) > 1;
            }
            boolean given = !r.p("password", "").isEmpty() || !r.p("otp", "").isEmpty();
            if ((needsCheck || given) && !r.verified(4))
                return err(!given ? "Verification required" : r.p("password", "").isEmpty() ? "Invalid OTP" : "Invalid security password");
            for (String kind : new String[] {"alerts", "fence_alerts"}) {
                JSONObject part = data.optJSONObject(kind);
                if (part == null) continue;
                boolean fence = kind.equals("fence_alerts");
                JSONObject del = part.optJSONObject("del") == null ? new JSONObject() : part.optJSONObject("del");
                s.remove("alert_rules", deleted(r, fence, del));
                for (String op : new String[] {"add", "update"})
                    for (JSONObject rule : objects(part.optJSONArray(op))) {
                        s.remove("alert_rules", x -> x.has("fence") == fence && x.optInt("asset") == rule.optInt("asset")
                                && x.optInt("alertType") == rule.optInt("alert") && x.optInt("fence") == rule.optInt("fence"));
                        JSONObject saved = obj("alertType", rule.optInt("alert"), "asset", rule.optInt("asset"), "deliveryMethod", rule.optInt("mode", 1),
                                "mobile", rule.has("mobile") ? rule.optString("mobile") : null, "email", rule.optString("email", ""),
                                "data", rule.optJSONObject("data") == null ? new JSONObject() : rule.optJSONObject("data"));
                        s.list("alert_rules").put(fence ? put(saved, "fence", rule.optInt("fence")) : saved);
                    }
            }
            return ok();
        });
    }

    /** The rules a "del" part removes: every listed asset with every listed alert type (and fence). */
    static Predicate<JSONObject> deleted(Req r, boolean fence, JSONObject del) {
        return x -> x.has("fence") == fence && r.asset(x.optInt("asset")) != null && has(del.optJSONArray("assets"), x.optInt("asset"))
                && has(del.optJSONArray("alerts"), x.optInt("alertType")) && (!fence || has(del.optJSONArray("fences"), x.optInt("fence")));
    }
}
