package se.branefen.gpsorientering;

import android.view.View;

/**
 * Scan button of BluetoothDeviceListActivity: starts device discovery and hides itself.
 */
final class ScanButtonClickListener implements View.OnClickListener {
    final BluetoothDeviceListActivity activity;

    ScanButtonClickListener(BluetoothDeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        BluetoothDeviceListActivity.doDiscovery(activity);
        v.setVisibility(View.GONE);
    }
}
