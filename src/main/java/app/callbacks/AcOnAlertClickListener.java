/*
 * Opens the alert picker whenever its view is clicked, passing 64 and 4; the AC off and over-stay
 * listeners pass the same 4 and differ only in the first code.
 */
package app.callbacks;

import android.view.View;

import com.renretia.gps.activities.AlertSettingsActivity;

public class AcOnAlertClickListener implements View.OnClickListener {
    public final AlertSettingsActivity activity;

    public AcOnAlertClickListener(AlertSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AlertSettingsActivity.openAlertPicker(this.activity, 64, 4, "Set AC Turned On Alerts");
    }
}
