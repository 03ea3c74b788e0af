/*
 * On a dialog click, moves input focus to the user id field of the login task's activity.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.renretia.gps.activities.LoginActivity;

public class LoginFocusListener implements DialogInterface.OnClickListener {
    public final LoginActivity.LoginTask task;

    public LoginFocusListener(LoginActivity.LoginTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.task.activity.userIdField.requestFocus();
    }
}
