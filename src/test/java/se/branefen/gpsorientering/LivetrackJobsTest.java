/*
 * Runs one live-tracked race from start to end. A premium user with a published course and live
 * tracking on by default runs it and walks. The runner's name and last position then appear in the
 * Firebase database under live_tracking and the course id. A tap on the course screen's map opens
 * the live view, which shows the runner on the map and lists it from its top-right icon. Finally,
 * both screens are destroyed and must stop reacting to later database changes.
 */
package se.branefen.gpsorientering;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import premium.PremiumStatus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static se.branefen.gpsorientering.RaceFixture.*;

@RunWith(RobolectricTestRunner.class)
public class LivetrackJobsTest {
    @Rule public RaceFixture f = new RaceFixture();

    /** What the database stand-in holds at the path. */
    DataSnapshot read(String path) {
        // A one-element array lets the anonymous listener hand back the snapshot it receives.
        DataSnapshot[] value = new DataSnapshot[1];
        ValueEventListener listener = new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { value[0] = s; }
            public void onCancelled(DatabaseError e) { }
        };
        FirebaseDatabase.getInstance().getReference(path).addValueEventListener(listener);
        // settle lets the listener fire before it is removed. Otherwise value[0] would still hold
        // its initial null.
        f.settle();
        FirebaseDatabase.getInstance().getReference(path).removeEventListener(listener);
        return value[0];
    }

    @Test
    public void liveTrackingWritesPositionsAndShowsRunners() throws Exception {
        f.premium();
        assertTrue(PremiumStatus.isPremium(f.app));
        Course c = f.standard();
        SharingStore store = new SharingStore(f.app);
        store.addFile(8, true, c.getCourseId(), "Forest", ""); // the course is published
        store.save(f.app);
        PreferenceManager.getDefaultSharedPreferences(f.app).edit().putBoolean("live_track_as_default", true).commit();
        f.run(c);
        f.confirm(); // consent to live tracking
        f.walk(0, 0, 0);
        f.walk(0, 8, 0); // positions every 5 s from the start punch
        String root = "live_tracking/" + c.getCourseId();
        DataSnapshot runners = read(root + "/runners");
        // Exactly one runner is registered, stored as a child whose key is the runner id and whose
        // value is the name.
        assertEquals(1, runners.d().size());
        DataSnapshot runner = runners.getChildren().iterator().next();
        assertEquals("Anna", runner.getValue());
        // The stored latitude must equal LAT plus five steps, within 1e-7.
        assertEquals(LAT + 5 * STEP, (Double) read(root + "/" + runner.getKey() + "/position").child("lat").getValue(), 1e-7);
        // a tap on the course screen's map opens the live view, which reads the runner back
        ActivityController<CourseActivity> course = Robolectric.buildActivity(CourseActivity.class,
                new Intent(f.app, CourseActivity.class).putExtra("courseid", c.getCourseId())).setup();
        f.settle();
        CourseActivity screen = course.get();
        // A down and an up at the same point act as a tap on the course map.
        CourseFixture.touch(screen.mapView, MotionEvent.ACTION_DOWN, 10, 10);
        CourseFixture.touch(screen.mapView, MotionEvent.ACTION_UP, 10, 10);
        // The intent the tap started is reused to build the live view.
        Intent live = shadowOf(screen).getNextStartedActivityForResult().intent;
        ActivityController<LivetrackActivity> controller = Robolectric.buildActivity(LivetrackActivity.class, live).setup();
        f.settle();
        LivetrackActivity view = controller.get();
        // The live view's runner map, keyed by the same id, ends at the same latitude that was
        // written to the database.
        assertEquals(LAT + 5 * STEP, ((MapSettings) view.runners.get(runner.getKey())).endPoint.lat, 1e-7);
        draw(view);
        // the live icon, top right, lists the runners
        CourseFixture.touch(view.mapView, MotionEvent.ACTION_DOWN, view.mapView.getWidth() - 35, 35);
        f.settle();
        // The touch opens a dialog whose list holds the runner names.
        ListView runnersShown = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(1, runnersShown.getAdapter().getCount());
        assertEquals("Anna", runnersShown.getAdapter().getItem(0));
        controller.destroy(); // ends its animation thread and its database listeners
        course.destroy();
        // Once closed, neither screen hears a position come or the runners leave.
        FirebaseDatabase.getInstance().getReference(root + "/" + runner.getKey() + "/position/lat").setValue(LAT);
        // Both writes happen after destroy: a new latitude, then removal of every runner.
        FirebaseDatabase.getInstance().getReference(root + "/runners").setValue(null);
        f.settle();
        // The runner's name is still held, the hint flag is still set and the position keeps its
        // old latitude. Neither change was applied.
        assertTrue(view.remoteNames.containsKey(runner.getKey()) && screen.showLiveHint);
        assertEquals(LAT + 5 * STEP, ((MapSettings) view.runners.get(runner.getKey())).endPoint.lat, 1e-7);
    }
}
