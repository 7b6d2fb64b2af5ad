/*
 * Runs Robolectric tests of PremiumStatus. The login state follows the signed-in auth user,
 * premium comes only from account data written to and read back from the database, and an ongoing
 * race is the newest gpx file in a course's folder. Before each test a directory system property
 * points at the test's own temporary folder, and afterwards the earlier value comes back.
 */
package premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PremiumStatusTest {
    @Rule
    public TemporaryFolder store = new TemporaryFolder();
    private String storeDir;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void useOwnStore() {
        // Keeps the earlier property value, which may be null, so that restoreStore can put it
        // back or clear the property.
        storeDir = System.getProperty("firebase.stub.dir");
        System.setProperty("firebase.stub.dir", store.getRoot().getPath());
    }

    @After
    public void restoreStore() {
        if (storeDir != null) System.setProperty("firebase.stub.dir", storeDir);
        else System.clearProperty("firebase.stub.dir");
    }

    /** Stores the account node in the database stand-in and updates from its snapshot. */
    private boolean premiumAfter(Object... keyValues) {
        Map<String, Object> account = new HashMap<>();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at
        // keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) account.put((String) keyValues[i], keyValues[i + 1]);
        FirebaseDatabase.getInstance().getReference("users/u1/account").setValue(account);
        final DataSnapshot[] read = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference("users/u1/account").addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) { read[0] = snapshot; }
            public void onCancelled(DatabaseError error) { }
        });
        // Runs the tasks queued on the main looper so that a listener delivered there has filled
        // read[0] before update uses it.
        shadowOf(Looper.getMainLooper()).idle();
        PremiumStatus.update(context, read[0]);
        return PremiumStatus.isPremium(context);
    }

    @Test
    public void loginStateFollowsTheAuthUser() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // The asserts give the states: 0 with no user, 1 after anonymous sign-in and 2 for an
        // email account.
        assertEquals(0, PremiumStatus.getLoginState());
        auth.signInAnonymously();
        assertEquals(1, PremiumStatus.getLoginState());
        auth.signOut();
        auth.createUserWithEmailAndPassword("runner@example.com", "secret1");
        assertEquals(2, PremiumStatus.getLoginState());
        auth.signOut();
        assertEquals(0, PremiumStatus.getLoginState());
    }

    @Test
    public void onlyThePremiumAccountDataMakesAUserPremium() {
        long now = System.currentTimeMillis();
        assertFalse(PremiumStatus.isPremium(context));
        assertFalse(premiumAfter("type", "registered"));
        // A guest with the paid flag stays non-premium, while a registered account with the same
        // flag is premium.
        assertFalse("a guest must register first", premiumAfter("type", "guest", "paid_android", true));
        assertTrue(premiumAfter("type", "registered", "paid_android", true));
        assertTrue(premiumAfter("type", "premium"));
        // expire_time is compared in milliseconds: 86400000 is one day ahead and passes, while
        // 1000 behind now fails.
        assertTrue(premiumAfter("type", "premium", "expire_time", now + 86400000L));
        assertFalse("expired", premiumAfter("type", "premium", "expire_time", now - 1000));
        // Each update replaces the earlier result, so premium returns after the expired case.
        assertTrue(premiumAfter("type", "premium"));
        PremiumStatus.reset(context);
        assertFalse(PremiumStatus.isPremium(context));
    }

    @Test
    public void ongoingRaceIsTheLatestGpxInTheCourseFolder() throws Exception {
        assertFalse(PremiumStatus.hasOngoingRace(context, "c1"));
        File folder = new File(context.getFilesDir(), "gpsorienteering/ongoing_races/c1");
        assertTrue(folder.mkdirs());
        // A file that is not a .gpx file does not count as a race.
        new File(folder, "notes.txt").createNewFile();
        assertFalse(PremiumStatus.hasOngoingRace(context, "c1"));
        File older = new File(folder, "Forest 240501 1000 a.gpx"), newer = new File(folder, "Forest 240501 1100 b.gpx");
        older.createNewFile();
        newer.createNewFile();
        // The newer file has the larger last-modified time, 2000000 against 1000000, and
        // ongoingFileName returns its name.
        older.setLastModified(1000000L);
        newer.setLastModified(2000000L);
        assertTrue(PremiumStatus.hasOngoingRace(context, "c1"));
        assertEquals(newer.getName(), PremiumStatus.ongoingFileName(context, "c1"));
        // Course c2 has no folder, so the c1 files do not count for it.
        assertFalse(PremiumStatus.hasOngoingRace(context, "c2"));
    }
}
