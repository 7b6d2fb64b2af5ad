/*
 * Runs the confirming action of several dialogs, where action decides both what kind of object
 * target is and what is done to it. The actions are deleting a calibrated map's files, deleting
 * the selected course control, opening the account screen, opening location settings, or closing
 * the upload screen.
 */
package se.branefen.gpsorientering;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

import app.mapimport.PathUtil;
import util.TextUtil;

/**
 * action selects the type target must have: 0 CalibrateMapActivity, 1 EditCourseActivity, 2
 * CourseListFragment, 3 MainActivity, 4 OmapsSearchActivity, any other StravaUploadActivity.
 */
final class DialogActionListener implements DialogInterface.OnClickListener {
   public final int action;
   final Object target;

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch (action) {
         case 0:
            File filesDir = ((CalibrateMapActivity)target).getFilesDir();
            // Both the file named mapId and a sibling built from mapId without its extension plus
            // .xml are removed from the mapids folder; the xml file is removed only when it
            // exists.
            File dir = new File(PathUtil.joinPath(filesDir, "/gpsorienteering/mapids"));
            new File(dir, ((CalibrateMapActivity)target).mapId).delete();
            File xmlFile = new File(dir, TextUtil.removeExtension(((CalibrateMapActivity)target).mapId) + ".xml");
            if (xmlFile.exists()) {
               xmlFile.delete();
            }

            ((CalibrateMapActivity)this.target).setResult(219);
            ((CalibrateMapActivity)this.target).finish();
            break;
         case 1:
            ((EditCourseActivity)target).course.getControls().remove(((EditCourseActivity)target).selectedPoint);
            // Keeps the required number of controls no larger than what is left, e.g. 5 required
            // with 4 inner controls remaining is lowered to 4.
            if (((EditCourseActivity)target).course.getRequiredNbCp() > ((EditCourseActivity)target).course.getInnerControlCount()) {
                Course course = ((EditCourseActivity)target).course;
                course.setRequiredNbCp(course.getInnerControlCount());
            }
            ((EditCourseActivity)target).renumberControls();
            ((EditCourseActivity)target).setModified(true);
            EditCourseActivity activity = (EditCourseActivity)target;
            activity.pendingSave = true;
            activity.mapView.invalidate();
            break;
         case 2:
            Intent accountIntent = new Intent(((CourseListFragment)target).getContext(), UserAccountActivity.class);
            Bundle accountExtras = new Bundle();
            accountExtras.putString("action", "default");
            accountIntent.putExtras(accountExtras);
            ((CourseListFragment)target).startActivityForResult(accountIntent, 53);
            break;
         case 3:
            Intent createIntent = new Intent((MainActivity)target, UserAccountActivity.class);
            Bundle createExtras = new Bundle();
            createExtras.putString("action", "create_account");
            createIntent.putExtras(createExtras);
            ((MainActivity)this.target).startActivityForResult(createIntent, 53);
            break;
         case 4:
            ((OmapsSearchActivity)this.target).startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 0);
            break;
         default:
            ((StravaUploadActivity)target).finish();
      }
   }

    public DialogActionListener(Object target, int action) {
        this.action = action;
        this.target = target;
    }
}
