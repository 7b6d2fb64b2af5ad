/*
 * Rebuilds the uploader's file list through CourseUploader.buildFileList whenever the attached
 * task fails, without reading the exception.
 */
package se.branefen.gpsorientering;

import com.google.android.gms.tasks.OnFailureListener;

final class FailureListener implements OnFailureListener {
   final CourseUploader owner;

   @Override
   public final void onFailure(Exception e) {
      CourseUploader.buildFileList(this.owner);
   }

   FailureListener(CourseUploader owner) {
      this.owner = owner;
   }
}
