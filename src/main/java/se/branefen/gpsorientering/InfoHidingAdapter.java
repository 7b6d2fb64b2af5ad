/*
 * Binds map_list_row rows the way SimpleAdapter does, then hides the INFO2 text view. Because
 * every row passes through getView, that field never shows in a list built with this adapter.
 */
package se.branefen.gpsorientering;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;

final class InfoHidingAdapter extends SimpleAdapter {
    @Override
    public final View getView(int i, View view, ViewGroup viewgroup) {
        View view1 = super.getView(i, view, viewgroup);
        TextView textview = (TextView) view1.findViewById(R.id.INFO2);
        textview.setVisibility(View.GONE);
        return view1;
    }

    /**
     * Takes the data list, from-keys and to-ids used by SimpleAdapter; the row layout is always
     * map_list_row.
     */
    InfoHidingAdapter(Context context, List list, String as[], int ai[]) {
        super(context, list, R.layout.map_list_row, as, ai);
    }
}
