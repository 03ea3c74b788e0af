/*
 * Covers recharging tracked assets: picking an asset, choosing a plan on the plan sheet, the order
 * sent to Checkout, and how asset expiry and plan change after a verified, failed or forged
 * payment. It also covers selection mode for several assets, recreating the screen while the plan
 * sheet is open, and back navigation. The plan sheet is reached through choosePlan, which expects
 * three plans and a confirmation dialog before Checkout opens.
 */
package com.renretia.gps.fragments.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import app.billing.RechargePlansDialog;

import com.renretia.gps.R;
import com.renretia.gps.activities.MainActivity;

import org.json.JSONObject;
import org.junit.Test;

public class RechargeFragmentTest extends BillingTestBase {
    /**
     * One day in milliseconds, used to compare expiry times.
     */
    private static final long DAY = 86400000L;

    private RechargeFragment openRecharge() {
        openBilling("admin", "admin123");
        RechargeFragment recharge = tab(0, RechargeFragment.class);
        // Waits for the fragment's plans to load before waiting for the asset rows, because the
        // plan sheet needs them.
        idleUntil(() -> recharge.plans != null);
        awaitRows(recharge.planList, 2);
        return recharge;
    }

    /** Picks plan i on the plan sheet and confirms the payment. */
    private void choosePlan(RechargeFragment recharge, int i) {
        // Idling lets the sheet opened by the preceding tap attach before it is looked up by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        RechargePlansDialog sheet = (RechargePlansDialog) recharge.getChildFragmentManager().findFragmentByTag("Select Plan");
        // The sheet's root view is the plan list itself.
        RecyclerView plans = (RecyclerView) sheet.getView();
        awaitRows(plans, 3);
        // Checks that plan 1 on the sheet is the 400 rupee, 90 day plan that the orders below
        // expect.
        assertEquals("Rate=₹400.00, Validity=90 days, History=60 days", text(row(plans, 1), R.id.recharge_plan_details));
        tap(plans, i);
        Dialog confirm = nextDialog();
        assertEquals("Confirm!\nProceed to payment?\nNO\nYES\n", dialogText(confirm));
        click(confirm, "YES");
    }

    @Test
    public void oneAssetRechargedOnceThePaymentIsVerified() throws Exception {
        RechargeFragment recharge = openRecharge();
        View due = row(recharge.planList, 0);
        assertEquals("DL 01 AB 1234", text(due, R.id.recharge_asset_name));
        assertEquals("Basic 30", text(due, R.id.current_plan));
        assertEquals("Rate=₹150.00, Validity=30 days, History=30 days", text(due, R.id.current_plan_details));
        assertEquals("Field Agent Ravi", text(row(recharge.planList, 1), R.id.recharge_asset_name));
        // The expiry is read before payment so the extension can be measured.
        long expiry = record("assets", 1).getLong("expiry");

        tap(recharge.planList, 0);
        choosePlan(recharge, 1);
        JSONObject order = awaitCheckout();
        // Plan 2 at 400 for one device, 5001, which belongs to the asset in row 0.
        assertEquals("{\"amount\":400,\"recharge\":{\"plan\":2,\"devices\":[5001]}}", order.getJSONObject("order").toString());
        assertEquals("created", record("orders", order.getInt("id")).getString("status"));
        // Creating the order does not move the expiry.
        assertEquals(expiry, record("assets", 1).getLong("expiry"));

        pay(order);
        Dialog done = nextDialog();
        assertEquals("Payment successful. Recharge Standard 90 for 1 device(s).\nOK\n", dialogText(done));
        assertEquals("paid", record("orders", order.getInt("id")).getString("status"));
        // A verified payment extends the existing expiry by the plan's 90 days, from the old
        // expiry rather than from now, and switches the asset to plan 2.
        assertEquals(expiry + 90 * DAY, record("assets", 1).getLong("expiry"));
        assertEquals(2, record("assets", 1).getInt("plan"));

        click(done, "OK");
        // The recharged asset leaves the list, so only the second asset remains.
        awaitRows(recharge.planList, 1);
        assertEquals("Field Agent Ravi", text(row(recharge.planList, 0), R.id.recharge_asset_name));
    }

