/*
 * Tests the sharing rules below the screens by calling CloudFileDownloader, CourseUploader and the
 * sync screen directly and reading the server archives byte by byte. The map test decrypts a
 * published archive with AES, checks its layout, then deletes the local files and restores them by
 * download. The course test writes hand-made deflated archives to check file naming, a name that
 * tries to leave the course folder, and a missing code. Other tests check that the download screen
 * refuses a code that is not eight characters long and that a sync keeps, deletes, downloads or
 * skips items by the local sharing store and the server lists.
 */
package se.branefen.gpsorientering;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import app.mapimport.NetworkUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import util.TextUtil;

/** The rules of sharing: the archive format, the download's naming and guards, the sync's decisions. */
@RunWith(RobolectricTestRunner.class)
public class SharingRulesTest extends CloudTestSupport {
    /**
     * Filled by the download callback as id, success flag, message; JUnit builds a new test
     * instance for each test, so it starts all null and the upload test can poll slot 1.
     */
    private final Object[] finished = new Object[3];

    @Before
    public void setUp() {
        // Each test runs signed in as a registered user.
        registered("Anna", "anna@example.com", "premium");
        NetworkUtils.isNetworkAvailable(app());
        NetworkUtils.setServerVersion(5);
    }

    private static byte[] read(File file) throws java.io.IOException {
        return Files.readAllBytes(file.toPath());
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Downloads as the code does, and waits for its end: (id, ok, name or error). */
    private void download(int type, String id) {
        // Only slot 0 is cleared because the wait below watches it; slots 1 and 2 keep the
        // previous download's values until the callback overwrites them.
        finished[0] = null;
        new CloudFileDownloader().download(app(), (code, ok, message) -> {
            finished[0] = code;
            finished[1] = ok;
            finished[2] = message;
        }, false, type, id, "", false);
        waitFor(() -> finished[0] != null);
    }

    /** A course archive as the uploader writes it: count, then length-prefixed names and sizes, then the bodies, deflated. */
    private static void storeCourseArchive(String id, String name, String body) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            // Example: name "Renamed.gpx" (11 bytes) with body "<gpx/>" (6 bytes) becomes
            // "1:11:Renamed.gpx6:<gpx/>" before deflation; lengths count UTF-8 bytes, not
            // characters.
            deflater.write(bytes("1:" + bytes(name).length + ":" + name + bytes(body).length + ":" + body));
        }
        write(stored("protectedcourses/" + id + ".koc"), out.toByteArray());
    }

    @Test
    public void aPublishedMapIsAnAesArchiveThatRoundTrips() throws Exception {
        mapAndCourse("Anna");
        byte[] xml = read(local("mapids/" + MAP + ".xml")), png = read(local("mapids/" + MAP + ".png"));
        new CourseUploader().start(app(), (ok, message) -> finished[1] = ok, false, 4, "Forest", MAP, "");
        waitFor(() -> finished[1] != null);
        assertEquals(true, finished[1]);

        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key is the map id written twice in the platform default charset; AES accepts it only
        // at 16, 24 or 32 bytes.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec((MAP + MAP).getBytes(), "AES"));
        byte[] archive = cipher.doFinal(read(stored("protectedmaps/" + TextUtil.encodeName(MAP) + ".koe")));
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Expected layout: count 2, each name with its byte length and each body size, then the
        // XML and PNG bodies in that order; "Forest.xml" and "Forest.png" are 10 bytes each.
        expected.write(bytes("2:10:Forest.xml" + xml.length + ":10:Forest.png" + png.length + ":"));
        expected.write(xml);
        expected.write(png);
        assertArrayEquals(expected.toByteArray(), archive);

        local("mapids/" + MAP + ".xml").delete();
        local("mapids/" + MAP + ".png").delete();
        // Deleting the local pair first shows that the files come back from the server archive and
        // not from disk.
        download(4, MAP);
        assertEquals(true, finished[1]);
        assertEquals("Forest", finished[2]);
        assertArrayEquals(xml, read(local("mapids/" + MAP + ".xml")));
        assertArrayEquals(png, read(local("mapids/" + MAP + ".png")));
    }

    @Test
    public void aDownloadedCourseTakesItsIdAndReplacesTheFileOfThatIdButNoNameLeavesTheFolder() throws Exception {
        mapAndCourse("Anna");
        // The archive names the course Renamed, so the download must save it under that name with
        // the same id and remove the older Loop file of that id.
        storeCourseArchive(COURSE, "Renamed.gpx", "<gpx/>");
        download(8, COURSE);
        assertEquals(true, finished[1]);
        assertEquals("<gpx/>", new String(read(local("courses/Renamed(" + COURSE + ").gpx")), StandardCharsets.UTF_8));
        assertFalse(local("courses/Loop(" + COURSE + ").gpx").exists());

        // A name with parent-folder steps must fail the download and create nothing in the app's
        // files folder.
        storeCourseArchive("zzzzzzzz", "../../evil.gpx", "x");
        download(8, "zzzzzzzz");
        assertEquals(false, finished[1]);
        assertFalse(new File(app().getFilesDir(), "evil(zzzzzzzz).gpx").exists());

        // An eight-character code with no archive on the server fails with a message that begins
        // with the file-not-found text.
        download(8, "nothere1");
        assertEquals(false, finished[1]);
        assertTrue(((String) finished[2]).startsWith(app().getString(R.string.file_not_found)));
    }

    @Test
    public void aCodeOfOtherThanEightCharactersIsRefused() {
        FileDownloadActivity screen = open(FileDownloadActivity.class,
                new Intent(app(), FileDownloadActivity.class).putExtra("itemtype", 8).putExtra("courseid", ""));
        ((EditText) screen.findViewById(R.id.identification_code)).setText("p7q2w5");
        // "p7q2w5" has six characters, so the screen shows a toast and stays open.
        screen.findViewById(R.id.submit_request).performClick();
        idle();
        assertEquals(app().getString(R.string.enter_code_8_char), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theSynchronizationKeepsWhatIsPendingOrStoredAndSkipsWhatFailed() {
        String uid = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser().getUid();
        for (String name : new String[]{"Kept(aaaaaaaa)", "Gone(bbbbbbbb)", "Mine(cccccccc)"}) write(local("courses/" + name + ".gpx"), bytes("<gpx/>"));
        write(local("mapids/eeeeeeee.xml"), bytes("<calibration/>"));
        mapAndCourse("Anna");
        // Local state: aaaaaaaa is a pending private item, gggggggg is on the skip list and
        // bbbbbbbb is in neither; on the server cccccccc is a private course and ffffffff a
        // downloaded one with no archive stored.
        SharingStore store = new SharingStore(app());
        store.addPrivateItem(8, "aaaaaaaa", "Kept", "");
        store.skipList.add("gggggggg");
        store.save(app());
        set("users/" + uid + "/resources/private_courses/cccccccc", "Mine");
        set("users/" + uid + "/resources/private_courses/gggggggg", "Skipped");
        set("users/" + uid + "/resources/downloaded_courses/ffffffff", "Missing");

        SynchronizeDeviceActivity sync = open(SynchronizeDeviceActivity.class, new Intent(app(), SynchronizeDeviceActivity.class));
        // The sync works in the background and finishes with the same result code the delete
        // screen gives in the sharing jobs test.
        waitFor(sync::isFinishing);
        assertEquals(219, shadowOf(sync).getResultCode());
        assertTrue(local("courses/Kept(aaaaaaaa).gpx").exists());
        assertFalse(local("courses/Gone(bbbbbbbb).gpx").exists());
        assertTrue(local("courses/Mine(cccccccc).gpx").exists());
        assertTrue(local("mapids/eeeeeeee.xml").exists());
        // The map made by mapAndCourse is on no list and is removed, while the calibration file
        // eeeeeeee.xml written before it stays.
        assertFalse(local("mapids/" + MAP + ".xml").exists());
        // ffffffff is listed on the server but has no archive, so the sync adds it to the skip
        // list.
        assertTrue(new SharingStore(app()).isOnSkipList("ffffffff"));
        // gggggggg was on the skip list, so its server entry is not downloaded.
        assertFalse(local("courses/Skipped(gggggggg).gpx").exists());
    }
}
