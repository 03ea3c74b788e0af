/*
 * Opens the alert picker on each click, passing 262144 and 0 with the over-speeding title; it is
 * the only listener here whose second code is 0.
 */
package app.callbacks;

import android.view.View;

import com.renretia.gps.activities.AlertSettingsActivity;

public class OverSpeedingAlertClickListener implements View.OnClickListener {
    public final AlertSettingsActivity activity;

    public OverSpeedingAlertClickListener(AlertSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AlertSettingsActivity.openAlertPicker(this.activity, 262144, 0, "Set Over Speeding Alerts");
    }
}
