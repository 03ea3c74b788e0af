/*
 * Opens the alert picker on each click, passing 1024 and 65536 with the fuel drainage title; the
 * refill and low fuel listeners also pass 65536.
 */
package app.callbacks;

import android.view.View;

import com.renretia.gps.activities.AlertSettingsActivity;

public class FuelDrainageAlertClickListener implements View.OnClickListener {
    public final AlertSettingsActivity activity;

    public FuelDrainageAlertClickListener(AlertSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AlertSettingsActivity.openAlertPicker(this.activity, 1024, 65536, "Set Fuel Drainage Alerts");
    }
}
