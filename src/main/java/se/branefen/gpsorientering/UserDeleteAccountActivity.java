/*
 * Deletes the current Firebase user after a confirmation that depends on the account kind.
 * onCreate shows the stored name and email and hides the email and password rows for an anonymous
 * user, or the keyword rows for a registered one. okListener checks network and server, and an
 * anonymous user must type a keyword matching part of the uid. user.delete then runs, and a
 * successful delete is followed by a new anonymous sign-in that clears the stored email and sets
 * RESULT_OK. UserAccountActivity starts this screen for request 61 and closes itself when it
 * returns.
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
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.mapimport.NetworkUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class UserDeleteAccountActivity extends AppCompatActivity {

    FirebaseAuth auth;
    /**
     * Read once in onCreate and used by every later check; onCreate calls isAnonymous on it right
     * away, so a signed-in user is required when this screen opens.
     */
    FirebaseUser user;

    private TableRow emailTextRow = null;
    private TableRow passwordRow = null;
    private TextView keywordInstructionRow = null;
    private TableRow keywordRow = null;

    private TextView usernameView = null;
    private TextView emailView = null;
    EditText passwordEdit = null;
    EditText keywordEdit = null;
    /**
     * Only displayed; nothing in this class compares against it.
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

    // Cancel --------
    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Perform action
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            // Hides the keyboard of whichever field is visible for this account kind, matching the
            // rows onCreate left shown.
            if (user.isAnonymous()) {
                imm.hideSoftInputFromWindow(
                        keywordEdit.getWindowToken(), 0);
            } else {
               imm.hideSoftInputFromWindow(
                        passwordEdit.getWindowToken(), 0);
            }
            // Offline closes the screen with no message and no deletion.
            if (!NetworkUtils.isOnline(
                    UserDeleteAccountActivity.this)) {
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
                    if (user.isAnonymous()) {
                        // The keyword is a part of the user ID
                        String userUid = user.getUid()
                                .substring(2, 10)
                                .toUpperCase();
                        // Both sides are uppercased, so the match ignores letter case. Example: a
                        // uid starting "abCDefghXY" gives the keyword "CDEFGHXY", characters 2 to
                        // 9 of the uid.
                        String keyword = keywordEdit.getText().toString()
                                .toUpperCase();
                        // A wrong keyword closes the screen instead of allowing another try, so
                        // nothing is deleted.
                        if (!keyword.equals(userUid)) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.keyword_mismatch),
                                    Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                    }
                    // The spinner covers both the delete and the anonymous sign-in that follows
                    // it.
                    showProgress();
                    // Delete account
                    user.delete()
                            .addOnCompleteListener(UserDeleteAccountActivity.this,
                                    task -> {
                                        hideProgress();
                                        if (task.isSuccessful()) {
                                            // User account deleted.
                                            // The next sign in will be anonymous
                                            auth.signInAnonymously()
                                                    .addOnCompleteListener(UserDeleteAccountActivity.this,
                                                            innerTask -> {
                                                                boolean signInSuccess
                                                                        = innerTask.isSuccessful();

                                                                // Only a successful new sign-in clears the stored
                                                                // email and sets RESULT_OK; the screen closes either
                                                                // way.
                                                                if (signInSuccess) {
                                                                    // Clear email
                                                                    SharedPreferences.Editor editor = PreferenceManager
                                                                            .getDefaultSharedPreferences(
                                                                                    getApplicationContext())
                                                                            .edit();
                                                                    editor.putString("user_email", "");
                                                                    editor.commit();
                                                                    setResult(Activity.RESULT_OK);
                                                                }
                                                                finish();

                                                            });
                                        } else {
                                            // A failed delete signs the user out and closes the
                                            // screen without setting a result.
                                            auth.signOut();
                                            finish();
                                            hideProgress();
                                        }
                                    });
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        auth = FirebaseAuth.getInstance();
        user = auth.getCurrentUser();
        setContentView(R.layout.user_delete_account);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.show();
        actionBar.setDisplayOptions(1, 1);
        actionBar.setDisplayOptions(2, 2);

        // Find Views
        emailTextRow = (TableRow) findViewById(R.id.row_emailtext);
        passwordRow = (TableRow) findViewById(R.id.row_password);
        keywordInstructionRow = (TextView) findViewById(R.id.row_keywordinstruction);
        keywordRow = (TableRow) findViewById(R.id.row_keyword);

        usernameView = (TextView) findViewById(R.id.usernametext);
        keywordEdit = (EditText) findViewById(R.id.keyword);
        emailView = (TextView) findViewById(R.id.emailtext);
        passwordEdit = (EditText)
                findViewById(R.id.password);

        Button okButton = (Button) findViewById(R.id.okbutton);
        okButton.setOnClickListener(new ActionClickListener(this, 13));

        Button cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(cancelListener);

        // Show username and email
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(
                        this.getApplicationContext());
        savedEmail = settings.getString("user_email", "");
        emailView.setText(savedEmail);
        usernameView.setText(settings.getString("username", ""));
        // An anonymous account has no email or password to show, so it gets the keyword rows; a
        // registered account gets the email and password rows instead.
        if (user.isAnonymous()) {
            // To be allowed to delete account a confirmation
            // keyword must be entered
            emailTextRow.setVisibility(View.GONE);
            passwordRow.setVisibility(View.GONE);
        } else {
            keywordInstructionRow.setVisibility(View.GONE);
            keywordRow.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (progressDialog != null) {
            // Dismisses a progress dialog still showing when the screen stops, for instance while
            // the delete is pending.
            progressDialog.dismiss();
        }
    }
}
