/*
 * Handles a button click in a dialog shown by CalibrateMapActivity by starting a second activity
 * whose result returns to that activity. The mode, fixed at construction, picks the source. Mode 0
 * opens UserAccountActivity with action "default" under request code 53. Any other mode opens the
 * system document picker under request code 58.
 */
package se.branefen.gpsorientering;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

final class CalibrateMapPickFileListener implements DialogInterface.OnClickListener {
    final CalibrateMapActivity activity;
    public final int mode;

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        switch (mode) {
            case 0:
                // Call user account activity to load map
                Intent intent = new Intent(activity, UserAccountActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("action", "default");
                intent.putExtras(bundle);
                activity.startActivityForResult(intent, 53);
                break;
            default:
                // Call file explorer
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                // Only documents of these three MIME types are offered; the array is passed as
                // EXTRA_MIME_TYPES below.
                String[] mimeTypes = {"application/octet-stream", "application/vnd.google-earth.kml+xml", "text/plain"};
                i.setType("*/*"); // must be set for mimetypearray to work
                i.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                activity.startActivityForResult(i, 58);
        }
    }

    public CalibrateMapPickFileListener(CalibrateMapActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
}
