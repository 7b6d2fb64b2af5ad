package se.branefen.gpsorientering;

import android.app.ProgressDialog;

/**
 * Run shortly after WebSearchActivity starts its lookups: while they still run (searchPending),
 * a spinner is shown. Cancelling it goes to the activity's dialogCancelListener.
 */
final class GpsTimeoutRunnable implements Runnable {
    final WebSearchActivity activity;

    GpsTimeoutRunnable(WebSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.searchPending && !activity.isFinishing()) {
            activity.progressDialog = new ProgressDialog(activity);
            activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            activity.progressDialog.setMessage(activity.getString(R.string.searching));
            activity.progressDialog.setOnCancelListener(activity.dialogCancelListener);
            activity.progressDialog.show();
        }
    }
}
