/*
 * Opens the alert picker on each click, passing 268435456 and 248 with the door-open title; both
 * codes go unchanged to openAlertPicker.
 */
package app.callbacks;

import android.view.View;

import com.renretia.gps.activities.AlertSettingsActivity;

public class DoorOpenAlertClickListener implements View.OnClickListener {
    public final AlertSettingsActivity activity;

    public DoorOpenAlertClickListener(AlertSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AlertSettingsActivity.openAlertPicker(this.activity, 268435456, 248, "Set Door Open Alerts");
    }
}
