/*
 * Closes WebTableActivity when its loading spinner is cancelled, then shows a toast; nothing here
 * stops MapListLoadTask.
 */
package se.branefen.gpsorientering;

import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Cancelling the loading spinner of WebTableActivity closes the screen.
 */
final class MapListCancelListener implements DialogInterface.OnCancelListener {
    final WebTableActivity activity;

    MapListCancelListener(WebTableActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.finish();
        // The toast uses the application context, which outlives the activity that was just
        // finished.
        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.cancelled), Toast.LENGTH_SHORT).show();
    }
}
