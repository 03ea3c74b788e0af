/*
 * Dialog button listener with an empty onClick, so pressing the button does nothing beyond what
 * the dialog itself does; the task is not kept.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.renretia.gps.activities.TrackActivity;

public class NoOpTrackClickListener implements DialogInterface.OnClickListener {
    public NoOpTrackClickListener(TrackActivity.OtpVerifyTask otpVerifyTask) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
