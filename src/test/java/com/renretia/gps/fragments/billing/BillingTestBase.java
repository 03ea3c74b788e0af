/*
 * Drives the billing screens the way a user reaches them, and gives tests helpers to read screens,
 * dialogs and server records. openBilling must run first because it sets main and the dialog
 * baseline that tab, nextDialog, awaitCheckout and pay rely on. Dialog lookup keeps a running
 * index into Robolectric's list of shown dialogs, so each nextDialog call returns a newer dialog
 * than the one before. Server records are read under the server's lock and returned as JSON copies
 * made by a toString round trip. pay reproduces the success callback MainActivity gets from
 * Checkout, signed by the test server.
 */
package com.renretia.gps.fragments.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.razorpay.PaymentData;
import com.renretia.gps.R;
import com.renretia.gps.ServerTestBase;
import com.renretia.gps.activities.MainActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Billing as a user reaches it: signed in, MainActivity, the drawer's billing item, a tab. */
public abstract class BillingTestBase extends ServerTestBase {
    /**
     * Set by openBilling; a test that recreates the activity must point it at the new instance.
     */
    protected MainActivity main;
    /**
     * Index into ShadowDialog.getShownDialogs(): nextDialog only looks at dialogs from this
     * position on, so dialogs that are already handled are never returned again.
     */
    private int dialogsSeen;

