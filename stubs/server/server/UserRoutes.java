// Replacement for the app's back end, which can't be had: sub-users, roles and permissions.
package server;

import static server.ReplacementServer.*;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

class UserRoutes {
    static void register(ReplacementServer s) {
        s.on("/json/users/", r -> {
            if (!r.can(23)) return err("Permission denied");
            List<JSONObject> users = s.find("users", u -> u.optInt("customer") == r.user.optInt("customer") && u != r.user);
            JSONObject page = page(users, r.i("page", 1), 10, "last_page");
            for (int i = 0; i < page.optJSONArray("data").length(); i++) {
                JSONObject u = page.optJSONArray("data").optJSONObject(i), role = s.byId("roles", u.optInt("role"));
                page.optJSONArray("data").put(i, put(AccountRoutes.profile(u), "id", u.optInt("id")).put("state", u.optInt("state"))
                        .put("role", role == null ? JSONObject.NULL : obj("id", role.optInt("id"), "name", role.optString("name"))));
            }
            return page;
        });
        s.on("/json/user/add/", r -> {
            if (!r.can(24)) return err("Permission denied");
            JSONObject u = obj("customer", r.user.optInt("customer"), "state", 1, "owner", false, "assets", new JSONArray(), "sec_password", "");
            JSONObject errors = profileErrors(r, u);
            String pw = AccountRoutes.newPassword(r, "password1", "password2");
            if (pw.startsWith("!")) put(errors, "password2", pw.substring(1));
            if (errors.length() > 0) return fieldErrors(errors);
            setProfile(r, u);
            s.add("users", put(put(u, "password", pw), "role", roleOf(r)));
            return obj("error", false, "id", u.optInt("id"));
        });
        s.on("/json/user/{id}/{action}/", r -> {
            JSONObject u = s.byId("users", r.gi(0));
            if (u == null || u.optInt("customer") != r.user.optInt("customer")) return err("User not found");
            switch (r.g(1)) {
                case "visible-assets": {
                    JSONArray ids = new JSONArray();
                    for (JSONObject a : s.assetsOf(u)) ids.put(a.optInt("id"));
                    return obj("error", false, "data", ids);
                }
                case "edit": {
                    if (!r.can(25)) return err("Permission denied");
                    JSONObject errors = profileErrors(r, u);
                    if (errors.length() > 0) return fieldErrors(errors);
                    setProfile(r, u);
                    return ok();
                }
                case "password": {
                    if (!r.can(29)) return err("Permission denied");
                    String pw = AccountRoutes.newPassword(r, "new_password1", "new_password2");
                    if (pw.startsWith("!")) return fieldErrors(obj("new_password2", pw.substring(1)));
                    put(u, "password", pw);
                    s.sessions.values().removeIf(id -> id == u.optInt("id"));
                    return ok();
                }
                case "role": {
                    if (!r.can(30) || u.optBoolean("owner")) return err(r.can(30) ? "The account owner has every permission" : "Permission denied");
                    if (!r.p("groups", "").isEmpty() && roleOf(r) == null) return fieldErrors(obj("groups", "Unknown role"));
                    put(u, "role", roleOf(r));
                            return ok();
                }
                case "assets": {
                    if (!r.can(27)) return err("Permission denied");
                    JSONArray ids = new JSONArray();
                    for (int id : r.ids("assets")) if (r.asset(id) == null) return fieldErrors(obj("assets", "Unknown asset " + id)); else ids.put(id);
                    put(u, "assets", ids);
                    return ok();
                }
                case "delete": case "activate": case "deactivate": {
                    if (!r.can(r.g(1).equals("delete") ? 26 : 28)) return err("Permission denied");
                    if (u == r.user || u.optBoolean("owner")) return err("The account owner cannot be changed so");
                    if (r.g(1).equals("delete")) s.remove("users", x -> x == u); else put(u, "state", r.g(1).equals("activate") ? 1 : 3);
                    if (!r.g(1).equals("activate")) s.sessions.values().removeIf(id -> id == u.optInt("id"));
                    return ok();
                }
                default: return err("Unknown action");
            }
        });
        s.on("/json/roles/", r -> {
            List<JSONObject> roles = s.find("roles", x -> x.optInt("customer") == r.user.optInt("customer"));
            JSONObject page = page(roles, r.i("page", 1), r.i("size", 25), "last_page");
            for (int i = 0; i < page.optJSONArray("data").length(); i++) {
                JSONObject x = page.optJSONArray("data").optJSONObject(i);
                page.optJSONArray("data").put(i, obj("id", x.optInt("id"), "name", x.optString("name")));
            }
            return page;
        });
        s.on("/json/permissions/", r -> obj("error", false, "last_page", true, "data", s.list("permissions")));
        s.on("/json/role/add/", r -> saveRole(r, null));
        s.on("/json/role/{id}/{action}/", r -> {
            JSONObject role = s.byId("roles", r.gi(0));
            if (role == null || role.optInt("customer") != r.user.optInt("customer")) return err("Role not found");
            if (r.g(1).equals("edit")) return saveRole(r, role);
            if (r.g(1).equals("delete")) {
                if (!r.can(152)) return err("Permission denied");
                s.remove("roles", x -> x == role);
                for (JSONObject u : s.find("users", u -> u.optInt("role") == role.optInt("id"))) put(u, "role", null);
                    return ok();
            }
            JSONArray out = new JSONArray();
            for (JSONObject p : objects(s.list("permissions"))) if (has(role.optJSONArray("permissions"), p.optInt("id"))) out.put(p);
            return obj("error", false, "data", out);
        });
    }

