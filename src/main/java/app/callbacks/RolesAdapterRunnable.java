/*
 * Attaches the activity's roles adapter to its roles list when run, reading both fields through
 * the load task's outer activity at that moment.
 */
package app.callbacks;

import com.renretia.gps.activities.RolesActivity;

public class RolesAdapterRunnable implements Runnable {
    public final RolesActivity.LoadRolesTask task;

    public RolesAdapterRunnable(RolesActivity.LoadRolesTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        RolesActivity rolesActivity = this.task.outerActivity;
        rolesActivity.rolesList.setAdapter(rolesActivity.rolesAdapter);
    }
}
