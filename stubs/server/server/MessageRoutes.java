// Replacement for the app's back end, which can't be had: service messages and their read marks.
package server;

import static server.ReplacementServer.*;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Comparator;
import java.util.List;

class MessageRoutes {
    static void register(ReplacementServer s) {
        s.on("/json/service-messages/", r -> {
            List<JSONObject> msgs = mine(s, r.user);
            msgs.sort(Comparator.comparingLong(m -> -m.optLong("time")));
            JSONArray out = new JSONArray();
            for (JSONObject m : msgs)
                out.put(obj("id", m.optInt("id"), "title", m.optString("title"), "content", m.optString("content"), "timestamp", m.optLong("time"),
                        "read", has(m.optJSONArray("read_by"), r.user.optInt("id"))));
            return obj("error", false, "data", out);
        });
        s.on("/json/service-messages/mark-read/", r -> {
            for (JSONObject m : mine(s, r.user))
                if (r.ids("msgs").contains(m.optInt("id")) && !has(m.optJSONArray("read_by"), r.user.optInt("id"))) {
                    if (m.optJSONArray("read_by") == null) put(m, "read_by", new JSONArray());
                    m.optJSONArray("read_by").put(r.user.optInt("id"));
                }
            return ok();
        });
    }

    static List<JSONObject> mine(ReplacementServer s, JSONObject user) {
        return s.find("messages", m -> m.optInt("customer", user.optInt("customer")) == user.optInt("customer"));
    }

    static List<JSONObject> unread(ReplacementServer s, JSONObject user) {
        List<JSONObject> l = mine(s, user);
        l.removeIf(m -> has(m.optJSONArray("read_by"), user.optInt("id")));
        return l;
    }
}
