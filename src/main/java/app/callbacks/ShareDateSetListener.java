/*
 * Stores the picked date, as epoch milliseconds at local midnight, in the first slot of a shared
 * array, then shows the supplied time dialog. The activity argument is not kept.
 */
package app.callbacks;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;

import com.renretia.gps.activities.ShareLocationActivity;

import java.util.Calendar;

public final class ShareDateSetListener implements DatePickerDialog.OnDateSetListener {
    /**
     * A one-element holder; the value written here is what a time-set step adds to later.
     */
    private final long[] millis;
    private final TimePickerDialog timeDialog;

    public ShareDateSetListener(ShareLocationActivity activity, long[] millis, TimePickerDialog timeDialog) {
        this.millis = millis;
        this.timeDialog = timeDialog;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, 0, 0, 0);
        // Unlike the history picker, the value stays in milliseconds and includes the sub-second
        // part that set() left in place.
        this.millis[0] = calendar.getTimeInMillis();
        this.timeDialog.show();
    }
}
