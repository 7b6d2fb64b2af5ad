/*
 * Tests how PremiumStatus reports login states and premium, and which screens refuse or redirect
 * on those states. Login state reads 0 with nobody signed in, 1 after an anonymous sign-in and 2
 * for a registered user. Download ends at once without a user. Publishing refuses an anonymous
 * user even when the account node says premium. An anonymous user of today fails the premium
 * check, and the voice-assistance setting is held back and sends the user to the premium
 * presentation.
 */
package se.branefen.gpsorientering;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;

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
    @Test
    public void downloadNeedsAUserAndPublishingARegisteredPremiumOne() {
        assertEquals(0, PremiumStatus.getLoginState());
        // With state 0, the download screen finishes as soon as it opens and shows the
        // not-logged-in toast.
        FileDownloadActivity download = open(FileDownloadActivity.class,
                new Intent(app(), FileDownloadActivity.class).putExtra("itemtype", 8).putExtra("courseid", ""));
        assertTrue(download.isFinishing());
        assertEquals(app().getString(R.string.user_not_logged_in), ShadowToast.getTextOfLatestToast());

        FirebaseAuth.getInstance().signInAnonymously();
        assertEquals(1, PremiumStatus.getLoginState());
        // The account node is set to premium, which lets the next steps show that publishing is
        // still refused for an anonymous user.
        assertTrue(premiumWith(FirebaseAuth.getInstance().getCurrentUser().getUid(), "type", "premium"));
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("username", "Bo").commit();
        mapAndCourse("Bo");
        CourseActivity course = CourseFixture.open(CourseActivity.class, COURSE);
        course.onOptionsItemSelected(new RoboMenuItem(2));
        // Publishing shows an alert titled not-logged-in, and the next line checks that no
        // activity was started.
        assertEquals(app().getString(R.string.user_not_logged_in), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(course).getNextStartedActivity());

        // A registered account moves the state up to 2.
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
        // The change listener rejects the toggle by returning false, so the checkbox keeps its
        // earlier value and the premium presentation is opened.
        assertFalse(voice.getOnPreferenceChangeListener().onPreferenceChange(voice, !before));
        assertEquals(before, voice.isChecked());
        assertEquals(PremiumPresentationActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The attempt itself grants nothing, so the account is still not premium.
        assertFalse(PremiumStatus.isPremium(app()));
    }
}
