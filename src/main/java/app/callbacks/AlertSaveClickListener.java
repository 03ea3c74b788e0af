/*
 * Handles the save button of the alert dialog: it reads the text typed into the field and starts a
 * SaveAlertsTask on the thread pool with the alert object and that text. Which of the task's two
 * string arguments gets the text depends on verificationMode, which AlertTypeClickListener sets
 * when a type is chosen, so that choice must happen first; the other argument is null.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.appcompat.widget.AppCompatEditText;

import com.renretia.gps.activities.AlertSettingsActivity;

import org.json.JSONObject;

public class AlertSaveClickListener implements DialogInterface.OnClickListener {
    public final AlertSettingsActivity activity;
    public final JSONObject alertObject;
    public final AppCompatEditText textField;

    public AlertSaveClickListener(AlertSettingsActivity activity, AppCompatEditText textField, JSONObject alertObject) {
        this.activity = activity;
        this.textField = textField;
        this.alertObject = alertObject;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String primaryValue = this.textField.getText().toString();
        String secondaryValue = null;
        // The entered text goes into the second slot unless the first mode was chosen.
        if (this.activity.verificationMode != 0) {
            secondaryValue = primaryValue;
            primaryValue = null;
        }

        this.activity.new SaveAlertsTask(this.alertObject, primaryValue, secondaryValue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
