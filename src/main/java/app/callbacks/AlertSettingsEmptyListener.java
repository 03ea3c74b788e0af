/*
 * Dialog click handler that does nothing on click and discards the activity passed to its
 * constructor.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.renretia.gps.activities.AlertSettingsActivity;

public class AlertSettingsEmptyListener implements DialogInterface.OnClickListener {
    public AlertSettingsEmptyListener(AlertSettingsActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
    }
}
