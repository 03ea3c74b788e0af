/*
 * Tests the Reports screen, a WebView on the server's reports page with a JavaScript bridge named
 * "Android". It also supplies static helpers reused by the other fragment tests. open starts
 * MainActivity and picks a drawer item, page fetches a URL with the WebView's cookies, and
 * onBridge runs a bridge call on another thread and then drains the main looper. snackbar and
 * message read what the app shows. The tests cover the signed-in page, links to other hosts
 * opening outside the app, saving a report with its open, share and folder choices, and refusing a
 * file name that would leave the documents folder.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.renretia.gps.R;
import com.renretia.gps.ServerTestBase;
import com.renretia.gps.activities.FilesExplorerActivity;
import com.renretia.gps.activities.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.data.ServerClient;

public class ReportsFragmentTest extends ServerTestBase {

        @Before
    public void eachTestOwnFolders() throws Exception {
        forgetFileRoots();
    }

    /** FileProvider keeps the folders of the first test's app for the whole JVM: each test has its own. */
    public static void forgetFileRoots() throws Exception {
        // Clears FileProvider's private static cache by reflection, so shared-file paths resolve
        // against the current test's app folders. It runs before every test through the @Before
        // method.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Starts the main screen (signed in before) and opens a drawer item; returns the fragment shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T open(Class<MainActivity> main, int navId) {
        MainActivity activity = Robolectric.buildActivity(main).setup().get();
        // The item is picked through the drawer menu. 300 ms of main-looper time lets the fragment
        // switch finish before the container is read.
        activity.navView.getMenu().performIdentifierAction(navId, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Unchecked cast: the caller chooses T, and a wrong type fails only where the result is
        // used.
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Fetches the page a WebView loads, with the cookies the WebView holds for it. */
    public static String page(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Sends the cookie string that the WebView's CookieManager holds for this URL, so the
        // server sees the signed-in session.
        c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Calls a page's bridge from another thread, as the WebView's JavaBridge thread does. */
    public static void onBridge(Runnable call) throws InterruptedException {
        // Starting and joining a separate thread makes the bridge method run off the main thread.
        // The bridge's handoff to the UI is therefore tested, and the idle afterwards runs
        // whatever it posted.
        Thread t = new Thread(call);
        t.start();
        t.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the newest snackbar on screen (an older one may still be leaving), or null. */
    public static String snackbar(Activity activity) {
        return snackbar(activity.getWindow().getDecorView());
    }

    static String snackbar(View view) {
        String text = view.getId() == com.google.android.material.R.id.snackbar_text ? ((TextView) view).getText().toString() : null;
        // Walks the whole view tree depth first and keeps the last snackbar text it meets, so a
        // later one in tree order wins over an older one.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (snackbar(((ViewGroup) view).getChildAt(i)) != null) text = snackbar(((ViewGroup) view).getChildAt(i));
        return text;
    }

    public static String message() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idles first so that a dialog posted from the bridge is showing, then reads the newest
        // dialog's standard message view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    public static void click(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ReportsFragment.JsInterface bridge(ReportsFragment reports) {
        return (ReportsFragment.JsInterface) shadowOf(reports.webView).getJavascriptInterface("Android");
    }

    @Test
    public void reportsPageOpensSignedInAndShowsItsAlerts() throws Exception {
        signIn("admin", "admin123");
        ReportsFragment reports = open(MainActivity.class, R.id.nav_reports);
        String url = shadowOf(reports.webView).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "/reports/android/", url);
        String html = page(url);
        assertTrue(html, html.contains("Summary report, today") && html.contains("DL 01 AB 1234") && html.contains("HR 26 TK 7788"));

        onBridge(() -> bridge(reports).alert("Select at least one asset"));
        assertEquals("Select at least one asset", message());
    }

    @Test
    public void aPageOfAnotherHostOpensOutside() throws Exception {
        signIn("admin", "admin123");
        ReportsFragment reports = open(MainActivity.class, R.id.nav_reports);
        String other = "https://other.example/?from=" + server.baseUrl() + "/reports/";
        assertTrue(shadowOf(reports.webView).getWebViewClient().shouldOverrideUrlLoading(reports.webView, other));
        assertEquals(other, shadowOf(reports.requireActivity()).getNextStartedActivity().getDataString());
        assertFalse(shadowOf(reports.webView).getWebViewClient().shouldOverrideUrlLoading(reports.webView, server.baseUrl() + "/reports/android/"));
    }

    @Test
    public void savedReportOpensSharesAndShowsItsFolder() throws Exception {
        signIn("viewer", "viewer123");
        ReportsFragment reports = open(MainActivity.class, R.id.nav_reports);
        // The save call's two quoted arguments, file name then data, are taken from the served
        // page and passed to the bridge unchanged.
        Matcher m = Pattern.compile("saveFile\\('([^']+)','([^']+)'\\)").matcher(page(shadowOf(reports.webView).getLastLoadedUrl()));
        assertTrue(m.find());
        onBridge(() -> bridge(reports).saveFile(m.group(1), m.group(2)));

        File saved = new File(ServerClient.getDocumentsDir(reports.context), "summary-today.csv");
        String csv = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // The CSV starts with its header and has rows for two assets. The third plate must not
        // appear for this account.
        assertTrue(csv, csv.startsWith("Asset,Distance (km),Ignition on (h)\nDL 01 AB 1234,") && csv.contains("\nHR 26 TK 7788,") && !csv.contains("DL 5S BK 3030"));
        assertEquals("Report downloaded at " + saved.getPath(), message());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Activity main = reports.requireActivity();
        shadowOf(main).clearNextStartedActivities();
        // Positive and neutral wrap their view and send intents, which are read back from
        // EXTRA_INTENT. Negative opens FilesExplorerActivity on the report's folder.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent open = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getData().toString(), open.getData().toString().endsWith("/summary-today.csv"));
        click(dialog.getButton(DialogInterface.BUTTON_NEUTRAL));
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        Intent folder = shadowOf(main).getNextStartedActivity();
        assertEquals(FilesExplorerActivity.class.getName(), folder.getComponent().getClassName());
        assertEquals(saved.getParentFile(), new File(folder.getStringExtra("dir_path")));
    }

    @Test
    public void aFileNameLeavingTheFolderIsNotSaved() throws Exception {
        signIn("admin", "admin123");
        ReportsFragment reports = open(MainActivity.class, R.id.nav_reports);
        // A name with a parent-directory step must be refused: no file appears beside the
        // documents folder, and a failure snackbar is shown.
        onBridge(() -> bridge(reports).saveFile("../escape.csv", "data:text/csv;base64,YQ=="));
        assertFalse(new File(ServerClient.getDocumentsDir(reports.context).getParentFile(), "escape.csv").exists());
        assertEquals("Failed to save file", snackbar(reports.requireActivity()));
    }
}
