/*
 * Builds a dialog for choosing a course's opening hours as an open and a close time of day, or no
 * limit. The constructor starts both Calendars at 18:00 and 22:00 and inflates the layout. For an
 * empty open time it ticks the no-limit box and hides the time views; otherwise it parses both
 * strings as HH:mm. The click listeners and the OK listener get this builder, and the OK listener
 * also gets the properties activity. updateTimeLabels writes both Calendars back to the labels.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

final class EndTimeSetting extends AlertDialog.Builder {

	final CoursePropertiesActivity courseActivity;
	/**
	 * The times are kept in fields so the listeners can change them and then call
	 * updateTimeLabels.
	 */
	Calendar openTime = Calendar.getInstance();
	Calendar closeTime = Calendar.getInstance();
	CheckBox noLimitBox;
	TextView openTimeView, closeTimeView, dashView; 
    View.OnClickListener noLimitClickListener = new ClickHandler(this, 4);
    View.OnClickListener openTimeClickListener = new ActivityClickListener(this, 8);
    View.OnClickListener closeTimeClickListener = new ClickDispatcher(this, 3);

	public EndTimeSetting(CoursePropertiesActivity activity, Context context, String openTime_, String closeTime_)
	{
		super(context);
		courseActivity = activity;
		openTime.set(Calendar.HOUR_OF_DAY, 18);
		openTime.set(Calendar.MINUTE, 0);
		openTime.set(Calendar.SECOND, 0);
		closeTime.set(Calendar.HOUR_OF_DAY, 22);
		closeTime.set(Calendar.MINUTE, 0);
		closeTime.set(Calendar.SECOND, 0);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
		Context.LAYOUT_INFLATER_SERVICE);
		View inflated = inflater.inflate(R.layout.opening_hours, null, false);
		noLimitBox = (CheckBox) inflated.findViewById(R.id.no_limit);
		noLimitBox.setOnClickListener(noLimitClickListener);
		openTimeView = (TextView) inflated.findViewById(R.id.time_open);
		openTimeView.setOnClickListener(openTimeClickListener);
		dashView = (TextView) inflated.findViewById(R.id.dash); 
		closeTimeView = (TextView) inflated.findViewById(R.id.time_close);
		closeTimeView.setOnClickListener(closeTimeClickListener);
		setView(inflated);
		
		// Only the open time decides the no-limit state; the close string is not read in this
		// branch.
		if (openTime_.equals("")) {
			noLimitBox.setChecked(true);
			openTimeView.setVisibility(View.GONE);
			dashView.setVisibility(View.GONE);
			closeTimeView.setVisibility(View.GONE);
		}
		else {
			noLimitBox.setChecked(false);
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
			// If parsing fails, the stack trace is printed and a Calendar not yet set keeps its
			// default; for example, a bad close string leaves 22:00 beside the parsed open time.
			try {
				openTime.setTime(sdf.parse(openTime_));
				closeTime.setTime(sdf.parse(closeTime_));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			openTimeView.setVisibility(View.VISIBLE);
			dashView.setVisibility(View.VISIBLE);
			closeTimeView.setVisibility(View.VISIBLE);
		}
		updateTimeLabels();
		this.setPositiveButton(activity.getString(R.string.ok), new DialogClickListener3(this, activity, 2));
		this.setNegativeButton(activity.getString(R.string.cancel), new EmptyDialogClickListener(1));
	}

	final void updateTimeLabels()
	{
		// The US-locale 24-hour pattern matches the format the constructor parses, so labels read
		// like 18:00 on any device locale.
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
		openTimeView.setText(dateTimeFormat.format(openTime.getTime()));
		closeTimeView.setText(dateTimeFormat.format(closeTime.getTime()));
	}
}
