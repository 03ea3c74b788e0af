/*
 * Dialog click handler that does nothing; the track activity passed to its constructor is
 * discarded.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.renretia.gps.activities.TrackActivity;

public class TrackEmptyDialogListener implements DialogInterface.OnClickListener {
    public TrackEmptyDialogListener(TrackActivity trackActivity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
    }
}