    /** Signs in, starts MainActivity and picks billing in the drawer; returns the billing screen. */
    protected Fragment openBilling(String user, String password) {
        signIn(user, password);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A dialog still showing after startup would otherwise be taken as the first billing
        // dialog, so it is dismissed with its "Later" button before the baseline is taken.
        Dialog attention = ShadowDialog.getLatestDialog();
        if (attention != null && attention.isShowing()) click(attention, "Later");
        dialogsSeen = ShadowDialog.getShownDialogs().size();
        // When the billing item is hidden or main.billingBlocked is set, nothing is tapped and
        // whatever fragment the container already holds is returned, which may be billing when it
        // is the start screen.
        if (main.navView.getMenu().findItem(R.id.nav_billing).isVisible() && !main.billingBlocked) {
            main.navView.getMenu().performIdentifierAction(R.id.nav_billing, 0);
            // idleFor advances the main looper's clock, so delayed posted work such as the
            // fragment transaction runs too; idle() alone would only run tasks that are already
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected TabLayout tabs() {
        return main.findViewById(R.id.billing_tab_layout);
    }

    /** Taps tab i and waits until its fragment has its view. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T tab(int i, Class<T> type) {
        // The tap alone may not attach the tab's fragment, so the lookup below polls the billing
        // fragment's child fragments until one of the requested type has a view on screen.
        tabs().getTabAt(i).view.performClick();
        Fragment billing = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Fragment[] found = new Fragment[1];
        idleUntil(() -> {
            for (Fragment f : billing.getChildFragmentManager().getFragments())
                if (type.isInstance(f) && f.getView() != null && f.getView().isShown()) found[0] = f;
            return found[0] != null;
        });
        // The cast holds because found[0] only ever receives objects that passed type.isInstance.
        return (T) found[0];
    }

    /** Waits until the list shows n rows (loads run on background threads). */
    protected static void awaitRows(RecyclerView list, int n) {
        // For n > 0 the list must also have laid out children, not just an adapter count, so row()
        // can find views; for n == 0 an empty layout is accepted.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == n && (n == 0 || list.getChildCount() > 0));
    }

    /** The row at this position, scrolled into view. */
    protected static View row(RecyclerView list, int position) {
        // findViewByPosition returns null for positions that are not laid out, so the list is
        // scrolled and the looper idled before the lookup.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getLayoutManager().findViewByPosition(position);
    }


    /**
     * The id must name a TextView in the row; any other view type throws ClassCastException.
     */
    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Waits for the next dialog shown that is not a progress dialog. */
    protected Dialog nextDialog() {
        Dialog[] next = new Dialog[1];
        idleUntil(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Scanning starts at dialogsSeen and stops at the first visible dialog that is not a
            // ProgressDialog; loading spinners and dialogs already hidden are passed over.
            for (int i = dialogsSeen; i < shown.size() && next[0] == null; i++)
                if (!(shown.get(i) instanceof ProgressDialog) && shown.get(i).isShowing()) {
                    next[0] = shown.get(i);
                    // Moving past the found dialog means the next call waits for a newer one, even
                    // though this dialog may still be showing.
                    dialogsSeen = i + 1;
                }
            return next[0] != null;
        });
        return next[0];
    }

    /** Every text the dialog shows (title, message, buttons), one per line. */
    protected static String dialogText(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        // Walks the window's views depth first, so text appears in layout order, for example
        // "Error!\nmessage\nOK\n" with a trailing newline; hidden and empty TextViews are left
        // out.
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
            out.append(((TextView) v).getText()).append('\n');
        // The instanceof test sits in the loop condition, so a leaf view runs the loop zero times.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Clicks the dialog's button showing this label. */
    protected static void click(Dialog dialog, String label) {
        // A label that matches no visible button is ignored without error; idling afterwards runs
        // the click handler's posted work, such as dismissing the dialog.
        clickButton(dialog.getWindow().getDecorView(), label);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean clickButton(View v, String label) {
        // Matching ignores case, so "YES" finds a button showing "Yes"; the first match in
        // depth-first order is clicked and the search stops there.
        if (v instanceof Button && v.isShown() && ((Button) v).getText().toString().equalsIgnoreCase(label)) return v.performClick();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (clickButton(((ViewGroup) v).getChildAt(i), label)) return true;
        return false;
    }

    /** Waits until Razorpay's Checkout screen is started; returns the server's order it was opened with. */
    protected JSONObject awaitCheckout() throws Exception {
        Intent[] started = new Intent[1];
        idleUntil(() -> {
            // getNextStartedActivity takes intents off the queue, so other activities started
            // while waiting are consumed and dropped.
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals("com.razorpay.CheckoutActivity"))
                started[0] = next;
            return started[0] != null;
        });
        // The Checkout options travel as a JSON string extra; only their order_id is used to find
        // the server's full order.
        String orderId = new JSONObject(started[0].getStringExtra("OPTIONS")).getString("order_id");
        // The server is locked while its data is read, and the matching order is returned as a
        // copy so later server changes do not alter it.
        synchronized (server) {
            JSONArray orders = server.data.getJSONArray("orders");
            for (int i = 0; i < orders.length(); i++)
                if (orders.getJSONObject(i).getString("order_id").equals(orderId)) return new JSONObject(orders.getJSONObject(i).toString());
        }
        // Reached only when no server order carries the order_id Checkout was opened with.
        throw new AssertionError("Checkout opened with an order the server does not hold");
    }

    /** The payment orders the server holds (a copy). */
    protected JSONArray orders() throws Exception {
        synchronized (server) {
            // A copy, so tests can inspect it without holding the lock.
            return new JSONArray(server.data.getJSONArray("orders").toString());
        }
    }

    /** The server record with this id in the named list (a copy). */
    protected JSONObject record(String list, int id) throws Exception {
        synchronized (server) {
            JSONArray all = server.data.getJSONArray(list);
            // Returns null when no record has this id, so callers that chain a getter on the
            // result fail with NullPointerException.
            for (int i = 0; i < all.length(); i++)
                if (all.getJSONObject(i).getInt("id") == id) return new JSONObject(all.getJSONObject(i).toString());
        }
        return null;
    }

    /** The Checkout result the payment gateway would hand to the activity for this order. */
    protected PaymentData paymentData(String orderId, String paymentId, String signature) throws Exception {
        PaymentData data = new PaymentData();
        // The setters are fetched with getDeclaredMethod and made accessible, so they can be
        // called whatever their visibility.
        for (String[] field : new String[][] {{"setOrderId", orderId}, {"setPaymentId", paymentId}, {"setSignature", signature}}) {
            Method setter = PaymentData.class.getDeclaredMethod(field[0], String.class);
            setter.setAccessible(true);
            setter.invoke(data, field[1]);
        }
        return data;
    }

    /** Plays a successful payment of the order: Checkout's result reaches MainActivity. */
    protected void pay(JSONObject order) throws Exception {
        // The payment id comes from the order's id, for example order 3 gives "pay_3"; the
        // signature is produced by the test server for this order and payment id, so verification
        // is expected to succeed.
        String paymentId = "pay_" + order.getInt("id");
        main.onPaymentSuccess(paymentId, paymentData(order.getString("order_id"), paymentId,
                server.paymentSignature(order.getString("order_id"), paymentId)));
    }
}
