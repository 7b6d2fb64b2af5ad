/*
 * Runs the in-race screen of an orienteering course. It loads the course and its calibrated map
 * image, and shows the map with controls, legs, compass and GPS position, along with the remaining
 * controls, times, score and GPS status. Location fixes arrive through the LocationListener
 * callbacks, and the first fix with nonzero accuracy starts RaceService. From then on the service
 * holds the race state, and the activity reads the current control, phase and score back from it
 * on fixes, resumes, menu choices and button taps. The map view calls draw to paint the overlay
 * and handleTouch for taps on the live tracking and show-position buttons, while sensor events
 * rotate the map and the compass needle. Static helpers that take the activity as an argument
 * change its dialogs, GPS status and live tracking from outside an instance method.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import app.mapimport.CompassTracker;
import app.mapimport.GeoPoint;
import app.mapimport.MapFileName;
import app.mapimport.MapOverlay2;
import app.mapimport.PathUtil;
import app.mapimport.PointPair;

import premium.PremiumStatus;
import util.TextUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Acts as its own location, sensor and map-overlay listener, so every callback below runs on this
 * one instance and reads and writes the same fields.
 */
public class RaceActivity extends AppCompatActivity implements LocationListener, MapOverlay2, SensorEventListener {

    /**
     * Phases of this screen, not of the race itself. raceState moves from WAIT_GPS to PERFORM on
     * the first fix with nonzero accuracy, and to FINISHED in exitRace; the race's own phases are
     * read from RaceService.
     */
    private static final int RACEPHASE_START = 0;
    private static final int RACEPHASE_WAIT_GPS = 1;
    private static final int RACEPHASE_PERFORM = 2;
    private static final int RACEPHASE_FINISHED = 3;

    private int raceState = RACEPHASE_START; // 0: race not started, 1: Waiting for GPS 2: racing 3: finished

    private Course course;

    /**
     * Large target line at the top. For race types other than 0 it is hidden once a planned
     * control becomes the target.
     */
    private TextView nextCheckpointView = null;
    /**
     * The small punch and finish buttons swap visibility in onLocationChanged and
     * updateRaceStatus, depending on the code of the current target.
     */
    private Button nextCheckpointButtonSmall = null;
    private Button finishButtonSmall = null;
    Button showMapButton = null;
    private TextView courseTypeView = null;
    private TextView remainingTimeView = null;
    private TextView elapsedTimeView = null;
    /**
     * Shows the taken and required control counts; made visible only for race type 3.
     */
    private TextView scatterStatusView = null;
    /**
     * Distance and compass direction to the next control. Hidden at start and shown by
     * onLocationChanged only for race type 0 with showDistance set.
     */
    private TextView checkpointDistanceView = null;
    private TextView scoreView = null;
    private TextView gpsStatusView = null;

    /**
     * List of remaining controls, filled by updateRemainingList and cleared when the finish is the
     * target.
     */
    ListView performRaceList = null;

    private LinearLayout selectButtonsLayout = null;

    /**
     * Stays null when the map file is missing or fails to decode, so every use outside the drawing
     * code checks it first.
     */
    ZoomImageView mapView = null;

    /**
     * Top-left corner of the live tracking icon. It is set on the first draw that shows the icon
     * and reused by handleTouch for hit testing; while it is null, taps on that area are ignored.
     */
    private PointF liveTrackingIconPosition = null;
    private Bitmap liveTrackingIconBitmap = null;
    private int liveTrackingIconWidth = 0;
    private int liveTrackingIconHeight = 0;

    /**
     * Centre of the show-position button in screen pixels. draw sets it while the button is
     * painted and resets it to null otherwise, so handleTouch reacts only to taps on a visible
     * button.
     */
    private PointF compassButtonCenter = null;
    private int compassButtonRadius = 100;

    RaceService raceService = null;

    private LocationManager locationManager = null;

    private String courseId = "";
    private boolean courseUsesGps = false;

    /**
     * Converts latitude/longitude to map pixels and metres to map distances. It is created only
     * when the map file exists, and draw relies on it without a null test.
     */
    MapCalibration mapProjection = null;
    private String mapFileKey = "";

    /**
     * Current target as last read from RaceService in updateRaceStatus. Its code distinguishes the
     * StartPoint, ResumePoint, FinishPoint and Error markers from planned controls.
     */
    private ControlMarker nextCheckpoint = null;
    /**
     * Set by every GPS status update as well as by the enable-GPS dialog, so onProviderDisabled
     * prompts only if GPS is off before any status update has run.
     */
    boolean gpsDialogShown = false;
    /**
     * Enable-GPS dialog; the next GPS status update dismisses it.
     */
    private AlertDialog activeDialog = null;
    /**
     * Race type from the course file. Type 0 gets legs, the distance line and a fixed target line;
     * type 2 gets point values, score and a countdown; type 3 gets taken/required counts.
     */
    private int raceType = 0;
    /**
     * Position of the latest fix, drawn as the head of the position arrow.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    // Accuracy of the last GPS fix in meters, 0 while searching
    int gpsAccuracy = 0;
    /**
     * Cleared when the GPS provider is disabled and set again on the next fix. While it is false,
     * no position is drawn and onGpsLost leaves the GPS-off status in place.
     */
    boolean locationAvailable = true;

    /**
     * Smoothed copy of the GPS position that trails the latest fix by about 3 m. draw moves it and
     * uses it as the tail of the direction arrow.
     */
    private GeoPoint currentPosition = new GeoPoint();

    /**
     * Controls still to take, as returned by RaceService; before any service data it is the full
     * course list. It feeds the remaining list, and draw crosses out controls whose titles are
     * absent from it.
     */
    private Vector checkpoints = null;
    /**
     * True once the map file exists. The map/list selector buttons appear only then, and only for
     * race types other than 0.
     */
    private boolean mapReady = false;
    private Menu optionsMenu = null;
    /**
     * Orienteering support options. showDistance enables the distance line for race type 0;
     * showPosition makes draw paint the GPS arrow and lock panning.
     */
    boolean showDistance = false;
    boolean showPosition = false;
    private Bitmap mapBitmap = null;

    /**
     * North arrow image, rotated once in onCreate to the map's north so draw can paint it without
     * a matrix. Its size also places the compass needle.
     */
    private Bitmap northArrowBitmap = null;

    /**
     * Scale bar painted at the end of every draw; null until the map is loaded.
     */
    private ScaleBar distanceCallout = null;

    /**
     * From the compass_enabled preference. It decides whether the needle is painted and, together
     * with autoRotateMap, whether sensor events are processed.
     */
    private boolean compassEnabled = true;

    /**
     * When set, sensor events rotate the map, the fixed north arrow is omitted, and boundary marks
     * are offset by the bearing.
     */
    private boolean autoRotateMap = false;

    // Dialogs
    AlertDialog punchDialog = null;
    /**
     * Finish confirmation opened when the service reaches phase 2. Its buttons and
     * finishDialogDismissed clear it, and onLocationChanged dismisses it if the service falls back
     * to phase 1.
     */
    AlertDialog finishDialog = null;

    // Compass sensors
    public static SensorManager sensorManager;
    /**
     * Static like sensorManager. Both sensors are looked up in onCreate after the map loads,
     * registered in onResume and unregistered in onPause.
     */
    private static Sensor accelerometer;
    private static Sensor magnetometer;
    /**
     * Receives each accelerometer and magnetometer event and supplies the bearing read by draw and
     * onSensorChanged. It stays null without a map, which makes onSensorChanged do nothing.
     */
    private CompassTracker compassSensor = null;
    /**
     * Time in milliseconds of the last sensor-driven map redraw, used to throttle redraws.
     */
    private long lastSensorUpdate = 0;

    // Listeners

