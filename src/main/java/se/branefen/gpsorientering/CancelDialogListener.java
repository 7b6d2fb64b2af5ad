/*
 * Shows a short "cancelled" toast and closes the activity when a dialog is cancelled. Mode 0 casts
 * the activity to FileDeleteOnServerActivity and any other mode casts it to
 * StravaConnectionActivity, so a mismatched activity throws ClassCastException.
 */
package se.branefen.gpsorientering;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

final class CancelDialogListener implements DialogInterface.OnCancelListener {
   public final int mode;
   final Activity activity;

   public CancelDialogListener(Activity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      // Mode 0 shows the toast before finish(), while the other branch calls finish() first; both
      // toasts use the application context.
      switch (this.mode) {
         case 0:
            Toast
                  .makeText(
                        ((FileDeleteOnServerActivity) this.activity).getApplicationContext(),
                        ((FileDeleteOnServerActivity) this.activity).getString(R.string.cancelled),
                        Toast.LENGTH_SHORT).show();
            ((FileDeleteOnServerActivity) this.activity).finish();
            break;
         default:
            ((StravaConnectionActivity) this.activity).finish();
            Toast.makeText(
                  ((StravaConnectionActivity) this.activity).getApplicationContext(),
                  this.activity.getString(R.string.cancelled),
                  Toast.LENGTH_SHORT).show();
      }

   }
}
