/*
 * Opens the alert picker on the settings activity whenever its view is clicked, passing the fixed
 * codes 128 and 4 with the AC turned off title.
 */
package app.callbacks;

import android.view.View;

import com.renretia.gps.activities.AlertSettingsActivity;

public class AcOffAlertClickListener implements View.OnClickListener {
    public final AlertSettingsActivity activity;

    public AcOffAlertClickListener(AlertSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AlertSettingsActivity.openAlertPicker(this.activity, 128, 4, "Set AC Turned Off Alerts");
    }
}
