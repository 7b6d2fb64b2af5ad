/*
 * Runs whole races through the RaceFixture rule, which gives each test fresh folders, GPS fixes
 * one second apart and a RaceService that is started and destroyed as the app asks. The standard
 * course has its start at the origin, control 1 at 100 m north, a gate line at 200 m and the
 * finish at 300 m, and one step of a fix is 10 m. The tests cover ordered, any-order, scatter and
 * rogaining courses, pausing and resuming, a race cut off by a stopped service, aborting, the GPS
 * watchdog, maze walls and the in-race settings. Each test then checks the race screen, the spoken
 * text, the result GPX files and the result cache.
 */
package se.branefen.gpsorientering;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import app.mapimport.GeoPoint;
import app.mapimport.PointPair;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import premium.PremiumStatus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static se.branefen.gpsorientering.CourseFixture.read;
import static se.branefen.gpsorientering.CourseFixture.text;
import static se.branefen.gpsorientering.RaceFixture.*;

@RunWith(RobolectricTestRunner.class)
public class RaceJobsTest {
    /**
     * Before each test the rule sets up the store, folders, location permissions and the username
     * "Anna"; after it, the rule destroys any service still running and signs out.
     */
    @Rule public RaceFixture f = new RaceFixture();

    @Test
    public void runStandardCourse() throws Exception {
        Course c = f.standard();
        // Run only builds the race screen; the service comes with the first fix.
        RaceActivity race = f.run(c).get();
        f.fix(0, 0); // the first fix starts the service
        assertNotNull(f.service);
        f.fix(0, 0); // standing at the start punches it
        assertEquals("1", next(race));
        // Walking up to 70 m north leaves control 1, which is 100 m north, unpunched.
        f.walk(1, 7, 0);
        assertEquals("1", next(race));
        View punch = race.findViewById(R.id.nextCheckpointNumberSmall);
        assertEquals(View.VISIBLE, punch.getVisibility());
        punch.performClick(); // 30 m short of control 1: a manual punch
        // Runs the looper so that the manual punch reaches the screen.
        f.settle();
        assertEquals("2", next(race));
        f.walk(8, 19, 2); // the gate is passed 20 m east of its centre, too far for a punch by distance
        assertEquals("2", next(race));
        // The first fix past the line, at 210 m, registers the gate even though the path crossed
        // it 20 m off centre.
        f.fix(21, 2);
        assertEquals(race.getString(R.string.finish), next(race));
        f.walk(22, 29, 2);
        // The fix on the finish at 300 m ends the race: the screen finishes, and settle destroys
        // the service once it has stopped itself.
        f.fix(30, 0);
        assertTrue(race.isFinishing());
        assertNull(f.service);
        assertEquals(1, f.results().length);
        String gpx = read(f.results()[0]);
        // Splitting on a tag gives one piece more than the number of matches, hence the minus 1;
        // the three legs are start to 1, 1 to 2 and 2 to finish.
        assertEquals(3, gpx.split("<trkseg>").length - 1); // three legs, the first punched by hand
        assertEquals(1, gpx.split("<manual_punch>true").length - 1);
        assertTrue(f.cache().contains("<filename>" + f.results()[0].getName() + "</filename>"));
        // Completing the course stores its id under last_completed_race.
        assertEquals(c.getCourseId(), PreferenceManager.getDefaultSharedPreferences(f.app).getString("last_completed_race", ""));
    }

