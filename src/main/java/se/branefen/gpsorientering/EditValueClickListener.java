/*
 * Handles a dialog button whose owner and data objects mean different things per mode. In mode 0,
 * owner is a course editor and data an EditText whose number becomes the selected point's
 * sequence. In other modes, owner wraps a course list fragment and data is the filter label array.
 * Both are plain Objects cast per mode, so the constructor arguments must match the mode.
 */
package se.branefen.gpsorientering;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

final class EditValueClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    final Object owner;
    final Object data;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch(mode) {
            case 0:
                String s = ((EditText) data).getText().toString();
                // Empty input counts as 0, and any text longer than three characters becomes 999,
                // which then fails the limit of 100. For example, "1234" becomes "999" and shows
                // the max_value toast.
                if(s.equals(""))
                    s = "0";
                if(s.length() > 3)
                    s = "999";
                int value = Integer.parseInt(s);
                // Only values up to 100 are stored. The editor is then marked modified and the map
                // view is redrawn to show the new sequence.
                if(value > 100) {
                     Toast.makeText(((EditCourseActivity)owner).getApplicationContext(), R.string.max_value, Toast.LENGTH_SHORT).show();
                } else {
                    ((EditCourseActivity)owner).selectedPoint.sequence = value;
                    ((EditCourseActivity) owner).setModified(true);
                    ((EditCourseActivity) owner).mapView.invalidate();
                }
                return;
            // The stored filter is which - 1, so item 0 gives -1 and item 3 gives 2, while the
            // label shows data[which] unshifted.
            default:
                ((CourseListFragment)((ButtonClickListener2)owner).target).raceTypeFilter = which - 1;
                ((CourseListFragment)((ButtonClickListener2)owner).target).filterTypeView.setText(((String[]) data)[which]);
                ((CourseListFragment)((ButtonClickListener2)owner).target).filterCourses();
                dialog.dismiss();
        }
    }

    public EditValueClickListener(Object owner1, Object data1, int i) {
        mode = i;
        owner = owner1;
        data = data1;
    }
}
