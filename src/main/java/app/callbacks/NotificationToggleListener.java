/*
 * Saves a switch's state under the preference key given at construction each time the switch
 * changes.
 */
package app.callbacks;

import android.widget.CompoundButton;

import com.renretia.gps.activities.NotificationsSettingsActivity;

public class NotificationToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final NotificationsSettingsActivity activity;
    public final String preferenceKey;

    public NotificationToggleListener(NotificationsSettingsActivity activity, String preferenceKey) {
        this.activity = activity;
        this.preferenceKey = preferenceKey;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so this UI callback does not wait for storage.
        this.activity.prefs.edit().putBoolean(this.preferenceKey, enabled).apply();
    }
}
