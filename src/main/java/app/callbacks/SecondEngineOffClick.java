/*
 * On click, opens the alert picker with 16 and 256 and the title for a second engine turned off
 * alert.
 */
package app.callbacks;

import android.view.View;

import com.renretia.gps.activities.AlertSettingsActivity;

public final class SecondEngineOffClick implements View.OnClickListener {
    private final AlertSettingsActivity activity;

    public SecondEngineOffClick(AlertSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AlertSettingsActivity.openAlertPicker(this.activity, 16, 256, "Set Second Engine Turned Off Alerts");
    }
}
