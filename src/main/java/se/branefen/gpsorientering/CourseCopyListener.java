/*
 * Saves a copy of the open course under a new name typed into a dialog. The name is trimmed and
 * checked in order: is it empty, does it contain characters TextUtil rejects, or is it already the
 * course name of a .gpx file in the courses folder. Each failure shows a toast and saves nothing.
 * A valid name loads the current course, renames it, gives it a fresh ID, saves it for the current
 * user and sets result 219 on the activity.
 */
package se.branefen.gpsorientering;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;

import app.mapimport.GpxFileFilter;
import app.mapimport.PathUtil;
import util.TextUtil;

final class CourseCopyListener implements DialogInterface.OnClickListener {
    final CourseActivity activity;
    final EditText nameInput;

    CourseCopyListener(CourseActivity activity, EditText nameInput) {
        this.activity = activity;
        this.nameInput = nameInput;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Trimming means a name made only of spaces counts as empty.
        String courseName = nameInput.getText().toString().trim();
        boolean courseNameValid = false;
        if (courseName.equals("")) {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.msg_course_name_missing), Toast.LENGTH_LONG).show();
        } else if (TextUtil.hasInvalidChars(courseName)) {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.msg_course_name_invalid_chars) + ":\n / \\ ? % * : | \" < > &", Toast.LENGTH_SHORT).show();
        } else {
            // Check if name already in use
            FilenameFilter filter = new GpxFileFilter("gpx");
            File courseFolderDir = new File(PathUtil.joinPath(activity.getFilesDir(), "/gpsorienteering/courses"));
            String[] currentFiles = courseFolderDir.list(filter);
            // Starts true here and is cleared on the first file whose course name matches exactly.
            // The comparison is case-sensitive, so a new name "Loop" is accepted next to an
            // existing "loop".
            courseNameValid = true;
            for (int i = 0; i < currentFiles.length; i++) {
                // Check in Course name, not the file name
                String nameFromFile = TextUtil.courseNameFromFile(currentFiles[i]);
                if (nameFromFile.equals(courseName)) {
                    courseNameValid = false;
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.msg_course_name_used), Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
        if (courseNameValid) {
            // Create new instance and save under new ID
            Course copy = new Course(activity.courseId);
            copy.loadFromFile(activity);
            copy.setRteName(courseName);
            // Called after loading, so the ID read from file is replaced before saving.
            copy.useDefaultCourseId();
            copy.saveToFile(activity, activity.userName);
            // Confirm to user
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.msg_course_copied), Toast.LENGTH_LONG).show();
            activity.setResult(219);
        }
    }
}
