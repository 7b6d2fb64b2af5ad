/*
 * Routes a dialog button press to one of nine host-specific actions, chosen by the action code
 * fixed at construction. The host is cast to whatever type that code expects, so a listener built
 * with a mismatched pair throws ClassCastException on click. Most codes simply finish the host
 * activity. The others do one of these: save calibration fix points first, request fine location,
 * open the account screen for a result, upload a result, or log out.
 */
package se.branefen.gpsorientering;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import permission.PermissionHelper;
import util.TextUtil;

final class ActivityDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    final Object host;

    public ActivityDialogClickListener(Object host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                // Fix points are saved before finish, so they are stored by the time the
                // calibration activity closes.
                CalibrateMapActivity.saveFixPoints((CalibrateMapActivity) host);
                ((CalibrateMapActivity) host).finish();
                break;
            case 1:
                CourseActivity courseActivity = (CourseActivity) host;
                // Request code 1 identifies this permission request when its result comes back to
                // the course activity.
                PermissionHelper.requestPermissions(courseActivity,
                        new String[] { "android.permission.ACCESS_FINE_LOCATION" },
                        1);
                break;
            case 2:
                ((CourseImportActivity) host).finish();
                break;
            case 3:
                ((EditCourseActivity) host).finish();
                break;
            case 4: {
                Intent intent = new Intent(((MapListFragment)host).getContext(), UserAccountActivity.class);
                Bundle extras = new Bundle();
                extras.putString("action", "default");
                intent.putExtras(extras);
                ((MapListFragment)host).startActivityForResult(intent, 53);
                break;
            }
            case 5:
                ((OmapsListActivity) host).finish();
                break;
            case 6:
                ((ResultImportActivity) host).finish();
                break;
            case 7: {
                ResultTableActivity resultTableActivity = (ResultTableActivity) host;
                // The upload is named after the result file with its extension removed. The same
                // call with 12 is made by the punch-only upload in OptionsDialogClickListener.
                String resulFileBaseTrim = TextUtil.removeExtension(resultTableActivity.resultFile);
                CourseUploader uploader = new CourseUploader();
                uploader.start(resultTableActivity, resultTableActivity, false, 12, resulFileBaseTrim,
                        resultTableActivity.resultIdCode, resultTableActivity.courseId);
                break;
            }
            // Any code outside 0 to 7 lands here, so the host must then be the connection activity
            // that logout expects.
            default:
                StravaConnectionActivity.logout((StravaConnectionActivity) host);
        }
    }
}
