/*
 * Handles a cancelled dialog by closing its activity and showing a short cancelled toast. Action 0
 * means a FileDownloadActivity whose download is stopped first; any other value means an
 * OmapsListActivity.
 */
package se.branefen.gpsorientering;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int action;
    final Activity activity;

    @Override
    public final void onCancel(DialogInterface dialog) {
       switch (action) {
          case 0:
             FileDownloadActivity.cancelDownload((FileDownloadActivity)activity);
             // The toast is built on the application context, so it can still show after the
             // activity finishes; the list branch relies on this by finishing before the toast.
             Toast downloadToast = Toast.makeText(((FileDownloadActivity)this.activity).getApplicationContext(), ((FileDownloadActivity)activity).getString(R.string.cancelled), Toast.LENGTH_SHORT);
             downloadToast.show();
             ((FileDownloadActivity)this.activity).finish();
             break;
          default:
             ((OmapsListActivity)this.activity).finish();
             Toast listToast = Toast.makeText(((OmapsListActivity)this.activity).getApplicationContext(), ((OmapsListActivity)this.activity).getString(R.string.cancelled), Toast.LENGTH_SHORT);
             listToast.show();
       }
    }

    public DialogCancelListener(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
}
