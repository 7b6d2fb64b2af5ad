/*
 * Fills course list rows from the run_list_row layout through SimpleAdapter. It shows the UPLOADED
 * marker only when that row's "upload" entry is non-empty.
 */
package se.branefen.gpsorientering;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

final class RunListAdapter extends SimpleAdapter {
    final CourseListFragment fragment;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Visibility is set in both branches because a recycled convertView keeps the state of its
        // previous row.
        View v = super.getView(position, convertView, parent);
        TextView uploadedText = (TextView) v.findViewById(R.id.UPLOADED);
        // Reads the fragment's filteredCourses, not the data given to the constructor, so both
        // lists must share the same order and length.
        if (fragment.filteredCourses.get(position).get("upload").equals("")) {
            uploadedText.setVisibility(View.GONE);
        } else {
            uploadedText.setVisibility(View.VISIBLE);
        }
        return v;
    }

    RunListAdapter(CourseListFragment fragment, Context context, List<? extends Map<String, ?>> data, String[] from, int[] to) {
        super(context, data, R.layout.run_list_row, from, to);
        this.fragment = fragment;
    }
}
