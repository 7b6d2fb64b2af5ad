/*
 * Handles the race dialog buttons for a RaceActivity, chosen by the mode given at construction.
 * Mode 0 aborts the running race, mode 1 opens a follow-up question about saving the result, and
 * any other mode sets the race phase to 5. Both race actions fetch RaceService again and do
 * nothing when getInstance returns null.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class RaceDialogListener implements DialogInterface.OnClickListener {

    public final int mode;
    final RaceActivity activity;

    public RaceDialogListener(RaceActivity act, int value) {
        mode = value;
        activity = act;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
        case 0: // Abort race
            activity.raceService = RaceService.getInstance();
            if (activity.raceService != null) {
                 activity.raceService.abortRace(false);           
            }
            return;
        case 1: // Ask whether to save the result
            // The "no" answer goes to scoreDialogListener and the "yes" answer to
            // dialogCancelListener, both owned by the activity.
            new AlertDialog.Builder(activity).
        setMessage(activity.getString(R.string.msg_save_result)).
        setNegativeButton(activity.getString(R.string.no), activity.scoreDialogListener).
        setPositiveButton(activity.getString(R.string.yes), activity.dialogCancelListener).
        show();
            return;
        default:
            activity.raceService = RaceService.getInstance();
            if (activity.raceService != null) {
                 // Phase 5 is set on the shared service instance, not on a field of the activity.
                 activity.raceService.setPhase(5);            
            }
            return;
        }
    }
}
