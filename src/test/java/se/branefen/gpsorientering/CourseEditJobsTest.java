/*
 * Tests the course edit screen by touching its map view. Fixture helpers write a map and a course
 * file, and EditCourseActivity opens it. Each tap or drag is placed by converting latitude and
 * longitude to view coordinates through the screen's transform and view. The on-map buttons are
 * hit at positions computed from the save button bitmap's height. After each touch the view is
 * drawn again, and the saved file is loaded back and compared control by control with the screen's
 * course.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.EditText;

import app.mapimport.GeoPoint;
import app.mapimport.PointPair;

import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.branefen.gpsorientering.CourseFixture.*;

/** Editing a course on its map: the taps and drags of the edit screen, saved to the course file. */
@RunWith(RobolectricTestRunner.class)
public class CourseEditJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by open; each helper below reads the screen opened last.
     */
    private EditCourseActivity screen;
    /**
     * Height of the save_button bitmap, used as the side of each on-map button when placing taps.
     */
    private int size;

    @Before
    public void setUp() throws Exception {
        start(tmp);
        map("forest01", "Forest");
        size = BitmapFactory.decodeResource(app().getResources(), R.drawable.save_button).getHeight();
    }

    private void open(String id) {
        screen = CourseFixture.open(EditCourseActivity.class, id);
        // The map view is drawn once right after opening, before any touch; every touch helper
        // draws again afterwards.
        draw(screen.mapView);
    }

    private PointF at(double lat, double lon) {
        // Latitude and longitude go to image pixels through the map transform, then to view
        // coordinates; toImagePoint followed by toLatLon is the reverse path used in the first
        // test.
        return screen.mapView.toScreenPoint(screen.mapTransform.toPixel(lat, lon));
    }

    private PointF at(ControlMarker control) {
        // posX holds the latitude and posY the longitude, as the asserts against GeoPoint latitude
        // and longitude show.
        return at(control.posX, control.posY);
    }

    private ControlMarker control(int index) {
        return (ControlMarker) screen.course.getControls().elementAt(index);
    }

    private void tap(PointF p) {
        touch(screen.mapView, MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(screen.mapView, MotionEvent.ACTION_UP, p.x, p.y);
        draw(screen.mapView);
    }

    /** The on-map buttons: the tools down the left edge, undo and save down the right. */
    private void button(boolean left, int row) {
        // Column centres: on the left a 10 px margin plus half a button, on the right 480 less the
        // margin and half a button; with size 48, x is 34 or 446.
        float x = left ? 10 + size / 2f : 480 - 10 - size / 2f;
        // Rows step by size plus 20 on the left and plus 30 on the right; with size 48, left row 2
        // is centred at 10 + 2·68 + 24 = 170.
        tap(new PointF(x, 10 + row * (size + (left ? 20 : 30)) + size / 2f));
    }

    private void drag(PointF from, PointF to) {
        touch(screen.mapView, MotionEvent.ACTION_DOWN, from.x, from.y);
        touch(screen.mapView, MotionEvent.ACTION_MOVE, to.x, to.y);
        touch(screen.mapView, MotionEvent.ACTION_UP, to.x, to.y);
        draw(screen.mapView);
    }

    private static void assertSameControls(Course expected, Course actual) {
        assertEquals(expected.getControlCount(), actual.getControlCount());
        for (int i = 0; i < expected.getControlCount(); i++) {
            ControlMarker a = (ControlMarker) expected.getControls().elementAt(i), b = (ControlMarker) actual.getControls().elementAt(i);
            // Text fields are compared as one concatenated string, positions within 1e-9.
            assertEquals(a.title + a.code + a.kind + a.sequence + a.scale, b.title + b.code + b.kind + b.sequence + b.scale);
            assertEquals(a.posX, b.posX, 1e-9);
            assertEquals(a.posY, b.posY, 1e-9);
        }
    }

    @Test
    public void addInsertMoveDeleteSaveAndUndo() throws Exception {
        course("edit0001", "Edit", "Forest", "forest01", 0, "", new double[] {59.300, 18.140}, new double[] {59.290, 18.150},
                new double[] {59.280, 18.160});
        open("edit0001");
        button(false, 0); // edit: the move tool
        // The expected position is computed from the drop point before the drag, by the reverse
        // conversion.
        PointF b = at(control(1)), to = new PointF(b.x + 40, b.y + 10);
        GeoPoint moved = screen.mapTransform.toLatLon(screen.mapView.toImagePoint(to));
        drag(b, to);
        assertEquals(moved.latitude, control(1).posX, 1e-9);
        assertEquals(moved.longitude, control(1).posY, 1e-9);

        button(true, 0); // add
        // A tap on open ground appends a fourth control, which becomes the FinishPoint, and the
        // control before it carries the title "2".
        tap(at(59.297, 18.158));
        assertEquals(4, screen.course.getControlCount());
        assertEquals(59.297, control(3).posX, 1e-6);
        assertEquals("FinishPoint", control(3).code);
        assertEquals("2", control(2).title);
        PointF start = at(control(0)), first = at(control(1));
        // A tap midway between the start and the first control inserts a control at index 1, at a
        // latitude halfway between its new neighbours, within 1e-5.
        tap(new PointF((start.x + first.x) / 2, (start.y + first.y) / 2));
        assertEquals(5, screen.course.getControlCount());
        assertEquals((control(0).posX + control(2).posX) / 2, control(1).posX, 1e-5);
        assertEquals("1", control(1).title);

        button(true, 3); // delete
        ControlMarker third = control(3);
        tap(at(third));
        // Delete asks for confirmation, with the control's title in the message; confirming
        // removes that exact object.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.delete_control_point) + " 3?", shadowOf(confirm).getMessage().toString());
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, screen.course.getControlCount());
        assertTrue(!screen.course.getControls().contains(third));

        draw(screen.mapView);
        button(false, 1); // save
        // Saving sets the result code and writes the course file, whose loaded controls match the
        // screen's.
        assertEquals(219, shadowOf(screen).getResultCode());
        assertSameControls(screen.course, load("edit0001"));
        assertTrue(courseFile("edit0001").exists());

        button(false, 0); // edit again
        button(true, 0);
        tap(at(59.283, 18.145));
        assertEquals(5, screen.course.getControlCount());
        // In edit mode the same first right-hand button is undo; it drops the unsaved control and
        // restores the saved course.
        button(false, 0); // undo
        assertSameControls(load("edit0001"), screen.course);
    }

    @Test
    public void gateHeadingValueAndMaze() throws Exception {
        course("scor0001", "Score", "Forest", "forest01", 2, "", new double[] {59.300, 18.140}, new double[] {59.290, 18.150},
                new double[] {59.285, 18.165}, new double[] {59.280, 18.140});
        open("scor0001");
        button(false, 0);
        button(true, 2); // gate
        // The gate tool on control 1 makes it primary and gives it a rotation handle.
        tap(at(control(1)));
        assertTrue(control(1).isPrimary());
        // The handle lies toMapDistance(40) divided by imageFitMode pixels from the marker, at
        // angle scale + 90 degrees, x by sine and y by cosine; at scale 0 it sits straight right
        // of the marker.
        PointF marker = screen.mapTransform.toPixel(control(1).posX, control(1).posY);
        double angle = Math.toRadians(control(1).scale + 90);
        float reach = (float) screen.mapTransform.toMapDistance(40) / screen.mapView.imageFitMode;
        PointF handle = screen.mapView.toScreenPoint(new PointF((float) (marker.x + reach * Math.sin(angle)),
                (float) (marker.y + reach * Math.cos(angle))));
        PointF gate = at(control(1));
        // Dragging the handle 50 px straight above the control sets its scale to 90.
        drag(handle, new PointF(gate.x, gate.y - 50));
        assertEquals(90, control(1).scale, 0.01);

        button(true, 4); // values
        tap(at(control(2)));
        AlertDialog value = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(value).getView()).setText("30");
        click(value, AlertDialog.BUTTON_POSITIVE);
        assertEquals(30, control(2).sequence);

        // Menu item id 6 on the edit screen builds a maze whose walls are PointPairs of GeoPoints.
        screen.onOptionsItemSelected(new RoboMenuItem(6)); // a new random maze
        Vector walls = screen.course.getWalls();
        assertTrue(walls.size() > 3);
        // cell ends as the shortest east-west extent over 1e-7 among the walls; length sums the
        // longitude extents of all walls.
        double cell = Double.MAX_VALUE, length = 0;
        for (Object o : walls) {
            PointPair w = (PointPair) o;
            double d = w.getSecond().longitude - w.getFirst().longitude;
            if (d > 1e-7) cell = Math.min(cell, d);
            length += d;
        }
        draw(screen.mapView);
        button(true, 5); // maze cells
        // The east-west wall tapped is the one nearest the view's middle, clear of the on-map buttons.
        PointF middle = new PointF(screen.mapView.getWidth() / 2f, screen.mapView.getHeight() / 2f), wallAt = null;
        for (Object o : walls) {
            PointPair w = (PointPair) o;
            // Each candidate point is the midpoint of the first cell along a wall.
            PointF p = at(w.getFirst().latitude, w.getFirst().longitude + cell / 2);
            // Only walls with an east-west extent count, and the one nearest the view's centre
            // wins.
            if (w.getSecond().longitude - w.getFirst().longitude > 1e-7
                    && (wallAt == null || Math.hypot(p.x - middle.x, p.y - middle.y) < Math.hypot(wallAt.x - middle.x, wallAt.y - middle.y))) {
                wallAt = p;
            }
        }
        tap(wallAt);
        double after = 0;
        for (Object o : walls) {
            after += ((PointPair) o).getSecond().longitude - ((PointPair) o).getFirst().longitude;
        }
        // The tap removes exactly one cell from the east-west total, within a hundredth of a cell.
        assertEquals(length - cell, after, cell / 100);

        button(false, 1); // save
        Course saved = load("scor0001");
        assertSameControls(screen.course, saved);
        assertEquals(90, ((ControlMarker) saved.getControls().elementAt(1)).scale, 0.01);
        assertEquals(30, ((ControlMarker) saved.getControls().elementAt(2)).sequence);
        // The saved course keeps the gate heading, the value and as many walls as the screen.
        assertEquals(walls.size(), saved.getWalls().size());
    }
}
