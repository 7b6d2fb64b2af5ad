/*
 * Drives the import screen from start to finish. importFile accepts the opening dialog, answers
 * the file chooser with a temporary file, picks a course and a map in the two spinners and
 * applies, then reloads the stored course from the id returned in the result. The tests feed it
 * GPX routes and tracks, KML placemarks and a zipped KMZ line. They check which named points
 * become controls, the course name and the chosen map, and, once, how the courses tab opens the
 * new course.
 */
package se.branefen.gpsorientering;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.branefen.gpsorientering.CloudTestSupport.local;
import static se.branefen.gpsorientering.CourseFixture.*;

/** Importing courses from GPX, KML and KMZ files picked in the system's file chooser. */
@RunWith(RobolectricTestRunner.class)
public class CourseImportJobsTest {
    /**
     * The %1$s names the point element, so one set of five points serves as both route points and
     * track points: S1, T1 and F1 among the numbered controls 31 and 32.
     */
    static final String POINTS = "<%1$s lat=\"59.300\" lon=\"18.140\"><name>S1</name></%1$s>"
            + "<%1$s lat=\"59.295\" lon=\"18.150\"><name>31</name></%1$s>"
            + "<%1$s lat=\"59.292\" lon=\"18.152\"><name>T1</name></%1$s>"
            + "<%1$s lat=\"59.285\" lon=\"18.160\"><name>32</name></%1$s>"
            + "<%1$s lat=\"59.280\" lon=\"18.140\"><name>F1</name></%1$s>";
    /**
     * The same places as KML placemarks, with coordinates written longitude first; point 32 is not
     * included here.
     */
    static final String PLACEMARKS = "<Placemark id=\"S1\"><name>S1</name><Point><coordinates>18.14,59.30,0</coordinates></Point></Placemark>"
            + "<Placemark><name>31</name><Point><coordinates>18.15,59.295,0</coordinates></Point></Placemark>"
            + "<Placemark><name>T1</name><Point><coordinates>18.152,59.292,0</coordinates></Point></Placemark>"
            + "<Placemark><name>F1</name><Point><coordinates>18.14,59.28,0</coordinates></Point></Placemark>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        start(tmp);
        map("forest01", "Forest");
    }

    /** Picks the file in the import screen, chooses the course and the map, and imports it; returns the stored course. */
    private static Course importFile(Intent intent, File file, int courseIndex, int mapIndex, String... labels) {
        // Built with the caller's intent, so the same helper serves the tab's request and a plain
        // launch.
        CourseImportActivity screen = Robolectric.buildActivity(CourseImportActivity.class, intent).setup().get();
        // The screen opens with a dialog, and its positive button leads to the system chooser
        // checked next.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        // The chooser's answer is a file URI that points at the temporary file.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ((Spinner) screen.findViewById(R.id.select_course)).setSelection(courseIndex);
        idle(); // a spinner tells its listener at the next layout; the course's listener lists the maps
        ((Spinner) screen.findViewById(R.id.select_map)).setSelection(mapIndex);
        idle();
        // Apply is pressed only after both spinners' listeners have run.
        screen.findViewById(R.id.apply).performClick();
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.import_ok), shadowOf(done).getMessage().toString());
        click(done, AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        // The screen finishes with result code 219 and the new course's id under the extra named
        // code; that id is used to load the stored course.
        assertEquals(219, shadowOf(screen).getResultCode());
        Course course = load(shadowOf(screen).getResultIntent().getStringExtra("code"));
        assertEquals(labels.length, course.getControlCount());
        // Labels are checked in order, and the type by position: first StartPoint, last
        // FinishPoint, the rest Control.
        for (int i = 0; i < labels.length; i++) {
            ControlMarker control = (ControlMarker) course.getControls().elementAt(i);
            assertEquals(labels[i], control.label);
            assertEquals(i == 0 ? "StartPoint" : i == labels.length - 1 ? "FinishPoint" : "Control", control.code);
        }
        return course;
    }

    private File file(String name, String text) throws Exception {
        // Each file gets a new name in the rule's folder, which the rule deletes after the test.
        File file = tmp.newFile(name);
        write(file, text);
        return file;
    }

    @Test
    public void gpxRouteOnNoMapFromCoursesTab() throws Exception {
        MainActivity main = coursesTab();
        // Context menu item 11 on the courses tab starts the import screen for a result, with
        // request code 31.
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(11));
        ShadowActivity.IntentForResult start = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(31, start.requestCode);
        // The file holds two routes: course index 1 picks the second one, Long, and map index 0
        // picks no map.
        File gpx = file("Courses.gpx", "<gpx><rte><name>Warmup</name><rtept lat=\"59.3\" lon=\"18.14\"/><rtept lat=\"59.29\" lon=\"18.14\"/></rte>"
                + "<rte><name>Long</name>" + String.format(POINTS, "rtept").replace("<name>32</name>", "<name>32</name><type>CrossingPoint</type>")
                + "</rte></gpx>");
        // In Long, T1 and the point typed CrossingPoint are expected to be left out, which leaves
        // S1, 31 and F1.
        Course course = importFile(start.intent, gpx, 1, 0, "S1", "31", "F1");
        assertEquals("Long", course.getRteName());
        assertEquals("", course.getMap());
        assertTrue(course.isAllowShowPosition());

        // Given 219 and the code, the tab is expected to start the course screen for that id.
        shadowOf(main).receiveResult(start.intent, 219, new Intent().putExtra("code", course.getCourseId()));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(course.getCourseId(), open.getStringExtra("courseid"));
        CourseActivity screen = Robolectric.buildActivity(CourseActivity.class, open).setup().get();
        assertEquals("Long", screen.getTitle().toString());
        // One circle per control on the map view: three, for S1, 31 and F1.
        assertEquals(3, shadowOf(draw(screen.mapView)).getCirclePaintHistoryCount());
    }

    @Test
    public void gpxTrackKmlAndKmzOnTheMap() throws Exception {
        Intent intent = new Intent(app(), CourseImportActivity.class);
        File track = file("Track.gpx", "<gpx><trk><name>Night</name><trkseg>" + String.format(POINTS, "trkpt") + "</trkseg></trk></gpx>");
        // From the track only T1 is expected to drop out; map index 1 is the calibrated Forest
        // map.
        Course night = importFile(intent, track, 0, 1, "S1", "31", "32", "F1");
        assertEquals("Night", night.getRteName());
        assertEquals("Forest", night.getMap());
        assertEquals("forest01", night.getMapId());

        File kml = file("Relay.kml", "<kml><Document><Folder><name>Relay</name>" + PLACEMARKS + "</Folder></Document></kml>");
        // The placemarks S1, 31, T1 and F1 are expected to give S1, 31 and F1, named after the
        // folder.
        assertEquals("Relay", importFile(intent, kml, 0, 1, "S1", "31", "F1").getRteName());

        File kmz = tmp.newFile("Sprint.kmz");
        // A KMZ is a zip archive, and the KML goes in as doc.kml.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(("<kml><Document><Placemark><name>Sprint</name><LineString><coordinates>"
                    + "18.14,59.30,0 18.15,59.295,0 18.14,59.28,0</coordinates></LineString></Placemark></Document></kml>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // The LineString gives three unnamed points, hence the empty labels; the course name comes
        // from the placemark.
        Course sprint = importFile(intent, kmz, 0, 1, "", "", "");
        assertEquals("Sprint", sprint.getRteName());
        // posX of the middle control holds the latitude 59.295, even though the KML lists 18.15
        // first.
        assertEquals(59.295, ((ControlMarker) sprint.getControls().elementAt(1)).posX, 1e-9);
        // Each import so far, Night, Relay and Sprint, is its own course file.
        assertEquals(3, local("courses").list().length);

        // The newline and spaces around the route name are expected to be trimmed. The two unnamed
        // points become start and finish.
        File padded = file("Padded.gpx", "<gpx><rte><name>\n  Warmup\n</name><rtept lat=\"59.3\" lon=\"18.14\"/><rtept lat=\"59.29\" lon=\"18.14\"/></rte></gpx>");
        assertEquals("Warmup", importFile(intent, padded, 0, 0, "", "").getRteName());
    }
}
