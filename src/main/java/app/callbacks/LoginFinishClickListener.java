/*
 * Closes the login screen when the dialog button is pressed, by finishing the activity held by the
 * LoginTask passed in; the dialog and button index are ignored.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.renretia.gps.activities.LoginActivity;

public class LoginFinishClickListener implements DialogInterface.OnClickListener {
    public final LoginActivity.LoginTask owner;

    public LoginFinishClickListener(LoginActivity.LoginTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.activity.finish();
    }
}
