/*
 * Saves the state of one of two track-info checkboxes on TrackSettingsActivity to the default
 * shared preferences each time it is clicked; mode 0 writes info_I from infoIBox, and every other
 * mode writes info_E from infoEBox.
 */
package se.branefen.gpsorientering;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

final class InfoToggleListener implements View.OnClickListener {

    public final int mode;
    final TrackSettingsActivity activity;

    public InfoToggleListener(TrackSettingsActivity act, int value) {
        mode = value;
        activity = act;
    }

    @Override
    public final void onClick(View view) {
        SharedPreferences.Editor preferencesEditor;
        switch (mode) {
        case 0: // InfoTyp I
            preferencesEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            preferencesEditor.putBoolean("info_I", activity.infoIBox.isChecked());
            // commit writes synchronously, so the value is stored before onClick returns.
            preferencesEditor.commit();
            break;
        default: // InfoTyp E
            preferencesEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            preferencesEditor.putBoolean("info_E", activity.infoEBox.isChecked());
            preferencesEditor.commit();
            break;
        }
    }
    
}
