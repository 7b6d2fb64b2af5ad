/*
 * Shows a short "cancelled" toast when a dialog in CourseActivity is cancelled, for example with
 * the back button, and does nothing else.
 */
package se.branefen.gpsorientering;

import android.content.DialogInterface;
import android.widget.Toast;

final class CourseCancelListener implements DialogInterface.OnCancelListener {
    final CourseActivity activity;

    CourseCancelListener(CourseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.cancelled), Toast.LENGTH_SHORT).show();
    }
}
