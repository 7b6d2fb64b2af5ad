/*
 * Serves as the Bluetooth device picker that BluetoothShareActivity opens with request code 1; on
 * RESULT_OK that activity reads the chosen address from the result under EXTRA_DEVICE_ADDRESS.
 * onCreate fills a list of bonded devices as "name\naddress" rows and wires one click listener to
 * both the paired and the newly found lists. It also registers one receiver for the device-found
 * and discovery-finished broadcasts. doDiscovery switches the screen to the scanning view and
 * restarts discovery, and onDestroy stops discovery and unregisters the receiver.
 */
package se.branefen.gpsorientering;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.Set;

public class BluetoothDeviceListActivity extends Activity {
    
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    private ArrayAdapter pairedDevicesAdapter;
    ArrayAdapter newDevicesAdapter;
    BluetoothAdapter bluetoothAdapter;

    private AdapterView.OnItemClickListener deviceClickListener = new DeviceItemClickListener(this);

    /**
     * The same receiver instance is registered twice in onCreate, once per broadcast action, and a
     * single unregisterReceiver in onDestroy removes both registrations.
     */
    private final BroadcastReceiver discoveryReceiver = new DeviceDiscoveryReceiver(this);

    // Start device discovery, showing only the list of new devices
    static void doDiscovery(BluetoothDeviceListActivity activity) {
        // Needs the window feature requested in onCreate; without it the indeterminate progress
        // indicator has nothing to show in.
        activity.setProgressBarIndeterminateVisibility(true);
        activity.setTitle(R.string.scanning);
        activity.findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.title_paired_devices).setVisibility(View.GONE);
        activity.findViewById(R.id.paired_devices).setVisibility(View.GONE);

        // Cancelling a running discovery first makes a second scan press start a fresh discovery
        // rather than leave the old one running.
        if (activity.bluetoothAdapter.isDiscovering()) {
            activity.bluetoothAdapter.cancelDiscovery();
        }

        activity.bluetoothAdapter.startDiscovery();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call has to stay above
        // the layout call.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Set up the window layout
        setContentView(R.layout.bt_device_list);
        // Default result if the user leaves without choosing; BluetoothShareActivity only connects
        // when it gets RESULT_OK.
        setResult(Activity.RESULT_CANCELED);

        Button scanButton = (Button) findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new ScanButtonClickListener(this));

        pairedDevicesAdapter = new ArrayAdapter(this, R.layout.bt_device_name);
        newDevicesAdapter = new ArrayAdapter(this, R.layout.bt_device_name);

        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesAdapter);
        pairedListView.setOnItemClickListener(deviceClickListener);

        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(newDevicesAdapter);
        newDevicesListView.setOnItemClickListener(deviceClickListener);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.registerReceiver(discoveryReceiver, filter);

        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(discoveryReceiver, filter);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);

            for (BluetoothDevice device : pairedDevices) {
                // Each row is the device name and MAC address separated by a newline, e.g.
                // "Phone\n00:11:22:33:44:55".
                pairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        } else {
            String noDevices = getResources().getText(R.string.none_paired).toString();
            // With no bonded devices the list holds one placeholder row in the same clickable list
            // instead of staying empty.
            pairedDevicesAdapter.add(noDevices);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (bluetoothAdapter != null) {
            // Discovery is a system-wide radio activity, so it is cancelled here rather than left
            // running after the picker closes.
            bluetoothAdapter.cancelDiscovery();
        }

        this.unregisterReceiver(discoveryReceiver);
    }

}
