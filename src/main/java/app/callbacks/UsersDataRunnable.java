package app.callbacks;

import com.renretia.gps.activities.UsersActivity;

import app.adapters.UserAdapter;

public class UsersDataRunnable implements Runnable {
    public final UsersActivity.LoadUsersTask task;

    public UsersDataRunnable(UsersActivity.LoadUsersTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        UsersActivity usersActivity = this.task.outerActivity;
        UserAdapter userAdapter = usersActivity.usersAdapter;
        // Both adapter fields are set before notifyDataSetChanged() is called, so the list and the
        // last-page flag change together.
        userAdapter.users = usersActivity.users;
        userAdapter.allLoaded = usersActivity.lastPage;
        userAdapter.notifyDataSetChanged();
    }
}
