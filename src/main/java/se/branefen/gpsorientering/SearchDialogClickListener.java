package se.branefen.gpsorientering;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * "Enable GPS" in the GPS dialog of WebSearchActivity: opens the system location settings.
 */
final class SearchDialogClickListener implements DialogInterface.OnClickListener {
    final WebSearchActivity activity;

    SearchDialogClickListener(WebSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.gpsDialog = null;
        activity.startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 0);
    }
}
