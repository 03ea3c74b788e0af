/*
 * Opens the alert picker on each click of its view, passing the fixed codes 256 and 4 and the
 * over-stay title, and ignores which view was clicked.
 */
package app.callbacks;

import android.view.View;

import com.renretia.gps.activities.AlertSettingsActivity;

public class AcOverStayAlertClickListener implements View.OnClickListener {
    public final AlertSettingsActivity activity;

    public AcOverStayAlertClickListener(AlertSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AlertSettingsActivity.openAlertPicker(this.activity, 256, 4, "Set AC Over Stay Alerts");
    }
}
