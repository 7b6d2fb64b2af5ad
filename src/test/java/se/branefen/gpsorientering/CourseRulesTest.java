/*
 * Checks the course rules in a Robolectric run. A hand-written GPX course is read, saved and read
 * back to the same text. Each race type keeps or drops its own parameters when saved. Daily
 * opening hours and a start window give the expected status at set times. Length and climb are
 * derived from the control positions and the elevation profile. Each test starts from a fresh
 * temporary folder passed to the fixture's start, and it loads the files it writes by course id.
 */
package se.branefen.gpsorientering;

import android.location.Location;


import java.util.Calendar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.branefen.gpsorientering.CloudTestSupport.local;
import static se.branefen.gpsorientering.CourseFixture.*;

/** The rules the course jobs rest on: the course file, the race types, the opening hours, length and climb. */
@RunWith(RobolectricTestRunner.class)
public class CourseRulesTest {
    /**
     * JUnit gives each test a new folder and deletes it afterwards, so no course files carry over
     * from one test to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Runs before every test and hands the new folder to the course fixture.
        start(tmp);
    }

    /**
     * Builds GPX route points from specs separated by spaces: latitude, longitude, name and type,
     * then an optional elevation and optional raw extensions XML. For example "59.28 18.14 Finish
     * FinishPoint 35" gives an rtept named Finish of type FinishPoint with ele 35 and no
     * extensions. Fields are split on single spaces, so no field may contain one, and the
     * extensions text is inserted without escaping.
     */
    private static String controls(String... points) {
        StringBuilder gpx = new StringBuilder();
        for (String p : points) {
            String[] f = p.split(" ");
            gpx.append("<rtept lat=\"" + f[0] + "\" lon=\"" + f[1] + "\"><name>" + f[2] + "</name><type>" + f[3] + "</type>"
                    + (f.length > 4 ? "<ele>" + f[4] + "</ele>" : "") + (f.length > 5 ? "<extensions>" + f[5] + "</extensions>" : "") + "</rtept>");
        }
        return gpx.toString();
    }

