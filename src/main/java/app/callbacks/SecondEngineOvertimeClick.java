/*
 * On click, opens the alert picker with 32 and 256 and the title for a second engine overtime
 * alert.
 */
package app.callbacks;

import android.view.View;

import com.renretia.gps.activities.AlertSettingsActivity;

public final class SecondEngineOvertimeClick implements View.OnClickListener {
    private final AlertSettingsActivity activity;

    public SecondEngineOvertimeClick(AlertSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AlertSettingsActivity.openAlertPicker(this.activity, 32, 256, "Set Second Engine Overtime Alerts");
    }
}
