// Replacement for the app's back end, which can't be had: sign-in, OTP, session, push token, customer info sync, settings and profile.
package server;

import static server.ReplacementServer.*;

import org.json.JSONArray;
import org.json.JSONObject;

class AccountRoutes {
    static void register(ReplacementServer s) {
        s.open("/json/login/", r -> {
            JSONObject u = s.userNamed(r.p("username"));
            if (u == null || !u.optString("password").equals(r.p("password"))) return obj("login", "FAILED");
            if (u.optInt("state") != 1) return obj("login", "UNAUTH");
            r.login(u);
            return obj("login", "SUCCESS", "customer", customer(s, r.customer()), "perms", s.perms(u), "user_name", displayName(u));
        });
        s.open("/json/otp/generate/{purpose}/", r -> {
            int purpose = r.gi(0);
            JSONObject u = purpose <= 2 ? s.userNamed(r.p("username")) : r.user;
            if (u == null) return err(purpose <= 2 ? "User not found" : "AUTH");
            if (u.optInt("state") != 1) return err("User is not active");
            s.issueOtp(u.optString("username"), purpose);
            return obj("error", false, "msg", "OTP sent to " + mask(u.optString("phone")));
        });
        s.open("/json/otp/perform/1/", r -> {
            JSONObject u = s.userNamed(r.p("username"));
            if (u == null || u.optInt("state") != 1 || !s.useOtp(u.optString("username"), 1, r.p("otp", ""))) return err("Invalid OTP");
            r.login(u);
            return ok();
        });
        s.open("/json/otp/perform/2/", r -> {
            JSONObject u = s.userNamed(r.p("username"));
            String p1 = r.p("password1", ""), p2 = r.p("password2", "");
            if (u == null) return err("User not found");
            if (p1.length() < 6) return err("Password must have at least 6 characters");
            if (!p1.equals(p2)) return err("Passwords do not match");
            if (!s.useOtp(u.optString("username"), 2, r.p("otp", ""))) return err("Invalid OTP");
            put(u, "password", p1);
            s.sessions.values().removeIf(id -> id == u.optInt("id"));
            return ok();
        });
        s.open("/json/logout/", r -> {
            if (r.sessionId != null) s.sessions.remove(r.sessionId);
            r.setCookie("sessionid", "");
            return obj("result", "SUCCESS");
        });
        s.open("/json/fcm/register/", r -> {
            if (r.user == null) return new Reply(403, "application/json", err("AUTH").toString().getBytes());
            String machine = r.p("machine", "");
            s.remove("fcm", f -> f.optInt("user") == r.user.optInt("id") && f.optString("machine").equals(machine));
            s.add("fcm", obj("user", r.user.optInt("id"), "machine", machine, "token", r.p("token", "")));
            return ok();
        });
        s.on("/json/fcm/delete/", r -> {
            s.remove("fcm", f -> f.optInt("user") == r.user.optInt("id") && f.optString("machine").equals(r.p("machine", "")));
            return ok();
        });
        s.on("/json/customer/info/", r -> {
            JSONArray list = new JSONArray(), pois = new JSONArray();
            for (JSONObject a : s.assetsOf(r.user)) list.put(AssetRoutes.json(s, a, false));
            JSONObject c = r.customer();
            if (c.optJSONObject("settings").optJSONObject("poi").optBoolean("enabled"))
                for (JSONObject p : s.find("pois", p -> p.optInt("customer") == c.optInt("id"))) pois.put(p);
            return obj("error", false, "customer", customer(s, c), "perms", s.perms(r.user), "user_name", displayName(r.user),
                    "unread_messages", MessageRoutes.unread(s, r.user).size(), "alerts", AssetRoutes.unreadAlerts(s, r.user),
                    "feeds", c.optJSONArray("feeds"), "support_phone", c.optString("support_phone"), "pois", pois, "assets", list);
        });
        s.on("/json/customer/settings/", r -> obj("error", false, "data", r.customer().optJSONObject("settings")));
        s.on("/json/customer/settings/save/", r -> {
            JSONObject settings = new JSONObject(r.p("data", "{}"));
            if (settings.optJSONObject("poi") == null) return err("Invalid settings");
            if (settings.optJSONObject("poi").optBoolean("enabled") != r.customer().optJSONObject("settings").optJSONObject("poi").optBoolean("enabled") && !r.can(32))
                return err("Permission denied");
            put(r.customer(), "settings", settings);
            return ok();
        });
        s.on("/json/profile/info/", r -> obj("error", false, "data", profile(r.user)));
        s.on("/json/profile/update/", r -> {
            String username = r.p("username", "").trim(), email = r.p("email", "").trim();
            JSONObject other = s.userNamed(username);
            if (username.length() < 2) return err("Username is required");
            if (other != null && other != r.user) return err("Username already taken");
            if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err("Invalid e-mail address");
            for (String k : new String[] {"first_name", "last_name", "phone"}) put(r.user, k, r.p(k, "").trim());
            put(put(r.user, "username", username), "email", email);
            return obj("error", false, "data", profile(r.user));
        });
        s.on("/json/profile/changepass/", r -> {
            if (!r.user.optString("password").equals(r.p("old_password"))) return err("Old password is incorrect");
            String p = newPassword(r, "new_password1", "new_password2");
            if (p.startsWith("!")) return err(p.substring(1));
            put(r.user, "password", p);
            return ok();
        });
        s.on("/json/profile/changesecpass/", r -> {
            if (!r.can(127)) return err("Permission denied");
            String old = r.p("old_password", "");
            if (old.isEmpty() ? !s.useOtp(r.user.optString("username"), 6, r.p("otp", "")) : !old.equals(r.user.optString("sec_password")))
                return err(old.isEmpty() ? "Invalid OTP" : "Old password is incorrect");
            String p = newPassword(r, "password1", "password2");
            if (p.startsWith("!")) return err(p.substring(1));
            put(r.user, "sec_password", p);
            return ok();
        });
    }

    static String newPassword(Req r, String k1, String k2) {
        String p1 = r.p(k1, ""), p2 = r.p(k2, "");
        return p1.length() < 4 ? "!Password must have at least 4 characters" : !p1.equals(p2) ? "!Passwords do not match" : p1;
    }

    static JSONObject customer(ReplacementServer s, JSONObject c) {
        int overdue = s.find("bills", b -> b.optInt("customer") == c.optInt("id") && b.optDouble("remaining") > 0 && b.optLong("due") < now()).size();
        return obj("id", c.optInt("id"), "name", c.optString("name"), "ent_state", c.optInt("ent_state"), "b_mode", c.optInt("b_mode"),
                "od", overdue, "sd", c.optInt("sd", -1));
    }

    static String displayName(JSONObject u) { return (u.optString("first_name") + " " + u.optString("last_name")).trim(); }

    static JSONObject profile(JSONObject u) {
        return obj("username", u.optString("username"), "first_name", u.optString("first_name"), "last_name", u.optString("last_name"),
                "email", u.optString("email"), "phone", u.optString("phone"));
    }

    static String mask(String phone) { return phone.length() > 4 ? "******" + phone.substring(phone.length() - 4) : "your mobile"; }
}
