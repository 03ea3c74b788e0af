package app.callbacks;

import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.renretia.gps.activities.StartActivity;

public final class UpdateSuccessListener implements OnSuccessListener<AppUpdateInfo> {
    private final StartActivity activity;
    private final AppUpdateManager updateManager;

    public UpdateSuccessListener(StartActivity activity, AppUpdateManager updateManager) {
        this.activity = activity;
        this.updateManager = updateManager;
    }

    @Override
    public void onSuccess(AppUpdateInfo appUpdateInfo) {
        // An install status of 11 (downloaded) shows the install prompt and returns before any
        // update mode is chosen.
        if (appUpdateInfo.installStatus() == 11) {
            StartActivity startActivity = this.activity;
            AppUpdateManager manager = this.updateManager;
            AlertDialog.Builder builder = new AlertDialog.Builder(startActivity.context);
            builder.setTitle("Install Update");
            builder.setMessage("An update has been downloaded.");
            InstallUpdateClick installClick = new InstallUpdateClick(startActivity, manager);
            builder.setPositiveButton("Install", installClick);
            StartLaterClick laterClick = new StartLaterClick(startActivity);
            builder.setNegativeButton("Later", laterClick);
            builder.create().show();
            return;
        }
        // Picks update mode 1 or 0; -1 means no update is started
        this.activity.updateType = -1;
        int availability = appUpdateInfo.updateAvailability();
        if (availability == 2 || availability == 3) {
            Integer priorityValue = appUpdateInfo.clientVersionStalenessDays();
            int priority = priorityValue != null ? priorityValue.intValue() : -1;
            // Mode 1 (immediate) is used only when the update is more than 7 days stale or its
            // priority is at least 4, and the store allows mode 1.
            boolean modeOneBlocked = priority <= 7 && appUpdateInfo.updatePriority() < 4 || !appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE);
            boolean modeZeroAllowed = appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE);
            if (!modeOneBlocked) {
                this.activity.updateType = 1;
            } else if (modeZeroAllowed) {
                // Mode 0 starts only for availability 2. With 3 and no mode 1, updateType
                // stays -1 and startup continues.
                if (availability == 2) {
                    this.activity.updateType = 0;
                }
            } else {
                Log.i("StartActivity", "Update available, in-app not allowed.");
            }
        }
        StartActivity startActivity = this.activity;
        int mode = startActivity.updateType;
        if (mode > -1) {
            try {
                this.updateManager.startUpdateFlowForResult(appUpdateInfo, mode, startActivity, 44462);
            } catch (Exception e) {
                Log.w("StartActivity", "Update failed", e);
                startActivity.continueStartup();
            }
        } else {
            startActivity.continueStartup();
        }
    }
}
