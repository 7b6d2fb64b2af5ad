package se.branefen.gpsorientering;

import android.view.View;

/**
 * Save button of CalibrationPointsActivity: checks and saves the two fix points.
 */
final class SaveCalibrationClickListener implements View.OnClickListener {
    final CalibrationPointsActivity activity;

    SaveCalibrationClickListener(CalibrationPointsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        CalibrationPointsActivity.saveCalibration(activity);
    }
}
