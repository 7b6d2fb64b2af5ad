/*
 * Robolectric tests of the main settings, the settings at a race and the help screen. tap finds a
 * preference by its key among the list's adapter items and clicks its row. choose then picks an
 * entry in the dialog that opens and returns the summary it leaves. Each test checks both the
 * shown summary and the value in the default shared preferences, so a screen that shows one value
 * and stores another fails. MainScreen, given the temporary folder, opens the main activity, and
 * next fetches the activity that a screen started.
 */
package se.branefen.gpsorientering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.branefen.gpsorientering.MainScreen.dialog;
import static se.branefen.gpsorientering.MainScreen.next;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Settings from the main menu and at a race: what they show is what they store; voice stays premium. Help shows the version. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    @Rule
    public TemporaryFolder store = new TemporaryFolder();
    private final MainScreen screen = new MainScreen(store);

    /** Taps the preference with the key in its screen's list. */
    private static void tap(PreferenceActivity settings, String key) {
        // The main looper is idled before the search so that the list has its rows, and after the
        // click so that a dialog or started activity has appeared.
        ShadowLooper.idleMainLooper();
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // An unknown key fails the test with the key as its message.
        throw new AssertionError(key);
    }

    /** Picks an entry of the list preference's dialog; the preference's summary then shows it. */
    private static String choose(PreferenceActivity settings, String key, int entry) {
        tap(settings, key);
        // The entry index counts from the top of the dialog: for the punch distance, 0 gives 10 m
        // and 2 gives 20 m.
        shadowOf(dialog()).clickOnItem(entry);
        ShadowLooper.idleMainLooper();
        return settings.findPreference(key).getSummary().toString();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theSettingsStoreWhatTheyShowAndVoiceNeedsPremium() {
        MainActivity main = screen.open();
        shadowOf(main).clickMenuItem(3);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next(main, SettingsActivity.class).intent).setup().get();
        // The summary is the chosen value, then a line break, then the fixed note.
        String note = "\n" + settings.getString(R.string.normal_punch_distance_summary);
        // Before any choice the punch distance shows 15 m.
        assertEquals("15 m" + note, settings.findPreference("normal_punch_distance").getSummary().toString());
        assertEquals("20 m" + note, choose(settings, "normal_punch_distance", 2));
        assertEquals("20", prefs().getString("normal_punch_distance", ""));
        assertEquals("4096 px\n" + settings.getString(R.string.max_map_texture_summary), choose(settings, "max_map_texture_size", 1));
        assertEquals("4096", prefs().getString("max_map_texture_size", ""));
        tap(settings, "keep_display_on");
        // The default true in getBoolean means the assertion proves that the tap stored false.
        assertFalse(prefs().getBoolean("keep_display_on", true));
        // Voice assistance is for premium users: the offer opens and nothing is stored.
        tap(settings, "voice_assistance");
        // The offer is started with start_image 3. The default -1 proves that the extra is
        // present.
        assertEquals(3, next(settings, PremiumPresentationActivity.class).intent.getIntExtra("start_image", -1));
        assertFalse(prefs().getBoolean("voice_assistance", false));
        // Both the stored value and the checkbox must stay off, so the preference is neither
        // written nor ticked.
        assertFalse(((CheckBoxPreference) settings.findPreference("voice_assistance")).isChecked());
    }

    @Test
    public void theSettingsAtARaceStoreWhatTheyShow() {
        // commit writes at once, so the screen built next shows 25 m.
        prefs().edit().putString("normal_punch_distance", "25").commit();
        SettingsAtRaceActivity settings = Robolectric.buildActivity(SettingsAtRaceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsAtRaceActivity.class)).setup().get();
        String note = "\n" + settings.getString(R.string.normal_punch_distance_summary);
        assertEquals("25 m" + note, settings.findPreference("normal_punch_distance").getSummary().toString());
        assertEquals("10 m" + note, choose(settings, "normal_punch_distance", 0));
        assertEquals("10", prefs().getString("normal_punch_distance", ""));
        tap(settings, "show_zoom_glass");
        assertTrue(prefs().getBoolean("show_zoom_glass", false));
        // The race settings screen asks for portrait orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, settings.getRequestedOrientation());
    }

    @Test
    public void helpShowsTheVersion() {
        MainActivity main = screen.open();
        shadowOf(main).clickMenuItem(5);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, next(main, HelpActivity.class).intent).setup().get();
        // The title is the app name followed by " v. 1.0".
        assertEquals(main.getString(R.string.app_name) + " v. 1.0", help.getTitle().toString());
    }
}
