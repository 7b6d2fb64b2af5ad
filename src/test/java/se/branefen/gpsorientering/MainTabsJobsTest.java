/*
 * Drives the three tabs of the main screen through the MainScreen helpers. Each test writes map,
 * course or result files and opens the screen as Anna. It then checks the list counts and row
 * texts, the text filter, the type filter and the sort dialogs with the preferences they store. It
 * also checks which screen a row tap or an add-menu item starts. Rows are read as their visible
 * texts joined by "|", and started screens are checked by class and by the extras of their intent.
 */
package se.branefen.gpsorientering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.branefen.gpsorientering.MainScreen.choose;
import static se.branefen.gpsorientering.MainScreen.count;
import static se.branefen.gpsorientering.MainScreen.menu;
import static se.branefen.gpsorientering.MainScreen.next;
import static se.branefen.gpsorientering.MainScreen.row;
import static se.branefen.gpsorientering.MainScreen.tapRow;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The three tabs: lists built from the files present, filter and sort, the add-button menus, a tap on a row. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsJobsTest {
    /**
     * Gives each test its own folder, which MainScreen uses for picked files and passes to
     * freshStore when the screen opens.
     */
    @Rule
    public TemporaryFolder store = new TemporaryFolder();
    private final MainScreen screen = new MainScreen(store);
    /**
     * The six names are in alphabetical order, so index i is also each name's rank in the default
     * alphabetical list.
     */
    private static final String[] NAMES = {"Alby", "Bergby", "Dalby", "Ekeby", "Hageby", "Skogby"};

    private String sortPreference(String key) {
        return PreferenceManager.getDefaultSharedPreferences(screen.main).getString(key, "");
    }

    @Test
    public void theMapsTabListsFiltersSortsAndOpensTheMaps() throws Exception {
        // Years come from "201" plus i*5%6, so i = 0 to 5 gives 2010, 2015, 2014, 2013, 2012,
        // 2011. Map 3, Ekeby, is left uncalibrated.
        for (int i = 0; i < 6; i++) MainScreen.map("mapid00" + i, NAMES[i], "201" + (i * 5 % 6), i != 3);
        MainActivity main = screen.open();
        View maps = screen.tab(0);
        assertEquals(6, count(maps, R.id.maplist));
        // Default order is alphabetical, so row 0 is Alby with its year.
        assertEquals("Alby|2010 |", row(maps, R.id.maplist, 0));
        assertTrue(row(maps, R.id.maplist, 3).contains(main.getString(R.string.not_calibrated)));
        ((EditText) maps.findViewById(R.id.filter)).setText("GEB");
        assertEquals(1, count(maps, R.id.maplist));
        assertTrue(row(maps, R.id.maplist, 0).startsWith("Hageby|"));
        ((EditText) maps.findViewById(R.id.filter)).setText("");
        // Sort item 1 stores "3" under sort_maps and puts the newest year first: Bergby 2015, then
        // Dalby 2014.
        choose(maps, R.id.sortOrder, 1);
        assertEquals("3", sortPreference("sort_maps"));
        assertTrue(row(maps, R.id.maplist, 0).startsWith("Bergby|2015"));
        assertTrue(row(maps, R.id.maplist, 1).startsWith("Dalby|2014"));
        // Row 1 is now Dalby, i = 2, so its id mapid002 is handed to the calibration screen.
        tapRow(maps, R.id.maplist, 1);
        assertEquals("mapid002", next(main, CalibrateMapActivity.class).intent.getStringExtra("mapid"));
        // Own maps: importing one more is premium, downloading a shared one is not.
        menu(maps, 1);
        // Importing another map leads instead to the premium screen, starting at image 0.
        assertEquals(0, next(main, PremiumPresentationActivity.class).intent.getIntExtra("start_image", -1));
        menu(maps, 2);
        // The map download asks for item type 4; the course download further down asks for 8.
        assertEquals(4, next(main, FileDownloadActivity.class).intent.getIntExtra("itemtype", 0));
    }

    @Test
    public void theCoursesTabListsFiltersSortsAndOpensTheCourses() throws Exception {
        // Race types repeat as i%4, and the day number is i*5%6+1, so Bergby (i = 1) is the
        // newest.
        for (int i = 0; i < 6; i++) MainScreen.course("course0" + i, NAMES[i], "mapid000", i % 4, "2024-05-0" + (i * 5 % 6 + 1) + "T09:30:00Z");
        MainActivity main = screen.open();
        View courses = screen.tab(1);
        assertEquals(6, count(courses, R.id.runlist));
        String first = row(courses, R.id.runlist, 0);
        assertTrue(first, first.startsWith("Alby|") && first.contains(main.getString(R.string.course_type_standard)));
        // Three route points are expected to show as one control point and 611 m, along with the
        // map name Forest.
        assertTrue(first, first.contains("1 " + main.getString(R.string.control_points) + ", 611 m") && first.contains("Forest"));
        ((EditText) courses.findViewById(R.id.filter)).setText("BY");
        // Every name contains "by" in some case, so all six stay.
        assertEquals(6, count(courses, R.id.runlist));
        // Item 3 leaves only Dalby, the one course of race type 2, so the item index is not the
        // race type.
        choose(courses, R.id.filterType, 3); // rogaining
        assertEquals(1, count(courses, R.id.runlist));
        assertTrue(row(courses, R.id.runlist, 0).startsWith("Dalby|"));
        choose(courses, R.id.filterType, 0); // all types
        choose(courses, R.id.sortOrder, 1);
        assertEquals("3", sortPreference("sort_courses"));
        // Newest first puts Bergby, the course with the latest day, at the top.
        assertTrue(row(courses, R.id.runlist, 0).startsWith("Bergby|"));
        tapRow(courses, R.id.runlist, 0);
        // Bergby was written as course01, and that id goes to the course screen.
        assertEquals("course01", next(main, CourseActivity.class).intent.getStringExtra("courseid"));
        // Own courses: creating one more is premium.
        menu(courses, 0);
        // Creating another course leads to the premium screen at image 0.
        assertEquals(0, next(main, PremiumPresentationActivity.class).intent.getIntExtra("start_image", -1));
    }

    @Test
    public void theCourseAddMenuOpensEachScreenAndAScannedCodeItsCourse() throws Exception {
        MainActivity main = screen.open();
        View courses = screen.tab(1);
        // With no courses, the list shows a single placeholder row that prompts the plus button.
        assertEquals(main.getString(R.string.press_plus_course), row(courses, R.id.runlist, 0).split("\\|")[0]);
        choose(courses, R.id.filterType, 3); // the placeholder row has no race type
        assertEquals(0, count(courses, R.id.runlist));
        choose(courses, R.id.filterType, 0);
        menu(courses, 0);
        next(main, CreateNewCourseActivity.class);
        menu(courses, 1);
        next(main, CourseImportActivity.class);
        menu(courses, 2);
        IntentForResult download = next(main, FileDownloadActivity.class);
        // Course downloads ask for item type 8 and ask the screen to show its help.
        assertEquals(8, download.intent.getIntExtra("itemtype", 0));
        assertTrue(download.intent.getBooleanExtra("show_help", false));
        menu(courses, 3);
        IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // The scanned text is a link; its coursecode parameter becomes the courseid of the
        // download screen.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://web.example/?coursecode=ab12cd34"));
        assertEquals("ab12cd34", next(main, FileDownloadActivity.class).intent.getStringExtra("courseid"));
    }

    @Test
    public void theResultsTabListsFiltersSortsAndOpensTheResults() throws Exception {
        // Race types alternate as i%2 and the day number is i*5%6+1 at 09:30. Each file is named
        // from the course name and the stamp.
        for (int i = 0; i < 6; i++) MainScreen.result("course0" + i, NAMES[i], i % 2, "24050" + (i * 5 % 6 + 1) + " 0930");
        MainActivity main = screen.open();
        View results = screen.tab(2);
        // Results are listed only after a background task reports, so the looper runs until all
        // six rows appear.
        MainScreen.await(() -> count(results, R.id.resultlist) == 6);
        String newest = row(results, R.id.resultlist, 0);
        // The newest row is Bergby: date and time, name, user, the text for race type 1, then its
        // control count. It ends with the map name.
        assertTrue(newest, newest.startsWith("2024-05-06 09:30|Bergby|Anna|" + main.getString(R.string.course_type_any_order) + ", 1 "));
        assertTrue(newest, newest.endsWith("Forest|"));
        ((EditText) results.findViewById(R.id.filter)).setText("eby");
        // "eby" matches Ekeby and Hageby only.
        assertEquals(2, count(results, R.id.resultlist));
        ((EditText) results.findViewById(R.id.filter)).setText("");
        // Item 0 stores "1" under sort_results and sorts by name, so Alby comes first.
        choose(results, R.id.sortOrder, 0); // alphabetically
        assertEquals("1", sortPreference("sort_results"));
        assertTrue(row(results, R.id.resultlist, 0).startsWith("2024-05-01 09:30|Alby|"));
        // Row 1 is Bergby. The table screen receives its file name, made of the name and the
        // yyMMdd HHmm stamp, and its course id.
        tapRow(results, R.id.resultlist, 1);
        IntentForResult table = next(main, ResultTableActivity.class);
        assertEquals("Bergby 240506 0930.gpx", table.intent.getStringExtra("resultfile"));
        assertEquals("course01", table.intent.getStringExtra("courseid"));
    }
}
