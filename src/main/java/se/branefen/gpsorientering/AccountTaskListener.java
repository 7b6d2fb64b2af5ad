/*
 * Handles the completion of Firebase Auth tasks for two account screens, with the kind given at
 * construction choosing both the activity type and the behaviour. Kind 0 casts the activity to
 * UserAccountActivity. On success it writes the account type "guest" and the locally stored
 * username under the user's node in the Realtime Database; on failure it shows a toast with the
 * exception message; in both cases it then hides progress and finishes. Any other kind casts to
 * UserChangeEmailActivity, whose newEmail field must be set before the task starts, and either
 * saves that address or shows an error chosen by the failure. A kind that does not match the
 * activity's real class ends in a ClassCastException.
 */
package se.branefen.gpsorientering;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

final class AccountTaskListener implements OnCompleteListener {

    /**
     * Held as the base activity type and cast inside each branch, so the caller must pass the
     * class that matches kind.
     */
    final AppCompatActivity activity;
    /**
     * 0 selects the account creation/login branch; every other value selects the email change
     * branch.
     */
    public final int kind;

    public AccountTaskListener(AppCompatActivity activity, int kind) {
        super();
        this.kind = kind;
        this.activity = activity;
    }

    // Do when the create or login task is complete
    @Override
    public final void onComplete(Task task) {
        switch(kind) {
            case 0:
                if(task.isSuccessful()) {
                    // Now a user exists in Firebase and is logged in.
                    FirebaseUser user =
                            ((UserAccountActivity)activity).auth.getCurrentUser();
                    // Get the username from the preferences
                    SharedPreferences sharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(
                                    ((UserAccountActivity)activity).getApplicationContext());
                    // Falls back to an empty string when no username is stored, and that empty
                    // name is then written to the database.
                    String memberName = sharedPreferences.getString("username", "");
                    // Store the account type in Firebase
                    DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
                    // The uid keys both writes below, so they land under the same users/<uid>
                    // node.
                    String userId = user.getUid();
                    // The two setValue calls are started without listeners, so write failures are
                    // not reported and the activity finishes without waiting for them.
                    ref.child("users").
                            child(userId).
                            child("account").
                            child("type").
                            setValue("guest");
                    // Update members name to Firebase
                    ref.child("users").
                            child(userId).
                            child("persondata").
                            child("name").
                            setValue(memberName);
                } else {
                    // Reached only when the task failed, so getException is expected to hold the
                    // cause.
                    Toast.makeText(((UserAccountActivity)activity).getApplicationContext(),
                            ((UserAccountActivity)activity).getString(R.string.authentication_failed) +
                                    " " + task.getException().getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
                ((UserAccountActivity)activity).hideProgress();
                // Finish this activity and return to the caller
                ((UserAccountActivity)activity).finish();
                // hideProgress and finish run after both outcomes, so a failed attempt also closes
                // the screen.
                break;
            // Taken by every kind other than 0.
            default:
                // Update activity UI
                ((UserChangeEmailActivity)activity).hideProgress();
                // Progress is hidden before the outcome is checked, so it goes away on success and
                // on both error paths.
                if (task.isSuccessful()) {
                    // Update in the preferences, used for logins locally
                    SharedPreferences.Editor editor;
                    editor = PreferenceManager.getDefaultSharedPreferences(
                            ((UserChangeEmailActivity)activity).getApplicationContext()
                    ).edit();
                    // newEmail was trimmed and stored on the activity by the click handler before
                    // re-authentication began, so this is the address the user entered.
                    editor.putString("user_email", ((UserChangeEmailActivity)activity).newEmail);
                    // commit writes synchronously, so the new address is on disk before the
                    // activity finishes.
                    editor.commit();
                    // Update in Firebase
                    String userId =
                            ((UserChangeEmailActivity)activity).auth.getCurrentUser().getUid();
                    // Mirrors the new address under users/<uid>/persondata/email without waiting
                    // for the write.
                    FirebaseDatabase.getInstance()
                            .getReference()
                            .child("users")
                            .child(userId)
                            .child("persondata")
                            .child("email")
                            .setValue(((UserChangeEmailActivity)activity).newEmail);
                    // Only the success path finishes the activity; both error paths leave the form
                    // open for another try.
                    Toast.makeText(((UserChangeEmailActivity)activity).getApplicationContext(),
                            R.string.email_new, Toast.LENGTH_LONG).show();
                    // End the present activity
                    ((UserChangeEmailActivity)activity).finish();
                } else if (task.getException() instanceof com.google.firebase.auth.FirebaseAuthException
                        && ((com.google.firebase.auth.FirebaseAuthException) task.getException()).getErrorCode().equals("ERROR_EMAIL_ALREADY_IN_USE")) {
                    // The instanceof test guards the cast, so a failure that is not a
                    // FirebaseAuthException skips this branch and falls through to the generic
                    // message.
                    Toast.makeText(((UserChangeEmailActivity)activity).getApplicationContext(),
                            R.string.email_already_in_use, Toast.LENGTH_LONG).show();
                } else {
                    // Generic failure: the localized exception text is appended to the
                    // authentication_failed string.
                    String errMessage = task.getException().getLocalizedMessage();
                    Toast.makeText(((UserChangeEmailActivity)activity).getApplicationContext(),
                            ((UserChangeEmailActivity)activity).getString(R.string.authentication_failed) +
                                    " " + errMessage, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

}
