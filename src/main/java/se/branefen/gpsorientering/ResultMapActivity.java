/*
 * Shows one recorded run on its calibrated map image and lets other runners' results be laid over
 * it. loadResults turns a result record into a Route of per-leg point lists and a list of split
 * rows (string maps, one per leg plus a closing TOTAL row); for the main run it also gathers the
 * controls, the lat/lon bounds and the map calibration. draw renders the map bitmap once and
 * caches point pixels and the color range on its first pass. It then paints the controls and
 * either whole tracks with info boxes or, in viewMode 1, a moving one-minute tail for each runner.
 * A background thread started in onCreate advances playbackTime every 100 ms; the ticker,
 * handleTouch and the restart button write that field under the activity's lock. Comparison
 * results are added and removed one at a time through loadNextComparison, which keeps
 * compareSplits in step with compareRoutes when raceType is 0.
 */
package se.branefen.gpsorientering;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.mapimport.AbortListener;
import app.mapimport.Checkpoint;
import app.mapimport.ControlPoint;
import app.mapimport.MapFileName;
import app.mapimport.MapOverlay2;
import app.mapimport.NetworkUtils;
import app.mapimport.PointPair;
import app.mapimport.PunchLog;
import app.mapimport.Overlay;

import render.MapRenderer;

import util.TextUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Acts as the drawing and touch callback of mapView (onCreate builds it with this), as the
 * playback ticker thread through run, and as the listener whose onFinished starts LoadResultsTask.
 * Most fields are filled by loadResults and buildLegNames, which are static and receive the
 * activity, and are then read by draw on the UI thread.
 */
public class ResultMapActivity extends AppCompatActivity implements MapOverlay2, Runnable, AbortListener, Overlay {
    String resultFile;
    /**
     * 0 draws whole tracks with info boxes, 1 draws the animated playback and lays out the
     * playback buttons, and any other value draws whole tracks without info boxes. It is volatile
     * because run reads it on the ticker thread.
     */
    volatile int viewMode = 0;
    CheckBox legByLegBox = null;
    CheckBox infoBox = null;
    /**
     * Set to TRUE when a comparison route is removed or requestRefresh is called, and set back to
     * FALSE by updateLegBoxVisibility.
     */
    Boolean needsRefresh = Boolean.FALSE;
    private Button compareButton = null;

    ZoomImageView touchView = null;
    LinearLayout touchLayout = null;

    ZoomImageView mapView = null;
    Bitmap mapBitmap = null;
    String mapId;
    boolean noMapId = false;
    /**
     * Map calibration. toPixel turns latitude and longitude into map image pixels, and
     * toMapDistance scales a distance into image units, which draw then multiplies by the view
     * scale.
     */
    MapCalibration projection = null;

    /**
     * One map per leg, then a closing row whose chp is TOTAL. The keys are chp, name,
     * totaltime_raw (cumulative milliseconds as text), time, total, dist, actdist, extradist,
     * pace, routepace, speed and routespeed. The TOTAL row has no name key, which is why searches
     * by name or time stop one row short.
     */
    ArrayList<HashMap<String, String>> splitRows = new ArrayList<HashMap<String, String>>();
    /**
     * Menu labels of every runner except the main one, in result order. legChecked runs parallel
     * to it and to legList and marks which runners are shown as comparisons.
     */
    String[] legNames = null;
    /**
     * Result id of the main run. buildLegNames uses it to keep that runner out of the comparison
     * list.
     */
    String runnerId;
    boolean[] legChecked = new boolean[0];

    boolean legByLeg = false;
    /**
     * Per-runner playback shifts for leg-by-leg mode: slot 0 is the main run and slot k the k-th
     * comparison route. legOffsets is added to playbackTime to get that runner's own time, and
     * legStarts and legEnds bound its current leg. With 100 slots, at most 99 comparisons fit.
     */
    long[] legOffsets = new long[100];
    long[] legStarts = new long[100];
    long[] legEnds = new long[100];
    /**
     * Position in legList and legChecked that loadNextComparison last handled. It is incremented
     * before use, so -1 makes the next call start at the first entry.
     */
    int legIndex = 0;

    /**
     * File and label of the comparison that loadNextComparison is currently loading.
     */
    String currentFile = "";
    String currentName = "";
    /**
     * Maps holding name (the menu label) and file for every runner except the main one.
     * buildLegNames fills it in the same order as legNames.
     */
    private ArrayList legList = new ArrayList();
    String raceName;

    /**
     * Race type read from the main result. Only type 0 keeps comparison split rows and offers
     * leg-by-leg mode.
     */
    int raceType = 0;
    /**
     * ControlMarker objects of the course in order, followed by the extra controls. posX holds the
     * latitude and posY the longitude, in the order they are passed to toPixel and compared with
     * the bounds.
     */
    private Vector routePoints = new Vector();
    /**
     * Point pairs from the result's getWalls, drawn as thick red lines under the controls.
     */
    private Vector courseLines = new Vector();
    /**
     * Track coloring: 0 draws one fixed color, 1 uses the automatic range colorLow..colorHigh, 2
     * uses the pace preferences and 3 the speed preferences, both held in greenValue and redValue.
     */
    private int colorMode;
    private int lineWidth;
    Route mainRoute = new Route();
    /**
     * Routes of the shown comparison runners, identified by their label. Position k here is slot k
     * + 1 in the leg arrays and color index k + 1.
     */
    Vector compareRoutes = new Vector();
    /**
     * Split rows of each comparison, parallel to compareRoutes only when raceType is 0. For other
     * race types it stays empty.
     */
    Vector<ArrayList> compareSplits = new Vector<ArrayList>();
    /**
     * Race-wide result list. onResultsLoaded and buildLegNames read its sorted results.
     */
    CourseResults raceData = null;
    /**
     * Counts of point values in 20 equal buckets between valueMin and valueMax, filled on draw's
     * first pass.
     */
    private int[] speedHistogram = new int[20];
    /**
     * Smallest and largest point value (smoothed speed in km/h) on the main route, found on draw's
     * first pass.
     */
    private float valueMin = 0;
    private float valueMax = 0;
    /**
     * Automatic color range used by colorMode 1. It is derived from speedHistogram so that roughly
     * a tenth of the points fall below colorLow and a tenth above colorHigh.
     */
    private float colorLow = 0;
    private float colorHigh = 0;
    /**
     * Color-scale end points from preferences. In colorMode 2 they are read as seconds per km
     * (defaults 360 and 600); in colorMode 3 as km/h (greenValue 10 and redValue 25 by default).
     */
    private int greenValue = 100;
    private int redValue = 200;

    /**
     * Bounding box of controls and track points. Each value starts at the opposite extreme so the
     * first coordinate seen replaces it. draw passes the box to MapRenderer, and zoomToControls
     * fits the view to it.
     */
    private double maxLat = -89.99999999;
    private double minLat = 89.99999999;
    private double maxLon = -179.99999999;
    private double minLon = 179.99999999;
    private boolean showGeneralInfo = true;
    private boolean showInfoA = false;
    private boolean showInfoB = false;
    private boolean showInfoC = false;
    private boolean showInfoD = false;
    private boolean showInfoE = false;
    private boolean showInfoF = false;
    private boolean showInfoG = false;
    private boolean showInfoH = false;
    private boolean showInfoI = false;
    /**
     * Playback position in milliseconds of track time, counted from the race start with GPS pauses
     * removed. The ticker clamps it to 0..maxPlaybackTime.
     */
    long playbackTime = 0;
    long maxPlaybackTime = 0;
    /**
     * Playback speed factor. Each 100 ms tick adds zoomLevel × 100 ms, so the default 8 runs about
     * eight times faster than real time. The buttons double it up to 128 (8, 16, 32, 64, 128) and
     * halve it down to 1.
     */
    int zoomLevel = 8;
    /**
     * Toggled by the play/pause button. While true the ticker stops advancing but still repaints
     * the map.
     */
    volatile boolean paused = false;
    boolean unusedFlag = false;
    /**
     * Total straight-line course length in metres of the main result. drawTimeCursor uses it to
     * place leg ends along its axis.
     */
    float distanceScale = 1.0f;
    /**
     * Set by loadResults to the main run's total time in milliseconds.
     */
    float totalSeconds = 1000.0f;
    /**
     * Screen x of the main runner's marker from the latest drawTimeCursor call.
     */
    float cursorX = 0.0f;
    float initDx = 0.0f;
    float initPx = 0.0f;
    /**
     * While true the ticker does not advance playbackTime, though it still repaints.
     */
    volatile boolean dragging = false;
    /**
     * Set in onDestroy; run leaves its loop at the next check.
     */
    private volatile boolean tickerStopped = false;
    Bitmap restartBitmap = null;
    Bitmap playPauseBitmap = null;
    Bitmap zoomInBitmap = null;
    Bitmap zoomOutBitmap = null;
    /**
     * Top-left corners of the playback buttons in touchView coordinates. zoomInPos, zoomOutPos,
     * restartPos and playPausePos are null outside viewMode 1, which makes isInsideButton reject
     * every tap on them.
     */
    PointF restartPos = null;
    PointF playPausePos = null;
    PointF zoomInPos = null;
    PointF zoomOutPos = null;
    PointF prevLegPos = null;
    PointF nextLegPos = null;
    private boolean bitmapsLoaded = false;
    /**
     * Hit-box size shared by all playback buttons, taken from the zoom-in bitmap.
     */
    private int buttonWidth = 0;
    private int buttonHeight = 0;
    /**
     * Scale bar that draw paints last, when it is not null.
     */
    ScaleBar hoverMarker = null;
    /**
     * True until draw's first pass has cached the main route's pixels and computed the color
     * range.
     */
    private boolean needsScaleSetup = true;
    private MapOverlay2 mapCallback = new ResultMapOverlay(this);
    private View.OnClickListener playbackClick = new ClickHandler(this, 10);
    private View.OnClickListener legByLegClick = new ButtonClickListener(this, 9);
    private View.OnClickListener infoClick = new ActivityClickListener(this, 14);
    private View.OnClickListener compareClick = new ActionClickListener2(this, 5);

    // Zooms the map so that the track bounds and all controls are visible.
    static void zoomToControls(ResultMapActivity activity) {
        // Needs at least two controls and a complete calibration; otherwise the view is left
        // unchanged. Both bound corners are projected and then sorted per axis, so the box is
        // right whichever way the projection orients latitude and longitude.
        if (activity.routePoints.size() >= 2 && activity.projection.isComplete()) {
            PointF first = activity.projection.toPixel(activity.maxLat, activity.maxLon);
            float maxX = first.x;
            float maxY = first.y;
            PointF second = activity.projection.toPixel(activity.minLat, activity.minLon);
            float minX = second.x < maxX ? second.x : maxX;
            if (second.x > maxX) {
                maxX = second.x;
            }
            float minY = second.y < maxY ? second.y : maxY;
            if (second.y > maxY) {
                maxY = second.y;
            }
            for (ControlMarker controlMarker : (Vector<ControlMarker>) activity.routePoints) {
                PointF pixel = activity.projection.toPixel(controlMarker.posX, controlMarker.posY);
                if (pixel.x < minX) {
                    minX = pixel.x;
                }
                if (pixel.x > maxX) {
                    maxX = pixel.x;
                }
                if (pixel.y < minY) {
                    minY = pixel.y;
                }
                if (pixel.y > maxY) {
                    maxY = pixel.y;
                }
            }
            // The content rect is in map image pixels, the same space toPixel returns.
            activity.mapView.setContentRect(new RectF(minX, minY, maxX, maxY));
        }
    }

