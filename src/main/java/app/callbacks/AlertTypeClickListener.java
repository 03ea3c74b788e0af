/*
 * Handles a choice in the alert type dialog. The chosen index is stored on the activity as
 * verificationMode, where AlertSaveClickListener later reads it, and the index also picks the next
 * step.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.renretia.gps.activities.AlertSettingsActivity;

import org.json.JSONObject;

public class AlertTypeClickListener implements DialogInterface.OnClickListener {
    public final AlertSettingsActivity activity;
    public final JSONObject alertObject;

    public AlertTypeClickListener(AlertSettingsActivity activity, JSONObject alertObject) {
        this.activity = activity;
        this.alertObject = alertObject;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AlertSettingsActivity alertSettingsActivity = this.activity;
        alertSettingsActivity.verificationMode = which;
        // Index 0 opens the verification dialog and index 1 starts an OtpRequestTask on the thread
        // pool; any other index is only recorded.
        if (which == 0) {
            AlertSettingsActivity.showVerificationDialog(alertSettingsActivity, this.alertObject);
        } else if (which == 1) {
            alertSettingsActivity.new OtpRequestTask(this.alertObject).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }
}
