/*
 * Builds the files and screens that the course tests work on. start gives each test a fresh store
 * and launches the launcher. map and course then write calibration, image and GPX files into the
 * store's folders, and load, open and courseFile read them back or show them. The view helpers lay
 * a view out and draw it onto a recording canvas, whose shadow the tests query for texts and
 * circles. Most helpers end by idling the main looper so that posted work runs before the caller
 * asserts; await also lets background threads move on in real time.
 */
package se.branefen.gpsorientering;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;
import static se.branefen.gpsorientering.CloudTestSupport.local;

/** Maps and courses written as the files the app reads, within the web stand-in's height grid (59.27-59.31 N, 18.12-18.18 E). */
final class CourseFixture {
    /**
     * The same name goes into the username preference in start and into every course file that
     * course writes, so the two always match.
     */
    static final String USER = "Anna";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new process: the launcher makes the app's folders and reads the network and server state. */
    static void start(TemporaryFolder tmp) throws Exception {
        // A new folder on each start keeps files from an earlier test out of the course and map
        // lists.
        CloudTestSupport.freshStore(tmp.newFolder());
        // The flag is set to false before the launcher is built, because the launcher reads the
        // server state while it sets up.
        FirebaseDatabase.getInstance().getReference("system").child("server_maintenance").setValue(false);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("username", USER).commit();
        // The static is cleared so that no list fragment from an earlier test can be reached
        // through it.
        CourseListFragment.instance = null;
        Robolectric.buildActivity(GpsOrienteringMain.class).setup();
        // Runs what the launcher posted to the main looper before the caller goes on.
        idle();
    }

    /** A calibrated map of 600 x 782 pixels, (0,0) at 59.31 N 18.12 E and (600,782) at 59.27 N 18.18 E. */
    static void map(String id, String name) throws Exception {
        // The template is filled twice, and the same number goes into the opening and the closing
        // tag. The two corners fix the scale: 600 pixels span 0.06 degrees of longitude and 782
        // pixels span 0.04 degrees of latitude.
        String point = "<calibrationpoint%d><coordset>true</coordset><lat>%s</lat><lon>%s</lon>"
                + "<mapset>true</mapset><mapx>%s</mapx><mapy>%s</mapy></calibrationpoint%d>";
        write(new File(local("mapids"), id + ".xml"), "<calibration><mapinfo mapid=\"" + id + "\" name=\"" + name + "\"/>"
                + String.format(Locale.ROOT, point, 1, "59.31", "18.12", "0", "0", 1)
                + String.format(Locale.ROOT, point, 2, "59.27", "18.18", "600", "782", 2) + "</calibration>");
        // The blank image has the calibrated size, so the second calibration point lies at the
        // image's far corner.
        ImageIO.write(new BufferedImage(600, 782, BufferedImage.TYPE_INT_RGB), "png", new File(local("mapids"), id + ".png"));
    }

    /** A course file as the app writes it; controls are {lat, lon}, from the start to the finish. */
    static File course(String id, String name, String mapName, String mapId, int type, String extensions, double[]... controls)
            throws Exception {
        StringBuilder gpx = new StringBuilder("<gpx><metadata><time>2024-05-01T09:30:00Z</time><extensions><map>" + mapName
                + "</map><mapid>" + mapId + "</mapid><courseid>" + id + "</courseid><racetype>" + type + "</racetype>"
                + "<username>" + USER + "</username>" + extensions + "</extensions></metadata><rte><name>" + name + "</name>");
        // Titles and types follow position. With four controls the points are Start, 1, 2 and
        // Finish, typed StartPoint, Control, Control and FinishPoint. A single control is only
        // Start, because index 0 is tested first.
        for (int i = 0; i < controls.length; i++) {
            String title = i == 0 ? "Start" : i == controls.length - 1 ? "Finish" : Integer.toString(i);
            String code = i == 0 ? "StartPoint" : i == controls.length - 1 ? "FinishPoint" : "Control";
            gpx.append(String.format(Locale.ROOT, "<rtept lat=\"%s\" lon=\"%s\"><name>%s</name><type>%s</type></rtept>",
                    controls[i][0], controls[i][1], title, code));
        }
        // The file name is the course name followed by the id in brackets, for example
        // Loop(loop0001).gpx, and courseFile matches on that.
        File file = new File(local("courses"), name + "(" + id + ").gpx");
        write(file, gpx.append("</rte></gpx>").toString());
        return file;
    }

    static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static File courseFile(String id) {
        // Matches on the bracketed id alone, so a course is still found after its name changes.
        File[] files = local("courses").listFiles((d, n) -> n.endsWith("(" + id + ").gpx"));
        // Returns null when nothing matches and also when more than one file matches.
        return files.length == 1 ? files[0] : null;
    }

    static Course load(String id) {
        Course course = new Course(id);
        // A course that fails to load fails the test here, not in a later assertion on empty data.
        if (!course.loadFromFile(app())) {
            throw new AssertionError("course " + id + " does not load");
        }
        return course;
    }

    static <T extends Activity> T open(Class<T> type, String courseId) {
        Intent intent = new Intent(app(), type).putExtra("courseid", courseId);
        // setup runs the screen through create, start and resume with the course id extra; the
        // idle after it runs what those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    /** Lays the view out at 480 x 600 and draws it; the canvas keeps what was drawn. */
    static Canvas draw(View view) {
        // Exact measure specs force the size, so the drawing does not depend on the screen size
        // Robolectric simulates.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 600);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 600, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return canvas;
    }

    static List<String> texts(Canvas canvas) {
        List<String> texts = new ArrayList<>();
        // The shadow records every drawText call in order, so the list holds each string as drawn,
        // duplicates included.
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            texts.add(shadowOf(canvas).getDrawnTextEvent(i).text);
        }
        return texts;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The account data the server keeps for a premium user, read by the app's own code. */
    static void premium() {
        // Sign-in comes first because the current user's uid is the key for the premium account
        // data.
        FirebaseAuth.getInstance().signInAnonymously();
        CloudTestSupport.premiumWith(FirebaseAuth.getInstance().getCurrentUser().getUid(), "type", "premium");
    }

    static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are zero. The event is recycled after dispatch, so
        // a view must not keep a reference to it.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static MainActivity coursesTab() {
        // setup runs the activity through create, start and resume in one call.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Draining every queued start means later getNextStartedActivity calls see only what the
        // test itself triggers.
        while (shadowOf(main).getNextStartedActivity() != null) { } // the account screen for a user without login
        return main;
    }

    static AlertDialog menu(Activity screen, int item) {
        // The item goes straight to the handler with no menu inflated. The dialog returned is
        // whichever was shown last, so callers only use this for items that open one.
        screen.onOptionsItemSelected(new RoboMenuItem(item));
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(DialogInterface dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idling lets the work posted by the click run before the caller checks results.
        idle();
    }

    static BufferedImage image(Activity screen, Uri uri) throws Exception {
        try (java.io.InputStream in = screen.getContentResolver().openInputStream(uri)) {
            // ImageIO returns null when no reader recognises the stream, so a caller's size checks
            // would fail on a null image.
            return ImageIO.read(in);
        }
    }

    static void idle() {
        // Runs every task that is due on the main looper, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work on background threads; at most 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Each round moves the looper clock 20 ms and sleeps 20 ms of real time so background
        // threads can post back; 500 rounds make the 10 s. Nothing fails on timeout, so the
        // caller's next assertion reports it.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // A last idle runs what was posted in the round in which the condition came true.
        idle();
    }
}
