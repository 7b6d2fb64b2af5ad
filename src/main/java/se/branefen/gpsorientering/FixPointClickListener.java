/*
 * Handles two buttons on the map calibration screen, chosen by mode. Mode 0 opens the current pin
 * in an external map viewer at zoom 8 in hybrid view. Any other mode copies the current GPS
 * position into the first fix-point fields, but only when the fix is accurate enough. Both paths
 * read pinPoint, gpsFixed, gpsAccuracy, gpsLat and gpsLon straight from the CalibrateMapActivity,
 * so those fields must be current when the click arrives.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

final class FixPointClickListener implements View.OnClickListener {
   public final int mode;
   final CalibrateMapActivity activity;

   public FixPointClickListener(CalibrateMapActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      switch (this.mode) {
         case 0:
            // A pin whose latitude or longitude is exactly 0.0 is treated as unset, and the click
            // does nothing.
            if (this.activity.pinPoint.latitude != 0.0D
                  && this.activity.pinPoint.longitude != 0.0D) {
               String uri = new StringBuilder("http://maps.google.com/maps?z=8&t=h&q=loc:")
                     .append(Double.toString(this.activity.pinPoint.latitude)).append("+")
                     .append(Double.toString(this.activity.pinPoint.longitude))
                     .toString();
               Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(uri));

               // If no installed app handles the VIEW intent, the exception is swallowed and the
               // user sees nothing.
               try {
                  this.activity.startActivity(intent);
               } catch (ActivityNotFoundException e) {
                  // No app available to show the location
               }
            }
            return;
         default:
            // Without a fix, a dialog asks the user to enable GPS, and its button runs the
            // activity's unsavedExitListener.
            if (!this.activity.gpsFixed) {
               (new AlertDialog.Builder(this.activity)).setMessage(this.activity.getString(R.string.msg_enable_gps_must))
                     .setPositiveButton(this.activity.getString(R.string.msg_enable_gps), this.activity.unsavedExitListener)
                     .show();
            } else if (this.activity.gpsAccuracy > 0 && this.activity.gpsAccuracy <= 10) {
               // Reached only when accuracy is above 0 and at most 10. For example, 8 passes,
               // while 0 or 12 falls through to the bad-accuracy toast.
               this.activity.fixLat1Field.setText(Double.toString(this.activity.gpsLat));
               this.activity.fixLon1Field.setText(Double.toString(this.activity.gpsLon));
               Toast.makeText(this.activity.getApplicationContext(), this.activity.getString(R.string.msg_fixpoint1_set), Toast.LENGTH_SHORT).show();
            } else {
               Toast.makeText(this.activity.getApplicationContext(),
                     this.activity.getString(R.string.GPS_bad_accuracy), Toast.LENGTH_SHORT).show();
            }
            return;
      }
   }
}
