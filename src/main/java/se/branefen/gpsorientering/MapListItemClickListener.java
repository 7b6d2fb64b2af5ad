/*
 * Turns a tapped row into an intent for WebMapInfoActivity that carries seven string extras copied
 * from that row's HashMap.
 */
package se.branefen.gpsorientering;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

/**
 * A row of WebTableActivity opens WebMapInfoActivity with the map's name, owner, country, year,
 * scale and position.
 */
final class MapListItemClickListener implements AdapterView.OnItemClickListener {
    final WebTableActivity activity;

    MapListItemClickListener(WebTableActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position indexes activity.maps directly, so the adapter's rows must stay in the
        // same order as maps.
        HashMap map = (HashMap) activity.maps.get(position);
        Bundle extras = new Bundle();
        for (String key : new String[] {"name", "owner", "country", "year", "scale", "lat", "lon"}) {
            // Each value is cast to String; a key missing from the row is put as null.
            extras.putString(key, (String) map.get(key));
        }
        Intent intent = new Intent(activity, WebMapInfoActivity.class);
        intent.putExtras(extras);
        activity.startActivity(intent);
    }
}
