package se.branefen.gpsorientering;

import android.content.DialogInterface;

/**
 * "No" to receiving in BluetoothShareActivity: tells the peer and drops the transfer.
 */
final class ReceiveCancelDialogListener implements DialogInterface.OnClickListener {
    final BluetoothShareActivity activity;

    ReceiveCancelDialogListener(BluetoothShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        BluetoothShareActivity.transmit(activity, "CANCEL");
        activity.resetTransferState();
    }
}
