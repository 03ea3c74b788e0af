/*
 * When the update check fails, logs a warning and continues startup, so a failed check does not
 * stop the app from opening.
 */
package app.callbacks;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.renretia.gps.activities.StartActivity;

public final class UpdateCheckFailureListener implements OnFailureListener {
    private final StartActivity activity;

    public UpdateCheckFailureListener(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Exception e) {
        Log.w("StartActivity", "Update check failed", e);
        this.activity.continueStartup();
    }
}
