/*
 * Drives the welcome screen's text field and OK button and follows the account screen it starts
 * for a result. The typed text decides the action extra: a plain name gives login_anonymous, an
 * unknown email create_account, and an email with an existing account login_only. Each path ends
 * in back(), which hands the account screen's result to the welcome screen and checks that it
 * moves on to the start synchronization. The tests then check the stored username and the Firebase
 * user.
 */
package se.branefen.gpsorientering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.branefen.gpsorientering.StartChainTest.next;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The welcome: a name logs in anonymously, an email address through an account; either stores the username. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    @Rule
    public TemporaryFolder store = new TemporaryFolder();

    /**
     * Built fresh before each test from the launcher's intent on a clean install.
     */
    private WelcomeActivity welcome;

    @Before
    public void startToWelcome() {
        CloudTestSupport.freshStore(store.getRoot());
        // With no stored username the launcher's next start is the welcome screen, which is built
        // from that intent.
        Intent intent = next(Robolectric.buildActivity(GpsOrienteringMain.class).setup().get());
        welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
    }

    private Intent typeAndOk(String text) {
        ((EditText) welcome.findViewById(R.id.username)).setText(text);
        welcome.findViewById(R.id.okbutton).performClick();
        ShadowLooper.idleMainLooper();
        // The account screen is started for a result, so the request comes from the for-result
        // queue; back() needs the same intent to deliver the answer.
        return shadowOf(welcome).getNextStartedActivityForResult().intent;
    }

    private String username() {
        // Empty string while no username has been stored.
        return PreferenceManager.getDefaultSharedPreferences(welcome).getString("username", "");
    }

    /** The account screen finishes with its result; the welcome then moves on to the synchronization. */
    private void back(Intent request, UserAccountActivity account) {
        ShadowLooper.idleMainLooper();
        assertTrue(account.isFinishing());
        // The result is delivered by hand, because Robolectric does not pass one activity's result
        // to another on its own.
        shadowOf(welcome).receiveResult(request, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        assertEquals(SynchronizeAtStartActivity.class.getName(), next(welcome).getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void aNameLogsInAnonymously() {
        Intent request = typeAndOk("Anna");
        assertEquals("login_anonymous", request.getStringExtra("action"));
        // For a plain name the username is stored at once, before the account screen runs.
        assertEquals("Anna", username());
        back(request, Robolectric.buildActivity(UserAccountActivity.class, request).setup().get());
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
    }

    @Test
    public void aNewEmailCreatesTheAccountWithTheName() {
        Intent request = typeAndOk("anna@example.com");
        assertEquals("create_account", request.getStringExtra("action"));
        // For an email nothing is stored yet; the username comes from the account step.
        assertEquals("", username());
        UserAccountActivity account = Robolectric.buildActivity(UserAccountActivity.class, request).setup().get();
        // The typed email is passed on and prefilled on the account screen.
        assertEquals("anna@example.com", ((EditText) account.findViewById(R.id.email)).getText().toString());
        ((EditText) account.findViewById(R.id.username)).setText("Anna");
        ((EditText) account.findViewById(R.id.password)).setText("secret12");
        ((EditText) account.findViewById(R.id.password2)).setText("secret12");
        account.findViewById(R.id.okbutton).performClick();
        back(request, account);
        assertEquals("Anna", username());
        assertFalse(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
    }

    @Test
    public void anEmailWithAnAccountLogsInWithItsPasswordAndTakesItsName() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bo@example.com", "secret12");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseDatabase.getInstance().getReference("users").child(uid).child("persondata").child("name").setValue("Bo");
        // Signing out leaves no current user, so the welcome starts from a signed-out state with
        // an email that already has an account.
        FirebaseAuth.getInstance().signOut();
        Intent request = typeAndOk("bo@example.com");
        assertEquals("login_only", request.getStringExtra("action"));
        UserAccountActivity account = Robolectric.buildActivity(UserAccountActivity.class, request).setup().get();
        ((EditText) account.findViewById(R.id.password)).setText("wrong-password");
        account.findViewById(R.id.okbutton).performClick();
        ShadowLooper.idleMainLooper();
        // A wrong password keeps the account screen open for another try.
        assertFalse(account.isFinishing());
        ((EditText) account.findViewById(R.id.password)).setText("secret12");
        account.findViewById(R.id.okbutton).performClick();
        back(request, account);
        // The name stored under the account's persondata becomes the username.
        assertEquals("Bo", username());
        // Logging in returns the same user id as the account created above.
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
    }
}
