package se.branefen.gpsorientering;

import static org.robolectric.Shadows.shadowOf;
import static se.branefen.gpsorientering.CourseFixture.write;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The main screen as the start leaves it for the guest Anna, the files the tabs list, and the steps taken on them. */
final class MainScreen {
    final TemporaryFolder store;
    MainActivity main;

    MainScreen(TemporaryFolder store) {
        this.store = store;
    }

    MainActivity open() {
        CloudTestSupport.freshStore(store.getRoot());
        FirebaseAuth.getInstance().signInAnonymously();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("username", "Anna").commit();
        Robolectric.buildActivity(GpsOrienteringMain.class).setup();
        ShadowLooper.idleMainLooper();
        CourseListFragment.instance = null;
        main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        while (shadowOf(main).getNextStartedActivityForResult() != null) shadowOf(main).getNextStartedActivity();
        return main;
    }

    /** Selects a tab and returns its page. */
    View tab(int i) {
        ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(i).performClick();
        return ((ViewGroup) main.findViewById(R.id.view_pager)).getChildAt(i);
    }

    /** Answers the file picker the screen opened with the file. */
    void pick(File file) {
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        if (!Intent.ACTION_OPEN_DOCUMENT.equals(request.intent.getAction())) throw new AssertionError(request.intent);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
    }

    File file(String name, String content) throws Exception {
        File file = new File(store.getRoot(), name);
        write(file, content);
        return file;
    }

    /** A 400 x 300 image. */
    File image(String name) throws Exception {
        File file = new File(store.getRoot(), name);
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    static File dir(String sub) {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gpsorienteering/" + sub);
        dir.mkdirs();
        return dir;
    }

    /** A map of 400 x 300 pixels; calibrated, (0,0) is at 59.32 N 18.06 E and (400,300) at 59.31 N 18.08 E. */
    static void map(String id, String name, String year, boolean calibrated) throws Exception {
        String point = "<calibrationpoint%d><coordset>%b</coordset><lat>%s</lat><lon>%s</lon><mapset>%2$b</mapset><mapx>%s</mapx><mapy>%s</mapy></calibrationpoint%1$d>";
        write(new File(dir("mapids"), id + ".xml"), "<calibration><mapinfo year=\"" + year + "\" owner=\"-\" country=\"-\" scale=\"-\" mapid=\"" + id + "\" name=\""
                + name + "\" user=\"Anna\" source=\"\" comment=\"\"/>" + String.format(point, 1, calibrated, 59.32, 18.06, 0, 0)
                + String.format(point, 2, calibrated, 59.31, 18.08, 400, 300) + "</calibration>");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", new File(dir("mapids"), id + ".png"));
    }

    /** A course of three points on the map Forest (id mapId). */
    static void course(String id, String name, String mapId, int raceType, String time) throws Exception {
        write(new File(dir("courses"), name + "(" + id + ").gpx"), "<gpx><metadata><time>" + time + "</time></metadata><extensions><map>Forest</map><mapid>" + mapId
                + "</mapid><courseid>" + id + "</courseid><racetype>" + raceType + "</racetype></extensions><rte><rtept lat=\"59.315\" lon=\"18.065\"/>"
                + "<rtept lat=\"59.316\" lon=\"18.07\"/><rtept lat=\"59.315\" lon=\"18.075\"/></rte></gpx>");
    }

    /** Anna's result of the course, as a finished race writes it: two legs, started at time (yyMMdd HHmm). */
    static void result(String courseId, String name, int raceType, String time) throws Exception {
        String stamp = "20" + time.substring(0, 2) + "-" + time.substring(2, 4) + "-" + time.substring(4, 6) + "T" + time.substring(7, 9) + ":";
        StringBuilder gpx = new StringBuilder("<gpx><metadata><time>" + stamp + "00:00Z</time><extensions><map>Forest</map><courseid>" + courseId + "</courseid><resultid>"
                + courseId.substring(2) + "</resultid><racetype>" + raceType + "</racetype></extensions></metadata><trk><name>" + name
                + "</name><extensions><username>Anna</username></extensions>");
        for (int leg = 0; leg < 2; leg++) {
            gpx.append("<trkseg>");
            for (int p = 2 * leg; p < 2 * leg + 2; p++) {
                gpx.append("<trkpt lat=\"59.31").append(p).append("\" lon=\"18.07\"><ele>10</ele><time>").append(stamp).append(p + 10).append(":00Z</time><pdop>3</pdop></trkpt>");
            }
            gpx.append("</trkseg>");
        }
        gpx.append("</trk><rte>");
        for (int c = 0; c < 3; c++) gpx.append("<rtept lat=\"59.31").append(c).append("\" lon=\"18.07\"><name>").append(c).append("</name><type>c</type></rtept>");
        write(new File(dir("result"), name + " " + time + ".gpx"), gpx.append("</rte></gpx>").toString());
    }

    /** Taps the page's add button and picks an item of the menu it opens. */
    static void menu(View page, int item) {
        choose(page, R.id.fab, item);
    }

    /** Taps the view and picks an item of the list it opens: 1 of the sort order is "newest first". */
    static void choose(View page, int viewId, int item) {
        page.findViewById(viewId).performClick();
        shadowOf(dialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void button(int which) {
        dialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The screen last started for a result, checked to be of the class. */
    static IntentForResult next(Activity from, Class<?> type) {
        ShadowLooper.idleMainLooper();
        IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        if (!request.intent.getComponent().getClassName().equals(type.getName())) throw new AssertionError(request.intent);
        return request;
    }

    /** Hands the screen's result back to the one that opened it. */
    static void back(Activity to, IntentForResult request, Activity from) {
        ShadowLooper.idleMainLooper();
        shadowOf(to).receiveResult(request.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** The texts a list row shows, each followed by "|". */
    static String row(View page, int listId, int i) {
        ListView list = page.findViewById(listId);
        return texts(list.getAdapter().getView(i, null, list));
    }

    static int count(View page, int listId) {
        return ((ListView) page.findViewById(listId)).getAdapter().getCount();
    }

    static void tapRow(View page, int listId, int i) {
        ListView list = page.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        ShadowLooper.idleMainLooper();
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).length() > 0) out.append(((TextView) view).getText()).append('|');
        for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** Runs the main looper until a background task has reported, for at most five seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
