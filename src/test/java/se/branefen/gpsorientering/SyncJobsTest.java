/*
 * Checks that starting the main screen as a registered user backs up the user's private map and
 * course, and that a later start on a fresh install brings them back and drops the course once its
 * database entry is gone. backedUp() gives both tests the same starting state and returns the user
 * id from which the database and storage paths are built.
 */
package se.branefen.gpsorientering;

import static org.junit.Assert.*;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The backup of private items from the main screen, and the device synchronization at the start. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest extends CloudTestSupport {

    /** Anna's map and course, saved on this device as the app saves them; the start backs them up. */
    private String backedUp() {
        String uid = registered("Anna", "anna@example.com", "registered");
        mapAndCourse("Anna");
        MapCalibration calibration = new MapCalibration(app());
        calibration.loadMap(MAP);
        calibration.saveXml("Anna", true);
        Course course = new Course(COURSE);
        course.loadFromFile(app());
        course.saveToFile(app(), "Anna");
        start("Anna");
        // The backup finishes after start returns, so both entries are polled for; waiting on only
        // one could leave the other unwritten when the assertions run.
        waitFor(() -> db("users/" + uid + "/resources/private_maps/" + MAP) != null
                && db("users/" + uid + "/resources/private_courses/" + COURSE) != null);
        return uid;
    }

    @Test
    public void theMainScreenBacksUpPrivateItems() {
        String uid = backedUp();
        assertTrue(stored("privatecourses/" + uid + "/" + COURSE + ".koc").isFile());
        assertTrue(stored("privatemaps/" + uid + "/" + MAP + ".koc").isFile());
        assertEquals("Loop", db("users/" + uid + "/resources/private_courses/" + COURSE));
        assertEquals("Forest", db("users/" + uid + "/resources/private_maps/" + MAP));
        // Once both items are uploaded, nothing is left queued for upload.
        assertTrue(new SharingStore(app()).privateItemsToUpload.isEmpty());
    }

    @Test
    public void theSynchronizationAddsWhatTheStoreHasAndRemovesWhatItLost() {
        String uid = backedUp();
        cleanInstall();
        FirebaseAuth.getInstance().signInWithEmailAndPassword("anna@example.com", "secret123");
        MainActivity main = start("Anna");
        assertTrue(local("courses/Loop(" + COURSE + ").gpx").isFile());
        assertTrue(local("mapids/" + MAP + ".png").isFile());
        assertTrue(texts(main.getWindow().getDecorView()).contains("Loop"));

        set("users/" + uid + "/resources/private_courses/" + COURSE, null);
        start("Anna");
        assertFalse(local("courses/Loop(" + COURSE + ").gpx").exists());
        assertTrue(local("mapids/" + MAP + ".png").isFile());
    }
}
