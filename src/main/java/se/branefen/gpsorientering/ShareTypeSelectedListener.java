package se.branefen.gpsorientering;

import android.view.View;
import android.widget.AdapterView;

/**
 * Type spinner of BluetoothShareActivity (0 map, 1 course, 2 result): lists the files of the
 * chosen type.
 */
final class ShareTypeSelectedListener implements AdapterView.OnItemSelectedListener {
    final BluetoothShareActivity activity;

    ShareTypeSelectedListener(BluetoothShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.shareType = position;
        BluetoothShareActivity.reloadFileList(activity, position);
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
