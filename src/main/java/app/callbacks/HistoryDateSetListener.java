/*
 * First half of picking a history start or end moment. The date is stored on the activity as epoch
 * seconds at local midnight, and then a time picker opens whose listener adds the time of day.
 */
package app.callbacks;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;

import com.renretia.gps.activities.HistoryActivity;

import java.util.Calendar;

public final class HistoryDateSetListener implements DatePickerDialog.OnDateSetListener {
    private final HistoryActivity activity;
    /**
     * 0 selects the start time and 1 the end time; any other value stores nothing.
     */
    private final int which;

    public HistoryDateSetListener(HistoryActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // set() does not clear the milliseconds of the current instant, but the division by 1000
        // below drops them.
        calendar.set(year, month, day, 0, 0, 0);
        if (this.which == 0) {
            // Stored in seconds. For example, a midnight of 1700000000000 ms becomes 1700000000.
            this.activity.startTime = calendar.getTimeInMillis() / 1000;
        } else if (this.which == 1) {
            this.activity.endTime = calendar.getTimeInMillis() / 1000;
        }
        // Ask for the time of day next, starting from the chosen date
        Calendar current = Calendar.getInstance();
        // This reads back the value just stored, so the time picker opens at 00:00 of the chosen
        // date.
        current.setTimeInMillis((this.which == 0 ? this.activity.startTime : this.activity.endTime) * 1000L);
        // The last argument false makes the picker use 12-hour AM/PM mode.
        TimePickerDialog dialog = new TimePickerDialog(this.activity.context, new HistoryTimeSetListener(this.activity, this.which),
                current.get(Calendar.HOUR_OF_DAY), current.get(Calendar.MINUTE), false);
        dialog.setTitle(this.which == 0 ? "Start Time" : "End Time");
        dialog.show();
    }
}
