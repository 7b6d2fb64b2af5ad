/*
 * Drives the sharing screens end to end: one account publishes a map and a course, a clean install
 * logs in anonymously and fetches both by code, and a second test deletes a published course on
 * the server. Each step is checked on three sides: the archive files on the server read through
 * stored(), the database values under the user's resources read through db(), and the local files
 * and screen texts. The private helpers publishCourse and download wrap the dialog and
 * download-screen steps so both tests share them.
 */
package se.branefen.gpsorientering;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import util.TextUtil;

/** Publishing a map and a course to the cloud, downloading them by code, deleting on the server. */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest extends CloudTestSupport {
    @Test
    public void publishedCourseAndMapDownloadByCodeOnACleanInstall() {
        String uid = registered("Anna", "anna@example.com", "premium");
        start("Anna");
        mapAndCourse("Anna");

        Intent intent = new Intent(app(), CalibrateMapActivity.class);
        intent.putExtra("mapid", MAP);
        intent.putExtra("mapname", "Forest");
        intent.putExtra("filename", MAP + ".png");
        // The calibration screen takes the map id, display name and image file name from the
        // intent; publishing starts at its publish button and is confirmed in the dialog that
        // follows.
        CalibrateMapActivity calibrate = open(CalibrateMapActivity.class, intent);
        calibrate.findViewById(R.id.publish).performClick();
        CourseFixture.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Publishing finishes in the background, so the test polls until the map's database entry
        // appears before it checks the stored archive.
        waitFor(() -> db("users/" + uid + "/resources/published_maps/" + MAP) != null);
        // The map archive is stored under the encoded map id, while the course archive further
        // down uses the raw course id.
        assertTrue(stored("protectedmaps/" + TextUtil.encodeName(MAP) + ".koe").isFile());
        assertEquals("Forest", db("users/" + uid + "/resources/published_maps/" + MAP));

        publishCourse(uid);
        assertTrue(stored("protectedcourses/" + COURSE + ".koc").isFile());
        // Publishing also records the course under the publisher's own downloaded_courses.
        assertEquals("Loop", db("users/" + uid + "/resources/downloaded_courses/" + COURSE));

        // After the clean install no local data remains, so the next user starts with nothing on
        // disk.
        cleanInstall();
        MainActivity main = start("Bo");
        follow(main); // the anonymous login
        String guest = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // A new anonymous user has no resources until a download records one.
        assertNull(db("users/" + guest + "/resources"));
        // Context item 12 of the course list makes the main screen open the download screen that
        // download() then fills in.
        CourseListFragment.instance.onContextItemSelected(new RoboMenuItem(12));
        download(main, COURSE);
        // A downloaded course is saved as name(id).gpx and recorded under downloaded_courses for
        // the user who downloaded it.
        assertTrue(local("courses/Loop(" + COURSE + ").gpx").isFile());
        assertEquals("Loop", db("users/" + guest + "/resources/downloaded_courses/" + COURSE));
        assertTrue(texts(main.getWindow().getDecorView()).contains("Loop"));

        MapListFragment maps = null;
        // If several map lists are attached the last one wins; if none is, maps stays null and the
        // next call fails the test.
        for (android.app.Fragment f : main.getFragmentManager().getFragments()) if (f instanceof MapListFragment) maps = (MapListFragment) f;
        maps.onContextItemSelected(new RoboMenuItem(3));
        download(main, MAP);
        assertTrue(local("mapids/" + MAP + ".png").isFile());
        assertEquals("Forest", db("users/" + guest + "/resources/downloaded_maps/" + MAP));
        ((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).i();
        idle();
        assertTrue(texts(main.getWindow().getDecorView()).contains("Forest"));
    }

    /** Publishes the course from its screen's menu item "publish", and its map with it. */
    private static CourseActivity publishCourse(String uid) {
        // The course is published like the map: menu item 2 of the course screen, then the
        // dialog's positive button, and the wait ends once the course appears under
        // published_courses.
        CourseActivity course = CourseFixture.open(CourseActivity.class, COURSE);
        course.onOptionsItemSelected(new RoboMenuItem(2));
        CourseFixture.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> db("users/" + uid + "/resources/published_courses/" + COURSE) != null);
        return course;
    }

    @Test
    public void aPublishedCourseIsDeletedOnTheServer() {
        String uid = registered("Anna", "anna@example.com", "premium");
        start("Anna");
        mapAndCourse("Anna");
        CourseActivity course = publishCourse(uid);
        assertTrue(new SharingStore(app()).isCourseShared(COURSE));
        // Menu item 3 makes the course screen open the delete screen, which opened() then returns.
        course.onOptionsItemSelected(new RoboMenuItem(3));
        Activity delete = opened(course);
        delete.findViewById(R.id.submit_request).performClick();
        // The deletion runs in the background and the screen finishes when it is done.
        waitFor(delete::isFinishing);
        assertEquals(219, shadowOf(delete).getResultCode());
        // Deletion removes the server archive and the published entry and clears the local sharing
        // mark, but the local GPX file stays.
        assertFalse(stored("protectedcourses/" + COURSE + ".koc").exists());
        assertNull(db("users/" + uid + "/resources/published_courses/" + COURSE));
        assertFalse(new SharingStore(app()).isShared(COURSE));
        assertTrue(local("courses/Loop(" + COURSE + ").gpx").isFile());
    }

    /** Types the code into the download screen that the main screen opened, and hands its result back. */
    private static void download(MainActivity main, String code) {
        // opened(main) takes the screen the main screen started, and back() returns its result to
        // main so that the main screen's lists show the new item, as the callers then check.
        Activity screen = opened(main);
        ((EditText) screen.findViewById(R.id.identification_code)).setText(code);
        screen.findViewById(R.id.submit_request).performClick();
        waitFor(screen::isFinishing);
        back(main, screen);
    }
}
