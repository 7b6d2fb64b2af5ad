/*
 * Confirms one of two race actions: code 0 registers a GPS punch with argument true, and any other
 * code finishes the race.
 */
package se.branefen.gpsorientering;

import android.content.DialogInterface;

final class RaceDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    final RaceActivity race;

    public RaceDialogClickListener(RaceActivity race, int action) {
        this.action = action;
        this.race = race;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                // The service instance is fetched again on each click and stored on the activity;
                // when there is none, the press does nothing.
                race.raceService = RaceService.getInstance();
                if (race.raceService != null){
                    race.raceService.onGpsPunch(true);
                }
                break;
            default:
                race.raceService = RaceService.getInstance();
                if (race.raceService != null){
                    race.raceService.finishRace();
                }
        }
    }
}
