/*
 * Opens the login screen and closes the start activity when any button of the startup dialog is
 * pressed.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.content.Intent;

import com.renretia.gps.activities.LoginActivity;
import com.renretia.gps.activities.StartActivity;

public final class LoginRedirectClick implements DialogInterface.OnClickListener {
    private final StartActivity.StartupCheckTask task;

    public LoginRedirectClick(StartActivity.StartupCheckTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.task.activity.startActivity(new Intent(this.task.activity.context, LoginActivity.class));
        // finish() removes the start activity from the back stack, so Back does not return to it.
        this.task.activity.finish();
    }
}