    @Test
    public void planSheetOpenWhileTheScreenIsRecreatedClosesAndOpensAgain() throws Exception {
        tap(openRecharge().planList, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate, main still points at the destroyed instance, so the resumed MainActivity
        // is taken from the lifecycle registry below.
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        main = (MainActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        RechargeFragment recharge = tab(0, RechargeFragment.class);
        awaitRows(recharge.planList, 2);
        // The plan sheet is not restored with the recreated screen; tapping the asset again must
        // open a working sheet.
        assertNull(recharge.getChildFragmentManager().findFragmentByTag("Select Plan"));
        tap(recharge.planList, 0);
        choosePlan(recharge, 1);
        assertEquals("{\"amount\":400,\"recharge\":{\"plan\":2,\"devices\":[5001]}}", awaitCheckout().getJSONObject("order").toString());
    }

    @Test
    public void severalAssetsChosenInSelectionMode() throws Exception {
        RechargeFragment recharge = openRecharge();
        // The first press enters selection mode and relabels the button; pressing it again with
        // nothing chosen shows an error.
        recharge.multiSelectButton.performClick();
        assertEquals("Select plan", recharge.multiSelectButton.getText().toString());
        recharge.multiSelectButton.performClick();
        assertEquals("Error!\nSelect at least one asset to recharge\nOK\n", dialogText(nextDialog()));

        // The taps toggle selection: row 0 on, row 1 on, row 0 off, row 0 on, so both assets end
        // up chosen.
        tap(recharge.planList, 0);
        tap(recharge.planList, 1);
        tap(recharge.planList, 0);
        tap(recharge.planList, 0);
        recharge.multiSelectButton.performClick();
        choosePlan(recharge, 0);
        JSONObject order = awaitCheckout();
        // Plan 1 for two devices gives 300, twice the single-device price.
        assertEquals("{\"amount\":300,\"recharge\":{\"plan\":1,\"devices\":[5001,5004]}}", order.getJSONObject("order").toString());

        pay(order);
        click(nextDialog(), "OK");
        awaitRows(recharge.planList, 0);
        // The clock is read after the payment, so asset 4's new expiry is accepted if it is within
        // one day below now plus 30 days.
        long now = System.currentTimeMillis(), expiry = record("assets", 4).getLong("expiry");
        assertTrue(expiry > now + 29 * DAY && expiry <= now + 30 * DAY);
    }

    @Test
    public void failedOrForgedPaymentLeavesTheAssetUnrecharged() throws Exception {
        RechargeFragment recharge = openRecharge();
        long expiry = record("assets", 1).getLong("expiry");
        tap(recharge.planList, 0);
        choosePlan(recharge, 0);
        JSONObject order = awaitCheckout();

        main.onPaymentError(0, "Payment cancelled by user", null);
        assertEquals("Payment Failed!\nPayment cancelled by user\nOK\n", dialogText(nextDialog()));
        // "forged" is not a server signature, so verification fails and both the order and the
        // expiry stay unchanged.
        main.onPaymentSuccess("pay_1", paymentData(order.getString("order_id"), "pay_1", "forged"));
        assertEquals("Error!\nPayment verification failed\nOK\n", dialogText(nextDialog()));
        assertEquals("created", record("orders", order.getInt("id")).getString("status"));
        assertEquals(expiry, record("assets", 1).getLong("expiry"));
        // Both assets are still listed as due.
        awaitRows(recharge.planList, 2);
    }

    @Test
    public void backLeavesSelectionModeAfterAnEarlierBack() throws Exception {
        // The customer record is changed under the server's lock before signing in, so the app
        // reads the new state when it starts.
        synchronized (server) {
            server.data.getJSONArray("customers").getJSONObject(0).put("ent_state", 2);
        }
        openBilling("admin", "admin123");
        // suspended: billing is the start screen, so the first back only arms the exit
        RechargeFragment recharge = tab(0, RechargeFragment.class);
        awaitRows(recharge.planList, 2);
        // With billing as the start screen, the first back only arms the exit and does not finish
        // the activity.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(main.isFinishing());

        // A long press enters selection mode; back then leaves that mode and restores the button's
        // label instead of finishing the activity.
        longPress(recharge.planList, 1);
        assertTrue(recharge.adapter.selectable);
        main.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(recharge.adapter.selectable);
        assertEquals("Select multiple", recharge.multiSelectButton.getText().toString());
        assertFalse(main.isFinishing());
    }
}
