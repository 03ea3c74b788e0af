/*
 * Dialog click handler with an empty body; the change-password task passed to its constructor is
 * not kept.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.renretia.gps.activities.LoginActivity;

public class LoginEmptyDialogListener implements DialogInterface.OnClickListener {
    public LoginEmptyDialogListener(LoginActivity.ChangePasswordTask changePasswordTask) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
    }
}
