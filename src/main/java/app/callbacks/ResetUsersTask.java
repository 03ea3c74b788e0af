package app.callbacks;

import android.os.AsyncTask;

import com.renretia.gps.activities.UsersActivity;

/**
 * Restarts the user list from its first page once a user has been saved.
 */
public final class ResetUsersTask implements Runnable {
    private final UsersActivity.SaveUserTask task;

    public ResetUsersTask(UsersActivity.SaveUserTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.activity.page = 1;
        // Resetting page, lastPage and users before loading makes the load begin a new list
        // instead of appending to the old one.
        this.task.activity.lastPage = false;
        this.task.activity.users = null;
        // THREAD_POOL_EXECUTOR lets this load run in parallel instead of queuing on AsyncTask's
        // default serial executor.
        this.task.activity.new LoadUsersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
