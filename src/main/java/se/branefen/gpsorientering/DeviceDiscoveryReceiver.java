package se.branefen.gpsorientering;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Discovery events for BluetoothDeviceListActivity: each found device that is not paired yet is
 * added to the list of new devices; when discovery ends the progress indicator goes away.
 */
final class DeviceDiscoveryReceiver extends BroadcastReceiver {
    final BluetoothDeviceListActivity activity;

    DeviceDiscoveryReceiver(BluetoothDeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                activity.newDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
            activity.setProgressBarIndeterminateVisibility(false);
            activity.setTitle(R.string.bt_scan);
        }
    }
}