    @Test
    public void pauseAndResumeAtTheNextStart() throws Exception {
        Course c = f.standard();
        RaceActivity race = f.run(c).get();
        f.walk(0, 0, 0);
        // Stops at 140 m, past control 1 and short of the gate.
        f.walk(0, 14, 0); // start and control 1 punched
        // Menu item 5 followed by a confirm pauses the race: the screen closes, the service goes
        // and no GPX is written.
        assertTrue(shadowOf(race).clickMenuItem(5));
        f.confirm();
        assertTrue(race.isFinishing());
        assertNull(f.service);
        assertEquals(0, f.results().length);
        // Moves the fixture clock forward by 600000 ms, so every later fix is stamped ten minutes
        // later.
        f.time += 600000; // ten minutes later the race is offered again
        RaceActivity again = f.run(c).get();
        assertEquals(again.getString(R.string.resume_race), f.runText);
        // A fix at the pause point, 140 m north, shows that the resumed race first asks the runner
        // to reach that point.
        f.fix(14, 0);
        assertEquals(again.getString(R.string.go_to_pause_point), text(again, R.id.nextCheckpointNumber));
        f.walk(14, 30, 0);
        assertTrue(again.isFinishing());
        assertTrue(f.cache().contains("<paused_race>true</paused_race>"));
        // Because the leading .* is greedy, the last <time> value in the cache is the one
        // captured.
        long time = Long.parseLong(f.cache().replaceAll("(?s).*<time>(\\d+)</time>.*", "$1"));
        // A count between 20 s and 60 s shows the ten-minute gap was left out.
        assertTrue("" + time, time > 20000 && time < 60000);
        // the leg times leave out the pause, and the pace is per km
        RaceRecord result = new RaceRecord();
        result.loadResult(f.app, f.results()[0].getName());
        assertEquals(29000, result.getTotalTime()); // the ten minutes left out
        ArrayList<Map> legs = ResultEntryStandardTableActivity.legRows(result);
        // Row 1 is the leg from control 1 to the gate, the leg in which the pause fell, so it
        // alone carries the P mark.
        assertEquals("0:10", legs.get(1).get("result"));
        assertEquals("P", legs.get(1).get("paused"));
        assertEquals("", legs.get(0).get("paused"));
        ResultMapActivity map = f.open(ResultMapActivity.class, new Intent(f.app, ResultMapActivity.class).putExtra("resultfile", f.results()[0].getName()));
        waitFor(() -> map.raceData != null);
        // Pace is time per kilometre, so 10 s over a 100 m leg is about 100 s per km; the two
        // trailing spaces are part of the expected text.
        assertEquals("1:39  ", map.splitRows.get(0).get("pace")); // 100 m in 10 s
        assertEquals("+10%", map.splitRows.get(1).get("extradist")); // 110 m run on a 100 m leg
        // The total in the last split row agrees with the 29000 ms total time.
        assertEquals("0:29", map.splitRows.get(3).get("total"));
    }

    @Test
    public void raceCutOffIsReopenedAtTheNextStart() {
        Course c = f.standard();
        f.run(c);
        f.walk(0, 0, 0);
        f.walk(0, 14, 0);
        f.service.destroy(); // the app is stopped mid-race
        f.service = null;
        // Opening the main screen restarts the race that was cut off, for a result, with the
        // course id as an extra.
        MainActivity main = f.open(MainActivity.class, new Intent(f.app, MainActivity.class));
        Intent race = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(c.getCourseId(), race.getStringExtra("courseid"));
        RaceActivity again = f.open(RaceActivity.class, race);
        // The reopened race behaves like a paused one and sends the runner to the pause point.
        f.fix(14, 0);
        assertEquals(again.getString(R.string.go_to_pause_point), text(again, R.id.nextCheckpointNumber));
    }

    @Test
    public void gpsWatchdogPausesAfterSilence() {
        RaceActivity race = f.run(f.standard()).get();
        f.walk(0, 0, 0);
        f.walk(0, 3, 0);
        // Moves the main looper on 12 s with no fix, so the watchdog's timeout fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12)); // no fix for 12 s
        assertEquals(race.getString(R.string.searching), text(race, R.id.gpsStatus));
        ShadowTextToSpeech voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("GPS lost", voice.getLastSpokenText());
        f.fix(4, 0);
        // The next fix brings the status back, and the 5 m shown is the fixture's default
        // accuracy.
        assertEquals("GPS found", voice.getLastSpokenText());
        assertEquals("GPS 5 m", text(race, R.id.gpsStatus));
    }

