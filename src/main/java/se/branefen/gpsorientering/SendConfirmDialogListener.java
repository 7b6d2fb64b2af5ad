package se.branefen.gpsorientering;

import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * "Yes" to sending in BluetoothShareActivity: announces the file count and name to the peer
 * ("COUNT=2,name") and shows the send progress. The peer's "ACK COUNT" starts the first file.
 */
final class SendConfirmDialogListener implements DialogInterface.OnClickListener {
    final BluetoothShareActivity activity;

    SendConfirmDialogListener(BluetoothShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        BluetoothShareActivity.startAtFirstFile(activity);
        BluetoothShareActivity.resetChunkIndex(activity);
        activity.progressDialog = new ProgressDialog(activity);
        activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        activity.progressDialog.setMessage(activity.getString(R.string.bt_transfer_item) + " " + activity.selectedItemName);
        activity.progressDialog.setProgress(0);
        activity.progressDialog.setOnCancelListener(activity.cancelListener);
        activity.progressDialog.show();
        BluetoothShareActivity.transmit(activity, "COUNT=" + activity.fileNames.length + "," + activity.selectedItemName);
    }
}
