package se.branefen.gpsorientering;

import android.content.DialogInterface;

/**
 * Cancelling the progress dialog of BluetoothShareActivity, sending or receiving, tells the peer
 * and drops the transfer.
 */
final class ShareCancelListener implements DialogInterface.OnCancelListener {
    final BluetoothShareActivity activity;

    ShareCancelListener(BluetoothShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        BluetoothShareActivity.transmit(activity, "CANCEL");
        activity.progressDialog = null;
        activity.resetTransferState();
        activity.selectedItemName = "";
    }
}
