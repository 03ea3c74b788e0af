/*
 * On click, opens the alert picker with 1048576 and 512 and the SOS alert title.
 */
package app.callbacks;

import android.view.View;

import com.renretia.gps.activities.AlertSettingsActivity;

public final class SosAlertClick implements View.OnClickListener {
    private final AlertSettingsActivity activity;

    public SosAlertClick(AlertSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AlertSettingsActivity.openAlertPicker(this.activity, 1048576, 512, "Set SOS Alert");
    }
}
