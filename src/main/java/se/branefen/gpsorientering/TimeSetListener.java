/*
 * Copies the hour and minute picked in a time dialog into the closing time of the owner's target,
 * cast to EndTimeSetting, and refreshes its labels; the date and seconds stay unchanged.
 */
package se.branefen.gpsorientering;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.GregorianCalendar;

final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
   
   final ClickDispatcher    owner;
   
    @Override
    public final void onTimeSet(TimePicker v, int hour, int minute) {
       ((EndTimeSetting)owner.   target).closeTime.set (GregorianCalendar.HOUR_OF_DAY, hour);
       ((EndTimeSetting)owner.   target).closeTime.set(GregorianCalendar.MINUTE,minute);
       ((EndTimeSetting)owner.   target).updateTimeLabels();
   }

   TimeSetListener (ClickDispatcher owner)
   {
      this.owner = owner;
   }
}
