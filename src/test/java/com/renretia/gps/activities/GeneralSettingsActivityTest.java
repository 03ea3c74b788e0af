/*
 * Tests the General settings screen reached from the drawer's Settings page. fromSettings and
 * enter are shared with HomeDashSettingsActivityTest: one opens a settings row and builds the
 * screen it starts, the other fills and confirms an input dialog. openGeneral waits until the
 * settings have loaded. poiEnabled reads the fake server's stored settings under the server's
 * lock. The tests cover saving the POI switch and parking delay, clamping the delay to one minute,
 * hiding the switch for a user without the permission, and a load that fails because the session
 * has ended.
 */
package com.renretia.gps.activities;

import static app.fragments.ReportsFragmentTest.click;
import static app.fragments.ReportsFragmentTest.open;
import static app.fragments.ReportsFragmentTest.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.renretia.gps.R;
import com.renretia.gps.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class GeneralSettingsActivityTest extends ServerTestBase {

    /** Opens a row of the Settings screen (drawer, Settings) and starts the screen it opens. */
    public static <T extends Activity> T fromSettings(int rowId, Class<T> type) {
        Fragment settings = open(MainActivity.class, R.id.nav_settings);
        // Earlier starts are cleared so the next started intent is the one this row opened.
        shadowOf(settings.requireActivity()).clearNextStartedActivities();
        settings.requireView().findViewById(rowId).performClick();
        Intent next = shadowOf(settings.requireActivity()).getNextStartedActivity();
        // The row must have opened the expected screen before it is built.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Types into the input dialog a row opened and presses OK. */
    public static void enter(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_input_field)).setText(text);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    GeneralSettingsActivity openGeneral(String user, String password) {
        signIn(user, password);
        GeneralSettingsActivity general = fromSettings(R.id.settings_general, GeneralSettingsActivity.class);
        idleUntil(ServerTestBase::loaded);
        return general;
    }

    boolean poiEnabled(int customer) {
        // The lock is taken because the fake server's requests also touch data.
        synchronized (server) {
            // Customers are numbered from 1, so customer 1 is at index 0.
            return server.data.optJSONArray("customers").optJSONObject(customer - 1).optJSONObject("settings").optJSONObject("poi").optBoolean("enabled");
        }
    }

    @Test
    public void poisAndParkingDelayAreSaved() {
        GeneralSettingsActivity general = openGeneral("admin", "admin123");
        assertTrue(general.poiSwitch.isChecked());
        general.poiSwitch.performClick();
        general.findViewById(R.id.gs_parking_auto_time_wrap).performClick();
        enter("12");
        assertEquals("12 Minutes", general.autoTimeValueView.getText().toString());
        click(general.saveButton);
        idleUntil(() -> "Success! Settings saved".equals(snackbar(general)));
        assertFalse(poiEnabled(1));
        // The delay is stored in milliseconds: 12 minutes × 60 × 1000 = 720000.
        assertEquals(720000L, app.getSharedPreferences("admin", Context.MODE_PRIVATE).getLong("parking_auto_time", 0));

        // The screen is built again without an intent, so the switch and delay must come back from
        // the saved settings.
        GeneralSettingsActivity again = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        idleUntil(ServerTestBase::loaded);
        assertFalse(again.poiSwitch.isChecked());
        assertEquals("12 Minutes", again.autoTimeValueView.getText().toString());
    }

    @Test
    public void delayBelowOneMinuteOrEmptyBecomesOneMinute() {
        GeneralSettingsActivity general = openGeneral("admin", "admin123");
        assertEquals("5 Minutes", general.autoTimeValueView.getText().toString());
        // Both "0" and an empty entry become one minute, shown in the singular.
        for (String typed : new String[] {"0", ""}) {
            general.findViewById(R.id.gs_parking_auto_time_wrap).performClick();
            enter(typed);
            assertEquals("1 Minute", general.autoTimeValueView.getText().toString());
        }
    }

    @Test
    public void withoutThePoiPermissionTheSwitchIsHidden() {
        signIn("viewer", "viewer123");
        GeneralSettingsActivity general = fromSettings(R.id.settings_general, GeneralSettingsActivity.class);
        assertFalse(general.findViewById(R.id.gs_poi).isShown());
    }

    @Test
    public void aFailedLoadShowsItsErrorAndSaveChangesNothing() {
        signIn("admin", "admin123");
        // The server ends admin's sessions, so loading fails with "AUTH".
        server.endSessions("admin");
        GeneralSettingsActivity general = fromSettings(R.id.settings_general, GeneralSettingsActivity.class);
        idleUntil(() -> "AUTH".equals(snackbar(general)));
        general.poiSwitch.performClick();
        click(general.saveButton);
        // The save fails the same way: the screen stays open and the server's POI value stays
        // true.
        idleUntil(() -> "AUTH".equals(snackbar(general)) && !general.isFinishing());
        assertTrue(poiEnabled(1));
    }
}
