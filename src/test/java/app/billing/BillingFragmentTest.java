/*
 * Drives the billing screens under Robolectric through the helpers of BillingTestBase. It signs in
 * as test customers and checks the tab titles, the suspension banner, the invoice download with
 * its open and share intents, and the transaction rows. Dialog contents are compared as the title,
 * message and button texts, each followed by a newline.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.renretia.gps.R;
import com.renretia.gps.fragments.billing.BillingTestBase;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class BillingFragmentTest extends BillingTestBase {
    /**
     * Joins the tab texts with commas, so three tabs A, B and C give "A,B,C" and the full tab
     * order is checked in one assertion.
     */
    private String tabTitles() {
        TabLayout tabs = tabs();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.append(i > 0 ? "," : "").append(tabs.getTabAt(i).getText());
        return titles.toString();
    }

    /**
     * The banner counts as shown only when it is VISIBLE; INVISIBLE and GONE both read as hidden.
     */
    private boolean bannerShown() {
        return main.findViewById(R.id.customer_suspended_warning).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tabsFollowTheSignedInCustomersKind() {
        Fragment billing = openBilling("admin", "admin123");
        assertTrue(billing instanceof BillingFragment);
        // The first customer gets RECHARGE and INVOICES, where the second one below gets DUE BILLS
        // and BILLS.
        assertEquals("RECHARGE,OTHER PAYMENTS,INVOICES,TRANSACTIONS", tabTitles());
        assertFalse(bannerShown());

        // another customer signs in within the same process: the postpaid set
        openBilling("overdue", "overdue123");
        assertEquals("DUE BILLS,OTHER PAYMENTS,BILLS,TRANSACTIONS", tabTitles());
        assertFalse(bannerShown());
    }

    @Test
    public void suspendedAccountStartsOnBillingWithTheBanner() {
        Fragment start = openBilling("blocked", "blocked123");
        // A suspension both sets billingBlocked on the activity and opens on the billing fragment,
        // with the postpaid tabs.
        assertTrue(main.billingBlocked);
        assertTrue(start instanceof BillingFragment);
        assertTrue(bannerShown());
        assertEquals("DUE BILLS,OTHER PAYMENTS,BILLS,TRANSACTIONS", tabTitles());
    }

    @Test
    public void invoiceDownloadedThenOpenedOrShared() throws Exception {
        openBilling("admin", "admin123");
        BillsFragment invoices = tab(2, BillsFragment.class);
        // Waits until the list holds two rows, since the bills load on a background task.
        awaitRows(invoices.billsList, 2);
        View first = row(invoices.billsList, 0), second = row(invoices.billsList, 1);
        assertEquals("INV-2024-0132", text(first, R.id.bill_number));
        assertEquals("₹2360.00", text(first, R.id.bill_remaining));
        assertEquals("INV-2024-0101", text(second, R.id.bill_number));
        assertEquals("Paid", text(second, R.id.bill_remaining));

        tap(invoices.billsList, 0);
        Dialog saved = nextDialog();
        // Expected location: the app's external Download files directory plus Invoice_<bill
        // number>.pdf.
        String path = invoices.context.getExternalFilesDir("Download") + "/Invoice_INV-2024-0132.pdf";
        assertEquals("Downloaded!\nSaved at " + path + "\nShare\nOpen\n", dialogText(saved));
        // ISO-8859-1 maps every byte to exactly one char, so the binary parts of the PDF cannot
        // break the text checks.
        String pdf = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("INVOICE INV-2024-0132") && pdf.contains("Remaining: INR 2360.00"));
        click(saved, "Open");
        // The started intent carries the viewer intent in EXTRA_INTENT, so the action and type are
        // checked on that inner intent.
        Intent open = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());

        // A paid bill can still be downloaded, and its file name follows the same pattern.
        tap(invoices.billsList, 1);
        click(nextDialog(), "Share");
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("Invoice_INV-2024-0101.pdf"));
    }

    @Test
    public void downloadRefusedShowsTheError() {
        openBilling("admin", "admin123");
        BillsFragment invoices = tab(2, BillsFragment.class);
        awaitRows(invoices.billsList, 2);
        // server.endSessions is called only after the list has loaded, so the rows still show and
        // only the download meets the ended session.
        server.endSessions("admin");
        tap(invoices.billsList, 0);
        assertEquals("Error!\nError downloading invoice\nOK\n", dialogText(nextDialog()));
    }

    @Test
    public void transactionsListed() {
        openBilling("admin", "admin123");
        TransactionsFragment transactions = tab(3, TransactionsFragment.class);
        // Row 0 is the pending other payment and row 3 the completed one paid by UPI, so the test
        // also fixes the row order.
        awaitRows(transactions.transactionsList, 4);
        View latest = row(transactions.transactionsList, 0), oldest = row(transactions.transactionsList, 3);
        assertEquals("Pending", text(latest, R.id.transaction_status));
        assertEquals("₹1200.00", text(latest, R.id.transaction_amount));
        assertEquals("Other payment: spare GPS unit", text(latest, R.id.transaction_details));
        assertEquals("Completed", text(oldest, R.id.transaction_status));
        assertEquals("UPI", text(oldest, R.id.transaction_mode));
    }
}
