/*
 * Opens the alert picker on each click, passing 2 and 1 with the ignition off title; the ignition
 * on and off-overtime listeners also pass 1.
 */
package app.callbacks;

import android.view.View;

import com.renretia.gps.activities.AlertSettingsActivity;

public class IgnitionOffAlertListener implements View.OnClickListener {
    public final AlertSettingsActivity activity;

    public IgnitionOffAlertListener(AlertSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AlertSettingsActivity.openAlertPicker(this.activity, 2, 1, "Set Ignition Off Alerts");
    }
}
