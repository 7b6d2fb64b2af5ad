/*
 * In mode 0 it takes the ring size from ringSizes and reruns MapExportTask only when the size
 * changed. In other modes it loads the map picked on the course import screen, or clears it for
 * the "no map" entry.
 */
package se.branefen.gpsorientering;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;

final class ImportSpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int mode;
    final AppCompatActivity activity;

    public ImportSpinnerSelectionListener(AppCompatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        switch (mode) {
            case 0:
                if (((CourseExportActivity) activity).ringSize != ((CourseExportActivity) activity).ringSizes[position]) {
                    ((CourseExportActivity) activity).ringSize = ((CourseExportActivity) activity).ringSizes[position];
                    new MapExportTask((CourseExportActivity) activity).execute("");
                }
                break;
            default:
                // The selection is read as the spinner's current label rather than through
                // position.
                String decodedMap = ((CourseImportActivity)activity).mapSpinner.getSelectedItem().toString();
                if (decodedMap.equals(((CourseImportActivity)activity).getString(R.string.no_map))) {
                    ((CourseImportActivity)activity).mapDatabase = null;
                } else {
                    // The map file id is the eight characters before the label's last one; e.g.
                    // "Forest (12345678)" gives "12345678". A label shorter than nine characters
                    // throws StringIndexOutOfBoundsException.
                    int index = decodedMap.length();
                    String fileStr = decodedMap.substring(index -9, index - 1);
                    ((CourseImportActivity)activity).mapDatabase = new MapCalibration(((CourseImportActivity)activity).getApplicationContext());
                    ((CourseImportActivity)activity).mapDatabase.loadMap(fileStr);
                    ((CourseImportActivity)activity).placeholder = ((CourseImportActivity)activity).mapDatabase.getMapName();
                }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
        // With nothing selected in mode 0, the ring size falls back to "8".
        switch (mode) {
            case 0:
                ((CourseExportActivity)activity).ringSize = "8";
        }
    }
}
