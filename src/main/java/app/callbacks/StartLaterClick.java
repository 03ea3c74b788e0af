/*
 * Goes on with the normal startup flow when the "Later" button of the update prompt is pressed.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.renretia.gps.activities.StartActivity;

public final class StartLaterClick implements DialogInterface.OnClickListener {
    private final StartActivity activity;

    public StartLaterClick(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.activity.continueStartup();
    }
}
