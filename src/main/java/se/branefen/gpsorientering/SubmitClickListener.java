package se.branefen.gpsorientering;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.Toast;

import app.mapimport.MapActionListener;

/**
 * Upload button of FileUploadActivity: uploads the item (type 4 map, 8 course, 12 result, with
 * its name, code and, for a result, the course subfolder) through CourseUploader behind a
 * cancelable progress dialog. When the upload ends the activity shows the outcome and closes,
 * with result 219 on success; after a cancel the outcome is ignored.
 */
final class SubmitClickListener implements View.OnClickListener, MapActionListener {
    final FileUploadActivity activity;

    SubmitClickListener(FileUploadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.cancelled = false;
        activity.progressDialog = new ProgressDialog(activity);
        activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        activity.progressDialog.setMessage(activity.uploadingMessage);
        activity.progressDialog.setOnCancelListener(activity.cancelListener);
        activity.progressDialog.show();
        activity.uploadTask = new CourseUploader();
        activity.uploadTask.start(activity, this, false, activity.itemType, activity.itemName, activity.idCode,
                activity.subfolder == null ? "" : activity.subfolder);
    }

    @Override
    public final void onUploadFinished(boolean success, String message) {
        if (activity.cancelled) {
            return;
        }
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }
        Toast.makeText(activity.getApplicationContext(),
                success ? activity.getString(R.string.upload_complete) : activity.getString(R.string.upload_failed) + ": " + message,
                Toast.LENGTH_LONG).show();
        if (success) {
            activity.setResult(219);
        }
        activity.deleteTempFiles();
        activity.finish();
    }
}
