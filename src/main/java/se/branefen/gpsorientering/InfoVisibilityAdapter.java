/*
 * Binds map_list_row rows with SimpleAdapter, then sets the visibility of two info lines per row
 * from the fragment's visibleMaps entry. INFO_MAP is hidden when "infomap" is empty. INFO2 is
 * hidden only when "info2" is empty and "infomap" is not.
 */
package se.branefen.gpsorientering;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

final class InfoVisibilityAdapter extends SimpleAdapter {
    final MapListFragment activity;

    @Override
    public final View getView(int i, View view, ViewGroup viewgroup) {
        View view1 = super.getView(i, view, viewgroup);
        TextView textview = (TextView) view1.findViewById(R.id.INFO_MAP);
        // Row data is read from activity.visibleMaps by position, not from the list given to the
        // constructor, so both must hold the same rows in the same order.
        boolean flag = ((String)((HashMap)activity.visibleMaps.get(i)).get("infomap")).equals("");
        if(flag)
            textview.setVisibility(View.GONE);
        else
            textview.setVisibility(View.VISIBLE);
        TextView textview1 = (TextView) view1.findViewById(R.id.INFO2);
        // Example: with infomap "" and info2 "", INFO_MAP is gone but INFO2 stays visible. With
        // infomap "x" and info2 "", INFO2 is hidden.
        if(((String)((HashMap)activity.visibleMaps.get(i)).get("info2")).equals("") && !flag)
            textview1.setVisibility(View.GONE);
        else
            textview1.setVisibility(View.VISIBLE);
        return view1;
    }

    InfoVisibilityAdapter(MapListFragment mfrag, Context context, List list, String as[], int ai[]) {
        super(context, list, R.layout.map_list_row, as, ai);
        activity = mfrag;
    }
}
