/*
 * Second step of the time range picker: it converts the chosen end time to milliseconds the same
 * way as the start time. It then saves the start, the end and a flag saying a range is set.
 */
package app.callbacks;

import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.widget.TimePicker;

import com.renretia.gps.activities.AlertSettingsActivity;

import java.util.Calendar;

public class TimeLimitedAlertsTimeListener implements TimePickerDialog.OnTimeSetListener {
    public final SharedPreferences preferences;
    public final long startTime;

    public TimeLimitedAlertsTimeListener(AlertSettingsActivity activity, SharedPreferences preferences, long startTime) {
        this.preferences = preferences;
        this.startTime = startTime;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Only the time of day counts, in the default time zone; in UTC, 17:45 gives 63,900,000
        // ms.
        calendar.set(1970, 0, 1, hourOfDay, minute, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long timeInMillis = calendar.getTimeInMillis();
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putLong("time_limited_alerts_start", this.startTime);
        editor.putLong("time_limited_alerts_end", timeInMillis);
        editor.putBoolean("time_limited_alerts_set", true);
        // All three values go through one editor, so apply() commits them together.
        editor.apply();
    }
}
