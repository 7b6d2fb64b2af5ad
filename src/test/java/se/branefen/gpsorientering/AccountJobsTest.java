/*
 * Drives the account screens end to end under Robolectric, using the shared cloud test steps. Each
 * test starts the app with a stored username, as a guest, or first registers a user with a known
 * password. It then opens the account, login, change-password, change-email or delete screens,
 * types into their fields and clicks their buttons. Results are checked in the signed-in
 * FirebaseAuth user, in database values read through db, in the default shared preferences and in
 * the latest toast. The main field carries the main screen from the start helpers to
 * accountScreen.
 */
package se.branefen.gpsorientering;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static se.branefen.gpsorientering.CourseFixture.text;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.firebase.LocalStore;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import premium.PremiumStatus;

/** The account screens: anonymous login, create, log out and in, password and email, rename, delete. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends CloudTestSupport {
    /**
     * Set by anna() or directly by a test; accountScreen reads it, so a test must assign it before
     * opening the account screen.
     */
    private MainActivity main;

    /** A signed-in registered user "Anna", started up to the main screen. */
    private String anna() {
        // registered signs the new user in with the password "secret123", which the login,
        // password, email and delete tests type back in.
        String uid = registered("Anna", "anna@example.com", "registered");
        // Seeds the stored email before the start, so the logout and delete tests can check that
        // it is cleared to the empty string.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("user_email", "anna@example.com").commit();
        main = start("Anna");
        return uid;
    }

    /** The account screen, as the main screen's menu item "user" opens it. */
    private UserAccountActivity accountScreen() {
        // Menu item id 6 goes to the main screen's handler; opened then discards the plain started
        // entry and opens the one recorded for a result.
        main.onOptionsItemSelected(new RoboMenuItem(6));
        return (UserAccountActivity) opened(main);
    }

    private static UserAccountActivity loginScreen() {
        // Builds the account screen straight from an intent whose action extra is "login_only",
        // not through the main screen's menu.
        return open(UserAccountActivity.class, new Intent(app(), UserAccountActivity.class).putExtra("action", "login_only"));
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, int id) {
        // performClick runs the listener at once; the idle step after it drains the main looper,
        // so work the click posted there has run before the test asserts.
        screen.findViewById(id).performClick();
        idle();
    }

    private static String pref(String key) {
        // Missing keys read as "", so a cleared preference and an absent one both compare equal to
        // the empty string.
        return PreferenceManager.getDefaultSharedPreferences(app()).getString(key, "");
    }

    @Test
    public void theFirstStartLogsInAnonymously() {
        main = start("Bo");
        // The login state is 0 right after the start and 1 once the login screen has run.
        assertEquals(0, PremiumStatus.getLoginState());
        // follow opens the screen main started last; if it was started for a result, follow waits
        // for it to finish and hands the result back before the asserts.
        Activity login = follow(main);
        assertEquals("login_anonymous", login.getIntent().getStringExtra("action"));
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        assertEquals(1, PremiumStatus.getLoginState());
    }

    @Test
    public void aGuestCreatesAnAccountByEmailAndPassword() {
        main = start("Bo");
        follow(main);
        UserAccountActivity account = accountScreen();
        // The createAccount button turns the same screen into the creation form, which the title
        // check confirms.
        click(account, R.id.createAccount);
        assertEquals(app().getString(R.string.create_account), text(account, R.id.title));
        type(account, R.id.email, "bo@example.com");
        type(account, R.id.password, "Tallar7");
        type(account, R.id.password2, "Tallar7");
        // "Tallar7" is refused with the too-short toast and the screen stays open; "secret123"
        // then passes.
        click(account, R.id.okbutton);
        assertEquals(app().getString(R.string.password_too_short), ShadowToast.getTextOfLatestToast());
        assertFalse(account.isFinishing());
        type(account, R.id.password, "secret123");
        type(account, R.id.password2, "secret123");
        click(account, R.id.okbutton);
        assertTrue(account.isFinishing());
        // The result code is read from the finished screen's shadow.
        assertEquals(219, shadowOf(account).getResultCode());
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertFalse(user.isAnonymous());
        // After creation the account type, the email and the name stored at the start all sit
        // under the new uid.
        assertEquals("registered", db("users/" + user.getUid() + "/account/type"));
        assertEquals("bo@example.com", db("users/" + user.getUid() + "/persondata/email"));
        assertEquals("Bo", db("users/" + user.getUid() + "/persondata/name"));
        assertEquals("bo@example.com", pref("user_email"));
        assertEquals(app().getString(R.string.welcome) + " Bo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aUserLogsOutAndInAgain() {
        String uid = anna();
        UserAccountActivity account = accountScreen();
        click(account, R.id.logout);
        // Logout asks for confirmation; the positive button confirms it. The screen then stays
        // open as the login form, and logging in again restores the same uid.
        CourseFixture.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, PremiumStatus.getLoginState());
        assertEquals("", pref("user_email"));
        assertEquals(app().getString(R.string.login), text(account, R.id.title));
        type(account, R.id.email, "anna@example.com");
        type(account, R.id.password, "secret123");
        click(account, R.id.okbutton);
        assertTrue(account.isFinishing());
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        String uid = anna();
        // Signing out directly leaves no user, so a refused login must keep getCurrentUser null.
        FirebaseAuth.getInstance().signOut();
        UserAccountActivity account = loginScreen();
        type(account, R.id.email, "anna@example.com");
        type(account, R.id.password, "wrong-password");
        click(account, R.id.okbutton);
        assertEquals(app().getString(R.string.authentication_failed), ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void aForgottenPasswordSendsAResetMail() throws Exception {
        anna();
        UserAccountActivity account = loginScreen();
        type(account, R.id.email, "anna@example.com");
        click(account, R.id.forgot_password);
        assertEquals(app().getString(R.string.check_email_) + "anna@example.com", ShadowToast.getTextOfLatestToast());
        // The reset mail is looked up in the local "auth.json" store, where the first entry of
        // "password_reset_mails" must be addressed to the typed email.
        assertEquals("anna@example.com", LocalStore.load("auth.json").getJSONArray("password_reset_mails").getJSONObject(0).get("to"));
        assertTrue(account.isFinishing());
    }

    @Test
    public void aUserChangesThePassword() {
        anna();
        UserAccountActivity account = accountScreen();
        // For a signed-in user the forgot_password button is labelled change password and opens
        // the change-password screen instead of sending a mail.
        assertEquals(app().getString(R.string.change_password), text(account, R.id.forgot_password));
        click(account, R.id.forgot_password);
        UserChangePasswordActivity change = (UserChangePasswordActivity) follow(account);
        // Here password holds the current password and password2 the new one, unlike the creation
        // form, where both fields hold the same new password.
        type(change, R.id.password, "secret123");
        type(change, R.id.password2, "newsecret456");
        click(change, R.id.okbutton);
        assertTrue(change.isFinishing());
        // Proves the change by signing out and trying both passwords; only the new one succeeds.
        FirebaseAuth.getInstance().signOut();
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword("anna@example.com", "secret123").isSuccessful());
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("anna@example.com", "newsecret456").isSuccessful());
    }

    @Test
    public void aUserChangesTheEmail() {
        String uid = anna();
        UserAccountActivity account = accountScreen();
        click(account, R.id.change_email);
        Activity change = opened(account);
        type(change, R.id.email, "anna.new@example.com");
        type(change, R.id.password, "secret123");
        click(change, R.id.okbutton);
        assertTrue(change.isFinishing());
        // Passing the change screen's result back makes the account screen show the new email.
        back(account, change);
        assertEquals("anna.new@example.com", text(account, R.id.emailtext));
        assertEquals("anna.new@example.com", db("users/" + uid + "/persondata/email"));
        FirebaseAuth.getInstance().signOut();
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("anna.new@example.com", "secret123").isSuccessful());
    }

    @Test
    public void aUserRenamesThemselves() {
        String uid = anna();
        UserAccountActivity account = accountScreen();
        type(account, R.id.username, "Annika");
        // The rename is saved on back press, not by a button; idle lets the save run before the
        // preference and the database are read.
        account.onBackPressed();
        idle();
        assertEquals("Annika", pref("username"));
        assertEquals("Annika", db("users/" + uid + "/persondata/name"));
        assertTrue(account.isFinishing());
    }

    @Test
    public void aUserDeletesTheAccountWithTheRightPasswordOnly() {
        String uid = anna();
        UserAccountActivity account = accountScreen();
        click(account, R.id.delete_account);
        Activity delete = opened(account);
        // A wrong password shows the authentication toast and keeps both the delete screen and the
        // signed-in user; the right password finishes the screen.
        type(delete, R.id.password, "wrong-password");
        click(delete, R.id.okbutton);
        assertEquals(app().getString(R.string.authentication_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(delete.isFinishing());
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        type(delete, R.id.password, "secret123");
        click(delete, R.id.okbutton);
        assertTrue(delete.isFinishing());
        // Handing the delete result back finishes the account screen too; both preferences are
        // emptied and the old credentials no longer sign in.
        back(account, delete);
        assertTrue(account.isFinishing());
        assertEquals("", pref("username"));
        assertEquals("", pref("user_email"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword("anna@example.com", "secret123").isSuccessful());
    }

    @Test
    public void aGuestDeletesTheAccountWithTheShownKeyword() {
        main = start("Bo");
        follow(main);
        // The anonymous uid is read before deleting, so the auth store can be searched for it
        // afterwards.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        UserAccountActivity account = accountScreen();
        click(account, R.id.delete_account);
        Activity delete = opened(account);
        // A guest has no password, so the delete is confirmed by typing the delete_guest_keyword
        // string into the keyword field.
        type(delete, R.id.keyword, app().getString(R.string.delete_guest_keyword));
        click(delete, R.id.okbutton);
        assertTrue(delete.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(LocalStore.load("auth.json").toString().contains(uid));
    }
}
