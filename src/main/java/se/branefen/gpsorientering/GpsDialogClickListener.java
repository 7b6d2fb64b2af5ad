package se.branefen.gpsorientering;

import android.content.DialogInterface;

/**
 * "Cancel" in the GPS dialogs of WebSearchActivity: the search waits no longer for a position.
 */
final class GpsDialogClickListener implements DialogInterface.OnClickListener {
    final WebSearchActivity activity;

    GpsDialogClickListener(WebSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.gpsDialog = null;
    }
}
