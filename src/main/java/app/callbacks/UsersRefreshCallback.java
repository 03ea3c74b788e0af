/*
 * Starts a new LoadUsersTask on the thread pool for every reported index; the index is ignored, so
 * each call just reloads the users list.
 */
package app.callbacks;

import android.os.AsyncTask;

import com.renretia.gps.activities.UsersActivity;

import app.assets.IndexCallback;

public class UsersRefreshCallback implements IndexCallback {
    public final UsersActivity.LoadUsersTask task;

    public UsersRefreshCallback(UsersActivity.LoadUsersTask task) {
        this.task = task;
    }

    @Override
    public void onIndexSelected(int index) {
        this.task.outerActivity.new LoadUsersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
