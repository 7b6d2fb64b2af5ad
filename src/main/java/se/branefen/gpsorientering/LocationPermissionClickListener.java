/*
 * On any button press it asks, through PermissionHelper, for fine and background location
 * permissions for the course activity under request code 1; the button index is not checked.
 */
package se.branefen.gpsorientering;

import android.content.DialogInterface;

import permission.PermissionHelper;

final class LocationPermissionClickListener implements DialogInterface.OnClickListener{
    final CourseActivity activity;

    public LocationPermissionClickListener(CourseActivity courseactivity) {
        activity = courseactivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        PermissionHelper.requestPermissions(activity, new String[] {
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"
        }, 1);
    }
}
