/*
 * Dialog button handler bound to one TrackActivity. It calls runParkingOff with true, whichever
 * button was pressed.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.renretia.gps.activities.TrackActivity;

public class ParkingSnoozeClick implements DialogInterface.OnClickListener {
    public final TrackActivity activity;

    public ParkingSnoozeClick(TrackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Passes true; ParkingOffClick makes the same call with false.
        TrackActivity.runParkingOff(this.activity, true);
    }
}
