/*
 * Drives the Help screen's call button from start to finish. The test signs in and opens the Help
 * drawer item. It reads the support number from the page the server returns for the WebView's last
 * URL, then plays the page's JavaScript call through the bridge registered as "Android". The
 * permission request that this call raises is answered by hand, granted or denied, and the started
 * intents are then scanned for a dial. callSupport leaves the scraped number in a field, so a
 * later test can call the bridge again with the same number.
 */
package app.fragments;

import static app.fragments.ReportsFragmentTest.onBridge;
import static app.fragments.ReportsFragmentTest.open;
import static app.fragments.ReportsFragmentTest.page;
import static app.fragments.ReportsFragmentTest.snackbar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.renretia.gps.R;
import com.renretia.gps.ServerTestBase;
import com.renretia.gps.activities.MainActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class HelpFragmentTest extends ServerTestBase {
    String number;

    /** Opens Help as the user, plays the page's call button and answers the phone permission. */
    HelpFragment callSupport(String user, String password, boolean grant) throws Exception {
        signIn(user, password);
        HelpFragment help = open(MainActivity.class, R.id.nav_help);
        String url = shadowOf(help.webView).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "/help/android/", url);
        // The number comes from the served page, not from the test, so each account's own number
        // reaches the bridge. The group captures everything between the single quotes.
        Matcher m = Pattern.compile("Android\\.callSupport\\('([^']*)'\\)").matcher(page(url));
        assertTrue(m.find());
        number = m.group(1);
        MainActivity main = (MainActivity) help.requireActivity();
        // Clearing earlier started activities means call() sees only what the bridge call starts.
        shadowOf(main).clearNextStartedActivities();
        onBridge(() -> ((HelpFragment.CallBridge) shadowOf(help.webView).getJavascriptInterface("Android")).callSupport(number));

        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE}, asked.requestedPermissions);
        if (grant) shadowOf(main).grantPermissions(Manifest.permission.CALL_PHONE);
        // The test calls the activity's result callback itself, passing the request's own code and
        // one matching grant or deny result. Idling the main looper afterwards runs whatever that
        // callback posted.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        return help;
    }

    static Intent call(HelpFragment help) {
        ShadowActivity main = shadowOf(help.requireActivity());
        // Drains the queue of started activities and returns the first ACTION_CALL it finds. Other
        // intents are skipped, and null means nothing was dialled.
        for (Intent next; (next = main.getNextStartedActivity()) != null; )
            if (Intent.ACTION_CALL.equals(next.getAction())) return next;
        return null;
    }

    @Test
    public void helpPageCallsTheAccountsSupportNumber() throws Exception {
        // The dial intent's data is a tel: URI built from the number that admin's page passed to
        // the bridge.
        assertEquals("tel:18001234567", call(callSupport("admin", "admin123", true)).getData().toString());
    }

    @Test
    public void aPageOfAnotherHostOpensOutside() throws Exception {
        signIn("admin", "admin123");
        HelpFragment help = open(MainActivity.class, R.id.nav_help);
        String other = "https://other.example/?from=" + server.baseUrl() + "/help/";
        assertTrue(shadowOf(help.webView).getWebViewClient().shouldOverrideUrlLoading(help.webView, other));
        assertEquals(other, shadowOf(help.requireActivity()).getNextStartedActivity().getDataString());
        assertFalse(shadowOf(help.webView).getWebViewClient().shouldOverrideUrlLoading(help.webView, server.baseUrl() + "/help/android/"));
    }

    @Test
    public void eachAccountGetsItsOwnNumberAndARefusedPermissionDialsNothing() throws Exception {
        HelpFragment help = callSupport("overdue", "overdue123", false);
        // A denied permission starts no call and explains itself in a snackbar instead.
        assertNull(call(help));
        assertEquals("Permission is required to call", snackbar(help.requireActivity()));
        shadowOf(help.requireActivity()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once the permission is held, a fresh bridge instance dials right away, and this
        // account's number differs from admin's.
        onBridge(() -> help.new CallBridge().callSupport(number));
        assertEquals("tel:18001234568", call(help).getData().toString());
    }
}
