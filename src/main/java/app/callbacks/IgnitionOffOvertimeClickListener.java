/*
 * Opens the alert picker on each click, passing 32768 and 1 with the off-overtime title; the
 * second code 1 matches the plain ignition off listener.
 */
package app.callbacks;

import android.view.View;

import com.renretia.gps.activities.AlertSettingsActivity;

public class IgnitionOffOvertimeClickListener implements View.OnClickListener {
    public final AlertSettingsActivity activity;

    public IgnitionOffOvertimeClickListener(AlertSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AlertSettingsActivity.openAlertPicker(this.activity, 32768, 1, "Set Ignition Off Overtime Alerts");
    }
}
