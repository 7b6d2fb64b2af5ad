/*
 * Listens for Firebase value events and does one of two jobs by mode. In mode 0 (CourseActivity),
 * showLiveHint is set to whether the snapshot has any children, then mapView is redrawn; a
 * cancelled read just clears the hint. In any other mode (GpsOrienteringMain), server_version and
 * server_maintenance are stored in NetworkUtils. It then shows a blocking update dialog or
 * continues to the next screen, and a cancelled read continues directly.
 */
package se.branefen.gpsorientering;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.firebase.database.DataSnapshot;

import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;
import app.mapimport.NetworkUtils;

import java.util.Objects;

final class ServerVersionListener implements ValueEventListener {
   public final int mode;
   final Activity activity;

   public ServerVersionListener(Activity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public final void onCancelled(DatabaseError error) {
      switch (this.mode) {
         case 0:
            // Throws NullPointerException for a null error before any state changes.
            Objects.requireNonNull(error);
            ((CourseActivity) this.activity).showLiveHint = false;
            break;
         default:
            Objects.requireNonNull(error);
            ((GpsOrienteringMain) this.activity).launchNextScreen();
      }
   }

   @Override
   public final void onDataChange(DataSnapshot snapshot) {
      switch (this.mode) {
         case 0:
            ((CourseActivity) this.activity).showLiveHint = false;

            // The child is ignored; the loop only turns the hint on when at least one child
            // exists, so an empty snapshot leaves it false.
            for (DataSnapshot child : snapshot.getChildren()) {
               ((CourseActivity) this.activity).showLiveHint = true;
            }

            ((CourseActivity) this.activity).mapView.invalidate();
            break;
         default:
            // Goes through toString, so a stored number 3 or a string "3" both parse to 3. A
            // missing node gives a null value, and toString then throws NullPointerException.
            int serverVersion = Integer.parseInt(snapshot.child("server_version").getValue().toString());
            // server_maintenance is optional; when it is absent, NetworkUtils keeps its previous
            // maintenance setting.
            Boolean localVersion = (Boolean) snapshot.child("server_maintenance").getValue();
            NetworkUtils.setServerVersion(serverVersion);
            if (localVersion != null) {
               NetworkUtils.setServerMaintenance(localVersion);
            }

            // A version above 5 blocks startup. For example, 6 shows the non-cancellable dialog,
            // which offers only update (welcomeListener) or quit (fatalErrorListener), while 5 or
            // lower proceeds.
            if (serverVersion > 5) {
               (new AlertDialog.Builder((GpsOrienteringMain) this.activity)).setTitle(R.string.update_available)
                     .setMessage(((GpsOrienteringMain) this.activity).getString(R.string.update_required))
                     .setPositiveButton(R.string.update, ((GpsOrienteringMain) this.activity).welcomeListener)
                     .setNegativeButton(R.string.quit, ((GpsOrienteringMain) this.activity).fatalErrorListener).setCancelable(false)
                     .show();
            } else {
               ((GpsOrienteringMain) this.activity).launchNextScreen();
            }
      }
   }
}
