/*
 * Dialog button handler bound to one TrackActivity. Pressing any button it is attached to calls
 * runParkingOn for that activity, while ParkingOnceClick makes the same call with false.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.renretia.gps.activities.TrackActivity;

/**
 * Confirm handler that calls runParkingOn with true for its activity.
 */
public class ParkingAlwaysClick implements DialogInterface.OnClickListener {
    public final TrackActivity activity;

    public ParkingAlwaysClick(TrackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        TrackActivity.runParkingOn(this.activity, true);
    }
}
