/*
 * Closes the start activity held by the startup check task when any button of the dialog is
 * pressed.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.renretia.gps.activities.StartActivity;

public final class ExitDialogClick implements DialogInterface.OnClickListener {
    private final StartActivity.StartupCheckTask task;

    public ExitDialogClick(StartActivity.StartupCheckTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.task.activity.finish();
    }
}
