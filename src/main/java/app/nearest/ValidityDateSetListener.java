/*
 * Writes a date chosen in a picker back into its form field, formatted by ServerClient with "/"
 * between the parts.
 */
package app.nearest;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import androidx.appcompat.widget.AppCompatEditText;

import app.data.ServerClient;

import java.util.Calendar;

public class ValidityDateSetListener implements DatePickerDialog.OnDateSetListener {

    /**
     * The Calendar the picker was seeded from, updated in place on each pick.
     */
    public final Calendar calendar;
    public final AppCompatEditText dateField;

    public ValidityDateSetListener(AssetInfoFragment fragment, Calendar calendar, AppCompatEditText input) {
        this.calendar = calendar;
        this.dateField = input;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The picker's month is zero-based like Calendar's, so it is set as given; the time of day
        // already in the Calendar is kept.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        dateField.setText(ServerClient.formatDateWith(calendar.getTimeInMillis(), "/"));
    }
}
