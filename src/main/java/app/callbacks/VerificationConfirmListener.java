/*
 * Reads the dialog's EditText when a button is pressed and, in mode 3, starts TrackActivity's
 * inner OtpVerifyTask with that text, secretType and the first id. The task goes on the shared
 * thread pool, so it runs alongside other AsyncTasks instead of waiting behind them on the serial
 * executor.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.EditText;

import com.renretia.gps.activities.TrackActivity;

/**
 * Confirm handler for the verification input dialog. Only mode 3 does anything: it sends the command with the text
 * as entered, which may be empty.
 */
public class VerificationConfirmListener implements DialogInterface.OnClickListener {
    public final TrackActivity activity;
    public final EditText input;
    public final int mode;
    /**
     * For modes other than 3, ids is never read, so it may be empty there.
     */
    public final int[] ids;
    public final int secretType;

    public VerificationConfirmListener(TrackActivity activity, EditText editText, int mode, int secretType, int[] ids) {
        this.activity = activity;
        this.input = editText;
        this.mode = mode;
        this.secretType = secretType;
        this.ids = ids;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        String text = this.input.getText().toString();
        if (this.mode == 3) {
            // Only ids[0] is used, so ids needs at least one element when mode is 3.
            this.activity.new OtpVerifyTask(text, this.secretType, this.ids[0]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }
}
