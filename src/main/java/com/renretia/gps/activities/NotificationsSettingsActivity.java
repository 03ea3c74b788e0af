/*
 * Builds the notification settings screen, binding each control to a key in the current user's
 * preferences file, which onCreate opens into prefs. The master and emergency switches hand their
 * key to NotificationToggleListener. The two screen-mode rows go through setupPopupChoice, whose
 * dialog listeners write the chosen index straight back to prefs. On Android 8.0 and later the
 * tone rows open the system settings of the "alert.emergency" and "alert.normal" channels, while
 * older versions get an in-app ringtone picker that stores a URI string. A bundled siren sound is
 * also copied to public storage and registered as a selectable tone, retried on each start until
 * that succeeds.
 */
package com.renretia.gps.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.callbacks.NotificationToggleListener;
import app.data.AlertConstants;
import app.data.ServerClient;

import com.renretia.gps.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NotificationsSettingsActivity extends AppCompatActivity {
    /**
     * Holds this activity; PopupChoiceClickListener builds its dialog from it.
     */
    public Context context;
    /**
     * The per-user preferences, assigned in onCreate; setupRingtonePicker, setupPopupChoice and
     * both popup listeners read or write it, so none of them may run before onCreate has set it.
     */
    public SharedPreferences prefs;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_settings);
        context = this;
        SharedPreferences config = context.getSharedPreferences("RenreTia", Context.MODE_PRIVATE);
        // Settings are kept per user, in a preferences file named after the username stored in
        // "RenreTia". Every read and write on this screen goes through this file.
        prefs = context.getSharedPreferences(config.getString("username", ""), Context.MODE_PRIVATE);

        // Enable/disable all notifications
        SwitchCompat notificationsSwitch = findViewById(R.id.ss_enable_notifications_switch);
        // Both switches default to on when their key has never been written.
        notificationsSwitch.setChecked(prefs.getBoolean("notify_alert", true));
        notificationsSwitch.setOnCheckedChangeListener(new NotificationToggleListener(this, "notify_alert"));

        // Enable/disable emergency notifications
        SwitchCompat emergencyNotificationsSwitch = findViewById(R.id.ss_emergency_always_allow_switch);
        emergencyNotificationsSwitch.setChecked(prefs.getBoolean("notify_emr_alert", true));
        emergencyNotificationsSwitch.setOnCheckedChangeListener(new NotificationToggleListener(this, "notify_emr_alert"));

        // Open Android Oreo per-channel settings, if applicable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only API 26 and later get this listener; on older versions the customize row has
            // none and the ringtone picker in the else branch takes over.
            findViewById(R.id.ss_emergency_customize_settings).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "alert.emergency");
                    NotificationsSettingsActivity.this.startActivity(intent);
                }
            });
        }
        else {
            // Emergency tone
            TextView emrToneText = findViewById(R.id.ss_emergency_tone_desc);
            // With a null default, a user who never picked a tone sees "App provided sound" here,
            // while the normal row falls back to the device's notification tone.
            setupRingtonePicker(
                    findViewById(R.id.ss_emergency_set_tone),
                    emrToneText,
                    "emr_alert_tone",
                    null
            );
        }

        // Emergency screen behaviour
        setupPopupChoice(
                findViewById(R.id.ss_emergency_popup),
                findViewById(R.id.ss_emergency_popup_desc),
                AlertConstants.screenModes,
                "emr_alert_popup",
                3
        );

        // Open Android Oreo per-channel settings, if applicable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById(R.id.ss_normal_customize_settings).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "alert.normal");
                    NotificationsSettingsActivity.this.startActivity(intent);
                }
            });
        }
        else {
            // Normal tone
            TextView normalToneText = findViewById(R.id.ss_normal_tone_desc);
            // May be null when the device has no default notification tone, in which case the
            // normal row also shows "App provided sound".
            Uri notificationDefaultUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
            setupRingtonePicker(
                    findViewById(R.id.ss_normal_set_tone),
                    normalToneText,
                    "normal_alert_tone",
                    notificationDefaultUri != null ? notificationDefaultUri.toString() : null
            );
        }

        // Normal screen behaviour
        setupPopupChoice(
                findViewById(R.id.ss_normal_popup),
                findViewById(R.id.ss_normal_popup_desc),
                AlertConstants.screenModes,
                "normal_alert_popup",
                0
        );

        // Show the back button in the action bar
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Show the Android ID; a long click greys it out for ten seconds
        final TextView androidId = findViewById(R.id.android_id_text);
        androidId.setText(ServerClient.getDeviceId(context));
        androidId.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                androidId.setTextColor(getResources().getColor(R.color.grey_2));

                // Created on the main thread, so it posts to the main looper and the colour reset
                // runs on the UI thread as views require.
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        androidId.setTextColor(Color.WHITE);
                    }
                };

                // Each long press posts its own reset, so the text turns white ten seconds after
                // each press.
                handler.postDelayed(runnable, 10000);

                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        // One-time copy of the raw sos_sound into the public Notifications folder as siren.mp3,
        // registered with MediaStore so the system tone picker lists it. The "tone_copied" flag
        // lives in the shared "RenreTia" file, not the per-user one, so this runs once for all
        // users.
        if (!config.getBoolean("tone_copied", false)) {
            // Set to true only after the MediaStore insert succeeds; any earlier exit leaves it
            // false, and the final write then stores false so the copy runs again on the next
            // start.
            boolean toneCopied = false;
            InputStream inputStream = this.getBaseContext().getResources().openRawResource(R.raw.sos_sound);
            try {
                // The whole raw resource is buffered in memory, sized from available(), before
                // anything is written.
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                inputStream.close();
                // Without mounted external storage nothing is written and the flag stays false.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                    File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
                    // The Notifications folder is created if missing; if it can't be, the copy is
                    // skipped and retried later.
                    if (path.exists() || path.mkdirs()) {
                        // The stream is closed even when the write fails.
                        try (FileOutputStream fileOutputStream = new FileOutputStream(path.getPath() + "/siren.mp3")) {
                            fileOutputStream.write(buffer);
                            fileOutputStream.flush();
                            fileOutputStream.close();
                        }
                        try {
                            File file = new File(path.getPath(), "siren.mp3");
                            String absolutePath = file.getAbsolutePath();
                            ContentValues values = new ContentValues(8);
                            values.put(MediaStore.MediaColumns.DATA, absolutePath);
                            values.put(MediaStore.MediaColumns.TITLE, "Siren");
                            values.put(MediaStore.MediaColumns.SIZE, file.length());
                            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                            values.put(MediaStore.Audio.Media.IS_ALARM, true);
                            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                            // Selects the MediaStore audio table for the volume the file's path
                            // lies on.
                            Uri uri = MediaStore.Audio.Media.getContentUriForPath(absolutePath);

                            try {
                                // Removes any row already indexed for this path, so a repeated
                                // registration replaces the entry instead of adding a second one;
                                // a failed delete is only logged and the insert still runs.
                                getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=\"" + absolutePath + "\"", null);
                            } catch (Exception e) {
                                Log.w("NotificationsSettings", "Error deleting tone 'Siren'", e);
                            }

                            getContentResolver().insert(uri, values);
                            // Tells observers of the audio table, such as the system tone picker,
                            // that its contents changed.
                            getContentResolver().notifyChange(uri, null);

                            Log.i("NotificationsSettings", "Notification tone 'Siren' registered");
                            toneCopied = true;
                        } catch (Exception e) {
                            Log.w("NotificationsSettings", "Failed to register tone 'Siren'", e);
                        }
                    }
                }
            } catch (IOException e) {
                // The tone stays unregistered and is retried on the next start
            }
            // Written on every pass through this block, including failures, where it stores false.
            config.edit().putBoolean("tone_copied", toneCopied).apply();
        }
    }


    public final void setupRingtonePicker(View view, final TextView titleView, final String preferenceName, String defaultUri) {
        // The stored URI string wins; the caller's default applies only when the key is absent,
        // and both may be null.
        String currentUri = prefs.getString(preferenceName, defaultUri);

        String ringtoneTitle = null;
        // A URI that no longer resolves to a ringtone leaves the title null, so the fallback label
        // is shown.
        if (currentUri != null) {
            Uri uri = Uri.parse(currentUri);
            Ringtone ringtone = RingtoneManager.getRingtone(this.context, uri);
            if (ringtone != null) ringtoneTitle = ringtone.getTitle(this.context);
        }
        if (ringtoneTitle == null) ringtoneTitle = "App provided sound";

        titleView.setText(ringtoneTitle);

        // One intent is built per row and reused for every launch; the result callback updates its
        // existing-URI extra so the picker reopens on the last choice.
        final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select ringtone");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        // With the Default entry offered, a pick can store the system's default-notification URI
        // rather than a specific tone.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        if (currentUri != null) intent.putExtra(
                RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                Uri.parse(currentUri)
        );

        // Registered while onCreate runs, as the Activity Result API requires launchers to be
        // registered before the activity reaches STARTED; each call registers one launcher, one
        // per tone row.
        final ActivityResultLauncher<Intent> launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Uri uri = result.getData().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                            // Stored as a string, the form this method reads back on the next
                            // start of the screen.
                            prefs.edit().putString(preferenceName, uri.toString()).apply();

                            intent.putExtra(
                                    RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                                    Uri.parse(uri.toString())
                            );

                            Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
                            // If the chosen URI can't be resolved the old title stays shown,
                            // though the new URI is already saved.
                            if (ringtone != null) {
                                titleView.setText(ringtone.getTitle(context));
                            }
                        }
                    }
                }
        );

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launcher.launch(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow enabled in onCreate arrives as android.R.id.home; finishing returns
                // to the previous screen.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public final void setupPopupChoice(View view, final TextView optionView, final String[] options, final String prefKey, final int def) {
        // The stored value is an index into options, so it must stay below options.length; the
        // emergency row's default of 3 needs AlertConstants.screenModes to hold at least four
        // entries.
        int value = this.prefs.getInt(prefKey, def);
        optionView.setText(options[value]);

        // The listener rereads prefs on each click rather than reusing value, so the dialog always
        // opens on the latest saved choice.
        view.setOnClickListener(new PopupChoiceClickListener(this, prefKey, def, options, optionView));
    }
}
