/*
 * On click, opens the fence picker with 8192 and the title for a fence-out alert.
 */
package app.callbacks;

import android.view.View;

import com.renretia.gps.activities.AlertSettingsActivity;

public final class FenceOutAlertClick implements View.OnClickListener {
    private final AlertSettingsActivity activity;

    public FenceOutAlertClick(AlertSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AlertSettingsActivity.openFencePicker(this.activity, 8192, "Set Fence Out Alert");
    }
}
