/*
 * Handles a course-screen dialog button in one of two ways, chosen by mode. Mode 0 deletes the
 * open course; any other mode marks an upload as pending and starts the course upload. For a
 * delete, the sharing store first decides whether the course is published or shared, and a network
 * connection is required. The code then clears Firebase records, removes the sharing entries and
 * the local course file, and can start a server-side delete. It then closes the screen with result
 * 219.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import app.mapimport.NetworkUtils;

import premium.PremiumStatus;
import util.TextUtil;

import java.io.File;

final class CourseDeleteClickListener implements DialogInterface.OnClickListener{
    public final int mode;
    final CourseActivity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch(mode) {
            case 0:
                // The flags start as a private, unshared course. isShared is checked first, and
                // only the isCourseShared branch clears isPrivate, so a course matched by isShared
                // still takes the private server-delete path below.
                boolean isAnythingShared = false;
                boolean isPublic = false;
                boolean isPrivate = true;
                SharingStore store = new SharingStore(activity);
                if(store.isShared(activity.course.getCourseId())) {
                    isPublic = true;
                    isAnythingShared = false;
                    isPrivate = true;
                } else if(store.isCourseShared(activity.course.getCourseId())) {
                    isAnythingShared = true;
                    isPublic = false;
                    isPrivate = false;
                }
                // When offline, nothing is deleted: the user gets a toast and the activity closes.
                if(!NetworkUtils.isOnline()) {
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.failed_to_connect_to_server), Toast.LENGTH_SHORT).show();
                    activity.finish();
                } else {
                    if(isPublic || isAnythingShared) {
                        // A login state of 0 stops the delete and offers a login dialog wired to
                        // the activity's loginListener. The user can retry after signing in.
                        if(PremiumStatus.getLoginState() == 0) {
                            new AlertDialog.Builder(activity).setTitle(R.string.user_not_logged_in).setMessage(R.string.user_need_to_be_logged_in).setPositiveButton(R.string.login, activity.loginListener).setNegativeButton(R.string.cancel, null).show();
                            return;
                        }
                        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                        // In Firebase Realtime Database, setValue(null) removes the node, here
                        // this course's entry under downloaded_courses.
                        FirebaseDatabase.getInstance().getReference().child("users").child(user.getUid()).child("resources").child("downloaded_courses").child(activity.courseId).setValue(null);
                    }
                    // Item type 8 is removed once with true and once with false, so the course id
                    // goes under both values of that flag before save persists the store.
                    store.removeFile(8, true, activity.courseId);
                    store.removeFile(8, false, activity.courseId);

                    store.save(activity);
                    // The local file sits under the app's files directory, at a name built by
                    // TextUtil.courseFileName from the route name and course id.
                    String s2 = "/gpsorienteering/courses/" + TextUtil.courseFileName(activity.course.getRteName(), activity.courseId);
                    File file = activity.getFilesDir();
                    File delfile = new File(file, s2);
                    delfile.delete();
                    if(isPrivate) {
                        // The private_courses entry is cleared only for a non-empty course id and
                        // a signed-in user, but the server delete below starts either way.
                        if(!activity.courseId.equals("")) {
                            FirebaseUser muser = FirebaseAuth.getInstance().getCurrentUser();
                            if(muser != null) {
                                FirebaseDatabase.getInstance().getReference().child("users").child(muser.getUid()).child("resources").child("private_courses").child(activity.courseId).setValue(null);
                            }
                        }
                        // The extras ask FileDeleteOnServerActivity to delete a private item of
                        // type 8 with this id, with no subfolder and no prompt, under request code
                        // 50.
                        Intent i = new Intent(activity, FileDeleteOnServerActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("private", true);
                        bundle.putInt("itemtype", 8);
                        bundle.putString("idcode", activity.courseId);
                        bundle.putString("subfolder", "");
                        bundle.putBoolean("prompt_user", false);
                        i.putExtras(bundle);
                        activity.startActivityForResult(i, 50);
                    }
                    // Result 219 is set before finish so the calling screen receives it.
                    activity.setResult(219);
                    activity.finish();
                }
                return;
            default:
                // Any mode other than 0 sets uploadingMapPending before handing the activity to
                // CourseActivity.uploadCourse.
                activity.uploadingMapPending = true;
                CourseActivity.uploadCourse(activity);
                return;
        }
    }

    public CourseDeleteClickListener(CourseActivity activity1, int i) {
        mode = i;
        activity = activity1;
    }
}
