package app.callbacks;

import com.renretia.gps.activities.RolesActivity;

import app.adapters.RoleListAdapter;

public class RolesDataRunnable implements Runnable {
    public final RolesActivity.LoadRolesTask task;

    public RolesDataRunnable(RolesActivity.LoadRolesTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        RolesActivity rolesActivity = this.task.outerActivity;
        RoleListAdapter roleListAdapter = rolesActivity.rolesAdapter;
        // Both adapter fields are set before notifyDataSetChanged() is called, so it sees the new
        // list and the last-page flag together.
        roleListAdapter.roles = rolesActivity.roles;
        roleListAdapter.allLoaded = rolesActivity.lastPage;
        roleListAdapter.notifyDataSetChanged();
    }
}
