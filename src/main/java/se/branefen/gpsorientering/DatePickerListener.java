/*
 * Copies a date picked in the dialog into the calendar of a DateTimeDialog, then refreshes that
 * dialog's text.
 */
package se.branefen.gpsorientering;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

final class DatePickerListener implements DatePickerDialog.OnDateSetListener {
    final ClickDispatcher owner;

    DatePickerListener(final ClickDispatcher clickDispatcher) {
        this.owner = clickDispatcher;
    }

    /**
     * The month is zero-based in both DatePicker and Calendar, so it is passed through unchanged.
     * owner.target must be a DateTimeDialog, or the cast throws ClassCastException.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        ((DateTimeDialog) owner.target).calendar.set(Calendar.YEAR, year);
        ((DateTimeDialog) owner.target).calendar.set(Calendar.MONTH, month);
        ((DateTimeDialog) owner.target).calendar.set(Calendar.DAY_OF_MONTH, day);
        ((DateTimeDialog) owner.target).updateDisplay();
    }
}
