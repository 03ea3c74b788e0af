package app.callbacks;

import android.util.Log;

import androidx.appcompat.app.AlertController;

import com.renretia.gps.activities.StartActivity;

public final class UpdateSuccessListener implements c.c.a.d.a.h.b_2 {
    private final StartActivity activity;
    private final c.c.a.d.a.a.b_2 updateManager;

    public UpdateSuccessListener(StartActivity activity, c.c.a.d.a.a.b_2 updateManager) {
        this.activity = activity;
        this.updateManager = updateManager;
    }

    @Override // c.c.a.d.a.h.b_2
    public void onSuccess(Object result) {
        c.c.a.d.a.a.a_2 appUpdateInfo = (c.c.a.d.a.a.a_2) result;
        // A status of 11 from l() shows the install prompt and returns before any update mode is
        // chosen.
        if (appUpdateInfo.l() == 11) {
            StartActivity startActivity = this.activity;
            c.c.a.d.a.a.b_2 manager = this.updateManager;
            b.b.b.i.a_2 builder = new b.b.b.i.a_2(startActivity.context);
            AlertController.b_2 params = builder.a;
            params.d = "Install Update";
            params.f = "An update has been downloaded.";
            InstallUpdateClick installClick = new InstallUpdateClick(startActivity, manager);
            params.g = "Install";
            params.h = installClick;
            StartLaterClick laterClick = new StartLaterClick(startActivity);
            params.i = "Later";
            params.j = laterClick;
            builder.a().show();
            return;
        }
        // Picks update mode 1 or 0; -1 means no update is started
        this.activity.updatePriority = -1;
        int availability = appUpdateInfo.o();
        if (availability == 2 || availability == 3) {
            Integer priorityValue = appUpdateInfo.e();
            int priority = priorityValue != null ? priorityValue.intValue() : -1;
            // Mode 1 is used only when priority is above 7 or p() is at least 4, and j() also
            // returns a result for mode 1.
            boolean modeOneBlocked = priority <= 7 && appUpdateInfo.p() < 4 || appUpdateInfo.j(c.c.a.d.a.a.c_2.c(1)) == null;
            boolean modeZeroAllowed = appUpdateInfo.j(c.c.a.d.a.a.c_2.c(0)) != null;
            if (!modeOneBlocked) {
                this.activity.updatePriority = 1;
            } else if (modeZeroAllowed) {
                // Mode 0 starts only for availability 2. With 3 and no mode 1, updatePriority
                // stays -1 and startup continues.
                if (availability == 2) {
                    this.activity.updatePriority = 0;
                }
            } else {
                Log.i("StartActivity", "Update available, in-app not allowed.");
            }
        }
        StartActivity startActivity = this.activity;
        int mode = startActivity.updatePriority;
        if (mode > -1) {
            try {
                // If starting the update throws, the error is only logged and continueStartup is
                // not called here.
                this.updateManager.c(appUpdateInfo, mode, startActivity, 44462);
            } catch (Exception e) {
                Log.w("StartActivity", "Update failed", e);
            }
        } else {
            startActivity.continueStartup();
        }
    }
}
