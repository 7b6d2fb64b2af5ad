/*
 * Acts as a click listener that many screens share, with the kind given at construction choosing
 * which activity or fragment the target is cast to and what the click does. Actions include
 * copying a GPS position into the calibration fields, opening result, map and premium screens with
 * bundled extras, showing sort order and track selection dialogs, saving a checkbox preference,
 * starting an upload task and resetting account state. Any kind above 9 falls to the default
 * branch, which finishes a UserDeleteAccountActivity. The target's real class must match the kind,
 * or the cast fails.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import premium.PremiumStatus;

final class ActionClickListener2 implements View.OnClickListener {

    /**
     * Declared as Object because the target may be an activity or a fragment (CourseListFragment
     * in case 3).
     */
    final Object target;
    /**
     * Selects the switch branch in onClick; values 0 to 9 have their own cases and anything else
     * takes the default.
     */
    public final int kind;

    public ActionClickListener2(Object target, int kind) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {

        switch (kind) {
            // Use the current GPS position as the second fix point,
            // if GPS is available and accurate enough
            case 0:
                // The checks run in order: no fix first, then accuracy, and only then are the
                // fields filled.
                if (!((CalibrateMapActivity) target).gpsFixed) { //Not available
                    Toast.makeText(((CalibrateMapActivity) target).getApplicationContext(),
                            ((CalibrateMapActivity) target).getString(R.string.GPSoff),
                            Toast.LENGTH_SHORT).show();
                } else if(((CalibrateMapActivity) target).gpsAccuracy <= 0 ||
                        ((CalibrateMapActivity) target).gpsAccuracy > 10) {
                    // Accuracy is accepted only in the range (0, 10]: 0 or 12.5 is rejected, 8 is
                    // accepted; a non-positive value is treated as unknown.
                    Toast.makeText(((CalibrateMapActivity) target).getApplicationContext(),
                            ((CalibrateMapActivity) target).getString(R.string.GPS_bad_accuracy),
                            Toast.LENGTH_SHORT).show();
                } else { //GPS is available and good enough
                    ((CalibrateMapActivity) target).fixLat2Field.setText(Double.toString(((CalibrateMapActivity) target).
                            gpsLat));
                    ((CalibrateMapActivity) target).fixLon2Field.setText(Double.toString(((CalibrateMapActivity) target).
                            gpsLon));
                    // Double.toString writes the full-precision coordinate into each text field.
                    Toast.makeText(((CalibrateMapActivity) target).getApplicationContext(),
                            ((CalibrateMapActivity) target).getString(R.string.msg_fixpoint2_set),
                            Toast.LENGTH_SHORT).show();
                }
                break;

            // Passes the course's name, id, race type, control count and total distance as extras,
            // and uses request code 23 so CourseActivity can recognise the result when it returns.
            case 1:
                //Open result window
                Intent i = new Intent(((CourseActivity) target), ResultForOneCourseTableActivity.class);
                // Setup the data
                Bundle b = new Bundle();
                b.putString("coursename", ((CourseActivity) target).course.getRteName());
                b.putString("courseid", ((CourseActivity) target).course.getCourseId());
                b.putInt("racetype", ((CourseActivity) target).course.getRaceType());
                b.putInt("nbCheckpoints", ((CourseActivity) target).course.getControlCount());
                b.putInt("courselength", ((CourseActivity) target).course.getTotalDistance());
                i.putExtras(b);
                // Run/show!
                ((CourseActivity) target).startActivityForResult(i, 23);
                break;

            // The checkbox state is copied to skipTPoints before loadCourseFile, so the load sees
            // the current choice.
            case 2:
                // Store the checkbox state, then import the course file
                if (((CourseImportActivity) target).skipTBox.isChecked()) {
                    ((CourseImportActivity) target).skipTPoints = true;
                } else {
                    ((CourseImportActivity) target).skipTPoints = false;
                }
                ((CourseImportActivity) target).loadCourseFile();
                break;

            case 3:
                // Course sort order settings dialog. This allows two options -- "Sort
                // alphabetically" and "Newest first". Start with a dialog where the
                // options are presented...
                AlertDialog.Builder order = new AlertDialog.Builder(((CourseListFragment) target).getActivity());
                order.setTitle(((CourseListFragment) target).getString(R.string.sort_order));
                // Get preferences with shared preferences.
                final SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(((CourseListFragment) target).getActivity());
                // A missing preference defaults to "1", so alphabetical is the default; any other
                // stored value preselects "Newest first" (index 1).
                boolean isSortedAlphabetically =
                        sharedPreferences.getString("sort_courses", "1").equals("1");
                final String[] sort_items = {
                        ((CourseListFragment) target).getString(R.string.sort_alphabetically),
                        ((CourseListFragment) target).getString(R.string.sort_newest_first)
                };
                // Selection handling is passed to DialogClickListener2 with kind 3, which receives
                // this listener to reach the fragment.
                order.setSingleChoiceItems(sort_items,
                        isSortedAlphabetically ? 0 : 1,
                        new DialogClickListener2(this, 3));
                // Focus is cleared from the filter input once the dialog is shown.
                order.create().show();
                ((CourseListFragment) target).filterInput.clearFocus();
                break;

            // Hide the map and show the race list
            case 4:
                ((RaceActivity) target).mapView.setVisibility(android.view.View.GONE);
                ((RaceActivity) target).performRaceList.setVisibility(android.view.View.VISIBLE);
                break;

            // Select tracks to show in result map window
            case 5: {
                // buildLegNames is called before the dialog reads legNames and legChecked.
                ResultMapActivity.buildLegNames((ResultMapActivity) target);
                AlertDialog.Builder legDialog = new AlertDialog.Builder((ResultMapActivity) target);
                legDialog.setTitle(((ResultMapActivity) target).getString(R.string.select_tracks));
                // legChecked is handed to the dialog as the initial checked state; item toggles go
                // to MultiChoiceClickHandler kind 1, and OK goes to PauseRaceClickListener kind 4.
                legDialog.setMultiChoiceItems(
                        ((ResultMapActivity) target).legNames,
                        ((ResultMapActivity) target).legChecked,
                        new MultiChoiceClickHandler(this,1))
                        .setPositiveButton(((ResultMapActivity) target).getString(R.string.ok),
                                new PauseRaceClickListener(this,4));
                legDialog.create().show();
            }
            break;

			// Show the result map (premium feature)
			case 6:
                // Without premium, start the premium presentation instead
				if (!PremiumStatus.isPremium((ResultTableActivity) target)) {
					// Reuses i and b declared in case 1: they are in scope across the switch but
					// unassigned here, so both are assigned afresh.
					i = new Intent(((ResultTableActivity) target), PremiumPresentationActivity.class);
					b = new Bundle();
					// Select the start image of the presentation
					b.putInt("start_image", 1);
					// Request code 64 marks a return from the premium presentation.
					i.putExtras(b);
					((ResultTableActivity) target).startActivityForResult(i, 64);
				} else {
					//Open result window
					i = new Intent(((ResultTableActivity) target), ResultMapActivity.class);
					// Setup the data
					b = new Bundle();
					// The result file and title are passed as extras, and request code 9 marks a
					// return from the result map.
					b.putString("resultfile", ((ResultTableActivity) target).resultFile);
					b.putString("resulttitle", ((ResultTableActivity) target).resultTitle);
					i.putExtras(b);
					// Run/show!
					((ResultTableActivity) target).startActivityForResult(i, 9);
				}
				break;

            // Start the Strava upload
            case 7:
                // The task is started with a single empty string as its argument.
                new StravaUploadTask((StravaUploadActivity) target).execute(new String[]{""});
                break;

            // Save the state of the info_A checkbox
            case 8:
                // Case 8 commits synchronously, so the info_A value is stored before the click
                // returns.
                final SharedPreferences.Editor editor;
                editor = PreferenceManager
                        .getDefaultSharedPreferences((TrackSettingsActivity) target)
                        .edit();
                editor.putBoolean("info_A", ((TrackSettingsActivity) target).infoABox.isChecked());
                editor.commit();
                break;

            // Reset the account state and refresh the views
            case 9:
                ((UserAccountActivity)target).accountState = 0;
                ((UserAccountActivity)target).updateViews();
                // accountState is reset to 0 before updateViews, so the refreshed views reflect
                // the reset state.
                break;

            // Close the account deletion activity
            default:
                ((UserDeleteAccountActivity)target).finish();

        }

    }
}
