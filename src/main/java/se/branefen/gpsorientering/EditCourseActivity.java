/*
 * Shows one course over its calibrated map image and lets the user edit the course's controls by
 * touch, writing them back with the course's saveToFile. onCreate loads the course, decides
 * whether it may be edited or must stay hidden, loads the calibration and a downsampled map
 * bitmap, and frames the controls in the view. Unless the map is hidden, draw then paints the maze
 * grid and walls, the controls and their connecting lines, the GPS fix, the tool buttons and the
 * scale bar in screen coordinates. handleTouch turns each touch into image pixels, tests the
 * buttons laid out by the last draw, and otherwise applies the active mode (add, move, delete,
 * value, port or maze). The mode, selectedPoint, headingHandleHit, pendingPoint and the modified
 * and pendingSave flags are shared by these two methods, so a touch changes state that the next
 * draw shows.
 */
package se.branefen.gpsorientering;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.mapimport.Checkpoint;
import app.mapimport.GeoPoint;
import app.mapimport.MapFileName;
import app.mapimport.MapOverlay2;
import app.mapimport.Overlay;
import app.mapimport.PathUtil;
import app.mapimport.PointPair;

import render.MapRenderer;
import util.TextUtil;
import permission.PermissionHelper;

import java.io.File;
import java.util.Vector;

/**
 * The activity itself is the location listener and is handed to its ZoomImageView in onCreate as
 * new ZoomImageView(this, this), which is why draw and handleTouch are members here and read the
 * same fields as the menu and GPS callbacks.
 */
public class EditCourseActivity extends AppCompatActivity implements LocationListener, MapOverlay2, Overlay {

	/**
	 * In-memory course being edited; the touch handlers change its controls Vector in place, save
	 * writes it with saveToFile, and undo throws the edits away by calling loadFromFile again.
	 */
	Course				course;
	/**
	 * Course id read from the "courseid" intent extra in onCreate.
	 */
	String				courseId;
	/**
	 * True while there are edits not yet saved; draw needs it to show the save button and
	 * onBackPressed asks before leaving. Change it through setModified so the button bitmaps are
	 * reloaded.
	 */
	boolean 			modified 			= false;
	/**
	 * Set when a control is added or moved; on save it makes the course clear its elevation data
	 * before writing. Port toggles and maze cell toggles set modified without setting this.
	 */
	boolean 			pendingSave 		= false;
	/**
	 * Set by selectNearestPoint when the nearest hit was a directional marker's heading handle
	 * rather than its centre; move and port modes then rotate the marker instead of moving or
	 * toggling it.
	 */
	boolean 			headingHandleHit 	= false;
    ZoomImageView		mapView 			= null;
	/**
	 * Map image under the overlay. When no map was loaded it stays null until the first draw,
	 * which creates a blank bitmap of the view's size and has MapRenderer fill it.
	 */
	private Bitmap		mapBitmap 			= null;
    /**
     * True when the course names no map or its map file is missing; it keeps the add, move, port,
     * delete and maze buttons off screen and hides the maze menu group.
     */
    private boolean		noMap 				= false;
    private boolean		mapFileExists 		= false;
	/**
	 * Calibration converting latitude/longitude to image pixels (toPixel) and back (toLatLon), and
	 * metres to map distance; loadMapBitmap writes the sample size into it, so it must exist
	 * before a map is decoded.
	 */
	MapCalibration		mapTransform 		= null;
    /**
     * Map name from the course; an empty string means the course has no map.
     */
    String				mapId 				= "";
    /**
     * Set in onCreate when the course has elevation data, is downloaded and all its results are
     * reported; the map is then not loaded, draw shows just a message and the GPS menu items are
     * hidden.
     */
    private boolean		hiddenBeforeOpen 	= false;
    /**
     * False for a course that SharingStore reports as shared; draw then clears every button
     * position, so no button can be hit.
     */
    private boolean		editable 			= true;
    /**
     * User name from the preferences, passed to saveToFile when the course is saved.
     */
    String				userName 			= "";
    /**
     * Control picked by the last press in the current mode, or created by an add-mode press on a
     * line centre; setMode clears it.
     */
    ControlMarker		selectedPoint 		= null;
    /**
     * Image-pixel position of an add-mode press that did not hit a line centre; a release adds a
     * control there unless a drag has cleared it first.
     */
    private PointF		pendingPoint 		= null; 

    /**
     * Guards the one-time read of the button size from the save bitmap in loadButtonBitmaps.
     */
    private boolean		buttonSizeKnown 	= false;
    /**
     * Button images, decoded again on each loadButtonBitmaps call so the tool buttons match the
     * current mode.
     */
    private Bitmap		editButton 			= null;
	private Bitmap 		saveButton 			= null;
	private Bitmap 		undoButton 			= null;
	private Bitmap 		addButton 			= null;
	private Bitmap 		moveButton 			= null;
	private	Bitmap 		deleteButton 		= null;
    private Bitmap      portButton          = null;
    private Bitmap      valueButton         = null;
    private Bitmap      mazeButton          = null;
    
	/**
	 * Top-left corners of the buttons in view coordinates, set by draw on each pass; null keeps a
	 * button off screen and makes isInside report no hit.
	 */
	private PointF		editButtonPos;
	private PointF 		saveButtonPos;
	private PointF 		undoButtonPos;
	private PointF 		addButtonPos;
	private PointF 		moveButtonPos; 
	private PointF 		deleteButtonPos;
    private PointF      portButtonPos;
    private PointF      valueButtonPos;
    private PointF      mazeButtonPos;
	/**
	 * Hit-box size shared by every button, taken from the save button bitmap the first time the
	 * bitmaps load.
	 */
	private int 		buttonWidth			= 0;
	private int 		buttonHeight		= 0;
	
	// Current edit mode
	private int mode = -1;
	
	// GPS tracking related
	boolean				hasGpsFix 			= false;
	/**
	 * Position of the last fix in degrees, passed straight to mapTransform.toPixel in draw.
	 */
	double         		latitude 			= 0;
    double         		longitude 			= 0;
    /**
     * Accuracy of the last fix in whole metres; draw needs it above zero, so onProviderEnabled
     * setting it to 0 hides the position until the next fix.
     */
    int 		   		accuracy         	= 0;
    /**
     * Makes the enable-GPS dialog in onProviderDisabled appear at most once per activity instance.
     */
    boolean				gpsWarningShown     = false;        
    /**
     * True after updates are requested; switches the menu from the show item to the hide item and
     * lets draw paint the fix.
     */
    boolean 	   		gpsActive           = false;

	/**
	 * Stays null until permission is granted and updates are requested; onDestroy removes updates
	 * only when it is set.
	 */
	private LocationManager locationManager = null;
    /**
     * Scale bar drawn at the bottom of draw; rebuilt whenever mapTransform is replaced so it uses
     * the current calibration.
     */
    private ScaleBar 		distanceMarker = null;
    /**
     * Maze cell grid, created from the course walls each time the maze button is pressed and used
     * by mode 6 for drawing and toggling.
     */
    private GridTracker		mazeGrid = null;