    @Test
    public void abortLeavesNoResult() {
        Course c = f.standard();
        RaceActivity race = f.run(c).get();
        f.walk(0, 0, 0);
        f.walk(0, 12, 0);
        // Punching the start records an ongoing race for the course.
        assertTrue(PremiumStatus.hasOngoingRace(f.app, c.getCourseId()));
        // Menu item 1 followed by a confirm aborts the race: no GPX is written and the ongoing
        // record is removed.
        assertTrue(shadowOf(race).clickMenuItem(1));
        f.confirm();
        assertTrue(race.isFinishing());
        assertNull(f.service);
        assertEquals(0, f.results().length);
        assertFalse(PremiumStatus.hasOngoingRace(f.app, c.getCourseId()));
    }

    @Test
    public void rogainingScoresInAnyOrder() throws Exception {
        // Control 1 is about 100 m east of the line walked north, so only control 2 is passed; the
        // sequence values 10 and 20 are the scores that the assertion adds up.
        ControlMarker one = cp("1", "Control", 10, 10), two = cp("2", "Control", 20, 0);
        one.sequence = 10;
        two.sequence = 20;
        RaceActivity race = f.run(f.course("Score", 2, cp("Start", "StartPoint", 0, 0), one, two, cp("Finish", "FinishPoint", 0, 0))).get();
        f.walk(0, 0, 0);
        // At 200 m north the path punches control 2, leaving control 1 unvisited.
        f.walk(0, 20, 0); // control 2, not 1
        f.walk(19, 0, 0); // back at the finish with control 1 and time left
        f.fix(0, 0);
        // The score is 20, which comes from control 2 alone.
        assertEquals(race.getString(R.string.score) + ": 20", text(race, R.id.score));
        f.confirm(); // finish
        assertTrue(race.isFinishing());
        assertTrue(f.cache().contains("<score>20</score>"));
    }

    @Test
    public void anyOrderAndScatterCourses() throws Exception {
        // Type 1 places control 1 beyond control 2 on the way north, so they are passed as 2, 1
        // and then the finish.
        RaceActivity race = f.run(f.course("Any", 1, cp("Start", "StartPoint", 0, 0), cp("1", "Control", 20, 0), cp("2", "Control", 10, 0), cp("Finish", "FinishPoint", 30, 0))).get();
        f.walk(0, 0, 0);
        f.walk(0, 30, 0); // 2 before 1
        assertTrue(race.isFinishing());
        // In the scatter course control 2 lies about 200 m east of control 1, off the path, and
        // only one control is required.
        Course scatter = f.course("Scatter", 3, cp("Start", "StartPoint", 0, 0), cp("1", "Control", 10, 0), cp("2", "Control", 10, 20), cp("Finish", "FinishPoint", 20, 0));
        // The course is saved again so that Run reads the new required count from the file.
        scatter.setRequiredNbCp(1);
        scatter.saveToFile(f.app, "Anna");
        race = f.run(scatter).get();
        f.walk(0, 0, 0);
        f.walk(0, 12, 0);
        assertEquals("1 " + race.getString(R.string.taken) + ", 1 " + race.getString(R.string.required), text(race, R.id.scatter_status));
        f.walk(13, 20, 0);
        assertTrue(race.isFinishing());
        // One GPX for each of the two finished races.
        assertEquals(2, f.results().length);
    }

