package se.branefen.gpsorientering;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Brings the messages of BluetoothConnectionThread to BluetoothShareActivity on the main thread:
 * the link state goes to the status line, received data to handleReceivedMessage.
 */
final class ShareMessageHandler extends Handler {
    final BluetoothShareActivity activity;

    ShareMessageHandler(BluetoothShareActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case BluetoothConnectionThread.MESSAGE_STATE_CHANGE:
                if (msg.arg1 == 3) {
                    activity.statusText.setText((String) msg.obj);
                } else if (msg.arg1 == 2) {
                    activity.statusText.setText(R.string.connecting);
                } else {
                    activity.statusText.setText(R.string.not_connected);
                }
                break;
            case BluetoothConnectionThread.MESSAGE_READ:
                BluetoothShareActivity.handleReceivedMessage(activity, msg);
                break;
        }
    }
}
