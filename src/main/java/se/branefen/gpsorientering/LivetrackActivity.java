/*
 * Shows a course's walls and controls over a calibrated map image, or over a background drawn by
 * MapRenderer from the course bounds when no image was loaded, and can animate live runner
 * positions. onCreate loads the course and decides whether it is hidden before the start opens. It
 * decodes the map at coarser sample sizes until it fits, fits the view to the control bounds and,
 * for shared live courses, subscribes to the runners node and starts the animation thread. run()
 * advances each runner's scale field every 100 ms, and draw() uses that field to place the runner
 * between its last two fixes. handleTouch builds the runner-choice dialog from remoteNames and
 * runners, and onDestroy stops the thread and removes the database listeners.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.AppCompatDelegateImpl;

import app.mapimport.Checkpoint;
import app.mapimport.MapFileName;
import app.mapimport.MapOverlay2;
import app.mapimport.Overlay;
import app.mapimport.PointPair;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import render.MapRenderer;
import util.TextUtil;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Serves as the screen, as the overlay whose draw and handleTouch the map view calls (it is passed
 * twice to the ZoomImageView constructor), and as the Runnable for the animation thread.
 */
public class LivetrackActivity extends AppCompatActivity implements MapOverlay2, Overlay, Runnable {
	
	/**
	 * Read from the "courseid" intent extra; it also names the live tracking node this screen
	 * listens to.
	 */
	String courseId;
	Course course;
	ZoomImageView mapView = null;
	private Bitmap mapBitmap = null;
	/**
	 * Set in onCreate; when false, no map image is decoded and draw renders a plain background
	 * instead.
	 */
	private boolean mapFileExists = false;
	/**
	 * Converts latitude and longitude to image pixels and metres to map distance; it must be
	 * loaded and complete before the map image is used.
	 */
	MapCalibration calibration = null;
	/**
	 * An empty value means the course has no map, which onCreate accepts only with at least two
	 * controls.
	 */
	String mapId = "";
	/**
	 * When true, draw shows only a notice text and skips the course, runners and scale bar.
	 */
	private boolean hideBeforeOpen = false;
	
	/**
	 * Decoded on the first live draw and placed 25 px in from the top right; handleTouch hit-tests
	 * the same rectangle.
	 */
	private Bitmap liveIcon = null;
	private int liveIconWidth = 0;
	private int liveIconHeight = 0;
	/**
	 * Stays null until the first live draw, so handleTouch ignores taps made before that.
	 */
	private PointF liveIconPos = null;
	
	private ScaleBar scaleBar = null;
	
	private boolean liveTracking = false;
	
	boolean showLabels = true;
	
	/**
	 * Points at live_tracking/<courseId>; it stays null when live tracking is off, which onDestroy
	 * checks before removing listeners.
	 */
	DatabaseReference database = null;
	private ValueEventListener runnersCallback = null;
	private Thread animationThread = null;
	/**
	 * Keys are runner ids matched against MapSettings.courseName; values are the labels shown in
	 * the choice dialog.
	 */
	HashMap remoteNames = new HashMap();
	/**
	 * Maps a database child name to that runner's MapSettings; draw and the animation thread both
	 * iterate it, and onDestroy removes each entry's listener.
	 */
	HashMap runners = new HashMap();
	// The first runners (up to 10) are shown without asking, until the user chooses them.
	boolean addLiveUsers = true;
	
	/**
	 * Rebuilt on each dialog open as a TreeMap keyed "label:index", so entries come out sorted by
	 * label text and line up with choiceLabels.
	 */
	AbstractMap runnerChoices = new HashMap(); 
	/**
	 * Parallel to choiceChecked and to the iteration order of runnerChoices; all three are rebuilt
	 * together in handleTouch.
	 */
	private String [] choiceLabels = null;
	boolean[] choiceChecked = new boolean[0];

	// Registers a listener for the given child below the live tracking node of the course
	static ValueEventListener listenForRunner(LivetrackActivity activity, String childName)
	{
		// The listener is returned so the caller can keep it; removing it later needs the same
		// instance. database must be non-null, that is, live tracking on.
		CallbackListener listener = new CallbackListener(activity, 0);
		activity.database.child(childName).addValueEventListener(listener);
		return listener;
	}

    /**
     * Returns the smallest non-negative lapCount no runner uses yet, which picks a colour not yet
     * shown. With lapCounts {0, 1, 3} it tries 0 and 1, finds both used, and returns 2. An empty
     * runners map gives 0. Each candidate rescans all runners, so the cost grows with the square
     * of the runner count.
     */
    static int firstFreeLapCount(LivetrackActivity activity)
    {
    	boolean hasLapCount = true;
    	int currentLapCount = 0;
    	while (hasLapCount)
    	{
    		hasLapCount = false;
    		for (MapSettings value: (Collection<MapSettings>) activity.runners.values())
    		{   			
    			if (value.lapCount == currentLapCount) {
    				hasLapCount = true;
    				break;
    			}
    		}
    		if (hasLapCount) {
    			currentLapCount++;
    		}
    	}
    	return currentLapCount;    	
    }
	
