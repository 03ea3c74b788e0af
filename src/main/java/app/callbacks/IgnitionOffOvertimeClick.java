package app.callbacks;

import android.view.View;

import com.renretia.gps.activities.AlertSettingsActivity;

/**
 * Opens the alert dialog for ignition-off overtime, passing codes 32768 and 1 unchanged.
 */
public final class IgnitionOffOvertimeClick implements View.OnClickListener {
    private final AlertSettingsActivity activity;

    public IgnitionOffOvertimeClick(AlertSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AlertSettingsActivity.openAlertPicker(this.activity, 32768, 1, "Set Ignition Off Overtime Alerts");
    }
}
