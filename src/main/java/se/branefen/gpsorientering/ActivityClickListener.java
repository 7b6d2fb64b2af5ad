/*
 * Dispatches button clicks across many screens through one listener whose integer action, fixed at
 * construction, picks the branch run by onClick. Each branch casts target to the class that action
 * expects, so pairing an action with the wrong target throws ClassCastException on the first
 * click. Any action outside 0 to 15 falls to the default branch, which treats target as a
 * UserAccountActivity. Several branches hand follow-up clicks to other listeners, passing this or
 * the source object and their own action code, so the rest of those flows lives in those classes.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import app.mapimport.NetworkUtils;

import premium.PremiumStatus;

import java.util.Calendar;

final class ActivityClickListener implements View.OnClickListener
{
	/**
	 * Selects the switch branch in onClick; final, so one instance always does the same thing.
	 */
	public final int action;
	/**
	 * Held as Object and cast per branch, so the creator must pass the class matching action.
	 */
	final Object target;
	
	public ActivityClickListener(Object target, int action)
	{
		this.action = action;
		this.target = target;
	}
	
	@Override
	public final void onClick(View v)
	{
		switch (action)
		{
			// Show which courses use the map
			case 0:
			{
				CalibrateMapActivity source = (CalibrateMapActivity) this.target;
				
				// Depends on the static CourseListFragment.instance already being set when this
				// dialog opens.
				String[] courseNames = CourseListFragment.instance.getCourseNamesByMapId(source.mapId);
				
				// An empty list becomes a single placeholder entry so the dialog still shows a
				// visible line; that entry is also clickable and goes to the same
				// DialogClickListener2.
				if (courseNames.length == 0)
				{
					courseNames = new String[1];
					courseNames[0] = "- " + source.getString(R.string.none) + " -";
				}
				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(source);
				alertDialogBuilder.setTitle(R.string.courses_on_map);
				alertDialogBuilder.setItems(courseNames, new DialogClickListener2(source, 0));
				alertDialogBuilder.setPositiveButton(source.getString(R.string.back), null);
				
				AlertDialog alert = alertDialogBuilder.create();
				alert.show();
				
				break;
			}
			
			// Open Google Maps at the given coordinates
			case 1:
			{
				CalibrationWorldFileImportActivity source = (CalibrationWorldFileImportActivity) this.target;
				
				// The link is only built when both coordinates are non-zero, so a coordinate of
				// exactly 0 also skips it.
				if ((source.latitude != 0) && (source.longitude != 0))
				{
					String url = "http://maps.google.com/maps?z=8&t=h&q=loc:" + Double.toString(source.mapCenter.latitude) +
																		 "+" + Double.toString(source.mapCenter.longitude);
					Intent googleMapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					
					// With no activity able to handle the view intent, the exception is swallowed
					// and the click does nothing.
					try
					{
						source.startActivity(googleMapIntent);
					}
					catch (ActivityNotFoundException ex)
					{
					}
				}
				
				break;
			}
			
			// Show the course table
			case 2:
			{
				CourseActivity source = (CourseActivity) this.target;
				// Switches to the table view by hiding the map, info, height profile and rogaining
				// rows and showing only the table list.
				source.viewMode = 2;
				source.mapView.setVisibility(View.GONE);
				source.mapInfo.setVisibility(View.GONE);
				source.heightProfileView.setVisibility(View.GONE);
				source.rogainingRow2.setVisibility(View.GONE);
				source.courseTableList.setVisibility(View.VISIBLE);
				break;
			}
			
			// Regenerate the export when the check box state has changed
			case 3:
			{
				CourseExportActivity source = (CourseExportActivity) this.target;
				
				// Exports only on a real change: the stored flag is updated first and is compared
				// on the next click, so a click that leaves the box unchanged starts no new task.
				if (source.includeControlValue != source.controlValueCheckBox.isChecked())
				{
					source.includeControlValue = source.controlValueCheckBox.isChecked();
					
					MapExportTask exportTask = new MapExportTask(source);
					exportTask.execute("");
				}
				
				break;
			}
			
			// Fetch height data for the course
			case 4:
			{
				CourseHeightDataFetchActivity source = (CourseHeightDataFetchActivity) this.target;
				
				// Checks run in order: fewer than two controls, then no network, and only then is
				// a fetch started.
				if (source.course.getControlCount() < 2)
				{
					Context context = source.getApplicationContext();
					Toast toast = Toast.makeText(context, source.getString(R.string.msg_course_at_least_2_cp), Toast.LENGTH_LONG);
					toast.show();
				}
				else if (NetworkUtils.isNetworkAvailable(source.getApplicationContext()) == false)
				{
					Context context = source.getApplicationContext();
					Toast toast = Toast.makeText(context, source.getString(R.string.no_network), Toast.LENGTH_SHORT);
					toast.show();
				}
				else
				{
					// The fetch starts with phase 1, which is stored on the activity and passed to
					// buildUrl; the task is kept in elevationTask, and the progress runnable is
					// posted 500 ms later on a Handler bound to this thread's looper.
					source.recordFetch();
					
					source.fetchPhase = 1;
					String urlString = source.buildUrl(source.fetchPhase, 1);
					source.elevationTask = new DownloadTask(source);
					source.elevationTask.execute(urlString);
					new Handler().postDelayed(new ProgressDialogRunnable(source) , 500);
				}
				
				break;
			}
			
			// Finish the course import activity
			case 5:
			{
				CourseImportActivity source = (CourseImportActivity) this.target;
				source.finish();
				break;
			}
			
			// Allow the start/close time for a course to be set from a dialog
			case 6:
			{
				CoursePropertiesActivity source = (CoursePropertiesActivity) this.target;
				// The properties activity is passed twice, as context and as a second argument to
				// the dialog, along with its current start/close time.
				DateTimeDialog dateTimeDialog = new DateTimeDialog(source, source, source.startCloseTime, false);
				dateTimeDialog.setTitle(R.string.start_close).show();
				
				break;
			}
			
			// Set the time of day for the start/close time
			case 7:
			{
				DateTimeDialog source = (DateTimeDialog) this.target;
				// The picker opens at the dialog calendar's hour and minute in 24-hour mode; the
				// chosen time goes to CalendarTimeListener with code 0, which points back to this
				// listener.
				TimePickerDialog timeDialog = new TimePickerDialog(source.propertiesActivity, new CalendarTimeListener(this, 0), source.calendar.get(Calendar.HOUR_OF_DAY), source.calendar.get(Calendar.MINUTE), true);
				timeDialog.show();
				
				break;
			}
			
			// Set the time of day for the open time
			case 8:
			{
				EndTimeSetting source = (EndTimeSetting) this.target;
				// Same as the previous branch but for the open time, using code 1 and the
				// setting's openTime as the starting value.
				TimePickerDialog timeDialog = new TimePickerDialog(source.courseActivity, new CalendarTimeListener(this, 1), source.openTime.get(Calendar.HOUR_OF_DAY), source.openTime.get(Calendar.MINUTE), true);
				timeDialog.show();
				
				break;
			}
			
			// Open the choose map sort order dialog
			case 9:
			{
				MapListFragment source = (MapListFragment) this.target;
				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(source.getActivity());
				alertDialogBuilder.setTitle(source.getString(R.string.sort_order));
				
				String[] sortOrders = new String[2];
				sortOrders[0] = source.getString(R.string.sort_alphabetically);
				sortOrders[1] = source.getString(R.string.sort_newest_first);
				
				SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(source.getActivity());
				// The stored value "1", which is also the default, selects index 0 (alphabetical);
				// any other value, for example "2", selects index 1 (newest first).
				String sortPreference = defaultPreferences.getString("sort_maps", "1");
				
				int sortOrder = 0;
				if (sortPreference.equals("1") == false) sortOrder = 1;
				
				alertDialogBuilder.setSingleChoiceItems(sortOrders, sortOrder, new OptionsDialogClickListener(this, 1));
				
				AlertDialog alert = alertDialogBuilder.create();
				alert.show();
				
				// Focus is taken from the filter field once the dialog is shown.
				source.filterField.clearFocus();
				
				break;
			}
			
			// Open the map for editing unless it is locked
			case 10:
			{
				MapInfoActivity source = (MapInfoActivity) this.target;
				
				// A published map is locked: only a toast is shown and the edit screen is not
				// opened.
				if (source.published == true)
				{
					Toast.makeText(source.getApplicationContext(), source.getString(R.string.locked_map), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Intent editIntent = new Intent(source, MapInfoEditActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("mapid", source.mapRecord.getMapId());
					editIntent.putExtras(bundle);
					source.startActivityForResult(editIntent, 29);
				}
				
				break;
			}

			// Locate Omaps ID
			case 11:
			{
				OmapsSearchActivity source = (OmapsSearchActivity) this.target;
				
				// Parse the entered map id
				String searchString = source.searchIdField.getText().toString();
				// Zero is the "no valid id" marker: empty text, non-digits or a number beyond int
				// range leave it at 0 and nothing opens; "0" itself is also ignored. For example
				// "007" opens map id "7", because the parsed value is formatted again.
				int mapId = 0;
				
				try
				{
					mapId = Integer.parseInt(searchString);
				}
				catch (Exception ex)
				{
				}
				
				if (mapId != 0)
				{
					Intent mapIntent = new Intent(source, OmapsMapActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("id", Integer.toString(mapId));
					mapIntent.putExtras(bundle);
					source.startActivityForResult(mapIntent, 42);
				}
				
				break;
			}
			
			// Manual punch
			case 12:
			{
				RaceActivity source = (RaceActivity) this.target;
				// The punch is handled by a static method on RaceActivity that takes the activity.
				RaceActivity.punchButtonClicked(source);
				break;
			}
			
			// Close the result import activity
			case 13:
			{
				ResultImportActivity source = (ResultImportActivity) this.target;
				source.finish();
				break;
			}
			
			// Set general info box preference
			case 14:
			{
				ResultMapActivity source = (ResultMapActivity) this.target;
				
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(source);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("show_info_general", source.infoBox.isChecked());
				// commit stores the flag before loadPreferences reads the preferences again;
				// invalidate then redraws the map with the new setting.
				editor.commit();
				
				// Apply the changed preference and redraw the map
				source.loadPreferences();
				source.mapView.invalidate();
				
				break;
			}
			
			// Save the info_F preference
			case 15:
			{
				TrackSettingsActivity source = (TrackSettingsActivity) this.target;
				
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(source);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("info_F", source.infoFBox.isChecked());
				// Only stores the flag; unlike the info box branch, nothing is reloaded or redrawn
				// here.
				editor.commit();
				
				break;
			}
			
			// Delete the user account, warning first about an active subscription
			default:
			{
				UserAccountActivity source = (UserAccountActivity) this.target;
				
				// Check if user has an active subscription
				boolean allowDelete = true;
				
				// Deletion is blocked only for premium users whose subscriptionState is 1 or whose
				// platform is "apple"; everyone else goes straight to the delete screen with
				// request code 61.
				if (PremiumStatus.isPremium(source) == true)
				{
					if ((source.subscriptionState == 1) || (source.platform.equals("apple") == true)) allowDelete = false;
				}
				
				if (allowDelete == true)
				{
					Intent deleteAccountIntent = new Intent(source, UserDeleteAccountActivity.class);
					source.startActivityForResult(deleteAccountIntent, 61);
				}
				else
				{
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(source);
					alertBuilder.setIcon(R.drawable.exclamation);
					alertBuilder.setTitle(R.string.delete_user);
					alertBuilder.setMessage(R.string.delete_user_warning_active_subscription);
					alertBuilder.setNegativeButton(source.getString(R.string.cancel), null);
					// On a blocked delete the warning's OK button continues through
					// OptionsDialogClickListener with code 7, and Cancel just closes the dialog.
					alertBuilder.setPositiveButton(source.getString(R.string.ok), new OptionsDialogClickListener(this, 7));
					alertBuilder.show();
				}
				
				break;
			}
		}
	}
}
