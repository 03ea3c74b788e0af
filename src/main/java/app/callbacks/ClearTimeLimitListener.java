/*
 * On a dialog click, clears the time-limited alert window. It removes the start and end keys and
 * stores the set flag as false. The change is written with apply, which updates memory at once and
 * saves to disk in the background.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.renretia.gps.activities.AlertSettingsActivity;

public class ClearTimeLimitListener implements DialogInterface.OnClickListener {
    public final SharedPreferences preferences;

    public ClearTimeLimitListener(AlertSettingsActivity alertSettingsActivity, SharedPreferences sharedPreferences) {
        this.preferences = sharedPreferences;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor edit = this.preferences.edit();
        edit.remove("time_limited_alerts_start");
        edit.remove("time_limited_alerts_end");
        edit.putBoolean("time_limited_alerts_set", false);
        edit.apply();
    }
}
