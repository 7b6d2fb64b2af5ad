package se.branefen.gpsorientering;

import android.app.ProgressDialog;

/**
 * Run shortly after WebTableActivity starts loading: shows a spinner while the list is still
 * loading. Cancelling the spinner goes to the activity's cancelListener.
 */
final class MapListDelayedRunnable implements Runnable {
    final WebTableActivity activity;

    MapListDelayedRunnable(WebTableActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.loading) {
            activity.progressDialog = new ProgressDialog(activity);
            activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            activity.progressDialog.setMessage(activity.getString(R.string.searching_maps));
            activity.progressDialog.setOnCancelListener(activity.cancelListener);
            activity.progressDialog.show();
        }
    }
}