    @Test
    public void gpxFileReadsWritesAndReadsBackTheSame() throws Exception {
        // The file name holds the course name and, in parentheses, its id. The route name holds an
        // ampersand escaped as &amp;, so the round trip also covers escaping. The metadata sets
        // every course option, and the route has a start, one gate control and a finish, plus an
        // elevation profile and one maze wall.
        write(new java.io.File(local("courses"), "Score & more(gpx00001).gpx"), "<gpx><metadata><extensions><map>Forest</map><mapid>forest01</mapid>"
                + "<courseid>gpx00001</courseid><racetype>2</racetype><racetimelimit>90</racetimelimit><racepenalty_timelimit>5</racepenalty_timelimit>"
                + "<racepenalty_manual>7</racepenalty_manual><required_nb_cp>3</required_nb_cp><username>Bo</username><allowshowposition>true</allowshowposition>"
                + "<allow_pause>true</allow_pause><allow_livetracking>false</allow_livetracking><start_opens>2024-05-01T09:00:00Z</start_opens>"
                + "<start_closes>2024-05-02T09:00:00Z</start_closes><daily_open>08:00</daily_open><daily_close>20:00</daily_close>"
                + "<hide_until_start_opens>true</hide_until_start_opens></extensions></metadata><rte><name>Score &amp; more</name>"
                + controls("59.3 18.14 Start StartPoint 31.9 <value>4</value>",
                        "59.29 18.15 1 Control 40 <controlcode>31</controlcode><kind>gatecontrol</kind><angle>45.5</angle><value>20</value>",
                        "59.28 18.14 Finish FinishPoint 35")
                + "<extensions><ele_dist>30.5</ele_dist><ele_profile>31,38,40,36,35</ele_profile><maze>"
                + "<wall lats=\"59.28\" lons=\"18.13\" late=\"59.29\" lone=\"18.13\"/></maze></extensions></rte></gpx>");
        Course first = load("gpx00001");
        // Elements 0 and 1 of the controls are the start and the gate. They are cast to
        // ControlMarker to read their fields.
        ControlMarker start = (ControlMarker) first.getControls().elementAt(0), gate = (ControlMarker) first.getControls().elementAt(1);
        // These are the expected values traced from the file. The name is unescaped to "Score &
        // more" and the limits are 90/5/7. required_nb_cp of 3 reads as 0 under race type 2. The
        // start has offset 31 from ele 31.9 and sequence 4 from its value. The gate has label 31
        // from controlcode, sequence 20, scale 45.5 from angle and is primary. The elevation
        // distance is 30.5 and there is one wall.
        assertEquals("Score & more 90/5/7/0 31/4 31/20/45.5/true 30.5 1", first.getRteName() + " " + first.getRaceTimeLimit() + "/"
                + first.getPenaltyTimeLimit() + "/" + first.getPenaltyManual() + "/" + first.getRequiredNbCp() + " " + start.offset + "/"
                + start.sequence + " " + gate.label + "/" + gate.sequence + "/" + gate.scale + "/" + gate.isPrimary() + " "
                + first.getElevationDistance() + " " + first.getWalls().size());
        assertArrayEquals(new int[] {31, 38, 40, 36, 35}, first.getElevations());
        first.saveToFile(app(), "Bo");
        // The greedy .* removes everything from the first <time> to the last </time> on the line,
        // so any time stamps the save writes are ignored.
        String written = read(courseFile("gpx00001")).replaceAll("<time>.*</time>", "");
        // These fragments must survive the save: the options, the gate's ele 40, angle 45.5 and
        // code 31, the wall latitude and the still-escaped name. A value element of 0 also
        // appears.
        for (String part : new String[] {"<racetimelimit>90<", "<allow_livetracking>false<", "<start_closes>2024-05-02T09:00:00Z<",
            "<daily_close>20:00<", "<hide_until_start_opens>true<", "<ele>40<", "<angle>45.5<", "<value>0<", "<controlcode>31<",
            "lats=\"59.28\"", "<name>Score &amp; more<"}) {
            assertTrue(part, written.contains(part));
        }
        // A second load and save must give identical text, so reading and writing are stable after
        // the first pass.
        load("gpx00001").saveToFile(app(), "Bo");
        assertEquals(written, read(courseFile("gpx00001")).replaceAll("<time>.*</time>", ""));
        // Loading an id that has no file returns false.
        assertFalse(new Course("nosuchid").loadFromFile(app()));
    }

    @Test
    public void raceTypesKeepTheirOwnParameters() throws Exception {
        // Five points mean a start, three inner controls and a finish, which is why every type
        // reports three inner controls.
        double[][] five = {{59.30, 18.14}, {59.29, 18.15}, {59.28, 18.16}, {59.29, 18.17}, {59.28, 18.14}};
        String params = "<racetimelimit>90</racetimelimit><required_nb_cp>2</required_nb_cp>";
        // These are the required controls for race types 0 to 3. Types 0 and 1 require all three,
        // type 2 requires none, and type 3 takes the 2 from required_nb_cp.
        int[] required = {3, 3, 0, 2};
        for (int type = 0; type < 4; type++) {
            course("type000" + type, "Type " + type, "", "", type, params, five);
            Course course = load("type000" + type);
            assertEquals(3, course.getInnerControlCount());
            assertEquals(required[type], course.getRequiredControlCount());
            // Only type 2 keeps the limit of 90; the other types read 45.
            assertEquals(type == 2 ? 90 : 45, course.getRaceTimeLimit());
            course.saveToFile(app(), USER);
            String saved = read(courseFile("type000" + type));
            // Each parameter is written back only for the type that uses it: the time limit for
            // type 2 and the required count for type 3.
            assertEquals(type == 2, saved.contains("<racetimelimit>90</racetimelimit>"));
            assertEquals(type == 3, saved.contains("<required_nb_cp>2</required_nb_cp>"));
        }
    }