    private DialogInterface.OnClickListener abortConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // false is passed here; errorRestartListener is the path that aborts with true.
            raceService.abortRace(false);
        }
    };

    private DialogInterface.OnClickListener liveTrackingConsentListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setLiveTracking(RaceActivity.this, true);
        }
    };

    private DialogInterface.OnClickListener liveTrackingStopListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setLiveTracking(RaceActivity.this, false);
        }
    };

    /**
     * Only sets the flag. The arrow appears on the next redraw, which the next fix or throttled
     * sensor event requests.
     */
    private DialogInterface.OnClickListener showPositionListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            showPosition = true;
        }
    };

    private DialogInterface.OnClickListener pauseConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Confirmed pause for a target past the start; the menu handler pauses directly at a
            // resume point.
            raceService.pauseRace();
        }
    };

    DialogInterface.OnClickListener showDistanceListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            showDistance = true;
        }
    };

    DialogInterface.OnClickListener dialogCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            exitRace();
        }
    };

    /**
     * Clears the reference before finishing, so onLocationChanged will not later try to dismiss
     * this closed dialog.
     */
    private DialogInterface.OnClickListener confirmFinishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finishDialog = null;
            raceService.finishRace();
        }
    };

    /**
     * Returns the service to phase 1. A later phase 2 then opens the confirmation again through
     * onLocationChanged.
     */
    private DialogInterface.OnClickListener continueRaceListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finishDialog = null;
            raceService.setPhase(1);
        }
    };

    /**
     * true asks onGpsPunch to accept a punch away from the control; the dialog text tells the user
     * this disqualifies.
     */
    private DialogInterface.OnClickListener punchAnywayListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            raceService.onGpsPunch(true);
        }
    };

    /**
     * Used when the service reports an Error target: aborts with true, then closes the screen.
     */
    private DialogInterface.OnClickListener errorRestartListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            raceService.abortRace(true);
            exitRace();
        }
    };

    /**
     * Opens the system location settings. The outcome is seen through onProviderEnabled, not
     * onActivityResult.
     */
    private DialogInterface.OnClickListener enableGpsListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
    };

    private BroadcastReceiver raceServiceReceiver = new RaceEventReceiver(this);

    DialogInterface.OnClickListener scoreDialogListener = new RaceDialogListener(this, 0);

    /**
     * Drops the finish dialog reference, so onLocationChanged will not dismiss a dialog that is
     * already closed.
     */
    static void finishDialogDismissed(RaceActivity activity) {
        activity.finishDialog = null;
    }

    // The watchdog repeats GPS_LOST every second until a fix arrives: no position is drawn and the
    // status shows searching, unless GPS is off.
    static void onGpsLost(RaceActivity activity) {
        activity.gpsAccuracy = 0;
        if (activity.locationAvailable) {
            activity.gpsStatusView.setBackgroundColor(0xFFFF9A2F);
            activity.gpsStatusView.setText(activity.getString(R.string.searching));
        }
    }

    /**
     * A running RaceService applies the change itself. Without one, only the live_tracking_active
     * preference is written; commit writes synchronously, before the redraw reads it for the icon
     * fill.
     */
    static void setLiveTracking(RaceActivity activity, boolean activate) {
        RaceService service = activity.raceService;
        if (service != null) {
            service.setLiveTracking(activate);
        } else {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            editor.putBoolean("live_tracking_active", activate);
            editor.commit();
        }
        if (activity.mapView != null)
            activity.mapView.invalidate(); // Redraw the map.
    }


    /**
     * Cancel leaves tracking as it is; OK turns it on through setLiveTracking.
     */
    private void showLiveTrackingConsent() {
    	new AlertDialog.Builder(this)
    		.setTitle(R.string.live_tracking_start)
    		.setMessage(R.string.live_tracking_consent)
    		.setNegativeButton(getString(R.string.cancel), null)
    	    .setPositiveButton(getString(R.string.ok), liveTrackingConsentListener)
    	    .show();
    }

    /**
     * Confirms only once a real control is the target. With no service the screen closes; with no
     * current control or at the start the race aborts at once. At a resume point, Back closes the
     * screen without touching the paused race, while the menu's Abort falls through to the dialog.
     */
    private void confirmAbortRace(String keyPressed) {
        raceService = RaceService.getInstance();
        if (raceService == null) {
            exitRace();
        }
        else if (raceService.getCurrentCheckpoint() == null) {
            raceService.abortRace(false);
        }
        else if (raceService.getCurrentCheckpoint().code.equals("StartPoint")) {
            raceService.abortRace(false);
        }
        else if (raceService.getCurrentCheckpoint().code.equals("ResumePoint") &&
                 keyPressed.equals("Back")) {
            exitRace();
        }
        else {
            new AlertDialog.Builder(this).setTitle(
                    getString(R.string.msg_doublecheck_cancel_race)).setIcon(R.drawable.exclamation).setNegativeButton(
                    getString(R.string.no), null).setPositiveButton(
                    getString(R.string.yes), abortConfirmListener).show();
        }
    }

    /**
     * Returns true when no control in checkpoints has the same title as cp, and false when
     * checkpoints is null. draw uses true to cross out a control and to fade its boundary mark; cp
     * must not be null.
     */
    private boolean isUnvisited(ControlMarker cp) {
        if (checkpoints == null)
            return false;
        Enumeration e = checkpoints.elements();
        while (e.hasMoreElements()) {
            ControlMarker cpo = (ControlMarker) e.nextElement();
            if (cp.title.equals(cpo.title))
                return false;
        }
        return true;
    }

    /**
     * Fills a four-point arrow head centred on (x1, y1) and pointing away from (x2, y2). The tip
     * lies cradius ahead, two barbs cradius away at 144 degrees either side, and a notch 0.3
     * cradius behind the centre. Equal points give no direction, so a dot of integer radius
     * cradius/2 is drawn instead.
     */
    private void drawArrowHead(Canvas c, float x1, float y1, float x2, float y2, int cradius, int color) {
        Paint apaint = new Paint();
        apaint.setStrokeWidth(2);
        apaint.setColor(color);
        apaint.setStyle(Paint.Style.FILL);
        apaint.setAntiAlias(true);
        if ((x1 == x2) && (y1 == y2)) {
            c.drawCircle(x1, y1, cradius/2, apaint);
            return ;
        }
        // Direction from point 2 to point 1. For example, (x2, y2) straight left of (x1, y1) gives
        // angle 0, putting the tip at x1 + cradius.
        double vialinjeangle = Math.atan2(y1 - y2, x1 - x2);
        double angle1 = vialinjeangle + 0.8*Math.PI;
        double angle2 = vialinjeangle + Math.PI;
        double angle3 = vialinjeangle + 1.2*Math.PI;
        double spetsradie = cradius;
        float a0x = (float)(x1 + spetsradie * Math.cos(vialinjeangle));
        float a0y = (float)(y1 + spetsradie * Math.sin(vialinjeangle));

        float a1x = (float)(x1 + spetsradie * Math.cos(angle1));
        float a1y = (float)(y1 + spetsradie * Math.sin(angle1));

        float a2x = (float)(x1 + spetsradie * 0.3 * Math.cos(angle2));
        float a2y = (float)(y1 + spetsradie * 0.3 * Math.sin(angle2));

        float a3x = (float)(x1 + spetsradie * Math.cos(angle3));
        float a3y = (float)(y1 + spetsradie * Math.sin(angle3));
        
        Path arrowHead = new Path();
        arrowHead.setFillType( Path.FillType.EVEN_ODD );
        arrowHead.moveTo( a0x, a0y );
        arrowHead.lineTo( a1x, a1y );
        arrowHead.lineTo( a2x, a2y );
        arrowHead.lineTo( a3x, a3y );
        arrowHead.lineTo( a0x, a0y );
        arrowHead.close();

        c.drawPath( arrowHead, apaint );
    }

    private void drawBoundaryMark(Canvas c, boolean emphasize, float x, float y,
                                  float cradius, double vinkel, boolean circle) {
        // With auto-rotation the heading is offset by the compass bearing, which uses the same
        // angle unit as TextUtil.projectX here.
        if (autoRotateMap) {
            vinkel = vinkel + compassSensor.getBearing();
        }

        // The bar's two end points, a quarter turn to each side of the heading.
        float x1 = TextUtil.projectX(x, vinkel+90, cradius);
        float y1 = TextUtil.projectY(y, vinkel+90, cradius);
        float x2 = TextUtil.projectX(x, vinkel-90, cradius);
        float y2 = TextUtil.projectY(y, vinkel-90, cradius);

        // Each end stroke reaches cradius2 forward and backward along the heading from its bar
        // end.
        float cradius2 = cradius / 3.0f;

        float x1a = TextUtil.projectX(x1, vinkel-180, cradius2);
        float y1a = TextUtil.projectY(y1, vinkel-180, cradius2);
        float x1b = TextUtil.projectX(x1, vinkel, cradius2);
        float y1b = TextUtil.projectY(y1, vinkel, cradius2);

        float x2a = TextUtil.projectX(x2, vinkel-180, cradius2);
        float y2a = TextUtil.projectY(y2, vinkel-180, cradius2);
        float x2b = TextUtil.projectX(x2, vinkel, cradius2);
        float y2b = TextUtil.projectY(y2, vinkel, cradius2);

        Paint p1 = new Paint();
        p1.setStyle(Paint.Style.STROKE);
        p1.setStrokeWidth(mapView.scaleSize(4));
        p1.setAntiAlias(true);
        // A control absent from checkpoints gets the lower alpha, 0x50 instead of 0xAF.
        if (emphasize)
            p1.setColor(0x50FF00FF);
        else
            p1.setColor(0xAFFF00FF);

        // The doubled bar marks the finish, when draw passes last as circle.
        if (circle) {
            float cradius3 = cradius / 10.0f;
            float x1t = TextUtil.projectX(x1, vinkel, cradius3);
            float y1t = TextUtil.projectY(y1, vinkel, cradius3);
            float x2t = TextUtil.projectX(x2, vinkel, cradius3);
            float y2t = TextUtil.projectY(y2, vinkel, cradius3);
            c.drawLine(x1t, y1t, x2t, y2t, p1);
            x1t = TextUtil.projectX(x1, vinkel-180, cradius3);
            y1t = TextUtil.projectY(y1, vinkel-180, cradius3);
            x2t = TextUtil.projectX(x2, vinkel-180, cradius3);
            y2t = TextUtil.projectY(y2, vinkel-180, cradius3);
            c.drawLine(x1t, y1t, x2t, y2t, p1);
        } else
            c.drawLine(x1, y1, x2, y2, p1);
        c.drawLine(x1a, y1a, x1b, y1b, p1);
        c.drawLine(x2a, y2a, x2b, y2b, p1);
    }

    /**
     * Paints the overlay in screen coordinates, in this order: north arrow, walls, start and
     * controls with legs, resume point, live tracking button, show-position button, GPS position,
     * compass needle and scale bar; later layers cover earlier ones. Each map point goes through
     * mapProjection.toPixel and then mapView.toScreenPoint. Along the way it sets the button
     * positions used by handleTouch and may lock panning.
     */
    @Override
    public final void draw(Canvas c) {
        float x0 = 0;
        float y0 = 0;
        // rawpaint draws walls with a thicker stroke; paint is reused for controls, labels, legs,
        // the accuracy circle and the scale bar.
        Paint rawpaint = new Paint();
        rawpaint.setStyle(Paint.Style.STROKE);
        rawpaint.setStrokeWidth(mapView.scaleSize(6));
        rawpaint.setAntiAlias(true);
        rawpaint.setColor(0xFFFF0000);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mapView.scaleSize(4));
        paint.setAntiAlias(true);
        paint.setColor(0xAFFF00FF);

        // Control circles follow the map scale (15 m, boundary marks 25 m) but never shrink below a minimum size
        float boundaryRadius = mapView.scaleSize(15);
        float circleradius = boundaryRadius;
        // Example: if 15 m maps to 50 screen pixels and scaleSize(15) is 30, circleradius becomes
        // 50; zoomed out so that 15 m is 10 pixels, it stays 30.
        if (mapProjection.toMapDistance(15) * mapView.getScale() >
            boundaryRadius)
            circleradius =
                (int) (mapProjection.toMapDistance(15) * mapView.getScale());

        if (mapProjection.toMapDistance(25) * mapView.getScale() >
            boundaryRadius)
            boundaryRadius =
                (int) (mapProjection.toMapDistance(25) * mapView.getScale());

        // Font size follows the circle radius clamped to 35..200 before scaling, so labels grow
        // with zoom only within those bounds.
        float fonttstorlek =
            mapView.scaleSize((int) Math.min(Math.max(35.0f,
                             circleradius), 200.0f));

        // Half of an assumed character width of 0.57 font sizes. Subtracting it once per character
        // centres a label; a font of 40 and label 12 shift left by 0.285 * 40 * 2 = 22.8 pixels.
        float teckenbredd = 0.57f *   fonttstorlek / 2;

        paint.setTextSize(fonttstorlek);

        // With auto-rotation the fixed north arrow is skipped, and the compass needle moves up
        // into its place.
        if (!autoRotateMap) {
            c.drawBitmap(northArrowBitmap, 10, 10, null);
        }

        Enumeration el = null;

        // Walls
        el = course.getWalls().elements();
        // Each wall is a pair of geo points joined by one straight rawpaint line.
        while (el.hasMoreElements()) {
            PointPair pp = (PointPair) el.nextElement();
            PointF p1r = mapProjection.toPixel(pp.getFirst().latitude,
                                               pp.getFirst().longitude);
            PointF p1s = mapView.toScreenPoint(p1r);
            PointF p2r = mapProjection.toPixel(pp.getSecond().latitude,
                                               pp.getSecond().longitude);
            PointF p2s = mapView.toScreenPoint(p2r);
            c.drawLine(p1s.x, p1s.y, p2s.x, p2s.y, rawpaint);
        }

        // Controls are walked in course order, with (x0, y0) and lastpoint holding the previous
        // control's screen position. The first control, the start, is painted only when the second
        // is reached, so a one-control course shows no start symbol.
        Vector cpl = course.getControls();
        el = cpl.elements();
        int i = 0;
        ControlMarker lastpoint = null;

        while (el.hasMoreElements()) {
            ControlMarker cp = (ControlMarker) el.nextElement();
            boolean important = cp.isPrimary();

            // The last control in course order is the finish. It gets a double circle or the
            // doubled boundary mark, and no label.
            boolean last = (i == course.getControlCount() - 1);
            PointF pixelpoint = mapProjection.toPixel(cp.posX, cp.posY);
            pixelpoint = mapView.toScreenPoint(pixelpoint);
            float x2 = pixelpoint.x;
            float y2 = pixelpoint.y;

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xAFFF00FF);
            // Start symbol: crossed out if absent from checkpoints, then a triangle or, for a
            // primary start, a boundary mark labelled S.
            if (i == 1) {
                if (isUnvisited(lastpoint)) {
                    paint.setColor(0x50FF00FF);
                    c.drawLine(x0 - circleradius, y0 - circleradius, x0 + circleradius, y0 +
                                     circleradius, paint);
                    c.drawLine(x0 - circleradius, y0 + circleradius, x0 + circleradius, y0 -
                                     circleradius, paint);
                }
                if (!lastpoint.isPrimary()) {
                    // The triangle's corners lie on the circle at 120-degree steps, starting at
                    // the direction of the first control, so one corner points along the first
                    // leg.
                    double vinkel = Math.atan2(y2-y0, x2-x0);
                    // start triangle
                    double vinkel1 = vinkel + 2*Math.PI/3;
                    double vinkel2 = vinkel + 4*Math.PI/3;
                    float ax1 = (float)(x0 + circleradius*Math.cos(vinkel));
                    float ay1 = (float)(y0 + circleradius*Math.sin(vinkel));
                
                    float ax2 = (float)(x0 + circleradius*Math.cos(vinkel1));
                    float ay2 = (float)(y0 + circleradius*Math.sin(vinkel1));
                
                    float ax3 = (float)(x0 + circleradius*Math.cos(vinkel2));
                    float ay3 = (float)(y0 + circleradius*Math.sin(vinkel2));
                
                    c.drawLine(ax1, ay1, ax2, ay2, paint);
                    c.drawLine(ax2, ay2, ax3, ay3, paint);
                    c.drawLine(ax3, ay3, ax1, ay1, paint);
                } else {
                    // A primary control's mark heading is taken from its scale field.
                    double vinkel = lastpoint.scale;
                    drawBoundaryMark(c, isUnvisited(lastpoint), x0, y0, boundaryRadius, vinkel, false);
                    paint.setStyle(Paint.Style.FILL);
                    c.drawText("S", x0-mapView.scaleSize(20),
                                    y0 - boundaryRadius-mapView.scaleSize(15), paint);
                }
            }

            // Each control after the start gets its cross, symbol, label and, for race type 0, the
            // leg from the previous control.
            if (i > 0) {
                paint.setColor(0xAFFF00FF);
                if (isUnvisited(cp)) {
                    paint.setColor(0x50FF00FF);
                    c.drawLine(x2 - circleradius, y2 - circleradius, x2 + circleradius, y2 +
                                     circleradius, paint);
                    c.drawLine(x2 - circleradius, y2 + circleradius, x2 + circleradius, y2 -
                                     circleradius, paint);
                }
                // Ordinary controls are circles; the finish adds an inner circle at 0.7 of the
                // radius.
                if (!important) {
                    paint.setStyle(Paint.Style.STROKE);
                    c.drawCircle(x2, y2, circleradius, paint);
                    if (last)
                        c.drawCircle(x2, y2, (int) (circleradius * 0.7),
                                     paint);
                } else {
                    double vinkel = cp.scale;
                    drawBoundaryMark(c, isUnvisited(cp), x2, y2, boundaryRadius, vinkel, last);
                }

                // The label is the title, then -label when set, then [sequence p] for race type 2;
                // title 31, label B and sequence 20 give 31-B[20p]. It sits above the symbol,
                // using the boundary radius for primary controls.
                if (!last) {
                    paint.setStyle(Paint.Style.FILL);
                    String controlnumberbyte = cp.title;
                    if (!cp.label.equals(""))
                        controlnumberbyte = new StringBuilder(controlnumberbyte).append("-").append(cp.label).toString();
                    if (course.getRaceType() == 2)
                        controlnumberbyte = new StringBuilder(controlnumberbyte).append("[")
                            .append(Integer.toString(cp.sequence)).append("p]").toString();
                    float cr0 = circleradius;
                    if (important)
                        cr0 = boundaryRadius;
                    c.drawText(controlnumberbyte,
                                    x2 - teckenbredd *
                                      controlnumberbyte.length(),
                                    y2 - cr0-mapView.scaleSize(15),
                                    paint);
                }

                // Legs are drawn only for race type 0 and are trimmed by circleradius at both
                // ends. With centres 100 pixels apart and radius 20, radieFactor is 0.2, so the
                // line runs from 20 pixels past the previous centre to 20 pixels short of this
                // one.
                if (course.getRaceType() == 0) {
                    float deltaX = x2 - x0;
                    float deltaY = y2 - y0;
                    float dist = (float)Math.sqrt(deltaY * deltaY + deltaX * deltaX);
                    if (dist > circleradius) {
                        float radieFactor = circleradius / dist;
                        float s1x = x0 + radieFactor * deltaX;
                        float s1y = y0 + radieFactor * deltaY;

                        float s0x = x2 - radieFactor * deltaX;
                        float s0y = y2 - radieFactor * deltaY;

                        // A boundary-marked end has no circle to stop at, so the leg reaches its
                        // centre.
                        if (important) {
                            s0x = x2;
                            s0y = y2;
                        }
                        if (lastpoint.isPrimary()) {
                            s1x = x0;
                            s1y = y0;
                        }
                        // Centres closer than circleradius get no leg at all, since the enclosing
                        // test fails.
                        c.drawLine(s1x, s1y, s0x, s0y, paint);
                    }
                }
            }
            // Shifts the current control into the previous slot for the next iteration.
            x0 = x2;
            y0 = y2;
            i++;
            lastpoint = cp;
        }

        // Mark the point where a paused race is resumed.

        boolean drawResumePoint = false;
        // The resume point is not in the control list, so it is circled here while it is the
        // target. It also lets the GPS position be drawn below even when showPosition is off.
        if (nextCheckpoint != null && nextCheckpoint.code.equals("ResumePoint"))
            drawResumePoint = true;

        if (drawResumePoint) {
            float circleradie = circleradius;
            Paint found = new Paint();
            found.setStyle(Paint.Style.STROKE);
            found.setStrokeWidth(mapView.scaleSize(6));
            found.setAntiAlias(true);
            found.setColor(0xFF0000FF);

            PointF pr = mapProjection.toPixel(nextCheckpoint.posX,
                                               nextCheckpoint.posY);
            pr = mapView.toScreenPoint(pr);
            c.drawCircle(pr.x, pr.y, circleradie, found);
        }

        // The button appears only when the course allows live tracking and SharingStore reports
        // the course as shared. Its bitmap and position are set once, on the first draw, 35 pixels
        // in from the top right of the view width at that moment.
        if (course.isAllowLiveTracking() && courseUsesGps) {
        	if (liveTrackingIconBitmap == null) {
        		liveTrackingIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_tracking_icon_white);
        		liveTrackingIconWidth = liveTrackingIconBitmap.getWidth();
        		liveTrackingIconHeight = liveTrackingIconBitmap.getHeight();
        		float tx = mapView.getWidth() - liveTrackingIconWidth - 35;
        		liveTrackingIconPosition = new PointF(tx, 35);
        	}

        	Paint pp = new Paint();
        	pp.setAntiAlias(true);
            pp.setStyle(Paint.Style.FILL);
    		pp.setStrokeWidth(mapView.scaleSize(8));

    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    		// Shadow
        	pp.setColor(0x08000000);
        	// The shadow circle is shifted 6 pixels and is 6 pixels larger than the button, whose
        	// radius is half the icon width plus 15.
        	c.drawCircle(liveTrackingIconPosition.x+liveTrackingIconWidth/2+6, liveTrackingIconPosition.y+liveTrackingIconWidth/2+6, liveTrackingIconWidth/2+15+6, pp);

    		// The fill shows the live_tracking_active preference, which setLiveTracking writes
    		// when no service runs.
    		if (prefs.getBoolean("live_tracking_active", false))
    			pp.setColor(0xFF8BAC46);
        	else
        		pp.setColor(0xFFCCCCCC);
        	c.drawCircle(liveTrackingIconPosition.x+liveTrackingIconWidth/2, liveTrackingIconPosition.y+liveTrackingIconWidth/2, liveTrackingIconWidth/2+15, pp);
        	c.drawBitmap(liveTrackingIconBitmap, liveTrackingIconPosition.x, liveTrackingIconPosition.y, null);

			// The hint shows until the icon is tapped while tracking is off, which clears
			// livetrack_hint_run in handleTouch. hintX1 lies (length + 4) half-fonts left of the
			// icon and hintX2 length half-fonts after it; with ft 35 and 13 characters, hintX1 = x
			// - 297.5 and hintX2 = x - 70.
			if (prefs.getBoolean("livetrack_hint_run", true)) {
				String hintText = getString(R.string.live_tracking);
				float ft = mapView.scaleSize(35);
				float hintX1 = liveTrackingIconPosition.x-(hintText.length()+4)*ft/2.0f;
				float hintX2 = hintX1+hintText.length()*ft/2.0f;
				float hintY = liveTrackingIconPosition.y+4*ft;


				RectF r1 = new RectF(hintX1-mapView.scaleSize(10), hintY-mapView.scaleSize(20)-ft/2.0f,
						hintX2, hintY+mapView.scaleSize(20));

				RectF r2 = new RectF(hintX1-mapView.scaleSize(5), hintY-mapView.scaleSize(15)-ft/2.0f,
						hintX2+mapView.scaleSize(5), hintY+mapView.scaleSize(25));

				// A translucent, offset copy of the bubble and pointer is painted first as a
				// shadow, then the solid bubble and pointer over it.
				pp.setColor(0x60CCCCCC); // grey
				c.drawRoundRect(r2, mapView.scaleSize(10), mapView.scaleSize(10), pp);

				// Pointer
				c.drawLine(hintX2-10+mapView.scaleSize(5), hintY-ft/4+mapView.scaleSize(5), liveTrackingIconPosition.x - 10f, liveTrackingIconPosition.y+liveTrackingIconHeight, pp);

				pp.setColor(0xFF8BAC46);
				c.drawRoundRect(r1, mapView.scaleSize(10), mapView.scaleSize(10), pp);

				// Pointer
				c.drawLine(hintX2-10f, hintY-ft/4, liveTrackingIconPosition.x - 10f, liveTrackingIconPosition.y+liveTrackingIconHeight, pp);

				pp.setColor(0xFFFFFFFF); // white
				pp.setTextSize(ft);

				c.drawText(hintText, hintX1, hintY, pp);
			}
    	}

        // The show-position button appears while the course allows showing the position but it is
        // not yet shown. It shrinks from 45 to 35 scaled units once the target is past the start,
        // and its centre sits 25 pixels in from the bottom right corner.
        if (course.isAllowShowPosition() && (!showPosition)) {
        	if ((nextCheckpoint != null) && (!nextCheckpoint.code.equals("StartPoint")))
        		compassButtonRadius = mapView.scaleSize(35);
        	else
        		compassButtonRadius = mapView.scaleSize(45);
        	PointF cc = new PointF(mapView.getWidth()-compassButtonRadius-25,
        			mapView.getHeight()-compassButtonRadius-25);
        	compassButtonCenter = cc;

        	Paint pp = new Paint();
        	pp.setStyle(Paint.Style.FILL);
        	pp.setAntiAlias(true);
        	pp.setColor(0x08000000);
        	c.drawCircle(cc.x+6, cc.y+6, compassButtonRadius+6, pp);

            pp.setColor(0xFF0000FF);
            c.drawCircle(cc.x, cc.y, compassButtonRadius, pp);

            // The reference point lies down-left of the centre, so the white arrow head points to
            // the upper right.
            drawArrowHead(c, cc.x, cc.y, cc.x-10, cc.y+10, compassButtonRadius * 8 / 10, 0xffffffff);
        }
        else {compassButtonCenter=null;}

        // Panning stays free unless the position is wanted (showPosition or a resume target), GPS
        // is on, and a fix with positive accuracy exists. Otherwise the position is drawn, manual
        // panning is turned off, and the position is handed to panBy.
        if (((!showPosition) && (!drawResumePoint)) || !locationAvailable || (gpsAccuracy <= 0)) {
            mapView.setPanEnabled(true);
        }
        else { // show current GPS position
            PointF geopos = mapProjection.toPixel(latitude, longitude);
            geopos = mapView.toScreenPoint(geopos);
            x0 = geopos.x;
            y0 = geopos.y;
            
            paint.setStyle(Paint.Style.FILL);
            // Radius of gpsAccuracy metres, converted to map units and scaled to the screen.
            float accuracyRadius = (int) (mapProjection.toMapDistance(gpsAccuracy) *
                                      mapView.getScale());
            paint.setColor(0x600040C0);
            c.drawCircle(x0, y0, accuracyRadius, paint);
            paint.setColor(0xff0000ff);

            // distanceBetween puts metres in distance[0]. Beyond 3 m the trailing point moves
            // along the line until about 3 m remain, with alpha = 1 - 3/d; for d = 12 m, alpha is
            // 0.75. Within 3 m it stays put, so a user standing still keeps the last heading.
            float[] distance = new float[2];
            Location.distanceBetween(latitude, longitude, currentPosition.latitude, currentPosition.longitude, distance);
            float offcenterdistance = distance[0];
            float dottradie = 3.0f;
            // Let the displayed position follow the GPS position smoothly
            if (offcenterdistance > dottradie) {
                float alpha = 1 - dottradie/offcenterdistance;
                currentPosition.latitude = alpha*(latitude-currentPosition.latitude)+currentPosition.latitude;
                currentPosition.longitude = alpha*(longitude-currentPosition.longitude)+currentPosition.longitude;
            }

            PointF map_pos = mapProjection.toPixel(currentPosition.latitude, currentPosition.longitude);
            map_pos = mapView.toScreenPoint(map_pos);
            float x1 = map_pos.x;
            float y1 = map_pos.y;
            
            // The arrow head sits on the fix and points away from the trailing point, that is,
            // along the recent movement.
            drawArrowHead(c, x0, y0, x1, y1, mapView.scaleSize(24), 0xff0000ff);
            mapView.setPanEnabled(false);
            mapView.panBy(x0, y0);
        }

        if (compassEnabled) {
            // The needle's centre sits below the north arrow, or in its place when auto-rotating;
            // the needle is as long as the arrow bitmap is high.
            float compassheight = northArrowBitmap.getHeight() * 3 / 2 + 20;
            if (autoRotateMap) {
                compassheight = northArrowBitmap.getHeight()/2 + 10;
            }
            float compasswidth = northArrowBitmap.getWidth() / 2 + 10;

            float r = northArrowBitmap.getHeight() / 2;
            // Turns the bearing into a screen angle. Bearing 0 gives π/2, so poleY = r and the red
            // tip at compassheight - poleY points straight up; bearing 90 gives angle 0 and the
            // red tip points left.
            double rotationAngle = (Math.PI / 2-
                          (compassSensor.getBearing()*Math.PI / 180));

            float poleX = (float) (r * Math.cos(rotationAngle));
            float poleY = (float) (r * Math.sin(rotationAngle));

            // The side points lie a quarter of r out at right angles, forming the shared base of
            // the red and white triangles.
            double sideRadius = 0.25f * r;
            float lspx1 = (float) (sideRadius * Math.cos(rotationAngle+
                             Math.PI / 2));
            float lspy1 = (float) (sideRadius * Math.sin(rotationAngle+
                             Math.PI / 2));
            float lspx2 = (float) (sideRadius * Math.cos(rotationAngle-
                             Math.PI / 2));
            float lspy2 = (float) (sideRadius * Math.sin(rotationAngle-
                             Math.PI / 2));

            Path redPath = new Path();
            redPath.setFillType( Path.FillType.EVEN_ODD );
            redPath.moveTo( compasswidth-poleX, compassheight-poleY );
            redPath.lineTo( compasswidth+lspx1, compassheight+lspy1 );
            redPath.lineTo( compasswidth+lspx2, compassheight+lspy2 );
            redPath.lineTo( compasswidth-poleX, compassheight-poleY );
            redPath.close();     

            Path whitePath = new Path();
            whitePath.setFillType( Path.FillType.EVEN_ODD );
            whitePath.moveTo( compasswidth+poleX, compassheight+poleY );
            whitePath.lineTo( compasswidth+lspx1, compassheight+lspy1 );
            whitePath.lineTo( compasswidth+lspx2, compassheight+lspy2 );
            whitePath.lineTo( compasswidth+poleX, compassheight+poleY );
            whitePath.close();           

            Paint ppp = new Paint();
            ppp.setStrokeWidth(2);
            ppp.setStyle(Paint.Style.FILL);
            ppp.setAntiAlias(true);
            ppp.setColor(Color.WHITE);
            // White half filled, then outlined, then the red half filled over it, then a small
            // centre dot.
            c.drawPath( whitePath, ppp ); 
            ppp.setColor(Color.LTGRAY);
            ppp.setStyle(Paint.Style.STROKE);
            c.drawPath( whitePath, ppp ); 
            ppp.setColor(Color.RED);
            ppp.setStyle(Paint.Style.FILL);
            c.drawPath( redPath, ppp ); 

            ppp.setColor(Color.BLACK);
            c.drawCircle(compasswidth, compassheight, 0.1f * r, ppp);
        }

        // Scale bar, refreshed by updateScale on every draw; the colour sum equals 0xA0FFFFFF and
        // fills the backing box. End ticks reach 20 scaled units above and below the baseline.
        if (distanceCallout != null) {
            distanceCallout.updateScale();

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xa0000000 + 0x00ffffff);
            c.drawRoundRect(new RectF(
                                 (distanceCallout.getStartX()) - mapView.scaleSize(10),
                                 distanceCallout.getBaselineY() - mapView.scaleSize(30),
                                 (distanceCallout.getEndX()) + mapView.scaleSize(10),
                                 distanceCallout.getBaselineY() + mapView.scaleSize(45)), mapView.scaleSize(10), mapView.scaleSize(10), paint);

            paint.setColor(0xFF000000);
            paint.setStrokeWidth(mapView.scaleSize(4));

            c.drawLine(distanceCallout.getStartX(),
            		distanceCallout.getBaselineY() - mapView.scaleSize(20),
            		distanceCallout.getStartX(),
            		distanceCallout.getBaselineY() + mapView.scaleSize(20), paint);

            c.drawLine(distanceCallout.getEndX(),
            		distanceCallout.getBaselineY() - mapView.scaleSize(20),
            		distanceCallout.getEndX(),
            		distanceCallout.getBaselineY() + mapView.scaleSize(20), paint);

            c.drawLine(distanceCallout.getStartX(),
            		distanceCallout.getBaselineY(), distanceCallout.getEndX(),
            		distanceCallout.getBaselineY(), paint);

            paint.setStrokeWidth(mapView.scaleSize(2));
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(mapView.scaleSize(35));

            String msg = Integer.toString(
                                 distanceCallout.getScaleMeters()) + " m";
            // The label ends near getEndX, allowing about 20 scaled units per character.
            c.drawText(msg, distanceCallout.getEndX()-
                            mapView.scaleSize(msg.length()*20),
                            distanceCallout.getBaselineY() +
                            mapView.scaleSize(35), paint);
        }
    }


    /**
     * Request 36 is the orienteering support screen and 18 the settings screen. Support options
     * are rebuilt only on RESULT_OK, while settings are applied whatever the result code.
     */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode,
                                          Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 36) { // Returning from orienteering support
                                 // settings
            if (resultCode == RESULT_OK) {
            	RaceService service = RaceService.getInstance();
            	if (service != null)
            		service.loadPreferences();
                // The flags are reset before being read, so options switched off in the support
                // screen do not stay on.
                showDistance = false;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                showPosition = false;
                autoRotateMap = false;

                if (prefs.getBoolean("ol_support_active", false)) {
                    if (service != null) {
                        service.enableOlSupport();
                    }
                    if (prefs.getBoolean("ol_support_show_dist", false)) {
                        showDistance = true;
                    }
                    if (prefs.getBoolean("ol_support_show_pos", false)) {
                        showPosition = true;
                    }
                    autoRotateMap = prefs.getBoolean("autorotate_map", false);

                }
                // Only hides the line; onLocationChanged shows it again for race type 0 when
                // showDistance is set.
                if (!showDistance) {
                    checkpointDistanceView.setVisibility(View.GONE);
                }

                // Turning rotation off also snaps the map back to 0, so it is not left tilted.
                if (mapView != null) {
                    if (autoRotateMap == true) {
                        mapView.setRotationEnabled(true);
                    } else {
                        mapView.rotateTo(0);
                        mapView.setRotationEnabled(false);
                    }
                }
            }

        }

        // Window and orientation options are applied here just as in onCreate, and the compass
        // flag is read again.
        if (requestCode == 18) { // from SettingsAtRaceActivity
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RaceActivity.this);
            if (prefs.getBoolean("keep_display_on", true)) {
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            if (prefs.getBoolean("prefer_portrait_orientation", true)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            compassEnabled = prefs.getBoolean("compass_enabled", true);

        }
    }

    /**
     * Builds the screen in a fixed order: views and listeners, window options, course id, support
     * flags, GPS updates, course loading, the map with north arrow and compass, then the fields
     * for each race type. The course must be loaded before the map, because the map id and the
     * controls come from it.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.perform_race);

        ActionBar actionBar = getSupportActionBar();
        actionBar.show();
        actionBar.setDisplayOptions(1, 1);
        actionBar.setDisplayOptions(2, 2);

        performRaceList = (ListView) findViewById(R.id.performracelist);

        // Show the buttons
        selectButtonsLayout = (LinearLayout) findViewById(R.id.selectbuttons);

        // The two select buttons switch between the map and the remaining-control list.
        Button b1 = (Button) findViewById(R.id.select_map);
        b1.setOnClickListener(selectMapListener);

        Button b2 = (Button) findViewById(R.id.select_checkpoints);
        b2.setOnClickListener(selectCheckpointsListener);

        showMapButton = (Button) findViewById(R.id.show_map);
        showMapButton.setOnClickListener(showMapListener);
        // Hidden unless the course hides its map until the start opens.
        showMapButton.setVisibility(View.GONE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Keeps the display on by default, the same way the settings result does.
        if (prefs.getBoolean("keep_display_on", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (prefs.getBoolean("prefer_portrait_orientation", true)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        compassEnabled = prefs.getBoolean("compass_enabled", true);

        // A running RaceService supplies the course id, so a recreated screen follows that race;
        // otherwise it comes from the courseid extra. With neither, finish() is requested, which
        // closes the screen after onCreate returns.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle == null) {
            if (RaceService.getInstance() != null) {
                courseId = RaceService.getInstance().getCourseId();
            } else {
                finish();
            }
        }
        else {
            if (RaceService.getInstance() != null) {
                courseId = RaceService.getInstance().getCourseId();
            } else {
                courseId = bundle.getString("courseid");
                // A new race starts with orienteering support and live tracking turned off.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("ol_support_active", false);
                editor.putBoolean("live_tracking_active", false);
                editor.commit();
            }
        }
        // These are read after that reset, so a new race never starts with distance, position or
        // rotation enabled, while a resumed race keeps the stored choices.
        if (prefs.getBoolean("ol_support_active", false)) {
            if (prefs.getBoolean("ol_support_show_dist", false)) {
                showDistance = true;
            }
            if (prefs.getBoolean("ol_support_show_pos", false)) {
                showPosition = true;
            }
            if (prefs.getBoolean("autorotate_map", false)) {
                autoRotateMap = prefs.getBoolean("autorotate_map", false);
            }
        }

        locationManager =
            (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Every GPS fix is delivered, with no minimum time or distance; fixes drive the timers,
        // buttons and redraws in onLocationChanged.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                               0L, 0F, this);

        nextCheckpointView =
            (TextView) findViewById(R.id.nextCheckpointNumber);
        // A waiting text remains until updateRaceStatus writes the target and clears the
        // background.
        nextCheckpointView.setText(R.string.wait_gps);
        nextCheckpointView.setBackgroundColor(0xFFFF9A2F);

        nextCheckpointButtonSmall =
            (Button) findViewById(R.id.nextCheckpointNumberSmall);
        nextCheckpointButtonSmall.setOnClickListener(punchButtonListener);
        nextCheckpointButtonSmall.setVisibility(View.GONE);
        nextCheckpointButtonSmall.setBackgroundDrawable(getResources().getDrawable(R.drawable.checkpoint));

        finishButtonSmall = (Button) findViewById(R.id.finishSmall);
        finishButtonSmall.setOnClickListener(finishButtonListener);
        finishButtonSmall.setVisibility(View.GONE);
        finishButtonSmall.setBackgroundDrawable(getResources().getDrawable(R.drawable.finishpoint));

        gpsStatusView = (TextView) findViewById(R.id.gpsStatus);
        courseTypeView = (TextView) findViewById(R.id.course_type);
        remainingTimeView = (TextView) findViewById(R.id.remaining_time);
        elapsedTimeView = (TextView) findViewById(R.id.elapsed_time);
        scatterStatusView = (TextView) findViewById(R.id.scatter_status);
        checkpointDistanceView = (TextView) findViewById(R.id.cp_distance);
        checkpointDistanceView.setVisibility(View.GONE);
        scoreView = (TextView) findViewById(R.id.score);
        scoreView.setVisibility(View.GONE);

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Course data and race type are loaded here, and everything below depends on them.
        course = new Course(courseId);
        course.loadFromFile(this);
        mapFileKey = course.getMap();
        raceType = course.getRaceType();

        onPrepareOptionsMenu(optionsMenu);

        // From here on, the first fix with nonzero accuracy starts RaceService in updateGpsStatus.
        raceState = RACEPHASE_WAIT_GPS;

        setTitle(course.getRteName());

        // The map is only used if its file exists.

		File p = getFilesDir();
		// The map image lives under the app files directory in gpsorienteering/mapids, named by
		// MapFileName from the course's map id.
		File map_directory = new File(
				PathUtil.joinPath(p, "/gpsorienteering/mapids"));
		MapFileName mfid = new MapFileName(course.getMapId());
		String mapPathWithName = map_directory.toString() + "/"
				+ mfid.getFileName(RaceActivity.this);
		File fmap = new File(mapPathWithName);

        checkpoints = course.getControls();

        // Fills the list from the full course, since no service data has been read yet.
        updateRemainingList();

		// A course with an empty map key gets no map, even if a file exists.
		if (!mapFileKey.equals("") && fmap.exists()) {
			mapReady = true;
			mapProjection = new MapCalibration(this);
			mapProjection.loadMap(course.getMapId());

			String path = "/gpsorienteering/mapids/" +
					new MapFileName(course.getMapId()).getFileName(RaceActivity.this);
			String finalPath = getFilesDir().toString() + "/" + path;

			System.gc();

			// Largest allowed bitmap side in pixels, from the max_map_texture_size preference,
			// with 16000 as the default.
			int mx = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("max_map_texture_size", Integer.toString(16000)));

			// if RaceService is running, use last map mode.
			int mode = 1;
			if (RaceService.getInstance() != null) {
				mode = Math.max(1, RaceService.getInstance().getMode());
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = mode;

			// Downsample until the map fits the texture size limit and memory
			boolean mapLoadOK = false;
			// Each failure doubles inSampleSize. A 20000 x 12000 image with a 16000 limit is too
			// wide at mode 1 and fits at mode 2 as 10000 x 6000. A null decode ends the loop with
			// mapLoadOK false.
			while (!mapLoadOK) {

				try {
					mapBitmap = BitmapFactory.decodeFile(finalPath, options);

					if (mapBitmap != null) {
						if ((mapBitmap.getHeight() > mx)
								|| (mapBitmap.getWidth() > mx)) {
							mode *= 2;
							options.inSampleSize = mode;
						} else {
							mapLoadOK = true;
						}
					} else
						break;
				} catch (OutOfMemoryError e) {
					// reduce size
					mode *= 2;
					options.inSampleSize = mode;
				}

			}

			if (mapLoadOK) {
				// The final sample size goes to the calibration and to the service, and the
				// service value becomes the starting mode on the next onCreate.
				mapProjection.setPixelSize(mode);
				if (RaceService.getInstance() != null) {
					RaceService.getInstance().setMode(mode);
				}
			}

			// A map that cannot be decoded ends the screen with a short message.
			if (mapBitmap == null) {
				Toast toast = Toast.makeText(RaceActivity.this.getApplicationContext(),
											getString(R.string.msg_map_load_failed),
											Toast.LENGTH_SHORT);
				toast.show();
				finish();
			} else {
				
				mapView = new ZoomImageView(RaceActivity.this, RaceActivity.this);

                mapView.setImageBitmap(mapBitmap);

                mapView.setBackgroundColor(0xFFe0e0e0);

                // Rotation is enabled only with auto-rotation; otherwise the map is fixed at 0.
                if (autoRotateMap == true) {
                    mapView.setRotationEnabled(true);
                } else {
                    mapView.rotateTo(0);
                    mapView.setRotationEnabled(false);
                }

				mapView.imageFitMode = mapProjection.getPixelSize();

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, 0, 1.0f);

				mapView.setLayoutParams(lp);

				// The map view is inserted into layoutInsert at the position the insertpoint text
				// view holds in its own parent.
				ViewGroup group = (ViewGroup) findViewById(R.id.layoutInsert);
				TextView ti = (TextView) findViewById(R.id.insertpoint);

				ViewGroup p2 = (ViewGroup) ti.getParent();
				int index2 = p2.indexOfChild(ti);
				group.addView(mapView, index2);

				// With at least two controls and a complete calibration, the content rectangle is
				// the bounding box of all controls in map pixels, seeded from the first control.
				if ((course.getControlCount() >= 2) && mapProjection.isComplete()) {
					Enumeration cpel = course.getControls().elements();

					ControlMarker cp0 = (ControlMarker) cpel
							.nextElement();

					PointF centerM = mapProjection.toPixel(cp0.posX, cp0.posY);
					float xmax = centerM.x;
					float ymax = centerM.y;
					float xmin = xmax;
					float ymin = ymax;

					while (cpel.hasMoreElements()) {
						cp0 = (ControlMarker) cpel.nextElement();
						centerM = mapProjection.toPixel(cp0.posX, cp0.posY);
						if (centerM.x < xmin)
							xmin = centerM.x;
						if (centerM.x > xmax)
							xmax = centerM.x;

						if (centerM.y < ymin)
							ymin = centerM.y;
						if (centerM.y > ymax)
							ymax = centerM.y;
					}
					mapView.setContentRect(new RectF(xmin, ymin, xmax, ymax));
				}

                // The scale bar needs both the view and the calibration, so it is created only
                // here.
                distanceCallout = new ScaleBar(mapView, mapProjection);

                // Rotate the north arrow to the map's north direction
                GeoPoint northPos = mapProjection.coord1;
                if (mapProjection.coord2.latitude < northPos.latitude) {
                    northPos = mapProjection.coord2;
                }
                // Uses the calibration point with the lower latitude and projects a point 0.001
                // degrees north of it. atan2(dx, -dy) gives the screen angle of north in degrees,
                // clockwise from up; if north projects straight right, dx > 0 and dy = 0 give 90.
                PointF northPosition = mapProjection.toPixel(northPos.latitude, northPos.longitude);
                PointF offsetNorthPosition = mapProjection.toPixel(northPos.latitude+0.001, northPos.longitude);
                double northAngle = Math.atan2(offsetNorthPosition.x-northPosition.x, northPosition.y-offsetNorthPosition.y)*180.0/Math.PI;

                northArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.norrpil);
                Matrix matrix = new Matrix();
                matrix.postRotate((float) northAngle);

                // The rotated copy replaces the decoded arrow.
                northArrowBitmap = Bitmap.createBitmap(northArrowBitmap, 0, 0, northArrowBitmap.getWidth(), northArrowBitmap.getHeight(), matrix, true);

                // Compass objects exist only with a map, so onResume registers the sensors only in
                // that case.
                compassSensor = new CompassTracker();
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            }
		}

		final SharingStore store = new SharingStore(getApplicationContext());
		// draw shows the live tracking button only when this and the course's own permission are
		// both true.
		courseUsesGps = store.isCourseShared(courseId);

		// Each race type selects its time, score or scatter fields and a course type label.
		if (raceType == 0) {
			remainingTimeView.setVisibility(View.GONE);
			elapsedTimeView.setVisibility(View.VISIBLE);
			scatterStatusView.setVisibility(View.GONE);
			courseTypeView.setText(getString(R.string.course_type_standard));
		} else if (raceType == 1) {
			remainingTimeView.setVisibility(View.GONE);
			elapsedTimeView.setVisibility(View.VISIBLE);
			scatterStatusView.setVisibility(View.GONE);
			courseTypeView.setText(getString(R.string.course_type_any_order));
		} else if (raceType == 2) {
			scatterStatusView.setVisibility(View.GONE);
			elapsedTimeView.setVisibility(View.GONE);
			scoreView.setVisibility(View.VISIBLE);
			scoreView.setText(getString(R.string.score) + ": 0");
			courseTypeView.setText(getString(R.string.course_type_rogaining));
			showRemainingTime(0); // initiate diff-field
		} else if (raceType == 3) {
			remainingTimeView.setVisibility(View.GONE);
			elapsedTimeView.setVisibility(View.VISIBLE);
			scatterStatusView.setVisibility(View.VISIBLE);
			// Starts the scatter line at 0 taken against the course's required count;
			// updateRaceStatus rewrites it later.
			scatterStatusView.setText(new StringBuilder("0 ").append(getString(R.string.taken)).append(", ")
					.append(course.getRequiredControlCount()).append(" ").append(getString(R.string.required))
					.toString());
			courseTypeView.setText(getString(R.string.course_type_scatter));
		}

		// A map hidden until the start shows only the reveal button; showMapListener restores the
		// normal layout.
		if (course.isHideUntilStartOpens()) {
			showMapButton.setVisibility(View.VISIBLE);
			selectButtonsLayout.setVisibility(View.GONE);
			performRaceList.setVisibility(View.GONE);
			if (mapView != null) mapView.setVisibility(View.GONE); 
		} else
			updateSelectButtons();
		
        // A race still ongoing for this course sets both clocks from the saved record, so they do
        // not restart at zero before the first fix.
        if (PremiumStatus.hasOngoingRace(this, courseId)) {
            RaceRecord rr = new RaceRecord();
            rr.loadOngoing(this, course);
            long totalTime = rr.getTotalTime();
            showRemainingTime(totalTime); // initiate diff-field
            showElapsedTime(totalTime);
        } 
        
        // Offers live tracking at once when it is the user's default and no race service runs yet.
        if (course.isAllowLiveTracking() && (RaceService.getInstance() == null)) {
    		if (prefs.getBoolean("live_track_as_default", false)) {
    			showLiveTrackingConsent();
    		}
        }
    }


    View.OnClickListener punchButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                punchButtonClicked(RaceActivity.this);
            }
        };

    /**
     * A punch is accepted directly only near the current checkpoint. Otherwise a resume point, or
     * any checkpoint after the start in race type 0, offers a punch anyway that disqualifies.
     * Other cases show a short toast. The current checkpoint is
     * dereferenced without a null test.
     */
    static void punchButtonClicked(RaceActivity activity) {
        RaceService service = RaceService.getInstance();
        activity.raceService = service;
        if (service != null) {
            ControlMarker nextCheckpoint = service.getCurrentCheckpoint();
            if (activity.raceService.isNearCheckpoint(nextCheckpoint)) {
                activity.raceService.onGpsPunch(false);
            }
            else if (nextCheckpoint.code.equals("ResumePoint")) {
                // At a resume point the user may punch anyway, accepting disqualification.
                activity.punchDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.manual_resume_not_allowed)
                        .setMessage(R.string.punch_anyway_disqualify)
                        .setNegativeButton(activity.getString(R.string.cancel), null)
                        .setPositiveButton(activity.getString(R.string.punch_anyway),
                                activity.punchAnywayListener).show();
            }
            else if ((activity.raceType == 0) &&
                     (!nextCheckpoint.code.equals("StartPoint"))) {
                // In race type 0, a punch away from a control after the start is offered the same
                // way.
                activity.punchDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.manual_punch_not_allowed)
                        .setMessage(R.string.punch_anyway_disqualify)
                        .setNegativeButton(activity.getString(R.string.cancel), null)
                        .setPositiveButton(activity.getString(R.string.punch_anyway),
                                activity.punchAnywayListener).show();
            }
            else {
                Toast.makeText(activity,
                        activity.getString(R.string.manual_punch_not_allowed),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    View.OnClickListener finishButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                finishButtonClicked(RaceActivity.this);
            }
        };

    /**
     * The finish is the last control in course order. Before the start nothing happens; afterwards
     * the race ends only within range of the finish, and otherwise a toast refuses.
     */
    static void finishButtonClicked(RaceActivity activity) {
        RaceService service = RaceService.getInstance();
        activity.raceService = service;
        if (service != null) {
            ControlMarker nextCheckpoint = service.getCurrentCheckpoint();
            ControlMarker finishCheckpoint = (ControlMarker) activity.course.getControls().lastElement();
            if (!nextCheckpoint.code.equals("StartPoint")) {
                if (activity.raceService.isNearCheckpoint(finishCheckpoint)) {
                    activity.raceService.finishRace();
                }
                else {
                    Toast.makeText(activity,
                            activity.getString(R.string.manual_punch_finish_not_allowed),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    View.OnClickListener selectMapListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mapView != null) mapView.setVisibility(View.VISIBLE);
            performRaceList.setVisibility(View.GONE);
        }
    };

    View.OnClickListener selectCheckpointsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mapView != null) mapView.setVisibility(View.GONE);
            performRaceList.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Reveals the map hidden by hideUntilStartOpens and restores the normal layout.
     */
    View.OnClickListener showMapListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showMapButton.setVisibility(View.GONE);
            updateSelectButtons();
        }
    };


    /**
     * Item ids are matched in onOptionsItemSelected: 1 abort, 5 pause, 2 orienteering support, 4
     * settings. Pause alone is in group 1, so onPrepareOptionsMenu can hide it.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 1, 0, R.string.abort_race);
        menu.add(1, 5, 0, R.string.pause_race);
        menu.add(0, 2, 0, R.string.orienteering_support);
        menu.add(0, 4, 0, R.string.settingsText);
        this.optionsMenu = menu;
        return true;
    }


    /**
     * Recycles the map bitmap and stops GPS updates; RaceService is not stopped here.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (mapBitmap != null) mapBitmap.recycle();

        if (locationManager != null) locationManager.removeUpdates(this);
    }

    /**
     * Stores the fix and refreshes the GPS status, which may start the service. While the service
     * reports elapsed time above 0, it updates the clock, distance line, punch and finish buttons
     * and finish confirmation. The map is redrawn on every fix.
     */
    @Override
    public final void onLocationChanged(Location inlocation) {
        locationAvailable = true;
        latitude = inlocation.getLatitude();
        longitude = inlocation.getLongitude();
        // Accuracy is truncated to whole metres, so a fix under 1 m counts as 0: it shows as
        // searching and does not start the service.
        gpsAccuracy = (int) inlocation.getAccuracy();

        updateGpsStatus(gpsAccuracy);
        raceService = RaceService.getInstance();

        if ((raceService != null) && (raceService.elapsedMillis() > 0)) { // racing

            // Race type 2 counts down against the time limit; the other types count up.
            if (raceType == 2) {
                showRemainingTime(raceService.elapsedMillis());
            }
            else {
                showElapsedTime(raceService.elapsedMillis());
            }

            if ((raceType == 0) && showDistance) {
                checkpointDistanceView.setVisibility(View.VISIBLE);

                // The control's posX and posY are passed as latitude and longitude.
                ControlMarker waypoint = nextCheckpoint;

                float[] results = new float[2];
                Location.distanceBetween(inlocation.getLatitude(),
                                         inlocation.getLongitude(),
                                         waypoint.posX, waypoint.posY, results);
                int d0 = (int) results[0];
                // Adding 6 before dividing makes 44 m show as 50 and 43 m as 40.
                d0 = ((d0 + 6) / 10) * 10; // Round to 10s
                // results[1] is the initial bearing in degrees, from -180 to 180. Adding 360 to
                // negatives gives 0..359, so -90 becomes 270, shown as W.
                int vinkel = (int) results[1];
                if (vinkel < 0)
                    vinkel += 360;
                // Each compass point covers 45 degrees centred on its direction; 338 and above
                // keep the N default set here.
                String riktning = getString(R.string.dir_n);
                if (vinkel < 23)
                    riktning = getString(R.string.dir_n);
                else if (vinkel < 68)
                    riktning = getString(R.string.dir_ne);
                else if (vinkel < 113)
                    riktning = getString(R.string.dir_e);
                else if (vinkel < 158)
                    riktning = getString(R.string.dir_se);
                else if (vinkel < 203)
                    riktning = getString(R.string.dir_s);
                else if (vinkel < 248)
                    riktning = getString(R.string.dir_sw);
                else if (vinkel < 293)
                    riktning = getString(R.string.dir_w);
                else if (vinkel < 338)
                    riktning = getString(R.string.dir_nw);

                riktning = new StringBuilder(riktning).append(" (").append(String.valueOf(vinkel)).append("\u00b0)").toString();
                // Within 10 m only the distance is shown.
                if (d0 <= 10)
                    riktning = "";

                checkpointDistanceView.setText(Integer.toString(d0) + " m  " + riktning);
            }

            if (nextCheckpoint != null) {

                // Start and resume targets use the punch button, and the finish target uses the
                // finish button.
                if (nextCheckpoint.code.equals("StartPoint") ||
                    nextCheckpoint.code.equals("ResumePoint")) {
                    nextCheckpointButtonSmall.setVisibility(View.VISIBLE);
                    finishButtonSmall.setVisibility(View.GONE);
                }
                else if (nextCheckpoint.code.equals("FinishPoint")) {
                    nextCheckpointButtonSmall.setVisibility(View.GONE);
                    finishButtonSmall.setVisibility(View.VISIBLE);
                }
                else {
                    nextCheckpointButtonSmall.setVisibility(View.VISIBLE);
                    finishButtonSmall.setVisibility(View.GONE);
                    // For race type 2, and for type 3 once the taken count reaches the required
                    // count, the finish button replaces the punch button when isApproachingNext
                    // accepts the fix.
                    if (raceType == 2 ||
                        (raceType == 3 &&
                         raceService.getLastIndex() >=
                            course.getRequiredControlCount())) {

                        if (raceService.isApproachingNext(inlocation)) {
                            nextCheckpointButtonSmall.setVisibility(View.GONE);
                            finishButtonSmall.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Phase 2 opens the finish confirmation and moves to phase 3, so the dialog opens
                // only once. If the service drops back to phase 1 while it is open, it is closed.
                if (raceService.getPhase() == 2) {
                    finishDialog = new AlertDialog.Builder(RaceActivity.this).setTitle(
                        R.string.confirm_finish_q).setIcon(
                        R.drawable.finishpoint).setNegativeButton(
                        getString(R.string.continue_race), continueRaceListener).setPositiveButton(
                        getString(R.string.confirm_finish), confirmFinishListener).show();
                    raceService.setPhase(3);
                }
                else if ((finishDialog != null) &&
                         (raceService.getPhase() == 1)) {
                    finishDialog.dismiss();
                    finishDialog = null;
                }
            }

        }

        if (mapView != null) mapView.invalidate();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 4: {
            Intent settingsIntent = new Intent(this, SettingsAtRaceActivity.class);
            startActivityForResult(settingsIntent, 18);
            return true;
        }
        case 1: {
            confirmAbortRace("Abort");
            return true;
        }
        // Support settings are refused when the course does not allow showing the position;
        // otherwise the race type is passed along and the result returns under request 36.
        case 2: {
            if (!course.isAllowShowPosition()) {
                new AlertDialog.Builder(RaceActivity.this).
                        setIcon(R.drawable.exclamation).
                        setTitle(R.string.orienteering_support).
                        setMessage(R.string.ol_support_not_allowed).
                        setPositiveButton("OK", null).show();
            }
            else {
                Intent i3 = new Intent(this, RaceSupportSettingsActivity.class);
                Bundle b = new Bundle();
                b.putInt("race_type", raceType);
                i3.putExtras(b);
                startActivityForResult(i3, 36);
            }
            return true;
        }
        // At the start, pause aborts the race; at a resume point it calls pauseRace directly;
        // otherwise it asks first.
        case 5: {
            raceService = RaceService.getInstance();
            if (raceService == null)
                exitRace();
            else {
                ControlMarker nextCP = raceService.getCurrentCheckpoint();
                String state = nextCP.code;

                if (state.equals("StartPoint")) {
                    raceService.abortRace(false);
                }
                else if (state.equals("ResumePoint")) {
                    raceService.pauseRace();
                }
                else {
                    new AlertDialog.Builder(this).setTitle(
                      getString(R.string.msg_doublecheck_pause_race)).setIcon(
                      R.drawable.exclamation).setNegativeButton(
                      getString(R.string.no), null).setPositiveButton(
                      getString(R.string.yes), pauseConfirmListener).show();
                }
            }
            return true;
        }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pause is visible only when the course allows pausing and the target is past the start and
     * not a resume point.
     */
    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            super.onPrepareOptionsMenu(menu);
            if ((course.isAllowPause()) && (nextCheckpoint != null) &&
                (!nextCheckpoint.code.equals("StartPoint")) &&
                (!nextCheckpoint.code.equals("ResumePoint"))) {
                menu.setGroupVisible(1, true);
            }
            else {
                menu.setGroupVisible(1, false);
            }
        }
        return true;
    }

    /**
     * Called on each fix and when GPS is enabled; accuracy 0 means searching. The first nonzero
     * accuracy while waiting for GPS starts RaceService with the course id, and only once, because
     * raceState leaves RACEPHASE_WAIT_GPS here.
     */
    final void updateGpsStatus(int accuracy) {
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
        gpsDialogShown = true;

        gpsStatusView.setTextColor(Color.BLACK);
        if (accuracy == 0) {
            gpsStatusView.setBackgroundColor(0xFFFF9A2F);
            gpsStatusView.setText(getString(R.string.searching));
        } else {
            gpsStatusView.setBackgroundColor(0xFFC0C0C0);
            gpsStatusView.setText(new StringBuilder("GPS ").append(Integer.toString(accuracy)).append(" m").toString());

            if (raceState == RACEPHASE_WAIT_GPS) {
                raceState = RACEPHASE_PERFORM;
                Intent intent = new Intent(RaceActivity.this, RaceService.class);
                intent.putExtra("courseid", courseId);
                // An empty course id is logged together with whether a service instance exists,
                // and the service is started anyway.
                if (courseId.equals("")) {
                    if (RaceService.getInstance() != null)
                        TextUtil.logEvent(this, "RaceActivity", "gpsEnabled, no courseid", "RaceService != null");
                    else
                        TextUtil.logEvent(this, "RaceActivity", "gpsEnabled, no courseid", "RaceService == null");
                }
                // startForegroundService is used from Android O on, and startService before that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
        }
    }

    /**
     * Marks the screen finished before closing; RaceService is not stopped.
     */
    final void exitRace() {
        raceState = RACEPHASE_FINISHED;
        finish();
    }

    /**
     * Reads the current target from the service and sets the target text, punch button and
     * remaining list by its code. The scatter line is rewritten even when hidden. Does nothing
     * without a service.
     */
    final void updateRaceStatus() {
        raceService = RaceService.getInstance();
        if (raceService != null) {
            scatterStatusView.setText(raceService.getLastIndex() + " " +
                    getString(R.string.taken) + ", " +
                    course.getRequiredControlCount() + " " +
                    getString(R.string.required));
            nextCheckpoint = raceService.getCurrentCheckpoint();
            nextCheckpointView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            // An Error target offers only a restart, which aborts the race and closes the screen.
            if (nextCheckpoint.code.equals("Error")) {
                new AlertDialog.Builder(RaceActivity.this).
                setMessage(R.string.error_restart_race).setPositiveButton(
                getString(R.string.ok),
                errorRestartListener).show();
            } else if (nextCheckpoint.code.equals("ResumePoint")) {
                checkpoints = raceService.getRemainingCheckpointsList();
                nextCheckpointView.setText(
                getString(R.string.go_to_pause_point));
                nextCheckpointButtonSmall.setVisibility(View.VISIBLE);
            } else if (nextCheckpoint.code.equals("StartPoint")) {
                nextCheckpointView.setText(
                getString(R.string.nextCheckpointText)
                + ": " + getString(R.string.start));
                nextCheckpointButtonSmall.setVisibility(View.VISIBLE);
            } else if (nextCheckpoint.code.equals("FinishPoint")) {
                checkpoints = raceService.getRemainingCheckpointsList();
                nextCheckpointView.setText(
                    getString(R.string.nextCheckpointText)
                    + ": " + getString(R.string.finish));
                // At the finish no controls remain, so the list is emptied.
                performRaceList.setAdapter(null); // Clear the list
            } else { // Planerat cp.
                checkpoints = raceService.getRemainingCheckpointsList();
                // Type 0 names the next control; the other types hide that line and show the
                // remaining list instead.
                if (raceType == 0) {
                    String ct1 = nextCheckpoint.title;
                    String ct2 = nextCheckpoint.label;
                    if (ct2.equals("")) {
                        nextCheckpointView.setText(
                            getString(R.string.nextCheckpointText)
                            + ": " + ct1);
                    } else {
                        nextCheckpointView.setText(
                            getString(R.string.nextCheckpointText)
                            + ": " + ct1 + "(" + ct2 + ")");
                    }
                } else {
                    nextCheckpointView.setVisibility(View.GONE);
                    updateRemainingList();
                }
            }
        }
    }


    /**
     * Builds a header row plus one row per entry in checkpoints, skipping the FinishPoint. Each
     * row holds the title or title - label and, for race type 2, its point value. checkpoints must
     * be non-null.
     */
    private void updateRemainingList() {
        ArrayList<Map<String, String>> remaining = new ArrayList<Map<String, String>>();
        Map<String, String> item0;
        item0 = new HashMap<String, String>();
        item0.put("chp", getString(R.string.remaining_control_points));
        if (raceType == 2) {
            item0.put("value", getString(R.string.value));
        }
        else {
            item0.put("value", "");
        }
        remaining.add(item0);

        for (Enumeration e = checkpoints.elements(); e.hasMoreElements();) {
            item0 = new HashMap<String, String>();
            ControlMarker cp = (ControlMarker) e.nextElement();
            String num1 = cp.title;
            String num2 = cp.label;
            if (num2.equals(""))
                item0.put("chp", num1);
            else
                item0.put("chp", num1 + " - " + num2);
            if (raceType == 2) {
                item0.put("value", Integer.toString(cp.sequence));
            }
            else {
                item0.put("value", "");
            }

            if (!cp.code.equals("FinishPoint")) {
                remaining.add(item0);
            }
        }

        // Maps the chp and value keys to the two text views of each row.
        SimpleAdapter nsa = new SimpleAdapter(this, 
                remaining,
                R.layout.perform_race_rogain_row,
                new String[] {"chp", "value"},
                new int[] { R.id.CHECKPOINT, R.id.VALUE } 
                );

        performRaceList.setAdapter(nsa);
    }

    /**
     * Shows the map if one exists. The map/list selector appears only with a loaded map and a race
     * type other than 0; for type 0 the list is hidden, and in the remaining case the list's
     * visibility is left unchanged.
     */
    final void updateSelectButtons() {
        if (mapView != null) mapView.setVisibility(View.VISIBLE); // If map is hidden

        if (mapReady && raceType != 0) {
            selectButtonsLayout.setVisibility(View.VISIBLE);
            performRaceList.setVisibility(View.GONE);
        }
        else {
            selectButtonsLayout.setVisibility(View.GONE);
            if (raceType == 0) {
                performRaceList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks GPS unavailable, which hides the position on the map and blocks onGpsLost from
     * overwriting this status.
     */
    @Override
    public final void onProviderDisabled(String provider) {
        locationAvailable = false;
        gpsStatusView.setText(getString(R.string.GPSoff));
        gpsStatusView.setBackgroundColor(0xffff0000);
        gpsStatusView.setTextColor(Color.BLACK);

        // The enable-GPS prompt opens only if no GPS status update has happened yet.
        if (!gpsDialogShown) {
            activeDialog =
                new AlertDialog.Builder(this).setMessage(getString(
                      R.string.msg_enable_gps_must)).setPositiveButton(getString(
                          R.string.msg_enable_gps),
                          enableGpsListener).show();
            gpsDialogShown = true;
        }
    }

    @Override
    public final void onProviderEnabled(String provider) {
        gpsAccuracy = 0; // Set to error, until position arrives
        updateGpsStatus(gpsAccuracy); // changes background
    }

    /**
     * Registers for service broadcasts, refreshes the target from the service, and starts the
     * compass sensors when they exist.
     */
    @Override
    public final void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause. Every broadcast from the service closes the
        // open dialogs; the next control refreshes the status, the end of the race closes the screen.
        registerReceiver(raceServiceReceiver, new IntentFilter("se.branefen.gpsorientering.raceservice"));
        raceService = RaceService.getInstance();
        // If the service is gone after this screen started the race, the screen closes.
        if (raceState == RACEPHASE_PERFORM && raceService == null) {
            exitRace();
        }

        updateRaceStatus(); // Check state
        // sensorManager is set only when a map loaded, so without a map no sensor events arrive.
        if (sensorManager != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }



    /**
     * Formats a duration by treating it as a UTC timestamp, so the clock fields equal hours,
     * minutes and seconds, and hours are dropped below one hour. 3725000 ms gives 01:02:05 and
     * 125000 ms gives 02:05.
     */
    private void showElapsedTime(long msElapsed) {
        SimpleDateFormat timeFormat =  new SimpleDateFormat("HH:mm:ss");
        if (msElapsed < 1000 * 3600)
            timeFormat = new SimpleDateFormat("mm:ss");
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateString = timeFormat.format(new Date(msElapsed));
        elapsedTimeView.setText(dateString);
    }

    /**
     * Time limit in minutes minus the elapsed time; an overrun is shown in red with a minus sign.
     * A 60-minute limit with 3900000 ms elapsed gives -300000, shown as -05:00. Also refreshes the
     * score when a service exists.
     */
    private void showRemainingTime(long msElapsed) {
        long timeDiff = (course.getRaceTimeLimit() * 60000L)-msElapsed;
        String sign = "";
        if (timeDiff < 0) {
            remainingTimeView.setTextColor(0xffff0000);
            sign = "-";
            timeDiff = -timeDiff;
        }
        SimpleDateFormat timeFormat = new SimpleDateFormat(
                "HH:mm:ss");
        if (timeDiff < 1000 * 3600)
            timeFormat = new SimpleDateFormat(
                    "mm:ss");
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateString = timeFormat.format(new Date(timeDiff));
        remainingTimeView.setText(sign + dateString);
        if (raceService != null)
        	scoreView.setText(getString(R.string.score) + ": " + raceService.getScore());
    }


   /**
    * Every event goes to the compass tracker while rotation or the compass is on. The map is
    * turned by the negated bearing and redrawn at most once per 100 ms.
    */
   @Override
   public final void onSensorChanged(SensorEvent event) {
       if (autoRotateMap || compassEnabled) {
           if (compassSensor != null) {
               compassSensor.updateOrientation(event);

               // Limit map redraws to one per 100 ms
               long now = System.currentTimeMillis();
               if ((now-lastSensorUpdate) > 100) {
                   lastSensorUpdate = now;
                   if (mapView != null) {
                       mapView.rotateTo(-compassSensor.getBearing());
                       mapView.invalidate();
                   }
               }
           }
       }
    }



    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        sensor.getType();
    }

    /**
     * Only touch-down counts. A tap inside the live tracking icon's bounds toggles tracking
     * through a dialog and is consumed. A tap within the show-position button asks to show the
     * position but is not consumed. Squared distances avoid a square root: with radius 35, squared
     * distances below 1225 hit.
     */
    @Override
    public final boolean handleTouch(MotionEvent event) {
        boolean consumed = false;
        PointF point;
        int action = (event.getAction() & MotionEvent.ACTION_MASK);

        if (action == MotionEvent.ACTION_DOWN) { 
        	point = new PointF(event.getX(), event.getY());
        	boolean liveTrackingHit = false;

        	if ((liveTrackingIconPosition != null) && (point.x >= liveTrackingIconPosition.x) && (point.x < liveTrackingIconPosition.x + liveTrackingIconWidth) &&
        			(point.y >= liveTrackingIconPosition.y) && (point.y < liveTrackingIconPosition.y + liveTrackingIconHeight)) {

        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    			// With tracking active, the tap offers to stop it; otherwise it retires the hint
    			// and asks for consent.
    			if (prefs.getBoolean("live_tracking_active", false))
    				new AlertDialog.Builder(this).setTitle(R.string.live_tracking_stop).setNegativeButton(getString(R.string.no), null).setPositiveButton(getString(R.string.yes), liveTrackingStopListener).show();
    			else {
    	            SharedPreferences.Editor editor = prefs.edit();
    	            editor.putBoolean("livetrack_hint_run", false);
    	            editor.commit();
    				showLiveTrackingConsent();
    			}
        		liveTrackingHit = true;
        	}

        	if (compassButtonCenter != null) {
        		float dist = (point.x - compassButtonCenter.x) * (point.x - compassButtonCenter.x) +
        				(point.y - compassButtonCenter.y) * (point.y - compassButtonCenter.y);
        		if (dist < compassButtonRadius*compassButtonRadius) {
                    new AlertDialog.Builder(this).setTitle(
                            R.string.show_position_on_map).setMessage(
                            R.string.show_position_question).setNegativeButton(
                            getString(R.string.no), null).setPositiveButton(
                            getString(R.string.yes), showPositionListener).show();
        		}
        	}
        	consumed = liveTrackingHit;
        }
        return consumed;
    }
    
	/**
	 * Back uses the same abort logic as the menu, but at a resume point it closes the screen
	 * without a dialog.
	 */
	@Override
	public final void onBackPressed() {
		confirmAbortRace("Back");
	}

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Mirrors onResume: the receiver and both sensor listeners are removed while the screen is not
     * in front.
     */
    @Override
    public final void onPause() {
        super.onPause();
        if (raceServiceReceiver != null) unregisterReceiver(raceServiceReceiver);
        if (sensorManager != null) {
            sensorManager.unregisterListener(this, accelerometer);
            sensorManager.unregisterListener(this, magnetometer);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
    }
}