	/**
	 * Draws a start bar through the center, at right angles to angle, reaching radius to each
	 * side. Angles here are shifted by 90 and 180, so they are in degrees, as TextUtil.moveX and
	 * moveY take them.
	 */
	private void drawStartLine(Canvas canvas, float centerX, float centerY, float radius, double angle, boolean solid, Paint paint) {
		// Both bar ends lie perpendicular to the course direction, 90 degrees each way from angle.
		float leftX = TextUtil.moveX(centerX, angle + 90, radius);
		float leftY = TextUtil.moveY(centerY, angle + 90, radius);
		
		float rightX = TextUtil.moveX(centerX, angle - 90, radius);
		float rightY = TextUtil.moveY(centerY, angle - 90, radius);		
		
		// Draw start line
		if (solid) {
			// A solid bar is drawn as two parallel lines, each a tenth of the radius ahead of or
			// behind the centre, giving a double line.
			float diff = radius / 10;
			canvas.drawLine(TextUtil.moveX(leftX, angle, diff), TextUtil.moveY(leftY, angle, diff), TextUtil.moveX(rightX, angle, diff), TextUtil.moveY(rightY, angle, diff), paint);
			canvas.drawLine(TextUtil.moveX(leftX, angle - 180, diff), TextUtil.moveY(leftY, angle - 180, diff), TextUtil.moveX(rightX, angle - 180, diff), TextUtil.moveY(rightY, angle - 180, diff), paint);
		}
		else {
			canvas.drawLine(leftX, leftY, rightX, rightY, paint);
		}
		
		// Draw small lines at the ends of the start line
		float diff = radius / 3;
		float leftX1 = TextUtil.moveX(leftX, angle - 180, diff);
		float leftY1 = TextUtil.moveY(leftY, angle - 180, diff);
		float leftX2 = TextUtil.moveX(leftX, angle, diff);
		float leftY2 = TextUtil.moveY(leftY, angle, diff);		

		float rightX1 = TextUtil.moveX(rightX, angle - 180, diff);
		float rightY1 = TextUtil.moveY(rightY, angle - 180, diff);
		float rightX2 = TextUtil.moveX(rightX, angle, diff);
		float rightY2 = TextUtil.moveY(rightY, angle, diff);

		canvas.drawLine(leftX1, leftY1, leftX2, leftY2, paint);
		canvas.drawLine(rightX1, rightY1, rightX2, rightY2, paint);		
	}
	
	/**
	 * Unlike drawStartLine, rotation is in radians. sideLenght is the distance from the centre to
	 * each vertex, not the side length. The vertices are 120 degrees apart and the first points
	 * along rotation, so -PI/2 points straight up on screen. doubleTriangle adds an X whose arms
	 * reach crossLenght along each axis.
	 */
	private void drawTriangle(Canvas canvas, Paint paint, boolean doubleTriangle, float x, float y, float sideLenght, double rotation, int crossLenght) {
		double triangleRotation = rotation;
		double triangleRotation1 = rotation + 2 * Math.PI / 3;
		double triangleRotation2 = rotation + 4 * Math.PI / 3;
		
		float x1 = (float)(x + sideLenght * Math.cos(triangleRotation));
		float y1 = (float)(y + sideLenght * Math.sin(triangleRotation));
		
		float x2 = (float)(x + sideLenght * Math.cos(triangleRotation1));
		float y2 = (float)(y + sideLenght * Math.sin(triangleRotation1));
		
		float x3 = (float)(x + sideLenght * Math.cos(triangleRotation2));
		float y3 = (float)(y + sideLenght * Math.sin(triangleRotation2));
		
		canvas.drawLine(x1, y1, x2, y2, paint);
		canvas.drawLine(x2, y2, x3, y3, paint);
		canvas.drawLine(x3, y3, x1, y1, paint);
		
		if (doubleTriangle) {
			canvas.drawLine(x - crossLenght, y - crossLenght, x + crossLenght, y + crossLenght, paint);
			canvas.drawLine(x - crossLenght, y + crossLenght, x + crossLenght, y - crossLenght, paint);
		}
		
	}

	/**
	 * Redrawn on every view invalidation, including the ten-per-second ticks from run(). All sizes
	 * go through scaleSize, so strokes and text keep the same relative size on every
	 * display.
	 */
	@Override
	public final void draw(Canvas canvas) {
		// A null bitmap means onCreate decoded no image, so a light background the size of the
		// view is rendered once from the course bounds and reused on later frames.
		if (mapBitmap == null) {
			mapBitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);  
			mapBitmap.eraseColor(0xFFF0F0F0);
			
			MapRenderer mapRenderer = new MapRenderer();
			mapRenderer.render(calibration, mapBitmap, course.getMaxLat(),
					course.getMinLon(), course.getMinLat(), course.getMaxLon());
			
			mapView.setImageBitmap(mapBitmap);
		}
		
		// Paints are rebuilt each frame because scaleSize depends on the current display.
		Paint normalPaint = new Paint();
        normalPaint.setStyle(Paint.Style.STROKE);
        normalPaint.setStrokeWidth(mapView.scaleSize(4));
        normalPaint.setAntiAlias(true);
        normalPaint.setColor(0xAFFF00FF);
        
        Paint circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(mapView.scaleSize(4));
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(0xAFFF00FF);
        
        Paint wallPaint = new Paint();
        wallPaint.setStyle(Paint.Style.STROKE);
        wallPaint.setStrokeWidth(mapView.scaleSize(6));
        wallPaint.setAntiAlias(true);
        wallPaint.setColor(0xFFFF0000);

