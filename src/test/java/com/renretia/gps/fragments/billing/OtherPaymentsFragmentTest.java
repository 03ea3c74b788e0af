/*
 * Covers one-off payments entered by hand, for goods or for a service: the order sent to Checkout,
 * the minimum amount, and the order status after a verified, failed or forged payment. The two
 * order types show in the order JSON as type 1 for goods and type 2 for service.
 */
package com.renretia.gps.fragments.billing;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.graphics.Color;

import org.json.JSONObject;
import org.junit.Test;

public class OtherPaymentsFragmentTest extends BillingTestBase {
    private OtherPaymentsFragment openOtherPayments(String user, String password) {
        openBilling(user, password);
        return tab(1, OtherPaymentsFragment.class);
    }

    /**
     * Fills the amount and description fields and taps pay; this overloads the base class's
     * pay(JSONObject), which plays the payment result instead.
     */
    private void pay(OtherPaymentsFragment payments, String amount, String description) {
        payments.amountInput.setText(amount);
        payments.descriptionInput.setText(description);
        payments.payButton.performClick();
    }

    @Test
    public void goodsPaidOnceThePaymentIsVerified() throws Exception {
        OtherPaymentsFragment payments = openOtherPayments("admin", "admin123");
        pay(payments, "50", "Spare GPS antenna");
        JSONObject order = awaitCheckout();
        // Goods is the tab used without switching, and its order carries type 1 with the amount as
        // entered.
        assertEquals("{\"amount\":50,\"type\":1,\"description\":\"Spare GPS antenna\"}", order.getJSONObject("order").toString());
        // The order exists on the server in the "created" state before any payment result arrives.
        assertEquals("created", record("orders", order.getInt("id")).getString("status"));

        pay(order);
        assertEquals("Payment successful. Spare GPS antenna.\nOK\n", dialogText(nextDialog()));
        assertEquals("paid", record("orders", order.getInt("id")).getString("status"));
    }

    @Test
    public void servicePaymentByAPostpaidCustomer() throws Exception {
        OtherPaymentsFragment payments = openOtherPayments("overdue", "overdue123");
        payments.serviceTab.performClick();
        // Once the service tab is selected, its text is white and the goods tab's background is
        // white.
        assertEquals(Color.WHITE, payments.serviceTab.getCurrentTextColor());
        assertEquals(Color.WHITE, ((android.graphics.drawable.ColorDrawable) payments.goodsTab.getBackground()).getColor());
        pay(payments, "1250.50", "Installation visit");
        JSONObject order = awaitCheckout();
        // "1250.50" becomes the number 1250.5 in the order, so fractional amounts are kept.
        assertEquals("{\"amount\":1250.5,\"type\":2,\"description\":\"Installation visit\"}", order.getJSONObject("order").toString());

        pay(order);
        assertEquals("Payment successful. Installation visit.\nOK\n", dialogText(nextDialog()));
        assertEquals("paid", record("orders", order.getInt("id")).getString("status"));
    }

    @Test
    public void amountBelowFiftyOrMissingIsRefused() throws Exception {
        OtherPaymentsFragment payments = openOtherPayments("admin", "admin123");
        // Both an empty field and 49.99 must be refused with the same message.
        for (String amount : new String[] {"", "49.99"}) {
            pay(payments, amount, "Too little");
            Dialog refused = nextDialog();
            assertEquals("Error!\nMake sure to provide a valid amount. It should be greater than or equal to ₹50\nOK\n", dialogText(refused));
            // Dismissing the refusal first keeps the next iteration from matching on stale dialog
            // state.
            click(refused, "OK");
        }
        // A refused amount never creates a server order.
        assertEquals(0, orders().length());
    }

    @Test
    public void failedOrForgedPaymentStaysUnpaid() throws Exception {
        OtherPaymentsFragment payments = openOtherPayments("admin", "admin123");
        pay(payments, "75", "Sticker set");
        JSONObject order = awaitCheckout();
        main.onPaymentError(2, "Payment failed at the bank", null);
        assertEquals("Payment Failed!\nPayment failed at the bank\nOK\n", dialogText(nextDialog()));
        // The signature is valid, but it was made for a different order id, so it does not match
        // this order and verification fails.
        main.onPaymentSuccess("pay_9", paymentData(order.getString("order_id"), "pay_9", server.paymentSignature("order_other", "pay_9")));
        assertEquals("Error!\nPayment verification failed\nOK\n", dialogText(nextDialog()));
        assertEquals("created", record("orders", order.getInt("id")).getString("status"));
    }
}
