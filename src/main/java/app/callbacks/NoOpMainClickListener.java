/*
 * Dialog button listener that does nothing when pressed; the logout task passed in is not stored.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.renretia.gps.activities.MainActivity;

public class NoOpMainClickListener implements DialogInterface.OnClickListener {
    public NoOpMainClickListener(MainActivity.LogoutTask logoutTask) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
