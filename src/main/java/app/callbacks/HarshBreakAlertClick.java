/*
 * On click, opens the alert picker with 1073741824 and 1024 and the harsh break alert title.
 */
package app.callbacks;

import android.view.View;

import com.renretia.gps.activities.AlertSettingsActivity;

public final class HarshBreakAlertClick implements View.OnClickListener {
    private final AlertSettingsActivity activity;

    public HarshBreakAlertClick(AlertSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AlertSettingsActivity.openAlertPicker(this.activity, 1073741824, 1024, "Set Harsh Break Alert");
    }
}
