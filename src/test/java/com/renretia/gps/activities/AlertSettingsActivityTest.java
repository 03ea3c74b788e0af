/*
 * Drives AlertSettingsActivity against the replacement server: loading rules, editing them per
 * asset and per fence, saving with and without verification, failed loads and the limited-time
 * alerts window. The helpers mirror a user's steps. pick opens a group's asset list and confirms a
 * selection, which opens the edit sheet; sub reads a row's summary; save presses save and waits
 * for the answering dialog. chooseVerification completes the verification dialogs, and rule reads
 * the server's stored data directly so a test can check what a save changed.
 */
package com.renretia.gps.activities;

import static app.fragments.AlertHistoryFragmentTest.dialogMessage;
import static app.fragments.AlertHistoryFragmentTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renretia.gps.R;
import com.renretia.gps.ServerTestBase;

import java.time.Duration;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.data.ServerClient;
import server.ReplacementServer;

public class AlertSettingsActivityTest extends ServerTestBase {

    private AlertSettingsActivity open(Intent intent) {
        AlertSettingsActivity a = Robolectric.buildActivity(AlertSettingsActivity.class, intent).setup().get();
        // A non-null supportedAlertTypes is taken as the sign that the load has finished, so
        // callers get a filled screen.
        idleUntil(() -> a.supportedAlertTypes != null);
        return a;
    }

    private AlertSettingsActivity open() {
        signIn("admin", "admin123");
        // A null intent lets Robolectric supply a default one, as if the activity were opened
        // directly.
        return open(null);
    }

