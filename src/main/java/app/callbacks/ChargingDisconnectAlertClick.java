/*
 * On click, opens the alert picker with 524288 and 0 and the title for a charging disconnection
 * alert.
 */
package app.callbacks;

import android.view.View;

import com.renretia.gps.activities.AlertSettingsActivity;

public final class ChargingDisconnectAlertClick implements View.OnClickListener {
    private final AlertSettingsActivity activity;

    public ChargingDisconnectAlertClick(AlertSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AlertSettingsActivity.openAlertPicker(this.activity, 524288, 0, "Set Device Charging Disconnection Alert");
    }
}
