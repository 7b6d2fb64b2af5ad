/*
 * Lets a signed-in user set a new password. onCreate reads the stored email from the default
 * shared preferences and wires the two buttons, and the OK listener runs its checks before any
 * server call. With no network the screen closes, while an unreachable server or an empty current
 * password only shows a toast. Otherwise a progress dialog stays up across two chained
 * asynchronous steps, re-authentication and then the update in changePassword, and each path that
 * ends the flow hides it.
 */
package se.branefen.gpsorientering;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.mapimport.NetworkUtils;

import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Changes the signed-in user's password after re-authenticating with the stored email and the
 * current password, as UserChangeEmailActivity does for the email. Returns RESULT_OK on success.
 */
public class UserChangePasswordActivity extends AppCompatActivity {

    /**
     * Set in onCreate; the click listener and changePassword both read the current user from it.
     */
    FirebaseAuth auth;
    EditText passwordEdit = null;
    EditText newPasswordEdit = null;
    /**
     * Filled in onCreate from the "user_email" preference, and empty when none is stored; it is
     * shown on screen and is the email used for re-authentication.
     */
    String savedEmail = "";
    private ProgressDialog progressDialog = null;

    // Show a "Please wait" progress dialog
    final void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();
    }

    // Hide progress dialog
    final void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no network the screen closes without a message and without a result.
            if (!NetworkUtils.isOnline(UserChangePasswordActivity.this)) {
                finish();
            } else if (!NetworkUtils.isServerReachable()) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.failed_to_connect_to_server),
                        Toast.LENGTH_SHORT).show();
            } else {
                String credential = passwordEdit.getText().toString();
                String newPassword = newPasswordEdit.getText().toString();
                FirebaseUser user = auth.getCurrentUser();
                // Only the current password is checked here; the new one goes to the server as
                // typed, and a rejection comes back through the error branch of changePassword.
                if (credential.equals("") || user == null) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.no_credential_entered),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Shown only after every check has passed, so each later path must hide it: either
                // the failure branch below or the listener in changePassword.
                showProgress();
                // Re-authenticate before the password is changed
                user.reauthenticate(EmailAuthProvider.getCredential(savedEmail, credential))
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                changePassword(newPassword);
                            } else {
                                hideProgress();
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.authentication_failed),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        }
    };

    private void changePassword(String newPassword) {
        // The current user was non-null at the click; it is read again here rather than passed in.
        auth.getCurrentUser().updatePassword(newPassword).addOnCompleteListener(task -> {
            hideProgress();
            if (task.isSuccessful()) {
                // RESULT_OK is set only on this path; the cancel button and the offline case
                // finish with the default result.
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                // For example a password that is too short
                Toast.makeText(getApplicationContext(),
                        task.getException().getLocalizedMessage(),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        auth = FirebaseAuth.getInstance();
        setContentView(R.layout.user_change_password);
        ActionBar actionBar = getSupportActionBar();
        actionBar.show();
        actionBar.setDisplayOptions(1, 1);
        actionBar.setDisplayOptions(2, 2);

        passwordEdit = (EditText) findViewById(R.id.password);
        newPasswordEdit = (EditText) findViewById(R.id.password2);
        ((Button) findViewById(R.id.okbutton)).setOnClickListener(okListener);
        ((Button) findViewById(R.id.cancel)).setOnClickListener(v -> finish());

        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        savedEmail = settings.getString("user_email", "");
        ((TextView) findViewById(R.id.emailtext)).setText(savedEmail);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses the dialog once the screen is no longer visible; a completion that arrives
        // later calls hideProgress again on the same dialog.
        hideProgress();
    }
}
