package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Search button of WebSearchActivity. MapArchive (source 0) lists the maps of the chosen country
 * from the chosen year in WebTableActivity. OMaps (source 1) needs a GPS position: with GPS off it
 * asks to turn it on, before the first fix it asks to wait, and with a fix it lists the maps
 * around the position in OmapsListActivity (request 41).
 */
final class SearchClickListener implements View.OnClickListener {
    final WebSearchActivity activity;

    SearchClickListener(WebSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Bundle extras = new Bundle();
        extras.putString("fromYear", activity.fromYearSpinner.getSelectedItem().toString());
        if (activity.sourceSpinner.getSelectedItemPosition() != 1) {
            if (activity.countrySpinner.getSelectedItem() != null) {
                extras.putString("country", activity.countrySpinner.getSelectedItem().toString());
                activity.startActivity(new Intent(activity, WebTableActivity.class).putExtras(extras));
            }
        } else if (activity.gpsState == 0) {
            activity.gpsDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.msg_enable_gps)
                    .setMessage(activity.getString(R.string.omaps_requires_gps))
                    .setPositiveButton(activity.getString(R.string.msg_enable_gps), activity.dialogClickListener)
                    .setNegativeButton(activity.getString(R.string.cancel), activity.gpsDialogClickListener)
                    .setCancelable(false)
                    .show();
        } else if (activity.gpsState == 1) {
            activity.gpsDialog = new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.wait_gps).replace("\n", " ") + "...")
                    .setMessage(activity.getString(R.string.omaps_requires_gps))
                    .setPositiveButton(activity.getString(R.string.cancel), activity.gpsDialogClickListener)
                    .setCancelable(false)
                    .show();
        } else {
            extras.putString("maxDistance", activity.distanceSpinner.getSelectedItem().toString());
            extras.putString("latitude", Double.toString(activity.latitude));
            extras.putString("longitude", Double.toString(activity.longitude));
            activity.startActivityForResult(new Intent(activity, OmapsListActivity.class).putExtras(extras), 41);
        }
    }
}
