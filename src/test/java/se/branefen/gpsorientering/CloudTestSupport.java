package se.branefen.gpsorientering;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.LocalStore;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import premium.PremiumStatus;

/** Shared steps of the cloud, account and premium tests: a fresh store, the start, devices and fixtures. */
abstract class CloudTestSupport {
    static final String MAP = "k3v9x2ab", COURSE = "p7q2w5er";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void freshStore() {
        freshStore(folder.getRoot());
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh stand-in store (the folder of the test) holding the server's own system node. */
    static void freshStore(File folder) {
        System.setProperty("firebase.stub.dir", folder.getPath());
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference("system").child("server_version").setValue(5);
        idle();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds (background tasks post to it), at most 10 s. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static Activity open(Intent intent) {
        try {
            return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the screen that the activity started for a result. */
    static Activity opened(Activity from) {
        shadowOf(from).getNextStartedActivity();
        return open(shadowOf(from).getNextStartedActivityForResult().intent);
    }

    /** The finished screen hands its result back to the activity that started it. */
    static void back(Activity from, Activity screen) {
        shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /** Opens what the activity started last; a screen started for a result hands it back when it finishes. */
    static Activity follow(Activity from) {
        boolean forResult = shadowOf(from).getNextStartedActivityForResult().requestCode >= 0;
        Activity next = open(shadowOf(from).getNextStartedActivity());
        if (forResult) {
            waitFor(next::isFinishing);
            back(from, next);
        }
        return next;
    }

    /** The app's start with a stored username, through the synchronization, up to the main screen. */
    static MainActivity start(String username) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("username", username).commit();
        Activity screen = open(GpsOrienteringMain.class, new Intent(app(), GpsOrienteringMain.class));
        while (!(screen instanceof MainActivity)) screen = follow(screen);
        return (MainActivity) screen;
    }

    /** A second, clean install sharing the store: no files, no preferences, nobody signed in, a new process. */
    static void cleanInstall() {
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(app().getFilesDir().toPath())) {
            files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
        FirebaseAuth.getInstance().signOut();
        CourseListFragment.instance = null;
    }

    /** A registered user signed in, whose account node the server has set as given (e.g. premium). */
    static String registered(String name, String email, String accountType) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret123");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        set("users/" + uid + "/persondata/name", name);
        set("users/" + uid + "/persondata/email", email);
        set("users/" + uid + "/account/type", accountType);
        idle();
        return uid;
    }

    static void set(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    /** Sets the account node as the server does, and lets the app read it as the sync and the purchase screen do. */
    static boolean premiumWith(String uid, Object... values) {
        String path = "users/" + uid + "/account";
        set(path, null);
        for (int i = 0; i < values.length; i += 2) set(path + "/" + values[i], values[i + 1]);
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                PremiumStatus.update(app(), snapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return PremiumStatus.isPremium(app());
    }

    /** The value at the path in the stand-in's database, or null. */
    static Object db(String path) {
        Object node = LocalStore.load("database.json");
        for (String part : path.split("/")) node = node instanceof JSONObject ? ((JSONObject) node).opt(part) : null;
        return node;
    }

    static File stored(String path) {
        return new File(new File(LocalStore.dir(), "storage"), path);
    }

    static File local(String path) {
        return new File(app().getFilesDir(), "gpsorienteering/" + path);
    }

    static void write(File file, byte[] bytes) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A calibrated map "Forest" (image and calibration) and a course "Loop" of three points on it. */
    static void mapAndCourse(String user) {
        try {
            local("mapids").mkdirs();
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(200, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", local("mapids/" + MAP + ".png"));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        String point = "<coordset>true</coordset><lat>%s</lat><lon>%s</lon><mapset>true</mapset><mapx>%s</mapx><mapy>%s</mapy>";
        write(local("mapids/" + MAP + ".xml"), ("<calibration><mapinfo year=\"-\" owner=\"-\" country=\"-\" scale=\"-\" mapid=\""
                + MAP + "\" name=\"Forest\" user=\"" + user + "\" source=\"\" comment=\"-\"/><calibrationpoint1>"
                + String.format(point, "59.30", "18.00", "10.0", "190.0") + "</calibrationpoint1><calibrationpoint2>"
                + String.format(point, "59.31", "18.02", "190.0", "10.0") + "</calibrationpoint2></calibration>")
                .getBytes(StandardCharsets.UTF_8));
        String rtept = "<rtept lat=\"%s\" lon=\"%s\"><name>%s</name><type>%s</type><ele>20</ele></rtept>";
        write(local("courses/Loop(" + COURSE + ").gpx"), ("<gpx><metadata><extensions><map>Forest</map><mapid>" + MAP
                + "</mapid><courseid>" + COURSE + "</courseid><racetype>0</racetype><username>" + user
                + "</username></extensions></metadata><rte><name>Loop</name>"
                + String.format(rtept, "59.301", "18.001", "S", "StartPoint")
                + String.format(rtept, "59.305", "18.010", "1", "Control")
                + String.format(rtept, "59.309", "18.015", "F", "FinishPoint") + "</rte></gpx>")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** The visible texts under the view, joined by newlines. */
    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
