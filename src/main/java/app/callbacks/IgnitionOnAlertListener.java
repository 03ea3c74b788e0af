/*
 * Opens the alert picker on each click for ignition on alerts, passing the code held in alertType,
 * which is 1, together with the second code 1 and the title.
 */
package app.callbacks;

import android.view.View;

import com.renretia.gps.activities.AlertSettingsActivity;

public class IgnitionOnAlertListener implements View.OnClickListener {
    public final AlertSettingsActivity activity;

    public IgnitionOnAlertListener(AlertSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        int alertType = 1;
        // Plain Ignition On; IgnitionOnOvertimeClickListener passes 65536 for the overtime alert.
        AlertSettingsActivity.openAlertPicker(this.activity, alertType, 1, "Set Ignition On Alerts");
    }
}
