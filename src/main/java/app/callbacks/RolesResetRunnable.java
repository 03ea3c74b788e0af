/*
 * Restarts role loading from the first page after a save.
 */
package app.callbacks;

import android.os.AsyncTask;

import com.renretia.gps.activities.RolesActivity;

public class RolesResetRunnable implements Runnable {
    public final RolesActivity.SaveRoleTask task;

    public RolesResetRunnable(RolesActivity.SaveRoleTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        RolesActivity rolesActivity = this.task.outerActivity;
        // Paging state is reset before the new task starts, so the task begins at page 1 with no
        // old list and no last-page flag.
        rolesActivity.page = 1;
        rolesActivity.lastPage = false;
        rolesActivity.roles = null;
        rolesActivity.new LoadRolesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