    @Test
    public void mazeWallsAreFeltThroughSounds() {
        Course c = f.course("Maze", 0, cp("Start", "StartPoint", 0, 0), cp("Finish", "FinishPoint", 30, 0));
        // The wall runs east to west at 155 m north, between controls 11 and 16 of the walk.
        double wall = LAT + 15.5 * STEP;
        c.getWalls().add(new PointPair(new GeoPoint(wall, LON - 0.001), new GeoPoint(wall, LON + 0.001)));
        c.saveToFile(f.app, "Anna");
        f.run(c);
        f.walk(0, 0, 0);
        f.walk(0, 11, 0);
        // The service's private soundPool field is read by reflection so that its played sounds
        // can be checked.
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(f.service.get(), "soundPool"));
        assertFalse(sounds.wasResourcePlayed(R.raw.humming)); // 45 m from the wall
        f.fix(13, 0);
        assertTrue(sounds.wasResourcePlayed(R.raw.humming)); // 25 m
        assertFalse(sounds.wasResourcePlayed(R.raw.electricshock));
        // Crosses the wall line between 150 m and 160 m.
        f.walk(14, 16, 0); // through the wall
        assertTrue(sounds.wasResourcePlayed(R.raw.electricshock));
    }

    @Test
    public void supportAndRaceSettingsChangeTheService() throws Exception {
        // Voice assistance is switched on before the race, so the race speaks through
        // TextToSpeech.
        PreferenceManager.getDefaultSharedPreferences(f.app).edit().putBoolean("voice_assistance", true).commit();
        SensorManager sensors = (SensorManager) f.app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer and a magnetometer are registered, so the race can read a compass
        // heading for the final check.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        Course c = f.standard();
        // Gives the course a calibrated map, which mapView later draws and turns.
        f.map(c);
        RaceActivity race = f.run(c).get();
        f.walk(0, 0, 0);
        f.fix(0, 0);
        // orienteering support: on, auto-rotate, distance spoken every 20 s
        assertTrue(shadowOf(race).clickMenuItem(2));
        Intent open = shadowOf(race).getNextStartedActivityForResult().intent;
        RaceSupportSettingsActivity support = f.open(RaceSupportSettingsActivity.class, open);
        // Activating support is what makes the voice-distance option visible.
        support.findViewById(R.id.checkbox_activated).performClick();
        assertEquals(View.VISIBLE, support.findViewById(R.id.checkbox_voice_dist).getVisibility());
        support.findViewById(R.id.checkbox_autorotate).performClick();
        support.findViewById(R.id.checkbox_voice_dist).performClick();
        ((Spinner) support.findViewById(R.id.spinner_interval)).setSelection(0);
        f.settle();
        support.findViewById(R.id.apply).performClick();
        // The support screen's result code is passed back to the race by hand, since the two
        // activities were built separately.
        shadowOf(race).receiveResult(open, shadowOf(support).getResultCode(), null);
        // settings at race: punch distance 25 m
        assertTrue(shadowOf(race).clickMenuItem(4));
        open = shadowOf(race).getNextStartedActivityForResult().intent;
        ((ListPreference) f.open(SettingsAtRaceActivity.class, open).findPreference("normal_punch_distance")).setValue("25");
        shadowOf(race).receiveResult(open, Activity.RESULT_CANCELED, null);
        ShadowTextToSpeech voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        voice.clearLastSpokenText();
        // Four fixes within the first seconds speak nothing, because the interval has not yet
        // passed.
        f.walk(1, 4, 2);
        assertNull(voice.getLastSpokenText());
        // Adding 16 s to the clock makes the next fix fall 20 s after the start.
        f.time += 16000;
        f.fix(4, 2); // 20 s after the start
        // At 40 m north, control 1 at 100 m is 60 m away, and the distance is rounded in the
        // spoken text.
        assertEquals("Next control point 60 meters, north", voice.getLastSpokenText());
        f.walk(5, 14, 2); // control 1 passed at 20 m
        assertEquals("2", next(race));
        // a compass reading turns the map
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 0, 9.8f}).build());
        Thread.sleep(150); // the map turns at most every 100 ms of wall-clock time
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] {20, 0, -40}).build());
        float[] m = new float[9];
        race.mapView.getImageMatrix().getValues(m);
        // A non-zero skew in the map's image matrix shows that it was rotated.
        assertNotEquals(0, m[Matrix.MSKEW_X], 1e-6);
    }
}
