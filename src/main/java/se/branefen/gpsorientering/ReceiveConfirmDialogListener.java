package se.branefen.gpsorientering;

import android.content.DialogInterface;

/**
 * "Yes" to receiving in BluetoothShareActivity: acknowledges the peer's COUNT message, which
 * makes the peer send its first file.
 */
final class ReceiveConfirmDialogListener implements DialogInterface.OnClickListener {
    final BluetoothShareActivity activity;

    ReceiveConfirmDialogListener(BluetoothShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        BluetoothShareActivity.transmit(activity, "ACK COUNT");
    }
}
