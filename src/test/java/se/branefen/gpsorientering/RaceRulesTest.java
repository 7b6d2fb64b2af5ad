package se.branefen.gpsorientering;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import app.mapimport.Checkpoint;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Vector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import util.TextUtil;

import static org.junit.Assert.*;
import static se.branefen.gpsorientering.CourseFixture.text;
import static se.branefen.gpsorientering.RaceFixture.*;

@RunWith(RobolectricTestRunner.class)
public class RaceRulesTest {
    @Rule public RaceFixture f = new RaceFixture();

    @Test
    public void punchDistanceFollowsAccuracyUpTo25m() {
        RaceActivity race = f.run(f.course("Dist", 0, cp("Start", "StartPoint", 0, 0), cp("1", "Control", 10, 0), cp("2", "Control", 20, 0), cp("Finish", "FinishPoint", 40, 0))).get();
        f.fix(0, 0);
        f.walk(0, 0, 0, 20);
        f.walk(0, 0, 0, 20); // a fix poorer than 15 m does not start the race by itself
        assertEquals(race.getString(R.string.start), next(race));
        f.fix(0, 0);
        assertEquals("1", next(race));
        f.walk(1, 14, 2); // 20 m beside control 1: outside the 15 m set
        assertEquals("1", next(race));
        f.walk(13, 4, 2, 22); // a 22 m fix widens the radius to 22 m
        assertEquals("2", next(race));
        f.walk(5, 30, 3, 40); // a 40 m fix widens it to 25 m only: 30 m beside control 2 is outside
        assertEquals("2", next(race));
    }

    @Test
    public void gateIsPunchedOnlyByCrossingItsLine() {
        ControlMarker gate = cp("1", "Control", 10, 0);
        gate.setKind(1);
        gate.setScale(0); // a 50 m line across the way north
        RaceActivity race = f.run(f.course("Gate", 0, cp("Start", "StartPoint", 0, 0), gate, cp("Finish", "FinishPoint", 30, 0))).get();
        f.walk(0, 0, 0);
        f.walk(0, 9, 0);
        f.walk(9, 9, 0);
        f.walk(9, 9, 0);
        f.walk(9, 9, 0); // 10 m short of the gate for 3 s: near is not enough
        assertEquals("1", next(race));
        f.walk(9, 12, 3); // past the line's end, 30 m beside the gate
        assertEquals("1", next(race));
        f.walk(12, 8, 2); // across it, 20 m from its centre, either way
        assertEquals(race.getString(R.string.finish), next(race));
        // a harmless mistake: the finish button 220 m before the finish is refused
        race.findViewById(R.id.finishSmall).performClick();
        assertEquals(race.getString(R.string.manual_punch_finish_not_allowed), ShadowToast.getTextOfLatestToast());
        assertFalse(race.isFinishing());
        f.walk(9, 30, 0);
        assertTrue(race.isFinishing());
    }

    @Test
    public void resultCacheIsReadWrittenAndRebuilt() throws Exception {
        Course c = f.standard();
        f.race(c);
        boolean[] loaded = {false};
        Vector mine = new ResultCache(f.app, () -> { }).getResultsByCourse(c.getCourseId());
        assertEquals(1, mine.size());
        Checkpoint r = (Checkpoint) mine.get(0);
        assertEquals(30000, r.time);
        assertTrue(r.manualPunch && !r.aborted);
        assertEquals(0, new ResultCache(f.app, () -> { }).getResultsByCourse("other").size());
        // a cache of an older version is thrown away and rebuilt from the result files
        File cache = new File(f.results()[0].getParent(), "resultcache.xml");
        Files.write(cache.toPath(), f.cache().replace("<fileversion>5", "<fileversion>4").getBytes("UTF-8"));
        new ResultCache(f.app, () -> loaded[0] = true);
        waitFor(() -> loaded[0]);
        assertTrue(f.cache().contains("<fileversion>5</fileversion>"));
        assertEquals(1, new ResultCache(f.app, () -> { }).getResults().size());
        // a result whose file is gone is dropped
        f.results()[0].delete();
        assertEquals(0, new ResultCache(f.app, () -> { }).getResults().size());
        assertFalse(f.cache().contains("<result>"));
    }

    /** Imports a track along the course from `start`, `east` x 10 m beside it from `from` to `to` (x 10 m north); the match's status. */
    String importTrack(Course c, int start, int from, int to, int east) throws Exception {
        StringBuilder gpx = new StringBuilder("<gpx><trk><trkseg>");
        for (int i = start; i <= 31; i++)
            gpx.append("<trkpt lat=\"").append(LAT + i * STEP).append("\" lon=\"").append(LON + (i >= from && i <= to ? east : 0) * STEP * 1.94)
               .append("\"><time>").append(TextUtil.formatDateTime(new Date(f.time + i * 1000L))).append("</time></trkpt>");
        File file = new File(f.getRoot(), "track" + start + from + ".gpx");
        Files.write(file.toPath(), gpx.append("</trkseg></trk></gpx>").toString().getBytes("UTF-8"));
        ResultImportActivity importer = f.open(ResultImportActivity.class, new Intent(f.app, ResultImportActivity.class).putExtra("courseid", c.getCourseId()));
        importer.onActivityResult(59, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return text(importer, R.id.courseInfo);
    }

    @Test
    public void importedTrackIsMatchedToTheControls() throws Exception {
        Course c = f.standard();
        assertEquals(f.app.getString(R.string.track_ok), importTrack(c, 0, 0, 0, 0));
        // 30 m beside control 1: found only on the second try, within 50 m, as a manual punch
        assertEquals(f.app.getString(R.string.track_ok_with_manual), importTrack(c, 0, 8, 12, 3));
        // 30 m beside the gate: beyond its line, so it was not passed
        assertEquals("1 " + f.app.getString(R.string.taken) + ". " + f.app.getString(R.string.did_not_finish), importTrack(c, 0, 15, 25, 3));
        // starting 60 m north of the start
        assertEquals(f.app.getString(R.string.no_start_punch), importTrack(c, 6, 0, 0, 0));
    }
}
