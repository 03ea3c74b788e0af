/*
 * Starts a fresh LoadRolesTask on the thread pool whenever an index is reported; the index itself
 * is ignored, so any position triggers the same reload.
 */
package app.callbacks;

import android.os.AsyncTask;

import com.renretia.gps.activities.RolesActivity;

import app.assets.IndexCallback;

public class RolesRefreshCallback implements IndexCallback {
    public final RolesActivity.LoadRolesTask task;

    public RolesRefreshCallback(RolesActivity.LoadRolesTask task) {
        this.task = task;
    }

    @Override
    public void onIndexSelected(int index) {
        this.task.outerActivity.new LoadRolesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
