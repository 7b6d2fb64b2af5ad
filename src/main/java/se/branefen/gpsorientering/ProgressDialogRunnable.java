/*
 * Shows a spinner for CourseHeightDataFetchActivity, titled "connecting" in fetch phase 1 and
 * "downloading height data" in any other phase. The dialog is stored on the activity and wired to
 * the activity's cancel listener.
 */
package se.branefen.gpsorientering;

import android.app.ProgressDialog;

final class ProgressDialogRunnable implements Runnable
{
    final CourseHeightDataFetchActivity activity;

    ProgressDialogRunnable(CourseHeightDataFetchActivity act)
    {
        activity = act;
    }

    @Override
    public final void run()
    {
        // Skipped while the activity is finishing, since a dialog cannot be shown on a window that
        // is going away.
        if (!activity.isFinishing())
        {
            String progressTitle;
            if (activity.fetchPhase == 1)
                progressTitle = activity.getString(R.string.connecting);
            else
                progressTitle = activity.getString(R.string.downloading_height_data);

            activity.progressDialog = new ProgressDialog(activity);
            activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            activity.progressDialog.setMessage(progressTitle);
            activity.progressDialog.setOnCancelListener(activity.cancelListener);
            activity.progressDialog.show();
        }
    }
}
