/*
 * Follows the app's start screens under Robolectric, building each activity from the intent the
 * previous one started. On a first run the launcher creates the data folders under
 * files/gpsorienteering and moves to the welcome screen. With a username in the default
 * preferences it passes through the start synchronization to the main screen and its tabs. next()
 * is also used by StartJobsTest for the same step-by-step hand-over.
 */
package se.branefen.gpsorientering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The start chain: the launcher makes the folders, then the welcome or, with a username, the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {
    @Rule
    public TemporaryFolder store = new TemporaryFolder();

    @Before
    public void serverState() {
        // Each test gets its own server store in a fresh temporary folder.
        CloudTestSupport.freshStore(store.getRoot());
        // The course tab is kept in a static across the activity's lives; earlier tests' activities live on.
        CourseListFragment.instance = null;
    }

    static Intent next(Activity activity) {
        // Running the main looper first lets queued work, including any posted start, finish
        // before the started intent is read; getNextStartedActivity removes the intent it returns,
        // so each call yields the next start.
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void newInstallMakesTheFoldersAndShowsTheWelcome() {
        Activity splash = Robolectric.buildActivity(GpsOrienteringMain.class).setup().get();
        Intent intent = next(splash);
        assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
        // The launcher finishes once it has started the next screen.
        assertTrue(splash.isFinishing());
        File root = new File(splash.getFilesDir(), "gpsorienteering");
        for (String folder : new String[] {"courses", "result", "mapids", "export", "ongoing_races"}) {
            assertTrue(folder, new File(root, folder).isDirectory());
        }
    }

    @Test
    public void aStoredUsernameLeadsToTheMainScreenWithItsThreeTabs() {
        // The username is committed before the launcher is built, since the launcher reads it to
        // choose where to go.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("username", "Anna").commit();
        Intent intent = next(Robolectric.buildActivity(GpsOrienteringMain.class).setup().get());
        assertEquals(SynchronizeAtStartActivity.class.getName(), intent.getComponent().getClassName());
        // The start synchronization is built from the launcher's intent and in turn starts the
        // main screen.
        intent = next(Robolectric.buildActivity(SynchronizeAtStartActivity.class, intent).setup().get());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Lets the main screen finish its queued setup before its tabs and list are read.
        ShadowLooper.idleMainLooper();
        LinearLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getChildCount());
        // Tab order is maps, courses, results.
        assertEquals(main.getString(R.string.mapsText), ((Button) tabs.getChildAt(0)).getText().toString());
        assertEquals(main.getString(R.string.courseText), ((Button) tabs.getChildAt(1)).getText().toString());
        assertEquals(main.getString(R.string.resultsText), ((Button) tabs.getChildAt(2)).getText().toString());
        // The courses tab opens first, with its list.
        assertTrue(main.findViewById(R.id.runlist).isShown());
    }
}