    static JSONObject saveRole(Req r, JSONObject role) {
        if (!r.can(role == null ? 150 : 151)) return err("Permission denied");
        String name = r.p("roleName", "").trim();
        JSONObject errors = new JSONObject();
        if (name.isEmpty()) put(errors, "roleName", "This field is required");
        else if (!r.s.find("roles", x -> x != role && x.optInt("customer") == r.user.optInt("customer") && x.optString("name").equalsIgnoreCase(name)).isEmpty())
            put(errors, "roleName", "A role with this name exists");
        JSONArray perms = new JSONArray();
        for (int id : r.ids("permissions")) if (r.s.byId("permissions", id) == null) put(errors, "permissions", "Unknown permission " + id); else perms.put(id);
        if (errors.length() > 0) return fieldErrors(errors);
        JSONObject saved = role == null ? r.s.add("roles", obj("customer", r.user.optInt("customer"))) : role;
        put(put(saved, "name", name), "permissions", perms);
        JSONArray list = new JSONArray();
        for (JSONObject x : r.s.find("roles", x -> x.optInt("customer") == r.user.optInt("customer"))) list.put(obj("id", x.optInt("id"), "name", x.optString("name")));
        return obj("error", false, "id", saved.optInt("id"), "data", list);
    }

    static Object roleOf(Req r) {
        JSONObject role = r.s.byId("roles", r.i("groups", -1));
        return role == null || role.optInt("customer") != r.user.optInt("customer") ? null : role.optInt("id");
    }

    static JSONObject profileErrors(Req r, JSONObject u) {
        JSONObject errors = new JSONObject(), other = r.s.userNamed(r.p("username"));
        String username = r.p("username", "").trim(), email = r.p("email", "").trim();
        if (!username.matches("[\\w.@+-]{2,}")) put(errors, "username", "Enter a valid username");
        else if (other != null && other != u) put(errors, "username", "A user with that username already exists");
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) put(errors, "email", "Enter a valid email address");
        if (r.p("first_name", "").trim().isEmpty()) put(errors, "first_name", "This field is required");
        if (!r.p("groups", "").isEmpty() && roleOf(r) == null) put(errors, "groups", "Unknown role");
        return errors;
    }

    static void setProfile(Req r, JSONObject u) {
        for (String k : new String[] {"username", "first_name", "last_name", "email", "phone"}) put(u, k, r.p(k, "").trim());
    }
}
