/*
 * Routes button clicks from many screens through one listener, choosing what to do by an integer
 * mode fixed at construction. Each mode casts the stored activity to one specific screen class and
 * reads or writes that screen's fields directly, so the mode and the activity passed in must
 * match. Modes 3 and 8 check user input in a fixed order and report the first failing rule in an
 * alert dialog before anything is saved. The other modes open dialogs, start activities, toggle a
 * flag or close the screen.
 */
package se.branefen.gpsorientering;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.util.Iterator;

import app.mapimport.GpxFileFilter;
import app.mapimport.PathUtil;
import util.TextUtil;

final class ButtonClickListener implements View.OnClickListener {
   /**
    * Shared by every branch; each branch casts it to its own screen class.
    */
   final Activity activity;
   /**
    * Values 0 to 10 select a branch in onClick; any other value falls through to the default login
    * branch.
    */
   public final int mode;

   /**
    * Casts to CourseImportActivity, so only mode 3 can use it; the OK button just dismisses the
    * dialog.
    */
   private void showError(String message) {
      (new AlertDialog.Builder((CourseImportActivity)this.activity)).setTitle(R.string.import_error).setMessage(message).setPositiveButton(R.string.ok, null).show();
   }

   /**
    * Unlike showError, OK runs the screen's cancelDialogListener, so closing an error goes through
    * the same listener as closing the success dialog.
    */
   private void showResultImportError(String message) {
      (new AlertDialog.Builder((ResultImportActivity)this.activity)).setTitle(R.string.import_error).setMessage(message).setPositiveButton(R.string.ok, ((ResultImportActivity)this.activity).cancelDialogListener).show();
   }

