/*
 * Runnable that cancels the progress dialog of the given history fetch task; the dialog is read
 * from the task when the runnable runs, not when it is built.
 */
package app.callbacks;

import com.renretia.gps.activities.HistoryActivity;

public class HistoryCancelRunnable implements Runnable {
    public final HistoryActivity.FetchHistoryTask task;

    public HistoryCancelRunnable(HistoryActivity.FetchHistoryTask fetchHistoryTask) {
        this.task = fetchHistoryTask;
    }

    @Override
    public void run() {
        this.task.progressDialog.cancel();
    }
}
