/*
 * Handles the result of a sign-in for the account screen reached through owner.target. On success
 * it saves the email, and a user name taken from the part before '@', in default preferences, then
 * reads users/<uid>/persondata once with an ObjectCallback in mode 2. On failure it hides the
 * progress indicator and shows an authentication-failed toast.
 */
package se.branefen.gpsorientering;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

final class UserLoginCompleteListener implements OnCompleteListener {

    @Override public final void onComplete(Task task) {
        if (task.isSuccessful()) {
            // Get user name from email
            int end = ((UserAccountActivity)owner.target).userEmail.indexOf('@');
            // Without an '@' the whole address becomes the name; with '@' at index 5, the first
            // five characters are kept.
            if (end == -1)
                end = ((UserAccountActivity) owner.target).userEmail.length();
            final String user_name = ((UserAccountActivity)owner.target).userEmail.substring(0, end);

            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(((UserAccountActivity) owner.target).getApplicationContext()).edit();
            edit.putString("user_email", ((UserAccountActivity) owner.target).userEmail);
            edit.putString("username", user_name);
            edit.commit();

            // Reads the uid right after a successful sign-in; the reference and listener are
            // stored on the activity before the single read starts.
            final String user = FirebaseAuth.getInstance().getCurrentUser().getUid();
            final com.google.firebase.database.FirebaseDatabase database = com.google.firebase.database.FirebaseDatabase.getInstance();
            ((UserAccountActivity)owner.target).databaseRef = database.getReference("users/" + user + "/persondata");
            ((UserAccountActivity)owner.target).databaseListener = new ObjectCallback(this, 2);

            ((UserAccountActivity)owner.target).databaseRef.addListenerForSingleValueEvent(((UserAccountActivity)owner.target).databaseListener);

        } else {
            ((UserAccountActivity)owner.target).hideProgress();
            // Shown after hideProgress, so the spinner is gone when the failure message appears.
            Toast.makeText((UserAccountActivity)(owner.target), R.string.authentication_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Must be a ClickDispatcher whose target is a UserAccountActivity, since every branch casts it
     * that way.
     */
    final ClickDispatcher owner;

    UserLoginCompleteListener(ClickDispatcher o) {
        super();
        owner = o;
    }
}