   @Override
   public final void onClick(View view) {
      switch(this.mode) {
      case 0:
         CalibrateMapActivity.openMapInfo((CalibrateMapActivity)this.activity);
         return;
      case 1:
         ((CalibrationWorldFileImportActivity)this.activity).setResult(Activity.RESULT_CANCELED);
         CalibrationWorldFileImportActivity.deleteWorldFile((CalibrationWorldFileImportActivity)this.activity);
         ((CalibrationWorldFileImportActivity)this.activity).finish();
         return;
      case 2:
         // The export runs again only when the checkbox differs from the stored flag, and the flag
         // is updated first, so a second click with no change starts nothing.
         if (((CourseExportActivity)this.activity).includeControlCode != ((CourseExportActivity)this.activity).controlCodeCheckBox.isChecked()) {
            ((CourseExportActivity)this.activity).includeControlCode = ((CourseExportActivity)this.activity).controlCodeCheckBox.isChecked();
            (new MapExportTask((CourseExportActivity)this.activity)).execute(new String[]{""});
         }

         return;
      case 3:
         Course course;
         // Checks stop at the first failure, in this order: a course is selected, the trimmed name
         // is not empty, it has no invalid characters, no saved course uses it, and then the map
         // rule or the control-count rule.
         if (((CourseImportActivity)this.activity).selectedCourse == null) {
            this.showError(((CourseImportActivity)this.activity).getString(R.string.msg_no_course));
         } else {
            String courseName = ((CourseImportActivity)this.activity).courseNameField.getText().toString().trim();
            if (courseName.equals("")) {
               this.showError(((CourseImportActivity)this.activity).getString(R.string.msg_course_name_missing));
            } else if (TextUtil.hasInvalidChars(courseName)) {
               // The message appends the list of characters shown to the user after a colon and
               // line break.
               this.showError(((CourseImportActivity)this.activity).getString(R.string.msg_course_name_invalid_chars) + ":\n / \\ ? % * : | \" < > &");
            } else {
               GpxFileFilter filter = new GpxFileFilter("gpx");
               File filesDir = ((CourseImportActivity)this.activity).getFilesDir();
               // Saved courses are found by listing the files a GpxFileFilter for "gpx" accepts in
               // the courses folder under the app's files directory.
               String[] courseFiles = (new File(PathUtil.joinPath(filesDir, "/gpsorienteering/courses"))).list(filter);

               for(int i = 0; i < courseFiles.length; ++i) {
                  // A name counts as used when the name derived from any saved file equals the
                  // trimmed entered name exactly; the first match ends the click.
                  if (TextUtil.courseNameFromFile(courseFiles[i]).equals(courseName)) {
                     this.showError(((CourseImportActivity)this.activity).getString(R.string.msg_course_name_used));
                     return;
                  }
               }

               // With a map database, every control must lie on the map and the course is tied to
               // the placeholder and the map's id; a single control off the map rejects the whole
               // import.
               if (((CourseImportActivity)this.activity).mapDatabase != null) {
                  Iterator controls = ((CourseImportActivity)this.activity).selectedCourse.getControls().iterator();

                  while(controls.hasNext()) {
                     ControlMarker control = (ControlMarker)controls.next();
                     if (!((CourseImportActivity)this.activity).mapDatabase.isOnMap(control.posX, control.posY)) {
                        this.showError(((CourseImportActivity)this.activity).getString(R.string.msg_control_outside_map));
                        return;
                     }
                  }

                  course = ((CourseImportActivity)this.activity).selectedCourse;
                  course.setMap(((CourseImportActivity)this.activity).placeholder, ((CourseImportActivity)this.activity).mapDatabase.getMapId());
               } else if (((CourseImportActivity)this.activity).selectedCourse.getControlCount() < 2) {
                  this.showError(((CourseImportActivity)this.activity).getString(R.string.msg_course_at_least_2_cp));
                  return;
               } else {
                  ((CourseImportActivity)this.activity).selectedCourse.setMap("", "");
               }

               ((CourseImportActivity)this.activity).selectedCourse.setRteName(courseName);
               ((CourseImportActivity)this.activity).selectedCourse.setAllowShowPosition(true);
               // The course is saved under the user's name. OK on the confirmation closes the
               // screen, and the caller gets the new course id as "code".
               course = ((CourseImportActivity)this.activity).selectedCourse;
               CourseImportActivity importActivity = (CourseImportActivity)this.activity;
               course.saveToFile(importActivity, importActivity.userName);
               importActivity.setResult(219, new Intent().putExtra("code", course.getCourseId()));
               (new AlertDialog.Builder((CourseImportActivity)this.activity)).setMessage(R.string.import_ok).setPositiveButton(R.string.ok, new ActivityDialogClickListener(importActivity, 2)).show();
            }
         }

         return;
      case 4:
         // Opens a date-time dialog seeded with startOpenTime; the screen is passed both as the
         // context and as the dialog's second argument.
         CoursePropertiesActivity properties = (CoursePropertiesActivity)this.activity;
         (new DateTimeDialog(properties, properties, properties.startOpenTime, true)).setTitle(R.string.start_open).show();
         return;
      case 5:
         ((FileDeleteOnServerActivity)this.activity).finish();
         return;
      case 6:
         // Opens mapUrl with the VIEW action; if no installed app can handle it, the exception is
         // swallowed and the click does nothing.
         Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(((MapWizardActivity)this.activity).mapUrl));

         try {
            ((MapWizardActivity)this.activity).startActivity(viewIntent);
         } catch (ActivityNotFoundException ignored) {
         }

         return;
      case 7:
         ((OmapsSearchActivity)this.activity).pendingSearch = true;
         // Both dialogs are kept in locationDialog and made non-cancelable, so the back button
         // can't dismiss them; they close only through their buttons or code.
         if (((OmapsSearchActivity)this.activity).locationStatus == 0) {
            ((OmapsSearchActivity)this.activity).locationDialog = (new AlertDialog.Builder((OmapsSearchActivity)this.activity)).setTitle(R.string.msg_enable_gps).setMessage(((OmapsSearchActivity)this.activity).getString(R.string.omaps_requires_gps)).setPositiveButton(((OmapsSearchActivity)this.activity).getString(R.string.msg_enable_gps), ((OmapsSearchActivity)this.activity).actionListener).setNegativeButton(((OmapsSearchActivity)this.activity).getString(R.string.cancel), ((OmapsSearchActivity)this.activity).confirmListener).setCancelable(false).show();
         } else if (((OmapsSearchActivity)this.activity).locationStatus == 1) {
            ((OmapsSearchActivity)this.activity).locationDialog = (new AlertDialog.Builder((OmapsSearchActivity)this.activity)).setTitle(((OmapsSearchActivity)this.activity).getString(R.string.wait_gps).replace("\n", " ") + "...").setMessage(((OmapsSearchActivity)this.activity).getString(R.string.omaps_requires_gps)).setPositiveButton(((OmapsSearchActivity)this.activity).getString(R.string.cancel), ((OmapsSearchActivity)this.activity).confirmListener).setCancelable(false).show();
         } else {
            ((OmapsSearchActivity)this.activity).startListActivity();
         }

         return;
      case 8:
         // Checks in order: elapsed exists and the track parsed, then elapsed.seconds is not 0 and
         // elapsed.hours is not 1, then elapsed.millis is not 0, 3, 2 or 5; each failing case has
         // its own message.
         if (((ResultImportActivity)this.activity).elapsed != null && ((ResultImportActivity)this.activity).trackParsed) {
            if (((ResultImportActivity)this.activity).elapsed.seconds != 0 && ((ResultImportActivity)this.activity).elapsed.hours != 1) {
               if (((ResultImportActivity)this.activity).elapsed.millis == 0) {
                  this.showResultImportError(((ResultImportActivity)this.activity).getString(R.string.no_start_punch));
               } else if (((ResultImportActivity)this.activity).elapsed.millis == 3) {
                  this.showResultImportError(((ResultImportActivity)this.activity).getString(R.string.punches_missing));
               } else if (((ResultImportActivity)this.activity).elapsed.millis == 2) {
                  this.showResultImportError(((ResultImportActivity)this.activity).getString(R.string.did_not_finish));
               } else if (((ResultImportActivity)this.activity).elapsed.millis == 5) {
                  this.showResultImportError(((ResultImportActivity)this.activity).getString(R.string.outside_opening_hours));
               } else {
                  // Runner name rules: not empty, no invalid characters and no "@", and at most 32
                  // characters, so a 33-character name shows illegal_name_long. Unlike the course
                  // name, this value is not trimmed.
                  String runnerName = ((ResultImportActivity)this.activity).userNameEdit.getText().toString();
                  if (runnerName.equals("")) {
                     this.showResultImportError(((ResultImportActivity)this.activity).getString(R.string.illegal_name_empty));
                  } else if (TextUtil.hasInvalidChars(runnerName) || runnerName.contains("@")) {
                     this.showResultImportError(((ResultImportActivity)this.activity).getString(R.string.illegal_name_char));
                  } else if (runnerName.length() > 32) {
                     this.showResultImportError(((ResultImportActivity)this.activity).getString(R.string.illegal_name_long));
                  } else {
                     // The success dialog and result 219 come only after saveResult returns; its
                     // OK button goes through cancelDialogListener like the error dialogs.
                     ResultImportActivity.saveResult((ResultImportActivity)this.activity);
                     (new AlertDialog.Builder((ResultImportActivity)this.activity)).setMessage(R.string.import_ok).setPositiveButton(R.string.ok, ((ResultImportActivity)this.activity).cancelDialogListener).show();
                     ((ResultImportActivity)this.activity).setResult(219);
                  }
               }
            } else {
               this.showResultImportError(((ResultImportActivity)this.activity).getString(R.string.no_matching_punch));
            }
         } else {
            this.showResultImportError(((ResultImportActivity)this.activity).getString(R.string.parse_failed));
         }

         return;
      case 9:
         // legByLeg simply mirrors the checkbox state after each click.
         if (((ResultMapActivity)this.activity).legByLegBox.isChecked()) {
            ((ResultMapActivity)this.activity).legByLeg = true;
            return;
         } else {
            ((ResultMapActivity)this.activity).legByLeg = false;
            return;
         }
      case 10:
         ((UserChangeEmailActivity)this.activity).finish();
         return;
      default:
         // Every mode outside 0 to 10 lands here and casts to WelcomeActivity, starting
         // UserAccountActivity with action "login_only" under request code 53.
         Intent loginIntent = new Intent((WelcomeActivity)this.activity, UserAccountActivity.class);
         Bundle extras = new Bundle();
         extras.putString("action", "login_only");
         loginIntent.putExtras(extras);
         ((WelcomeActivity)this.activity).startActivityForResult(loginIntent, 53);
      }
   }

   /**
    * The activity must be of the class the chosen mode casts to, otherwise onClick throws
    * ClassCastException at the first cast.
    */
   public ButtonClickListener(Activity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }
}
