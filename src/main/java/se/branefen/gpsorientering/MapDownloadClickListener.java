/*
 * Checks for a network, then shows a spinner and starts a fresh MapDownloadTask, storing both on
 * the activity so that MapInfoCancelListener can cancel the task and the task can dismiss the
 * dialog when it ends.
 */
package se.branefen.gpsorientering;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.Toast;

import app.mapimport.NetworkUtils;

/**
 * Download button of WebMapInfoActivity: starts MapDownloadTask behind a cancelable progress
 * dialog. Without a network only a toast appears.
 */
final class MapDownloadClickListener implements View.OnClickListener {
    final WebMapInfoActivity activity;

    MapDownloadClickListener(WebMapInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Without a network, no dialog or task is created.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog is set before execute so that the task's onPostExecute finds it to dismiss.
        activity.progressDialog = new ProgressDialog(activity);
        activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        activity.progressDialog.setMessage(activity.getString(R.string.downloading_map));
        activity.progressDialog.setOnCancelListener(activity.cancelListener);
        activity.progressDialog.show();
        activity.downloadTask = new MapDownloadTask(activity);
        activity.downloadTask.execute();
    }
}