    private static String sub(AlertSettingsActivity a, int row) {
        RecyclerView list = a.findViewById(R.id.asset_selector_list);
        // Scrolling and idling lay the row out first, because findViewByPosition returns null for
        // a row that is not on screen.
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) list.getLayoutManager().findViewByPosition(row).findViewById(R.id.il_sub_text)).getText().toString();
    }

    /** Opens a row's asset picker, picks the given assets and confirms: the sheet opens for them. */
    private static void pick(AlertSettingsActivity a, int rowId, int... rows) {
        a.findViewById(rowId).performClick();
        for (int row : rows) tapRow(a.findViewById(R.id.asset_selector_list), row);
        a.findViewById(R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject rule(int type, int asset, int fence) {
        synchronized (server) {
            for (int i = 0; i < server.data.optJSONArray("alert_rules").length(); i++) {
                JSONObject r = server.data.optJSONArray("alert_rules").optJSONObject(i);
                // optInt("fence", -1) turns a missing fence into -1, so passing -1 finds a plain
                // asset rule and any other value finds a fence rule; null means no rule matches.
                if (r.optInt("alertType") == type && r.optInt("asset") == asset && r.optInt("fence", -1) == fence) return r;
            }
        }
        return null;
    }

    private static void save(AlertSettingsActivity a) {
        a.findViewById(R.id.alert_save_settings).performClick();
        // Any AlertDialog that is showing ends the wait: either the result message or, when a
        // contact changed, the verification chooser.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    private static void chooseVerification(int item, Supplier<String> code) {
        ListView methods = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The item index selects the method; the tests use 0 for the security password and 1 for
        // the server OTP.
        methods.performItemClick(null, item, item);
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_input_field) != null);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.dialog_input_field)).setText(code.get());
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The next AlertDialog, other than the input one, carries the server's answer.
        idleUntil(() -> ShadowDialog.getLatestDialog() != input && ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    private static String title(Dialog d) {
        return ((TextView) d.findViewById(R.id.alertTitle)).getText().toString();
    }

    @Test
    public void loadsSettingsAndConfiguresAlertsPerAssetAndPerFence() {
        signIn("admin", "admin123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.navView.getMenu().performIdentifierAction(R.id.nav_alerts, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        shadowOf(main).clickMenuItem(R.id.alert_settings);
        AlertSettingsActivity a = open(shadowOf(main).getNextStartedActivity());

        // only the groups the account's devices support are shown
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_fuel_alerts).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_temperature_alerts).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.alert_sos).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_second_engine_alerts).getVisibility());

        // over-speeding: every asset listed with its current rule
        a.findViewById(R.id.alert_over_speeding).performClick();
        // Row 0 already has a rule on the server and row 1 has none; both texts come from the
        // loaded data.
        assertEquals("Alert Method: |App|SMS|, Speed Limit (Km/h): 80, Mobile: 9810000001", sub(a, 0));
        assertEquals("Alert not set", sub(a, 1));
        tapRow(a.findViewById(R.id.asset_selector_list), 0);
        a.findViewById(R.id.confirm_button).performClick();
        assertEquals("Set Over Speeding Alerts", a.headingText.getText().toString());
        assertTrue(a.smsAlertSwitch.isChecked());
        assertEquals("9810000001", a.mobileInput.getText().toString());
        // Editing and confirming changes only the activity's copy; reopening the list below shows
        // 100 before anything is saved.
        a.lowLimitInput.setText("100");
        a.confirmButton.performClick();
        a.findViewById(R.id.alert_over_speeding).performClick();
        assertEquals("Alert Method: |App|SMS|, Speed Limit (Km/h): 100, Mobile: 9810000001", sub(a, 0));
        // Back closes the asset list, so the next group can be opened.
        a.onBackPressed();

        // fence in: the fence list, then the assets of that fence
        a.findViewById(R.id.alert_geo_fence_in).performClick();
        RecyclerView list = a.findViewById(R.id.asset_selector_list);
        // For fence alerts the first list holds the two fences; confirming fence 0 replaces it
        // with that fence's assets.
        assertEquals(2, list.getAdapter().getItemCount());
        tapRow(list, 0);
        a.findViewById(R.id.confirm_button).performClick();
        assertEquals("Alert Method: |App|", sub(a, 0));
        assertEquals("Alert not set", sub(a, 1));
        tapRow(list, 1);
        a.findViewById(R.id.confirm_button).performClick();
        // For the asset with no fence rule, turning the alert on checks the app delivery switch by
        // itself.
        a.setAlertSwitch.performClick();
        assertTrue(a.gcmAlertSwitch.isChecked());
        a.confirmButton.performClick();

        // saved without verification (no SMS/e-mail change); a reload shows the saved settings
        save(a);
        assertEquals("Alert settings saved successfully", dialogMessage());
        // Both edits reached the server: asset 1's plain rule has the new limit, and fence 1 now
        // has a rule for asset 2.
        assertEquals(100, rule(262144, 1, -1).optJSONObject("data").optInt("limit"));
        assertEquals(1, rule(4096, 2, 1).optInt("deliveryMethod"));
        // A second activity reloads from the server, so the row reflects stored data, not the
        // first activity's memory.
        AlertSettingsActivity again = open(null);
        again.findViewById(R.id.alert_over_speeding).performClick();
        assertEquals("Alert Method: |App|SMS|, Speed Limit (Km/h): 100, Mobile: 9810000001", sub(again, 0));
    }

    @Test
    public void savingSendsOnlyTheChanges() throws Exception {
        AlertSettingsActivity a = open();
        // ignition on of asset 1 turned off, fuel refill limit of asset 2 changed, low fuel added for asset 1
        pick(a, R.id.alert_ignition_on, 0);
        a.setAlertSwitch.performClick();
        a.confirmButton.performClick();
        pick(a, R.id.alert_fuel_refill, 1);
        a.lowLimitInput.setText("8");
        a.confirmButton.performClick();
        pick(a, R.id.alert_low_fuel, 0);
        a.setAlertSwitch.performClick();
        a.confirmButton.performClick();

        // The task is built but never run; only its body-building method and its needsVerification
        // flag are read.
        AlertSettingsActivity.SendAlertsTask task = a.new SendAlertsTask();
        JSONObject sent = task.createPostStringData();
        // The exact string relies on Android's JSONObject keeping keys in insertion order. The
        // added rule carries defaults the test never typed, and the updated one keeps its stored
        // e-mail.
        assertEquals("{\"add\":[{\"alert\":2048,\"asset\":1,\"mode\":1,\"data\":{\"limit\":5},\"email\":\"\"}],"
                + "\"update\":[{\"alert\":512,\"asset\":2,\"mode\":5,\"data\":{\"limit\":8},\"email\":\"fleet@example.com\"}],"
                + "\"del\":{\"assets\":[1],\"alerts\":[1]}}", sent.getJSONObject("alerts").toString());
        // No fence rule was touched, so both fence lists are empty.
        assertEquals(0, sent.getJSONObject("fence_alerts").getJSONArray("add").length() + sent.getJSONObject("fence_alerts").getJSONArray("update").length());
        // no SMS/e-mail rule added, removed or switched, no contact changed
        assertTrue(!task.needsVerification);
    }

    @Test
    public void anAlertAddedAndSavedIsRemovedByTheNextSave() {
        AlertSettingsActivity a = open();
        // The first pass switches asset 1's low-fuel alert on and the second switches it off
        // again, so after each save the rule exists only when i is 0.
        for (int i = 0; i < 2; i++) {
            pick(a, R.id.alert_low_fuel, 0);
            a.setAlertSwitch.performClick();
            a.confirmButton.performClick();
            save(a);
            assertEquals("Alert settings saved successfully", dialogMessage());
            assertEquals(i == 0, rule(2048, 1, -1) != null);
            ShadowDialog.getLatestDialog().dismiss();
            // Dismissing the result and waiting until no dialog shows keeps the next pass from
            // reading this pass's dialogs.
            idleUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        }
    }

    @Test
    public void contactChangesAskForPasswordOrServerOtp() {
        AlertSettingsActivity a = open();
        pick(a, R.id.alert_over_speeding, 0);
        // Changing the mobile number is a contact change, so the save asks for verification before
        // the change reaches the server.
        a.mobileInput.setText("9810000009");
        a.confirmButton.performClick();

        save(a);
        assertEquals("Chose Verification Method!", title(ShadowDialog.getLatestDialog()));
        // A wrong security password is refused, and the stored number stays as it was.
        chooseVerification(0, () -> "0000");
        assertEquals("Invalid security password", dialogMessage());
        assertEquals("9810000001", rule(262144, 1, -1).optString("mobile"));

        // the OTP the server issues for this purpose opens the input and verifies the save
        save(a);
        // The lambda reads the OTP only after choosing method 1 has made the server issue it.
        chooseVerification(1, () -> server.lastOtp("admin"));
        assertEquals("Alert settings saved successfully", dialogMessage());
        assertEquals("9810000009", rule(262144, 1, -1).optString("mobile"));
    }

    @Test
    public void failedLoadHidesTheSettingsAndShowsWhy() {
        signIn("admin", "admin123");
        // Ending the admin's sessions after sign-in makes the settings load come back as an error.
        server.endSessions("admin");
        AlertSettingsActivity a = Robolectric.buildActivity(AlertSettingsActivity.class).setup().get();
        // The container going GONE is the sign the failure was handled; the error dialog is shown
        // by then.
        idleUntil(() -> a.findViewById(R.id.alert_settings_container).getVisibility() == View.GONE);
        assertEquals("Error!", title(ShadowDialog.getLatestDialog()));
        assertEquals("AUTH", dialogMessage());
    }

    @Test
    public void anUnreadableAlertFailsTheLoadLikeAnErrorAnswer() {
        synchronized (server) {
            // A rule with only a type and an asset is added before sign-in, so the load meets it.
            server.data.optJSONArray("alert_rules").put(ReplacementServer.obj("alertType", 1, "asset", 1));
        }
        signIn("admin", "admin123");
        AlertSettingsActivity a = Robolectric.buildActivity(AlertSettingsActivity.class).setup().get();
        idleUntil(() -> a.findViewById(R.id.alert_settings_container).getVisibility() == View.GONE);
        assertEquals("Error!", title(ShadowDialog.getLatestDialog()));
        // The progress dialog must be gone too, so this failure path closes it just as an error
        // answer does.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void limitedTimeAlertsWindowSetEditTurnOff() {
        AlertSettingsActivity a = open();
        SharedPreferences userPrefs = a.getSharedPreferences("admin", 0);
        shadowOf(a).clickMenuItem(R.id.action_time_limited_alerts);
        // While the window is off, the menu item offers "Turn On"; its positive button opens two
        // time pickers, first the start and then the end.
        assertEquals("Turn On", title(ShadowDialog.getLatestDialog()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        setTime(9, 30);
        setTime(18, 0);
        assertTrue(userPrefs.getBoolean("time_limited_alerts_set", false));
        // Stored times are whole minutes: a remainder of 0 modulo 60000 ms means seconds and
        // milliseconds were zeroed, e.g. 09:30 rather than 09:30:17. The default of 1 makes a
        // missing key fail.
        assertEquals(0, userPrefs.getLong("time_limited_alerts_start", 1) % 60000);
        assertEquals(0, userPrefs.getLong("time_limited_alerts_end", 1) % 60000);

        shadowOf(a).clickMenuItem(R.id.action_time_limited_alerts);
        String start = ServerClient.formatTime(userPrefs.getLong("time_limited_alerts_start", 0));
        assertEquals("'Limited Time Alerts' functionality is ON. Current time range is '" + start + " - "
                + ServerClient.formatTime(userPrefs.getLong("time_limited_alerts_end", 0)) + "'.", dialogMessage());
        assertTrue(start.startsWith("09:30"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        setTime(8, 0);
        setTime(20, 15);
        assertTrue(ServerClient.formatTime(userPrefs.getLong("time_limited_alerts_end", 0)).startsWith("08:15"));

        shadowOf(a).clickMenuItem(R.id.action_time_limited_alerts);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!userPrefs.getBoolean("time_limited_alerts_set", true));
        shadowOf(a).clickMenuItem(R.id.action_time_limited_alerts);
        assertEquals("Turn On", title(ShadowDialog.getLatestDialog()));
    }

    private static void setTime(int hour, int minute) {
        // Idling first lets the picker opened by the previous step appear, so getLatestDialog
        // returns it; idling afterwards lets the chosen time be handled.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
