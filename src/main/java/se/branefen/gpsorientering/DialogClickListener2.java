/*
 * Handles a dialog button press by running the action that the mode given at construction selects.
 * The stored object is cast to the type that the mode expects, such as a course, race, map or
 * result screen, so the constructor must pair each mode with an object of that type or the click
 * fails with a ClassCastException. Mode 0 does nothing, and any mode above 8 finishes a
 * ResultTableActivity.
 */
package se.branefen.gpsorientering;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import util.TextUtil;

final class DialogClickListener2 implements DialogInterface.OnClickListener {

    public final int mode;
    final Object dialog;

    /**
     * obj must match the type cast for value in onClick; for mode 3 it is an ActionClickListener2
     * whose target is a CourseListFragment.
     */
    public DialogClickListener2(Object obj, int value) {
        mode = value;
        dialog = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (mode) {
        case 0:
           return;
        case 1:
            ((CourseActivity)dialog).showPublishDialog();
            return;
        case 2: // Location settings
              ((EditCourseActivity)dialog).startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
            return;
        case 3: // Sorting courses
            SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(((CourseListFragment)((ActionClickListener2)dialog).target).getActivity()).edit();
            // The first choice stores sort order "1" and any other choice stores "3"; commit
            // writes the value before the courses are sorted and filtered again.
            if (which == 0) {
                preferencesEditor.putString("sort_courses", "1");
            }
            else {
                preferencesEditor.putString("sort_courses", "3");
            }
            preferencesEditor.commit();
            ((CourseListFragment)((ActionClickListener2)dialog).target).sortCourses();
            ((CourseListFragment)((ActionClickListener2)dialog).target).filterCourses();
            dialogInterface.dismiss();
            return;
        case 4: // Map info
            ((MapListFragment)dialog).showMapInfoDialog();
            return;
        case 5:
           ((GpsOrienteringMain)dialog).finish();
           return;
 case 6:
    ((PremiumPurchaseActivity)dialog).finish();
    return;
        case 7: // Abort race
            ((RaceActivity)dialog).raceService = RaceService.getInstance();
            if (((RaceActivity)dialog).raceService != null) {
                 ((RaceActivity)dialog).raceService.abortRace(false);           
            }
            return;
        case 8: // Upload result, full list
             // With no selected result file the press is only logged with the course and result
             // ids, and nothing is uploaded.
             if (((ResultForOneCourseTableActivity)dialog).selectedResultFile.equals("")) {
                 TextUtil.logEvent((ResultForOneCourseTableActivity)dialog, "ResultForOneCourseTableActivity", "uploadFullListener", ((ResultForOneCourseTableActivity)dialog).courseId + "_" + ((ResultForOneCourseTableActivity)dialog).selectedResultId);
                 return;
             }
             final String localName = TextUtil.removeExtension(((ResultForOneCourseTableActivity)dialog).selectedResultFile);
             final CourseUploader upld = new CourseUploader();
             ResultForOneCourseTableActivity act = (ResultForOneCourseTableActivity)dialog;
             // Type 12 marks the upload as a result, and localName is the selected file without
             // its extension.
             upld.start(act, act, false, 12, localName, act.selectedResultId, act.courseId);
            return;
        default:
           ((ResultTableActivity)dialog).finish();
        return;
        }
    }
}
