/*
 * Carries out the click action for one of several screens, picked by the mode number fixed at
 * construction. Cases 0 to 10 each cast target to the activity or fragment type that mode expects,
 * and any larger mode falls to the default branch, which treats target as a TrackSettingsActivity.
 * A mode paired with a target of another type therefore fails with a ClassCastException only when
 * the view is clicked. The actions include saving calibration fix points, switching a course
 * screen to map view, sharing an exported map image, starting a course import, stepping past the
 * map wizard's country choice, storing settings, and opening follow-up screens.
 */
package se.branefen.gpsorientering;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.core.content.FileProvider;

final class ActivityClickListener2 implements View.OnClickListener {

    /**
     * Screen the listener acts on; its runtime type must match what the case for mode casts it to.
     */
    final Object target;

    @Override public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                // Saves only when the calibration screen reports changes; otherwise a short toast
                // says nothing was saved and no file is written.
                if (((CalibrateMapActivity)(target)).hasUnsavedChanges()) {
                    CalibrateMapActivity.saveFixPoints(((CalibrateMapActivity)(target)));
                } else {
                    Toast.makeText(((CalibrateMapActivity)(target)).getApplicationContext(), R.string.no_change_no_save, Toast.LENGTH_SHORT).show();
                }
                break;
            // Shows the map and its info panel, hides the height profile, its info and the course
            // table, then zooms the map to the course; viewMode 1 records that the map view is
            // showing.
            case 1:
                ((CourseActivity)(target)).viewMode = 1;
                ((CourseActivity)(target)).mapView.setVisibility(View.VISIBLE);
                ((CourseActivity)(target)).mapInfo.setVisibility(View.VISIBLE);
                ((CourseActivity)(target)).heightProfileView.setVisibility(View.GONE);
                ((CourseActivity)(target)).heightProfileInfo.setVisibility(View.GONE);
                ((CourseActivity)(target)).courseTableList.setVisibility(View.GONE);
                ((CourseActivity)(target)).zoomToCourse();
                break;
            case 2:
                try {
                    // The authority is the package name plus ".provider", so it must match a
                    // FileProvider declared with that authority, and outputFile must lie under a
                    // path that provider exposes; otherwise getUriForFile throws, the catch only
                    // prints the trace, and the export screen stays open.
                    Uri uri = FileProvider.getUriForFile(((CourseExportActivity)(target)), ((CourseExportActivity)(target)).getApplicationContext().getPackageName() + ".provider", ((CourseExportActivity)(target)).outputFile);
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    share.setType("image/jpg");
                    // Without the read grant, the app chosen in the share sheet could not open the
                    // content URI; after the chooser starts, the export screen finishes.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    ((CourseExportActivity)(target)).startActivity(Intent.createChooser(share, "Export map"));
                    ((CourseExportActivity)(target)).finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                // Copies the checkbox state into importCodes before loadCourseFile runs, so the
                // load sees the user's current choice.
                if (((CourseImportActivity)(target)).importCodesBox.isChecked()) {
                    ((CourseImportActivity)(target)).importCodes = true;
                } else {
                    ((CourseImportActivity)(target)).importCodes = false;
                }
                ((CourseImportActivity)(target)).loadCourseFile();
                break;
            // Opens the hosting activity's context menu for the clicked view, which only shows a
            // menu if that view was registered for one.
            case 4:
                ((MapListFragment) target).getActivity().openContextMenu(v);
                break;
            case 5: {
                LinearLayout cs = (LinearLayout) ((MapWizardActivity)(target)).findViewById(R.id.country_selection);
                // getCheckedRadioButtonId returns -1 when no country is selected, and in that case
                // the click does nothing.
                int selectedId = ((MapWizardActivity)(target)).countryGroup.getCheckedRadioButtonId();
                if (selectedId != -1) {
                    RadioButton radioButton = ((MapWizardActivity)(target)).findViewById(selectedId);
                    // The Sweden options panel and the source button appear only when Sweden is
                    // picked and unusedText equals "SE"; every other pick, Sweden included when
                    // unusedText differs, hides the picker and shows the generic recipe under the
                    // create_map title.
                    if (radioButton.getId() == R.id.sweden && ((MapWizardActivity)(target)).unusedText.equals("SE")) {
                        cs.setVisibility(View.GONE);
                        ((MapWizardActivity)(target)).countryButton.setVisibility(View.GONE);
                        ((LinearLayout) ((MapWizardActivity)(target)).findViewById(R.id.general_help)).setVisibility(View.GONE);
                        ((LinearLayout) ((MapWizardActivity)(target)).findViewById(R.id.sweden_options)).setVisibility(View.VISIBLE);
                        ((MapWizardActivity) target).sourceButton.setVisibility(View.VISIBLE);
                    } else {
                        cs.setVisibility(View.GONE);
                        ((MapWizardActivity)(target)).countryButton.setVisibility(View.GONE);
                        ((LinearLayout) ((MapWizardActivity)(target)).findViewById(R.id.general_help)).setVisibility(View.GONE);
                        ((LinearLayout) ((MapWizardActivity)(target)).findViewById(R.id.generic_recipe)).setVisibility(View.VISIBLE);
                        ((MapWizardActivity)(target)).setTitle(R.string.create_map);
                        // Calls the helper for the chosen country; a radio id not listed here gets
                        // only the generic recipe and title.
                        switch (radioButton.getId()) {
                            case R.id.spain:
                                MapWizardActivity.showMapantEs((MapWizardActivity)(target));
                                break;
                            case R.id.finland:
                                MapWizardActivity.showMapantFi((MapWizardActivity)(target));
                                break;
                            case R.id.france:
                                MapWizardActivity.showMapantFr((MapWizardActivity)(target));
                                break;
                            // Reached only when Sweden is picked but unusedText is not "SE".
                            case R.id.sweden:
                                MapWizardActivity.showGokartorSe((MapWizardActivity)(target));
                                break;
                        }
                    }
                }
            }
            break;
            // Hides the show-map button first, then updateSelectButtons refreshes the selection
            // buttons.
            case 6:
                ((RaceActivity)(target)).showMapButton.setVisibility(View.GONE);
                ((RaceActivity)(target)).updateSelectButtons();
                break;
            case 7:
                // Stores every checkbox of the settings screen plus the interval string in one
                // commit, which writes synchronously, then reports RESULT_OK to the caller and
                // closes.
                SharedPreferences.Editor edit = ((RaceSupportSettingsActivity)(target)).prefs.edit();
                edit.putBoolean("ol_support_active", ((RaceSupportSettingsActivity)(target)).checkActivated.isChecked());
                edit.putBoolean("autorotate_map", ((RaceSupportSettingsActivity)(target)).checkAutorotate.isChecked());
                edit.putBoolean("ol_support_show_pos", ((RaceSupportSettingsActivity)(target)).checkShowPos.isChecked());
                edit.putBoolean("ol_support_show_dist", ((RaceSupportSettingsActivity)(target)).checkShowDist.isChecked());
                edit.putBoolean("voice_distance", ((RaceSupportSettingsActivity)(target)).checkVoiceDist.isChecked());
                edit.putBoolean("voice_drift", ((RaceSupportSettingsActivity)(target)).checkVoiceDrift.isChecked());
                edit.putString("voice_drift_interval", ((RaceSupportSettingsActivity)(target)).interval);
                edit.commit();
                ((RaceSupportSettingsActivity)(target)).setResult(Activity.RESULT_OK);
                ((RaceSupportSettingsActivity)(target)).finish();
                break;
            case 8:
                // Opens the result for the row held in selectedIndex.
                ResultForOneCourseTableActivity.openResult((ResultForOneCourseTableActivity)(target), ((ResultForOneCourseTableActivity)(target)).selectedIndex);
                break;
            case 9:
                // Passes the result file, total time in milliseconds and title under the keys
                // "resultfile", "totaltime" and "resulttitle", which the profile screen must read
                // with the same names; request code 11 returns to the result table's
                // onActivityResult.
                Intent intent = new Intent(((ResultTableActivity)(target)), ResultProfileActivity.class);
                Bundle extras = new Bundle();
                extras.putString("resultfile", ((ResultTableActivity)(target)).resultFile);
                extras.putLong("totaltime", ((ResultTableActivity)(target)).totalTimeMillis);
                extras.putString("resulttitle", ((ResultTableActivity)(target)).resultTitle);
                intent.putExtras(extras);
                ((ResultTableActivity)(target)).startActivityForResult(intent, 11);
                break;
            case 10:
                // Request code 44 marks this authorization's result when it returns to the
                // connection screen's onActivityResult.
                Intent auth = new Intent(((StravaConnectionActivity)(target)), StravaAuthorizationActivity.class);
                ((StravaConnectionActivity)(target)).startActivityForResult(auth, 44);
                break;
            default:
                // Every mode above 10 lands here, and only the "info_B" flag is stored.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(((TrackSettingsActivity)(target))).edit();
                editor.putBoolean("info_B", ((TrackSettingsActivity)(target)).infoBBox.isChecked());
                editor.commit();
                break;
        }
    }

    /**
     * Stores both arguments unchecked, so a wrong target type surfaces only at click time.
     */
    public ActivityClickListener2(Object a, int mode) {
        super();
        this.mode = mode;
        target = a;
    }

    /**
     * Selects the branch taken in onClick, fixed for the listener's lifetime.
     */
    public final int mode;
}
