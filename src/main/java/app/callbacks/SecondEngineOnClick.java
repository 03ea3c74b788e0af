/*
 * On click, opens the alert picker with 8 and 256 and the title for a second engine turned on
 * alert.
 */
package app.callbacks;

import android.view.View;

import com.renretia.gps.activities.AlertSettingsActivity;

public final class SecondEngineOnClick implements View.OnClickListener {
    private final AlertSettingsActivity activity;

    public SecondEngineOnClick(AlertSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AlertSettingsActivity.openAlertPicker(this.activity, 8, 256, "Set Second Engine Turned On Alerts");
    }
}
