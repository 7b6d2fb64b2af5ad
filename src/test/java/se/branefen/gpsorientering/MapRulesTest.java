/*
 * Checks the rules under the map jobs without the main screen: two-point calibration maths,
 * world-file refusals, name checks where names are typed, and map list sorting. A MapCalibration
 * is built straight on the application with both points and all four set flags and then
 * calibrated, while activities are built from hand-made intents. assertPixel is shared with
 * MapJobsTest.
 */
package se.branefen.gpsorientering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.branefen.gpsorientering.MainScreen.dialog;
import static se.branefen.gpsorientering.MainScreen.dir;

import android.content.Intent;
import android.graphics.PointF;
import android.location.Location;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import app.mapimport.GeoPoint;
import app.mapimport.MapRowComparator;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the map jobs rest on: calibration maths, world-file checks, name checks, list sorting. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {
    @Rule
    public TemporaryFolder store = new TemporaryFolder();

    @Before
    public void store() {
        // Runs before every test, setting the firebase.stub.dir system property to this test's own
        // temporary folder.
        System.setProperty("firebase.stub.dir", store.getRoot().getPath());
    }

    /**
     * Pixel (x1, y1) is placed at lat1/lon1 and pixel (x2, y2) at lat2/lon2; all four flags must
     * be true before calibrate, since with one false nothing is placed.
     */
    private static MapCalibration calibration(double lat1, double lon1, float x1, float y1, double lat2, double lon2, float x2, float y2) {
        MapCalibration map = new MapCalibration(RuntimeEnvironment.getApplication());
        map.setMapPoint1(x1, y1);
        map.setMapPoint2(x2, y2);
        map.coord1.latitude = lat1;
        map.coord1.longitude = lon1;
        map.coord2.latitude = lat2;
        map.coord2.longitude = lon2;
        map.mapSet1 = map.mapSet2 = map.coordSet1 = map.coordSet2 = true;
        map.calibrate();
        return map;
    }

    /**
     * Compares x and y separately, each within the tolerance.
     */
    static void assertPixel(double x, double y, PointF pixel, double tolerance) {
        assertEquals(x, pixel.x, tolerance);
        assertEquals(y, pixel.y, tolerance);
    }

    @Test
    public void twoPointsPlacePositionsOnTheMapAndBack() {
        // Pixel (0, 0) is at 59.32 N, 18.06 E and pixel (400, 300) at 59.31 N, 18.08 E.
        MapCalibration map = calibration(59.32, 18.06, 0, 0, 59.31, 18.08, 400, 300);
        assertPixel(400, 300, map.toPixel(59.31, 18.08), 0.01);
        GeoPoint position = map.toLatLon(new PointF(123, 45));
        // toLatLon and toPixel must undo each other, so a pixel taken to a position and back stays
        // within 0.01.
        assertPixel(123, 45, map.toPixel(position.latitude, position.longitude), 0.01);
        float[] metres = new float[1];
        Location.distanceBetween(59.32, 18.06, 59.31, 18.08, metres);
        // The two points are 400 and 300 pixels apart along the axes, a 3-4-5 triangle with a 500
        // pixel diagonal, so their ground distance must map to 500.
        assertEquals(500, map.toMapDistance(metres[0]), 0.5); // the 500 pixel diagonal
        // A map decoded at half size has half the pixels.
        map.setPixelSize(2);
        // With pixel size 2, pixel positions and map distances are both halved: (400, 300) becomes
        // (200, 150) and 500 becomes 250.
        assertPixel(200, 150, map.toPixel(59.31, 18.08), 0.01);
        assertEquals(250, map.toMapDistance(metres[0]), 0.5);
        // The size is given in the halved pixels; 59.315, 18.07 is the map's middle, and 59.33
        // lies north of its 59.32 top edge.
        map.setSize(200, 150);
        assertTrue(map.isOnMap(59.315, 18.07));
        assertFalse(map.isOnMap(59.33, 18.07));
        // Points across a UTM zone border (18 E) are still placed on one straight scale.
        MapCalibration border = calibration(59.3, 17.99, 0, 150, 59.3, 18.01, 400, 150);
        // 0.02 degrees of longitude spans 400 pixels, so 18.0 lands at 200 and 18.005 lands 100
        // further at 300.
        assertPixel(200, 150, border.toPixel(59.3, 18.0), 1);
        assertPixel(300, 150, border.toPixel(59.3, 18.005), 1);
        // Until both points have a position and a pixel nothing is placed.
        map.coordSet2 = false;
        // Clearing a single flag makes toPixel give (0, 0) and isOnMap give false.
        assertPixel(0, 0, map.toPixel(59.31, 18.08), 0);
        assertFalse(map.isOnMap(59.315, 18.07));
        // Without the maps folder the file cannot be written, and the save says so.
        assertFalse(map.loadMap("fo7est01"));
        map.setMapName("Forest");
        // With no folder to write to, saveXml reports failure.
        assertFalse(map.saveXml("Anna", false));
    }

    /** The world-file screen as the app opens it for the map fo7est01, on a world file of the given lines. */
    private static CalibrationWorldFileImportActivity worldFile(String lines) throws Exception {
        // Writes the world file into mapids, which must exist beforehand, as MainScreen.map makes
        // it.
        Files.write(new File(dir("mapids"), "fo7est01.jgw").toPath(), lines.getBytes());
        // The extras name the image, the world file and an empty map source.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalibrationWorldFileImportActivity.class)
                .putExtra("mapfilename", "fo7est01.png").putExtra("worldfilename", "fo7est01.jgw").putExtra("mapsource", "");
        return Robolectric.buildActivity(CalibrationWorldFileImportActivity.class, intent).setup().get();
    }

    /**
     * The refusal shows as both a dialog with the given message and the worldfile_error status
     * text.
     */
    private static void refused(String lines, int message) throws Exception {
        CalibrationWorldFileImportActivity import_ = worldFile(lines);
        assertEquals(import_.getString(message), shadowOf(dialog()).getMessage().toString());
        assertEquals(import_.getString(R.string.worldfile_error), ((TextView) import_.findViewById(R.id.worldfile_status)).getText().toString());
    }

    @Test
    public void worldFilesNeedEqualScalesNoSkewAndNoRotation() throws Exception {
        // An uncalibrated map for the world file to calibrate.
        MainScreen.map("fo7est01", "Forest", "2023", false);
        // The x scale is 2 but the y scale is -3, so the sizes differ and the file is refused.
        refused("2\n0\n0\n-3\n500000\n6580000\n", R.string.worldfile_scale_error);
        // Line two, 0.5, is a skew term, which is refused even though the scales match.
        refused("2\n0.5\n0\n-2\n500000\n6580000\n", R.string.worldfile_skew_error);
        // A rotated map in degrees is read but not placed, so it cannot be applied.
        CalibrationWorldFileImportActivity rotated = worldFile("0.0001\n0.00001\n0.00001\n-0.0001\n18.06\n59.32\n");
        // The rotation terms are 0.00001; applying it shows the not-complete toast and the screen
        // stays open.
        rotated.findViewById(R.id.apply).performClick();
        assertEquals(rotated.getString(R.string.msg_worldfile_import_not_complete), ShadowToast.getTextOfLatestToast());
        assertFalse(rotated.isFinishing());
        MapCalibration map = new MapCalibration(rotated);
        // The stored map is never complete after the refusal.
        assertFalse(map.loadMap("fo7est01") && map.isComplete());
    }

    @Test
    public void namesAreCheckedWhereTheyAreTyped() throws Exception {
        // The welcome refuses characters a file name cannot hold and names over 32 characters.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The first has a slash; the second is 33 characters long and the third 32, so only the
        // third passes.
        String[] names = {"Anna/Berg", "Anna Bergström-Lindqvist-Åkessons", "Anna Bergström-Lindqvist-Åkerman"};
        int[] refusals = {R.string.illegal_name_char, R.string.illegal_name_long};
        for (int i = 0; i < 3; i++) {
            ((EditText) welcome.findViewById(R.id.username)).setText(names[i]);
            welcome.findViewById(R.id.okbutton).performClick();
            // The first two names are refused with the matching toast, while the third is
            // accepted.
            if (i < 2) assertEquals(welcome.getString(refusals[i]), ShadowToast.getTextOfLatestToast());
        }
        // The accepted name is stored under "username" in the default preferences.
        assertEquals(names[2], PreferenceManager.getDefaultSharedPreferences(welcome).getString("username", ""));
        // A map's new name must keep a character once cleaned.
        MainScreen.map("fo7est01", "Forest", "2023", true);
        // Map fo7est01 exists, so the edit screen opens on its stored name Forest.
        MapInfoEditActivity edit = Robolectric.buildActivity(MapInfoEditActivity.class,
                new Intent(welcome, MapInfoEditActivity.class).putExtra("mapid", "fo7est01")).setup().get();
        ((EditText) edit.findViewById(R.id.mapname)).setText("<?>");
        edit.findViewById(R.id.buttonSave).performClick();
        // Once its disallowed characters are removed, "<?>" leaves nothing, so it is refused as
        // empty and the screen stays open.
        assertEquals(edit.getString(R.string.illegal_name_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        MapCalibration map = new MapCalibration(edit);
        // The stored name is still Forest.
        assertTrue(map.loadMap("fo7est01") && map.getMapName().equals("Forest"));
    }

    @Test
    public void listsSortByNameIgnoringCaseOrNewestFirst() {
        // Each row is a name and a createTime; the row for Cby has "-" as its time.
        List<Map<String, String>> rows = Stream.of("bergby 2021", "Alby 2019", "Dalby 2021", "Cby -")
                .map(row -> Map.of("name", row.split(" ")[0], "createTime", row.split(" ")[1])).collect(Collectors.toList());
        // Sorting by name ascending ignores case, so bergby falls between Alby and Cby.
        rows.sort(new MapRowComparator("name", true));
        assertEquals("[Alby, bergby, Cby, Dalby]", rows.stream().map(row -> row.get("name")).collect(Collectors.toList()).toString());
        // The newest come first, and equal times are ordered by name; the row with "-" ends last.
        rows.sort(new MapRowComparator("createTime", false, "name", true));
        assertEquals("[bergby, Dalby, Alby, Cby]", rows.stream().map(row -> row.get("name")).collect(Collectors.toList()).toString());
        // A comparator on createTime alone finds bergby and Dalby, both 2021, equal.
        assertEquals(0, new MapRowComparator("createTime", false).compare(rows.get(0), rows.get(1)));
    }
}