    /**
     * Caches each track point's image pixel position in punch.x/punch.y. Drawing reads these, so
     * this must run again after the projection changes.
     */
    final void updateRoutePoints(Route route) {
        Iterator iterator = Route.getItems(route).iterator();
        while (iterator.hasNext()) {
            Iterator points = ((ControlPoint) iterator.next()).points.iterator();
            while (points.hasNext()) {
                Punch punch = (Punch) points.next();
                PointF pixel = projection.toPixel(punch.lat, punch.lon);
                punch.x = pixel.x;
                punch.y = pixel.y;
            }
        }
    }

    /**
     * Paints the whole track of one route. index picks the color and the legend row, and
     * uniformColor keeps the route color instead of coloring each segment by point value. Segments
     * join each point to the one before it, across leg boundaries. Pause markers, wall-hit
     * markers, leg-end discs and leg-end letters are then drawn in that order, so later layers
     * cover the track. Positions come from the pixels cached in punch.x and punch.y.
     */
    private void drawRoute(Canvas canvas, Route route, int index, boolean uniformColor) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth((float) mapView.scaleSize(lineWidth));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(colorForIndex(index));
        float textSize = (float) mapView.scaleSize(35);
        paint.setTextSize(textSize);
        Paint paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setStyle(Paint.Style.FILL);
        // Adding Integer.MIN_VALUE flips the top bit of the alpha byte, so an opaque color (alpha
        // 0xFF) becomes a half-transparent one (0x7F). This paint draws the dashed GPS-loss
        // segments and the marker discs.
        paint2.setColor(colorForIndex(index & 16777215) + Integer.MIN_VALUE);
        paint2.setStrokeWidth((float) mapView.scaleSize(lineWidth));
        Paint paint3 = new Paint();
        paint3.setAntiAlias(true);
        paint3.setStyle(Paint.Style.FILL);
        paint3.setColor(Color.WHITE);
        paint3.setStrokeWidth((float) mapView.scaleSize(3));
        paint3.setTextSize((float) mapView.scaleSize(18));
        // A legend is drawn only when comparisons are shown: one rounded box and label per route
        // at the top left, index × 1.15 text heights down. Its width is estimated at 18 scaled
        // units per character.
        if (!compareRoutes.isEmpty()) {
            Paint paint4 = new Paint();
            paint4.setAntiAlias(true);
            paint4.setStyle(Paint.Style.FILL);
            paint4.setColor(-1593835521);
            float f2 = (index + 1) * textSize * 1.15f;
            canvas.drawRoundRect(new RectF(0.0f, index * textSize * 1.15f + mapView.scaleSize(10), route.label.length() * mapView.scaleSize(18), mapView.scaleSize(5) + f2), (float) mapView.scaleSize(6), (float) mapView.scaleSize(6), paint4);
            canvas.drawText(route.label, 5.0f, f2, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(colorForIndex(index));
        Vector pausePoints = new Vector();
        Vector wallPoints = new Vector();
        Iterator it2 = Route.getItems(route).iterator();
        int count = 0;
        boolean gpsLost = false;
        float lastX = 0.0f;
        float lastY = 0.0f;
        while (it2.hasNext()) {
            Iterator it3 = ((ControlPoint) it2.next()).points.iterator();
            while (it3.hasNext()) {
                Punch punch = (Punch) it3.next();
                PointF screenPoint = mapView.toScreenPoint(new PointF(punch.x, punch.y));
                float x = screenPoint.x;
                float y = screenPoint.y;
                if (!uniformColor) {
                    float value = punch.value;
                    // Holds 21 colors, entry 0 for the high end of the range and entry 20 for the
                    // low end. The value is clamped to [low, high] and mapped to index 20 − (value
                    // − low) × 20 / (high − low). With low 6 and high 10, a value of 8 gives 20 −
                    // 10 = 10; a value at or above 10 gives 0, and one at or below 6 gives 20.
                    int[] colors = {-16711936, -11731200, -10027264, -8388864, -6750464, -5112064, -3408128, -1376512, -256, -256, -5632, -5632, -13568, -13568, -20224, -26624, -33024, -39424, -46080, -52480, -65536};
                    int mode = this.colorMode;
                    int color;
                    // colorMode 0 ignores the value and uses one fixed color.
                    if (mode == 0) {
                        color = -16776961;
                    } else {
                        float low = greenValue;
                        float high = redValue;
                        if (mode == 2) {
                            // Mode 2 reads both preferences as pace in seconds per km and turns
                            // them into km/h, the unit of punch.value. Slower pace means lower
                            // speed, so the ends swap. With the defaults 360 and 600 this gives
                            // low = 3600 / 600 = 6 and high = 3600 / 360 = 10.
                            float pace = 3600.0f / low;
                            low = 3600.0f / high;
                            high = pace;
                        } else if (mode == 1) {
                            low = colorLow;
                            high = colorHigh;
                        }
                        color = colors[20 - (int) ((Math.max(low, Math.min(value, high)) - low) * 20.0f / (high - low))];
                    }
                    paint.setColor(color);
                }
                // The first point only sets lastX and lastY. Here gpsLost still holds the flag of
                // the previous point, so a segment that leaves a point where GPS was lost is drawn
                // dashed with the half-transparent paint.
                if (count > 0) {
                    if (gpsLost) {
                        drawDashedLine(canvas, x, y, lastX, lastY, (float) mapView.scaleSize(20), paint2);
                    } else {
                        canvas.drawLine(x, y, lastX, lastY, paint);
                    }
                }
                gpsLost = punch.gpsLost;
                if (gpsLost) {
                    pausePoints.add(new PointF(x, y));
                }
                if (punch.wallHit) {
                    wallPoints.add(new PointF(x, y));
                }
                count++;
                lastX = x;
                lastY = y;
            }
        }
        // Each GPS-loss point gets a disc with two short white vertical bars.
        for (Iterator it4 = pausePoints.iterator(); it4.hasNext(); ) {
            PointF pointF = (PointF) it4.next();
            canvas.drawCircle(pointF.x, pointF.y, (float) mapView.scaleSize(12), paint2);
            float scaleSize = (float) mapView.scaleSize(3);
            float scaleSize2 = (float) mapView.scaleSize(7);
            canvas.drawLine(pointF.x - scaleSize, pointF.y - scaleSize2, pointF.x - scaleSize, pointF.y + scaleSize2, paint3);
            canvas.drawLine(pointF.x + scaleSize, pointF.y - scaleSize2, pointF.x + scaleSize, pointF.y + scaleSize2, paint3);
        }
        // Each wall-hit point gets a disc with a white letter, drawn with paint3.
        for (Iterator it5 = wallPoints.iterator(); it5.hasNext(); ) {
            PointF pointF2 = (PointF) it5.next();
            canvas.drawCircle(pointF2.x, pointF2.y, (float) mapView.scaleSize(12), paint2);
            paint.setColor(Color.WHITE);
            paint.setTextSize((float) mapView.scaleSize(25));
            canvas.drawText("F", pointF2.x - ((float) mapView.scaleSize(7)), pointF2.y + ((float) mapView.scaleSize(6)), paint3);
        }
        // Marks the end of every leg that has points with a disc at its last point. For the main
        // route (index 0), a translucent circle first shows controlPoint.radius, converted through
        // toMapDistance and the view scale; loadResults takes that radius from the pdop of the
        // leg's final punch.
        Iterator it6 = Route.getItems(route).iterator();
        while (it6.hasNext()) {
            ControlPoint controlPoint = (ControlPoint) it6.next();
            if (controlPoint.points.size() > 0) {
                Punch lastPunch = (Punch) controlPoint.points.lastElement();
                PointF screenPoint3 = mapView.toScreenPoint(new PointF(lastPunch.x, lastPunch.y));
                float f12 = screenPoint3.x;
                float f13 = screenPoint3.y;
                if (index == 0) {
                    double mapDistance = projection.toMapDistance(controlPoint.radius);
                    double scale = mapView.getScale();
                    paint.setColor(1610629312);
                    canvas.drawCircle(f12, f13, (int) (mapDistance * scale), paint);
                }
                paint.setColor(colorForIndex(index));
                canvas.drawCircle(f12, f13, (float) mapView.scaleSize(12), paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize((float) mapView.scaleSize(18));
        // A second pass draws the letters after every disc, so a later leg's disc cannot cover an
        // earlier letter. valid takes precedence over active, and legs with neither get no letter.
        Iterator it7 = Route.getItems(route).iterator();
        while (it7.hasNext()) {
            ControlPoint controlPoint2 = (ControlPoint) it7.next();
            if (controlPoint2.points.size() > 0) {
                Punch lastPunch = (Punch) controlPoint2.points.lastElement();
                if (controlPoint2.active || controlPoint2.valid) {
                    PointF screenPoint4 = mapView.toScreenPoint(new PointF(lastPunch.x, lastPunch.y));
                    float f14 = screenPoint4.x;
                    float f15 = screenPoint4.y;
                    if (controlPoint2.valid) {
                        canvas.drawText("F", f14 - ((float) mapView.scaleSize(7)), f15 + ((float) mapView.scaleSize(6)), paint);
                    } else {
                        canvas.drawText("M", f14 - ((float) mapView.scaleSize(7)), f15 + ((float) mapView.scaleSize(6)), paint);
                    }
                }
            }
        }
    }

    /**
     * Draws a gate symbol at (f, f2) across direction d. A bar runs between two end points placed
     * at distance f3 along angles d + 90 and d − 90, both computed with TextUtil.offsetX/offsetY.
     * Each end gets a cross-piece from f3 / 3 along d − 180 to f3 / 3 along d. With z set, the
     * single bar becomes two bars shifted f3 / 10 along d and d − 180; draw uses this for the
     * finish. draw passes the marker's scale field as d.
     */
    private void drawArrowhead(Canvas canvas, float f, float f2, float f3, double d, boolean z) {
        double d2 = 90.0d + d;
        float offsetX = TextUtil.offsetX(f, d2, f3);
        float offsetY = TextUtil.offsetY(f2, d2, f3);
        double d3 = d - 90.0d;
        float offsetX2 = TextUtil.offsetX(f, d3, f3);
        float offsetY2 = TextUtil.offsetY(f2, d3, f3);
        float f4 = f3 / 3.0f;
        double d4 = d - 180.0d;
        float offsetX3 = TextUtil.offsetX(offsetX, d4, f4);
        float offsetY3 = TextUtil.offsetY(offsetY, d4, f4);
        float offsetX4 = TextUtil.offsetX(offsetX, d, f4);
        float offsetY4 = TextUtil.offsetY(offsetY, d, f4);
        float offsetX5 = TextUtil.offsetX(offsetX2, d4, f4);
        float offsetY5 = TextUtil.offsetY(offsetY2, d4, f4);
        float offsetX6 = TextUtil.offsetX(offsetX2, d, f4);
        float offsetY6 = TextUtil.offsetY(offsetY2, d, f4);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((float) mapView.scaleSize(4));
        paint.setAntiAlias(true);
        paint.setColor(-1342242561);
        if (z) {
            float f5 = f3 / 10.0f;
            canvas.drawLine(TextUtil.offsetX(offsetX, d, f5), TextUtil.offsetY(offsetY, d, f5), TextUtil.offsetX(offsetX2, d, f5), TextUtil.offsetY(offsetY2, d, f5), paint);
            canvas.drawLine(TextUtil.offsetX(offsetX, d4, f5), TextUtil.offsetY(offsetY, d4, f5), TextUtil.offsetX(offsetX2, d4, f5), TextUtil.offsetY(offsetY2, d4, f5), paint);
        } else {
            canvas.drawLine(offsetX, offsetY, offsetX2, offsetY2, paint);
        }
        canvas.drawLine(offsetX3, offsetY3, offsetX4, offsetY4, paint);
        canvas.drawLine(offsetX5, offsetY5, offsetX6, offsetY6, paint);
    }

    private void drawInfoBox(Canvas canvas, int i, boolean z, float f, float f2) {
        Paint paint = new Paint();
        paint.setTextSize((float) mapView.scaleSize(20));
        paint.setStrokeWidth((float) mapView.scaleSize(2));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLUE);
        Paint paint2 = new Paint();
        paint2.setTextSize((float) mapView.scaleSize(22));
        paint2.setStrokeWidth((float) mapView.scaleSize(2));
        paint2.setAntiAlias(true);
        paint2.setColor(Color.WHITE);
        paint2.setStyle(Paint.Style.FILL);
        Paint paint3 = new Paint();
        paint3.setAntiAlias(true);
        paint3.setColor(Color.WHITE);
        paint3.setAlpha(180);
        paint3.setStyle(Paint.Style.FILL);
        Paint paint4 = new Paint();
        paint4.setAntiAlias(true);
        paint4.setColor(Color.WHITE);
        paint4.setStyle(Paint.Style.STROKE);
        paint4.setStrokeWidth((float) mapView.scaleSize(2));
        if (i >= splitRows.size()) {
            return;
        }
        int size = compareSplits.size();
        int i3 = (size * 70) + 100;
        int i4 = this.showInfoA ? 66 : 46;
        if (this.showInfoB) {
            i4 += 20;
        }
        if (this.showInfoC) {
            i4 += 20;
        }
        if (this.showInfoD) {
            i4 += 20;
        }
        if (this.showInfoE) {
            i4 += 20;
        }
        if (this.showInfoF) {
            i4 += 20;
        }
        if (this.showInfoG) {
            i4 += 20;
        }
        if (this.showInfoH) {
            i4 += 20;
        }
        if (this.showInfoI) {
            i4 += 20;
        }
        int i5 = 90;
        int i6 = 70;
        if (this.showInfoH || this.showInfoI) {
            i5 = 120;
            i6 = 100;
            i3 += (size + 1) * 30;
        }
        if (z) {
            f -= (float) mapView.scaleSize(i3);
        }
        float scaleSize = f + ((float) mapView.scaleSize(13));
        float scaleSize2 = f2 - ((float) mapView.scaleSize(i4 - 20));
        canvas.drawRoundRect(new RectF(f + ((float) mapView.scaleSize(8)), f2 - ((float) mapView.scaleSize(i4)), f + ((float) mapView.scaleSize(i3)), f2 - ((float) mapView.scaleSize(15))), (float) mapView.scaleSize(5), (float) mapView.scaleSize(5), paint3);
        canvas.drawRoundRect(new RectF(f + ((float) mapView.scaleSize(8)), f2 - ((float) mapView.scaleSize(i4)), f + ((float) mapView.scaleSize(i3)), f2 - ((float) mapView.scaleSize(i4 - 26))), (float) mapView.scaleSize(5), (float) mapView.scaleSize(5), paint);
        String str = (String) ((HashMap) splitRows.get(i)).get("chp");
        // The finish row shows two concentric rings in the header instead of text. Any other chp
        // (a leg number, DNF or TOTAL) is centred using about 8 units per character.
        if (str.equals("finish")) {
            paint2.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(scaleSize + ((float) mapView.scaleSize((i3 / 2) - 10)), scaleSize2 - ((float) mapView.scaleSize(8)), (float) mapView.scaleSize(9), paint2);
            canvas.drawCircle(((float) mapView.scaleSize((i3 / 2) - 10)) + scaleSize, scaleSize2 - ((float) mapView.scaleSize(8)), (float) mapView.scaleSize(5), paint2);
            paint2.setStyle(Paint.Style.FILL);
        } else {
            canvas.drawText(str, scaleSize + ((float) mapView.scaleSize(((i3 / 2) - (str.length() * 8)) - 4)), scaleSize2, paint2);
        }
        // Value rows start 28 units below the header baseline and sit 20 units apart, in the fixed
        // order A to I, skipping disabled rows.
        float scaleSize6 = scaleSize2 + ((float) mapView.scaleSize(28));
        if (this.showInfoA) {
            drawInfoRow(canvas, "A: ", i, "time", scaleSize, scaleSize6, i5, i6, "");
            scaleSize6 += (float) mapView.scaleSize(20);
        }
        if (this.showInfoB) {
            drawInfoRow(canvas, "B: ", i, "total", scaleSize, scaleSize6, i5, i6, "");
            scaleSize6 += (float) mapView.scaleSize(20);
        }
        if (this.showInfoC) {
            drawInfoRow(canvas, "C: ", i, "dist", scaleSize, scaleSize6, i5, i6, "m");
            scaleSize6 += (float) mapView.scaleSize(20);
        }
        if (this.showInfoD) {
            drawInfoRow(canvas, "D: ", i, "actdist", scaleSize, scaleSize6, i5, i6, "m");
            scaleSize6 += (float) mapView.scaleSize(20);
        }
        if (this.showInfoE) {
            drawInfoRow(canvas, "E: ", i, "extradist", scaleSize, scaleSize6, i5, i6, "");
            scaleSize6 += (float) mapView.scaleSize(20);
        }
        if (this.showInfoF) {
            drawInfoRow(canvas, "F: ", i, "pace", scaleSize, scaleSize6, i5, i6, "");
            scaleSize6 += (float) mapView.scaleSize(20);
        }
        if (this.showInfoG) {
            drawInfoRow(canvas, "G: ", i, "routepace", scaleSize, scaleSize6, i5, i6, "");
            scaleSize6 += (float) mapView.scaleSize(20);
        }
        if (this.showInfoH) {
            drawInfoRow(canvas, "H: ", i, "speed", scaleSize, scaleSize6, i5, i6, "km/h");
            scaleSize6 += (float) mapView.scaleSize(20);
        }
        if (this.showInfoI) {
            drawInfoRow(canvas, "I: ", i, "routespeed", scaleSize, scaleSize6, i5, i6, "km/h");
            mapView.scaleSize(20);
        }
    }

    /**
     * Writes one info row. The letter, the main run's value for key str2 and the unit go in blue
     * at x = f. Each comparison's value follows in its route color, column k placed i2 + k × i3
     * scaled units to the right. Comparisons that have no row i leave their column empty.
     */
    private void drawInfoRow(Canvas canvas, String str, int i, String str2, float f, float f2, int i2, int i3, String str3) {
        Paint paint = new Paint();
        paint.setTextSize((float) mapView.scaleSize(20));
        paint.setStrokeWidth((float) mapView.scaleSize(2));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLUE);
        canvas.drawText(str + ((String) ((HashMap) splitRows.get(i)).get(str2)) + str3, f, f2, paint);
        for (int i4 = 0; i4 < compareSplits.size(); i4++) {
            paint.setColor(colorForIndex(i4 + 1));
            if (i < compareSplits.elementAt(i4).size()) {
                canvas.drawText(((String) ((HashMap) compareSplits.elementAt(i4).get(i)).get(str2)) + str3, f + ((float) mapView.scaleSize(i2 + (i4 * i3))), f2, paint);
            }
        }
    }

    /**
     * Draws one runner's recent track for playback. Only the stretch between j and j2 is shown:
     * one minute back from the runner's current time, cut at both ends by linear interpolation
     * between neighbouring points, with an arrowhead at the current position. i selects the color
     * and, with z (leg-by-leg), the slot in legOffsets, legStarts and legEnds.
     */
    private void drawLegRoute(Canvas canvas, Route route, int i, boolean z) {
        Paint paint3 = new Paint();
        paint3.setAntiAlias(true);
        paint3.setStyle(Paint.Style.FILL);
        paint3.setColor(colorForIndex(i));
        paint3.setStrokeWidth((float) mapView.scaleSize(lineWidth));
        paint3.setTextSize((float) mapView.scaleSize(35));
        Paint paint4 = new Paint();
        paint4.setAntiAlias(true);
        paint4.setStyle(Paint.Style.FILL);
        paint4.setColor(colorForIndex(i & 16777215) + Integer.MIN_VALUE);
        paint4.setStrokeWidth((float) mapView.scaleSize(lineWidth));
        Paint paint5 = new Paint();
        paint5.setAntiAlias(true);
        paint5.setStyle(Paint.Style.FILL);
        paint5.setColor(Color.WHITE);
        paint5.setStrokeWidth((float) mapView.scaleSize(3));
        paint5.setTextSize((float) mapView.scaleSize(18));
        Vector vector3 = new Vector();
        // Visible window of the track: the last minute before the playback time.
        long j = this.playbackTime - 60000;
        long j2 = this.playbackTime;
        if (z) {
            // In leg-by-leg mode the runner's own time is playbackTime plus its offset. The window
            // may not start before its leg start, and its end stops at its leg end. Example:
            // playbackTime 100000, offset 20000 and leg 110000..200000 give j2 = 120000 and j =
            // 110000 instead of 60000.
            j2 += this.legOffsets[i];
            j = j2 - 60000 < this.legStarts[i] ? this.legStarts[i] : j2 - 60000;
            if (j2 > this.legEnds[i]) {
                j2 = this.legEnds[i];
                if (j > j2) {
                    j = j2;
                }
            }
        }
        // Leg ends already reached by time j2 get a dot whose radius is 1.5 line widths.
        Iterator it2 = Route.getItems(route).iterator();
        while (it2.hasNext()) {
            ControlPoint controlPoint = (ControlPoint) it2.next();
            if (controlPoint.points.size() > 0) {
                Punch lastPunch = (Punch) controlPoint.points.lastElement();
                if (lastPunch.time <= j2) {
                    PointF screenPoint = mapView.toScreenPoint(new PointF(lastPunch.x, lastPunch.y));
                    canvas.drawCircle(screenPoint.x, screenPoint.y, (float) mapView.scaleSize((int) (lineWidth * 1.5d)), paint3);
                }
            }
        }
        Punch previousPunch = null;
        float f3 = 0.0f;
        float f4 = 0.0f;
        boolean z4 = false;
        // Walks the points in time order in phases. Before the window it only remembers the
        // previous point. At the first point at or after j it interpolates the window start.
        // Inside the window it draws whole segments. At the first point at or after j2 it draws
        // the last partial segment and the arrowhead, then leaves both loops. If the track ends
        // before j2, no arrowhead is drawn.
        legLoop:
        for (ControlPoint controlPoint : (Vector<ControlPoint>) Route.getItems(route)) {
            for (Punch punch : (Vector<Punch>) controlPoint.points) {
                if (!z4 && punch.time >= j && previousPunch != null) {
                    long j3 = punch.time - previousPunch.time;
                    // Math.max(0, j) holds the window start at time 0 during the first minute,
                    // when j is negative. Example: a previous point at 1000 ms and x 0, this point
                    // at 3000 ms and x 100, and j 1500 give 500 / 2000 of the way, so x is 25.
                    long max = Math.max(0L, j) - previousPunch.time;
                    PointF screenPoint2 = mapView.toScreenPoint(new PointF(previousPunch.x, previousPunch.y));
                    float f6 = screenPoint2.x;
                    float f7 = screenPoint2.y;
                    PointF screenPoint3 = mapView.toScreenPoint(new PointF(punch.x, punch.y));
                    float f8 = screenPoint3.x;
                    float f9 = screenPoint3.y;
                    float f10 = (float) max;
                    float f11 = (float) j3;
                    // From here f4 and f3 hold the x and y of the start of the next segment.
                    f3 = (f9 - f7) * f10 / f11 + f7;
                    f4 = (f8 - f6) * f10 / f11 + f6;
                    z4 = true;
                }
                if (!z4) {
                    previousPunch = punch;
                    continue;
                }
                if (punch.time < j2) {
                    PointF screenPoint4 = mapView.toScreenPoint(new PointF(punch.x, punch.y));
                    float f12 = screenPoint4.x;
                    float f13 = screenPoint4.y;
                    if (previousPunch.gpsLost) {
                        drawDashedLine(canvas, f12, f13, f4, f3, (float) mapView.scaleSize(20), paint4);
                        vector3.add(new PointF(f4, f3));
                    } else {
                        canvas.drawLine(f12, f13, f4, f3, paint3);
                    }
                    f3 = f13;
                    f4 = f12;
                    previousPunch = punch;
                    continue;
                }
                // The window end falls between previousPunch and this point, so the head position
                // is interpolated the same way at time j2.
                long j4 = previousPunch.time;
                PointF screenPoint5 = mapView.toScreenPoint(new PointF(punch.x, punch.y));
                float f20 = screenPoint5.x;
                float f21 = screenPoint5.y;
                float f22 = (float) (j2 - j4);
                float f5 = (float) (punch.time - j4);
                float f23 = (f20 - f4) * f22 / f5 + f4;
                float f24 = (f21 - f3) * f22 / f5 + f3;
                if (previousPunch.gpsLost) {
                    drawDashedLine(canvas, f23, f24, f4, f3, (float) mapView.scaleSize(20), paint3);
                    vector3.add(new PointF(f4, f3));
                } else {
                    canvas.drawLine(f23, f24, f4, f3, paint3);
                }
                // Arrowhead at the current position, pointing along the direction of travel.
                double scaleSize = (double) mapView.scaleSize(lineWidth * 3);
                // The head is a four-point outline. The tip lies scaleSize ahead along the
                // heading. Two back corners lie scaleSize away at equal angles on either side of
                // straight back. A notch lies 0.3 × scaleSize straight behind, and EVEN_ODD fills
                // the shape.
                double atan2 = Math.atan2((double) (f24 - f3), (double) (f23 - f4));
                double d2 = 2.5132741228718345d + atan2;
                double d3 = 3.141592653589793d + atan2;
                double d4 = 3.7699111843077517d + atan2;
                double d6 = (double) f23;
                double d7 = (double) f24;
                float f25 = (float) ((Math.cos(atan2) * scaleSize) + d6);
                float f26 = (float) ((Math.sin(atan2) * scaleSize) + d7);
                float f27 = (float) ((Math.cos(d2) * scaleSize) + d6);
                float f28 = (float) ((Math.sin(d2) * scaleSize) + d7);
                double d8 = 0.3d * scaleSize;
                float f29 = (float) ((Math.cos(d3) * d8) + d6);
                float f30 = (float) ((Math.sin(d3) * d8) + d7);
                float f31 = (float) ((Math.cos(d4) * scaleSize) + d6);
                float f32 = (float) ((Math.sin(d4) * scaleSize) + d7);
                Paint paint6 = new Paint();
                paint6.setStrokeWidth(2.0f);
                paint6.setColor(colorForIndex(i));
                paint6.setStyle(Paint.Style.FILL);
                paint6.setAntiAlias(true);
                Path path = new Path();
                path.setFillType(Path.FillType.EVEN_ODD);
                path.moveTo(f25, f26);
                path.lineTo(f27, f28);
                path.lineTo(f29, f30);
                path.lineTo(f31, f32);
                path.lineTo(f25, f26);
                path.close();
                canvas.drawPath(path, paint6);
                // With comparisons shown, the route label is written two line widths to the right
                // of the head.
                if (!compareRoutes.isEmpty()) {
                    canvas.drawText(route.label, f23 + (float) mapView.scaleSize(lineWidth * 2), f24, paint3);
                }
                break legLoop;
            }
        }
        // GPS-loss markers are drawn last so they sit on top of the tail.
        Iterator it5 = vector3.iterator();
        while (it5.hasNext()) {
            PointF pointF2 = (PointF) it5.next();
            canvas.drawCircle(pointF2.x, pointF2.y, (float) mapView.scaleSize(12), paint4);
            float scaleSize3 = (float) mapView.scaleSize(3);
            float scaleSize4 = (float) mapView.scaleSize(7);
            canvas.drawLine(pointF2.x - scaleSize3, pointF2.y - scaleSize4, pointF2.x - scaleSize3, pointF2.y + scaleSize4, paint5);
            canvas.drawLine(pointF2.x + scaleSize3, pointF2.y - scaleSize4, pointF2.x + scaleSize3, pointF2.y + scaleSize4, paint5);
        }
    }

    /**
     * Draws dashes from (f, f2) toward (f3, f4), each f5 long and followed by a gap of f5. The
     * counter f12 grows by 2 × f5 per dash until its square reaches lengthSquared. So length 100
     * with f5 20 gives dashes at 0–20, 40–60 and 80–100, and the last dash can run up to f5 past
     * the end point. Equal end points make lengthSquared 0, and the loop then draws nothing.
     */
    final void drawDashedLine(Canvas canvas, float f, float f2, float f3, float f4, float f5, Paint paint) {
        float f8 = f3 - f;
        float f9 = f4 - f2;
        float lengthSquared = (f9 * f9) + (f8 * f8);
        float length = (float) Math.sqrt(lengthSquared);
        float f10 = (f8 * f5) / length;
        float f11 = (f9 * f5) / length;
        for (float f12 = 0.0f; f12 * f12 < lengthSquared; f12 += 2.0f * f5) {
            canvas.drawLine(f, f2, f + f10, f2 + f11, paint);
            f += f10 * 2.0f;
            f2 += f11 * 2.0f;
        }
    }

    /**
     * The compare button is offered only when the sorted results hold more than one entry.
     */
    @Override
    public final void onResultsLoaded() {
        if (this.raceData.getSortedResults().size() > 1) {
            this.compareButton.setVisibility(View.VISIBLE);
        } else {
            this.compareButton.setVisibility(View.GONE);
        }
    }

    /**
     * Draws on top of the map image on every repaint. The first call builds the map bitmap at the
     * view's current size, and the first call also caches the main route's pixels and the
     * automatic color range. Each call then draws, in order, the red course lines, the control
     * symbols with the lines between them, the tracks, and finally the scale bar. Tracks are
     * playback tails in viewMode 1, otherwise full tracks with info boxes.
     */
    @Override
    public final void draw(Canvas canvas) {
        if (mapBitmap == null) {
            // Rendered once at the view size and not rebuilt later; onDestroy recycles it.
            mapBitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
            mapBitmap.eraseColor(-986896);
            new MapRenderer().render(projection, mapBitmap, maxLat, minLon, minLat, maxLon);
            updateButtonLayout();
            mapView.setImageBitmap(mapBitmap);
        }
        // The main route's first leg must hold at least one point, since valueMin is seeded from
        // that point.
        if (needsScaleSetup) {
            updateRoutePoints(mainRoute);
            Route route = mainRoute;
            this.valueMax = 0.0f;
            this.valueMin = ((Punch) ((ControlPoint) Route.getItems(route).firstElement()).points.firstElement()).value;
            Iterator iterator = Route.getItems(route).iterator();
            while (iterator.hasNext()) {
                for (Punch punch : (Vector<Punch>) ((ControlPoint) iterator.next()).points) {
                    float value = punch.value;
                    if (value > this.valueMax) {
                        this.valueMax = value;
                    }
                    if (value < this.valueMin) {
                        this.valueMin = value;
                    }
                }
            }
            // Bucket width for 20 buckets; it is zero when every point has the same value.
            float step = (this.valueMax - this.valueMin) / 20.0f;
            if (step != 0.0f) {
                // Build a histogram of the values and cut off the lowest and highest tenth for the color scale.
                Iterator iterator1 = Route.getItems(route).iterator();
                int count = 0;
                while (iterator1.hasNext()) {
                    for (Punch punch : (Vector<Punch>) ((ControlPoint) iterator1.next()).points) {
                        // Only valueMax itself reaches bucket 20, which is folded into the top
                        // bucket.
                        int bucket = (int) ((punch.value - this.valueMin) / step);
                        if (bucket >= 20) {
                            bucket = 19;
                        }
                        speedHistogram[bucket]++;
                        count++;
                    }
                }
                // Walks in from each end until a tenth of the points are covered; low stops at 18
                // at most. Example: 100 points, valueMin 0, step 1 and first buckets holding 4, 4,
                // 4 give running sums 4, 8, 12, so low = 2 and colorLow = 2.
                int limit = count / 10;
                int sum = speedHistogram[0];
                int low = 0;
                while (sum < limit && low < 18) {
                    low++;
                    sum += speedHistogram[low];
                }
                int high = 19;
                int sumHigh = speedHistogram[19];
                // The loop body is empty: each step moves high down one bucket and adds that
                // bucket, until the top sum reaches limit or high reaches 0.
                for (; sumHigh < limit && high > 0; high--, sumHigh += speedHistogram[high]) {
                }
                // high is kept at 2 or more and low at least two buckets below it, so colorHigh −
                // colorLow is at least two steps and never zero.
                if (high < 2) {
                    high = 2;
                }
                int maxLow = high - 2;
                int lowBucket = low > maxLow ? maxLow : low;
                colorLow = lowBucket * step + this.valueMin;
                colorHigh = step * high + this.valueMin;
            } else {
                // With no spread the range is made one unit wide, which keeps the color mapping in
                // drawRoute from dividing by zero.
                colorLow = this.valueMin;
                colorHigh = this.valueMin + 1.0f;
            }
            needsScaleSetup = false;
        }
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setColor(-1342242561);
        float gateSize = (float) mapView.scaleSize(15);
        int crossSize = mapView.scaleSize(8);
        Paint paint1 = new Paint();
        paint1.setStyle(Paint.Style.STROKE);
        paint1.setStrokeWidth((float) mapView.scaleSize(6));
        paint1.setAntiAlias(true);
        paint1.setColor(Color.RED);
        double minSize = gateSize;
        boolean showCross;
        float circleRadius;
        // The circle radius is toMapDistance(15) × view scale when that exceeds 15 scaled pixels,
        // and a centre cross is drawn too. Otherwise the fixed 15 scaled pixels are used without a
        // cross. Gates switch to toMapDistance(25) × scale once that exceeds the same minimum.
        if (projection.toMapDistance(15.0d) * mapView.getScale() > minSize) {
            circleRadius = (int) (projection.toMapDistance(15.0d) * mapView.getScale());
            showCross = true;
        } else {
            circleRadius = gateSize;
            showCross = false;
        }
        if (projection.toMapDistance(25.0d) * mapView.getScale() > minSize) {
            gateSize = (int) (projection.toMapDistance(25.0d) * mapView.getScale());
        }
        // Label size follows the circle radius, clamped to 35..200 before scaling. charHalfWidth
        // is half of an assumed 0.57 × text size per character and is used to centre titles.
        float textSize = (float) mapView.scaleSize((int) Math.min(Math.max(35.0f, circleRadius), 200.0f));
        float charHalfWidth = 0.57f * textSize / 2.0f;
        paint.setTextSize(textSize);
        // Course lines run from each pair's second point to its first, in red, under the controls.
        for (PointPair pointPair : (Vector<PointPair>) courseLines) {
            PointF start = mapView.toScreenPoint(projection.toPixel(pointPair.getSecond().latitude, pointPair.getSecond().longitude));
            PointF end = mapView.toScreenPoint(projection.toPixel(pointPair.getFirst().latitude, pointPair.getFirst().longitude));
            canvas.drawLine(start.x, start.y, end.x, end.y, paint1);
        }
        paint.setStrokeWidth((float) mapView.scaleSize(4));
        ControlMarker previous = null;
        float prevY = 0.0f;
        float prevX = 0.0f;
        int index = 0;
        // routePoints[0] is the start and is drawn only when the next marker is reached, because
        // its symbol points toward that marker. From index 1 on, each marker gets its symbol, its
        // title (except the finish) and a line from the previous marker.
        for (ControlMarker marker : (Vector<ControlMarker>) routePoints) {
            boolean gate = marker.isPrimary();
            boolean finish = marker.code.equals("FinishPoint");
            PointF screen = mapView.toScreenPoint(projection.toPixel(marker.posX, marker.posY));
            float x = screen.x;
            float y = screen.y;
            paint.setStyle(Paint.Style.STROKE);
            // A start for which isPrimary() is false becomes a triangle around it: the first
            // vertex points at the first control, the other two sit a third and two thirds of a
            // turn further round, with an optional centre cross. A primary start becomes a gate
            // symbol with an S above it.
            if (index == 1) {
                if (!previous.isPrimary()) {
                    // Start triangle pointing towards the first control.
                    double atan2 = Math.atan2(y - prevY, x - prevX);
                    double angle2 = atan2 + 4.1887902047863905d;
                    double angle1 = 2.0943951023931953d + atan2;
                    float f9 = (float) (Math.cos(atan2) * circleRadius + prevX);
                    float f10 = (float) (Math.sin(atan2) * circleRadius + prevY);
                    float f11 = (float) (Math.cos(angle1) * circleRadius + prevX);
                    float f12 = (float) (Math.sin(angle1) * circleRadius + prevY);
                    float f13 = (float) (Math.cos(angle2) * circleRadius + prevX);
                    float f14 = (float) (Math.sin(angle2) * circleRadius + prevY);
                    canvas.drawLine(f9, f10, f11, f12, paint);
                    canvas.drawLine(f11, f12, f13, f14, paint);
                    canvas.drawLine(f13, f14, f9, f10, paint);
                    if (showCross) {
                        float f15 = crossSize;
                        float f16 = prevY - f15;
                        float f17 = prevY + f15;
                        float f18 = prevX - f15;
                        float f19 = prevX + f15;
                        canvas.drawLine(f18, f16, f19, f17, paint);
                        canvas.drawLine(f18, f17, f19, f16, paint);
                    }
                } else {
                    drawArrowhead(canvas, prevX, prevY, gateSize, previous.scale, false);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawText("S", prevX - mapView.scaleSize(20), prevY - gateSize - mapView.scaleSize(15), paint);
                }
            }
            // Markers for which isPrimary() is true are drawn as gate symbols instead of circles,
            // with a double bar at the finish. A finish drawn as a circle gets an inner circle at
            // 0.7 of the radius.
            if (index > 0) {
                if (!gate) {
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(x, y, circleRadius, paint);
                    if (showCross) {
                        float f9 = crossSize;
                        float f10 = y - f9;
                        float f11 = y + f9;
                        float f12 = x - f9;
                        float f13 = x + f9;
                        canvas.drawLine(f12, f10, f13, f11, paint);
                        canvas.drawLine(f12, f11, f13, f10, paint);
                    }
                    if (finish) {
                        canvas.drawCircle(x, y, (int) (circleRadius * 0.7d), paint);
                    }
                } else {
                    drawArrowhead(canvas, x, y, gateSize, marker.scale, finish);
                }
                if (!finish) {
                    paint.setStyle(Paint.Style.FILL);
                    String title = marker.title;
                    float offset = gate ? gateSize : circleRadius;
                    canvas.drawText(title, x - title.length() * charHalfWidth, y - offset - mapView.scaleSize(15), paint);
                }
                // Only markers up to index mainRoute.getLegCount() are joined by lines; later
                // markers get symbols only.
                if (index <= mainRoute.getLegCount()) {
                    // Course line between the two controls, trimmed to the circle edges.
                    float dx = x - prevX;
                    float dy = y - prevY;
                    float distance = (float) Math.sqrt(dy * dy + dx * dx);
                    // The line is cut back by the circle radius at each end that has a circle.
                    // With distance 200 and radius 40 the ratio is 0.2, so the line runs from 20 %
                    // to 80 % of the way. Gate ends are not cut, and markers closer together than
                    // the radius get no line.
                    if (distance > circleRadius) {
                        float ratio = circleRadius / distance;
                        float endY;
                        float endX;
                        if (!gate) {
                            float rest = 1.0f - ratio;
                            endY = ratio * prevY + rest * y;
                            endX = ratio * prevX + rest * x;
                        } else {
                            endY = y;
                            endX = x;
                        }
                        if (!previous.isPrimary()) {
                            float rest = 1.0f - ratio;
                            prevY = rest * prevY + ratio * y;
                            prevX = prevX * rest + ratio * x;
                        }
                        canvas.drawLine(prevX, prevY, endX, endY, paint);
                    }
                }
            }
            index++;
            prevY = y;
            previous = marker;
            prevX = x;
        }
        // Playback mode. Leg-by-leg first aligns every runner on one common leg. Comparison tails
        // are then drawn before the main one, so the main runner stays on top.
        if (viewMode == 1) {
            if (legByLeg) {
                // Find the earliest leg any runner is on, and align all runners to the start of that leg.
                long time = this.playbackTime;
                long legTime = 0L;
                int leg = 0;
                long legStart;
                // Sets leg to the main runner's current leg (the first row whose cumulative time
                // is after playbackTime) and legStart to the cumulative time at its beginning.
                // Past the last leg, leg becomes 1000, which any comparison still running replaces
                // with its own leg.
                while (true) {
                    if (leg >= splitRows.size() - 1) {
                        leg = 1000;
                        legStart = 0L;
                        break;
                    }
                    long parseLong = Long.parseLong((String) ((HashMap) splitRows.get(leg)).get("totaltime_raw"));
                    if (time < parseLong) {
                        legStart = legTime;
                        break;
                    }
                    leg++;
                    legTime = parseLong;
                }
                // Each comparison's current leg is found the same way. A runner on an earlier leg
                // makes that leg the common one; a runner on the same leg replaces legStart when
                // its start of that leg is later.
                for (int i4 = 0; i4 < compareSplits.size(); i4++) {
                    ArrayList list = compareSplits.elementAt(i4);
                    int i5 = 0;
                    while (i5 < list.size() - 1) {
                        long parseLong = Long.parseLong((String) ((HashMap) list.get(i5)).get("totaltime_raw"));
                        if (time >= parseLong) {
                            i5++;
                            legTime = parseLong;
                            continue;
                        }
                        if (i5 == leg) {
                            if (legTime > legStart) {
                                legStart = legTime;
                            }
                        } else if (i5 < leg) {
                            legStart = legTime;
                            leg = i5;
                        }
                        break;
                    }
                }
                // On the first leg nobody is shifted, and each runner's window ends at its first
                // split.
                if (leg == 0) {
                    legOffsets[0] = 0L;
                    legStarts[0] = 0L;
                    legEnds[0] = Long.parseLong((String) ((HashMap) splitRows.get(0)).get("totaltime_raw"));
                    int i4 = 0;
                    while (i4 < compareSplits.size()) {
                        ArrayList list = compareSplits.elementAt(i4);
                        i4++;
                        legOffsets[i4] = 0L;
                        legStarts[i4] = 0L;
                        legEnds[i4] = Long.parseLong((String) ((HashMap) list.get(0)).get("totaltime_raw"));
                    }
                } else {
                    // Each runner's offset is its own start of the common leg minus legStart, so
                    // playbackTime + offset lands at the same point in the leg for everyone.
                    // Example: legStart 300000 and a comparison that began this leg at 280000 give
                    // offset −20000. At playbackTime 310000 that runner is shown at 290000, ten
                    // seconds into the leg like the main run.
                    if (splitRows.size() >= leg) {
                        long parseLong = Long.parseLong((String) ((HashMap) splitRows.get(leg - 1)).get("totaltime_raw"));
                        legOffsets[0] = parseLong - legStart;
                        legStarts[0] = parseLong;
                        legEnds[0] = Long.parseLong((String) ((HashMap) splitRows.get(leg)).get("totaltime_raw"));
                    }
                    for (int i4 = 0; i4 < compareSplits.size(); i4++) {
                        ArrayList list = compareSplits.elementAt(i4);
                        if (list.size() > leg) {
                            long parseLong = Long.parseLong((String) ((HashMap) list.get(leg - 1)).get("totaltime_raw"));
                            int i5 = i4 + 1;
                            legOffsets[i5] = parseLong - legStart;
                            legStarts[i5] = parseLong;
                            legEnds[i5] = Long.parseLong((String) ((HashMap) list.get(leg)).get("totaltime_raw"));
                        }
                    }
                }
            }
            int i3 = 1;
            for (Route route : (Vector<Route>) compareRoutes) {
                drawLegRoute(canvas, route, i3, legByLeg);
                i3++;
            }
            drawLegRoute(canvas, mainRoute, 0, legByLeg);
        } else {
            // With comparisons, every track is drawn in its route color; only a main route shown
            // alone is colored by point value.
            boolean uniformColor;
            if (!compareRoutes.isEmpty()) {
                int i3 = 1;
                for (Route route : (Vector<Route>) compareRoutes) {
                    drawRoute(canvas, route, i3, true);
                    i3++;
                }
                uniformColor = true;
            } else {
                uniformColor = false;
            }
            drawRoute(canvas, mainRoute, 0, uniformColor);
            float lastX = 0.0f;
            float lastY = 0.0f;
            // One info box per leg that has points, placed at the leg's last point; the leg
            // numbered getLegCount() − 1 gets its box flipped to the left. After the loop, leg
            // equals the number of such legs, so the extra call shows the next row at the final
            // point; that is the TOTAL row when every leg has points.
            int leg = 0;
            for (ControlPoint controlPoint : (Vector<ControlPoint>) Route.getItems(mainRoute)) {
                if (controlPoint.points.size() > 0) {
                    Punch first = (Punch) controlPoint.points.firstElement();
                    Punch last = (Punch) controlPoint.points.lastElement();
                    PointF screenPoint = mapView.toScreenPoint(new PointF(last.x, last.y));
                    lastX = screenPoint.x;
                    lastY = screenPoint.y;
                    if (showGeneralInfo && viewMode == 0) {
                        drawInfoBox(canvas, leg, leg == mainRoute.getLegCount() - 1, lastX, lastY);
                    }
                    leg++;
                }
            }
            if (showGeneralInfo && viewMode == 0) {
                drawInfoBox(canvas, leg, leg == mainRoute.getLegCount() - 1, lastX, lastY);
            }
        }
        // Draws the scale bar: a translucent rounded box, end ticks and a baseline between
        // getStartX and getEndX. The getScaleMeters value with " m" is written right-aligned at
        // about 20 units per character.
        if (hoverMarker != null) {
            Paint paint2 = new Paint();
            paint2.setStyle(Paint.Style.FILL);
            paint2.setAntiAlias(true);
            hoverMarker.updateScale();
            paint2.setColor(-1593835521);
            canvas.drawRoundRect(new RectF(hoverMarker.getStartX() - mapView.scaleSize(10), hoverMarker.getBaselineY() - mapView.scaleSize(30), hoverMarker.getEndX() + mapView.scaleSize(10), hoverMarker.getBaselineY() + mapView.scaleSize(45)), mapView.scaleSize(10), mapView.scaleSize(10), paint2);
            paint2.setColor(Color.BLACK);
            paint2.setStrokeWidth(mapView.scaleSize(4));
            canvas.drawLine(hoverMarker.getStartX(), hoverMarker.getBaselineY() - mapView.scaleSize(20), hoverMarker.getStartX(), hoverMarker.getBaselineY() + mapView.scaleSize(20), paint2);
            canvas.drawLine(hoverMarker.getEndX(), hoverMarker.getBaselineY() - mapView.scaleSize(20), hoverMarker.getEndX(), hoverMarker.getBaselineY() + mapView.scaleSize(20), paint2);
            canvas.drawLine(hoverMarker.getStartX(), hoverMarker.getBaselineY(), hoverMarker.getEndX(), hoverMarker.getBaselineY(), paint2);
            paint2.setStrokeWidth(mapView.scaleSize(2));
            paint2.setStyle(Paint.Style.FILL);
            paint2.setTextSize(mapView.scaleSize(35));
            String label = Integer.toString(hoverMarker.getScaleMeters()) + " m";
            canvas.drawText(label, hoverMarker.getEndX() - mapView.scaleSize(label.length() * 20), hoverMarker.getBaselineY() + mapView.scaleSize(35), paint2);
        }
    }

    /**
     * Loads the fixed button bitmaps once and picks the play or pause image from paused on every
     * call (play while paused). In viewMode 1 it lays the buttons along the top of touchView:
     * prevLegPos and zoomOutPos from the left, then nextLegPos and zoomInPos, playPausePos against
     * the right edge and restartPos to its left. In any other mode the four hit positions become
     * null, so taps on them are ignored. handleButtonTap calls it after each play/pause toggle.
     */
    final void updateButtonLayout() {
        if (!this.bitmapsLoaded) {
            this.restartBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.restart_button);
            this.zoomInBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.inc_button);
            this.zoomOutBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dec_button);
            this.buttonWidth = this.zoomInBitmap.getWidth();
            this.buttonHeight = this.zoomInBitmap.getHeight();
            this.bitmapsLoaded = true;
        }
        if (this.paused) {
            this.playPauseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.play_button);
        } else {
            this.playPauseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pause_button);
        }
        if (this.viewMode == 1) {
            float scaleSize = (float) this.touchView.scaleSize(30);
            this.prevLegPos = new PointF(scaleSize, ((float) this.touchView.scaleSize(38)) + 10.0f);
            float slowerX = scaleSize + this.touchView.scaleSize(160);
            this.zoomOutPos = new PointF(slowerX, 10.0f);
            float nextX = slowerX + (this.buttonHeight + this.touchView.scaleSize(35));
            this.nextLegPos = new PointF(nextX, ((float) this.touchView.scaleSize(38)) + 10.0f);
            float fasterX = nextX + this.touchView.scaleSize(35);
            this.zoomInPos = new PointF(fasterX, 10.0f);
            float width = this.touchView.getWidth() - this.buttonWidth - this.mapView.scaleSize(30);
            this.playPausePos = new PointF(width, 10.0f);
            this.restartPos = new PointF(width - ((float) (this.buttonHeight + this.touchView.scaleSize(10))), 10.0f);
            return;
        }
        this.zoomInPos = null;
        this.zoomOutPos = null;
        this.restartPos = null;
        this.playPausePos = null;
    }

    /**
     * Formats milliseconds as minutes:seconds with two-digit seconds, unbounded minutes and
     * fractions truncated: 3725000 gives 62:05 and 59940000 gives 999:00.
     */
    final String formatDuration(long j) {
        long j2 = j / 1000;
        long j3 = j2 % 60;
        long j4 = j2 / 60;
        NumberFormat instance = new DecimalFormat("00");
        return Integer.toString((int) j4) + ":" + instance.format(j3);
    }

    // Loads or removes the next selected comparison result.
    final void loadNextComparison() {
        // legIndex is advanced before it is read, and the method returns once it passes
        // legChecked, so a pass over all runners starts with legIndex at -1.
        int i = legIndex + 1;
        legIndex = i;
        if (i >= legChecked.length) {
            return;
        }
        // found becomes the position in compareRoutes of the route labelled like this entry, or -1
        // if that runner is not shown.
        String name = (String) ((HashMap) legList.get(i)).get("name");
        Iterator iterator = compareRoutes.iterator();
        int found = 0;
        while (true) {
            if (!iterator.hasNext()) {
                found = -1;
                break;
            }
            if (((Route) iterator.next()).label.equals(name)) {
                break;
            }
            found++;
        }
        // A checked runner not yet shown is loaded from its local file, or downloaded first when
        // the file is absent; without a network only a toast appears. A checked runner already
        // shown is skipped by moving on to the next entry.
        if (legChecked[legIndex]) {
            if (found == -1) {
                currentName = name;
                currentFile = (String) ((HashMap) legList.get(legIndex)).get("file");
                String path = "/gpsorienteering/result/" + currentFile;
                if (!new File(getFilesDir(), path).exists()) {
                    if (!NetworkUtils.isOnline(this)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                    } else {
                        new CloudFileDownloader().download(this, this, false, 12, TextUtil.removeExtension(currentFile), raceName, false);
                    }
                } else {
                    new LoadResultsTask(this).execute(new String[]{""});
                }
            } else {
                loadNextComparison();
            }
        } else {
            // A shown runner that is no longer checked is removed. compareSplits is changed only
            // for raceType 0, where it holds one entry per route. The recursion then moves on, one
            // call per runner.
            if (found >= 0) {
                compareRoutes.remove(found);
                if (raceType == 0) {
                    compareSplits.remove(found);
                }
                needsRefresh = Boolean.TRUE;
                mapView.invalidate();
            }
            loadNextComparison();
        }
    }

    @Override
    protected final void onActivityResult(int i, int i2, Intent intent) {
        // Any returning activity, including the settings screen started from the menu, causes the
        // preferences to be read again.
        super.onActivityResult(i, i2, intent);
        loadPreferences();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Order matters: infoBox must be looked up before loadPreferences sets its checked state,
        // and the ticker thread starts last, once the views it invalidates exist.
        super.onCreate(bundle);
        ActionBar actionBar = getSupportActionBar();
        actionBar.show();
        actionBar.setDisplayOptions(1, 1);
        actionBar.setDisplayOptions(2, 2);
        Bundle extras = getIntent().getExtras();
        this.resultFile = extras.getString("resultfile");
        this.projection = new MapCalibration(this);
        // mapView receives this activity as its callback. touchView is given mapCallback instead,
        // with zoom mode 1 and hidden zoom buttons, and starts out showing a 100 × 300 white
        // placeholder.
        this.mapView = new ZoomImageView(this, this);
        setTitle(extras.getString("resulttitle"));
        setContentView(R.layout.result_map);
        this.touchLayout = (LinearLayout) findViewById(R.id.layoutTouchView);
        this.touchView = new ZoomImageView(this.mapCallback, this);
        this.touchView.setZoomMode(1);
        this.touchView.hideZoomButtons();
        this.touchView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        this.touchLayout.addView(this.touchView);
        Bitmap createBitmap = Bitmap.createBitmap(100, 300, Bitmap.Config.RGB_565);
        createBitmap.eraseColor(Color.WHITE);
        this.touchView.setImageBitmap(createBitmap);
        this.touchView.invalidate();
        ((CheckBox) findViewById(R.id.playback)).setOnClickListener(this.playbackClick);
        this.legByLegBox = (CheckBox) findViewById(R.id.leg_by_leg);
        this.legByLegBox.setVisibility(View.GONE);
        this.legByLegBox.setOnClickListener(this.legByLegClick);
        this.infoBox = (CheckBox) findViewById(R.id.info);
        this.legByLegBox.setVisibility(View.GONE);
        this.infoBox.setOnClickListener(this.infoClick);
        this.compareButton = (Button) findViewById(R.id.compare);
        this.compareButton.setVisibility(View.GONE);
        this.compareButton.setOnClickListener(this.compareClick);
        loadPreferences();
        // The ticker runs from here until onDestroy sets tickerStopped.
        new MapLoadTask(this).execute(new String[]{""});
        new Thread(this).start();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.result_map_settings, menu);
        return true;
    }

    @Override
    public final void onDestroy() {
        // The flag is set first so the ticker stops posting invalidations; it notices within one
        // 100 ms sleep. The map bitmap is recycled after the superclass call.
        this.tickerStopped = true;
        super.onDestroy();
        if (this.mapBitmap != null) {
            this.mapBitmap.recycle();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the settings item is handled here; its result comes back through onActivityResult,
        // which reloads the preferences.
        if (menuItem.getItemId() != R.id.action_settings) {
            return super.onOptionsItemSelected(menuItem);
        }
        startActivityForResult(new Intent(this, TrackSettingsActivity.class), 19);
        return true;
    }

    @Override
    public final synchronized boolean handleTouch(MotionEvent motionEvent) {
        PointF imagePoint = this.mapView.toImagePoint(new PointF(motionEvent.getX(), motionEvent.getY()));
        float f = imagePoint.x;
        float f2 = imagePoint.y;
        if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            // The 60-pixel radius is divided by the view scale so it can be compared with
            // distances in image pixels.
            double scaleSize = this.mapView.scaleSize(60) / this.mapView.getScale();
            ControlMarker controlMarker = null;
            double d = 10000.0d;
            for (ControlMarker controlMarker3 : (Vector<ControlMarker>) this.routePoints) {
                PointF pixel = this.projection.toPixel(controlMarker3.posX, controlMarker3.posY);
                float dx = f - pixel.x;
                float dy = f2 - pixel.y;
                double sqrt = Math.sqrt((double) ((dy * dy) + (dx * dx)));
                if (sqrt < d && sqrt < scaleSize) {
                    controlMarker = controlMarker3;
                    d = sqrt;
                }
            }
            if (controlMarker != null) {
                if (!controlMarker.code.equals("StartPoint")) {
                    // The TOTAL row is left out, and the first row whose name matches the marker
                    // title wins. With no match, playbackTime stays unchanged.
                    for (int i = 0; i < this.splitRows.size() - 1; i++) {
                        if (((String) ((HashMap) this.splitRows.get(i)).get("name")).equals(controlMarker.title)) {
                            this.playbackTime = Long.parseLong((String) ((HashMap) this.splitRows.get(i)).get("totaltime_raw"));
                            break;
                        }
                    }
                    // Comparison arrivals can only move playbackTime later, so every runner has
                    // reached the tapped control.
                    if (this.legByLeg) {
                        for (int i2 = 0; i2 < this.compareSplits.size(); i2++) {
                            ArrayList arrayList = this.compareSplits.elementAt(i2);
                            int i3 = 0;
                            while (i3 < arrayList.size() - 1) {
                                if (!((String) ((HashMap) arrayList.get(i3)).get("name")).equals(controlMarker.title)) {
                                    i3++;
                                    continue;
                                }
                                long parseLong = Long.parseLong((String) ((HashMap) arrayList.get(i3)).get("totaltime_raw"));
                                if (parseLong > this.playbackTime) {
                                    this.playbackTime = parseLong;
                                }
                                break;
                            }
                        }
                    }
                    return false;
                }
                this.playbackTime = 0;
            }
        }
        return false;
    }

    @Override
    public final void run() {
        while (!this.tickerStopped) {
            try {
                if (this.viewMode == 1) {
                    if (!this.paused && !this.dragging) {
                        synchronized (this) {
                            this.playbackTime += (long) (this.zoomLevel * 100);
                            if (this.playbackTime > this.maxPlaybackTime) {
                                this.playbackTime = this.maxPlaybackTime;
                            } else if (this.playbackTime < 0) {
                                this.playbackTime = 0;
                            }
                        }
                        // postInvalidate is used because this runs off the UI thread.
                        this.touchView.postInvalidate();
                    }
                    this.mapView.postInvalidate();
                }
                Thread.sleep(100);
            } catch (InterruptedException unused) {
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            super.onPrepareOptionsMenu(menu);
        }
        return true;
    }

    @Override
    public final void onFinished(String str, boolean z, String str2) {
        new LoadResultsTask(this).execute(new String[]{""});
    }

    /**
     * Reads the track drawing settings. The color values are stored as strings, so a non-numeric
     * entry makes Integer.parseInt throw. Defaults are line width 8, colorMode 1 and a pace range
     * of 360..600.
     */
    final void loadPreferences() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.lineWidth = defaultSharedPreferences.getInt("track_line_width", 8);
        this.colorMode = defaultSharedPreferences.getInt("color_coding", 1);
        this.greenValue = Integer.parseInt(defaultSharedPreferences.getString("green_value_pace_sec", "360"));
        this.redValue = Integer.parseInt(defaultSharedPreferences.getString("red_value_pace_sec", "600"));
        // colorMode 3 replaces both values with speeds and swaps the keys: redValue takes
        // green_value_speed (default 25) and greenValue takes red_value_speed (default 10).
        // drawRoute's low end is then 10 km/h and its high end 25 km/h.
        if (this.colorMode == 3) {
            this.redValue = Integer.parseInt(defaultSharedPreferences.getString("green_value_speed", "25"));
            this.greenValue = Integer.parseInt(defaultSharedPreferences.getString("red_value_speed", "10"));
        }
        this.showGeneralInfo = defaultSharedPreferences.getBoolean("show_info_general", true);
        this.showInfoA = defaultSharedPreferences.getBoolean("info_A", true);
        this.showInfoB = defaultSharedPreferences.getBoolean("info_B", false);
        this.showInfoC = defaultSharedPreferences.getBoolean("info_C", true);
        this.showInfoD = defaultSharedPreferences.getBoolean("info_D", true);
        this.showInfoE = defaultSharedPreferences.getBoolean("info_E", true);
        this.showInfoF = defaultSharedPreferences.getBoolean("info_F", true);
        this.showInfoG = defaultSharedPreferences.getBoolean("info_G", false);
        this.showInfoH = defaultSharedPreferences.getBoolean("info_H", false);
        this.showInfoI = defaultSharedPreferences.getBoolean("info_I", false);
        // infoBox must already be looked up; onCreate does this before the first call.
        this.infoBox.setChecked(this.showGeneralInfo);
    }

    /**
     * Shows the leg-by-leg box only outside viewMode 0, with at least one comparison and raceType
     * 0, since leg alignment reads the comparison split rows. It also clears needsRefresh.
     */
    static void updateLegBoxVisibility(ResultMapActivity resultMapActivity) {
        if (resultMapActivity.viewMode == 0 || resultMapActivity.compareRoutes.isEmpty()) {
            resultMapActivity.legByLegBox.setVisibility(View.GONE);
        } else if (resultMapActivity.raceType == 0) {
            resultMapActivity.legByLegBox.setVisibility(View.VISIBLE);
        } else {
            resultMapActivity.legByLegBox.setVisibility(View.GONE);
        }
        resultMapActivity.needsRefresh = Boolean.FALSE;
    }

    /**
     * Hit-tests a tap on touchView against the playback buttons in a fixed order and returns true
     * when one is hit. Zoom-in doubles zoomLevel while it is below 100, and zoom-out halves it
     * while it is above 1. Play/pause toggles paused and swaps the button image. Restart sets
     * playbackTime to 0 under the same lock the ticker uses.
     */
    static boolean handleButtonTap(ResultMapActivity resultMapActivity, PointF pointF) {
        if (resultMapActivity.isInsideButton(pointF, resultMapActivity.zoomInPos)) {
            if (resultMapActivity.zoomLevel < 100) {
                resultMapActivity.zoomLevel *= 2;
            }
            return true;
        } else if (resultMapActivity.isInsideButton(pointF, resultMapActivity.zoomOutPos)) {
            if (resultMapActivity.zoomLevel > 1) {
                resultMapActivity.zoomLevel /= 2;
            }
            return true;
        } else if (resultMapActivity.isInsideButton(pointF, resultMapActivity.playPausePos)) {
            resultMapActivity.paused = !resultMapActivity.paused;
            resultMapActivity.updateButtonLayout();
            return true;
        } else if (!resultMapActivity.isInsideButton(pointF, resultMapActivity.restartPos)) {
            return false;
        } else {
            synchronized (resultMapActivity) {
                resultMapActivity.playbackTime = 0;
            }
            return true;
        }
    }

    /**
     * Half-open box test: a button at (x, y) covers x ≤ px < x + buttonWidth and y ≤ py < y +
     * buttonHeight. A null position is never hit.
     */
    private boolean isInsideButton(PointF pointF, PointF pointF2) {
        if (pointF2 == null || pointF.x < pointF2.x || pointF.x >= pointF2.x + ((float) this.buttonWidth) || pointF.y < pointF2.y || pointF.y >= pointF2.y + ((float) this.buttonHeight)) {
            return false;
        }
        return true;
    }

    static void requestRefresh(ResultMapActivity resultMapActivity) {
        resultMapActivity.needsRefresh = Boolean.TRUE;
    }

    /**
     * Cycles through ten colors. The index is reduced by 10 until it is below 10, so 0, 10 and 20
     * share the default color and 13 uses case 3. Negative indices also get the default.
     */
    private int colorForIndex(int i) {
        int i2 = i;
        while (i2 >= 10) {
            i2 -= 10;
        }
        switch (i2) {
            case 1:
                return -6750131;
            case 2:
                return -16734563;
            case 3:
                return -3384320;
            case 4:
                return -4259840;
            case 5:
                return -10551138;
            case 6:
                return -16751804;
            case 7:
                return -2399341;
            case 8:
                return -5398784;
            case 9:
                return -16732160;
            default:
                return -16765505;
        }
    }

    /**
     * Draws runner i's marker on a horizontal axis from x = f to x = f2, with its base on y = f3.
     * Leg ends sit at their cumulative straight-line distance divided by distanceScale, and inside
     * the current leg x is interpolated by time. Example: a leg from 0 ms at x 100 to 60000 ms at
     * x 200, at time 45000, gives 200 − 100 × 15000 / 60000 = 175. Past the last split the marker
     * sits at f2. The main runner's marker (i = 0) is taller, and its x is kept in cursorX.
     */
    static void drawTimeCursor(ResultMapActivity resultMapActivity, Canvas canvas, ArrayList arrayList, float f, float f2, float f3, int i) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLUE);
        int scaleSize = resultMapActivity.mapView.scaleSize(30);
        if (i == 0) {
            scaleSize = resultMapActivity.mapView.scaleSize(40);
        }
        long j = resultMapActivity.playbackTime;
        // Leg-by-leg shifts the time by the runner's offset and holds it at the runner's leg end.
        if (resultMapActivity.legByLeg) {
            j += resultMapActivity.legOffsets[i];
            if (j > resultMapActivity.legEnds[i]) {
                j = resultMapActivity.legEnds[i];
            }
        }
        paint.setColor(resultMapActivity.colorForIndex(i));
        long j2 = 0;
        float f4 = f;
        float f5 = 0.0f;
        boolean z = false;
        for (int i3 = 0; i3 < arrayList.size() - 1; i3++) {
            f5 += Float.parseFloat((String) ((HashMap) arrayList.get(i3)).get("dist"));
            float f6 = (f2 - f) * f5 / resultMapActivity.distanceScale + f;
            long parseLong = Long.parseLong((String) ((HashMap) arrayList.get(i3)).get("totaltime_raw"));
            if (j < parseLong) {
                float f7 = f6 - (f6 - f4) * (parseLong - j) / (parseLong - j2);
                canvas.drawRect(f7 - ((float) resultMapActivity.mapView.scaleSize(3)), f3, f7 + ((float) resultMapActivity.mapView.scaleSize(3)), f3 - ((float) scaleSize), paint);
                if (i == 0) {
                    resultMapActivity.cursorX = f7;
                }
                z = true;
                break;
            }
            j2 = parseLong;
            f4 = f6;
        }
        if (!z) {
            paint.setColor(resultMapActivity.colorForIndex(i));
            canvas.drawRect(f2 - ((float) resultMapActivity.mapView.scaleSize(3)), f3, f2 + ((float) resultMapActivity.mapView.scaleSize(3)), f3 - ((float) scaleSize), paint);
            if (i == 0) {
                resultMapActivity.cursorX = f2;
            }
        }
    }

    /**
     * Reads result file str into route and builds its split rows. With z it is the main run: it
     * also loads the course and map calibration, sets raceName, runnerId and raceType, collects
     * controls, extra controls and walls, and widens the bounds. Without z it is a comparison,
     * whose rows go to compareSplits only for raceType 0. Returns an empty string on success,
     * otherwise a message; map or calibration problems return early, and any exception's message
     * is appended to the failed-to-open text.
     */
    static String loadResults(ResultMapActivity resultMapActivity, String str, Route route, boolean z) {
        String string = resultMapActivity.getString(R.string.msg_failed_to_open_file);
        try {
            RaceRecord raceRecord = new RaceRecord();
            raceRecord.loadResult(resultMapActivity, str);
            boolean isAborted;
            if (z) {
                resultMapActivity.raceName = raceRecord.getRaceName();
                Course courseData = new Course(resultMapActivity.raceName);
                courseData.loadFromFile(resultMapActivity);
                String mapId = courseData.getMapId();
                resultMapActivity.mapId = mapId;
                // An empty map id skips every map check and sets noMapId.
                boolean equals = mapId.equals("");
                resultMapActivity.noMapId = equals;
                if (!equals) {
                    if (!new File(resultMapActivity.getFilesDir(), "/gpsorienteering/mapids/" + new MapFileName(resultMapActivity.mapId).getFileName(resultMapActivity)).exists()) {
                        return resultMapActivity.getString(R.string.msg_map_missing);
                    }
                    if (!resultMapActivity.projection.loadMap(resultMapActivity.mapId)) {
                        return resultMapActivity.getString(R.string.msg_calib_file_missing);
                    }
                    if (!resultMapActivity.projection.isComplete()) {
                        return resultMapActivity.getString(R.string.msg_map_not_calib);
                    }
                }
                resultMapActivity.runnerId = raceRecord.getResultId();
                resultMapActivity.raceType = raceRecord.getRaceType();
                isAborted = raceRecord.isAborted();
                // A result file whose base name ends in ABORTED counts as aborted, whatever the
                // record says.
                if (TextUtil.removeExtension(resultMapActivity.resultFile).endsWith("ABORTED")) {
                    isAborted = true;
                }
                for (ControlMarker controlMarker : (Vector<ControlMarker>) raceRecord.getControls()) {
                    double d6 = controlMarker.posX;
                    double d7 = controlMarker.posY;
                    if (d6 > resultMapActivity.maxLat) {
                        resultMapActivity.maxLat = d6;
                    }
                    if (d6 < resultMapActivity.minLat) {
                        resultMapActivity.minLat = d6;
                    }
                    if (d7 > resultMapActivity.maxLon) {
                        resultMapActivity.maxLon = d7;
                    }
                    if (d7 < resultMapActivity.minLon) {
                        resultMapActivity.minLon = d7;
                    }
                    resultMapActivity.routePoints.add(controlMarker);
                }
                for (ControlMarker controlMarker2 : (Vector<ControlMarker>) raceRecord.getExtraControls()) {
                    double d8 = controlMarker2.posX;
                    double d9 = controlMarker2.posY;
                    if (d8 > resultMapActivity.maxLat) {
                        resultMapActivity.maxLat = d8;
                    }
                    if (d8 < resultMapActivity.minLat) {
                        resultMapActivity.minLat = d8;
                    }
                    if (d9 > resultMapActivity.maxLon) {
                        resultMapActivity.maxLon = d9;
                    }
                    if (d9 < resultMapActivity.minLon) {
                        resultMapActivity.minLon = d9;
                    }
                    resultMapActivity.routePoints.add(controlMarker2);
                }
                resultMapActivity.courseLines = raceRecord.getWalls();
            } else {
                isAborted = false;
            }
            new HashMap();
            ArrayList arrayList = new ArrayList();
            Punch previous = null;
            // Loop state across the whole run: lastLat, lastLon and lastTime describe the previous
            // point, and the last three segment distances and intervals feed the speed smoothing.
            long raceStart = raceRecord.getRaceStart();
            Vector controls = raceRecord.getControls();
            long totalTime = 0L;
            double lastDistance = 0.0d;
            double lastInterval = 0.0d;
            double prevDistance = 0.0d;
            double prevInterval = 0.0d;
            double lastLat = 0.0d;
            double lastLon = 0.0d;
            boolean resumeAfterPause = false;
            long pausedTime = 0L;
            double speed = 0.0d;
            double totalDistance = 0.0d;
            double totalRouteDistance = 0.0d;
            long lastTime = 0L;
            // Leg i − 1 runs from control i − 1 to control i; each leg becomes one ControlPoint
            // holding its points in order.
            for (int i = 1; i < controls.size(); i++) {
                ControlMarker controlMarker3 = (ControlMarker) controls.elementAt(i - 1);
                ControlMarker controlMarker4 = (ControlMarker) controls.elementAt(i);
                RouteRecord leg = raceRecord.getLeg(i - 1);
                float[] fArr = new float[2];
                ControlPoint controlPoint = new ControlPoint();
                controlPoint.active = leg.active;
                controlPoint.valid = leg.valid;
                // The leg's circle radius is the pdop of the last punch in its last log.
                controlPoint.radius = ((PunchLog) leg.getItems().lastElement()).punches.lastElement().pdop;
                for (PunchLog punchLog : (Vector<PunchLog>) leg.getItems()) {
                    for (Punch punch : punchLog.punches) {
                        // Time spent without GPS is left out of the track time.
                        if (resumeAfterPause) {
                            // The gap between the last point before a GPS loss and the first point
                            // after it is added to pausedTime, so later point times close that
                            // gap. Example: a loss after a point at 100000 with the next point at
                            // 160000 adds 60000.
                            pausedTime = punch.time - lastTime + pausedTime;
                            resumeAfterPause = false;
                        }
                        long time = punch.time;
                        double lat = punch.lat;
                        double lon = punch.lon;
                        Location.distanceBetween(lastLat, lastLon, lat, lon, fArr);
                        double distance = fArr[0];
                        double interval = time - lastTime;
                        // The first point of the run has no predecessor, so its distance is set to
                        // 0 and its interval to 3000 ms.
                        if (lastLat == 0.0d) {
                            distance = 0.0d;
                            interval = 3000.0d;
                        }
                        // Speed in km/h smoothed over the last three segments.
                        speed = (prevDistance + lastDistance + distance) * 3600.0d / (prevInterval + lastInterval + interval);
                        // Each stored point gets the speed known when the next point arrives, and
                        // the last point gets its value after the loop. Distances are in metres
                        // and times in milliseconds, so × 3600 gives km/h: three 10 m segments
                        // over 3000 ms each give 30 × 3600 / 9000 = 12.
                        if (previous != null) {
                            previous.value = (float) speed;
                        }
                        // The stored time is relative to the race start, with GPS pauses removed.
                        previous = new Punch(time - raceStart - pausedTime, lat, lon);
                        controlPoint.points.add(previous);
                        // A wall hit is marked only on the first point of its log.
                        if (punchLog.wallHit && punch.equals(punchLog.punches.firstElement())) {
                            previous.wallHit = true;
                        }
                        if (lat > resultMapActivity.maxLat) {
                            resultMapActivity.maxLat = lat;
                        }
                        if (lat < resultMapActivity.minLat) {
                            resultMapActivity.minLat = lat;
                        }
                        if (lon > resultMapActivity.maxLon) {
                            resultMapActivity.maxLon = lon;
                        }
                        if (lon < resultMapActivity.minLon) {
                            resultMapActivity.minLon = lon;
                        }
                        lastLon = lon;
                        prevDistance = lastDistance;
                        prevInterval = lastInterval;
                        lastInterval = interval;
                        lastDistance = distance;
                        lastLat = lat;
                        lastTime = time;
                    }
                    // A log that ends in GPS loss marks its last point; the length of the pause is
                    // measured when the next point arrives.
                    if (punchLog.gpsLost) {
                        previous.gpsLost = true;
                        resumeAfterPause = true;
                    }
                }
                route.addItem(controlPoint);
                // For the split values, dist is the straight-line distance between the controls
                // and actdist the distance along the track.
                long duration = leg.totalDuration();
                Location.distanceBetween(controlMarker3.posX, controlMarker3.posY, controlMarker4.posX, controlMarker4.posY, fArr);
                double legDistance = fArr[0];
                totalTime += duration;
                totalDistance += legDistance;
                double routeDistance = leg.totalDistance();
                totalRouteDistance += routeDistance;
                HashMap hashMap = new HashMap();
                // The last leg is labelled finish, or DNF for an aborted run; other legs carry
                // their number.
                if (i + 1 == controls.size()) {
                    if (isAborted) {
                        hashMap.put("chp", "DNF");
                    } else {
                        hashMap.put("chp", "finish");
                    }
                } else {
                    hashMap.put("chp", Integer.toString(i));
                }
                hashMap.put("name", controlMarker4.title);
                hashMap.put("totaltime_raw", Long.toString(totalTime));
                hashMap.put("time", resultMapActivity.formatDuration(duration));
                hashMap.put("total", resultMapActivity.formatDuration(totalTime));
                hashMap.put("dist", Integer.toString((int) legDistance));
                hashMap.put("actdist", Integer.toString((int) routeDistance));
                // Extra distance is the track's excess over the straight line in percent, never
                // below 0: 400 m straight and 520 m run give +30%.
                hashMap.put("extradist", "+" + Integer.toString(Math.max(0, ((int) ((100.0d * routeDistance) / legDistance)) - 100)) + "%");
                double durationMs = duration * 1000L;
                // Pace is milliseconds per km shown as minutes:seconds, capped at 59940000 ms
                // (999:00). 240000 ms over 800 m gives 300000, which is 5:00. A zero straight
                // distance with a positive duration also ends at the cap.
                hashMap.put("pace", resultMapActivity.formatDuration(Math.min(59940000L, (long) (durationMs / legDistance))) + "  ");
                if (routeDistance == 0.0d) {
                    hashMap.put("routepace", resultMapActivity.formatDuration(59940000L) + "  ");
                } else {
                    hashMap.put("routepace", resultMapActivity.formatDuration(Math.min(59940000L, (long) (durationMs / routeDistance))) + "  ");
                }
                // Speed in km/h with one decimal: 800 m in 240000 ms gives 12.0.
                hashMap.put("speed", String.format("%.1f", (legDistance * 3600.0d) / ((double) duration)));
                hashMap.put("routespeed", String.format("%.1f", (routeDistance * 3600.0d) / ((double) duration)));
                arrayList.add(hashMap);
            }
            // For a result with no points, previous is still null here; the resulting exception is
            // caught below and returned as a failure message.
            previous.value = (float) speed;
            // The closing TOTAL row holds the same fields for the whole run, without a name.
            HashMap hashMap = new HashMap();
            hashMap.put("chp", "TOTAL");
            hashMap.put("time", resultMapActivity.formatDuration(totalTime));
            hashMap.put("total", resultMapActivity.formatDuration(totalTime));
            hashMap.put("totaltime_raw", Long.toString(totalTime));
            hashMap.put("dist", Integer.toString((int) totalDistance));
            hashMap.put("actdist", Integer.toString((int) totalRouteDistance));
            hashMap.put("extradist", "+" + Integer.toString(Math.max(0, ((int) ((totalRouteDistance * 100.0d) / totalDistance)) - 100)) + "%");
            double totalMs = totalTime * 1000L;
            hashMap.put("pace", resultMapActivity.formatDuration(Math.min(59940000L, (long) (totalMs / totalDistance))) + "  ");
            if (totalRouteDistance == 0.0d) {
                hashMap.put("routepace", resultMapActivity.formatDuration(59940000L) + "  ");
            } else {
                hashMap.put("routepace", resultMapActivity.formatDuration(Math.min(59940000L, (long) (totalMs / totalRouteDistance))) + "  ");
            }
            hashMap.put("speed", String.format("%.1f", (totalDistance * 3600.0d) / ((double) totalTime)));
            hashMap.put("routespeed", String.format("%.1f", (totalRouteDistance * 3600.0d) / ((double) totalTime)));
            arrayList.add(hashMap);
            // The main run's rows replace splitRows and set the time-cursor scale. A comparison's
            // rows are kept only for raceType 0, matching how loadNextComparison removes them.
            if (z) {
                resultMapActivity.splitRows = arrayList;
                resultMapActivity.distanceScale = (float) totalDistance;
                resultMapActivity.totalSeconds = totalTime;
            } else if (resultMapActivity.raceType == 0) {
                resultMapActivity.compareSplits.add(arrayList);
            }
            return "";
        } catch (Exception e) {
            return string + " " + e.getMessage();
        }
    }

    /**
     * Rebuilds the comparison menu from the sorted results. Every entry is numbered by rank from
     * 1, the main runner included, and labelled with the name plus DNF, DSQ or the formatted time,
     * tested in that order. The main runner's label goes to mainRoute.label, and all others fill
     * legNames and legList in order. legChecked is replaced only when its length changes, so
     * earlier selections survive a rebuild with the same count.
     */
    static void buildLegNames(ResultMapActivity resultMapActivity) {
        resultMapActivity.legList.clear();
        new Vector();
        Vector sortedResults = resultMapActivity.raceData.getSortedResults();
        // Sized for every result but one, because the main runner is kept out.
        resultMapActivity.legNames = new String[(sortedResults.size() - 1)];
        if (resultMapActivity.legChecked.length != resultMapActivity.legNames.length) {
            resultMapActivity.legChecked = new boolean[(sortedResults.size() - 1)];
        }
        new HashMap();
        Iterator it = sortedResults.iterator();
        int i = 0;
        int i2 = 1;
        while (it.hasNext()) {
            Checkpoint checkpoint = (Checkpoint) it.next();
            String num = Integer.toString(i2);
            StringBuilder sb = new StringBuilder();
            sb.append(num);
            sb.append(". ");
            String str = checkpoint.username;
            if (checkpoint.aborted) {
                str = str + " DNF";
            } else if (checkpoint.forcedPunch) {
                str = str + " DSQ";
            } else {
                str = str + " " + resultMapActivity.formatDuration(checkpoint.time);
            }
            sb.append(str);
            String sb2 = sb.toString();
            if (!checkpoint.resultId.equals(resultMapActivity.runnerId)) {
                resultMapActivity.legNames[i] = sb2;
                HashMap hashMap = new HashMap();
                hashMap.put("name", sb2);
                hashMap.put("file", checkpoint.fileName);
                resultMapActivity.legList.add(hashMap);
                i++;
            } else {
                resultMapActivity.mainRoute.label = sb2;
            }
            i2++;
        }
    }
}
