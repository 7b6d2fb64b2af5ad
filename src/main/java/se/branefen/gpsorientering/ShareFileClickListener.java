package se.branefen.gpsorientering;

import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.util.ArrayList;

/**
 * A row of BluetoothShareActivity selects an item to send: every file of the type's folder whose
 * name without its 4-character suffix is the row's name (a map's image and its .xml, a course or
 * result .gpx) goes into fileNames, then the send question is shown. The "no files" row has no
 * files and does nothing.
 */
final class ShareFileClickListener implements AdapterView.OnItemClickListener {
    final BluetoothShareActivity activity;

    ShareFileClickListener(BluetoothShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = activity.displayNames[position];
        String folder = new String[] {"maps", "courses", "result"}[activity.shareType];
        String[] files = new File(Environment.getExternalStorageDirectory(), "/gpsorienteering/" + folder).list();
        ArrayList<String> matching = new ArrayList<>();
        if (files != null) {
            for (String file : files) {
                if (file.length() > 4 && file.substring(0, file.length() - 4).equals(name)) {
                    matching.add(file);
                }
            }
        }
        if (!matching.isEmpty()) {
            activity.selectedItemName = name;
            activity.fileNames = matching.toArray(new String[0]);
            BluetoothShareActivity.showSendConfirmDialog(activity);
        }
    }
}
