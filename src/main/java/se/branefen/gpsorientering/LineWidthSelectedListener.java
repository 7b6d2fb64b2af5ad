/*
 * Keeps the track line width chosen in a spinner on TrackSettingsActivity by copying the selected
 * position into the activity and into its preferences.
 */
package se.branefen.gpsorientering;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

final class LineWidthSelectedListener implements AdapterView.OnItemSelectedListener {

    final TrackSettingsActivity activity;

    LineWidthSelectedListener(TrackSettingsActivity act) {
        activity = act;
    }

    public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {     
       // The spinner position itself is stored, so position 0 becomes width 0 and the order of the
       // items defines the values.
       activity.trackLineWidth = pos;
       SharedPreferences.Editor preferencesEditor = activity.preferences.edit();
       preferencesEditor.putInt("track_line_width", activity.trackLineWidth);
       preferencesEditor.commit();
    }

    /**
     * Nothing is written here, so the last selection stays in effect.
     */
    public void onNothingSelected(AdapterView<?> parent) {        
    }    
}
