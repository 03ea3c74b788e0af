package app.callbacks;

import com.renretia.gps.activities.RolesActivity;

import java.util.ArrayList;

import app.adapters.RoleListAdapter;
import app.data.GroupInfo;

public class RolesDataRunnable implements Runnable {
    public final RolesActivity.LoadRolesTask task;

    public RolesDataRunnable(RolesActivity.LoadRolesTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        RolesActivity rolesActivity = this.task.outerActivity;
        RoleListAdapter roleListAdapter = rolesActivity.rolesAdapter;
        ArrayList<GroupInfo> arrayList = rolesActivity.roles;
        boolean z = rolesActivity.lastPage;
        // Both adapter fields are set before notifyDataSetChanged() is called, so it sees the new
        // list and the last-page flag together.
        roleListAdapter.roles = arrayList;
        roleListAdapter.allLoaded = z;
        roleListAdapter.notifyDataSetChanged();
    }
}
