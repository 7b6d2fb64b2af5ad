/*
 * Checks the course jobs through the real screens: creating a course from the courses tab, viewing
 * it as map, table and height profile, editing its properties, copying, sharing a code with a QR
 * image, deleting, exporting a page as JPEG, and fetching height data under a daily limit. Each
 * test starts with a fresh store and one calibrated map, and writes its course through the
 * fixture. Screens are opened with their intents, and results are passed between them with
 * receiveResult as the system would. Assertions check the stored file, read back through Course,
 * as well as texts, dialogs and started intents.
 */
package se.branefen.gpsorientering;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.firebase.auth.FirebaseAuth;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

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
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.branefen.gpsorientering.CloudTestSupport.local;
import static se.branefen.gpsorientering.CourseFixture.*;

/** The course jobs from the courses tab and the course screen. */
@RunWith(RobolectricTestRunner.class)
public class CourseJobsTest {
    /**
     * Four controls from start to finish, so the course has two numbered controls, 1 and 2. All of
     * them lie inside the calibrated map.
     */
    static final double[][] LOOP = {{59.300, 18.140}, {59.295, 18.150}, {59.285, 18.160}, {59.280, 18.140}};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        start(tmp);
        map("forest01", "Forest");
    }

    @Test
    public void createOnMapFromCoursesTab() throws Exception {
        MainActivity main = coursesTab();
        ShadowActivity shadowMain = shadowOf(main);
        // Context menu item 10 on the courses tab starts the create screen for a result.
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(10));
        ShadowActivity.IntentForResult create = shadowMain.getNextStartedActivityForResult();
        CreateNewCourseActivity screen = Robolectric.buildActivity(CreateNewCourseActivity.class, create.intent).setup().get();
        idle();
        // The only calibrated map is preselected, shown as its name with the id in brackets.
        assertEquals("Forest (forest01)", ((Spinner) screen.findViewById(R.id.courseMap)).getSelectedItem());
        ((EditText) screen.findViewById(R.id.courseName)).setText("Sprint");
        ((Spinner) screen.findViewById(R.id.course_type)).setSelection(2);
        // Idling lets the type spinner's listener run before the time limit is typed in.
        idle();
        ((EditText) screen.findViewById(R.id.time_limit)).setText("60");
        screen.findViewById(R.id.createNewCourse).performClick();
        Intent result = shadowOf(screen).getResultIntent();
        String id = result.getStringExtra("courseid");
        // The file name is built from the typed name and the returned id.
        assertEquals("Sprint(" + id + ").gpx", courseFile(id).getName());
        Course course = load(id);
        // Type index 2 and the typed limit of 60 are stored as given, along with the map's name
        // and id.
        assertEquals("2 60 Forest forest01", course.getRaceType() + " " + course.getRaceTimeLimit() + " " + course.getMap() + " " + course.getMapId());

        shadowMain.receiveResult(create.intent, Activity.RESULT_OK, result);
        // The tab is expected to open the new course, and the course screen then goes on to start
        // the edit screen for it.
        Intent open = shadowMain.getNextStartedActivity();
        assertEquals(id, open.getStringExtra("courseid"));
        CourseActivity courseScreen = Robolectric.buildActivity(CourseActivity.class, open).setup().get();
        idle();
        assertEquals("Sprint", courseScreen.getTitle().toString());
        assertEquals(EditCourseActivity.class.getName(), shadowOf(courseScreen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void createRefusesWithoutACalibratedMap() throws Exception {
        // With no calibration files left, the create screen has no map to offer.
        for (File file : local("mapids").listFiles()) file.delete();
        MainActivity main = coursesTab();
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(10));
        CreateNewCourseActivity screen = Robolectric.buildActivity(CreateNewCourseActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        idle();
        ((EditText) screen.findViewById(R.id.courseName)).setText("Sprint");
        screen.findViewById(R.id.createNewCourse).performClick();
        // The refusal is shown as a toast and the screen stays open.
        assertEquals(screen.getString(R.string.msg_no_map), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void courseScreenShowsMapTableAndProfileViewsAndHonoursOpeningHours() throws Exception {
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        // The opening window starts two hours from now and lasts one hour, so the course is closed
        // while the test runs and the run button is disabled.
        String open = hhmm.format(new Date(System.currentTimeMillis() + 2 * 3600000));
        String close = hhmm.format(new Date(System.currentTimeMillis() + 3 * 3600000));
        course("loop0001", "Loop", "Forest", "forest01", 0, "<daily_open>" + open + "</daily_open><daily_close>" + close + "</daily_close>", LOOP);
        CourseActivity screen = open(CourseActivity.class, "loop0001");
        Course course = load("loop0001");
        assertEquals(screen.getString(R.string.course_type_standard), text(screen, R.id.course_type));
        // The length line is built from the two numbered controls and the course's own total
        // distance.
        assertEquals("2 " + screen.getString(R.string.control_points) + ", " + course.getTotalDistance() + " m",
                text(screen, R.id.length_nb_checkpoints));
        assertEquals(screen.getString(R.string.map) + ": Forest", text(screen, R.id.map_info));
        assertEquals(screen.getString(R.string.course_closed), text(screen, R.id.course_open_status));
        assertEquals(open + " - " + close, text(screen, R.id.opening_hours));
        assertFalse(screen.findViewById(R.id.run).isEnabled());
        Canvas map = draw(screen.mapView);
        // Four circles, one per control, with the labels 1 and 2 on the numbered ones.
        assertEquals(4, shadowOf(map).getCirclePaintHistoryCount());
        assertTrue(texts(map).containsAll(List.of("1", "2")));

        screen.findViewById(R.id.select_checkpoints).performClick();
        ListView table = screen.findViewById(R.id.coursetablelist);
        assertTrue(table.isShown());
        // One table row per control. Row 3 is the finish, and its total distance is followed by
        // two spaces.
        assertEquals(4, table.getAdapter().getCount());
        HashMap<?, ?> finish = (HashMap<?, ?>) table.getAdapter().getItem(3);
        assertEquals(screen.getString(R.string.finish), finish.get("chp"));
        assertEquals(course.getTotalDistance() + "  ", finish.get("totdist"));

        screen.findViewById(R.id.select_heightprofile).performClick();
        // Without premium, the height profile tab starts the premium presentation at image 3.
        // Class name and image index are compared as one string.
        Intent premium = shadowOf(screen).getNextStartedActivity();
        assertEquals(PremiumPresentationActivity.class.getName() + 3, premium.getComponent().getClassName() + premium.getIntExtra("start_image", 0));
        screen.findViewById(R.id.select_map).performClick();
        // Switching back to the map shows the map view and hides the table.
        assertTrue(screen.mapView.isShown());
        assertFalse(table.isShown());
    }

    @Test
    public void propertiesRenameRetypeUnmapAndOpeningHours() throws Exception {
        File old = course("hill0001", "Hills", "Forest", "forest01", 0, "", LOOP);
        map("forest02", "(Old) Forest"); // sorts before "- No map -"
        CourseActivity courseScreen = open(CourseActivity.class, "hill0001");
        courseScreen.findViewById(R.id.edit_properties).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(courseScreen).getNextStartedActivityForResult();
        // Properties are edited in their own screen, started with request code 32.
        assertEquals(32, edit.requestCode);
        CoursePropertiesActivity screen = Robolectric.buildActivity(CoursePropertiesActivity.class, edit.intent).setup().get();
        Spinner maps = screen.findViewById(R.id.map);
        // The map list is filled later, so the test waits for three entries: no map and the two
        // maps. Position 0 holds no map.
        await(() -> maps.getCount() == 3);
        assertEquals(screen.getString(R.string.no_map), maps.getItemAtPosition(0));
        assertEquals("Forest (forest01)", maps.getSelectedItem());
        // Position 0 removes the map. Type index 3 and one required control are stored as scatter
        // with 1, as asserted after saving.
        maps.setSelection(0);
        ((EditText) screen.findViewById(R.id.courseName)).setText("Hills 2");
        ((Spinner) screen.findViewById(R.id.course_type)).setSelection(3);
        idle();
        ((EditText) screen.findViewById(R.id.required_nb_cp)).setText("1");

        for (int limit : new int[] {R.id.start_open, R.id.start_close}) { // from this hour, for an hour
            // In each limit dialog the no-limit toggle is pressed before OK. The result, checked
            // below, is a start window of exactly one hour.
            screen.findViewById(limit).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.findViewById(R.id.no_limit).performClick();
            click(dialog, AlertDialog.BUTTON_POSITIVE);
        }

        screen.findViewById(R.id.opening_hours).performClick();
        AlertDialog hours = ShadowAlertDialog.getLatestAlertDialog();
        hours.findViewById(R.id.no_limit).performClick();
        hours.findViewById(R.id.time_open).performClick();
        TimePickerDialog openPicker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The open time is set to 7:30, and the close picker is accepted as offered, which gives
        // 22:00.
        openPicker.updateTime(7, 30);
        click(openPicker, AlertDialog.BUTTON_POSITIVE);
        hours.findViewById(R.id.time_close).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        click(hours, AlertDialog.BUTTON_POSITIVE);
        assertEquals("07:30 - 22:00", text(screen, R.id.opening_hours));

        // Saving renames the file: the old name goes away and the id in brackets stays.
        screen.findViewById(R.id.save_properties).performClick();
        assertEquals(219, shadowOf(screen).getResultCode());
        assertFalse(old.exists());
        assertEquals("Hills 2(hill0001).gpx", courseFile("hill0001").getName());
        Course course = load("hill0001");
        // The map name is stored empty, which is why the brackets hold nothing.
        assertEquals("3 1 [] 07:30-22:00", course.getRaceType() + " " + course.getRequiredControlCount() + " [" + course.getMap() + "] "
                + course.getDailyOpen() + "-" + course.getDailyClose());
        // Close minus open is 3600000 ms, which is one hour.
        assertEquals(3600000, util.TextUtil.parseDateTime(course.getStartCloses()) - util.TextUtil.parseDateTime(course.getStartOpens()));

        // Back in the course screen: the course on no map shows on the plain generated background.
        shadowOf(courseScreen).receiveResult(edit.intent, 219, null);
        // On result 219 the course screen reloads and shows the new type, no map and the new
        // hours.
        assertEquals(screen.getString(R.string.course_type_scatter), text(courseScreen, R.id.course_type));
        assertEquals(screen.getString(R.string.map) + ": " + screen.getString(R.string.no_map), text(courseScreen, R.id.map_info));
        assertEquals("07:30 - 22:00", text(courseScreen, R.id.opening_hours));
        Canvas map = draw(courseScreen.mapView);
        // The generated background is 480 pixels wide, the same width draw lays the view out at.
        assertEquals(480, ((android.graphics.drawable.BitmapDrawable) courseScreen.mapView.getDrawable()).getBitmap().getWidth());
        assertEquals(4, shadowOf(map).getCirclePaintHistoryCount());
    }

    @Test
    public void copyRefusesAnInvalidNameThenCopies() throws Exception {
        premium();
        course("loop0001", "Loop", "Forest", "forest01", 0, "", LOOP);
        CourseActivity screen = open(CourseActivity.class, "loop0001");
        // Menu item 10 on the course screen opens a dialog whose view is the name field.
        AlertDialog dialog = menu(screen, 10);
        ((EditText) shadowOf(dialog).getView()).setText("Loop/2");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // A slash in the name is refused with a toast, and no file is written, so one course file
        // remains.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(screen.getString(R.string.msg_course_name_invalid_chars)));
        assertEquals(1, local("courses").list().length);

        dialog = menu(screen, 10);
        ((EditText) shadowOf(dialog).getView()).setText("Loop 2");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(219, shadowOf(screen).getResultCode());
        // The copy gets its own id, so it is found by its name prefix, and its id is recovered
        // from the file name.
        File[] copies = local("courses").listFiles((d, n) -> n.startsWith("Loop 2("));
        assertEquals(1, copies.length);
        Course copy = load(util.TextUtil.fileNameToId(copies[0].getName()));
        assertEquals("Loop 2", copy.getRteName());
        assertEquals(4, copy.getControlCount());
        // The copy has the same four controls and the same total distance.
        assertEquals(load("loop0001").getTotalDistance(), copy.getTotalDistance());
    }

    @Test
    public void shareCodeWithQrImage() throws Exception {
        course("loop0001", "Loop", "Forest", "forest01", 0, "", LOOP);
        CourseActivity screen = open(CourseActivity.class, "loop0001");
        // Menu item 8 shows the QR image in a dialog with a list; item 1 is clicked before OK.
        AlertDialog dialog = menu(screen, 8);
        assertTrue(shadowOf(dialog).getView() instanceof ImageView);
        dialog.getListView().performItemClick(null, 1, 1);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // The text names the course, its id and the start's coordinates, with the first LOOP point
        // printed as 59.3, 18.14.
        String code = "Course: Loop, Code: loop0001 Start: 59.3, 18.14";
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The share goes through a chooser whose wrapped ACTION_SEND carries the same text and the
        // PNG image.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(code, send.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        BufferedImage qr = image(screen, image);
        // ZXing reads the QR code from the packed ARGB pixels: luminance first, then a binarizer,
        // then the QR reader.
        int[] pixels = qr.getRGB(0, 0, qr.getWidth(), qr.getHeight(), null, 0, qr.getWidth());
        assertEquals("https://courses.example/?coursecode=loop0001", new QRCodeReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
    }

    @Test
    public void deleteFromCoursesTab() throws Exception {
        FirebaseAuth.getInstance().signInAnonymously();
        File file = course("loop0001", "Loop", "Forest", "forest01", 0, "", LOOP);
        MainActivity main = coursesTab();
        ListView list = main.findViewById(R.id.runlist);
        // One course gives one row, and clicking it opens the course screen for a result.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        CourseActivity screen = Robolectric.buildActivity(CourseActivity.class, open.intent).setup().get();
        // Menu item 4 asks for confirmation and names the course.
        AlertDialog confirm = menu(screen, 4);
        assertEquals(screen.getString(R.string.delete) + " Loop?", shadowOf(confirm).getMessage().toString());
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        // After OK the local file is gone, the screen finishes, and a delete on the server is
        // started with the course id as idcode.
        assertFalse(file.exists());
        assertTrue(screen.isFinishing());
        Intent server = shadowOf(screen).getNextStartedActivity();
        assertEquals(FileDeleteOnServerActivity.class.getName(), server.getComponent().getClassName());
        assertEquals("loop0001", server.getStringExtra("idcode"));
        shadowOf(main).receiveResult(open.intent, 219, null);
        // With its only course gone, the list's first row holds the placeholder that asks for a
        // new course.
        assertEquals(main.getString(R.string.press_plus_course), ((HashMap<?, ?>) list.getAdapter().getItem(0)).get("name"));
    }

    @Test
    public void exportA4RegionAsJpeg() throws Exception {
        premium();
        // A loop half the size: smaller scales come first, and 1:10000 is preselected further down the list.
        course("loop0001", "Loop", "Forest", "forest01", 0, "", new double[][] {{59.295, 18.145}, {59.2925, 18.150}, {59.2875, 18.155}, {59.285, 18.145}});
        CourseActivity courseScreen = open(CourseActivity.class, "loop0001");
        // Menu item 9 starts the export screen with request code 60.
        menu(courseScreen, 9);
        ShadowActivity.IntentForResult export = shadowOf(courseScreen).getNextStartedActivityForResult();
        assertEquals(60, export.requestCode);
        CourseExportActivity screen = Robolectric.buildActivity(CourseExportActivity.class, export.intent).setup().get();
        Spinner formats = screen.findViewById(R.id.format);
        assertEquals("1:10.000 " + screen.getString(R.string.a4_portrait), formats.getSelectedItem());
        assertTrue(formats.getSelectedItemPosition() > 0);
        File jpeg = new File(local("export"), "Loop.jpg");
        // The test waits until the JPEG exists and the progress dialog has closed.
        await(() -> jpeg.exists() && !screen.progressDialog.isShowing());
        BufferedImage image = ImageIO.read(jpeg);
        // An A4 page, 201 x 287 mm at 1:10000; the map has 600 pixels for 0.06 degrees of longitude.
        assertEquals(2010 / (0.06 * 111320 * Math.cos(Math.toRadians(59.29)) / 600), image.getWidth(), 6);
        // Worked through: 0.06 degrees times 111320 m times cos 59.29 degrees is about 3411 m over
        // 600 pixels, or 5.69 m per pixel. The 2010 m page width then needs about 354 pixels,
        // within 6. The sides keep A4's ratio of about 0.700.
        assertEquals(0.201 / 0.287, image.getWidth() / (double) image.getHeight(), 0.01);
        // Legacy graphics keep no drawn pixels: what the export draws on the page is read from the canvas.
        Canvas page = new Canvas(android.graphics.Bitmap.createBitmap(image.getWidth(), image.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        screen.drawCourseOverlay(page);
        // The page shows the title with the scale, both control numbers and the footer text, plus
        // one circle per control.
        assertTrue(texts(page).containsAll(List.of("Loop (loop0001) 1:10000", "1", "2", "www.course-maps.example")));
        assertEquals(4, shadowOf(page).getCirclePaintHistoryCount());
        // Export shares the written file through a chooser as image/jpg, and its width matches the
        // file's.
        screen.findViewById(R.id.export).performClick();
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpg", send.getType());
        assertEquals(image.getWidth(), image(screen, send.getParcelableExtra(Intent.EXTRA_STREAM)).getWidth());
    }

    @Test
    public void heightDataInTwoPassesFromTheProfileView() throws Exception {
        webstub.WebStub.start();
        premium();
        course("loop0001", "Loop", "Forest", "forest01", 0, "", LOOP);
        CourseActivity screen = open(CourseActivity.class, "loop0001");
        screen.findViewById(R.id.select_heightprofile).performClick();
        // For a premium user the profile tab starts the height fetch with request code 37, instead
        // of the premium screen.
        ShadowActivity.IntentForResult fetch = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(37, fetch.requestCode);
        CourseHeightDataFetchActivity fetcher = Robolectric.buildActivity(CourseHeightDataFetchActivity.class, fetch.intent).setup().get();
        // The fetch screen finishes itself with 219 when it is done.
        await(fetcher::isFinishing);
        assertEquals(219, shadowOf(fetcher).getResultCode());
        Course course = load("loop0001");
        for (Object control : course.getControls()) {
            assertTrue(((ControlMarker) control).offset > 0);
        }
        // Elevations are sampled every 30 m plus one, using integer division. For example, a 3000
        // m course gets 101 samples, spaced 3000 / 100 = 30.0 m apart.
        assertEquals(course.getTotalDistance() / 30 + 1, course.getElevations().length);
        assertEquals(course.getTotalDistance() / (float) (course.getElevations().length - 1), course.getElevationDistance(), 0.01);
        // One fetch is recorded as one timestamp in the comma-separated preference.
        assertEquals(1, android.preference.PreferenceManager.getDefaultSharedPreferences(app()).getString("heightFetches", "").split(",").length);

        shadowOf(screen).receiveResult(fetch.intent, 219, null);
        draw(screen.heightProfileView);
        // The total climb shown is the larger of the two climb figures.
        assertEquals(screen.getString(R.string.climb_min) + ": " + course.getTotalAscent() + " m. " + screen.getString(R.string.climb_total)
                + ": " + Math.max(course.getTotalClimb(), course.getTotalAscent()) + " m. ", text(screen, R.id.heightprofile_info));
    }

    @Test
    public void heightDataDailyLimitKept() throws Exception {
        webstub.WebStub.start();
        course("loop0001", "Loop", "Forest", "forest01", 0, "", LOOP);
        long now = System.currentTimeMillis(), day = 24 * 3600000L;
        // Ten timestamps: the first is a minute older than a day, and the other nine fall 1 to 9
        // hours into the last day, so one fetch is left.
        StringBuilder fetches = new StringBuilder(Long.toString(now - day - 60000));
        for (int i = 1; i < 10; i++) {
            fetches.append(',').append(now - day + 3600000L * i);
        }
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app());
        prefs.edit().putString("heightFetches", fetches.toString()).commit();
        CourseHeightDataFetchActivity fetcher = open(CourseHeightDataFetchActivity.class, "loop0001");
        // One fetch remains because only the oldest timestamp lies outside the day.
        assertEquals(fetcher.getString(R.string.height_data_fetch_remaining) + ": 1", text(fetcher, R.id.height_data_fetch_info));
        fetcher.findViewById(R.id.fetch_heights).performClick();
        await(fetcher::isFinishing);
        String[] kept = prefs.getString("heightFetches", "").split(",");
        assertEquals(10, kept.length);
        // After fetching, the list holds ten again: the oldest entry is dropped, so the former
        // second entry leads, and the new fetch is added.
        assertEquals(fetches.toString().split(",")[1], kept[0]);
        assertTrue(load("loop0001").hasElevationData());

        fetcher = open(CourseHeightDataFetchActivity.class, "loop0001");
        // Opened again with ten fetches inside the day, the screen stays open and hides the fetch
        // button.
        assertFalse(fetcher.isFinishing());
        assertFalse(fetcher.findViewById(R.id.fetch_heights).isShown());
        // The next fetch time is the oldest kept entry plus one day, formatted to the minute.
        assertEquals(fetcher.getString(R.string.height_data_fetch_next) + ": "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(kept[0]) + day)), text(fetcher, R.id.height_data_fetch_info));
    }
}
