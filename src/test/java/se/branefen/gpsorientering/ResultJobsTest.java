/*
 * Robolectric tests that run a race through the RaceFixture rule and then walk the result screens:
 * the results tab, the table of legs, the course's result list, the map with replay and
 * comparison, the height and speed profile, and the GPX import. Each next screen is built from the
 * intent the one before it started, since Robolectric only records that intent. Map and profile
 * checks draw the activity to a bitmap and count pixels of a given colour, so they rely on the
 * fixed screen size set on the class. Published results are written straight into the Firebase
 * store, and waitFor holds a test until loading off the main thread is done.
 */
package se.branefen.gpsorientering;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.firebase.database.FirebaseDatabase;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.function.IntPredicate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import util.TextUtil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static se.branefen.gpsorientering.CourseFixture.text;
import static se.branefen.gpsorientering.RaceFixture.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp") // the size that the screens are drawn at
public class ResultJobsTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own fixture, with its
     * own clock f.time, app and result files.
     */
    @Rule public RaceFixture f = new RaceFixture();

    /** Opens the newest result from the results tab, which lists `count` results. */
    ResultTableActivity openResult(int count) {
        // The child at index 2 of the tabs view is the results tab. settle runs before the list is
        // counted so that it has loaded, and row 0 must be the newest result.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(2).performClick();
        f.settle();
        ListView list = main.findViewById(R.id.resultlist);
        assertEquals(count, list.getAdapter().getCount());
        assertEquals("Forest", row(list, 0, R.id.COURSE));
        assertEquals("Anna", row(list, 0, R.id.INFO1));
        // The click only records the intent for the result table, so the table is built from that
        // intent.
        shadowOf(list).performItemClick(0);
        return f.open(ResultTableActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
    }

    ActivityController<ResultMapActivity> openMap(ResultTableActivity table) throws Exception {
        table.findViewById(R.id.map).performClick();
        // raceData is filled in after setup, so the test waits for it before the first drawing.
        ActivityController<ResultMapActivity> map = Robolectric.buildActivity(ResultMapActivity.class, shadowOf(table).getNextStartedActivityForResult().intent).setup();
        waitFor(() -> map.get().raceData != null);
        draw(map.get());
        return map;
    }

    /** Pixels that pass the test within 20 px of the route between two of its points (x 10 m north). */
    static int count(ResultMapActivity map, Bitmap b, IntPredicate color, int fromSteps, int toSteps) {
        // Both points lie on the longitude LON, so the route between them runs straight up the
        // screen and only from.x is needed for the band's position.
        PointF from = map.mapView.toScreenPoint(map.projection.toPixel(LAT + fromSteps * STEP, LON));
        PointF to = map.mapView.toScreenPoint(map.projection.toPixel(LAT + toSteps * STEP, LON));
        int[] xy = new int[2];
        // The view's position in the window is added to every coordinate, which treats the bitmap
        // as covering the whole window.
        map.mapView.getLocationInWindow(xy);
        int n = 0;
        // The band is 41 px wide (from.x - 20 to from.x + 20) and spans the rows between the two
        // points. Pixels outside the bitmap are skipped, so the band may run off the screen. For
        // steps 2 to 8 it covers 60 m of route.
        for (int y = (int) Math.min(from.y, to.y) + xy[1]; y <= (int) Math.max(from.y, to.y) + xy[1]; y++)
            for (int x = (int) from.x - 20 + xy[0]; x <= (int) from.x + 20 + xy[0]; x++)
                if (y >= 0 && y < b.getHeight() && x >= 0 && x < b.getWidth() && color.test(b.getPixel(x, y))) n++;
        return n;
    }

    /** Pauses the replay and taps control 2 on the map: the replay jumps there. */
    static void replayAtControl2(ResultMapActivity map) {
        // The tap lands 2 px inside the play/pause button's position and must leave the replay
        // paused, or the jump below would not hold still for the drawing.
        CourseFixture.touch(map.touchView, MotionEvent.ACTION_DOWN, map.playPausePos.x + 2, map.playPausePos.y + 2);
        assertTrue(map.paused);
        // Control 2 lies 20 steps (200 m) north of the start on the longitude LON.
        PointF c2 = map.mapView.toScreenPoint(map.projection.toPixel(LAT + 20 * STEP, LON));
        CourseFixture.touch(map.mapView, MotionEvent.ACTION_DOWN, c2.x, c2.y);
    }

    @Test
    public void resultsTabListsTheResultAndItsLegs() {
        f.race(f.standard());
        ResultTableActivity table = openResult(1);
        assertTrue(text(table, R.id.username).endsWith(table.getString(R.string.time) + ": 0:30"));
        ListView legs = table.findViewById(R.id.resulttable);
        assertEquals(3, legs.getAdapter().getCount());
        // The legs add up to 7 + 14 + 9 = 30 s, which matches the total 0:30. "M" marks control
        // 1's manual punch, and the legs with no manual punch show an empty string.
        String[][] expected = {{"1", "0:07", "M"}, {"2", "0:14", ""}, {"Finish", "0:09", ""}};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], row(legs, i, R.id.NAME));
            assertEquals(expected[i][1], row(legs, i, R.id.RESULT));
            assertEquals(expected[i][2], row(legs, i, R.id.MANUAL_PUNCH));
        }
    }

    /** A published result as the server keeps it. */
    static void keydata(String courseId, String resultId, String name, long seconds) {
        // The array holds key and value pairs in turn, so it must have an even length. Each pair
        // is written as its own child under protectedcourses/<course>/result/<result>/keydata.
        Object[] k = {"resultid", resultId, "username", name, "score", 0, "time", seconds, "hasFinished", true, "manualPunch", 0, "usedSupport", "-", "starttime", "2023-11-14 22:00:00"};
        for (int i = 0; i < k.length; i += 2)
            FirebaseDatabase.getInstance().getReference("protectedcourses").child(courseId).child("result").child(resultId).child("keydata").child((String) k[i]).setValue(k[i + 1]);
    }

    @Test
    public void courseResultsMergedWithTheStore() {
        Course c = f.standard();
        f.race(c);
        RaceRecord mine = new RaceRecord();
        // The local result is loaded only to learn its id, so that the published copy below uses
        // the same id and the list can be checked to show it once.
        mine.loadResult(f.app, f.results()[0].getName());
        keydata(c.getCourseId(), "bo123456", "Bo", 20);
        keydata(c.getCourseId(), mine.getResultId(), "Anna", 30); // this result, published
        // after a race the course screen opens the course's results by itself
        CourseActivity screen = CourseFixture.open(CourseActivity.class, c.getCourseId());
        ResultForOneCourseTableActivity results = f.open(ResultForOneCourseTableActivity.class, shadowOf(screen).getNextStartedActivityForResult().intent);
        f.settle();
        ListView list = results.findViewById(R.id.courseresultlist);
        // Bo's 20 s puts him first and Anna's 30 s second, which gives her place 2.
        assertEquals(2, list.getAdapter().getCount()); // the published result once
        assertEquals("Bo", row(list, 0, R.id.NAME));
        assertEquals("0:20", row(list, 0, R.id.RESULT));
        assertEquals("Anna", row(list, 1, R.id.NAME));
        assertEquals("M", row(list, 1, R.id.MANUAL_PUNCH));
        assertEquals(results.getString(R.string.place) + ": 2", text(results, R.id.place));
    }

    @Test
    public void routeOnTheMapColouredBySpeed() throws Exception {
        f.premium();
        Course c = f.standard();
        f.run(c);
        f.walk(0, 0, 0);
        // Each step is 10 m north after 4 s, so 10 m / 4 s = 2.5 m/s over 100 m.
        for (int i = 0; i <= 10; i++) { // 2.5 m/s to control 1
            f.time += 4000;
            f.fix(i, 0);
        }
        f.walk(11, 30, 0); // then 10 m/s
        ActivityController<ResultMapActivity> controller = openMap(openResult(1));
        ResultMapActivity map = controller.get();
        IntPredicate red = p -> Color.red(p) > 200 && Color.green(p) < 100 && Color.blue(p) < 100;
        IntPredicate green = p -> Color.green(p) > 200 && Color.red(p) < 100 && Color.blue(p) < 100;
        Bitmap b = draw(map);
        // Steps 2 to 8 lie within the slow stretch and steps 12 to 18 within the fast one.
        assertTrue(count(map, b, red, 2, 8) > 20 && count(map, b, green, 2, 8) == 0); // slow
        assertTrue(count(map, b, green, 12, 18) > 20 && count(map, b, red, 12, 18) == 0); // fast
        // track settings: colour coding off
        shadowOf(map).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(map).getNextStartedActivityForResult().intent;
        TrackSettingsActivity track = f.open(TrackSettingsActivity.class, settings);
        ((Spinner) track.findViewById(R.id.color_coding)).setSelection(0);
        draw(track); // the spinner tells of its new selection after its next layout
        f.settle();
        // The default 1 differs from the expected 0, so the assertion proves that 0 was written.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(f.app).getInt("color_coding", 1));
        // Handing the settings result back makes the map draw the route again, now in one plain
        // blue from step 2 to step 28 and with no red left.
        shadowOf(map).receiveResult(settings, Activity.RESULT_OK, null);
        b = draw(map);
        assertTrue(count(map, b, p -> p == 0xFF0000FF, 2, 28) > 50 && count(map, b, red, 2, 8) == 0);
        // replay: the runner's last minute, up to control 2
        map.findViewById(R.id.playback).performClick();
        draw(map);
        replayAtControl2(map);
        b = draw(map);
        // At control 2 the replay has drawn the route near steps 15 to 19 but none of it past
        // control 2, at steps 26 to 29.
        assertTrue(count(map, b, p -> p == 0xFF002DBF, 15, 19) > 20);
        assertEquals(0, count(map, b, p -> p == 0xFF002DBF, 26, 29));
        controller.destroy(); // its replay thread runs on
    }

    @Test
    public void replayAndLegComparison() throws Exception {
        f.premium();
        Course c = f.standard();
        f.race(c);
        // 600000 ms puts the second run ten minutes after the first, so it becomes the newest
        // result, and openResult(2) opens it.
        f.time += 600000;
        f.run(c); // a second run, 10 m further east
        f.walk(0, 0, 0);
        f.walk(0, 30, 1);
        f.walk(30, 30, 1);
        f.walk(30, 30, 1);
        ActivityController<ResultMapActivity> controller = openMap(openResult(2));
        ResultMapActivity map = controller.get();
        IntPredicate other = p -> p == 0xFF99004D, main = p -> p == 0xFF002DBF;
        // Before any route is chosen, no pixel near steps 12 to 18 has the comparison colour.
        assertEquals(0, count(map, draw(map), other, 12, 18));
        View compare = map.findViewById(R.id.compare);
        assertEquals(View.VISIBLE, compare.getVisibility());
        compare.performClick();
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        // The first item of the choice dialog is the other run. The chosen route loads off the
        // main thread, so the test waits until compareRoutes holds it.
        shadowOf(choose).clickOnItem(0);
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> map.compareRoutes.size() == 1);
        assertTrue(count(map, draw(map), other, 12, 18) > 20); // the other run in its own colour
        // replay leg by leg at control 2: both runners are there
        map.findViewById(R.id.playback).performClick();
        View legByLeg = map.findViewById(R.id.leg_by_leg);
        assertEquals(View.VISIBLE, legByLeg.getVisibility());
        legByLeg.performClick();
        draw(map);
        replayAtControl2(map);
        Bitmap b = draw(map);
        // In the leg-by-leg replay paused at control 2, both runs are drawn near steps 18 to 22,
        // but the main run not beyond, at steps 26 to 29.
        assertTrue(count(map, b, other, 18, 22) > 20 && count(map, b, main, 18, 22) > 20);
        assertEquals(0, count(map, b, main, 26, 29));
        controller.destroy();
    }

    /**
     * Counts exact ARGB matches over the whole bitmap. No tolerance is allowed, so only solid line
     * colours are counted.
     */
    static int count(Bitmap b, int color) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < b.getWidth(); x++) if (b.getPixel(x, y) == color) n++;
        return n;
    }

    @Test
    public void heightAndSpeedProfile() {
        f.race(f.standard());
        ResultTableActivity table = openResult(1);
        table.findViewById(R.id.select_heightprofile).performClick();
        ResultProfileActivity profile = f.open(ResultProfileActivity.class, shadowOf(table).getNextStartedActivityForResult().intent);
        // The first drawing is thrown away, and only the second one is counted.
        draw(profile);
        Bitmap b = draw(profile);
        int altitude = 0xFF0080FF, speed = 0xFF7DEB34, distance = 0xFFFF9A2F;
        assertTrue(count(b, altitude) > 1000 && count(b, speed) > 1000 && count(b, distance) > 1000);
        // Menu item 4 turns the speed curve off. The getBoolean default true proves that false was
        // stored.
        assertTrue(shadowOf(profile).clickMenuItem(4)); // speed off
        assertEquals(0, count(draw(profile), speed));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(f.app).getBoolean("profile_show_speed", true));
    }

    @Test
    public void importGpxTrackAsResult() throws Exception {
        f.premium();
        Course c = f.standard();
        CourseActivity screen = CourseFixture.open(CourseActivity.class, c.getCourseId());
        screen.findViewById(R.id.courseresultlist).performClick();
        ResultForOneCourseTableActivity results = f.open(ResultForOneCourseTableActivity.class, shadowOf(screen).getNextStartedActivityForResult().intent);
        assertTrue(shadowOf(results).clickMenuItem(2));
        Intent open = shadowOf(results).getNextStartedActivityForResult().intent;
        ResultImportActivity importer = f.open(ResultImportActivity.class, open);
        // Confirming the dialog starts the system file picker, and the test checks its action
        // below.
        f.confirm(); // select a file
        Intent pick = shadowOf(importer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // a GPS watch's track along the course, a point every 10 m and second
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"watch\"><trk><name>Run</name><trkseg>");
        // 34 points. The first three (i = -2 to 0) all lie at the start, 1 s apart, and from then
        // on each point is one step (10 m) north each second, up to step 31.
        for (int i = -2; i <= 31; i++)
            gpx.append("<trkpt lat=\"").append(LAT + Math.max(0, i) * STEP).append("\" lon=\"").append(LON).append("\"><ele>50</ele><time>")
               .append(TextUtil.formatDateTime(new Date(f.time + i * 1000L))).append("</time></trkpt>");
        File file = new File(f.getRoot(), "Run.gpx");
        Files.write(file.toPath(), gpx.append("</trkseg></trk></gpx>").toString().getBytes("UTF-8"));
        shadowOf(importer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(importer.getString(R.string.track_ok), text(importer, R.id.courseInfo));
        ((TextView) importer.findViewById(R.id.userName)).setText("Bo");
        importer.findViewById(R.id.apply).performClick();
        // 219 is the result code that apply sets. Passing it back to the results screen makes the
        // list show the imported result.
        assertEquals(219, shadowOf(importer).getResultCode());
        shadowOf(results).receiveResult(open, 219, null);
        ListView list = results.findViewById(R.id.courseresultlist);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bo", row(list, 0, R.id.NAME));
        assertEquals("0:32", row(list, 0, R.id.RESULT)); // from the first point at the start
    }
}
