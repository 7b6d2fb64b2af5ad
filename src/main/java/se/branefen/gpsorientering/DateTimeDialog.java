/*
 * Builds an alert dialog for choosing a date-time limit, or for choosing no limit at all. An empty
 * input string starts the dialog in "no limit" mode. Otherwise the string is parsed into the
 * dialog's calendar. The checkbox, the date text and the time text each get their own click
 * listener, and the date listener later writes back into the calendar. OK is handed to
 * DialogClickListener3, which receives the activity and this dialog.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import util.TextUtil;

final class DateTimeDialog extends AlertDialog.Builder {
    final CoursePropertiesActivity propertiesActivity;
    Calendar calendar;
    CheckBox noLimitBox;
    TextView dateView, timeView;
    boolean isNew;

    public DateTimeDialog(final CoursePropertiesActivity propertiesActivity, Context context, String dtString, boolean isNew) {
        super(context);
        this.propertiesActivity = propertiesActivity;
        this.calendar = Calendar.getInstance();
        this.isNew = isNew;
        // The calendar starts at the current time with minutes and seconds zeroed, so 14:37
        // becomes 14:00. When isNew is false it is then moved one hour on, to 15:00. A non-empty
        // dtString replaces the whole value further down.
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        if (!isNew) calendar.add(Calendar.HOUR, 1);
        LayoutInflater inflater = (LayoutInflater) propertiesActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View greetingLayout = inflater.inflate(R.layout.datetime_limit, null, false);
        noLimitBox = (CheckBox) greetingLayout.findViewById(R.id.no_limit);
        // The listener fields are set by their initialisers, which run after super(context) and
        // before this body. They are therefore already set when they are registered here.
        noLimitBox.setOnClickListener(noLimitListener);
        dateView = (TextView) greetingLayout.findViewById(R.id.date);
        dateView.setOnClickListener(dateListener);
        timeView = (TextView) greetingLayout.findViewById(R.id.time);
        timeView.setOnClickListener(timeListener);
        setView(greetingLayout);

        // An empty string means no limit: the box is checked and both date and time fields are
        // hidden.
        if (dtString.equals("")) {
            noLimitBox.setChecked(true);
            dateView.setVisibility(View.GONE);
            timeView.setVisibility(View.GONE);
        } else {
            noLimitBox.setChecked(false);
            calendar.setTimeInMillis(TextUtil.parseDateTime(dtString));
            dateView.setVisibility(View.VISIBLE);
            timeView.setVisibility(View.VISIBLE);
        }
        // Runs in both branches, so the hidden fields already hold text if the user unchecks "no
        // limit".
        updateDisplay();

        setPositiveButton(propertiesActivity.getString(R.string.ok), new DialogClickListener3(this, propertiesActivity, 1));
        setNegativeButton(propertiesActivity.getString(R.string.cancel), new EmptyDialogClickListener(0));

    }

    View.OnClickListener noLimitListener = new ClickHandler(this, 3);

    View.OnClickListener timeListener = new ActivityClickListener(this, 7);

    View.OnClickListener dateListener = new ClickDispatcher(this, 2);

    void updateDisplay() {
        // Locale.US keeps the digits ASCII on every device. Time uses the 24-hour pattern HH:mm.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat stf = new SimpleDateFormat("HH:mm", Locale.US);
        dateView.setText(sdf.format(calendar.getTime()));
        timeView.setText(stf.format(calendar.getTime()));
    }
}
