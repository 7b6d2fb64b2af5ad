/*
 * Changes the signed-in user's email address after checking the current password. onCreate shows
 * the address stored under "user_email" and keeps it in savedEmail. okListener checks network and
 * server, stops early when the address is unchanged or the password empty, then re-authenticates
 * with savedEmail and the typed password, and changeEmail runs only after that succeeds. On
 * success the new address goes to preferences and to users/<uid>/persondata/email, the result is
 * RESULT_OK and the screen closes; failures show a toast and leave it open. UserAccountActivity
 * starts this screen for request 56 and reloads the email from preferences when it returns.
 */
package se.branefen.gpsorientering;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.mapimport.NetworkUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class UserChangeEmailActivity extends AppCompatActivity {

    FirebaseAuth auth;

    private TextView emailTextView = null;
    EditText passwordEdit = null;
    EditText emailEdit = null;
    /**
     * Stored address from onCreate, used both for the unchanged check and as the email in the
     * re-authentication credential, so it has to match the account's sign-in address for that step
     * to pass.
     */
    String savedEmail = "";
    /**
     * A field rather than a local because changeEmail runs later, inside the re-authentication
     * callback, and reads it from here.
     */
    String newEmail = "";

    private ProgressDialog progressDialog = null;

    // Show a "Please wait" progress dialog
    final void showProgress() {
        // Each call replaces the field, so hideProgress and onStop reach only the latest dialog.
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
            // Perform action
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            // The keyboard is hidden before any check so toasts are not covered.
            imm.hideSoftInputFromWindow(
                    emailEdit.getWindowToken(), 0);
            // Offline closes the screen without a message, unlike an unreachable server, which
            // leaves it open with a toast.
            if (!NetworkUtils.isOnline(
                    UserChangeEmailActivity.this)) {
                finish();
            } else {
                if (!NetworkUtils
                        .isServerReachable()) {
                    // Offline or server down
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_connect_to_server),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Server up and running
                    showProgress();

                    String credential = passwordEdit.getText()
                            .toString();
                    newEmail = emailEdit.getText()
                            .toString();
                    // Plain string comparison, so the same address typed with different letter
                    // case counts as a change and goes on to re-authentication.
                    if (newEmail.equals(savedEmail)) {
                        // Email has not been changed
                        hideProgress();
                        finish();
                        return;
                    }

                    // Login credentials are needed to update the email.

                    if (credential.equals("")) {
                        // An empty password closes the spinner and keyboard but keeps the screen
                        // open for another try.
                        hideProgress();
                        InputMethodManager imm2 = (InputMethodManager)
                                getSystemService(INPUT_METHOD_SERVICE);
                        imm2.hideSoftInputFromWindow(
                                passwordEdit.getWindowToken(), 0);

                        // password empty
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.no_credential_entered),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    FirebaseUser user;
                    user = auth.getCurrentUser();

                    if (user != null) {
                        // Re-authenticate before the email is changed
                        Task<Void> reauthenticateTask = user
                                .reauthenticate(EmailAuthProvider
                                        .getCredential(savedEmail, credential));
                        // Firebase requires a recent sign-in before updateEmail, so changeEmail is
                        // reached only from this callback; a failure keeps the screen open with
                        // the typed values.
                        reauthenticateTask.addOnCompleteListener(
                                new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(
                                            @NonNull Task<Void> task1) {
                                        if (task1.isSuccessful()) {
                                            // User re-authenticated
                                            changeEmail();
                                        } else {
                                            hideProgress();
                                            // Authentication failed, password
                                            // must be wrong
                                            Toast.makeText(getApplicationContext(),
                                                    getString(R.string.change_name_fail),
                                                    Toast.LENGTH_SHORT).show();
                                            InputMethodManager im
                                                    = (InputMethodManager)
                                                    getSystemService(INPUT_METHOD_SERVICE);
                                            im.hideSoftInputFromWindow(
                                                    passwordEdit.getWindowToken(), 0);
                                        }
                                    }
                                });
                    } else {
                        // Without a signed-in user nothing is sent and the screen stays open with
                        // a toast.
                        hideProgress();
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.credential_not_entered),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    /**
     * Calls updateEmail on the current user with newEmail, which okListener set just before. On
     * success it saves the address to preferences and the database, sets RESULT_OK and finishes;
     * on failure it only shows a toast and keeps the screen.
     */
    final void changeEmail() {
        FirebaseUser user = auth.getCurrentUser();
        Task<Void> updateEmailTask = user.updateEmail(newEmail);
        updateEmailTask.addOnCompleteListener(
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(
                            @NonNull Task<Void> task1) {
                        if (task1.isSuccessful()) {
                            // Email updated successfully
                            // update the local view and preferences
                            hideProgress();
                            SharedPreferences.Editor editor =
                                    PreferenceManager.getDefaultSharedPreferences(
                                            getApplicationContext()).edit();
                            editor.putString("user_email",
                                    newEmail);
                            // commit writes synchronously, so the new address is in preferences
                            // before UserAccountActivity reads it back in onActivityResult.
                            editor.commit();
                            // The synchronization reads the address back from persondata
                            com.google.firebase.database.FirebaseDatabase.getInstance().getReference()
                                    .child("users").child(user.getUid()).child("persondata").child("email").setValue(newEmail);
                            // Set before finish so the caller receives it; UserAccountActivity
                            // re-reads preferences for request 56 whatever the result is.
                            setResult(Activity.RESULT_OK);
                            String emailSent = getString(R.string.check_email_)
                                    + newEmail;
                            Toast.makeText(getApplicationContext(),
                                            emailSent, Toast.LENGTH_SHORT)
                                    .show();
                            finish();
                        } else {
                            hideProgress();
                            // Email update failed (email likely
                            // already in use)
                            Toast.makeText(getApplicationContext(),
                                    "Change email failed.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Closes without setting a result, so the caller gets the default canceled code and the stored
     * email stays as it was.
     */
    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancel activity
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        auth = FirebaseAuth.getInstance();
        setContentView(R.layout.user_change_email);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.show();
        // Each call sets one display option bit with a mask equal to that bit, leaving other
        // options untouched.
        actionBar.setDisplayOptions(1, 1);
        actionBar.setDisplayOptions(2, 2);

        // Find Views
        emailTextView = (TextView) findViewById(R.id.emailtext);
        emailEdit = (EditText)
                findViewById(R.id.email);
        passwordEdit = (EditText)
                findViewById(R.id.password);

        Button okButton = (Button) findViewById(R.id.okbutton);
        okButton.setOnClickListener(okListener);

        Button cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(cancelListener);

        // Show the current email
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(
                        this.getApplicationContext());
        // Read once here; okListener compares against this value and uses it for
        // re-authentication.
        savedEmail = settings.getString("user_email", "");
        emailTextView.setText(savedEmail);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses a progress dialog still showing when the screen stops, for instance while an
        // update is pending.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
