/*
 * Opens the fence picker rather than the alert picker on each click, passing only the code 4096
 * and the fence-in title.
 */
package app.callbacks;

import android.view.View;

import com.renretia.gps.activities.AlertSettingsActivity;

public class FenceInAlertClickListener implements View.OnClickListener {
    public final AlertSettingsActivity activity;

    public FenceInAlertClickListener(AlertSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AlertSettingsActivity.openFencePicker(this.activity, 4096, "Set Fence In Alert");
    }
}
