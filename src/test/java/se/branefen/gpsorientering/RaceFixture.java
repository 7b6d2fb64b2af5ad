package se.branefen.gpsorientering;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.google.firebase.auth.FirebaseAuth;
import java.io.File;
import java.util.function.BooleanSupplier;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.branefen.gpsorientering.CloudTestSupport.local;
import static se.branefen.gpsorientering.CourseFixture.read;
import static se.branefen.gpsorientering.CourseFixture.text;

/**
 * What the race and result job tests share (a rule): the app's folders, courses saved by Course's
 * own code, GPS fixes through ShadowLocationManager, and RaceService started and destroyed as the
 * framework would (started by RaceActivity, destroyed after stopSelf).
 */
final class RaceFixture extends TemporaryFolder {
    static final double LAT = 59.31, LON = 18.07, STEP = 0.00009; // STEP: 10 m north (and 1.94 STEP 10 m east)
    Application app;
    long time = 1700000000000L;
    ServiceController<RaceService> service;
    String runText; // the Run button's text on the course screen

    @Override
    protected void before() throws Throwable {
        super.before();
        app = RuntimeEnvironment.getApplication();
        CloudTestSupport.freshStore(newFolder());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        for (String d : new String[] {"courses", "result", "mapids", "export", "ongoing_races"}) // as the app's start makes them
            local(d).mkdirs();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "Anna").commit();
    }

    @Override
    protected void after() {
        if (service != null) service.destroy();
        FirebaseAuth.getInstance().signOut();
        super.after();
    }

    /** A control `steps` x 10 m north and `east` x 10 m east of the start. */
    static ControlMarker cp(String title, String code, int steps, int east) {
        return new ControlMarker(title, code, LAT + steps * STEP, LON + east * STEP * 1.94);
    }

    Course course(String name, int type, ControlMarker... controls) {
        Course c = new Course("");
        c.setRteName(name);
        c.setRaceType(type);
        c.setAllowPause(true);
        c.setAllowShowPosition(true);
        for (ControlMarker m : controls) c.getControls().add(m);
        c.saveToFile(app, "Anna");
        return c;
    }

    /** Start, control 1 at 100 m north, a gate (a 50 m line across the way north) at 200 m, finish at 300 m. */
    Course standard() {
        ControlMarker gate = cp("2", "Control", 20, 0);
        gate.setKind(1);
        gate.setScale(0);
        return course("Forest", 0, cp("Start", "StartPoint", 0, 0), cp("1", "Control", 10, 0), gate, cp("Finish", "FinishPoint", 30, 0));
    }

    /** Runs the course from the start to the finish at 10 m/s, control 1 punched by hand 30 m short. */
    RaceActivity race(Course c) {
        RaceActivity race = run(c).get();
        walk(0, 0, 0);
        walk(0, 7, 0);
        race.findViewById(R.id.nextCheckpointNumberSmall).performClick();
        settle();
        walk(8, 30, 0);
        return race;
    }

    /** Opens the course screen as the course list does and taps Run. */
    ActivityController<RaceActivity> run(Course c) {
        CourseActivity screen = CourseFixture.open(CourseActivity.class, c.getCourseId());
        TextView runButton = screen.findViewById(R.id.run);
        runText = runButton.getText().toString();
        runButton.performClick();
        Intent race = shadowOf(screen).getNextStartedActivity();
        assertEquals(RaceActivity.class.getName(), race.getComponent().getClassName());
        return Robolectric.buildActivity(RaceActivity.class, race).setup();
    }

    /** Builds and shows the screen that the intent opens. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Premium as the server holds it for a signed-in account, read by the app's own start and synchronization. */
    @SuppressWarnings("unchecked")
    void premium() throws Exception {
        CloudTestSupport.registered("Anna", "anna@example.com", "premium");
        Activity a = null;
        for (Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()); next != null; next = shadowOf(a).getNextStartedActivity()) {
            a = open((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
            ShadowLooper.idleMainLooper();
        }
        while (shadowOf(a).getNextStartedActivityForResult() != null) ; // the start's screens are done with
    }

    /** A 400 x 400 px map, about 1 m a pixel, calibrated as the calibration screen saves it, given to the course. */
    void map(Course c) throws Exception {
        MapCalibration m = new MapCalibration(app);
        m.setMapPoint1(0, 0);
        m.setMapPoint2(400, 400);
        m.coord1 = new app.mapimport.GeoPoint(LAT + 0.0036, LON - 0.0035);
        m.coord2 = new app.mapimport.GeoPoint(LAT, LON + 0.0035);
        m.mapSet1 = m.mapSet2 = m.coordSet1 = m.coordSet2 = true;
        String id = m.createMap("Woods", "Anna");
        Bitmap b = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFFFFFFFF);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(local("mapids/" + id + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        c.setMap("Woods", id);
        c.saveToFile(app, "Anna");
    }

    /** One fix a second later, `steps` x 10 m north and `east` x 10 m east of the start, rising northwards. */
    void fix(int steps, int east, float... accuracy) {
        time += 1000;
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(LAT + steps * STEP);
        l.setLongitude(LON + east * STEP * 1.94);
        l.setAccuracy(accuracy.length > 0 ? accuracy[0] : 5);
        l.setAltitude(40 + steps);
        l.setTime(time);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        settle();
    }

    void walk(int from, int to, int east, float... accuracy) {
        for (int i = from; from <= to ? i <= to : i >= to; i += from <= to ? 1 : -1) fix(i, east, accuracy);
    }

    /** Runs what is due on the main looper; starts a service the app started, destroys one that stopped itself. */
    void settle() {
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null && service == null) {
            service = Robolectric.buildService(RaceService.class, started).create().startCommand(0, 1);
            ShadowLooper.idleMainLooper();
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    /** Waits, bounded, for the app's background tasks. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    /** The whole window drawn afresh at 480 x 800, as when it is shown again. */
    static Bitmap draw(Activity a) {
        View root = a.getWindow().getDecorView();
        invalidate(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        return b;
    }

    static void invalidate(View v) {
        v.invalidate();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) invalidate(((ViewGroup) v).getChildAt(i));
    }

    File[] results() {
        return local("result").listFiles((d, n) -> n.endsWith(".gpx"));
    }

    String cache() throws Exception {
        return read(local("result/resultcache.xml"));
    }

    /** Taps the positive button of the dialog on top. */
    void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The next control that the race screen names. */
    static String next(RaceActivity race) {
        return text(race, R.id.nextCheckpointNumber).replace(race.getString(R.string.nextCheckpointText) + ": ", "");
    }

    static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
