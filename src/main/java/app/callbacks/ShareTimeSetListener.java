/*
 * Finishes a date and time choice by adding the picked time of day to the date in millis[0], then
 * passes the total to the callback.
 */
package app.callbacks;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import androidx.core.util.Consumer;

import com.renretia.gps.activities.ShareLocationActivity;

import java.util.Calendar;

public final class ShareTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    private final Calendar calendar;
    private final Consumer<Long> callback;
    private final long[] millis;

    public ShareTimeSetListener(ShareLocationActivity activity, long[] millis, Calendar calendar, Consumer<Long> callback) {
        this.millis = millis;
        this.calendar = calendar;
        this.callback = callback;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Local 1970-01-01 at the picked hour and minute; adding the raw offset below turns it
        // into time-of-day milliseconds.
        calendar.set(1970, 0, 1, hourOfDay, minute, 0);
        // Adds the picked time of day to the previously picked date
        long[] times = this.millis;
        // The offset comes from the stored calendar's zone. For example, a date of D and a pick of
        // 09:30 at UTC+1 give D + 28800000 + 3600000 = D + 34200000.
        times[0] = times[0] + calendar.getTimeInMillis() + this.calendar.getTimeZone().getRawOffset();
        // The callback gets the combined epoch milliseconds; millis[0] keeps that total.
        this.callback.accept(this.millis[0]);
    }
}
