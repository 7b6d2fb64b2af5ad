/*
 * Handles dialog button presses for a further set of screens, chosen by the action code fixed at
 * construction, with host cast to match. Actions include saving calibration and leaving
 * calibration mode, storing a map sort order, and opening the document picker for map files.
 * Others close a map screen with result 219, stop live tracking or upload a punch-only result
 * file. The rest open the text-to-speech data install screen or start account deletion.
 */
package se.branefen.gpsorientering;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import app.mapimport.PathUtil;
import util.TextUtil;

import java.io.File;

final class OptionsDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    final Object host;

    public OptionsDialogClickListener(Object host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                // Unlike the matching case in ActivityDialogClickListener, the activity stays
                // open: fix points are saved and only calibration mode ends.
                CalibrateMapActivity.saveFixPoints((CalibrateMapActivity) host);
                ((CalibrateMapActivity) host).exitCalibrationMode();
                break;
            case 1: {
                SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences
                        (((MapListFragment) ((ActivityClickListener) host).target).getActivity());
                SharedPreferences.Editor prefEditor = myPrefs.edit();
                // Choice 0 stores sort_maps "1" and any other choice stores "3". The list is
                // sorted before it is filtered, then the dialog is dismissed.
                if (which == 0) {
                    prefEditor.putString("sort_maps", "1");
                } else {
                    prefEditor.putString("sort_maps", "3");
                }
                prefEditor.commit();
                ((MapListFragment) ((ActivityClickListener) host).target).sortMapList();
                ((MapListFragment) ((ActivityClickListener) host).target).filterMapList();
                dialog.dismiss();
                break;
            }
            case 2: {
                MapListFragment mapListFragment = (MapListFragment)host;
                String[] mimeTypes = {"image/jpeg", "image/png", "image/gif", "application/zip"
                        , "application/vnd.google-earth.kmz"};
                Intent intentAddMap = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intentAddMap.addCategory(Intent.CATEGORY_OPENABLE);
                intentAddMap.setType("*/*");
                intentAddMap.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                // Request code 57 marks the map-add result for the fragment; the picker accepts
                // images, zip and kmz files.
                mapListFragment.startActivityForResult(intentAddMap,
                        57);
                break;
            }
            case 3:
                ((OmapsMapActivity) host).setResult(219);
                ((OmapsMapActivity) host).finish();
                break;
            case 4:
                RaceActivity raceActivity = (RaceActivity) host;
                RaceActivity.setLiveTracking(raceActivity, false);
                break;
            case 5:
                ResultTableActivity resultTableActivity = (ResultTableActivity) host;
                Course raceCourse = new Course(resultTableActivity.courseId);
                // The course is loaded by id first. If loading fails, nothing is written and a
                // short upload-failed toast is shown.
                if (raceCourse.loadFromFile(resultTableActivity)) {
                    File dataDir = resultTableActivity.getFilesDir();
                    String resultFolder = "/gpsorienteering/result";
                    // The punch-only file goes into the result folder under the app's files
                    // directory. It is named after the result file without its extension plus
                    // "punchonly.gpx", e.g. "run7.gpx" becomes "run7punchonly.gpx".
                    File folder = new File(PathUtil.joinPath(dataDir,resultFolder));
                    String resulFileBaseTrim = TextUtil.removeExtension(resultTableActivity.resultFile);
                    String resulFileBase = resulFileBaseTrim + "punchonly";
                    // pendingFileName keeps the full name on the activity, while the upload is
                    // given the base without ".gpx".
                    resultTableActivity.pendingFileName = resulFileBase + ".gpx";
                    File punchResultFile = new File(folder, resultTableActivity.pendingFileName);
                    resultTableActivity.resultFileReader.writePunchFile(punchResultFile, raceCourse);
                    CourseUploader uploader = new CourseUploader();
                    uploader.start(resultTableActivity, resultTableActivity, false, 12, resulFileBase, resultTableActivity.resultIdCode, resultTableActivity.courseId);
                } else {
                    Toast toast = Toast.makeText(resultTableActivity.getApplicationContext(), resultTableActivity.getString(R.string.upload_failed)
                            , Toast.LENGTH_SHORT);
                    toast.show();
                }
                break;
            case 6: {
                Intent checkIntent = new Intent();
                checkIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                ((SettingsActivity) host).startActivity(checkIntent);
                break;
            }
            default: {
                // The default action expects an ActivityClickListener host whose target is the
                // account screen; deletion starts with request code 61.
                UserAccountActivity accountActivity = (UserAccountActivity) ((ActivityClickListener) host).target;
                Intent intent = new Intent(accountActivity, UserDeleteAccountActivity.class);
                accountActivity.startActivityForResult(intent, 61);
            }
        }
    }
}
