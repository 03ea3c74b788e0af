/*
 * Second half of picking a history moment. It adds the chosen time of day, in seconds, to the date
 * already stored, then goes on to the end date or applies the custom range.
 */
package app.callbacks;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.renretia.gps.activities.HistoryActivity;

import java.util.Calendar;

public final class HistoryTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    private final HistoryActivity activity;
    private final int which;

    public HistoryTimeSetListener(HistoryActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        // The 1970-01-01 local value plus the raw zone offset is the time of day
        calendar.set(1970, 0, 1, hourOfDay, minute, 0);
        calendar.add(Calendar.MILLISECOND, calendar.getTimeZone().getRawOffset());
        if (this.which == 0) {
            // "+=" assumes HistoryDateSetListener has already set startTime to the chosen
            // midnight; without that the time would be added to a stale value.
            this.activity.startTime += calendar.getTimeInMillis() / 1000;
        } else if (this.which == 1) {
            this.activity.endTime += calendar.getTimeInMillis() / 1000;
        }
        // After the start time, continue with picking the end date
        if (this.which == 0) {
            HistoryActivity.showDatePicker(this.activity, 1);
        } else {
            // The custom range is applied once the end date and time are both in place.
            this.activity.selectTimeRange(0L, this.activity.timeCustomButton);
        }
    }
}
