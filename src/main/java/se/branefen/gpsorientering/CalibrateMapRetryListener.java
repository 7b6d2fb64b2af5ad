/*
 * Handles the confirming button of a dialog shown by CalibrateMapActivity, branching on the mode
 * given at construction. Mode 0 opens the system location source settings under request code 0.
 * Any other mode reloads the stored calibration of the current map into savedCalibration. It then
 * writes the two reference points of mapCalibration into the four latitude and longitude fields
 * and leaves calibration mode.
 */
package se.branefen.gpsorientering;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class CalibrateMapRetryListener implements DialogInterface.OnClickListener {

    final CalibrateMapActivity activity;
    public final int mode;

    public CalibrateMapRetryListener(CalibrateMapActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        switch (mode) {
            case 0:
                activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                break;
            default:
                activity.savedCalibration = new MapCalibration(activity);
                activity.savedCalibration.loadMap(activity.mapId);
                // Each coordinate goes through Double.toString first, so formatCoordinate always
                // receives plain decimal text.
                activity.fixLat1Field.setText(activity.formatCoordinate(Double.toString(activity.mapCalibration.coord1.latitude)));
                activity.fixLon1Field.setText(activity.formatCoordinate(Double.toString(activity.mapCalibration.coord1.longitude)));
                activity.fixLat2Field.setText(activity.formatCoordinate(Double.toString(activity.mapCalibration.coord2.latitude)));
                activity.fixLon2Field.setText(activity.formatCoordinate(Double.toString(activity.mapCalibration.coord2.longitude)));
                activity.exitCalibrationMode();
        }
    }
}