	/**
	 * Asks for fine location permission with request code 2 when it is missing;
	 * onRequestPermissionsResult calls this again on a grant and the second call takes the else
	 * branch. With zero minimum time and distance, each GPS update reaches onLocationChanged.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void startLocationUpdates()
	{
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) 
      		  != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
        } else {
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

	        // Register the listener with the Location Manager to receive location updates
	        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	        // From here the menu offers hiding the position and draw may paint the fix once one
	        // arrives.
	        gpsActive = true;            	
        }
	}
	
	/**
	 * Function draw one directional marker symbol.
	 */
	private void drawDirectionalMarker(Canvas canvas, float refX, float refY, 
    		float markerSize, double angle, boolean doublePolygon, boolean drawHeading,
    		Paint linePaint) {
    	float x;
    	float y;
    	
    	// Compute the corner points
    	double angle1 = angle+90;
    	// Angles here are in degrees. The base line runs through (refX, refY) across the heading,
    	// its ends markerSize away at angle+90 and angle-90, so the base is 2*markerSize long.
    	float rightX = TextUtil.offsetX(refX, angle1, markerSize);
    	float rightY = TextUtil.offsetY(refY, angle1, markerSize);
    	double angle2 = angle-90;
    	float leftX = TextUtil.offsetX(refX, angle2, markerSize);
    	float leftY = TextUtil.offsetY(refY, angle2, markerSize);

    	// Draw the triangles to the sides 
    	float backMarkerSize = markerSize/3;
    	// Each base end gets a stroke along the heading, reaching backMarkerSize (a third of
    	// markerSize) behind and ahead of it; with markerSize 30 each end stroke is 20 long.
    	double backAngle = angle-180; 
    	x = TextUtil.offsetX(rightX, backAngle, backMarkerSize);
    	y = TextUtil.offsetY(rightY, backAngle, backMarkerSize);
    	float x1 = TextUtil.offsetX(rightX, angle, backMarkerSize);
    	float y1 = TextUtil.offsetY(rightY, angle, backMarkerSize);
    	float x2 = TextUtil.offsetX(leftX, backAngle, backMarkerSize);
    	float y2 = TextUtil.offsetY(leftY, backAngle, backMarkerSize);
    	float x3 = TextUtil.offsetX(leftX, angle, backMarkerSize);
    	float y3 = TextUtil.offsetY(leftY, angle, backMarkerSize);
    	
    	// Draw the base lines
    	if (doublePolygon)
    	{
    		// Two parallel base lines, one markerSize/10 ahead and one behind, replace the single
    		// line; draw asks for this form on a directional finish.
    		float smallMarkerSize = markerSize/10;
    		canvas.drawLine(TextUtil.offsetX(rightX, angle, smallMarkerSize), 
    				TextUtil.offsetY(rightY, angle, smallMarkerSize), 
    				TextUtil.offsetX(leftX, angle, smallMarkerSize), 
    				TextUtil.offsetY(leftY, angle, smallMarkerSize), linePaint);
        	canvas.drawLine(TextUtil.offsetX(rightX, backAngle, smallMarkerSize), 
        			TextUtil.offsetY(rightY, backAngle, smallMarkerSize), 
        			TextUtil.offsetX(leftX, backAngle, smallMarkerSize), 
        			TextUtil.offsetY(leftY, backAngle, smallMarkerSize), linePaint);    		
    	} else {
    		canvas.drawLine(rightX, rightY, leftX, leftY, linePaint);
    	}
    	
    	// Draw the triangle backs
    	canvas.drawLine(x, y, x1, y1, linePaint);
    	canvas.drawLine(x2, y2, x3, y3, linePaint);

    	// Draw heading if requested
    	if (drawHeading)
    	{
    		// The heading arc is drawn only when 1.5*markerSize exceeds scaleSize(40): if
    		// scaleSize(40) is 40, markerSize 30 gives 45 and draws it, markerSize 20 gives 30 and
    		// does not.
    		float compassSize = 3*markerSize/2;
    		float headingSize = markerSize/4;
    		if (compassSize > mapView.scaleSize(40))
    		{
        		// Draw compass arc
    			RectF compassOval = new RectF(refX-compassSize, refY-compassSize, refX+compassSize, refY+compassSize);
    			// Canvas arc angles run clockwise from the positive x axis, so the 60-degree sweep
    			// starting at -30-angle is centred on -angle.
    			canvas.drawArc(compassOval, (float)(-30-angle), 60, false, linePaint);

    			// Draw the lines of the arrow heads at the ends of the arc
    			double arrowAngle = angle-30+90;
    			// With sin for x and cos for y of (angle-30)+90 this point lies at canvas angle
    			// 30-angle, the end of the sweep; the second pair further down, from angle+30,
    			// lands at -30-angle, its start.
    			x1 = (float)(refX+Math.sin(arrowAngle*Math.PI/180)*compassSize);
    			y1 = (float)(refY+Math.cos(arrowAngle*Math.PI/180)*compassSize);
    			
    			// Two strokes of length headingSize leave each arc end at fixed angle offsets,
    			// forming the arrowhead at that end.
    			double angle3 = (angle-30)+45+90;
    			x = TextUtil.offsetX(x1, angle3, headingSize);
    			y = TextUtil.offsetY(y1, angle3, headingSize);
    			canvas.drawLine(x1, y1, x, y, linePaint);
    			
    			angle3 = (angle-30)+135+90;
    			x = TextUtil.offsetX(x1, angle3, headingSize);
    			y = TextUtil.offsetY(y1, angle3, headingSize);
    			canvas.drawLine(x1, y1, x, y, linePaint);

    			arrowAngle = angle+30+90;
    			x1 = (float)(refX+Math.sin(arrowAngle*Math.PI/180)*compassSize);
    			y1 = (float)(refY+Math.cos(arrowAngle*Math.PI/180)*compassSize);
    			
    			angle3 = (angle-30)+10+90;
    			x = TextUtil.offsetX(x1, angle3, headingSize);
    			y = TextUtil.offsetY(y1, angle3, headingSize);
    			canvas.drawLine(x1, y1, x, y, linePaint);
    			
    			angle3 = (angle-30)-80+90;
    			x = TextUtil.offsetX(x1, angle3, headingSize);
    			y = TextUtil.offsetY(y1, angle3, headingSize);
    			canvas.drawLine(x1, y1, x, y, linePaint);
    		}
    	}
    }
    	
	/**
	 * Unlike drawDirectionalMarker, angle is in radians: corners lie markerSize from the centre at
	 * angle, angle+120 degrees and angle+240 degrees, so angle sets where the first corner points.
	 * -PI/2 points it straight up on screen, and draw passes atan2 towards the next control.
	 * crossSize is the half-width of the X drawn when largeMarker is set.
	 */
	private void drawTriangleMarker(Canvas canvas, Paint linePaint, boolean largeMarker,
			float refX, float refY, float markerSize, double angle, int crossSize) {
    	// Compute the corner points
    	double angle1 = angle+1*2*Math.PI/3;
    	double angle2 = angle+2*2*Math.PI/3;
    	float x1 = (float)(refX+markerSize*Math.cos(angle));
    	float y1 = (float)(refY+markerSize*Math.sin(angle));
    	float x2 = (float)(refX+markerSize*Math.cos(angle1));
    	float y2 = (float)(refY+markerSize*Math.sin(angle1));
    	float x3 = (float)(refX+markerSize*Math.cos(angle2));
    	float y3 = (float)(refY+markerSize*Math.sin(angle2));

    	// Draw triangle sides
    	canvas.drawLine(x1, y1, x2, y2, linePaint);
    	canvas.drawLine(x2, y2, x3, y3, linePaint);
    	canvas.drawLine(x3, y3, x1, y1, linePaint);
    	
    	// Draw an X in the triangle
    	if (largeMarker)
    	{
    		// The X spans 2*crossSize each way, centred on the marker, matching the cross draw
    		// puts in large circles.
    		float leftX = refX-crossSize;
    		float rightX = refX+crossSize;
    		float topY = refY-crossSize;
    		float bottomY = refY+crossSize;
        	canvas.drawLine(leftX, topY, rightX, bottomY, linePaint);
        	canvas.drawLine(leftX, bottomY, rightX, topY, linePaint);
    	}    	
    }

    /**
     * Decodes the map file, doubling inSampleSize while the result exceeds the
     * max_map_texture_size preference (16000 by default) in either dimension or decoding throws
     * OutOfMemoryError. A 20000x12000 image is too wide at 1, decodes to 10000x6000 at 2 and is
     * kept. The final sample size goes to mapTransform.setPixelSize; null comes back when
     * BitmapFactory cannot decode the file.
     */
    private Bitmap loadMapBitmap(String filename) {
    	Bitmap bitmap = null;
    	System.gc();
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean imageOK = false;
        
    	// Scale the map bitmap to fit within the maximum texture size. 
    	// If it does not fit or does not load, double the sample size and load again.
    	String mapSizeString = sharedPref.getString("max_map_texture_size", Integer.toString(16000));
    	// A preference value that is not an integer makes parseInt throw NumberFormatException.
    	int maxMapSize = Integer.parseInt(mapSizeString);
    	BitmapFactory.Options options = new BitmapFactory.Options();
		int sampleSize = 1;

    	while (!imageOK)
    	{
        	// Load the bitmap. Catch exception if needed.
    		try {
            	// A null result from decodeFile returns at once, leaving the calibration's pixel
            	// size untouched.
            	bitmap = BitmapFactory.decodeFile(filename, options);
            	if (bitmap==null)
            		return(null);
           	
            	// Check that the loaded bitmap dimensions fit within the texture. If not scale and load again. 
            	if ((bitmap.getHeight() > maxMapSize) || (bitmap.getWidth() > maxMapSize))
            	{
            		// inSampleSize 2 keeps one pixel in two along each axis, so each doubling
            		// quarters the pixel count.
            		sampleSize  *= 2;
            		options.inSampleSize = sampleSize;
            	} else {
            		imageOK = true;
            	}
    		} catch (OutOfMemoryError e) {
        		sampleSize *= 2;
        		options.inSampleSize = sampleSize;
        	}
	     }
         // The pixel size lets the calibration map full-resolution coordinates onto the smaller
         // bitmap; onCreate and onActivityResult also copy it into mapView.imageFitMode.
         mapTransform.setPixelSize(sampleSize);     		 
     	 return (bitmap);
     	}
    
