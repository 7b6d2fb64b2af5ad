/*
 * Shows and edits the user's account on one screen whose layout depends on accountState: email and
 * password sign-in (0), an anonymous account offered login or registration (1), a registered
 * account with premium details (2), or account creation (3). onCreate reads the "action" extra,
 * finds the views and loads the saved name, email and premium expiry from default shared
 * preferences. It then picks a state and calls updateViews, which hides every control and shows
 * the set for that state. Click listeners first check the network and the server, then either
 * switch action and accountState and redraw, or call Firebase Auth, whose completion callbacks
 * write preferences or the Realtime Database and mostly finish the activity. Child screens report
 * back through onActivityResult by request code, and PremiumBilling reloads subscription data when
 * premium screens return or the screen resumes after the store page.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.mapimport.ProductListener;
import app.mapimport.NetworkUtils;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import com.google.firebase.database.ValueEventListener;

import premium.PremiumStatus;
import util.TextUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserAccountActivity extends AppCompatActivity
        implements ProductListener {

    /**
     * Set once in onCreate and used for the sign-in, sign-out, registration and reset calls in the
     * listeners; some methods call FirebaseAuth.getInstance() again instead.
     */
    FirebaseAuth auth;

    // GUI variables

    TextView titleView = null;
    /**
     * Prefilled with the saved name in onCreate, and read by the create path,
     * onRegistrationComplete and onBackPressed, which saves an edited name on exit.
     */
    EditText usernameEdit = null;
    private TextView emailTextView = null;
    EditText emailEdit = null;
    EditText passwordEdit = null;
    EditText password2Edit = null;
    private TextView premiumStatusView = null;
    private TextView premiumActiveUntilView = null;
    private TextView premiumRenewView = null;
    private TextView premiumPlatformView = null;
    private Button manageSubscriptionButton = null;
    private Button okButton = null;
    private Button loginButton = null;
    private Button createAccountButton = null;
    TextView forgotPasswordView = null;
    private TextView changeEmailView = null;
    private TextView accountTitleView = null;
    private TextView accountHelpView = null;
    private TextView accountDividerView = null;
    private TextView premiumHelpView = null;
    private Button premiumButton = null;
    private LinearLayout buttonRow = null;
    private TextView logoutView = null;
    private TextView deleteAccountView = null;

    private TableRow usernameRow = null;
    private TableRow emailTextRow = null;
    private TableRow emailEditRow = null;
    private TableRow passwordRow = null;
    private TableRow password2Row = null;

    // Account states:
    // 0 login with email and password
    // 1 anonymous account
    // 2 registered account
    // 3 create account
    int accountState = 1;

    /**
     * Holds the intent's "action" extra after onCreate, or "login_only" when the login state is
     * chosen there. The value "login_only" also tells
     * okListener to skip the password confirmation check and to sign in instead of creating an
     * account.
     */
    private String action = "";
    /**
     * Name as loaded in onCreate; onBackPressed compares the field against it so preferences and
     * the database are written only when the name really changed.
     */
    private String savedUsername = "";
    /**
     * Holds the stored or passed-in address, and during registration the address being registered,
     * because onRegistrationComplete runs later and stores it from here.
     */
    String userEmail = "";
    String userPassword = "";
    String savedEmail = "";

    boolean allowUpdates = true;

    /**
     * Read from preferences in onCreate; updateViews shows the active-until line only when this is
     * above zero.
     */
    long premiumExpireTime = -1; // -1 when no expire time is stored
    /**
     * Compared in updateViews: for the one value tested there the platform note replaces the
     * renewal text and the manage button.
     */
    String platform = "";
    /**
     * updateViews shows renewal text and the manage button only for 1 or 2; setSubscriptionState
     * stores every value except 3 directly.
     */
    int subscriptionState = 0; // 0 none, 1 ongoing subscription, 2 cancelled

    /**
     * Set just before the store page opens and cleared in onResume, so subscriptions are reloaded
     * once when the user comes back.
     */
    boolean needsRefresh = false;

    /**
     * Both stay null until setSubscriptionState(3) runs with a signed-in user; they are kept as
     * fields so onStop can detach the listener.
     */
    DatabaseReference databaseRef = null;
    ValueEventListener databaseListener = null;

    /**
     * Holds the dialog from the latest showProgress call; hideProgress and onStop dismiss this
     * one.
     */
    private ProgressDialog progressDialog = null;

    public final static int DEFAULT_MODE = 0;

    /**
     * Set in onCreate from PremiumBilling.getInstance; onActivityResult and onResume call
     * loadSubscriptions on it, so those paths rely on onCreate having reached that point.
     */
    private PremiumBilling syncManager = null;

    // Show a "Please wait" progress dialog
    final void showProgress() {
        // Each call builds a fresh dialog and replaces the field, so hideProgress only reaches the
        // most recent one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();
    }

    // Hide progress dialog
    final void hideProgress() {
        // The null check covers calls before any dialog exists, for example onStop right after
        // creation; the field is not cleared, so later calls dismiss the same dialog again.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Checks stop at the first failure, so at most one toast appears: empty first, then characters
     * rejected by TextUtil.hasInvalidChars or an "@", then a length over 32. Example: a
     * 32-character plain name passes, a 33-character one fails only the length check, and "a@b"
     * fails the character check. Returns true without any toast.
     */
    final boolean isValidUsername(String username) {
        boolean isValid = true;
        if (username.equals("")) {
            isValid = false;
            Toast.makeText(getApplicationContext(),
                    this.getString(R.string.illegal_name_empty),
                    Toast.LENGTH_SHORT).show();
        } else {
            if (TextUtil.hasInvalidChars(username)
                    || username.contains("@")) {
                isValid = false;
                Toast.makeText(getApplicationContext(),
                        this.getString(R.string.illegal_name_char),
                        Toast.LENGTH_SHORT).show();
            } else {
                if (username.length() > 32) {
                    isValid = false;
                    Toast.makeText(getApplicationContext(),
                            this.getString(R.string.illegal_name_long),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
        return isValid;
    }

    // Update GUI

    final void updateViews() {
        // Everything is hidden first so each case lists only what it shows and nothing from the
        // previous state stays visible; an accountState outside 0 to 3 leaves all these controls
        // hidden.
        titleView.setVisibility(View.GONE);
        usernameRow.setVisibility(View.GONE);
        emailTextRow.setVisibility(View.GONE);
        emailEditRow.setVisibility(View.GONE);
        passwordRow.setVisibility(View.GONE);
        password2Row.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);
        createAccountButton.setVisibility(View.GONE);
        forgotPasswordView.setVisibility(View.GONE);
        changeEmailView.setVisibility(View.GONE);
        accountTitleView.setVisibility(View.GONE);
        accountHelpView.setVisibility(View.GONE);
        accountDividerView.setVisibility(View.GONE);
        premiumStatusView.setVisibility(View.GONE);
        premiumActiveUntilView.setVisibility(View.GONE);
        premiumRenewView.setVisibility(View.GONE);
        manageSubscriptionButton.setVisibility(View.GONE);
        premiumPlatformView.setVisibility(View.GONE);
        premiumHelpView.setVisibility(View.GONE);
        premiumButton.setVisibility(View.GONE);
        logoutView.setVisibility(View.GONE);
        deleteAccountView.setVisibility(View.GONE);
        buttonRow.setVisibility(View.GONE);
        switch (accountState) {
            case 0:
                // Login with email and password
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(R.string.login);
                emailEditRow.setVisibility(View.VISIBLE);
                passwordRow.setVisibility(View.VISIBLE);
                passwordEdit.setHint("");
                okButton.setVisibility(View.VISIBLE);
                buttonRow.setVisibility(View.VISIBLE);
                // In this state the link sends a reset email, because forgotPasswordListener
                // chooses by accountState and by whether the password field is empty.
                forgotPasswordView.setVisibility(View.VISIBLE);
                forgotPasswordView.setText(R.string.forgot_password);
                break;

            case 1:
                // accountState = 1
                // Present if willing to log in or create account
                // Anonymous account,
                // wanting to upgrade to real account
                usernameRow.setVisibility(View.VISIBLE);
                accountTitleView.setVisibility(View.VISIBLE);
                accountHelpView.setVisibility(View.VISIBLE);
                accountDividerView.setVisibility(View.VISIBLE);
                loginButton.setVisibility(View.VISIBLE);
                createAccountButton.setVisibility(View.VISIBLE);
                deleteAccountView.setVisibility(View.VISIBLE);
                premiumHelpView.setVisibility(View.VISIBLE);
                premiumButton.setVisibility(View.VISIBLE);
                break;

            case 2:
                // accountState = 2
                // Registered user logged in
                usernameRow.setVisibility(View.VISIBLE);
                emailTextRow.setVisibility(View.VISIBLE);
                // The stored premium_account flag decides whether any premium details appear, and
                // PremiumStatus.isPremium then splits them into active and expired, so a flag left
                // set after the period ends shows the expired line.
                SharedPreferences settings
                        = PreferenceManager.getDefaultSharedPreferences(this);
                boolean premium = settings.getBoolean("premium_account", false);
                if (premium) {
                    Date date = new Date(premiumExpireTime);
                    // Formats premiumExpireTime as year-month-day in the device's default time
                    // zone; the same text feeds both the active and the expired message.
                    SimpleDateFormat dateFormat
                            = new SimpleDateFormat("yyyy-MM-dd");
                    String expString = dateFormat.format(date);
                    if (PremiumStatus.isPremium(this)) {
                        premiumStatusView.setVisibility(View.VISIBLE);
                        premiumStatusView.setText(R.string.account_type_premium);
                        // Without a positive expiry the premium label still shows, but no end date
                        // and no renewal information.
                        if (premiumExpireTime > 0) {
                            premiumActiveUntilView.setVisibility(View.VISIBLE);
                            String expireString
                                    = getString(R.string.premium_active_until)
                                    + " " + expString;
                            premiumActiveUntilView.setText(expireString);
                            // True for an ongoing (1) or cancelled (2) subscription and false for
                            // 0, where no subscription is recorded, so the manage button is
                            // offered only when there is something to manage.
                            boolean renewalAllowed
                                    = subscriptionState == 1
                                    || subscriptionState == 2;
                            // Premium active, check if subscription or not
                            if (platform.equals("apple")) {
                                premiumPlatformView.setVisibility(View.VISIBLE);
                            } else {
                                if (renewalAllowed) {
                                    premiumRenewView.setVisibility(View.VISIBLE);
                                    manageSubscriptionButton.setVisibility(View.VISIBLE);
                                    // A cancelled subscription keeps the manage button but shows
                                    // the cancelled text instead of the ongoing one.
                                    if (subscriptionState == 2) {
                                        premiumRenewView.setText(R.string.premium_subscription_cancelled);
                                    } else {
                                        premiumRenewView.setText(R.string.premium_ongoing_subscription);
                                    }
                                }
                            }
                        }
                    } else {
                        // Premium expired
                        String expireString
                                = getString(R.string.premium_expired)
                                + " " + expString;
                        // An expired premium shows the date it ended and offers the premium button
                        // again, as for users who never had premium.
                        premiumStatusView.setVisibility(View.VISIBLE);
                        premiumStatusView.setText(expireString);
                        premiumHelpView.setVisibility(View.VISIBLE);
                        premiumButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No premium: show help text and premium button
                    premiumHelpView.setVisibility(View.VISIBLE);
                    premiumButton.setVisibility(View.VISIBLE);
                }

                buttonRow.setVisibility(View.VISIBLE);
                logoutView.setVisibility(View.VISIBLE);
                deleteAccountView.setVisibility(View.VISIBLE);
                // Same view as the state 0 link but relabelled; in state 2 forgotPasswordListener
                // always opens the change password screen.
                forgotPasswordView.setVisibility(View.VISIBLE);
                forgotPasswordView.setText(R.string.change_password);
                changeEmailView.setVisibility(View.VISIBLE);
                break;

            case 3:
                // accountState = 3
                // Create account
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(R.string.create_account);
                usernameRow.setVisibility(View.VISIBLE);
                emailEditRow.setVisibility(View.VISIBLE);
                passwordRow.setVisibility(View.VISIBLE);
                password2Row.setVisibility(View.VISIBLE);
                okButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Only asks for confirmation; the sign-out itself runs in dialogListener when OK is pressed,
     * and dialogCancelListener just closes the dialog.
     */
    View.OnClickListener logoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ask for confirmation
            AlertDialog.Builder dialog = new AlertDialog.Builder(
                    UserAccountActivity.this);
            dialog.setCancelable(true);
            dialog.setTitle(getString(R.string.confirm_logout));
            dialog.setPositiveButton(getString(R.string.ok),
                    dialogListener);
            dialog.setNegativeButton(getString(R.string.cancel),
                    dialogCancelListener);
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.show();
        }


    };

    /**
     * Signs out and right away signs in anonymously so the app still has a current user. On
     * success the stored email is cleared and the screen switches to the login state with action
     * "login_only", so the next submit signs in to another account; on failure a toast shows and
     * the activity finishes.
     */
    DialogInterface.OnClickListener dialogListener
            = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int buttonId) {
            showProgress();
            auth.signOut();
            // Continue with an anonymous account
            auth.signInAnonymously()
                    .addOnCompleteListener(UserAccountActivity.this,
                            task -> {
                                boolean signInSuccess = task.isSuccessful();

                                if (signInSuccess) {
                                    hideProgress();
                                    // Clear email
                                    SharedPreferences.Editor editor =
                                            PreferenceManager
                                                    .getDefaultSharedPreferences(
                                                            getApplicationContext())
                                                    .edit();
                                    editor.putString("user_email", "");
                                    // commit writes synchronously, so the cleared email is on disk
                                    // before the login layout is drawn.
                                    editor.commit();
                                    action = "login_only";
                                    accountState = 0;
                                    updateViews();
                                } else {

                                    // Sign in failed, assume
                                    // we are offline.
                                    hideProgress();
                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.failed_to_connect_to_server),
                                            Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            });
            // The confirmation dialog closes right away, while the progress dialog covers the wait
            // for the anonymous sign-in.
            dialog.cancel();
        }
    };

    /**
     * Nothing at all happens when NetworkUtils.isOnline is false; only an online device with a
     * reachable server switches to state 3 with action "create_account".
     */
    View.OnClickListener createAccountListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (NetworkUtils.isOnline(UserAccountActivity.this)) {
                if (!NetworkUtils
                        .isServerReachable()) {
                    // Offline or server down
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_connect_to_server),
                            Toast.LENGTH_SHORT).show();
                } else {
                    action = "create_account";
                    accountState = 3;
                    updateViews();
                }
            }
        }
    };

    /**
     * Shared by the login state (0) and the create state (3), with action choosing the path. The
     * username check runs only when creating an account, since the username row is hidden in the
     * login state.
     */
    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Offline gives no message and no change; only the reachable-server branch goes on to
            // read the form.
            if (NetworkUtils.isOnline(UserAccountActivity.this)) {
                if (!NetworkUtils
                        .isServerReachable()) {
                    // Offline or server down
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_connect_to_server),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Online and server up
                    showProgress();
                    // All four fields are read in every state, including rows hidden in the
                    // current layout.
                    String username = usernameEdit.getText().toString();
                    String email1 = emailEdit.getText().toString();
                    String password = passwordEdit.getText().toString();
                    String password2 = password2Edit.getText().toString();

                    //validate the form
                    if (!action.equals("login_only") && !isValidUsername(username)) {
                        hideProgress();
                        return;
                    }

                    // The password confirmation is only shown when
                    // creating an account
                    if (!action.equals("login_only")
                            && !password2.equals(password)) {
                        hideProgress();
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.password_mismatch),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Login path: the typed name is saved whatever the outcome, and the activity
                    // finishes on success and failure alike, with a toast only on failure. In the
                    // login layout the name row is hidden, so the saved value is the prefilled
                    // name.
                    if (action.equals("login_only")) {
                        auth.signInWithEmailAndPassword(
                                        email1, password)
                                .addOnCompleteListener(UserAccountActivity.this,
                                        task -> {
                                            hideProgress();
                                            // Save the username
                                            SharedPreferences.Editor editor =
                                                    PreferenceManager.getDefaultSharedPreferences(
                                                            getApplicationContext()).edit();
                                            editor.putString("username", username);
                                            editor.commit();
                                            if (!task.isSuccessful()) {
                                                // Illegal email and/or password
                                                Toast.makeText(
                                                        getApplicationContext(),
                                                        getString(R.string.authentication_failed),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                            finish();
                                        });
                    } else {
                        // The user is added to the server database
                        // in the result listener.
                        userEmail = email1;
                        auth.createUserWithEmailAndPassword(
                                        email1, password)
                                .addOnCompleteListener(UserAccountActivity.this,
                                        task -> onRegistrationComplete(task));
                    }
                }
            }
        }
    };

    /**
     * On success saves email and name to preferences, writes the account type "registered" plus
     * email and name under users/<uid> in the Realtime Database, greets the user and finishes with
     * result code 219. On failure it shows a dedicated toast for ERROR_EMAIL_ALREADY_IN_USE,
     * otherwise the exception's localized message, and stays open so the form can be corrected.
     */
    final void onRegistrationComplete(Task<AuthResult> task) {
        boolean signInSuccess = task.isSuccessful();
        if (signInSuccess) {
            String username = usernameEdit.getText()
                    .toString();
            SharedPreferences.Editor editor =
                    PreferenceManager.getDefaultSharedPreferences(
                            getApplicationContext()).edit();
            editor.putString("user_email", userEmail);
            editor.putString("username", username);
            editor.commit();
            // A successful createUserWithEmailAndPassword signs the new user in, so the current
            // user here is the account just created.
            FirebaseUser user = FirebaseAuth.getInstance()
                    .getCurrentUser();
            final String uid = user.getUid();

            // Add user to database
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference myRef = database.getReference();

            // Three separate setValue calls rather than one update; each is sent on its own and
            // none is awaited before the activity finishes.
            myRef.child("users").child(uid)
                    .child("account").child("type")
                    .setValue("registered");

            myRef.child("users").child(uid)
                    .child("persondata").child("email")
                    .setValue(userEmail);

            myRef.child("users").child(uid)
                    .child("persondata").child("name")
                    .setValue(username);

            hideProgress();

            String welcomeString = getString(R.string.welcome)
                    + " " + username;
            Toast.makeText(getApplicationContext(),
                            welcomeString,
                            Toast.LENGTH_LONG)
                    .show();
            // The caller receives 219 as the result code rather than RESULT_OK.
            setResult(219);
            finish();
        } else {
            hideProgress();
            // An email address already in use gets its own message
            Exception exception = task.getException();
            // Firebase reports the duplicate address through the error code string, so the check
            // needs both the type test and the code comparison.
            if (exception instanceof FirebaseAuthException
                    && ((FirebaseAuthException) exception).getErrorCode()
                            .equals("ERROR_EMAIL_ALREADY_IN_USE")) {
                Toast.makeText(getApplicationContext(),
                                R.string.email_already_in_use,
                                Toast.LENGTH_LONG)
                        .show();
            } else {
                // Show the exception message, for example
                // "The email address is badly formatted."
                String toastMessage = exception
                        .getLocalizedMessage();
                Toast.makeText(getApplicationContext(),
                                toastMessage,
                                Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Only switches to the login layout without contacting Firebase; the actual sign-in happens in
     * okListener, which signs in when action is "login_only".
     */
    View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (NetworkUtils.isOnline(UserAccountActivity.this)) {
                if (!NetworkUtils
                        .isServerReachable()) {
                    // Offline or server down
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_connect_to_server),
                            Toast.LENGTH_SHORT).show();
                } else {
                    action = "login_only";
                    accountState = 0;
                    updateViews();
                }
            }
        }
    };

    /**
     * Request 65, like 64 from the menu, makes onActivityResult recompute the account state and
     * reload subscriptions when the premium screen returns, whatever its result; start_image 2 is
     * passed to that screen as given.
     */
    View.OnClickListener premiumListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (NetworkUtils.isOnline(UserAccountActivity.this)) {
                if (!NetworkUtils
                        .isServerReachable()) {
                    // Offline or server down
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_connect_to_server),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(
                            UserAccountActivity.this,
                            PremiumPresentationActivity.class);
                    Bundle extras = new Bundle();
                    extras.putInt("start_image", 2);
                    intent.putExtras(extras);
                    startActivityForResult(intent, 65);
                }
            }
        }
    };

    /**
     * One link with two roles. With an empty password field in any state but 2 it sends a reset
     * email to the typed address; in state 2, or with a password typed, it opens
     * UserChangePasswordActivity.
     */
    View.OnClickListener forgotPasswordListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (NetworkUtils.isOnline(
                    UserAccountActivity.this)) {
                if (!NetworkUtils
                        .isServerReachable()) {
                    // Offline or server down
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_connect_to_server),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Server up and running
                    String passwordText
                            = passwordEdit.getText()
                            .toString();
                    // Example: in state 0 with an email filled in and no password, a reset email
                    // is sent; typing any password first opens the change password screen instead.
                    if (passwordText.equals("") &&
                            accountState != 2) {
                        // Send a password reset email
                        InputMethodManager imm
                                = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden first so the result toast is not covered.
                        imm.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
                        String emailText = emailEdit.getText().toString();
                        // On success the activity finishes after showing the address the mail went
                        // to; on failure it stays open so the address can be corrected.
                        auth.sendPasswordResetEmail(emailText)
                                .addOnCompleteListener(UserAccountActivity.this,
                                        task -> {
                                            hideProgress();
                                            if (task.isSuccessful()) {
                                                String checkEmail = getString(R.string.check_email_)
                                                        + emailText;
                                                Toast.makeText(
                                                        getApplicationContext(),
                                                        checkEmail,
                                                        Toast.LENGTH_SHORT).show();
                                                finish();
                                            } else {
                                                Toast.makeText(getApplicationContext(),
                                                        getString(R.string.email_not_sent),
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                            }
                                        });
                    } else {
                        // Change password
                        Intent intent = new Intent(UserAccountActivity.this,
                                UserChangePasswordActivity.class);
                        startActivity(intent);
                    }
                }
            }
        }
    };

    View.OnClickListener changeEmailListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (NetworkUtils.isOnline(
                    UserAccountActivity.this)) {
                if (!NetworkUtils
                        .isServerReachable()) {
                    // Offline or server down
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_connect_to_server),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Server up and running
                    Intent intent = new Intent(UserAccountActivity.this,
                            UserChangeEmailActivity.class);
                    // Request 56 makes onActivityResult reload the address from preferences, which
                    // it does for any result code.
                    startActivityForResult(intent, 56);
                }
            }
        }
    };

    // Delete login and delete user from server
    View.OnClickListener deleteAccountListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(UserAccountActivity.this,
                    UserDeleteAccountActivity.class);
            // Request 61 makes onActivityResult finish this activity when the delete screen
            // returns, whether or not the account was deleted.
            startActivityForResult(intent, 61);
        }
    };

    DialogInterface.OnClickListener dialogCancelListener
            = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog,int id) {
            dialog.cancel();
        }
    };

    // State 3 loads the subscription state from the user database
    public void setSubscriptionState(int stateIn) {
        // Any other value is stored as it is. 3 instead starts listening to users/<uid>/account
        // with a callback built for state 3, and does nothing when no user is signed in.
        if (stateIn == 3) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                String userUid = user.getUid();
                FirebaseDatabase database = FirebaseDatabase.getInstance();
                databaseRef = database.getReference("users/" + userUid + "/account");
                // Set back to true on every load request before the callback is attached.
                allowUpdates = true;
                // Listen for the account data
                databaseListener
                        = new BillingAndDataCallback(this, 3);
                databaseRef.a(databaseListener);
            }
        } else {
            // Set state directly without loading
            subscriptionState = stateIn;
        }
    }

    // GUI intents

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Each request code is checked in its own if, and resultCode is not looked at in this
        // method.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 56) {
            // Reload the email address
            SharedPreferences settings =
                    PreferenceManager.getDefaultSharedPreferences(
                            getApplicationContext());
            // UserChangeEmailActivity writes the new address to preferences on success, so reading
            // it back here updates both email views; after a cancel the value is unchanged.
            userEmail =
                    settings.getString("user_email", "");
            emailEdit.setText(userEmail);
            emailTextView.setText(userEmail);
        }

        if (requestCode == 61) {
            finish();
        }

        // 64 comes from the menu's premium screen and 65 from the premium button. accountState is
        // recomputed here, but updateViews is not called in this method, and with no current user
        // the state is left as it was.
        if (requestCode == 64
                || requestCode == 65) {
            // Update the account state and reload subscriptions
            FirebaseUser user;
            user = FirebaseAuth.getInstance()
                    .getCurrentUser();
            if (user != null) {
                if (user.isAnonymous()) {
                    accountState = 1;
                } else {
                    // The account is a valid registered account
                    accountState = 2;
                    SharedPreferences settings =
                            PreferenceManager.getDefaultSharedPreferences(
                                    this);
                    userEmail =
                            settings.getString("user_email", "");
                    emailEdit.setText(userEmail);
                    emailTextView.setText(userEmail);
                }
            }
            // Runs for both request codes even when no user is signed in.
            syncManager.loadSubscriptions(this);
        }
    }

    // Return, save user name if it has changed.
    @Override
    public void onBackPressed() {
        // Back saves an edited name before closing. An invalid name only gets its toast and is
        // dropped, but finish runs in every case; an empty field shows the empty-name toast even
        // when the name was never touched.
        String username = usernameEdit.getText().toString();
        if (isValidUsername(username)) {
            if (!username.equals(savedUsername)) {
                SharedPreferences.Editor editor =
                        PreferenceManager.getDefaultSharedPreferences(
                                this).edit();
                // A changed valid name is saved locally first and then, when a user is signed in,
                // written to users/<uid>/persondata/name.
                editor.putString("username", username);
                editor.commit();
                FirebaseUser user = FirebaseAuth
                        .getInstance().getCurrentUser();
                if (user != null) {
                    String userUid = user.getUid();
                    FirebaseDatabase database = FirebaseDatabase.getInstance();
                    DatabaseReference myRef = database.getReference();
                    myRef.child("users").child(userUid)
                            .child("persondata").child("name").setValue(username);
                }
                Toast.makeText(getApplicationContext(),
                        "Name changed to " + username, Toast.LENGTH_SHORT).show();
            }
        }
        finish();
    }

    /**
     * Opens the store's subscription page with ACTION_VIEW and sets needsRefresh first, so
     * onResume reloads subscriptions once the user comes back.
     */
    View.OnClickListener manageSubscriptionListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reload subscriptions when the activity is resumed
            needsRefresh = true;
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/subscriptions"));
            startActivity(browserIntent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        auth = FirebaseAuth.getInstance();
        FirebaseUser user;
        SharedPreferences settings;
        user = FirebaseAuth.getInstance().getCurrentUser();
        // The launching intent is expected to carry extras with an "action" string;
        // "login_anonymous", "create_account" and "login_only" are handled, and any other value
        // falls through to the current user's own state.
        Bundle extras = getIntent().getExtras();
        action = extras.getString("action");
        // This path never shows a layout: it signs in anonymously and finishes, or finishes at
        // once when offline or when the server is unreachable, and the return below skips the rest
        // of onCreate.
        if (action.equals("login_anonymous")) {
            // Sign in anonymously if online
            if (NetworkUtils.isOnline(
                    UserAccountActivity.this)) {
                if (!NetworkUtils
                        .isServerReachable()) {
                    // Offline or server down
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_connect_to_server),
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    showProgress();
                    // Server up and running, now log in anonymously
                    auth.signInAnonymously()
                            .addOnCompleteListener(UserAccountActivity.this,
                                    task -> {
                                        hideProgress();
                                        boolean signInSuccess = task.isSuccessful();
                                        if (!signInSuccess) {
                                            // Sign in failed, assume
                                            // we are offline.
                                            Toast.makeText(getApplicationContext(),
                                                    getString(R.string.failed_to_connect_to_server),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                        finish();
                                    });
                }
            } else {
                // Offline
                finish();
            }
            return;
        }
        setContentView(R.layout.user_account);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.show();
        // Each call sets one display option bit with a mask equal to that bit, so other display
        // options keep their values.
        actionBar.setDisplayOptions(1, 1);
        actionBar.setDisplayOptions(2, 2);

        // Find GUI components. First top area (Name).
        titleView = (TextView) findViewById(R.id.title);
        usernameEdit = (EditText)
                findViewById(R.id.username);

        // Email area
        emailTextView = (TextView) findViewById(R.id.emailtext);
        emailEdit = (EditText) findViewById(R.id.email);

        // Password and password confirmation (create account)
        passwordEdit = (EditText) findViewById(R.id.password);
        password2Edit = (EditText) findViewById(R.id.password2);

        // Premium status area
        premiumStatusView = (TextView) findViewById(R.id.premium_status);
        premiumActiveUntilView = (TextView) findViewById(R.id.premium_active_until);
        premiumRenewView = (TextView) findViewById(R.id.premium_renew);
        premiumPlatformView = (TextView) findViewById(R.id.premium_platform);
        manageSubscriptionButton
                = (Button) findViewById((R.id.manage_subscription));
        manageSubscriptionButton.setOnClickListener(manageSubscriptionListener);

        // Ok, Create account, Login buttons
        okButton = (Button) findViewById(R.id.okbutton);
        okButton.setOnClickListener(new ClickDispatcher(this, 8));

        loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(loginListener);

        createAccountButton = (Button) findViewById(R.id.createAccount);
        createAccountButton.setOnClickListener(createAccountListener);

        // Now the general middle area

        buttonRow = (LinearLayout) findViewById(R.id.row1);

        forgotPasswordView
                = (TextView) findViewById(R.id.forgot_password);
        forgotPasswordView.setOnClickListener(forgotPasswordListener);

        changeEmailView
                = (TextView) findViewById(R.id.change_email);
        changeEmailView.setOnClickListener(changeEmailListener);

        logoutView = (TextView) findViewById(R.id.logout);
        logoutView.setOnClickListener(logoutListener);

        deleteAccountView
                = (TextView) findViewById(R.id.delete_account);
        deleteAccountView.setOnClickListener(deleteAccountListener);

        // Create account info
        accountTitleView = (TextView) findViewById(R.id.accountTitle);
        accountHelpView = (TextView) findViewById(R.id.accountHelp);
        accountDividerView = (TextView) findViewById(R.id.accountDivider);

        // Special area for premium subscription offers

        premiumHelpView = (TextView) findViewById(R.id.premiumHelp);
        premiumButton = (Button) findViewById(R.id.premium_button);
        premiumButton.setOnClickListener(premiumListener);

        // Find the rows used to vary presentation (TableRows)
        usernameRow = (TableRow) findViewById(R.id.row_username);
        emailTextRow = (TableRow) findViewById(R.id.row_emailtext);
        emailEditRow = (TableRow) findViewById(R.id.row_emailedit);
        passwordRow = (TableRow) findViewById(R.id.row_password);
        password2Row = (TableRow) findViewById(R.id.row_password2);


        settings = PreferenceManager.getDefaultSharedPreferences(this
                .getApplicationContext());

        savedUsername = settings.getString("username", "");
        usernameEdit.setText(savedUsername);

        userEmail = settings.getString("user_email", "");
        // An "email" extra overrides the stored address only for the two fields shown; it is not
        // saved to preferences here.
        if (extras.containsKey("email")) {
            // The email address may be passed by the caller
            userEmail = extras.getString("email");
        }
        emailEdit.setText(userEmail);
        emailTextView.setText(userEmail);

        // -1 marks a missing expiry, which updateViews treats as no end date.
        premiumExpireTime = settings.getLong(
                "premium_expire_time", -1);

        // Example: "create_account" always gives state 3; "login_only" or no signed-in user gives
        // 0 and forces action to "login_only" so okListener signs in; otherwise an anonymous user
        // gives 1 and a registered user 2.
        if (action.equals("create_account")) {
            accountState = 3;
        } else {
            if (action.equals("login_only") || user == null) {
                action = "login_only";
                accountState = 0;
            } else {
                if (user.isAnonymous()) {
                    accountState = 1;
                } else {
                    // The account is a valid registered account
                    accountState = 2;
                }
            }
        }
        // Draw views now that the values have been loaded
        updateViews();

        // getInstance takes the Application context, and loadSubscriptions receives this activity,
        // which implements ProductListener.
        syncManager = PremiumBilling.getInstance(getApplication());
        syncManager.loadSubscriptions(this);

        TextView tv = (TextView) findViewById(R.id.privacy_link);
        // LinkMovementMethod makes links in the privacy text clickable.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Adds one item with id 2, the only id onOptionsItemSelected handles itself; returning
        // true shows the menu.
        menu.add(Menu.NONE, 2, Menu.NONE,
                R.string.strava_connection
        );

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any other id, including the action bar's home button, is passed to the superclass.
        switch (item.getItemId()) {
            case 2:
                // Without active premium the premium screen opens with start_image 3 under request
                // 64, which reloads account and subscriptions on return. With premium
                // StravaConnectionActivity opens under request 43, which onActivityResult does not
                // act on.
                if (!PremiumStatus.isPremium(this)) {
                    // Not premium or not in active premium period
                    // Open premium info activity
                    Intent intent = new Intent(
                            UserAccountActivity.this,
                            PremiumPresentationActivity.class);
                    Bundle extras = new Bundle();
                    extras.putInt("start_image", 3);
                    intent.putExtras(extras);
                    startActivityForResult(intent, 64);
                } else {
                    // Start Strava activation activity
                    Intent intent = new Intent(this,
                            StravaConnectionActivity.class);
                    startActivityForResult(intent, 43);
                }
                return true;

             }
        // The method is not processed here
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload subscriptions if requested
        if (needsRefresh) {
            // Cleared before reloading, so a later resume without a new store visit does not
            // reload again.
            needsRefresh = false;
            syncManager.loadSubscriptions(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses a progress dialog still showing when the screen stops and detaches the account
        // listener added by setSubscriptionState. Nothing in this class attaches it again on
        // restart.
        hideProgress();
        if (databaseRef != null
                && databaseListener != null) {
            databaseRef.removeEventListener(databaseListener);
        }
    }

}
