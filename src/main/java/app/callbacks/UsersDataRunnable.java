package app.callbacks;

import com.renretia.gps.activities.UsersActivity;

import java.util.ArrayList;

import app.adapters.UserAdapter;
import app.data.User;

public class UsersDataRunnable implements Runnable {
    public final UsersActivity.LoadUsersTask task;

    public UsersDataRunnable(UsersActivity.LoadUsersTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        UsersActivity usersActivity = this.task.outerActivity;
        UserAdapter userAdapter = usersActivity.usersAdapter;
        ArrayList<User> arrayList = usersActivity.users;
        boolean z = usersActivity.lastPage;
        // Both adapter fields are set before notifyDataSetChanged() is called, so the list and the
        // last-page flag change together.
        userAdapter.users = arrayList;
        userAdapter.allLoaded = z;
        userAdapter.notifyDataSetChanged();
    }
}
