/*
 * Handles the confirm button of two account dialogs on UserAccountActivity. Mode 0 sends a
 * password-reset email to the user's address and leaves the result to TaskCompleteHandler; any
 * other mode logs the user out, removes local data and closes the screen.
 */
package se.branefen.gpsorientering;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import premium.PremiumStatus;

final class LogoutClickListener implements DialogInterface.OnClickListener {
   final UserAccountActivity activity;
   public final int mode;

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch(this.mode) {
      case 0:
         FirebaseAuth.getInstance().sendPasswordResetEmail(this.activity.userEmail).addOnCompleteListener(new TaskCompleteHandler(this, 0));
         // Returns without finishing, so the account screen stays open while the email request
         // runs.
         return;
      default:
         // The sign-out steps run only for a signed-in user, but the activity finishes either way.
         if (this.activity.auth.getCurrentUser() != null) {
            this.activity.auth.signOut();
            SynchronizeDeviceActivity.clearLocalFiles(this.activity);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.activity.getApplicationContext()).edit();
            // Blank values are stored in place of removing the keys.
            editor.putString("username", "");
            editor.putString("user_email", "");
            editor.commit();
            PremiumStatus.reset(this.activity);
         }

         this.activity.finish();
      }
   }

   public LogoutClickListener(UserAccountActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }
}
