package se.branefen.gpsorientering;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import premium.PremiumStatus;

/** The login states, the premium state that the account node gives, and the gates that rest on them. */
@RunWith(RobolectricTestRunner.class)
public class PremiumRulesTest extends CloudTestSupport {
    private static final long DAY = 86400000L;

    /** Sets the account node as the server does, and lets the app read it as the sync and the purchase screen do. */
    private static boolean premiumWith(String uid, Object... values) {
        String path = "users/" + uid + "/account";
        set(path, null);
        for (int i = 0; i < values.length; i += 2) set(path + "/" + values[i], values[i + 1]);
        FirebaseDatabase.getInstance().getReference(path).a(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                PremiumStatus.update(app(), snapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return PremiumStatus.isPremium(app());
    }

    @Test
    public void onlyThePremiumTypeOrAPaidRegisteredAccountWithinItsTimeIsPremium() {
        long now = System.currentTimeMillis();
        assertFalse(premiumWith("u", "type", "registered"));
        assertTrue(premiumWith("u", "type", "premium"));
        assertTrue(premiumWith("u", "type", "premium", "expire_time", now + DAY));
        assertFalse(premiumWith("u", "type", "premium", "expire_time", now - DAY));
        assertTrue(premiumWith("u", "type", "registered", "paid_android", true));
        assertFalse(premiumWith("u", "type", "guest", "paid_android", true));
        assertTrue(premiumWith("u", "type", "premium"));
        PremiumStatus.reset(app());
        assertFalse(PremiumStatus.isPremium(app()));
    }

    @Test
    public void downloadNeedsAUserAndPublishingARegisteredPremiumOne() {
        assertEquals(0, PremiumStatus.getLoginState());
        FileDownloadActivity download = open(FileDownloadActivity.class,
                new Intent(app(), FileDownloadActivity.class).putExtra("itemtype", 8).putExtra("courseid", ""));
        assertTrue(download.isFinishing());
        assertEquals(app().getString(R.string.user_not_logged_in), ShadowToast.getTextOfLatestToast());

        FirebaseAuth.getInstance().signInAnonymously();
        assertEquals(1, PremiumStatus.getLoginState());
        assertTrue(premiumWith(FirebaseAuth.getInstance().getCurrentUser().getUid(), "type", "premium"));
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("username", "Bo").commit();
        mapAndCourse("Bo");
        CourseActivity course = open(CourseActivity.class, new Intent(app(), CourseActivity.class).putExtra("courseid", COURSE));
        course.onOptionsItemSelected(new RoboMenuItem(2));
        assertEquals(app().getString(R.string.user_not_logged_in), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(course).getNextStartedActivity());

        registered("Anna", "anna@example.com", "registered");
        assertEquals(2, PremiumStatus.getLoginState());
    }

    @Test
    public void noStartSettingOrDatePassesThePremiumCheck() {
        FirebaseAuth.getInstance().signInAnonymously();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        start("Bo");
        assertNull(db("users/" + uid + "/account/paid_android")); // a guest of today is not one from before the cut-off
        assertFalse(PremiumStatus.isPremium(app()));

        SettingsActivity settings = open(SettingsActivity.class, new Intent(app(), SettingsActivity.class));
        CheckBoxPreference voice = (CheckBoxPreference) settings.findPreference("voice_assistance");
        boolean before = voice.isChecked();
        assertFalse(voice.getOnPreferenceChangeListener().onPreferenceChange(voice, !before));
        assertEquals(before, voice.isChecked());
        assertEquals(PremiumPresentationActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PremiumStatus.isPremium(app()));
    }
}