	/**
	 * Every tool button first gets its grey image, then the one matching mode is replaced with the
	 * coloured image, so draw shows which tool is active. setMode, setModified and the first
	 * bitmap setup call this.
	 */
	private void loadButtonBitmaps()
	{
		// Load default bitmaps
		editButton = BitmapFactory.decodeResource(
        		getResources(), R.drawable.edit_button);
		saveButton = BitmapFactory.decodeResource(
        		getResources(), R.drawable.save_button);
		undoButton = BitmapFactory.decodeResource(
        		getResources(), R.drawable.undo_button);
        // The hit-box size comes from the save button and is read once; isInside uses it for all
        // buttons.
        if (!buttonSizeKnown)
        {
			buttonWidth = saveButton.getWidth();
			buttonHeight = saveButton.getHeight();
			buttonSizeKnown = true;
        }

        // Load custom images for selected/non selected states
		addButton = BitmapFactory.decodeResource(
        		getResources(), R.drawable.add_grey_button);
		moveButton = BitmapFactory.decodeResource(
        		getResources(), R.drawable.move_grey_button);
        portButton = BitmapFactory.decodeResource(
                getResources(), R.drawable.port_point_grey_button);
		deleteButton = BitmapFactory.decodeResource(
        		getResources(), R.drawable.delete_grey_button);
        valueButton = BitmapFactory.decodeResource(
                getResources(), R.drawable.value_grey_button);
        mazeButton = BitmapFactory.decodeResource(
                getResources(), R.drawable.maze_grey_button);

		// Mode -1, mode 0 and any other value leave every tool button grey.
		switch (mode)
		{
			case 1: addButton = BitmapFactory.decodeResource(
	        		getResources(), R.drawable.add_button);break;
			case 2: moveButton = BitmapFactory.decodeResource(
					getResources(), R.drawable.move_button);break;
			case 3: deleteButton = BitmapFactory.decodeResource(
					getResources(), R.drawable.delete_button);break;
            case 4: valueButton = BitmapFactory.decodeResource(
                    getResources(), R.drawable.value_button);break;
            case 5: portButton = BitmapFactory.decodeResource(
                    getResources(), R.drawable.port_point_button);break;
            case 6: mazeButton = BitmapFactory.decodeResource(
                    getResources(), R.drawable.maze_button);break;
            default: break;
	    }	
	}
	
    /**
     * Clears the selection, then choosing the active mode again sets 0, while a new mode is
     * refused with the locked message when SharingStore reports the course as shared. Turning a
     * mode off works even for a shared course. Tapping move twice gives mode 2, then 0. Button
     * bitmaps are reloaded in all cases.
     */
    final void setMode (int newMode) {
        selectedPoint = null;
        if (mode == newMode) {
            mode = 0;
        } else {
            if (new SharingStore(getApplicationContext()).isCourseShared(course.getCourseId()))
            {
                Toast.makeText(getApplicationContext(), getString(R.string.locked_course), Toast.LENGTH_SHORT).show();
            } else {
                mode = newMode;
            }
        }
        loadButtonBitmaps();
    }
	
    /**
     * Keeps the flag and the button images in step; draw reads the flag to decide whether the save
     * button appears.
     */
    final void setModified(boolean newModified)
    {
    	modified = newModified;
        loadButtonBitmaps();
    }
    
    /**
     * Rewrites each control's title and code by position: index 0 becomes the start, the last
     * index the finish, and the rest are numbered 1, 2, ... with code Control. Four controls
     * become Start, 1, 2, Finish; a single control is the start. handleTouch calls it after each
     * insert or append so titles follow the new order.
     */
    final void renumberControls()
    {
		int controlNumber;

		// Rename the controls
		Vector<ControlMarker> controls = course.getControls();
		controlNumber = 0;
		for (ControlMarker controlMarker: controls)
		{
			if (controlNumber==0)
			{
				controlMarker.title = getString(R.string.start);
				controlMarker.code = "StartPoint";
			} else {
				if (controlNumber==course.getControlCount()-1)
				{
					controlMarker.title = getString(R.string.finish);
					controlMarker.code = "FinishPoint";
				} else {
					controlMarker.title = Integer.toString(controlNumber);
                    controlMarker.code = "Control";
                    // Give controls without a value the default value 5
					if ((course.getRaceType() == 2) && (controlMarker.sequence == 0))
						controlMarker.sequence = 5;
					}
			}
			controlNumber++;
		}
    } 
    
	/**
	 * Works in image pixels: x and y come from handleTouch after toImagePoint, and the
	 * screen-sized radius scaleSize(60) is divided by the zoom, giving 30 image pixels at scale 2
	 * if scaleSize(60) is 60. The nearest control centre inside that radius wins, and in move and
	 * port modes a primary marker's heading handle competes too; selectedPoint stays null when
	 * nothing is in range.
	 */
	private void selectNearestPoint(float x, float y)
	{
		selectedPoint = null;
        float searchDistance = mapView.scaleSize(60) / mapView.getScale();
        // 10000 only seeds the minimum; the searchDistance test is what bounds a hit.
        double minDistance = 10000;
		Vector<ControlMarker> controls = course.getControls();
		for (ControlMarker controlMarker: controls)
		{
			// posX and posY hold latitude and longitude, as the move and add handlers write them.
			PointF markerPos = mapTransform.toPixel(controlMarker.posX, controlMarker.posY);
			float distX = x - markerPos.x;
			float distY = y - markerPos.y;
			double distance = Math.sqrt(distX*distX+distY*distY);
			if ((distance < minDistance) && (distance < searchDistance))
			{
				minDistance = distance;
				selectedPoint = controlMarker;
                headingHandleHit = false;
			}

            // Check for heading handle hits. If the heading handle is hit,
            // drag or delete that rather than the whole marker.
            if (controlMarker.isPrimary() && ((mode == 2) || (mode == 5)))
            {
                // Compute position for heading handle
                float headingHandlePosX = (float)mapTransform.toMapDistance(40.f) / mapView.imageFitMode;
                // The handle lies toMapDistance(40)/imageFitMode from the marker centre in
                // direction scale+90, with sin for x and cos for y, which points at the middle of
                // the heading arc drawn by drawDirectionalMarker.
                float headingHandlePosX0 = (float) (markerPos.x + headingHandlePosX * Math.sin((controlMarker.scale + 90) * Math.PI / 180));
                float headingHandlePosY0 = (float) (markerPos.y + headingHandlePosX * Math.cos((controlMarker.scale + 90) * Math.PI / 180));

                // If the handle is closest, select the marker by its heading handle.
                float distX0 = x - headingHandlePosX0;
                float distY0 = y - headingHandlePosY0;
                double distance0 = Math.sqrt(distY0 * distY0 + distX0 * distX0);
                // A handle hit beats an earlier hit only when strictly closer; the loop goes on,
                // so a later control can still win.
                if ((distance0 < minDistance) && (distance0 < searchDistance)) {
                    minDistance = distance0;
                    selectedPoint = controlMarker;
                    headingHandleHit = true;
                }
            }
		}
	}

	/**
	 * Paints the overlay in screen coordinates: every course position goes through toPixel and
	 * then toScreenPoint. It also lays out the buttons, so isInside tests the positions of the
	 * last pass, and it writes computed headings into markers whose scale is 1000, changing course
	 * data while drawing.
	 */
	@Override
	public final void draw(Canvas canvas) {
		PointF markerPos;
        ControlMarker previousMarker = null;
		float refX;
		float refY;
		float previousX = 0;
		float previousY = 0;

		// No map was loaded, either because the course has none or it is hidden, so a blank bitmap
		// of the view's size is filled by MapRenderer for the course's bounding box and installed
		// once.
		if (mapBitmap==null)
		{
			// Create an empty bitmap
			mapBitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);		
			mapBitmap.eraseColor(0xfff0f0f0);
			MapRenderer renderer = new MapRenderer();
			renderer.render(mapTransform, mapBitmap, course.getMaxLat(), course.getMaxLon(), course.getMinLat(), course.getMinLon());
	    	loadButtonBitmaps();
	    	mapView.setImageBitmap(mapBitmap);
		}

		// Paints are built on each pass; markerPaint's style, colour and text size are changed
		// along the way, so each drawing step sets the style it needs first.
		final Paint markerPaint = new Paint();
		markerPaint.setStyle(Style.STROKE);
        markerPaint.setStrokeWidth(mapView.scaleSize(4));
        markerPaint.setAntiAlias(true);
        markerPaint.setColor(0xafff00ff);

        final Paint menuPaint = new Paint();
		menuPaint.setStyle(Style.STROKE);
        menuPaint.setStrokeWidth(mapView.scaleSize(4));
        menuPaint.setAntiAlias(true);
        menuPaint.setColor(0xafff00ff);
        
		final Paint wallPaint = new Paint();
		wallPaint.setStyle(Style.STROKE);
        wallPaint.setStrokeWidth(mapView.scaleSize(6));
        wallPaint.setAntiAlias(true);
        wallPaint.setColor(0xffff0000);

        final Paint gridPaint = new Paint();
        gridPaint.setStyle(Style.STROKE);
        gridPaint.setStrokeWidth(mapView.scaleSize(2));
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(0xff888888);
        // Dash and gap are both scaleSize(10), so the grid keeps the same look at any screen
        // density.
        gridPaint.setPathEffect(new DashPathEffect(new float[] { mapView.scaleSize(10),  mapView.scaleSize(10) }, 0));
        
		// Screen-pixel minimum sizes; the markers grow from these when the map is zoomed in.
		float	markerSize = mapView.scaleSize(15);
		int		crossSize =  mapView.scaleSize(8);

