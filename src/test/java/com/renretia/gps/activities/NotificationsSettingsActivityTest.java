/*
 * Checks the notification settings screen, opened from settings through
 * GeneralSettingsActivityTest.fromSettings. Its switches and popup choice are written to a
 * preferences file named after the signed-in username and are read back when the screen reopens.
 * The two customize buttons open the system's settings for a specific notification channel. A
 * second test checks that the bundled siren tone is copied to the public notifications folder only
 * while external storage is mounted and tone_copied is not yet true in the default preferences.
 */
package com.renretia.gps.activities;

import static com.renretia.gps.activities.GeneralSettingsActivityTest.fromSettings;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Checkable;
import android.widget.TextView;

import com.renretia.gps.R;
import com.renretia.gps.ServerTestBase;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class NotificationsSettingsActivityTest extends ServerTestBase {

    /**
     * Reads the text of one of the screen's TextViews.
     */
    static String text(NotificationsSettingsActivity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    @Test
    public void notificationChoicesAreStoredPerUser() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c21d4e8b7a0");
        signIn("admin", "admin123");
        NotificationsSettingsActivity s = fromSettings(R.id.settings_notifications, NotificationsSettingsActivity.class);
        // The screen shows the device's ANDROID_ID as set above.
        assertEquals("5f3a9c21d4e8b7a0", text(s, R.id.android_id_text));
        assertEquals("Always", text(s, R.id.ss_emergency_popup_desc));
        assertEquals("Never", text(s, R.id.ss_normal_popup_desc));

        // Each click turns a switch from its default of on to off, as the stored false values
        // below confirm.
        s.findViewById(R.id.ss_enable_notifications_switch).performClick();
        s.findViewById(R.id.ss_emergency_always_allow_switch).performClick();
        s.findViewById(R.id.ss_normal_popup).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // The choice dialog opens with the current value, 0 ("Never"), checked.
        assertEquals(0, choice.getListView().getCheckedItemPosition());
        // Picking position 2 stores 2 and labels the choice "Only when screen OFF"; idling lets
        // the dialog's click handling run.
        choice.getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Only when screen OFF", text(s, R.id.ss_normal_popup_desc));

        s.findViewById(R.id.ss_emergency_customize_settings).performClick();
        Intent channel = shadowOf(s).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        // Emergency and normal alerts each open their own channel id.
        assertEquals("alert.emergency", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        s.findViewById(R.id.ss_normal_customize_settings).performClick();
        assertEquals("alert.normal", shadowOf(s).getNextStartedActivity().getStringExtra(Settings.EXTRA_CHANNEL_ID));

        SharedPreferences admin = app.getSharedPreferences("admin", Context.MODE_PRIVATE);
        // A default of true makes these assertions pass only if false was actually written to the
        // file named after the user.
        assertFalse(admin.getBoolean("notify_alert", true));
        assertFalse(admin.getBoolean("notify_emr_alert", true));
        assertEquals(2, admin.getInt("normal_alert_popup", 0));
        // A newly built screen reads the stored values back into its switches and description.
        NotificationsSettingsActivity reopened = Robolectric.buildActivity(NotificationsSettingsActivity.class).setup().get();
        assertFalse(((Checkable) reopened.findViewById(R.id.ss_enable_notifications_switch)).isChecked());
        assertFalse(((Checkable) reopened.findViewById(R.id.ss_emergency_always_allow_switch)).isChecked());
        assertEquals("Only when screen OFF", text(reopened, R.id.ss_normal_popup_desc));

        // Changing the stored username makes the next screen read the viewer's file, which has no
        // entries, so it shows the defaults: on and "Never".
        prefs().edit().putString("username", "viewer").commit();
        NotificationsSettingsActivity viewer = Robolectric.buildActivity(NotificationsSettingsActivity.class).setup().get();
        assertTrue(((Checkable) viewer.findViewById(R.id.ss_enable_notifications_switch)).isChecked());
        assertEquals("Never", text(viewer, R.id.ss_normal_popup_desc));
    }

    @Test
    public void sirenToneIsCopiedOnlyWhileNotYetInstalled() throws Exception {
        signIn("admin", "admin123");
        fromSettings(R.id.settings_notifications, NotificationsSettingsActivity.class);
        File siren = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "siren.mp3");
        // Passes only if no file exists and tone_copied was stored as false, since a missing key
        // would default to true; without storage, the copy is tried again next time.
        assertFalse(siren.exists() || prefs().getBoolean("tone_copied", true));   // no storage: tried again next time
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted, a new screen copies the raw resource byte for byte.
        Robolectric.buildActivity(NotificationsSettingsActivity.class).setup();
        try (InputStream raw = app.getResources().openRawResource(R.raw.sos_sound)) {
            assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(siren.toPath()));
        }
        assertTrue(siren.delete());
        prefs().edit().putBoolean("tone_copied", true).commit();   // as after a registration the media store accepted
        // With tone_copied true, a later screen does not copy again even though the file has been
        // deleted.
        Robolectric.buildActivity(NotificationsSettingsActivity.class).setup();
        assertFalse(siren.exists());
    }
}
