/*
 * Dialog button handler bound to one TrackActivity. It calls runParkingOff with false and ignores
 * which button was pressed.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.renretia.gps.activities.TrackActivity;

public class ParkingOffClick implements DialogInterface.OnClickListener {
    public final TrackActivity activity;

    public ParkingOffClick(TrackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Passes false; ParkingSnoozeClick makes the same call with true.
        TrackActivity.runParkingOff(this.activity, false);
    }
}
