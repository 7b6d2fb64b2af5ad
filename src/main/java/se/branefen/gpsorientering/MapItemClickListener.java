/*
 * Opens calibration for a tapped map row, but only after the fragment reports its maps loaded;
 * earlier taps do nothing. The tapped position is stored in selectedIndex before openCalibration
 * is called.
 */
package se.branefen.gpsorientering;

import android.view.View;
import android.widget.AdapterView;

final class MapItemClickListener implements AdapterView.OnItemClickListener{
    final MapListFragment activity;

    @Override
    public final void onItemClick(AdapterView adapterview, View view, int position, long l) {
        if(activity.mapsLoaded) {
            activity.selectedIndex = position;
            activity.openCalibration();
        }
    }

    MapItemClickListener(MapListFragment mapfragment) {
        activity = mapfragment;
    }
}