        Paint dashPaint = new Paint();
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(mapView.scaleSize(2));
        dashPaint.setAntiAlias(true);
        dashPaint.setColor(Color.GRAY);
        dashPaint.setPathEffect(new DashPathEffect(new float[] {mapView.scaleSize(10), mapView.scaleSize(10)}, 0));
        
        // Despite the name, this and outerCircleDiameter are used as radii in drawCircle and
        // drawStartLine.
        float circleDiameter = mapView.scaleSize(15);
        int crossLength = mapView.scaleSize(8);
        
        if (hideBeforeOpen)
        {
            normalPaint.setTextSize(mapView.scaleSize(40));
            normalPaint.setColor(0xFF000000);
            normalPaint.setStyle(Paint.Style.FILL);
            float x = mapView.scaleSize(50);
            float y = mapView.scaleSize(50);
            canvas.drawText(getString(R.string.hide_before_open),
                            x, y, normalPaint); 
        }
        else {
        	float outerCircleDiameter = 0;
        	// Once 15 m on the map is larger on screen than the minimum radius, control circles
        	// take their true 15 m size and get centre crosses. For example, 15 m at 30 image px
        	// and zoom 2 gives 60 px, which is used if the minimum is smaller.
        	boolean triangle = calibration.toMapDistance(15.0) * mapView.getScale() > circleDiameter;
        	if (triangle) {
        		outerCircleDiameter = (int)(calibration.toMapDistance(15.0) * mapView.getScale());
        	}
        	else {
        		outerCircleDiameter = circleDiameter;
        	}
        	// Start bars grow the same way, using 25 m instead of 15 m.
        	if (calibration.toMapDistance(25.0) * mapView.getScale() > circleDiameter) {
        		circleDiameter = (int)(calibration.toMapDistance(25.0) * mapView.getScale());
        	}

        	// The clamp is applied before scaleSize, so the font follows the circle size between
        	// 35 and 200 units.
        	float fontSize = (int)(Math.min(Math.max(35, outerCircleDiameter), 200));

        	fontSize = mapView.scaleSize((int)fontSize);
        	// 0.57 of the font size is taken as the average glyph width; titles are shifted left
        	// by half their estimated width to centre them.
        	float fontWidth = fontSize * 0.57f;
        	float fontOffset = fontWidth / 2;

        	normalPaint.setTextSize(fontSize);
        	for (PointPair wall: (Vector<PointPair>) course.getWalls()) {

        		PointF pointImage = calibration.toPixel(wall.getFirst().latitude, wall.getFirst().longitude);
        		PointF pointScreen = mapView.toScreenPoint(pointImage);
        		float mx = pointScreen.x;
        		float my = pointScreen.y;

        		pointImage = calibration.toPixel(wall.getSecond().latitude, wall.getSecond().longitude);
        		pointScreen = mapView.toScreenPoint(pointImage);
        		float mx1 = pointScreen.x;
        		float my1 = pointScreen.y;


        		canvas.drawLine(mx, my, mx1, my1, wallPaint);
        	}

        	// Holds the screen position of the previous control, because each control's symbol and
        	// connecting line need the control before it.
        	float px = 0;
        	float py = 0;
        	int index = 0;
        	ControlMarker previousControl = null;
        	// The first control is drawn only at the second pass, once the direction to the second
        	// control is known; at index 0 the loop just records it.
        	for (ControlMarker control : (Vector<ControlMarker>) course.getControls()) {
        		boolean isPrimary = control.isPrimary();
        		boolean isFinish = index == course.getControlCount() - 1;
        		PointF pointImage = calibration.toPixel(control.posX, control.posY);
        		PointF pointScreen = mapView.toScreenPoint(pointImage);

        		float mx = pointScreen.x;
        		float my = pointScreen.y;

        		normalPaint.setStyle(Paint.Style.STROKE);
        		ControlMarker lastControl = previousControl;
        		if (course.getControlCount() == 1) { // single control
        			if (!isPrimary) {
        				drawTriangle(canvas, normalPaint, triangle, mx, my, outerCircleDiameter, -Math.PI/2, crossLength);
        			}
        			else {
        				// 1000.0 marks an angle that is not set yet; a lone start control then
        				// gets 90.
        				if (control.scale == 1000.0)
        					control.scale = 90;

        				drawStartLine(canvas, mx, my, circleDiameter, control.scale, false, circlePaint);
        			}
        		}
        		else if (index == 1) {
        			if (!lastControl.isPrimary()) {
        				// The start triangle points from the first control toward the second.
        				double angle = Math.atan2(my - py, mx - px);
        				drawTriangle(canvas, normalPaint, triangle, px, py, outerCircleDiameter, angle, crossLength);
        			}
        			else {
        				double c1Rot = lastControl.scale;
        				if (c1Rot == 1000.0) {
        					// The derived angle is stored back in the control, so later frames
        					// reuse it instead of recomputing it.
        					c1Rot = TextUtil.angleOf(py - my, mx - px);
        					lastControl.scale = TextUtil.normalizeAngle(c1Rot + 90);
        					c1Rot = lastControl.scale;
        				}
        				drawStartLine(canvas, px, py, circleDiameter, c1Rot, false, circlePaint);
        				normalPaint.setStyle(Paint.Style.FILL);
        				canvas.drawText("S", px - mapView.scaleSize(20), py - circleDiameter - mapView.scaleSize(15), normalPaint);
        			}
        		}

        		// Controls after the first are drawn as a circle, or as a start bar when isPrimary
        		// is true; a primary last control gets the solid double bar.
        		if (index > 0) {
        			if (!isPrimary) {
        				normalPaint.setStyle(Paint.Style.STROKE);
        				canvas.drawCircle(mx, my, outerCircleDiameter, normalPaint);

        				if (triangle) {
        					float diff = crossLength;
        					canvas.drawLine(mx - diff, my - diff, mx + diff, my + diff, normalPaint);
        					canvas.drawLine(mx - diff, my + diff, mx + diff, my - diff, normalPaint);
        				}
        				if (isFinish) //  If this is the last control => the finish, draw the small circle
        					canvas.drawCircle(mx, my, (int)(outerCircleDiameter*0.70), normalPaint); // This is the finish
        				previousControl = control;
        			}
        			else {
        				double controlScale = control.scale;
        				// If no angle is set, derive it from the direction from the previous control
        				if (controlScale == 1000.0) {
        					controlScale = TextUtil.angleOf(py - my, mx - px);
        					control.scale = TextUtil.normalizeAngle(controlScale + 90);
        					controlScale = control.scale;
        				}

        				previousControl = control;
        				drawStartLine(canvas, mx, my, circleDiameter, controlScale, isFinish, circlePaint);
        			}

        			if (!isFinish) {
        				normalPaint.setStyle(Paint.Style.FILL);
        				// Both branches above have just set previousControl to this control, so
        				// the title is the current control's.
        				String title = previousControl.title;
        				if (!(previousControl.label.equals("")))
        					title += "-" + previousControl.label;
        				// Race type 2 appends the control's sequence value as points, for example
        				// "[3p]".
        				if (course.getRaceType() == 2)
        					title += "[" + Integer.toString(previousControl.sequence) + "p]";

        				float offset = isPrimary ? circleDiameter : outerCircleDiameter;
        				canvas.drawText(title, mx - title.length() * fontOffset, my - offset - mapView.scaleSize(15), normalPaint);
        			}

        			// Lines between consecutive controls are only drawn for race type 0
        			if (course.getRaceType() == 0) {
        				float dx = mx - px;
        				float dy = my - py;

        				float distance = (float) Math.sqrt(dx * dx + dy * dy);
        				// Lines are skipped when controls overlap. factor trims one circle radius
        				// at each non-primary end so the line stops at the circle edge. With a
        				// distance of 200 and radius 40, factor is 0.2 and the end lands 40 px
        				// short of the control.
        				if (distance > outerCircleDiameter) {
        					float factor = outerCircleDiameter / distance;
        					float startX = px;
        					float startY = py;
        					float endX = mx;
        					float endY = my;
        					
        					if (!isPrimary) {
        						endX = px * factor + mx * (1-factor);
        						endY = py * factor + my * (1-factor);
        					}
        					if (!lastControl.isPrimary()) {
        						startX = px * (1-factor) + mx * factor;
        						startY = py * (1-factor) + my * factor;
        					}
        					
        					canvas.drawLine(startX, startY, endX, endY, normalPaint);
        				}
        			}
        		}
        		else {
        			previousControl = control;
        		}
        		index++;
        		px = mx;
        		py = my;
        	}
        	
            if (liveTracking) {
        		// Decoded lazily because the view width is needed to place the icon.
        		if (liveIcon == null) {
                	liveIcon = BitmapFactory.decodeResource(getResources(), R.drawable.live_tracking_icon_white);
                	liveIconWidth = liveIcon.getWidth();
                	liveIconHeight = liveIcon.getHeight();
                	liveIconPos = new PointF(mapView.getWidth() - liveIconWidth - 25, 25);
                }
            
        		long now = System.currentTimeMillis();
				for (MapSettings mapSettings : (Collection<MapSettings>)runners.values()) {
					// Runners with no fix yet are not drawn.
					if (mapSettings.endPoint != null) {
						PointF endPos = calibration.toPixel(mapSettings.endPoint.lat, mapSettings.endPoint.lon);
						PointF endPosScr = mapView.toScreenPoint(endPos);
						
						PointF startPosScr = endPosScr;
						if (mapSettings.startPoint != null) {
							PointF startPos = calibration.toPixel(mapSettings.startPoint.lat, mapSettings.startPoint.lon);
							startPosScr = mapView.toScreenPoint(startPos);
						}
						
						// scale runs from 0 to 5000 along the start-to-end fix segment; the tip is
						// at scale/5000 and the tail 100 steps behind, or 1/50 of the segment. At
						// scale 2500 the tip is halfway and the tail at 48%. Without a startPoint,
						// dx and dy are 0 and the runner shows as a dot.
						float dx = endPosScr.x - startPosScr.x;
						float dy = endPosScr.y - startPosScr.y;
						float tailX = startPosScr.x + (((float)(mapSettings.scale - 100)) * dx / 5000.0f);
						float tailY = startPosScr.y + (((float)(mapSettings.scale - 100)) * dy / 5000.0f);
						
						float pxDraw = startPosScr.x + (((float)(mapSettings.scale)) * dx / 5000.0f);
						float pyDraw = startPosScr.y + (((float)(mapSettings.scale)) * dy / 5000.0f);						
						
						normalPaint.setStyle(Paint.Style.FILL);
						normalPaint.setStrokeWidth(mapView.scaleSize(5));
						int color;
						if (now - mapSettings.endPoint.time < 30 * 1000) { // Live if last signal was less than 30 seconds old
							int colorIndex;
							// Reduces lapCount to its last decimal digit for non-negative values,
							// so 13 picks case 3 and 10 picks the default colour, as 0 does.
							for (colorIndex = mapSettings.lapCount; colorIndex >= 10; colorIndex -= 10)
								;
							switch (colorIndex) {
								case 1:
									color = 0xFF99004D;
									break;
								case 2:
									color = 0xFF00A69D;
									break;
								case 3:
									color = 0xFFCC5C00;
									break;
								case 4:
									color = 0xFFBF0000;
									break;
								case 5:
									color = 0xFF5F009E;
									break;
								case 6:
									color = 0xFF006344;
									break;
								case 7:
									color = 0xFFDB6393;
									break;
								case 8:
									color = 0xFFAD9F00;
									break;
								case 9:
									color = 0xFF00B000;
									break;
								default:
									color = 0xFF002DBF;
									break;
							}
						}
						else {
							// A runner whose last fix is 30 s old or more is drawn in grey.
							color = Color.GRAY;
						}
						normalPaint.setColor(color);
						normalPaint.setTextSize(mapView.scaleSize(25));
						canvas.drawLine(pxDraw, pyDraw, tailX, tailY, normalPaint);

						int arrowSize = mapView.scaleSize(21);
						
						Paint arrowPaint = new Paint();
						arrowPaint.setStrokeWidth(2);
						arrowPaint.setColor(color);
						arrowPaint.setStyle(Paint.Style.FILL);
						arrowPaint.setAntiAlias(true);
						
						// A zero-length segment has no direction, so a dot stands in for the
						// arrow.
						if (pxDraw == tailX && pyDraw == tailY) {
							canvas.drawCircle(pxDraw, pyDraw, arrowSize / 2, arrowPaint);
						}
						else {
							// The arrowhead is a four-point dart: the tip lies arrowSize ahead,
							// the wings sit at plus and minus 144 degrees, and a notch is 0.3 of
							// the size behind the centre.
							double rad = Math.atan2(pyDraw - tailY, pxDraw - tailX);
							
							float ax1 = (float)(pxDraw + arrowSize * Math.cos(rad));
							float ay1 = (float)(pyDraw + arrowSize * Math.sin(rad));
							float ax2 = (float)(pxDraw + arrowSize * Math.cos(rad + Math.PI * 0.8));
							float ay2 = (float)(pyDraw + arrowSize * Math.sin(rad + Math.PI * 0.8));
							float ax3 = (float)(pxDraw + arrowSize * 0.3 * Math.cos(rad + Math.PI));
							float ay3 = (float)(pyDraw + arrowSize * 0.3 * Math.sin(rad + Math.PI));
							float ax4 = (float)(pxDraw + arrowSize * Math.cos(rad + Math.PI * 1.2));
							float ay4 = (float)(pyDraw + arrowSize * Math.sin(rad + Math.PI * 1.2));
							
						    Path shape = new Path();
						    shape.setFillType(Path.FillType.EVEN_ODD);
						    shape.moveTo(ax1, ay1);
						    shape.lineTo(ax2, ay2);
						    shape.lineTo(ax3, ay3);
						    shape.lineTo(ax4, ay4);
						    shape.lineTo(ax1, ay1);
						    shape.close();
	
						    canvas.drawPath(shape, arrowPaint);
						}
						
						String caption = mapSettings.courseCode;

						if (mapSettings.startTime != 0) {
							// The shown clock runs from 5 s before the fix time up to the fix time
							// as scale goes from 0 to 5000, in step with the motion. With a fix at
							// start + 65000 ms, elapsedTime 0 and scale 2500, it shows 62500 ms,
							// which is "1:02".
							long timeMillis = mapSettings.endPoint.time - 5000 + mapSettings.scale;
	
							timeMillis -= mapSettings.startTime;
							timeMillis -= mapSettings.elapsedTime;
							timeMillis = Math.max(0, timeMillis);

	                        // With an end time set, the clock stops at the final time. Once the
	                        // animation completes or passes it, version is set to 2 so the
	                        // finished label appears.
	                        if (mapSettings.endTime != 0) {
	                        	long finalMillis = mapSettings.endTime - mapSettings.startTime;
	                        	finalMillis -= mapSettings.elapsedTime;
	                        	if (mapSettings.scale >= 5000 || timeMillis > finalMillis) {
	                        		mapSettings.version = 2;
	                        		timeMillis = finalMillis;
	                        	}
	                        }
	
							long secondsTotal = timeMillis / 1000;
							long seconds = secondsTotal % 60;
							// Minutes are not wrapped into hours, so 75 minutes shows as "75:00".
							long minutes = secondsTotal / 60;
							
							NumberFormat formatter = new DecimalFormat("00");
							caption += (" " + Integer.toString((int)minutes) + ":" + formatter.format(seconds));
						}
						
						// version values 2, 3 and 4 add the finished, aborted and paused labels;
						// other values add nothing.
						int version = mapSettings.version;
						if (version == 2) {
							caption += (" " + getString(R.string.finished));
						}
						else if (version == 3) {
							caption += (" " + getString(R.string.race_aborted));
						}
						else if (version == 4) {
							caption += (" " + getString(R.string.paused));
						}
						canvas.drawText(caption, pxDraw + mapView.scaleSize(25), pyDraw, normalPaint);
					}
				}
				Paint iconPaint = new Paint();
				iconPaint.setAntiAlias(true);
				iconPaint.setStyle(Paint.Style.FILL);
				// The icon's background turns green as soon as any runner is known; taps only open
				// the dialog in that state.
				if (remoteNames.size() > 0 || runners.size() > 0)
					iconPaint.setColor(0xFF8BAC46);
				else
					iconPaint.setColor(Color.LTGRAY);
				canvas.drawCircle(liveIconPos.x + liveIconWidth / 2, liveIconPos.y + liveIconHeight / 2, liveIconWidth / 2 + 15, iconPaint);
				canvas.drawBitmap(liveIcon, liveIconPos.x, liveIconPos.y, null);
            }
            
            if (scaleBar != null) {
            	// The scale bar is recomputed every frame because zooming changes how many metres
            	// its length covers.
            	scaleBar.updateScale();

               	normalPaint.setStyle(Paint.Style.FILL);
                normalPaint.setColor(0xA0FFFFFF);
                canvas.drawRoundRect(new RectF(scaleBar.getStartX() - mapView.scaleSize(10), scaleBar.getBaselineY() - mapView.scaleSize(30),
                		scaleBar.getEndX() + mapView.scaleSize(10), scaleBar.getBaselineY() + mapView.scaleSize(45)),
                		mapView.scaleSize(10), mapView.scaleSize(10), normalPaint);
                
                normalPaint.setColor(0xFF000000);
                normalPaint.setStrokeWidth(mapView.scaleSize(4));
                
               	canvas.drawLine(scaleBar.getStartX(), scaleBar.getBaselineY() - mapView.scaleSize(20), scaleBar
                		.getStartX(), scaleBar.getBaselineY() + mapView.scaleSize(20), normalPaint);
               	
               	canvas.drawLine(scaleBar.getEndX(), scaleBar.getBaselineY() - mapView.scaleSize(20), scaleBar
                		.getEndX(), scaleBar.getBaselineY() + mapView.scaleSize(20), normalPaint);
                
                canvas.drawLine(scaleBar.getStartX(), scaleBar.getBaselineY(), scaleBar
                        .getEndX(), scaleBar.getBaselineY(), normalPaint);
                
                normalPaint.setStrokeWidth(mapView.scaleSize(2));
                normalPaint.setStyle(Paint.Style.FILL);
                normalPaint.setTextSize(mapView.scaleSize(35));
                
                String scaleText = Integer.toString(scaleBar.getScaleMeters()) + " m";

               	// The text is roughly right-aligned to the bar end, counting 20 scaled units per
               	// character.
               	canvas.drawText(scaleText, scaleBar.getEndX() - mapView.scaleSize(scaleText.length() * 20), scaleBar.getBaselineY() + mapView.scaleSize(35), normalPaint);
            }

            // The title is reset every frame, adding the course's total distance to the name set
            // in onCreate.
            setTitle(course.getRteName() + " - " + Integer.toString(course.getTotalDistance()) + " m.");
        }
	}
	
	@Override
    public final void onCreate(Bundle savedInstanceState)
    {
       super.onCreate(savedInstanceState);
       AppCompatDelegate delegate = getSupportActionBar();
       delegate.show();
       AppCompatDelegateImpl delegateImpl = (AppCompatDelegateImpl) delegate;
       // Each call passes the same value as its mask, so both option bits are turned on without
       // clearing others.
       delegateImpl.setDisplayOptions(1, 1);
       delegateImpl.setDisplayOptions(2, 2);

        PreferenceManager.getDefaultSharedPreferences(this).getString("username", "");

        Bundle extras = getIntent().getExtras();
  		// The intent must carry extras with "courseid"; the course file is loaded from it before
  		// anything else.
  		courseId = extras.getString("courseid");
   		calibration = new MapCalibration(this);
   		course = new Course(courseId);
   		course.loadFromFile(this);
  		
           // Initiate GUI
           mapView = new ZoomImageView(this, this);

           MapFileName mapNameFile = new MapFileName(course.getMapId());
           String mapName = mapNameFile.getFileName(this);
           // Map images sit under the app's private files directory, named from the course's map
           // id.
           String filename = "/gpsorienteering/mapids/" + mapName;
           File appDir = getFilesDir();
           File mapFile = new File(appDir, filename);
           mapFileExists = mapFile.exists();


           mapId = course.getMap();

		// Check whether every result of this course has a marked entry in the store
		SharingStore store = new SharingStore(getApplicationContext());
		boolean anyNotChecked = false;
		for (Checkpoint result : (Vector<Checkpoint>) new ResultCache(this, this).getResultsByCourse(course.getCourseId())) {
			ListItem markedCP = store.findFile(TextUtil.removeExtension(result.fileName));
			// A result with no store entry counts as unchecked, the same as an unchecked entry.
			if (markedCP == null || markedCP.checked == false) {
				anyNotChecked = true;
			}
		}

		// Hiding needs the course flag, every result checked (a course with no results passes) and
		// the course downloaded. When hidden, the map image below is never decoded.
		if (course.isHideUntilStartOpens() && anyNotChecked == false && store.isDownloaded(course.getCourseId())) {
			hideBeforeOpen = true;
		}

		// A course without a map can only be shown from its control positions, which takes two or
		// more controls.
		if (mapId.equals("")) {
			if (course.getControlCount() >= 2) {
				// Map not required
			}
			else {
				Toast.makeText(getApplicationContext(), getString(R.string.msg_course_no_map_at_least2cp), Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}
		else {
			if (mapFileExists) {
				if (!hideBeforeOpen) {
					if (!calibration.loadMap(course.getMapId())) {
						// Missing calibration file
						Toast.makeText(getApplicationContext(), getString(R.string.msg_calib_file_missing), Toast.LENGTH_SHORT).show();
						finish();
						return;
					}

					if (!calibration.isComplete()) {
						Toast.makeText(getApplicationContext(), getString(R.string.msg_map_not_calib), Toast.LENGTH_SHORT).show();
						finish();
						return;
					}


					String mapFileName = mapFile.toString();

					String tmp;

					System.gc();
					// The preference is read as a string and parsed, so a stored non-numeric value
					// would throw here.
					int maxTextureSize = 16000; // default

					tmp = PreferenceManager.getDefaultSharedPreferences(this)
							.getString("max_map_texture_size", Integer.toString(maxTextureSize));
					maxTextureSize = Integer.parseInt(tmp);

					mapBitmap = null;

					boolean success = false;
					int textureSizeIndex = 1;
					BitmapFactory.Options options = new BitmapFactory.Options();

					// Each failure doubles the sample size, which decodes at 1/2, 1/4 and so on. A
					// 20000 px image with a 16000 limit decodes fully, is too large, and is
					// retried at size 2, giving 10000 px and pixel size 2. A null decode ends the
					// loop. The first pass leaves inSampleSize at its default.
					while (!success) {
						try {
							mapBitmap = BitmapFactory.decodeFile(mapFileName, options);
							if (mapBitmap != null) {
								if (mapBitmap.getHeight() <= maxTextureSize && mapBitmap.getWidth() <= maxTextureSize) {
									success = true;
									// The final sample factor goes to calibration, and later to
									// imageFitMode.
									calibration.setPixelSize(textureSizeIndex);
								}
								else {
									textureSizeIndex *= 2;
									options.inSampleSize = textureSizeIndex;
								}
							}
							else {
								break;
							}
						}
						catch (OutOfMemoryError exception) {
							textureSizeIndex *= 2;
							options.inSampleSize = textureSizeIndex;
						}
					}

					if (mapBitmap == null) {
						Toast.makeText(getApplicationContext(), getString(R.string.msg_map_load_failed), Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
					
					
					mapView.setImageBitmap(mapBitmap);
					mapView.setBackgroundColor(0xFFE0E0E0);
				}
			}
			else {
				// A missing map file only warns; the screen stays open and draw renders a
				// background instead.
				Toast.makeText(getApplicationContext(), getString(R.string.msg_map_missing), Toast.LENGTH_SHORT).show();
			}
		}

        mapView.imageFitMode = calibration.getPixelSize();
        setContentView(mapView);

		// The view is fitted to the bounding box of all controls in image pixels, which needs
		// calibration to convert positions.
		if (course.getControlCount() >= 2 && calibration.isComplete()) {
			ControlMarker firstControl = (ControlMarker) course.getControls().elementAt(0);
			PointF pc = calibration.toPixel(firstControl.posX, firstControl.posY);
			float cxMin = pc.x;
			float cyMin = pc.y;
			float cxMax = cxMin;
			float cyMax = cyMin;
			
			for (ControlMarker control : (Vector<ControlMarker>) course.getControls()) {
				PointF screenPoint = calibration.toPixel(control.posX, control.posY);
				if (screenPoint.x < cxMin) {
					cxMin = screenPoint.x;
				}

				if (screenPoint.x > cxMax) {
					cxMax = screenPoint.x;
				}
				if (screenPoint.y < cyMin) {
					cyMin = screenPoint.y;
				}
				if (screenPoint.y > cyMax) {
					cyMax = screenPoint.y;
				}
			}
			mapView.setContentRect(new RectF(cxMin, cyMin, cxMax, cyMax));
		}
        

		scaleBar = new ScaleBar(mapView, calibration);

       setTitle(course.getRteName());

        // Live tracking runs only when the course allows it and it has been shared from this
        // device's store.
        if (course.isAllowLiveTracking()) {
        	if (store.isCourseShared(courseId))
        		liveTracking = true;
        }
        
        if (liveTracking) {
        	// The runners child lists who is tracked; per-runner nodes are siblings of it under
        	// the course node, as onDestroy's removals show.
        	database = FirebaseDatabase.getInstance().getReference("live_tracking/" + courseId);
        	runnersCallback = new ObjectCallback(this, 1);
        	database.child("runners").addValueEventListener(runnersCallback);
        	// The thread starts only after the listener is added, and it runs until onDestroy
        	// interrupts it.
        	animationThread = new Thread(this);
        	animationThread.start();
        }
   }

    @Override
    protected final void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
       super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
       super.onCreateOptionsMenu(menu);
       return true;
    }

    @Override
    public final void onDestroy()
    {
       super.onDestroy();
       // Interrupting wakes the thread from sleep, and its InterruptedException handler returns.
       if (animationThread != null)
           animationThread.interrupt();
       // The runners list and each shown runner stop calling back into this screen.
       if (database != null) {
           database.child("runners").removeEventListener(runnersCallback);
           for (Map.Entry<String, MapSettings> runner : (Set<Map.Entry<String, MapSettings>>) runners.entrySet())
               database.child(runner.getKey()).removeEventListener(runner.getValue().map);
       }
       // The bitmap belongs to this screen, whether decoded in onCreate or rendered in draw, so it
       // is recycled on exit.
       if (mapBitmap != null)
           mapBitmap.recycle();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu)
    {
       // Returning true keeps the menu shown even when the super call is skipped.
       if (menu != null) {
           super.onPrepareOptionsMenu(menu);
       }
       return true;
    }

    @Override
    public final void onResultsLoaded() {}

    @Override
    public final boolean handleTouch(MotionEvent event) {
        // The touch point is converted with the view's own mapping before the hit test against the
        // icon rectangle.
        PointF ptZoom = new PointF(event.getX(), event.getY());
        mapView.toImagePoint(ptZoom);

        // Only the initial press of a gesture is checked, and true is returned only when the
        // dialog opens, so other touches stay with the view.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        boolean result = false;
		if (action == MotionEvent.ACTION_DOWN)
		{
	        if (liveIconPos != null && (remoteNames.size() > 0 || runners.size() > 0)) {
		        if (ptZoom.x >= liveIconPos.x && ptZoom.x < liveIconPos.x + liveIconWidth &&
		        		ptZoom.y >= liveIconPos.y && ptZoom.y < liveIconPos.y + liveIconHeight) {

		        	// Keys get a running index so that runners with the same label stay separate;
		        	// values hold the runner id.
		        	HashMap orderedOptions = new HashMap();
		        	int i = 1;
		        	for (Map.Entry<String, String> runner: (Set<Map.Entry<String, String>>)remoteNames.entrySet()) {
		        		orderedOptions.put((String)runner.getValue() + ":" + i, (String)runner.getKey());
		        		i++;
		        	}
		        	// Runners already shown but not yet named in remoteNames are listed under
		        	// their course code.
		        	for (MapSettings mapSettings: (Collection<MapSettings>)runners.values()) {
		        		if (!remoteNames.containsKey(mapSettings.courseName)) {
		        			orderedOptions.put(mapSettings.courseCode + ":" + i, mapSettings.courseName);
		        			i++;
		        		}
		        	}

		        	// TreeMap sorts keys as text, so "Anna:10" comes before "Anna:2", but labels
		        	// still group alphabetically.
		        	runnerChoices = new TreeMap(orderedOptions);
		        	choiceLabels = new String[runnerChoices.size()];
		        	choiceChecked = new boolean[runnerChoices.size()];
		        	int r = 0;
		        	for (Map.Entry<String, String> runner : (Set<Map.Entry<String, String>>)runnerChoices.entrySet()) {
		        		String courseCode = runner.getKey();
		        		// Cutting at the last colon keeps any colon inside the label itself, so
		        		// "A:B:3" becomes "A:B".
		        		int pos = courseCode.lastIndexOf(":");
		        		courseCode = courseCode.substring(0, pos);

		        		choiceLabels[r] = (courseCode);
		        		// set if this runner is displayed
		        		choiceChecked[r] = runners.containsKey(runner.getValue());
		        		r++;
		        	}

		            AlertDialog.Builder builder = new AlertDialog.Builder(this);
		            builder.setTitle(getString(R.string.select_runners));
		            // Toggles go to TrackChoiceListener, and OK goes to a DismissListener with
		            // code 2; cancel just closes the dialog.
		            builder.setMultiChoiceItems(choiceLabels, choiceChecked, new TrackChoiceListener(this));
		            builder.setNegativeButton(getString(R.string.cancel), null);
		            builder.setPositiveButton(getString(R.string.ok), new DismissListener(this, 2));
		            AlertDialog d = builder.create();
		            d.show();
		            result = true;
		        }
	        }
		}
		
		return result;
	}
	
	@Override
	public final void run() {
		// Animation ticks run every 100 ms. Each tick moves every runner 100 steps toward 5000, so
		// a new fix is reached in 5 s (50 ticks). An interrupt ends the thread.
		while (true) {
	        try {
	        	while (true) {
		        	// This loop runs on the animation thread, not the UI thread, while draw reads
		        	// the same MapSettings objects.
		        	for (MapSettings mapSettings : (Collection<MapSettings>)runners.values()) {
		        		mapSettings.scale += 100;
						// Capping at 5000 parks each runner on its latest fix until a new one
						// resets scale.
						if (mapSettings.scale > 5000) {
							mapSettings.scale = 5000;
						}
					}
					// postInvalidate is used because invalidate may only be called from the UI
					// thread.
					mapView.postInvalidate();
		        	Thread.sleep(100);
	        	}
	        }
	        catch (InterruptedException e) {
	        	return;
	        }
		}
	}

}
