package app.callbacks;

import android.view.View;

import com.renretia.gps.activities.AlertSettingsActivity;

public class LowFuelAlertClickListener implements View.OnClickListener {
    public final AlertSettingsActivity activity;

    public LowFuelAlertClickListener(AlertSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Shares the second argument 65536 with the other fuel alerts; only the type differs.
        AlertSettingsActivity.openAlertPicker(this.activity, 2048, 65536, "Set Low Fuel Alerts");
    }
}
