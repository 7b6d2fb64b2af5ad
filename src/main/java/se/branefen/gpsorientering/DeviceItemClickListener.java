package se.branefen.gpsorientering;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * A device row of BluetoothDeviceListActivity ("name\naddress") returns the device address to
 * the caller under EXTRA_DEVICE_ADDRESS. Rows without an address (the "no paired devices" text)
 * do nothing.
 */
final class DeviceItemClickListener implements AdapterView.OnItemClickListener {
    final BluetoothDeviceListActivity activity;

    DeviceItemClickListener(BluetoothDeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String info = ((TextView) view).getText().toString();
        int lineBreak = info.lastIndexOf('\n');
        if (lineBreak < 0) {
            return;
        }
        activity.bluetoothAdapter.cancelDiscovery();
        Intent intent = new Intent();
        intent.putExtra(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS, info.substring(lineBreak + 1));
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
