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

    final Object act2;

    @Override public final void onClick(View v) {
        switch ((int)(this.mode)) {
            case 0:
                if (((CalibrateMapActivity)(act2)).hasUnsavedChanges()) {
                    CalibrateMapActivity.saveFixPoints(((CalibrateMapActivity)(act2)));
                } else {
                    Toast.makeText(((CalibrateMapActivity)(act2)).getApplicationContext(), R.string.no_change_no_save, Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                ((CourseActivity)(act2)).viewMode = 1;
                ((CourseActivity)(act2)).mapView.setVisibility(View.VISIBLE);
                ((CourseActivity)(act2)).mapInfo.setVisibility(View.VISIBLE);
                ((CourseActivity)(act2)).heightProfileView.setVisibility(View.GONE);
                ((CourseActivity)(act2)).heightProfileInfo.setVisibility(View.GONE);
                ((CourseActivity)(act2)).courseTableList.setVisibility(View.GONE);
                ((CourseActivity)(act2)).zoomToCourse();
                break;
            case 2:
                try {
                    Uri uri = FileProvider.getUriForFile(((CourseExportActivity)(act2)), ((CourseExportActivity)(act2)).getApplicationContext().getPackageName() + ".provider", ((CourseExportActivity)(act2)).outputFile);
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    share.setType("image/jpg");
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    ((CourseExportActivity)(act2)).startActivity(Intent.createChooser(share, "Export map"));
                    ((CourseExportActivity)(act2)).finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                if (((CourseImportActivity)(act2)).importCodesBox.isChecked()) {
                    ((CourseImportActivity)(act2)).importCodes = true;
                } else {
                    ((CourseImportActivity)(act2)).importCodes = false;
                }
                ((CourseImportActivity)(act2)).loadCourseFile();
                break;
            case 4:
                ((MapListFragment) act2).getActivity().openContextMenu(v);
                break;
            case 5: {
                LinearLayout cs = (LinearLayout) ((MapWizardActivity)(act2)).findViewById(R.id.country_selection);
                int selectedId = ((MapWizardActivity)(act2)).countryGroup.getCheckedRadioButtonId();
                if (selectedId != -1) {
                    RadioButton radioButton = ((MapWizardActivity)(act2)).findViewById(selectedId);
                    if (radioButton.getId() == R.id.sweden && ((MapWizardActivity)(act2)).unusedText.equals("SE")) {
                        cs.setVisibility(View.GONE);
                        ((MapWizardActivity)(act2)).countryButton.setVisibility(View.GONE);
                        ((LinearLayout) ((MapWizardActivity)(act2)).findViewById(R.id.general_help)).setVisibility(View.GONE);
                        ((LinearLayout) ((MapWizardActivity)(act2)).findViewById(R.id.sweden_options)).setVisibility(View.VISIBLE);
                        ((MapWizardActivity) act2).sourceButton.setVisibility(View.VISIBLE);
                    } else {
                        cs.setVisibility(View.GONE);
                        ((MapWizardActivity)(act2)).countryButton.setVisibility(View.GONE);
                        ((LinearLayout) ((MapWizardActivity)(act2)).findViewById(R.id.general_help)).setVisibility(View.GONE);
                        ((LinearLayout) ((MapWizardActivity)(act2)).findViewById(R.id.generic_recipe)).setVisibility(View.VISIBLE);
                        ((MapWizardActivity)(act2)).setTitle(R.string.create_map);
                        switch (radioButton.getId()) {
                            case R.id.spain:
                                MapWizardActivity.showMapantEs((MapWizardActivity)(act2));
                                break;
                            case R.id.finland:
                                MapWizardActivity.showMapantFi((MapWizardActivity)(act2));
                                break;
                            case R.id.france:
                                MapWizardActivity.showMapantFr((MapWizardActivity)(act2));
                                break;
                            case R.id.sweden:
                                MapWizardActivity.showGokartorSe((MapWizardActivity)(act2));
                                break;
                        }
                    }
                }
            }
            break;
            case 6:
                ((RaceActivity)(act2)).showMapButton.setVisibility(View.GONE);
                ((RaceActivity)(act2)).updateSelectButtons();
                break;
            case 7:
                SharedPreferences.Editor edit = ((RaceSupportSettingsActivity)(act2)).prefs.edit();
                edit.putBoolean("ol_support_active", ((RaceSupportSettingsActivity)(act2)).checkActivated.isChecked());
                edit.putBoolean("autorotate_map", ((RaceSupportSettingsActivity)(act2)).checkAutorotate.isChecked());
                edit.putBoolean("ol_support_show_pos", ((RaceSupportSettingsActivity)(act2)).checkShowPos.isChecked());
                edit.putBoolean("ol_support_show_dist", ((RaceSupportSettingsActivity)(act2)).checkShowDist.isChecked());
                edit.putBoolean("voice_distance", ((RaceSupportSettingsActivity)(act2)).checkVoiceDist.isChecked());
                edit.putBoolean("voice_drift", ((RaceSupportSettingsActivity)(act2)).checkVoiceDrift.isChecked());
                edit.putString("voice_drift_interval", ((RaceSupportSettingsActivity)(act2)).interval);
                edit.commit();
                ((RaceSupportSettingsActivity)(act2)).setResult(Activity.RESULT_OK);
                ((RaceSupportSettingsActivity)(act2)).finish();
                break;
            case 8:
                ResultForOneCourseTableActivity.openResult((ResultForOneCourseTableActivity)(act2), ((ResultForOneCourseTableActivity)(act2)).selectedIndex);
                break;
            case 9:
                Intent intent = new Intent(((ResultTableActivity)(act2)), ResultProfileActivity.class);
                Bundle extras = new Bundle();
                extras.putString("resultfile", ((ResultTableActivity)(act2)).resultFile);
                extras.putLong("totaltime", ((ResultTableActivity)(act2)).totalTimeMillis);
                extras.putString("resulttitle", ((ResultTableActivity)(act2)).resultTitle);
                intent.putExtras(extras);
                ((ResultTableActivity)(act2)).startActivityForResult(intent, 11);
                break;
            case 10:
                Intent auth = new Intent(((StravaConnectionActivity)(act2)), StravaAuthorizationActivity.class);
                ((StravaConnectionActivity)(act2)).startActivityForResult(auth, 44);
                break;
            default:
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(((TrackSettingsActivity)(act2))).edit();
                editor.putBoolean("info_B", ((TrackSettingsActivity)(act2)).infoBBox.isChecked());
                editor.commit();
                break;
        }
    }

    public ActivityClickListener2(Object a, int mode) {
        super();
        this.mode = mode;
        act2 = a;
    }

    public final int mode;
}
