/*
 * Exercises MainActivity, the drawer screen shown after sign-in, against the test server. It
 * covers which drawer sections each role sees, badge counts, back navigation, recreation, logout,
 * push-token registration, overdue and suspended billing, and permission loading through
 * StartActivity. Each test signs in through the base class and then builds a fresh activity, so
 * the activity starts as that user. Helpers flatten the visible menu titles into one string, read
 * badges, and emulate drawer taps and back presses; these advance the main looper so that posted
 * and delayed work runs. Server data is read and changed only inside synchronized(server) blocks.
 */
package com.renretia.gps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.billing.BillingFragment;
import app.data.ServerClient;
import com.renretia.gps.R;
import com.renretia.gps.ServerTestBase;
import com.renretia.gps.services.FCMRegistrationService;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.ReplacementServer;

public class MainActivityTest extends ServerTestBase {
    @Before
    public void deviceId() {
        // Gives every test the same ANDROID_ID before any activity starts; the logout and push
        // tests compare against ServerClient.getDeviceId.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    /**
     * Signing in must come first: the activity built afterwards starts as that user.
     */
    private MainActivity main(String user, String password) {
        signIn(user, password);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String visibleSections(Menu menu) {
        StringBuilder out = new StringBuilder();
        // Hidden items are skipped and each visible title is followed by ';'. For example, visible
        // A and B with hidden C give "A;B;".
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) out.append(menu.getItem(i).getTitle()).append(';');
        return out.toString();
    }

    private static String badge(Menu menu, int id) {
        // The badge is the TextView set as the item's action view; an empty string means no count
        // is shown.
        return ((TextView) menu.findItem(id).getActionView()).getText().toString();
    }

    /** A tap on a drawer item: the section opens after the drawer's 250 ms delay. */
    private static void pick(MainActivity main, int id) {
        main.onNavigationItemSelected(main.navMenu.findItem(id));
        // Advancing 300 ms covers the 250 ms delay with some margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static void back(MainActivity main) {
        main.getOnBackPressedDispatcher().onBackPressed();
        // A second of looper time lets the back handling and the drawer's scheduled closing steps
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.drawerLayout.computeScroll(); // Robolectric draws no frames: play the one that ends the drawer's slide
        // Runs whatever the finished slide posted, such as the drawer's closed-state callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog(String message) {
        // Takes the latest dialog shown anywhere and fails unless its message matches, so callers
        // act only on the dialog they expect.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void drawerFollowsPermissionsAndCounts() {
        MainActivity admin = main("admin", "admin123");
        assertEquals("Dashboard;Home;Alerts;Reports;Geofences;Utilities;Billing & payments;Service messages;Settings;Help center;Log out;",
                visibleSections(admin.navMenu));
        // The admin sees 4 alerts, while the viewer below gets an empty alert badge; both see 2
        // service messages.
        assertEquals("4", badge(admin.navMenu, R.id.nav_alerts));
        assertEquals("2", badge(admin.navMenu, R.id.nav_messages));
        assertEquals("Arjun Sharma", ((TextView) admin.navView.getHeaderView(0).findViewById(R.id.nh_user_name)).getText().toString());

        MainActivity viewer = main("viewer", "viewer123");
        assertEquals("Dashboard;Home;Alerts;Utilities;Service messages;Settings;Help center;Log out;", visibleSections(viewer.navMenu));
        assertEquals("", badge(viewer.navMenu, R.id.nav_alerts));
        assertEquals("2", badge(viewer.navMenu, R.id.nav_messages));
        assertEquals("Neha Kapoor", ((TextView) viewer.navView.getHeaderView(0).findViewById(R.id.nh_user_name)).getText().toString());

        // Opening the drawer without animation gives the first back press an open drawer to close
        // rather than a screen to leave.
        viewer.drawerLayout.openDrawer(Gravity.START, false);
        back(viewer);
        assertFalse(viewer.drawerLayout.isDrawerOpen(Gravity.START));
        pick(viewer, R.id.nav_settings);
        // Settings is pushed on top of the dashboard entry, giving a back stack of 2.
        assertEquals(2, viewer.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Settings", viewer.getSupportActionBar().getTitle().toString());
        back(viewer);
        // Going back from Settings pops to the dashboard and checks its drawer item again.
        assertEquals(R.id.nav_dashboard, viewer.navView.getCheckedItem().getItemId());
        assertEquals(1, viewer.getSupportFragmentManager().getBackStackEntryCount());
        back(viewer);
        // At the dashboard the first back press only shows this snackbar; the second one finishes
        // the activity.
        assertEquals("Press BACK again to exit", ((TextView) viewer.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        assertFalse(viewer.isFinishing());
        back(viewer);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void drawerWorksAfterRecreation() {
        signIn("admin", "admin123");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // recreate destroys and rebuilds the activity; controller.get() then returns the new
        // instance, whose drawer must still respond to a pick.
        controller.recreate();
        pick(controller.get(), R.id.nav_settings);
        assertEquals(R.id.nav_settings, controller.get().navView.getCheckedItem().getItemId());
    }

    @Test
    public void logOutDeletesTokenAndEndsSession() throws Exception {
        MainActivity main = main("admin", "admin123");
        synchronized (server) {
            // Stores a push registration for user 1 on this device, so the logout can be seen
            // deleting it.
            server.add("fcm", ReplacementServer.obj("user", 1, "machine", ServerClient.getDeviceId(app), "token", "t1"));
        }
        pick(main, R.id.nav_logout);
        dialog("Are you sure want to logout?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the confirmed logout start and show its progress dialog, which is captured before
        // the activity finishes.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        idleUntil(main::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(progress.getWindow().getDecorView().isAttachedToWindow());   // the finished screen leaves no window
        synchronized (server) {
            assertEquals(0, server.data.getJSONArray("fcm").length());
            assertFalse(server.sessions.containsValue(1));
        }
        // After logout, a request made with what the client stored is answered with error "AUTH",
        // so no valid session remains on either side.
        assertEquals("AUTH", ServerClient.getJson(app, "/json/customer/info/").getString("error_msg"));
    }

    @Test
    public void pushTokenRegisteredOnceAllowed() throws Exception {
        MainActivity main = main("admin", "admin123");
        // Starting as admin asks for READ_PHONE_STATE with request code 999, and starts no service
        // until that is answered.
        assertEquals(999, shadowOf(main).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(main).getNextStartedService());
        shadowOf(main).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Robolectric does not deliver the result when permissions are granted, so the test calls
        // onRequestPermissionsResult itself with a grant.
        main.onRequestPermissionsResult(999, new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(FCMRegistrationService.class.getName(), service.getComponent().getClassName());
        // create followed by startCommand runs the service the same way the system would after
        // startService.
        Robolectric.buildService(FCMRegistrationService.class, service).create().startCommand(0, 1);
        SharedPreferences user = app.getSharedPreferences("admin", Context.MODE_PRIVATE);
        // The flag lives in the preferences file named after the username, not in the default
        // file.
        idleUntil(() -> user.getBoolean("fcm_token_registered", false));
        synchronized (server) {
            JSONObject registration = server.data.getJSONArray("fcm").getJSONObject(0);
            assertEquals(1, registration.getInt("user"));
            assertEquals(user.getString("fcm_token", null), registration.getString("token"));
            assertEquals(ServerClient.getDeviceId(app), registration.getString("machine"));
        }
        // Once the flag is set, building another MainActivity for the same user starts no service.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(main).getNextStartedService()); // registered: not again
    }

    @Test
    public void overdueWarnsAndSuspendedOpensBillingOnly() {
        MainActivity overdue = main("overdue", "overdue123");
        String warning = overdue.getString(R.string.bill_overdue_warn);
        assertEquals(warning, ((TextView) overdue.findViewById(R.id.od_sd_warning)).getText().toString());
        // The overdue warning appears both in the banner and in a dialog with the same text; its
        // positive button opens billing.
        dialog(warning).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overdue.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BillingFragment);
        assertEquals("Billing & Payments", overdue.getSupportActionBar().getTitle().toString());

        MainActivity blocked = main("blocked", "blocked123");
        // A blocked user loses Dashboard, Home and Alerts, and lands directly on billing.
        assertEquals("Reports;Geofences;Utilities;Billing & payments;Service messages;Settings;Help center;Log out;", visibleSections(blocked.navMenu));
        assertTrue(blocked.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BillingFragment);
        assertNull(shadowOf(blocked).getLastRequestedPermission()); // no push registration while blocked
    }

    @Test
    public void startLoadsTheUsersCurrentPermissions() throws Exception {
        signIn("viewer", "viewer123");
        synchronized (server) {
            // Adds two permission ids to role 2 after sign-in. The drawer can only show Reports
            // and Geofences if StartActivity reads the role again instead of reusing what sign-in
            // stored.
            server.byId("roles", 2).getJSONArray("permissions").put(38).put(183);
        }
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        idleUntil(start::isFinishing);
        // Building from the intent StartActivity started passes on the same extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        assertEquals("Dashboard;Home;Alerts;Reports;Geofences;Utilities;Service messages;Settings;Help center;Log out;", visibleSections(main.navMenu));
    }
}
