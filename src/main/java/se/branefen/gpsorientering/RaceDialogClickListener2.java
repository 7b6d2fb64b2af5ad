/*
 * Dialog button handler for RaceActivity. Mode 0 opens the system location settings with request
 * code 0, and any other mode turns on live tracking.
 */
package se.branefen.gpsorientering;

import android.content.DialogInterface;
import android.content.Intent;

final class RaceDialogClickListener2 implements DialogInterface.OnClickListener
{
    final RaceActivity activity;
    public final int mode;

    public RaceDialogClickListener2(RaceActivity a, int m)
    {
        mode = m;
        activity = a;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i)
    {
        switch (mode)
        {
            case 0:
                activity.startActivityForResult(new Intent ("android.settings.LOCATION_SOURCE_SETTINGS"), 0);
                break;

            default:
                RaceActivity.setLiveTracking(activity, true);
        }
    }
}