		// If the map is hidden before opening, only show a message
		if (hiddenBeforeOpen)
		{
			markerPaint.setTextSize(mapView.scaleSize(40));
			markerPaint.setColor(0xff000000);
			markerPaint.setStyle(Style.FILL);
			float topY = mapView.scaleSize(50); 
			canvas.drawText(getString(R.string.hide_before_open), mapView.scaleSize(50), topY, markerPaint);
		} else {		
	    		boolean largeMarker = false;
	    		// Circles and triangles use markerSize, directional markers use directionalMarkerSize
	    		float directionalMarkerSize = markerSize;
	    		// Markers grow with zoom once 15 map units (25 for directional markers) at the
	    		// current scale exceed the minimum: toMapDistance(15) of 10 at scale 3 gives 30,
	    		// which replaces the minimum and turns on the crosses.
	    		if ((mapTransform.toMapDistance(15) * mapView.getScale()) > markerSize)
	    		{
	    			markerSize = (int)(mapTransform.toMapDistance(15) * mapView.getScale());
	    			largeMarker = true;
	    		}

	    		if ((mapTransform.toMapDistance(25) * mapView.getScale()) > directionalMarkerSize)
	    		directionalMarkerSize = (int)(mapTransform.toMapDistance(25) * mapView.getScale());

	    		// Text follows markerSize but is clamped to 35..200 before scaling; textWidth,
	    		// 0.285 of the text size, is the left shift per character used to place labels.
	    		float textSize = mapView.scaleSize((int)Math.min(Math.max(35, markerSize), 200));
	    		float textWidth = 0.57f * textSize / 2;
	    		markerPaint.setTextSize(textSize);

			    int controlNumber = 0;

			    // The grid appears only in maze mode once a GridTracker exists. Lines start one
			    // cell before the minimum, stop before one cell past the maximum, and run two
			    // cells past the grid on each side.
			    if (mode == 6) {
			        if (mazeGrid != null) {
			            course.getMinLat();
			            course.getMaxLon();
			            course.getMaxLat();
			            course.getMinLon();
			            // Grid bounds and cell sizes are in the units of control positions: the X
			            // values go into toPixel's first, latitude, argument and the Y values into
			            // the second.
			            double minX = mazeGrid.minX;
			            double minY = mazeGrid.minY;
			            double maxX = mazeGrid.maxX;
			            double maxY = mazeGrid.maxY;
			            double stepX = mazeGrid.cellWidth;
			            double stepY = mazeGrid.cellHeight;

			            // Draw horizontal lines
                        for (double y = minY - stepY; y < maxY + stepY; y += stepY) {
                            PointF p0 = mapTransform.toPixel(minX - 2 * stepX, y);
                            p0 = mapView.toScreenPoint(p0);
                            PointF p1 = mapTransform.toPixel(maxX + 2 * stepX, y);
                            p1 = mapView.toScreenPoint(p1);
                            canvas.drawLine(p0.x, p0.y, p1.x, p1.y, gridPaint);
                        }

			            // Draw vertical lines
                        for (double x = minX - stepX; x < maxX + stepX; x += stepX) {
                            PointF p0 = mapTransform.toPixel(x, minY-2*stepY);
                            p0 = mapView.toScreenPoint(p0);
                            PointF p1 = mapTransform.toPixel(x, maxY+2*stepY);
                            p1 = mapView.toScreenPoint(p1);
                            canvas.drawLine(p0.x, p0.y, p1.x, p1.y, gridPaint);
                        }
			        }
                }

                // Draw the wall segments. A wall is defined by two points.
                for (PointPair wall: (Vector<PointPair>) course.getWalls()) {
                    markerPos = mapTransform.toPixel(wall.getFirst().latitude, wall.getFirst().longitude);
                    markerPos = mapView.toScreenPoint(markerPos);
                    float x1 = markerPos.x;
                    float y1 = markerPos.y;

                    markerPos = mapTransform.toPixel(wall.getSecond().latitude, wall.getSecond().longitude);
                    markerPos = mapView.toScreenPoint(markerPos);
                    float x2 = markerPos.x;
                    float y2 = markerPos.y;

                    canvas.drawLine(x1, y1, x2, y2, wallPaint);
                }

                // Draw the controls
			    for (ControlMarker controlMarker: (Vector<ControlMarker>) course.getControls())
			    {
				    boolean isFinish = false;
					double heading;
				    float markerPosX;
				    float markerPosY;

				    // The last control in the list is the finish, matching the titles set by
				    // renumberControls.
				    if (controlNumber==course.getControlCount()-1)
					    isFinish = true;

				    markerPos = mapTransform.toPixel(controlMarker.posX, controlMarker.posY);
				    markerPos = mapView.toScreenPoint(markerPos);
				    markerPosX = markerPos.x;
				    markerPosY = markerPos.y;
		        
			        // If there is only one point, draw it alone
		            markerPaint.setStyle(Paint.Style.STROKE);
			        // A course with one control draws just that marker: a triangle pointing up, or
			        // a directional marker.
			        if (course.getControlCount()==1)
			        {
				        refX = markerPosX;
				        refY = markerPosY;
				        
						if(!controlMarker.isPrimary())
						{
					        drawTriangleMarker(canvas, markerPaint, largeMarker, markerPosX, markerPosY, markerSize, -Math.PI/2, crossSize);
				        } else {
				        	// 1000 marks a control without a heading; a lone directional control
				        	// gets 90 and keeps it.
				        	if (controlMarker.scale==1000)
					    	{
					    		controlMarker.scale=90;
					    	}
				        	drawDirectionalMarker(canvas, refX, refY, directionalMarkerSize, controlMarker.scale, false, 
						        		((mode == 2) || (mode == 5)), menuPaint);
				        }					        	
		        } else {
				        // There is more than one point for the course. Draw the control points
				        // and join them with lines.
			        	if (controlNumber == 1)
				        {
			        		// Handle the first line between the first two points
			        		if (!previousMarker.isPrimary())
			        		{
			        			// If the start point is not primary, draw it as a triangle
						        refX = previousX;
						        refY = previousY;
						        
						        // atan2 of the screen offset gives radians, so the start
						        // triangle's first corner points at control 1.
						        heading = Math.atan2(markerPosY-refY, markerPosX-refX);
						        
						        drawTriangleMarker(canvas, markerPaint, largeMarker, refX, refY, markerSize, heading, crossSize);
			        		} else {
			        			// If the start point is primary, draw a directional marker and an S
						        refX = previousX;
						        refY = previousY;
							    // The start's own heading is used when set; otherwise one is
							    // computed towards control 1.
							    heading = previousMarker.scale; 
							    if (heading==1000)
							    {
								    // There was no heading for the start point. Compute the heading towards the next control.
							        heading =  TextUtil.angleOf(refY-markerPosY, markerPosX-refX);						        
							        // The computed heading is written back into the marker, so
							        // later draws reuse it instead of following the next control.
							        previousMarker.scale = TextUtil.normalizeAngle(heading + 90);
							        heading = previousMarker.scale;
							    }
				        		drawDirectionalMarker(canvas, refX, refY, directionalMarkerSize, heading, 
				        				false, ((mode == 2) || (mode == 5)), menuPaint);

				        		// Draw the S for the start of the course
						        markerPaint.setStyle(Style.FILL);
						        // The S is placed to the left of and above the start marker, clear
						        // of the marker outline.
						        canvas.drawText("S", refX-mapView.scaleSize(20), refY-directionalMarkerSize-mapView.scaleSize(15), markerPaint);
			        		}
					    }

			        	// Handle the subsequent lines if more than two control points
				        if (controlNumber > 0)
				        {
				        	// Ordinary controls are circles, with a cross when zoomed in; the
				        	// finish adds an inner circle.
				        	if (!controlMarker.isPrimary())
				        	{
						        markerPaint.setStyle(Style.STROKE);
						        canvas.drawCircle(markerPosX, markerPosY, markerSize, markerPaint);
    							if (largeMarker)
    							{
    								float leftX = markerPosX-crossSize;
    								float rightX = markerPosX+crossSize;
    								float topY = markerPosY-crossSize;
    								float bottomY = markerPosY+crossSize;
    					        	canvas.drawLine(leftX, topY, rightX, bottomY, markerPaint);
    					        	canvas.drawLine(leftX, bottomY, rightX, topY, markerPaint);
    							}
				        			
					        	// The inner circle's radius is 0.7*markerSize, so markerSize 20
					        	// gives 14.
					        	if (isFinish)
				        		{
				        			// Draw the finish marker as a double circle
					        		canvas.drawCircle(markerPosX, markerPosY, (int)(0.7*markerSize), markerPaint);
				        		}
				        	} else {
				        		
								// A directional control without a heading faces away from the
								// previous control, with the result stored in its scale as for the
								// start.
								heading = controlMarker.scale; 
							    if (heading==1000)
							    {
								    // There was no heading for this point. Compute the heading from the previous control.
							        heading =  TextUtil.angleOf(previousY-markerPosY, markerPosX-previousX);						        
							        controlMarker.scale = TextUtil.normalizeAngle(heading + 90);
							        heading = controlMarker.scale;
							    }
				        		drawDirectionalMarker(canvas, markerPosX, markerPosY, directionalMarkerSize, heading, 
				        				isFinish, ((mode == 2) || (mode == 5)), menuPaint);
    					    }
				        	
				        	// Draw the control label, with the control value for race type 2
				        	if (!isFinish)
				        	{
                                markerPaint.setStyle(Style.FILL);
                                String controlText;

                                controlText = controlMarker.title;
                                // A non-empty label follows the title after a dash, and race type
                                // 2 appends the value: title 3, label A and sequence 5 give
                                // 3-A[5p].
                                if (!controlMarker.label.equals(""))
                                {   
                                   controlText = controlText + "-" + controlMarker.label;
                                }
                                
				        		if (course.getRaceType() == 2)
				        		{ 
					        		controlText = controlText + "["+Integer.toString(controlMarker.sequence) + "p]"; 
				        		}

				        		int textlen = controlText.length();            			
                                float markerTextSize;
                                
                                if (controlMarker.isPrimary()) {
                                    markerTextSize = directionalMarkerSize;
                                }                                    
                                else {
                                    markerTextSize = markerSize;
                                }
				        		// The text starts textWidth per character left of the marker
				        		// centre and sits above the marker, using the size of the marker
				        		// kind drawn.
				        		canvas.drawText(controlText, markerPosX-textWidth*textlen, markerPosY-markerTextSize-mapView.scaleSize(15), markerPaint);
						    }

				        	// Draw the connecting line, shortened at circle and triangle markers
					        if ((course.getRaceType()==0) || (mode == 1))
					        {
                                float lineEndX;
                                float lineEndY;
                                float lineX;
                                float lineY;
                                float markerDLength0;

                                markerDLength0 = (float) Math.sqrt((markerPosX-previousX) * (markerPosX-previousX)
							        		+(markerPosY-previousY) * (markerPosY-previousY));

	                            // Markers closer than markerSize get no line.
	                            if (markerDLength0 > markerSize)
	                            {	
	                            	// A circle end moves markerSize towards the other marker:
	                            	// length 100 with markerSize 20 gives 0.2, so the line stops
	                            	// 20 pixels short, on the circle edge. Directional ends keep
	                            	// the centre.
	                            	float lineStartOffset = markerSize/markerDLength0;
	                                if (!controlMarker.isPrimary())
	                                {
                                        lineEndX = (1f-lineStartOffset)*markerPosX+lineStartOffset*previousX;
                                        lineEndY = lineStartOffset*previousY+(1f-lineStartOffset)*markerPosY;
	                                } else {
	                                    lineEndX = markerPosX;
	                                    lineEndY = markerPosY;
	                                }
	                                if (!previousMarker.isPrimary())
	                                {
	                                    lineX = previousX*(1f-lineStartOffset)+lineStartOffset*markerPosX;
	                                    lineY = lineStartOffset*markerPosY+(1f-lineStartOffset)*previousY;
	                                } else {
	                                    lineX = previousX;
	                                    lineY = previousY;                            	
	                                }
	                                canvas.drawLine(lineX, lineY, lineEndX, lineEndY, markerPaint);

                                    // If in add mode, mark the lines with small squares
                                    if ((mode == 1) && (selectedPoint == null)) {
                                        float centerX = (lineX+lineEndX)/2;
                                        float centerY = (lineY+lineEndY)/2;
                                        float size = mapView.scaleSize(12);
                                        float size2 = mapView.scaleSize(8);

                                        // Draw a filled square in the line center
                                        final Paint addPaint = new Paint();
                                        addPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                                        addPaint.setStrokeWidth(mapView.scaleSize(4));
                                        addPaint.setAntiAlias(true);
                                        addPaint.setColor(0xffffffff);
                                        canvas.drawRect(centerX-size, centerY-size, centerX+size, centerY+size, addPaint);
                                        addPaint.setStyle(Paint.Style.STROKE);
                                        addPaint.setColor(0xafff00ff);
                                        canvas.drawRect(centerX-size, centerY-size, centerX+size, centerY+size, addPaint);

                                        // Draw the plus sign
                                        canvas.drawLine(centerX-size2, centerY, centerX+size2, centerY, addPaint);
                                        canvas.drawLine(centerX, centerY-size2, centerX, centerY+size2, addPaint);
                                    }
	                            }
	                        }
				        }
			        }
			        // Runs for every control, including the first, so the next pass can draw the
			        // start marker and the line.
			        previousMarker = controlMarker;
			        previousX = markerPosX;
			        previousY = markerPosY;
			        controlNumber++;
			}

                // Draw the gps position if the user has activated the GPS
                if (gpsActive && hasGpsFix && (accuracy > 0)) {
                    PointF gpsPos = mapTransform.toPixel(latitude, longitude);
                    gpsPos = mapView.toScreenPoint(gpsPos);
                    int refXGps = (int)gpsPos.x;
                    int refYGps = (int)gpsPos.y;
                    markerPaint.setStyle(Style.FILL);

                    // Draw a circle with radius = GPS accuracy in meters
                    double accuracySize = mapTransform.toMapDistance(accuracy)*mapView.getScale(); 
                    markerPaint.setColor(0x600040c0);
                    canvas.drawCircle(refXGps, refYGps, (int)accuracySize, markerPaint);
                    markerPaint.setColor(0xff0000ff);
                    canvas.drawCircle(refXGps, refYGps, mapView.scaleSize(8), markerPaint);

                    markerPaint.setTextSize(mapView.scaleSize(25));
                }

	        // If the course is not editable, no buttons are shown
		        if (!editable)
	            {
		    		editButtonPos = null;
		    		addButtonPos = null;
		    		moveButtonPos = null;
		    		portButtonPos = null;
		    		deleteButtonPos = null;
                    valueButtonPos = null;
		    		mazeButtonPos = null;
		    		saveButtonPos = null;
		    		undoButtonPos = null;
	            } else {
	            	// Lay out the buttons if no edit mode is active
			    	if (mode == -1)
			    	{
			    		// Only the edit button is shown
			    		float topY = 10;
			    		float rightX = mapView.getWidth()-buttonWidth-10;
			    		editButtonPos = new PointF(rightX, topY);
			    		addButtonPos = null;
			    		moveButtonPos = null;
			    		portButtonPos = null;
			    		deleteButtonPos = null;
                        valueButtonPos = null;
			    		mazeButtonPos = null;
			    		saveButtonPos = null;
			    		undoButtonPos = null;
			    	} else {
                        // If there is a map, lay out the buttons for modifying the controls
                        float leftX = 10;
			    		editButtonPos = null;
                        float topY = 10;
			    		// With a map, add, move, port and delete stack down the left edge, each
			    		// one button height plus 20 below the last.
			    		if (!noMap) {
			    			addButtonPos = new PointF(leftX, topY);
                            topY += buttonHeight+20; 
                            moveButtonPos = new PointF(leftX, topY);
                            topY += buttonHeight+20;
			    		    portButtonPos = new PointF(leftX, topY);
                            topY += buttonHeight+20; 
			    		    deleteButtonPos = new PointF(leftX, topY);
                            topY += buttonHeight+20;
			    		} 

                        // The value button is only shown for race type 2. This button is
                        // drawn on its own below the other buttons.
                        if (course.getRaceType()==2) {
                            valueButtonPos = new PointF(leftX, topY);
                            topY += buttonHeight+20;
                        } else {
                            valueButtonPos = null;
                        }

                        // Draw the maze edit button if the course has the maze walls
                        if (course.hasMazeWalls())
                            mazeButtonPos = new PointF(leftX, topY);
                        else
                            mazeButtonPos = null;

			    		// Undo goes at the top right whenever an edit mode is active.
			    		topY = 10;
			    		leftX = mapView.getWidth()-buttonWidth-10;
			    		undoButtonPos = new PointF(leftX, topY);
			    		
			    		// When shown, the save button sits one button height plus 30 below undo;
			    		// it needs unsaved changes and the course id check to pass.
			    		if (modified && !courseId.equals("eh3dnhc4"))
			    		{
			    			// if modified, show the save button
				    		topY += buttonHeight+30; 
				    		saveButtonPos = new PointF(leftX, topY);
			    		} else {
				    		saveButtonPos = null;
			    		}
			    	}
	            }
		    	
	        	// Draw the control buttons
			 	if (editable)
			 	{
			 		if (!noMap)
			 		{ 
			 			if (addButtonPos!=null)
			 			{
			 				canvas.drawBitmap(addButton, addButtonPos.x, addButtonPos.y, null);
			 				canvas.drawBitmap(moveButton, moveButtonPos.x, moveButtonPos.y, null);
                            canvas.drawBitmap(portButton, portButtonPos.x, portButtonPos.y, null);
			 				canvas.drawBitmap(deleteButton, deleteButtonPos.x, deleteButtonPos.y, null);
			 				if (course.hasMazeWalls())
                                canvas.drawBitmap(mazeButton, mazeButtonPos.x, mazeButtonPos.y, null);}
			 		}
			 		if (editButtonPos!=null)
			 			canvas.drawBitmap(editButton, editButtonPos.x, editButtonPos.y, null);
			 		if (saveButtonPos!=null)
			 			canvas.drawBitmap(saveButton, saveButtonPos.x, saveButtonPos.y, null);
			 		if (undoButtonPos!=null)
			 			canvas.drawBitmap(undoButton, undoButtonPos.x, undoButtonPos.y, null);
                    // The value button also needs race type 2 at drawing time.
                    if ((valueButtonPos != null) && (course.getRaceType() == 2))
                        canvas.drawBitmap(valueButton, valueButtonPos.x, valueButtonPos.y, null);
			 	}
			 	// Draw the distance marker
		        if (distanceMarker!=null)
		        {
		    	    distanceMarker.updateScale();
		            markerPaint.setStyle(Style.FILL);
		            markerPaint.setColor(0xa0ffffff);
		        	canvas.drawRoundRect(new RectF(distanceMarker.getStartX()-mapView.scaleSize(10), distanceMarker.getBaselineY()-mapView.scaleSize(30),
		        				distanceMarker.getEndX()+mapView.scaleSize(10), distanceMarker.getBaselineY()+mapView.scaleSize(45)), 
		        				mapView.scaleSize(10), mapView.scaleSize(10), markerPaint);
		        	markerPaint.setColor(0xff000000);    	
		            markerPaint.setStrokeWidth(mapView.scaleSize(4));
		        	canvas.drawLine(distanceMarker.getStartX(), distanceMarker.getBaselineY()-mapView.scaleSize(20), 
		        			distanceMarker.getStartX(), distanceMarker.getBaselineY()+mapView.scaleSize(20), markerPaint);
		        	canvas.drawLine(distanceMarker.getEndX(), distanceMarker.getBaselineY()-mapView.scaleSize(20), 
		        			distanceMarker.getEndX(), distanceMarker.getBaselineY()+mapView.scaleSize(20), markerPaint);
		        	canvas.drawLine(distanceMarker.getStartX(), distanceMarker.getBaselineY(), 
		        			distanceMarker.getEndX(), distanceMarker.getBaselineY(), markerPaint);
		        	markerPaint.setStrokeWidth(mapView.scaleSize(2));
		            markerPaint.setStyle(Style.FILL);
		            markerPaint.setTextSize(mapView.scaleSize(35));
		        	String lengthString = Integer.toString(distanceMarker.getScaleMeters())+" m";        	
		        	canvas.drawText(lengthString, distanceMarker.getEndX()-mapView.scaleSize(lengthString.length()*20), distanceMarker.getBaselineY()+mapView.scaleSize(35), markerPaint);            	
		        }
		        // The title shows the course name and its total distance, refreshed on each pass
		        // so edits show at once.
		        setTitle(course.getRteName()+" - "+Integer.toString(course.getTotalDistance())+" m.");
		}	
	}

	/**
	 * Reload the map when the called activity reports a change
	 */
	@Override
	protected final void onActivityResult(int requestCode,
     	    int resultCode, Intent data) {
     	// Request code 48 with result 219, the code this activity sets after saving, means the map
     	// may have changed. mapTransform and the scale bar are rebuilt before loadMapBitmap writes
     	// the pixel size into the new transform. A map that fails to load ends the activity; an
     	// empty map name leaves mapBitmap null so draw renders a blank background.
     	super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
        	case 48: if (resultCode==219)
	            {
            		// The map may have changed. Load it.
            		mapId = course.getMap();
            		mapBitmap = null;
    				mapTransform = new MapCalibration(this);
    				distanceMarker = new ScaleBar(mapView, mapTransform);
            		if (!course.getMap().equals(""))
            		{
            	    	// Check that the map is loadable and then show the map.
        	    		mapTransform.loadMap(course.getMapId());
        	    		File baseDir = this.getFilesDir();
        	        	// The map file lives under the app's files directory in
        	        	// gpsorienteering/mapids, named by MapFileName from the course's map id,
        	        	// as in onCreate.
        	        	File mapFileDir = new File(PathUtil.joinPath(baseDir, "/gpsorienteering/mapids"));
        				MapFileName imageFile = new MapFileName(course.getMapId());
        				String fileName = new File(mapFileDir.toString()+"/"+imageFile.getFileName(this)).toString();
        	    	   	mapBitmap = loadMapBitmap(fileName);
        	    	   	if (mapBitmap==null)
        	    		{
        	    			Toast.makeText(getApplicationContext(), getString(R.string.msg_map_load_failed), Toast.LENGTH_SHORT).show();
        	    			finish();
        	    			return; 
        	    		}        	    		
        	        	mapView.setImageBitmap(mapBitmap);
        	    		mapView.setBackgroundColor(0xffe0e0e0);
        	    		noMap = false;
        	    		// The view's fit mode is copied from the new pixel size so zoom and hit
        	    		// distances match the downsampled bitmap.
        	    		mapView.imageFitMode = mapTransform.getPixelSize();
            		} else {
            			noMap = true;
            			mapView.imageFitMode = mapTransform.getPixelSize();
            		}            		
	            }
	            break;
        }
    }
 
    /**
     * With unsaved changes a dialog offers yes, no and cancel; cancel has no listener, so it only
     * closes the dialog and the activity stays open.
     */
    @Override
    public final void onBackPressed()
    {
    	// Catch the back button and ask if changes should be saved if they have not already been saved
    	if (modified)
    	{
    		AlertDialog dialog = new AlertDialog.Builder(this)
    		.setMessage(R.string.save_change_q)
    		.setPositiveButton(R.string.yes, saveYesListener)
    		.setNegativeButton(R.string.no, saveNoListener)
    		.setNeutralButton(R.string.cancel, null)
    		.show();
    	} else {
    		finish();
    	}
    }

    /**
     * deleteYesListener and deleteNoListener serve the delete-mode confirmation in handleTouch,
     * gpsSettingsListener the dialog in onProviderDisabled, and the save pair the dialog in
     * onBackPressed.
     */
    private DialogInterface.OnClickListener deleteNoListener = new DialogClickHandler(this, 0);

    private DialogInterface.OnClickListener deleteYesListener = new DialogActionListener(this, 1);
    
    private DialogInterface.OnClickListener gpsSettingsListener = new DialogClickListener2(this, 2);

    private DialogInterface.OnClickListener saveNoListener = new ActivityDialogClickListener(this, 3);
    private DialogInterface.OnClickListener saveYesListener = new DialogClickListener(this, 3);			

    /**
     * Order matters here: the course is loaded before the mode, editable and hidden checks,
     * mapTransform exists before loadMapBitmap, and setContentView comes after the map decision so
     * the view shows with its bitmap and fit mode set. Missing calibration, an incomplete
     * calibration, an unloadable map, or no map with fewer than two controls ends the activity.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

		androidx.appcompat.app.ActionBar appCompatDelegate = this.getSupportActionBar();
		appCompatDelegate.show();
		// 1 and 2 are the ActionBar DISPLAY_USE_LOGO and DISPLAY_SHOW_HOME flags, each switched on
		// by its own mask.
		appCompatDelegate.setDisplayOptions(1, 1);
		appCompatDelegate.setDisplayOptions(2, 2);

        // Load the user name
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    	userName = sharedPref.getString("username", "");
        
        // Create the mapView that represents the map
        final Bundle data = getIntent().getExtras();
        courseId = data.getString("courseid");  
		mapTransform = new MapCalibration(this);
        course = new Course(courseId);
        course.loadFromFile(this);
        mapView = new ZoomImageView(this, this);

        // If there are no coordinates set yet, go straight to adding
        if (course.getControlCount() < 2 && !new SharingStore(getApplicationContext()).isCourseShared(course.getCourseId()))
        	mode = 1;

        // Load the map bitmap if present
        	MapFileName imageFile = new MapFileName(course.getMapId());
        	// Same location as used in onActivityResult; only its existence is checked here, and
        	// the file is decoded further down.
        	String mapPath = "/gpsorienteering/mapids/"+imageFile.getFileName(this); 
        	File baseDir = this.getFilesDir();
    	   	File mapFile = new File(baseDir, mapPath);
	        mapFileExists = mapFile.exists();

	        mapId = course.getMap();
	        SharingStore sharingStore = new SharingStore(getApplicationContext());
            // Shared courses are read-only: no buttons are laid out and setMode refuses new modes.
            editable = !sharingStore.isCourseShared(course.getCourseId());
    			
            // Check if all course results are completed. If so, the map may be hidden when opening the course
            boolean allResultsReported = true;
            ResultCache cache = new ResultCache(this, this);
			Vector<Checkpoint> checkpoints = cache.getResultsByCourse(course.getCourseId()); 
			for (Checkpoint checkpoint: checkpoints)
			{
				// A result counts as reported when the sharing store finds its file name without
				// extension and the entry is checked.
				ListItem status = sharingStore.findFile(TextUtil.removeExtension(checkpoint.fileName));
				if (status == null || !status.checked)
					allResultsReported = false;
			}
         	if (course.hasElevationData() && allResultsReported && sharingStore.isDownloaded(course.getCourseId()))
        		hiddenBeforeOpen = true;
        	
	    	// If there is a file that defines the map then load it.
	        if (mapId.equals(""))
	        {
	        	noMap = true;
	        	if (course.getControlCount()<2)
 		    	{
	        		Toast.makeText(getApplicationContext(), getString(R.string.msg_course_no_map_at_least2cp), Toast.LENGTH_LONG).show();
	        		finish();
	        		return;
		    	}
	        } else if (!mapFileExists)
	        {
				Toast.makeText(getApplicationContext(), getString(R.string.msg_map_missing), Toast.LENGTH_SHORT).show();
				noMap = true;
	    	} else if (!hiddenBeforeOpen) { 
		    	// Load the calibration and the map.
       			String calibMapId = course.getMapId();
       			if (!calibMapId.equals(""))
       			{
       				sharingStore.isDownloaded(calibMapId);
       			}
	    		boolean calibrationOK = mapTransform.loadMap(course.getMapId());
	        	if (!calibrationOK)
	        	{
	    			Toast.makeText(getApplicationContext(), getString(R.string.msg_calib_file_missing), Toast.LENGTH_SHORT).show();
	    			finish();
	    			return; 
	        	}
       			calibMapId = mapTransform.getMapId();
       			if (!calibMapId.equals(""))
       			{
       				sharingStore.isDownloaded(calibMapId);
       			}
        		// A partly calibrated map cannot place controls, so the activity ends.
        		if (!mapTransform.isComplete())
        		{
        			Toast.makeText(getApplicationContext(), getString(R.string.msg_map_not_calib), Toast.LENGTH_SHORT).show();
        			finish();
        			return;
        		}

	        	// mapTransform is already loaded, so loadMapBitmap can store the sample size in
	        	// it.
	        	mapBitmap = loadMapBitmap(mapFile.toString());
	        	if (mapBitmap==null)
	        	{
	    			Toast.makeText(getApplicationContext(), getString(R.string.msg_map_load_failed), Toast.LENGTH_SHORT).show();
	    			finish();
	    			return; 
	        	}        	    		
    			loadButtonBitmaps();
        	   	mapView.setImageBitmap(mapBitmap);
	    		mapView.setBackgroundColor(0xffe0e0e0);
	    	}
	        // Set on every path that reaches here; without a loaded map it is whatever pixel size
	        // the new calibration holds.
	        mapView.imageFitMode = mapTransform.getPixelSize(); 
	    	setContentView(mapView);
	        
	        	// If the course contains coordinates, show the map with them aligned to the active area
		        	if ((course.getControlCount()>=2) && mapTransform.isComplete()) 
		        	{
		        		ControlMarker controlMarker0 = (ControlMarker) course.getControls().elementAt(0);
		        		PointF markerPos = mapTransform.toPixel(controlMarker0.posX, controlMarker0.posY);
			        	float minX = markerPos.x;
			        	float minY = markerPos.y;
			        	float maxX = minX;
			        	float maxY = minY;
			        	for (ControlMarker controlMarker: (Vector<ControlMarker>) course.getControls())
			        	{
				        	markerPos = mapTransform.toPixel(controlMarker.posX, controlMarker.posY);
				        	if (markerPos.x < minX)
				        		minX = markerPos.x;
				        	if (markerPos.x > maxX)
				        		maxX = markerPos.x;
				        	if (markerPos.y < minY)
				        		minY = markerPos.y;
				        	if (markerPos.y > maxY)
				        		maxY = markerPos.y;
			        	}
			        	   mapView.setContentRect(new RectF(minX,  minY, maxX, maxY));
		        	}
		        
		        // Created after the calibration is final so the bar measures with it.
		        distanceMarker = new ScaleBar(mapView, mapTransform);
       setTitle(course.getRteName());
	}

    /**
     * Item ids 4, 5 and 6 are handled in onOptionsItemSelected; their groups 2, 3 and 4 are shown
     * or hidden in onPrepareOptionsMenu.
     */
    @Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(2, 4, 0, R.string.show_position);
    	menu.add(3, 5, 0, R.string.hide_position);
		menu.add(4, 6, 0, R.string.maze_new);
		return(true);
	}
    
    /**
     * Releases the map bitmap's pixels and stops GPS updates when tracking was started.
     */
    @Override
    public final void onDestroy()
    {
    	super.onDestroy();
    	if (mapBitmap!=null)
    		mapBitmap.recycle();
    	if (locationManager!=null)
    		locationManager.removeUpdates(this);
    }

	/**
	 * Accuracy is cut to whole metres, so 4.8 becomes 4 and 0.6 becomes 0, which draw treats as no
	 * usable fix.
	 */
	@Override
	public final void onLocationChanged(Location location) {
		hasGpsFix = true;
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = (int)location.getAccuracy();
        mapView.invalidate(); 
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId()==4) {
			startLocationUpdates();
	        return(true);
	    }
    	// Stops tracking and redraws so the position disappears.
    	if (item.getItemId()==5) {
			locationManager.removeUpdates(this);
			gpsActive = false;
			mapView.invalidate();
	        return(true);
	    }

	    // The new walls replace the course's walls, the mode drops to 0, and setModified shows the
	    // save button.
	    if (item.getItemId()==6) {
			if (course.getControlCount() >= 2) {
				// The maze grid spans the course bounding box, from its south-west to its north-east
				// corner, so that the walls run from lower to higher coordinates as GridTracker reads
				// them. At least two controls are needed for the box to have extent.
				CourseGridBuilder cgb = new CourseGridBuilder(new GeoPoint(course.getMinLat(), course.getMinLon()),
						new GeoPoint(course.getMaxLat(), course.getMaxLon()));
				cgb.setCourse(course);
				course.setWalls(cgb.buildSegments());
				mode = 0;
				setModified(true);
				mapView.invalidate();
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.maze_requires_2_cps), Toast.LENGTH_SHORT).show();
			}
		    return(true);
		}

		return super.onOptionsItemSelected(item);
	}

    /**
     * Shows the item matching the GPS state, hides both GPS items when the map is hidden, and
     * offers the maze rebuild only for an editable course with a map that already has maze walls.
     */
    @Override
	public final boolean onPrepareOptionsMenu (Menu menu) {
        if (menu != null) {
            super.onPrepareOptionsMenu(menu);
            menu.setGroupVisible(0, true);
        
        	if (gpsActive) {
        	    menu.setGroupVisible(2, false);
        	    menu.setGroupVisible(3, true);
        	} else {
        	    menu.setGroupVisible(2, true);
        	    menu.setGroupVisible(3, false);
        	}
            // If the map should not be shown, clear the GPS menu
	        if (hiddenBeforeOpen)
	        {
        	    menu.setGroupVisible(2, false);
        	    menu.setGroupVisible(3, false);
	        }

            if (!editable || noMap || !course.hasMazeWalls()) {
                menu.setGroupVisible(4, false);
            }
            else {
                menu.setGroupVisible(4, true);
            }
        }
        return(true);
    } 
	
	/**
	 * Warns once and drops the fix, so draw stops showing the position.
	 */
	@Override
	public final void onProviderDisabled(String provider) {
		if (!gpsWarningShown)
		{
			new AlertDialog.Builder(this)
			.setMessage(getString(R.string.msg_enable_gps_must))
			.setPositiveButton(getString(R.string.msg_enable_gps), gpsSettingsListener)
			.show();
			gpsWarningShown = true;
		}
			hasGpsFix = false;
	}

	/**
	 * Accuracy 0 keeps the position hidden until the next fix arrives.
	 */
	@Override
	public final void onProviderEnabled(String provider) {
		accuracy = 0;
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
			
	}

    /**
     * Request code 2 matches startLocationUpdates; an empty result means the request was
     * cancelled, and nothing happens.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	startLocationUpdates();
                }
            }
        }
    }


    /**
     * The touch is converted once to image pixels for the mode handlers, while isInside tests
     * buttons in view coordinates, matching draw's layout. On ACTION_DOWN the buttons are checked
     * first, and a button hit skips the mode handling. The result is true when a button or a mode
     * handler used the event; the add-mode release returns false even after adding.
     */
    @Override
    public final boolean handleTouch(MotionEvent event) {
    	// Convert touch coordinates into image coordinates.
    	PointF point = new PointF(event.getX(), event.getY());
    	point = mapView.toImagePoint(point);
    	float x = point.x;
    	float y = point.y;
    	boolean handled = false;

    	// Handle hits to buttons
    	if ((event.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_DOWN)
    	{
        		// Buttons map to modes: add 1, move 2, port 5, delete 3, value 4, maze 6; buttons
        		// off screen have null positions and never match.
        		if (isInside(event, addButtonPos))
        		{
            		setMode(1);
            		handled = true;
        		} else if (isInside(event, moveButtonPos))
        		{
            		setMode(2);
            		handled = true;
        		} else if (isInside(event, portButtonPos))
        		{
                    setMode(5);
                handled = true;
        		} else if (isInside(event, deleteButtonPos))
        		{	
            		setMode(3);
            		handled = true;
        		} else if (isInside(event, valueButtonPos))
        		{	
                    setMode(4);
                handled = true;
        		} else if (isInside(event, mazeButtonPos))
        		{
                    // Toggle the maze edit function
                    if (course.getControlCount() >= 2) {
                        // Each press builds a fresh GridTracker from the current walls; pressing
                        // again while in mode 6 toggles the mode back to 0.
                        mazeGrid = new GridTracker(course.getWalls());
                        setMode(6);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.maze_requires_2_cps), Toast.LENGTH_SHORT).show();
                    }
                handled = true;
        		} else if (isInside(event, editButtonPos))
        		{
	                // The edit button starts in add mode when there are fewer than two controls,
	                // and in move mode otherwise.
	                if (course.getControlCount() < 2)
	                {
	                	// If there are no coordinates set yet, go straight to Add mode
	                   	setMode(1);
	                } else {
	                    setMode(2);
	                }
            		handled = true;
        		} else if (isInside(event, saveButtonPos))
        		{
        			// Save the course
        			if (pendingSave)
        				course.clearElevation();
        			course.saveToFile(this, userName);
            		setMode(-1);
        			setModified(false);
        			pendingSave = false;
                    setResult(219);
            		handled = true;
        		} else if (isInside(event, undoButtonPos))
        		{
	        			// Undo all modification since the last save
	        			course.loadFromFile(this);
	            		setMode(-1);
	        			pendingSave = false;
	        			setModified(false);
	            		handled = true;
        		}
    	}
    	// Mode handlers run for events not taken by a button, including every move and release.
    	if (!handled)
	    	switch (mode)
	        {
	    		// Value mode opens a number dialog for the control under the press, filled with
	    		// its current value.
	    		case 4:
                    if ((event.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_DOWN) {
                        selectNearestPoint(x, y);
                        // Only controls with code Control, the middle ones per renumberControls,
                        // can get a value; start and finish are ignored.
                        if ((selectedPoint != null) && selectedPoint.code.equals("Control")) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(this);

                            alert.setMessage(getString(R.string.value_control_point)+" "+selectedPoint.title); 

                            final TextView input = new EditText(this);
                            alert.setView(input);
                            input.setText(Integer.toString(selectedPoint.sequence));
                            input.setInputType(InputType.TYPE_CLASS_NUMBER);

                            alert.setPositiveButton(getString(R.string.ok), new EditValueClickListener(this, 
                             		   input, 0));

                            alert.setNegativeButton(getString(R.string.cancel), new PauseRaceClickListener(this, 
                          		   0));

                            alert.show();
                            return(true);
                        }
                    }
                    break;
                // Move mode: a press selects the nearest control or heading handle, a drag moves
                // or rotates it, and the release marks the course modified and needing elevation
                // cleared.
                case 2:
	                if ((event.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_DOWN)
	                {
	                    selectNearestPoint(x, y);
	                    if (selectedPoint != null) {
                            return(true);
	                    }
	                    break;	                
	                }

	                if ((event.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_UP)
	                {
	                	if (selectedPoint!=null)
                        {
           	                setModified(true);
                            pendingSave = true;
                            mapView.invalidate();
                            return(true);
	                    }
                        break;
	                }

	                if ((event.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_MOVE)
	                {
	                	if ((selectedPoint!=null))
	                    {
	                		// The angle is taken from the marker centre to the finger in image
	                		// pixels, with y negated because it grows downward on screen.
	                		if (headingHandleHit) {
                                PointF markerPos = mapTransform.toPixel(selectedPoint.posX, selectedPoint.posY);
                                selectedPoint.scale = TextUtil.angleOf(-y + markerPos.y, x - markerPos.x);
            			        return(true);

                            }
	                        // The finger's image position becomes latitude and longitude; latitude
	                        // goes into posX, longitude into posY.
	                        GeoPoint newPos = mapTransform.toLatLon(new PointF(x,y));
	                        selectedPoint.posX = newPos.latitude;
	                        selectedPoint.posY = newPos.longitude;
	                        return(true);
	                    }
	                    break;
	                }
	                break;
	                
	            // Port mode: a press on a marker centre toggles its kind, and a press on a heading
	            // handle leaves the kind alone so the handle can be dragged to rotate it.
	            case 5:
	                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
	                        selectNearestPoint(x, y);
	                        if (selectedPoint != null) {
	                            if (!headingHandleHit)
	                            {
                                    // Toggle the control between normal and port
                                    selectedPoint.setKind((selectedPoint.kind+1)%2);
	                                setModified(true);
	                            }
	                            return(true);
                            }
	                        break;
		                
		                }

                    // A release after a press on a marker marks the course modified and redraws;
                    // no elevation clearing is requested.
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                            if (selectedPoint != null) {
                                setModified(true);
                                // Redraw the map
                                mapView.invalidate();
                                return(true);
                            }
                        }

                    // If the user drags the heading handle
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
                            if (selectedPoint != null) {
                                if (headingHandleHit) {
                                    PointF markerPos = mapTransform.toPixel(selectedPoint.posX, selectedPoint.posY);
                                    selectedPoint.scale = TextUtil.angleOf(-y + markerPos.y, x - markerPos.x);
                                    return(true);
                                }
                            }
                        }
                    break;

	            // Delete mode asks for confirmation; selectedPoint still holds the chosen control
	            // while the dialog is open.
	            case 3:
	                if ((event.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_DOWN)
	                {
	                    selectNearestPoint(x, y);
	                    if (selectedPoint != null) {
	           			 AlertDialog alertDialog = new AlertDialog.Builder(this)
	           			 .setMessage(getString(R.string.delete_control_point)+" "+
	           					 selectedPoint.title+"?" )
	           					 .setNegativeButton(getString(R.string.no), deleteNoListener)
	           					 .setPositiveButton(getString(R.string.yes), deleteYesListener)
	           					 .show();
		           	    return(true);
	           		  } 
	                }
	                break;

                // Add mode: a press within scaleSize(10) image pixels of the midpoint between two
                // consecutive controls inserts a control there and selects it for dragging; any
                // other press is remembered and turned into a new last control on release.
                case 1:
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                        selectedPoint = null;
                        PointF markerPosPrevious = null;
                        PointF markerPos;

                        // Scan the control list to find if the user has clicked close to a line center
                        int markerNo = 0;
                        for (ControlMarker controlMarker : (Vector<ControlMarker>) course.getControls()) {
                            markerPos = mapTransform.toPixel(controlMarker.posX, controlMarker.posY);
                                // From the second control on, each pair (markerNo-1, markerNo) is
                                // tested at its midpoint; the first pair in range wins.
                                if (markerNo>=1) {
                                float lineX = (markerPos.x+markerPosPrevious.x)/2;
                                float lineY = (markerPos.y+markerPosPrevious.y)/2;
                                float pixelDistX = x-lineX;
                                float pixelDistY = y-lineY;
                                double pixelDistance = Math.sqrt(pixelDistX*pixelDistX+pixelDistY*pixelDistY);

                                // If close enough, insert a new point at the line center
                                if (pixelDistance < mapView.scaleSize(10))
                                {
                                    GeoPoint replacedPoint = mapTransform.toLatLon(new PointF(lineX, lineY));
                                    selectedPoint = new ControlMarker("", "", replacedPoint.latitude, replacedPoint.longitude);
                                    Vector<ControlMarker> controls = course.getControls();
                                    // Inserting at markerNo puts the new control between the pair:
                                    // controls Start, 1, Finish with a press on the 1-Finish line
                                    // give Start, 1, 2, Finish after renumbering.
                                    controls.insertElementAt(selectedPoint, markerNo);
                                    renumberControls();
                                    break;
                                }
                            }
                            markerPosPrevious = markerPos;
                            markerNo++;
                        }
                        
                        // An inserted control takes the press; the release below then marks the
                        // course modified.
                        if (selectedPoint != null) return(true);
                         
                        // Remember the point to add when the touch is released
                        pendingPoint = new PointF(x, y);
                    } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
                    {
                        // A release after an insert only marks the course modified; the control is
                        // already in the list.
                        if (selectedPoint!=null) {
                            // A control point was pressed and modified
       			            setModified(true);
                            pendingSave = true;
                            selectedPoint = null;
                            pendingPoint = null;
	                        return(true);
                        } else {
                            // Appending at the end makes the new control the finish after
                            // renumbering, and the previous finish becomes a numbered control.
                            if (pendingPoint != null) {
                                // Add the new point
                                GeoPoint p = mapTransform.toLatLon(pendingPoint);
                                ControlMarker newMarker = new ControlMarker("", "", p.latitude, p.longitude);
                                Vector<ControlMarker> controls = course.getControls();
                                controls.add(newMarker);
                            	renumberControls();
        			            setModified(true);
                                pendingSave = true;
                            }
                            selectedPoint = null;
                            pendingPoint = null;
        	                return(false);
                        }
                    } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE)
                    {
                        // If the user drags the selected point, move it
                        if (selectedPoint != null) {
                            GeoPoint newPos = mapTransform.toLatLon(new PointF(x,y));
                            selectedPoint.posX = newPos.latitude;
                            selectedPoint.posY = newPos.longitude;
                            return(true);
                        }
                        else if (pendingPoint != null) {
                            // d is the squared distance in image pixels from the press; once it
                            // exceeds scaleSize(15) the press counts as a drag and no point is
                            // added on release.
                            float d = (x - pendingPoint.x) * (x - pendingPoint.x) + (y - pendingPoint.y) * (y - pendingPoint.y);
                            if (d > mapView.scaleSize(15))
                                pendingPoint = null;
                        }
                    }
                break;

            // Maze mode toggles the grid cell at the pressed position; the course is marked
            // modified only when toggleCell reports a change.
            case 6:
                if ((event.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_DOWN) {
                    GeoPoint cell = mapTransform.toLatLon(new PointF(x,y));
                    if (mazeGrid.toggleCell(cell)) {
                        setModified(true);
                        mapView.invalidate();
                        return(true);
                    }
                }
                break;

            default:
                break;
           }
        return(handled);
	}

    /**
     * Half-open test in view coordinates: a button at (10,10) sized 100x80 covers x from 10 up to
     * but not including 110, and y from 10 up to 90. A null position, meaning the button is off
     * screen, never matches.
     */
    private boolean isInside(MotionEvent event, PointF pos)
	{
		float x;
		float y;
		if (pos == null) 
			return(false);
		x = event.getX();
		y = event.getY();
		
		if ((x>=pos.x) && (x<(pos.x+buttonWidth)) && (y>=pos.y) && (y<(pos.y+buttonHeight)))
			return(true);
		else
			return(false);
	}

	@Override
	public final void onResultsLoaded() {
		// Nothing to do here.
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
}
