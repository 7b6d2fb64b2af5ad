package se.branefen.gpsorientering;

import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Cancelling the download dialog of WebMapInfoActivity stops the download; the task then removes
 * what it had written.
 */
final class MapInfoCancelListener implements DialogInterface.OnCancelListener {
    final WebMapInfoActivity activity;

    MapInfoCancelListener(WebMapInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.downloadTask != null) {
            activity.downloadTask.cancel(true);
        }
        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.cancelled), Toast.LENGTH_SHORT).show();
    }
}
