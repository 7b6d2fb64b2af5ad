/*
 * Reacts to spinner selections on two screens chosen by mode. In mode 0 it sets the export
 * screen's meridian marker mode and reruns MapExportTask only when the selection changed. In other
 * modes it stores the chosen interval from the race support settings' value table.
 */
package se.branefen.gpsorientering;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;

final class ExportSpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int mode;
    final AppCompatActivity activity;

    public ExportSpinnerSelectionListener(AppCompatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        switch (mode) {
            case 0:
                if (((CourseExportActivity) activity).meridiansMode != position) {
                    // User has changed to another marker mode, recreate map
                    ((CourseExportActivity) activity).meridiansMode = position;
                    new MapExportTask((CourseExportActivity) activity).execute("");
                }
                break;
            default:
                ((RaceSupportSettingsActivity) activity).interval = ((RaceSupportSettingsActivity) activity).intervalValues[position];
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
        // Only mode 0 reacts to an empty selection, falling back to marker mode 0.
        switch (mode) {
            case 0:
                ((CourseExportActivity) activity).meridiansMode = 0;
        }
    }
}
