/*
 * Handles a dialog button for several screens, with mode deciding both the type of target and the
 * action. Mode 0 does nothing. Mode 1 clears the map filter focus, reloads maps and opens
 * calibration. Mode 2 opens the app's store listing and closes the main screen. Mode 3 pauses the
 * race service, and mode 4 resets a result map's leg index and loads the next comparison. Any
 * other mode deletes a result. The caller must pass a target of the type its mode casts to.
 */
package se.branefen.gpsorientering;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import app.mapimport.NetworkUtils;

final class PauseRaceClickListener implements DialogInterface.OnClickListener{
    public final int mode;
    final Object target;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch(mode) {
            case 0:
                return;
            case 1:
                ((MapListFragment)target).filterField.clearFocus();
                ((MapListFragment)target).reloadMaps();
                ((MapListFragment) target).openCalibration();
                return;
            case 2:
                Intent i = new Intent("android.intent.action.VIEW");
                i.setData(Uri.parse("market://details?id=se.branefen.gpsorientering"));
                ((GpsOrienteringMain)target).startActivity(i);
                ((GpsOrienteringMain)target).finish();
                return;
            case 3:
                ((RaceActivity) target).raceService.pauseRace();
                return;
            case 4:
                ((ResultMapActivity)((ActionClickListener2)target).target).legIndex = -1;
                ((ResultMapActivity)((ActionClickListener2)target).target).loadNextComparison();
                return;
            default:
                // When offline, nothing is deleted: a toast is shown and the result table closes.
                if(!NetworkUtils.isOnline()) {
                    Toast.makeText(((ResultTableActivity) target).getApplicationContext(), ((ResultTableActivity) target).getString(R.string.failed_to_connect_to_server), Toast.LENGTH_SHORT).show();
                    ((ResultTableActivity) target).finish();
                } else {
                    // An uploaded result is deleted on the server through
                    // FileDeleteOnServerActivity: a public item of type 12, id resultIdCode,
                    // subfolder courseId, no prompt, request code 50. A result never uploaded
                    // instead has its type-12 sharing entry removed and saved, then is deleted
                    // locally.
                    if(((ResultTableActivity) target).uploaded) {
                        Intent intent = new Intent(((ResultTableActivity) target), FileDeleteOnServerActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("private", false);
                        bundle.putInt("itemtype", 12);
                        bundle.putString("idcode", ((ResultTableActivity) target).resultIdCode);
                        bundle.putString("subfolder", ((ResultTableActivity) target).courseId);
                        bundle.putBoolean("prompt_user", false);
                        intent.putExtras(bundle);
                        ((ResultTableActivity) target).startActivityForResult(intent, 50);
                    } else {
                        SharingStore sharingstore = new SharingStore(((ResultTableActivity) target).getApplicationContext());
                        sharingstore.removeFile(12, false, ((ResultTableActivity) target).resultIdCode);
                        sharingstore.save((((ResultTableActivity) target)).getApplicationContext());
                        ((ResultTableActivity) target).deleteResult();
                    }
                    ((ResultTableActivity) target).setResult(219);
                }
                return;
        }
    }

    public PauseRaceClickListener(Object obj1, int i) {
        mode = i;
        target = obj1;
    }


}
