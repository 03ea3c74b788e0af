/*
 * On click, opens the alert picker with 134217728 and 131072 and the title for temperature limit
 * alerts.
 */
package app.callbacks;

import android.view.View;

import com.renretia.gps.activities.AlertSettingsActivity;

public final class TemperatureAlertClick implements View.OnClickListener {
    private final AlertSettingsActivity activity;

    public TemperatureAlertClick(AlertSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AlertSettingsActivity.openAlertPicker(this.activity, 134217728, 131072, "Set Alerts for Temperature Crossing Limits");
    }
}