    /**
     * Returns a local time on one fixed day. Seconds are set to zero, but milliseconds keep
     * whatever getInstance gave.
     */
    private static java.util.Date at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.JUNE, 10, hour, minute, 0);
        return c.getTime();
    }

    @Test
    public void openingHoursAndStartWindow() {
        Course course = new Course("hours001");
        // With no hours and no window set, the course reports 1 even at 3:00.
        assertEquals(1, course.getStatusAt(at(3, 0)));
        course.setDailyOpen("08:00");
        course.setDailyClose("20:00");
        assertEquals(1, course.getStatusAt(at(12, 0)));
        // 08:00, the opening time itself, is expected to give 3, as does 21:00 after the 20:00
        // close. Noon, inside the hours, gave 1.
        assertEquals(3, course.getStatusAt(at(8, 0)));
        assertEquals(3, course.getStatusAt(at(21, 0)));
        // These hours wrap past midnight. 22:00 to 02:00 gives 1 at 23:00 and at 1:00, and 3 at
        // noon.
        course.setDailyOpen("22:00");
        course.setDailyClose("02:00");
        assertEquals(1, course.getStatusAt(at(23, 0)));
        assertEquals(1, course.getStatusAt(at(1, 0)));
        assertEquals(3, course.getStatusAt(at(12, 0)));
        // Opening and closing both at 22:00 gives 1 at noon, the same result as with no daily
        // hours set.
        course.setDailyClose("22:00");
        assertEquals(1, course.getStatusAt(at(12, 0)));
        // Sets a start window from 10:00 to 14:00, written with TextUtil. The status is 0 a minute
        // before it opens, 1 inside it and 2 a minute after 14:00.
        course.setStartOpens(util.TextUtil.formatDateTime(at(10, 0)));
        course.setEndMarker(util.TextUtil.formatDateTime(at(14, 0)));
        assertEquals(0, course.getStatusAt(at(9, 59)));
        assertEquals(1, course.getStatusAt(at(10, 1)));
        assertEquals(2, course.getStatusAt(at(14, 1)));
        // A freshly built course with this id and nothing set is expected to report 2 at noon.
        // hours001 reported 1 with nothing set.
        assertEquals(2, new Course("eh3dnhc4").getStatusAt(at(12, 0)));
    }

    @Test
    public void lengthAndClimb() throws Exception {
        // The four points have elevations 100, 120, 110 and 130. A separate five-value profile,
        // 100, 125, 90, 140, 130, has a step of 30.
        write(new java.io.File(local("courses"), "Climb(clim0001).gpx"), "<gpx><metadata><extensions><map></map></extensions></metadata><rte>"
                + "<name>Climb</name>" + controls("59.30 18.14 Start StartPoint 100", "59.29 18.15 1 Control 120",
                        "59.28 18.16 2 Control 110", "59.28 18.14 Finish FinishPoint 130")
                + "<extensions><ele_dist>30</ele_dist><ele_profile>100,125,90,140,130</ele_profile></extensions></rte></gpx>");
        Course course = load("clim0001");
        float[] leg = new float[1];
        double length = 0;
        double[][] points = {{59.30, 18.14}, {59.29, 18.15}, {59.28, 18.16}, {59.28, 18.14}};
        // The expected length sums the three leg distances in metres from
        // Location.distanceBetween. It is then truncated to an int to match getTotalDistance.
        for (int i = 1; i < points.length; i++) {
            Location.distanceBetween(points[i - 1][0], points[i - 1][1], points[i][0], points[i][1], leg);
            length += leg[0];
        }
        assertEquals((int) length, course.getTotalDistance());
        assertEquals(2, course.getInnerControlCount());
        // An ascent of 40 matches the rises between control elevations: 100 to 120 (+20) and 110
        // to 130 (+20). A climb of 75 matches the profile's rises: 100 to 125 (+25) and 90 to 140
        // (+50). The maximum of 140 and minimum of 90 come from the profile.
        assertEquals(40, course.getTotalAscent());
        assertEquals(75, course.getTotalClimb());
        assertEquals(140, course.getMaxElevation());
        assertEquals(90, course.getMinElevation());
        // After clearing, all four figures sum to 0 and hasElevationData turns false.
        course.clearElevation();
        assertEquals(0, course.getTotalAscent() + course.getTotalClimb() + course.getMaxElevation() + course.getMinElevation());
        assertFalse(course.hasElevationData());
        // A course built from an id alone has a length of 0.
        assertEquals(0, new Course("x").getTotalDistance());
    }
}
