/*
 * Writes a time picked in a TimePickerDialog into a Calendar and refreshes the display. owner must
 * be an ActivityClickListener whose target is a DateTimeDialog for mode 0, or an EndTimeSetting
 * for any other mode. Only hour and minute change, so the calendar's date and seconds keep their
 * earlier values.
 */
package se.branefen.gpsorientering;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Calendar;

final class CalendarTimeListener implements TimePickerDialog.OnTimeSetListener {

    /**
     * Reached only through its target, which decides which calendar receives the time.
     */
    final Object owner;

    @Override public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        switch (this.mode) {
            case 0:
                ((DateTimeDialog) ((ActivityClickListener) owner).target).calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                ((DateTimeDialog) ((ActivityClickListener) owner).target).calendar.set(Calendar.MINUTE, minute);
                ((DateTimeDialog) ((ActivityClickListener) owner).target).updateDisplay();
                break;
            default:
                ((EndTimeSetting) ((ActivityClickListener) owner).target).openTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                ((EndTimeSetting) ((ActivityClickListener) owner).target).openTime.set(Calendar.MINUTE, minute);
                ((EndTimeSetting) ((ActivityClickListener) owner).target).updateTimeLabels();
                break;
        }
    }

    public CalendarTimeListener(Object a, int mode) {
        super();
        this.mode = mode;
        owner = a;
    }

    public final int mode;
}
