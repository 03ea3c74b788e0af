/*
 * Empty dialog button listener: the command task given to the constructor is dropped and onClick
 * does nothing.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.renretia.gps.activities.TrackActivity;

public class NoOpTrackDialogListener implements DialogInterface.OnClickListener {
    public NoOpTrackDialogListener(TrackActivity.CommandTask commandTask) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
