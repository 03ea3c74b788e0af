/*
 * Handles a choice between two OTP options for a vehicle. Position 0 opens the OTP dialog
 * directly, and position 1 starts OtpGenerateTask with the vehicle and selected ids. Any other
 * position does nothing.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.renretia.gps.activities.TrackActivity;

public class TrackOptionDialogListener implements DialogInterface.OnClickListener {
    public final TrackActivity activity;
    public final int[] selectedIds;
    public final int vehicleId;

    public TrackOptionDialogListener(TrackActivity activity, int vehicleId, int[] selectedIds) {
        this.activity = activity;
        this.vehicleId = vehicleId;
        this.selectedIds = selectedIds;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int mode) {
        if (mode == 0) {
            TrackActivity.showOtpDialog(this.activity, this.vehicleId, 0, this.selectedIds);
        } else if (mode == 1) {
            // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of queuing
            // behind them on the default serial executor.
            this.activity.new OtpGenerateTask(this.vehicleId, 1,
            this.selectedIds).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }
}
