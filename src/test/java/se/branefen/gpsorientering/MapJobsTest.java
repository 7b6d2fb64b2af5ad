/*
 * Drives the map screens under Robolectric from the main activity down: importing an image with a
 * KML box, a world file or no calibration file, calibrating by a GPS fix and a typed point,
 * editing map info, the wizard's country guess and source choice, deleting, and refusing an empty
 * name. Each test works through MainScreen, which opens the main activity on a temporary folder
 * and answers pickers and dialogs. Activities that a screen starts are built by hand from the
 * intent it recorded, and their results are handed back with back. Stored maps are then loaded
 * from their xml file in the mapids folder into a MapCalibration, and their pixel positions are
 * checked with MapRulesTest.assertPixel.
 */
package se.branefen.gpsorientering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.branefen.gpsorientering.CourseFixture.text;
import static se.branefen.gpsorientering.MainScreen.back;
import static se.branefen.gpsorientering.MainScreen.button;
import static se.branefen.gpsorientering.MainScreen.dialog;
import static se.branefen.gpsorientering.MainScreen.dir;
import static se.branefen.gpsorientering.MainScreen.next;
import static se.branefen.gpsorientering.MainScreen.row;
import static se.branefen.gpsorientering.MainScreen.tapRow;
import static se.branefen.gpsorientering.MapRulesTest.assertPixel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.mapimport.CoordinateConverter;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The maps: import with a KML or world file, calibration by two points, map info, the wizard, delete. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
    /**
     * A fresh folder for each test; the MainScreen below is built on it, so every map a test
     * stores goes there.
     */
    @Rule
    public TemporaryFolder store = new TemporaryFolder();
    private final MainScreen screen = new MainScreen(store);
    private MainActivity main;
    private View maps;

    /**
     * Read when the test instance is made, before any test can change it, so restoreLocale can put
     * it back after the test that sets a Swedish locale.
     */
    private final Locale locale = Locale.getDefault();

    /**
     * Runs after every test, so a changed default locale cannot reach the tests that follow in the
     * same JVM.
     */
    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Tests that read map rows must call this first, since main and maps stay null until it runs;
     * tab 0 is the maps tab.
     */
    private void start() {
        main = screen.open();
        maps = screen.tab(0);
    }

    /**
     * Robolectric only records the intent of a started activity, so the next screen is built from
     * that intent, and setup takes it through create, start and resume.
     */
    private static <T extends Activity> T open(Class<T> type, IntentForResult request) {
        return Robolectric.buildActivity(type, request.intent).setup().get();
    }

    /** A child of the map-name dialog: 1 the name, 3 the source. */
    private static View nameDialog(int child) {
        // The dialog's view is a LinearLayout whose children are counted in layout order, so a
        // change to that layout shifts these indices.
        return ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(child);
    }

    /** Add-button "import map": picks the image, keeps the name offered, picks the calibration file (or skips it). */
    private void importImage(File calibration) throws Exception {
        start();
        // Item 1 of the maps tab's add menu; its dialog must be accepted before the image picker
        // is answered.
        MainScreen.menu(maps, 1);
        button(AlertDialog.BUTTON_POSITIVE);
        screen.pick(screen.image("Forest.png"));
        // The name offered is the picked file's name without its extension: Forest.png gives
        // Forest.
        assertEquals("Forest", ((EditText) nameDialog(1)).getText().toString());
        button(AlertDialog.BUTTON_POSITIVE);
        // After the name, the app asks for a calibration file; passing null answers no, and the
        // map is stored uncalibrated.
        assertEquals(main.getString(R.string.calib_file_msg), shadowOf(dialog()).getMessage().toString());
        button(calibration == null ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
        if (calibration != null) screen.pick(calibration);
    }

    /** The one map stored; with a calibration file it is listed as calibrated and its calibration screen opens. */
    private MapCalibration onlyMap(boolean calibrated) {
        // Each stored map has an id.xml file in mapids, and the id is that file name without .xml;
        // exactly one must exist here.
        String[] xml = dir("mapids").list((d, n) -> n.endsWith(".xml"));
        assertEquals(1, xml.length);
        MapCalibration map = new MapCalibration(main);
        assertTrue(map.loadMap(xml[0].replace(".xml", "")));
        if (calibrated) {
            assertTrue(map.isComplete());
            // A calibrated map's row has an empty second field, whereas an uncalibrated one
            // carries the not_calibrated text, as in aMapIsCalibratedWithAGpsFixAndATypedPoint.
            assertEquals("Forest|", row(maps, R.id.maplist, 0));
            // Once a calibrated import is done, the app opens the calibration screen for the new
            // map, passing its id as the "mapid" extra.
            assertEquals(map.getMapId(), next(main, CalibrateMapActivity.class).intent.getStringExtra("mapid"));
        }
        return map;
    }

    @Test
    public void anImageWithAKmlFileBecomesACalibratedMap() throws Exception {
        // The box is 0.02 degrees of longitude wide and 0.00765 of latitude high; near 59.3
        // degrees north a degree of longitude is about half as long as a degree of latitude, so
        // the box has the 4:3 shape of the 400 by 300 image.
        importImage(screen.file("forest.kml", "<kml><GroundOverlay><Icon><href>forest.png</href></Icon><LatLonBox><north>59.32</north>"
                + "<south>59.31235</south><east>18.08</east><west>18.06</west><rotation>0</rotation></LatLonBox></GroundOverlay></kml>"));
        MapCalibration map = onlyMap(true);
        // The box's north edge lies on the image's top middle, its corners on the image's corners.
        assertPixel(200, 0, map.toPixel(59.32, 18.07), 0.01);
        // The corners are checked to a pixel and the top middle to 0.01, so these tolerances bound
        // how far the placement may drift at the image's edges.
        assertPixel(0, 0, map.toPixel(59.32, 18.06), 1);
        assertPixel(400, 300, map.toPixel(59.31235, 18.08), 1);
    }

    @Test
    public void aKmlBoxWithoutRotationBecomesACalibratedMap() throws Exception {
        // The same box with no rotation element must give the same corners as the KML test above.
        importImage(screen.file("forest.kml", "<kml><GroundOverlay><Icon><href>forest.png</href></Icon><LatLonBox><north>59.32</north>"
                + "<south>59.31235</south><east>18.08</east><west>18.06</west></LatLonBox></GroundOverlay></kml>"));
        MapCalibration map = onlyMap(true);
        assertPixel(0, 0, map.toPixel(59.32, 18.06), 1);
        assertPixel(400, 300, map.toPixel(59.31235, 18.08), 1);
    }

    /** Imports the image with a world file, whose screen is given the UTM zone (unless 0) and applied. */
    private MapCalibration worldFile(String content, String extension, int zone) throws Exception {
        // The world file is picked as forest.<extension>, and its answer leads to the world-file
        // screen.
        importImage(screen.file("forest." + extension, content));
        IntentForResult request = next(main, CalibrationWorldFileImportActivity.class);
        CalibrationWorldFileImportActivity import_ = open(CalibrationWorldFileImportActivity.class, request);
        // The spinner position equals the zone number, so 33 selects "33 North"; zone 0 leaves the
        // default for a file in degrees.
        if (zone > 0) ((Spinner) import_.findViewById(R.id.select_zone)).setSelection(zone);
        // Runs the work queued on the main looper, so the zone choice has taken effect before
        // apply is clicked.
        ShadowLooper.idleMainLooper();
        import_.findViewById(R.id.apply).performClick();
        back(main, request, import_);
        // Once applied, the world file copied under the map's name is no longer in mapids.
        assertFalse(new File(dir("mapids"), "Forest." + extension).exists());
        return onlyMap(true);
    }

    @Test
    public void anImageWithAWorldFileBecomesACalibratedMap() throws Exception {
        // The file starts with a byte order mark, which the reader must skip; it has 0.00005
        // degrees per pixel and its top-left pixel at 18.06 E, 59.32 N.
        MapCalibration map = worldFile("\uFEFF0.00005\n0\n0\n-0.00005\n18.06\n59.32\n", "pgw", 0);
        assertEquals(59.32, map.coord1.latitude, 1e-9);
        assertEquals(18.06, map.coord1.longitude, 1e-9);
        // The second point is the bottom-right pixel (399, 299) of the 400 by 300 image: 59.32 -
        // 0.01495 = 59.30505 and 18.06 + 0.01995 = 18.07995.
        assertEquals(59.32 - 0.00005 * 299, map.coord2.latitude, 1e-9);
        assertEquals(18.06 + 0.00005 * 399, map.coord2.longitude, 1e-9);
    }

    @Test
    public void aUtmWorldFileIsPlacedInTheChosenZone() throws Exception {
        // The file has 2 metre pixels, and its top-left pixel lies at easting 500000, northing
        // 6580000.
        MapCalibration map = worldFile("2\n0\n0\n-2\n500000\n6580000\n", "jgw", 33); // "33 North"
        // The bottom-right pixel lies at easting 500000 + 2 * 399 = 500798 and northing 6580000 -
        // 2 * 299 = 6579402.
        double[] corner = new CoordinateConverter().utmToLatLon("33 N 500798 6579402");
        // Easting 500000 lies on the central meridian of every UTM zone, which is 15 degrees east
        // in zone 33.
        assertEquals(15.0, map.coord1.longitude, 1e-9); // the zone's middle meridian
        assertEquals(corner[0], map.coord2.latitude, 1e-9);
        assertEquals(corner[1], map.coord2.longitude, 1e-9);
        assertPixel(399, 299, map.toPixel(corner[0], corner[1]), 0.01);
    }

    @Test
    public void aMapIsCalibratedWithAGpsFixAndATypedPoint() throws Exception {
        // Reset by restoreLocale after the test; the coordinate fields below must still show a
        // dot.
        Locale.setDefault(new Locale("sv", "SE")); // a decimal comma
        importImage(null);
        assertEquals(main.getString(R.string.cant_calibrate_map), ShadowToast.getTextOfLatestToast());
        // Row fields are joined by "|"; an uncalibrated map carries the not_calibrated text in its
        // second field.
        assertEquals("Forest|" + main.getString(R.string.not_calibrated) + "|", row(maps, R.id.maplist, 0));
        tapRow(maps, R.id.maplist, 0);
        // Granted before the calibration screen is built, since open runs its whole setup at once.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CalibrateMapActivity calibrate = open(CalibrateMapActivity.class, next(main, CalibrateMapActivity.class));
        // An incomplete map opens with the calibration_needed dialog.
        assertEquals(main.getString(R.string.calibration_needed), shadowOf(dialog()).getMessage().toString());
        shadowOf(calibrate).clickMenuItem(13); // use GPS
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.3201234);
        fix.setLongitude(18.0612345);
        fix.setAccuracy(4.8f);
        shadowOf((LocationManager) calibrate.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Delivers the simulated fix queued on the main looper to the screen.
        ShadowLooper.idleMainLooper();
        // An accuracy of 4.8 m is shown as 4, so whole metres are kept and the rest is dropped
        // rather than rounded.
        assertEquals("GPS 4 m", text(calibrate, R.id.gpsStatus2));
        calibrate.findViewById(R.id.useGps1).performClick();
        // 59.3201234 becomes 59.32012 with five decimals and a dot, even under the Swedish locale.
        assertEquals("59.32012", text(calibrate, R.id.coordCalib1Lat));
        assertEquals("18.06123", text(calibrate, R.id.coordCalib1Lon));
        ((EditText) calibrate.findViewById(R.id.coordCalib2Lat)).setText("59.31");
        ((EditText) calibrate.findViewById(R.id.coordCalib2Lon)).setText("18.08");
        calibrate.findViewById(R.id.save_calib).performClick();
        // The save is confirmed by toast; no calibration screen is expected afterwards, hence
        // onlyMap(false) below.
        assertEquals(main.getString(R.string.msg_fixpoints_saved), ShadowToast.getTextOfLatestToast());

        MapCalibration map = onlyMap(false);
        assertTrue(map.isComplete());
        assertEquals(59.32012, map.coord1.latitude, 1e-9);
        assertEquals(18.08, map.coord2.longitude, 1e-9);
        // The pins stand at 15 % and 85 % of the image; a course position between them lies between them on the map.
        assertPixel(60, 45, map.toPixel(59.32012, 18.06123), 0.01);
        assertPixel(340, 255, map.toPixel(59.31, 18.08), 0.01);
        // The midpoint of the two positions lands at (200, 150), halfway between the pins, to
        // within a pixel.
        assertPixel(200, 150, map.toPixel((59.32012 + 59.31) / 2, (18.06123 + 18.08) / 2), 1);
    }

    @Test
    public void mapInfoIsEditedSavedAndShownAgain() throws Exception {
        // Stores map fo7est01 named Forest, year 2023, calibrated, before the main screen opens.
        MainScreen.map("fo7est01", "Forest", "2023", true);
        start();
        tapRow(maps, R.id.maplist, 0);
        IntentForResult calibrateRequest = next(main, CalibrateMapActivity.class);
        CalibrateMapActivity calibrate = open(CalibrateMapActivity.class, calibrateRequest);
        calibrate.findViewById(R.id.map_info_view).performClick();
        // Map info is reached from the calibration screen, so results go back info to calibrate to
        // main below.
        IntentForResult infoRequest = next(calibrate, MapInfoActivity.class);
        MapInfoActivity info = open(MapInfoActivity.class, infoRequest);
        assertEquals(main.getString(R.string.yes), text(info, R.id.map_info_calib));
        info.findViewById(R.id.edit_map_info).performClick();
        IntentForResult editRequest = next(info, MapInfoEditActivity.class);
        MapInfoEditActivity edit = open(MapInfoEditActivity.class, editRequest);
        ((EditText) edit.findViewById(R.id.mapname)).setText("Forest North");
        ((EditText) edit.findViewById(R.id.owner)).setText("OK Skogen");
        ((Spinner) edit.findViewById(R.id.scale)).setSelection(5);
        // The save must finish the edit screen, after which back hands its result to the info
        // screen, which then shows the new values.
        edit.findViewById(R.id.buttonSave).performClick();

        back(info, editRequest, edit);
        assertEquals("OK Skogen", text(info, R.id.map_info_owner));
        // Spinner position 5 is the scale written "1:10.000", the same text getScaleText returns
        // for the stored map.
        assertEquals("1:10.000", text(info, R.id.map_info_scale));
        assertEquals("Forest North", info.getTitle().toString());
        back(calibrate, infoRequest, info);
        back(main, calibrateRequest, calibrate);
        // The row reads name, then year and owner, each followed by a space, so the new name and
        // owner must have reached the stored map.
        assertEquals("Forest North|2023 OK Skogen |", row(maps, R.id.maplist, 0));
        assertEquals("1:10.000", onlyMap(false).getScaleText());
    }

    @Test
    public void theWizardFindsTheCountryAndHandsOnTheSource() throws Exception {
        // Its web server answers the wizard's address lookup with Sweden.
        webstub.WebStub.start(); // ip-api places the device's address in Sweden
        start();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainScreen.menu(maps, 0);
        IntentForResult request = next(main, MapWizardActivity.class);
        MapWizardActivity wizard = open(MapWizardActivity.class, request);
        // The country is guessed in the background, so this waits until a radio button is checked.
        MainScreen.await(() -> wizard.countryGroup.getCheckedRadioButtonId() != -1);
        assertEquals(R.id.sweden, wizard.countryGroup.getCheckedRadioButtonId());
        // Confirming Sweden shows the Swedish source options.
        wizard.findViewById(R.id.country).performClick();
        assertTrue(wizard.findViewById(R.id.sweden_options).isShown());
        // Omaps stays behind the premium check; Gokartor shows its steps.
        wizard.swedenGroup.check(R.id.omaps);
        // Without a premium account the archive source gives a dialog mentioning Premium and
        // starts no screen.
        wizard.sourceButton.performClick();
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("Premium"));
        assertEquals(null, shadowOf(wizard).peekNextStartedActivityForResult());
        wizard.swedenGroup.check(R.id.gokartor);
        // The other Swedish source shows its steps instead of starting a screen.
        wizard.sourceButton.performClick();
        assertEquals(main.getString(R.string.map_wizard_se_step1), text(wizard, R.id.step1));
        // This returns to the main screen, which starts the import dialog itself; the chosen
        // source is preset in the name dialog's third child.
        wizard.findViewById(R.id.import_map).performClick();
        back(main, request, wizard);
        button(AlertDialog.BUTTON_POSITIVE);
        screen.pick(screen.image("Forest.png"));
        assertEquals("Gokartor.se", ((Spinner) nameDialog(3)).getSelectedItem());
    }

    @Test
    public void aMapIsDeletedOnlyWhenNoCourseUsesIt() throws Exception {
        // Two calibrated maps are stored, and a course uses the first, fo7est01.
        MainScreen.map("fo7est01", "Forest", "2023", true);
        MainScreen.map("ha9en002", "Haven", "2023", true);
        MainScreen.course("c0urse01", "Loop", "fo7est01", 0, "2024-05-01T09:30:00Z");
        start();
        // Row 0 is Forest, which the course uses, and row 1 is Haven, which no course uses.
        for (int i = 0; i < 2; i++) {
            tapRow(maps, R.id.maplist, i);
            CalibrateMapActivity calibrate = open(CalibrateMapActivity.class, next(main, CalibrateMapActivity.class));
            // Menu item 5 deletes the map.
            shadowOf(calibrate).clickMenuItem(5); // delete
            if (i == 0) {
                assertEquals(main.getString(R.string.courses_on_map_note), shadowOf(dialog()).getMessage().toString());
                // With its positive button hidden, the note can only be dismissed, so Forest
                // stays.
                assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isShown());
            } else {
                button(AlertDialog.BUTTON_POSITIVE);
                // Accepting the deletion starts the server-side delete for the map's id, passed as
                // "idcode".
                assertEquals("ha9en002", next(calibrate, FileDeleteOnServerActivity.class).intent.getStringExtra("idcode"));
            }
        }
        // Forest's image is still stored, while both Haven's image and its xml are gone.
        assertTrue(new File(dir("mapids"), "fo7est01.png").exists());
        assertFalse(new File(dir("mapids"), "ha9en002.png").exists() || new File(dir("mapids"), "ha9en002.xml").exists());
    }

    @Test
    public void anEmptyMapNameIsRefusedAndAskedAgain() throws Exception {
        start();
        MainScreen.menu(maps, 1);
        button(AlertDialog.BUTTON_POSITIVE);
        screen.pick(screen.image("Forest.png"));
        ((EditText) nameDialog(1)).setText(" ");
        // A name of a single space counts as empty.
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.illegal_name_empty), shadowOf(dialog()).getMessage().toString());
        // OK on the refusal brings the name dialog back with the offered name in place of the
        // typed one.
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Forest", ((EditText) nameDialog(1)).getText().toString());
        // Nothing is written to mapids while the name is refused.
        assertEquals(0, dir("mapids").list().length);
    }
}
