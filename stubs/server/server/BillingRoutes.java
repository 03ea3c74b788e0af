// Replacement for the app's back end, which can't be had: bills (with PDF), transactions, prepaid plans and Razorpay-style payments.
package server;

import static server.ReplacementServer.*;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class BillingRoutes {
    static void register(ReplacementServer s) {
        s.on("/json/billing/bills/", r -> {
            if (!r.can(163)) return err("Permission denied");
            JSONArray out = new JSONArray();
            for (JSONObject b : bills(s, r.user))
                out.put(obj("id", b.optInt("id"), "number", b.optString("number"), "date", date(b.optLong("date")).substring(0, 10), "amount", b.optDouble("amount"),
                        "remaining", b.optDouble("remaining"), "over_credit", b.optBoolean("over_credit")));
            return obj("error", false, "data", out);
        });
        s.open("/billing/bill/download/{id}/", r -> {
            JSONObject b = r.user == null || !r.can(163) ? null : s.byId("bills", r.gi(0));
            if (b == null || b.optInt("customer") != r.user.optInt("customer")) return Reply.text(r.user == null ? 403 : 404, "Bill not found");
            JSONObject c = r.customer();
            List<String> lines = new ArrayList<>(List.of("INVOICE " + b.optString("number"), "", "Customer: " + c.optString("name"),
                    "Date: " + date(b.optLong("date")).substring(0, 10), "", String.format(Locale.US, "Amount: INR %.2f", b.optDouble("amount")),
                    String.format(Locale.US, "Remaining: INR %.2f", b.optDouble("remaining"))));
            Reply pdf = new Reply(200, "application/pdf", pdf(lines));
            pdf.headers.put("Content-Disposition", "attachment; filename=Invoice_" + b.optString("number") + ".pdf");
            return pdf;
        });
        s.on("/json/billing/transactions/", r -> {
            if (!r.can(163)) return err("Permission denied");
            List<JSONObject> list = s.find("transactions", t -> t.optInt("customer") == r.user.optInt("customer"));
            list.sort(Comparator.comparingLong(t -> -t.optLong("time")));
            JSONArray out = new JSONArray();
            for (JSONObject t : list)
                out.put(obj("date", date(t.optLong("time")), "status", t.optString("status"), "mode", t.optString("mode"), "details", t.optString("details"), "amount", t.optDouble("amount")));
            return obj("error", false, "data", out);
        });
        s.on("/json/billing/prepaid-plans/", r -> obj("error", false, "data", s.list("plans")));
        s.on("/json/billing/payment/request/", r -> {
            JSONObject order = r.json != null ? r.json : new JSONObject(r.p("data", "{}"));
            String kind = r.p("purpose", order.has("bills") ? "bills" : "other");
            double amount = order.optDouble("amount", 0), due;
            String description;
            if (kind.equals("recharge")) {
                JSONObject rc = order.optJSONObject("recharge"), plan = rc == null ? null : s.byId("plans", rc.optInt("plan"));
                if (plan == null || rc.optJSONArray("devices") == null || rc.optJSONArray("devices").length() == 0) return err("Choose a plan and devices");
                for (int i = 0; i < rc.optJSONArray("devices").length(); i++) if (device(r, rc.optJSONArray("devices").optInt(i)) == null) return err("Unknown device");
                due = plan.optDouble("rate") * rc.optJSONArray("devices").length();
                description = "Recharge " + plan.optString("plan_id") + " for " + rc.optJSONArray("devices").length() + " device(s)";
            } else if (kind.equals("bills")) {
                due = 0;
                for (int i = 0; order.optJSONArray("bills") != null && i < order.optJSONArray("bills").length(); i++) {
                    JSONObject b = s.byId("bills", order.optJSONArray("bills").optInt(i));
                    if (b == null || b.optInt("customer") != r.user.optInt("customer")) return err("Unknown bill");
                    due += b.optDouble("remaining");
                }
                if (due <= 0) return err("Nothing to pay");
                description = "Payment of " + order.optJSONArray("bills").length() + " bill(s)";
            } else {
                if (order.optInt("type") != 1 && order.optInt("type") != 2) return err("Choose goods or service");
                if (amount < 50) return err("Amount must be at least 50");
                due = amount;
                description = order.optString("description", "").trim().isEmpty() ? "Other payment" : order.optString("description").trim();
            }
            if (Math.abs(due - amount) > 0.005) return err(String.format(Locale.US, "Amount must be %.2f", due));
            // The order ID is made locally from the server's random generator, whereas with
            // Razorpay itself an order and its ID are created by calling Razorpay's Orders API,
            // which this code does not call.
            String orderId = "order_" + Long.toString(Math.abs(s.random.nextLong()), 36);
            JSONObject o = s.add("orders", obj("user", r.user.optInt("id"), "kind", kind, "order", order, "amount", due, "description", description,
                    "order_id", orderId, "status", "created"));
            JSONObject c = r.customer();
            return obj("error", false, "request_id", o.optInt("id"), "data", obj("key", s.data.optJSONObject("razorpay").optString("key"),
                    "order_id", orderId, "amount", Math.round(due * 100), "currency", "INR", "name", c.optString("name"), "description", description,
                    "prefill", obj("name", AccountRoutes.displayName(r.user), "email", r.user.optString("email"), "contact", r.user.optString("phone")),
                    "callback_url", "http://" + r.ex.getRequestHeaders().getFirst("Host") + "/json/billing/payment/" + o.optInt("id") + "/verify/"));
        });
        s.on("/json/billing/payment/{id}/verify/", r -> {
            JSONObject o = s.byId("orders", r.gi(0));
            if (o == null || o.optInt("user") != r.user.optInt("id")) return err("Payment request not found");
            if (!o.optString("status").equals("created")) return err("Payment request already " + o.optString("status"));
            String pid = r.p("razorpay_payment_id", "");
            if (!o.optString("order_id").equals(r.p("razorpay_order_id")) || pid.isEmpty()
                    || !signature(s, o.optString("order_id"), pid).equals(r.p("razorpay_signature"))) return err("Payment verification failed");
            put(put(o, "status", "paid"), "payment_id", pid);
            JSONObject order = o.optJSONObject("order");
            if (o.optString("kind").equals("recharge")) {
                JSONObject rc = order.optJSONObject("recharge"), plan = s.byId("plans", rc.optInt("plan"));
                for (int i = 0; i < rc.optJSONArray("devices").length(); i++) {
                    JSONObject a = device(r, rc.optJSONArray("devices").optInt(i));
                    put(put(a, "expiry", Math.max(a.optLong("expiry"), now()) + plan.optLong("validity") * 86400000L), "plan", plan.optInt("id"));
                }
            } else if (o.optString("kind").equals("bills"))
                for (int i = 0; i < order.optJSONArray("bills").length(); i++) put(s.byId("bills", order.optJSONArray("bills").optInt(i)), "remaining", 0);
            s.add("transactions", obj("customer", r.user.optInt("customer"), "time", now(), "status", "Completed", "mode", "Online (Razorpay)",
                    "details", o.optString("description") + " / " + pid, "amount", o.optDouble("amount")));
            return obj("error", false, "msg", "Payment successful. " + o.optString("description") + ".");
        });
    }

    static List<JSONObject> bills(ReplacementServer s, JSONObject user) {
        List<JSONObject> l = s.find("bills", b -> b.optInt("customer") == user.optInt("customer"));
        l.sort(Comparator.comparingLong(b -> -b.optLong("due")));
        return l;
    }

    static JSONObject device(Req r, int code) {
        for (JSONObject a : r.s.assetsOf(r.user)) if (a.optInt("code") == code && a.optInt("device_id") >= 0) return a;
        return null;
    }

    static String date(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT+05:30"));
        return f.format(new Date(ms));
    }

    /** Razorpay's payment signature: hex HMAC-SHA256 of "order_id|payment_id" with the key secret. */
    static String signature(ReplacementServer s, String orderId, String paymentId) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(s.data.optJSONObject("razorpay").optString("secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal((orderId + "|" + paymentId).getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** A one-page PDF with the lines in Helvetica. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 780 Td 18 TL\n");
        for (String l : lines) text.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        text.append("ET");
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>", "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objs.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) pdf.append(String.format("%010d 00000 n \n", o));
        pdf.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
