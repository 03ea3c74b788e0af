/*
 * Button listener with no action; the save task given to the constructor is not kept.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.renretia.gps.activities.AlertSettingsActivity;

public final class NoOpDialogClick implements DialogInterface.OnClickListener {
    public NoOpDialogClick(AlertSettingsActivity.SaveAlertsTask task) {
    }

    /**
     * The dialog still closes, since AlertDialog buttons dismiss by default.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
    }
}
