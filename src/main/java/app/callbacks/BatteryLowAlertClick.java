/*
 * On click, opens the alert picker with the values 2097152 and 0 and its dialog title.
 */
package app.callbacks;

import android.view.View;

import com.renretia.gps.activities.AlertSettingsActivity;

public final class BatteryLowAlertClick implements View.OnClickListener {
    private final AlertSettingsActivity activity;

    public BatteryLowAlertClick(AlertSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The two numbers are passed unchanged to openAlertPicker.
        AlertSettingsActivity.openAlertPicker(this.activity, 2097152, 0, "Set Device Battery Low Alert");
    }
}
