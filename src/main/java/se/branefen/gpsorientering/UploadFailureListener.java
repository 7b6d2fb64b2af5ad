/*
 * Reports a failed upload to its CourseUploader by passing the exception message to
 * finishWithResult, which deletes temporary files and notifies the callback.
 */
package se.branefen.gpsorientering;

import com.google.android.gms.tasks.OnFailureListener;

final class UploadFailureListener implements OnFailureListener {

    final CourseUploader owner;

    @Override public final void onFailure(Exception exception) {
        owner.finishWithResult(exception.getMessage());
    }

    UploadFailureListener(CourseUploader o) {
        super();
        owner = o;
    }
}
