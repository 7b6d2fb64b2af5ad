/*
 * Closes the web search screen when its progress spinner is cancelled and shows a short cancelled
 * message.
 */
package se.branefen.gpsorientering;

import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Cancelling the spinner of WebSearchActivity closes the screen.
 */
final class SearchDialogCancelListener implements DialogInterface.OnCancelListener {
    final WebSearchActivity activity;

    SearchDialogCancelListener(WebSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.finish();
        // The application context is used because the activity has just been finished.
        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.cancelled), Toast.LENGTH_SHORT).show();
    }
}
