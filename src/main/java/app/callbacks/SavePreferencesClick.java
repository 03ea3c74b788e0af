package app.callbacks;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.renretia.gps.activities.AlertSettingsActivity;

/**
 * Opens the time picker for the given preferences when a button is pressed. The button index is
 * ignored.
 */
public final class SavePreferencesClick implements DialogInterface.OnClickListener {
    private final AlertSettingsActivity activity;
    private final SharedPreferences preferences;

    public SavePreferencesClick(AlertSettingsActivity activity, SharedPreferences preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        AlertSettingsActivity.showTimePicker(this.activity, this.preferences);
    }
}
