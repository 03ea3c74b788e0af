/*
 * On a dialog click, opens the time picker through AlertSettingsActivity.showTimePicker, passing
 * the activity and preferences captured at construction; the index of the clicked button is
 * ignored.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.renretia.gps.activities.AlertSettingsActivity;

public class AlertSettingsSaveListener implements DialogInterface.OnClickListener {
    public final AlertSettingsActivity activity;
    public final SharedPreferences preferences;

    public AlertSettingsSaveListener(AlertSettingsActivity alertSettingsActivity, SharedPreferences sharedPreferences) {
        this.activity = alertSettingsActivity;
        this.preferences = sharedPreferences;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        AlertSettingsActivity.showTimePicker(this.activity, this.preferences);
    }
}
