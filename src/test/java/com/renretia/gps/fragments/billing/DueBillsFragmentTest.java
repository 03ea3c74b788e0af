/*
 * Covers paying overdue bills: choosing bills, the order sent to Checkout, and which bills are
 * settled after a verified, failed or forged payment.
 */
package com.renretia.gps.fragments.billing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import com.renretia.gps.R;

import org.json.JSONObject;
import org.junit.Test;

public class DueBillsFragmentTest extends BillingTestBase {
    /**
     * Signs in as the overdue user and waits until both due bills are listed.
     */
    private DueBillsFragment openDueBills() {
        openBilling("overdue", "overdue123");
        DueBillsFragment due = tab(0, DueBillsFragment.class);
        awaitRows(due.billsList, 2);
        return due;
    }

    /**
     * Reports the drawable resource the row's check icon was inflated from, so tests can compare
     * it with the chosen, unchosen and forced icons.
     */
    private static int checkIcon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.bill_check)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void chosenBillsPaidOnceThePaymentIsVerified() throws Exception {
        DueBillsFragment due = openDueBills();
        assertEquals("INV-2024-0141", text(row(due.billsList, 0), R.id.bill_number));
        assertEquals("₹1180.00", text(row(due.billsList, 0), R.id.bill_remaining));
        assertEquals(R.drawable.ic_radio_button_unchecked_black_24, checkIcon(row(due.billsList, 0)));
        // over the credit limit: chosen from the start, and a tap leaves it chosen
        tap(due.billsList, 1);
        // Row 1 keeps the red icon after the tap, so the tap does not take it off the payment.
        assertEquals(R.drawable.ic_check_circle_red_24, checkIcon(row(due.billsList, 1)));
        tap(due.billsList, 0);
        // A chosen ordinary bill shows the green icon.
        assertEquals(R.drawable.ic_check_circle_green_24, checkIcon(row(due.billsList, 0)));

        due.getView().findViewById(R.id.due_bills_pay_now).performClick();
        JSONObject order = awaitCheckout();
        // The amount is the sum of the chosen bills: 1180 for the bill in row 0 plus 4720 for bill
        // 3 gives 5900.
        assertEquals("{\"amount\":5900,\"bills\":[5,3]}", order.getJSONObject("order").toString());
        // Opening Checkout alone does not change the bill's remaining amount.
        assertEquals(4720.0, record("bills", 3).getDouble("remaining"), 0);

        pay(order);
        Dialog done = nextDialog();
        // The success dialog counts both settled bills; the remaining amounts checked next show
        // the server cleared each one.
        assertEquals("Payment successful. Payment of 2 bill(s).\nOK\n", dialogText(done));
        assertEquals(0.0, record("bills", 3).getDouble("remaining"), 0);
        assertEquals(0.0, record("bills", 5).getDouble("remaining"), 0);
        click(done, "OK");
        // After OK, the list reloads and no bills are left due.
        awaitRows(due.billsList, 0);
    }

    @Test
    public void failedOrForgedPaymentLeavesTheBillDue() throws Exception {
        DueBillsFragment due = openDueBills();
        tap(due.billsList, 0);
        // The second tap takes row 0 off again, so only the forced bill 3 stays chosen and the
        // order is for its 4720.
        tap(due.billsList, 0);
        due.getView().findViewById(R.id.due_bills_pay_now).performClick();
        JSONObject order = awaitCheckout();
        assertEquals("{\"amount\":4720,\"bills\":[3]}", order.getJSONObject("order").toString());

        // A cancelled payment shows the gateway's message in a failure dialog and changes nothing
        // on the server.
        main.onPaymentError(0, "Payment cancelled by user", null);
        assertEquals("Payment Failed!\nPayment cancelled by user\nOK\n", dialogText(nextDialog()));
        // The signature passed here was not produced by the server, so verification fails and the
        // bill and order stay as they were.
        main.onPaymentSuccess("pay_3", paymentData(order.getString("order_id"), "pay_3", "0000"));
        assertEquals("Error!\nPayment verification failed\nOK\n", dialogText(nextDialog()));
        assertEquals(4720.0, record("bills", 3).getDouble("remaining"), 0);
        assertEquals("created", record("orders", order.getInt("id")).getString("status"));
    }
}
