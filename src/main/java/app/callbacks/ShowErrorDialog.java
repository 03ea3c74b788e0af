package app.callbacks;

import androidx.appcompat.app.AlertDialog;

import com.renretia.gps.activities.HistoryActivity;

/**
 * Shows an "Error" dialog with the given message on the history activity's context.
 */
public final class ShowErrorDialog implements Runnable {
    private final HistoryActivity activity;
    private final String message;

    public ShowErrorDialog(HistoryActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity.context);
        builder.setTitle("Error");
        builder.setMessage(this.message);
        // No buttons are set, so the dialog is closed only by the system's cancel actions.
        builder.create().show();
    }
}
