/*
 * Clears the chosen item's name in the Bluetooth share screen when the user declines to send it.
 */
package se.branefen.gpsorientering;

import android.content.DialogInterface;

/**
 * "No" to sending in BluetoothShareActivity: forgets the selected item.
 */
final class SendCancelDialogListener implements DialogInterface.OnClickListener {
    final BluetoothShareActivity activity;

    SendCancelDialogListener(BluetoothShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The same empty value is set when a transfer is cancelled.
        activity.selectedItemName = "";
    }
}
