/*
 * Receives race broadcasts for RaceActivity. It first dismisses any open punch or finish dialog,
 * telling the activity when the finish dialog goes, then acts on the event extra.
 * NEXT_CONTROL_POINT refreshes the status, RACE_CANCELED, RACE_PAUSED and RACE_OK all exit the
 * race, GPS_LOST is passed on, and other events are ignored.
 */
package se.branefen.gpsorientering;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

final class RaceEventReceiver extends BroadcastReceiver
{
    final RaceActivity activity;

    RaceEventReceiver(RaceActivity a)
    {
        activity = a;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        if (activity.punchDialog != null)
            activity.punchDialog.dismiss();

        if (activity.finishDialog != null)
        {
            activity.finishDialog.dismiss();
            RaceActivity.finishDialogDismissed(activity);
        }
        // The intent must carry extras with an event string; without them getString or equals
        // throws NullPointerException.
        Bundle extras = intent.getExtras();
        String action = extras.getString("event");
        if (action.equals("NEXT_CONTROL_POINT"))
            activity.updateRaceStatus();
        else if (action.equals("RACE_CANCELED"))
            activity.exitRace();
        else if (action.equals("RACE_PAUSED"))
            activity.exitRace();
        else if  (action.equals("RACE_OK"))
            activity.exitRace();
        else if  (action.equals("GPS_LOST"))
            RaceActivity.onGpsLost(activity);
    }
}
