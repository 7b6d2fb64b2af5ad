/*
 * Keeps CourseExportActivity's selectedScale in step with its region spinner, reading exportScales
 * by position and starting a MapExportTask when the choice changes.
 */
package se.branefen.gpsorientering;

import android.view.View;
import android.widget.AdapterView;

final class CourseSelectionListener implements AdapterView.OnItemSelectedListener {
    final CourseExportActivity activity;

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Compares references, so picking the region that is already selected starts no second
        // export.
        if (activity.selectedScale != activity.exportScales.get(position)) {
            activity.selectedScale = (ExportRegion) activity.exportScales.get(position);
            (new MapExportTask(activity)).execute(new String[]{""});
        }
    }

    CourseSelectionListener(CourseExportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
        activity.selectedScale = (ExportRegion) activity.exportScales.get(0);
    }
}
