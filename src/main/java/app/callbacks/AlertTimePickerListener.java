/*
 * First step of a two-step time range picker: it turns the chosen start time into milliseconds and
 * opens a second TimePickerDialog. That dialog's TimeLimitedAlertsTimeListener receives the start
 * value and the shared preferences and saves the range.
 */
package app.callbacks;

import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.widget.TimePicker;

import com.renretia.gps.activities.AlertSettingsActivity;

import java.util.Calendar;

public class AlertTimePickerListener implements TimePickerDialog.OnTimeSetListener {
    public final AlertSettingsActivity activity;
    public final SharedPreferences preferences;

    public AlertTimePickerListener(AlertSettingsActivity activity, SharedPreferences preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Pinning the date to 1 January 1970 in the default time zone, with seconds and
        // milliseconds zeroed, keeps only the time of day; in UTC, 08:30 gives 30,600,000 ms.
        calendar.set(1970, 0, 1, hourOfDay, minute, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long timeInMillis = calendar.getTimeInMillis();
        // Ask for the end time next.
        new TimePickerDialog(this.activity.context, new TimeLimitedAlertsTimeListener(this.activity, this.preferences, timeInMillis), 0, 0, false).show();
    }
}
