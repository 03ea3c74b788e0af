package app.callbacks;

import android.content.DialogInterface;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.renretia.gps.activities.StartActivity;

/**
 * Install button of the downloaded-update prompt. It only calls completeUpdate() on the update
 * manager, and the activity is not kept.
 */
public final class InstallUpdateClick implements DialogInterface.OnClickListener {
    private final AppUpdateManager updateManager;

    public InstallUpdateClick(StartActivity activity, AppUpdateManager updateManager) {
        this.updateManager = updateManager;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.updateManager.completeUpdate();
    }
}
