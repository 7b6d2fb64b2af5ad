/*
 * Checks how CourseHeightDataFetchActivity turns the elevation service's answers into error
 * dialogs or saved control heights. Most checks call handleResponse directly with hand-built XML,
 * and one runs a real DownloadTask against the web stub. setUp gives each test a fresh storage
 * folder and a three-point course, loop0001. elevations() builds response bodies, and shownError()
 * reads the newest dialog, so each assertion checks the dialog of the call just before it.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.app.Application;
import android.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.branefen.gpsorientering.CloudTestSupport.local;
import static se.branefen.gpsorientering.CloudTestSupport.write;
import static se.branefen.gpsorientering.OmapsJobsTest.await;

/** How the answers of the elevation service are read (the height job itself: CourseJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class WebRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() throws Exception {
        System.setProperty("firebase.stub.dir", tmp.newFolder().getPath());
        webstub.WebStub.start();
        app = RuntimeEnvironment.getApplication();
        // The three route points (start, control, finish) take the three heights of an OK answer
        // in order, as the offsets read back at indices 0 to 2 show.
        write(local("courses/Loop(loop0001).gpx"), ("<gpx><metadata><extensions><map>Forest</map><courseid>loop0001</courseid>"
                + "<username>Anna</username></extensions></metadata><rte><name>Loop</name>"
                + "<rtept lat=\"59.300\" lon=\"18.140\"><name>Start</name><type>StartPoint</type></rtept>"
                + "<rtept lat=\"59.295\" lon=\"18.150\"><name>1</name><type>Control</type></rtept>"
                + "<rtept lat=\"59.285\" lon=\"18.160\"><name>Finish</name><type>FinishPoint</type></rtept></rte></gpx>")
                .getBytes(StandardCharsets.UTF_8));
        // Eight fetches in the last day: the screen waits for the fetch button.
        String recent = Long.toString(System.currentTimeMillis() - 60000);
        // Eight identical stamps one minute old, joined by commas, fill the heightFetches
        // preference.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("heightFetches", String.join(",", java.util.Collections.nCopies(8, recent))).commit();
    }

    /**
     * Each height gives one result element; an empty string gives a result with no elevation
     * element, so elevations("OK", "31.9", "") describes a located point with a height and one
     * without.
     */
    private static String elevations(String status, String... heights) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><ElevationResponse><status>" + status + "</status>");
        for (String height : heights)
            xml.append("<result><location><lat>59.3</lat><lng>18.1</lng></location>").append(height.isEmpty() ? "" : "<elevation>" + height + "</elevation>").append("</result>");
        return xml.append("</ElevationResponse>").toString();
    }

    private static String shownError() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void elevationAnswerRules() throws Exception {
        CourseHeightDataFetchActivity fetch = CourseFixture.open(CourseHeightDataFetchActivity.class, "loop0001");
        // A refusal for the quota, any other status named, and a body that is no XML.
        CourseHeightDataFetchActivity.handleResponse(fetch, elevations("OVER_QUERY_LIMIT"));
        assertEquals(app.getString(R.string.height_data_over_query_limit), shownError());
        CourseHeightDataFetchActivity.handleResponse(fetch, elevations("REQUEST_DENIED"));
        assertEquals(app.getString(R.string.height_data_other_fetch_error) + ": REQUEST_DENIED", shownError());
        CourseHeightDataFetchActivity.handleResponse(fetch, "Bad Request");
        assertTrue(shownError().startsWith("Exception:"));

        // Heights are cut to whole metres; a control without one is marked unknown. The profile
        // (phase 2) then comes from the service.
        CourseHeightDataFetchActivity.handleResponse(fetch, elevations("OK", "31.9", "", "-2.5"));
        Course saved = new Course("loop0001");
        saved.loadFromFile(app);
        assertEquals(31, ((ControlMarker) saved.getControls().get(0)).offset);
        assertEquals(-100000, ((ControlMarker) saved.getControls().get(1)).offset);
        assertEquals(-2, ((ControlMarker) saved.getControls().get(2)).offset);
        assertEquals(-2, saved.getMinElevation());
        await(fetch::isFinishing);
        assertEquals(219, shadowOf(fetch).getResultCode());

        // A failed request ends the screen with nothing fetched.
        CourseHeightDataFetchActivity failed = CourseFixture.open(CourseHeightDataFetchActivity.class, "loop0001");
        // A fresh screen gets its own task aimed at a path the stub does not serve; result code 0
        // is Activity.RESULT_CANCELED.
        failed.elevationTask = new DownloadTask(failed);
        failed.elevationTask.execute("https://maps.googleapis.com/maps/api/elevation/none");
        await(failed::isFinishing);
        assertEquals(0, shadowOf(failed).getResultCode());
    }
}
