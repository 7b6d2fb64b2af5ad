/*
 * Routes a completed Firebase task to one of three screens, chosen by kind. 0 hands the task to a
 * registration screen, 1 continues or aborts an email change, and any other value picks which
 * account screen the welcome screen opens. target is a click listener whose own target field holds
 * the activity, so the casts must match the kind used, or a ClassCastException is thrown.
 */
package se.branefen.gpsorientering;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class AuthCompleteListener implements OnCompleteListener {

    /**
     * Chooses the branch in onComplete; every value other than 0 and 1 takes the default branch.
     */
    public final int kind;
    final Object target;

    @Override
    public final void onComplete(Task task) {
        switch(kind) {
            case 0:
                ((UserAccountActivity)((ClickDispatcher)target).target).onRegistrationComplete(task);
                break;
            case 1:
                // On success the activity goes on with the email change; on failure its progress
                // indicator is hidden first and a long toast then reports the failed
                // authentication.
                if (task.isSuccessful()) ((UserChangeEmailActivity)((ButtonClickListener2)target).target).changeEmail();
                else {
                    ((UserChangeEmailActivity)((ButtonClickListener2)target).target).hideProgress();
                    Toast.makeText(((UserChangeEmailActivity)((ButtonClickListener2)target).target).getApplicationContext(), ((UserChangeEmailActivity)((ButtonClickListener2)target).target).getString(R.string.authentication_failed), Toast.LENGTH_LONG).show();
                }
                break;
            // A task without an auth exception (success or other failure) opens the login-only screen.
            default:
                String email = ((WelcomeActivity)((ButtonClickListener2)target).target).usernameEdit.getText().toString();
                Exception exception = task.getException();
                // A null exception (a successful task) or a non-auth exception fails the
                // instanceof test and gives an empty code, which never matches below.
                String errorCode = exception instanceof com.google.firebase.auth.FirebaseAuthException ? ((com.google.firebase.auth.FirebaseAuthException) exception).getErrorCode() : "";
                // Only this error code leads to account creation; both branches pass the typed
                // email and use the same request code.
                if (errorCode.equals("ERROR_USER_NOT_FOUND")) {
                    Intent intent = new Intent(((WelcomeActivity)((ButtonClickListener2)target).target), UserAccountActivity.class);
                    Bundle b = new Bundle();
                    b.putString("action", "create_account");
                    b.putString("email", email);
                    intent.putExtras(b);
                    ((WelcomeActivity)((ButtonClickListener2)target).target).startActivityForResult(intent, 53);
                } else {
                    Intent intent = new Intent(((WelcomeActivity)((ButtonClickListener2)target).target), UserAccountActivity.class);
                    Bundle b = new Bundle();
                    b.putString("action", "login_only");
                    b.putString("email", email);
                    intent.putExtras(b);
                    ((WelcomeActivity)((ButtonClickListener2)target).target).startActivityForResult(intent, 53);
                }
                break;
        }
    }

    public AuthCompleteListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
