/*
 * Reads a minute count from the dialog input and stores it on the activity, in milliseconds, as
 * the parking auto time, then refreshes its label.
 */
package app.callbacks;

import android.content.DialogInterface;

import androidx.appcompat.widget.AppCompatEditText;

import com.renretia.gps.activities.GeneralSettingsActivity;

public final class IntervalInputClick implements DialogInterface.OnClickListener {
    private final GeneralSettingsActivity activity;
    private final AppCompatEditText input;

    public IntervalInputClick(GeneralSettingsActivity activity, AppCompatEditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Input is in minutes; values below one minute are raised to one minute
        long interval = 60000;
        try {
            // Multiplying by 60000L works in long, so large minute counts do not overflow int. For
            // example, "5" gives 300000.
            long parsed = Integer.parseInt(this.input.getText().toString()) * 60000L;
            // "0" or "-3" gives 0 or -180000, which is raised to 60000.
            interval = parsed >= 60000 ? parsed : 60000L;
        } catch (NullPointerException | NumberFormatException unused) {
        }
        this.activity.parkingAutoTime = interval;
        this.activity.updateAutoTimeLabel();
    }
}
