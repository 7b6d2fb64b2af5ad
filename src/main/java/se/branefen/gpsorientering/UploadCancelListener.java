package se.branefen.gpsorientering;

import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Cancelling the upload dialog of FileUploadActivity closes the screen; the outcome of the
 * upload is then ignored.
 */
final class UploadCancelListener implements DialogInterface.OnCancelListener {
    final FileUploadActivity activity;

    UploadCancelListener(FileUploadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.cancelled = true;
        activity.deleteTempFiles();
        activity.finish();
        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.cancelled), Toast.LENGTH_SHORT).show();
    }
}
