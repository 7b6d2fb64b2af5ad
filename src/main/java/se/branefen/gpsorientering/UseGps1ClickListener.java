package se.branefen.gpsorientering;

import android.view.View;
import android.widget.Toast;

/**
 * "Use GPS" button of fix point 1 in CalibrationPointsActivity: copies the last GPS position into
 * the point's latitude and longitude fields. Before the first fix (accuracy 0) or with GPS off,
 * only a toast appears.
 */
final class UseGps1ClickListener implements View.OnClickListener {
    final CalibrationPointsActivity activity;

    UseGps1ClickListener(CalibrationPointsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (activity.gpsAvailable && activity.accuracy > 0) {
            activity.coordCalib1LatField.setText(Double.toString(activity.latitude));
            activity.coordCalib1LonField.setText(Double.toString(activity.longitude));
        } else {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.msg_waiting_for_gps),
                    Toast.LENGTH_LONG).show();
        }
    }
}
