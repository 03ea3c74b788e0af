/*
 * Dialog click handler with an empty body; the activity passed in is not kept, so a click does
 * nothing here.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.renretia.gps.activities.AlertSettingsActivity;

public class AlertSettingsDismissListener implements DialogInterface.OnClickListener {
    public AlertSettingsDismissListener(AlertSettingsActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
