/*
 * Attaches the activity's users adapter to its users list when run, reading both through the load
 * task's outer activity at that moment.
 */
package app.callbacks;

import com.renretia.gps.activities.UsersActivity;

public class UsersAdapterRunnable implements Runnable {
    public final UsersActivity.LoadUsersTask task;

    public UsersAdapterRunnable(UsersActivity.LoadUsersTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        UsersActivity usersActivity = this.task.outerActivity;
        usersActivity.usersList.setAdapter(usersActivity.usersAdapter);
    }
}
