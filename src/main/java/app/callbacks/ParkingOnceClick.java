/*
 * Dialog button handler bound to one TrackActivity. It ignores which button was pressed and calls
 * runParkingOn for that activity, while ParkingAlwaysClick makes the same call with true.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.renretia.gps.activities.TrackActivity;

/**
 * Confirm handler that calls runParkingOn with false for its activity.
 */
public class ParkingOnceClick implements DialogInterface.OnClickListener {
    public final TrackActivity activity;

    public ParkingOnceClick(TrackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        TrackActivity.runParkingOn(this.activity, false);
    }
}
