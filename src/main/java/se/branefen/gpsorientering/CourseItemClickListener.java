/*
 * Opens a course screen for the course that was tapped in the course list. The tapped row's "code"
 * entry is passed on as the "courseid" extra.
 */
package se.branefen.gpsorientering;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

final class CourseItemClickListener implements AdapterView.OnItemClickListener {
    final CourseListFragment target;

    CourseItemClickListener(final CourseListFragment target) {
        this.target = target;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps do nothing while the fragment reports no courses.
        if (target.hasCourses) {
            Intent i = new Intent(target.getActivity(), CourseActivity.class);
            Bundle b = new Bundle();
            // The position indexes filteredCourses, so that list must match the rows the list view
            // is showing.
            HashMap<String, String> item = target.filteredCourses.get(position);
            b.putString("courseid", item.get("code"));
            i.putExtras(b);
            // The result comes back to the host activity's onActivityResult with request code 35.
            target.getActivity().startActivityForResult(i, 35);
            // The position is saved only after the activity has been launched.
            target.selectedPosition = position;
        }
    }
}
