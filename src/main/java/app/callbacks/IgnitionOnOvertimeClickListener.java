/*
 * Click handler for one control on AlertSettingsActivity. It keeps the activity it was built with
 * and, on every click, calls the static openAlertPicker with that activity, alert type 65536, the
 * value 1 and the dialog title.
 */
package app.callbacks;

import android.view.View;

import com.renretia.gps.activities.AlertSettingsActivity;

public class IgnitionOnOvertimeClickListener implements View.OnClickListener {
    public final AlertSettingsActivity activity;

    public IgnitionOnOvertimeClickListener(AlertSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Ignition On Overtime uses 65536; IgnitionOnAlertListener passes 1 for plain Ignition On.
        int alertType = 65536;
        AlertSettingsActivity.openAlertPicker(this.activity, alertType, 1, "Set Ignition On Overtime Alerts");
    }
}
