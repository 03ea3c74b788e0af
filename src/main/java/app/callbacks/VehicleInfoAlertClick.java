package app.callbacks;

import android.view.View;

import com.renretia.gps.activities.AlertSettingsActivity;

/**
 * Opens the alert dialog for vehicle information, passing codes 67108864 and 0 unchanged.
 */
public final class VehicleInfoAlertClick implements View.OnClickListener {
    private final AlertSettingsActivity activity;

    public VehicleInfoAlertClick(AlertSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AlertSettingsActivity.openAlertPicker(this.activity, 67108864, 0, "Set Vehicle Information Alert");
    }
}
