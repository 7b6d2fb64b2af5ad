/*
 * Shows a course's elevation along its length. onCreate builds a vertical layout with a row of
 * three text fields above a zoomable image view, and the view calls back into draw as its overlay.
 * The first draw loads the course, rounds the height range to a grid, fills the climb and length
 * fields and creates a white bitmap sized to the view. Every draw then paints grid lines, the
 * control-to-control profile, section markers, the sampled elevation curve, a border and the
 * height labels. While the activity exists the shared preference matrixvalid is false, and
 * onDestroy sets it back to true.
 */
package se.branefen.gpsorientering;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

import app.mapimport.MapOverlay2;

/**
 * Activity for showing course height profile
 *
 */

public class CourseHeightProfileActivity extends AppCompatActivity implements MapOverlay2
{
	/**
	 * Read from the "coursename" intent extra in onCreate; the course itself is only loaded on the
	 * first draw.
	 */
	private String courseName;			//Name of current course
	private Course courseData;			//Data for current course

	private ZoomImageView profileView = null;	//View for height profile
	
	/**
	 * Metres of course distance per bitmap pixel, set on the first draw to total distance divided
	 * by view width; for example, 6000 m over 1200 px gives 5.
	 */
	private float metersPerPixel = 1.0f;

	/**
	 * Placeholder extremes, replaced on the first draw by the course's elevations rounded outward
	 * to multiples of 50 or 100.
	 */
	private double minHeight = 10000.0, maxHeight = -100.0; 		//Minimum and maximum height
	private int gridStep = 10;			//Size of grid step
	
	/**
	 * Loading waits for the first draw because the view's width and height, which the bitmap and
	 * scale need, are not known yet in onCreate.
	 */
	private boolean firstDraw = true;

    private TextView minClimbView = null;		//Field for minimum climb
    private TextView totalClimbView = null;		//Field for total climb
    private TextView lengthView = null;			 //Field for course length
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        final ActionBar bar = getSupportActionBar();
    	
       bar.show();
       bar.setDisplayOptions(1, 1);
       bar.setDisplayOptions(2, 2);

 
        //Get info on selected coursefile
        Bundle bund = getIntent().getExtras();
        courseName = bund.getString("coursename");
        
        setTitle(getString(R.string.height_profile_for)+" "+courseName);

    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor prefEditor = prefs.edit();
    	// Stays false while this activity is alive, and onDestroy writes true again; commit writes
    	// synchronously before the view is built.
    	prefEditor.putBoolean("matrixvalid", false);
    	prefEditor.commit();
    
        //Create a new profile view and add it to this activity
        profileView = new ZoomImageView(this, this);
        profileView.maxZoom = 20;
        
  		//Create layout with infodata at top
    	final LinearLayout vLayout = new LinearLayout(this);
    	vLayout.setOrientation(LinearLayout.VERTICAL);
    	ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    	vLayout.setLayoutParams(params1);

    	final LinearLayout hLayout = new LinearLayout(this);
    	hLayout.setOrientation(LinearLayout.HORIZONTAL);
    	ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	hLayout.setLayoutParams(params2);
    	
    	LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	minClimbView = new TextView(this);
    	minClimbView.setLayoutParams(textParams);
    	minClimbView.setTextColor(0xFF0080FF);
    	hLayout.addView(minClimbView);
    	totalClimbView = new TextView(this);
    	totalClimbView.setLayoutParams(textParams);
    	totalClimbView.setTextColor(0xFF66B3FF);
    	hLayout.addView(totalClimbView);
    	lengthView = new TextView(this);
    	lengthView.setLayoutParams(textParams);
    	lengthView.setTextColor(0xFF888888);
    	hLayout.addView(lengthView);

    	vLayout.addView(hLayout);
    	
    	// Zero height with weight 1 makes the profile take all the space left under the info row.
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
		profileView.setLayoutParams(params);
		vLayout.addView(profileView);
		setContentView(vLayout);
    }
    
    /** Touches on the profile are not handled */
    @Override
    public final boolean handleTouch(MotionEvent event)
    {
		return false;
	}

    //Draws the height profile
	@Override
	public final void draw(final Canvas canvas)
    {
		int currentHeight=10000, movingHeight = 10000;	//Previous heights on screen
		int x, y;

		final int smallText=profileView.scaleSize(26), largeText=profileView.scaleSize(30);	//Text sizes
		
		//Get view dimensions
		int width = profileView.getWidth();
		int height = profileView.getHeight();
		// Height of the plotting area; the strip of largeText pixels below it holds the section
		// names drawn at the bottom edge.
		int baseHeight = height-largeText;

		//Make first time adjustments
		if (firstDraw)
		{
			firstDraw = false;

	        courseData = new Course(courseName);
	   		courseData.loadFromFile(this);

	   		maxHeight = courseData.getMaxElevation();
	   		minHeight = courseData.getMinElevation();
	   		//Calculate heigth range and grid step
	   		minHeight = (int) minHeight/50 * 50;
	   		// Rounds outward to multiples of 50. With elevations 123 and 278, minHeight becomes
	   		// 100 and maxHeight 300, giving a range of 200 and so a grid step of 50. The cast
	   		// applies before the division, so this is integer arithmetic.
	   		maxHeight = ((int) maxHeight + 49)/50 * 50;
	   		// A flat course, where both values round to the same number, still gets a 50 m range,
	   		// so the height scale below always has a nonzero divisor.
	   		if (maxHeight <= minHeight)
	   			maxHeight = minHeight + 50;
	   		int range = (int) (maxHeight-minHeight);
	   		if (range <= 50)
	   			gridStep = 10;
	   		else if (range <= 100)
	   			gridStep = 25;
	   		else if (range <= 200)
	   			gridStep = 50;
	   		else
	   		{
	   	   		// Ranges over 200 are rounded again to hundreds: 87 to 412 first becomes 50 to
	   	   		// 450, then 0 to 500 with a step of 100.
	   	   		minHeight = (int) minHeight/100 * 100;
	   	   		maxHeight = ((int) maxHeight + 99)/100 * 100;
	   			gridStep = 100;
	   		}

	   		minClimbView.setText(getString(R.string.climb_min)+": "+Integer.toString(courseData.getTotalAscent())+" m. ");
	   		totalClimbView.setText(getString(R.string.climb_total)+": "+Integer.toString(courseData.getTotalClimb())+" m. ");
	   		lengthView.setText(getString(R.string.length)+": "+Integer.toString(courseData.getTotalDistance())+" m.");

	   		metersPerPixel = ((float) courseData.getTotalDistance())/width;
	   		Bitmap myBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
	        myBitmap.eraseColor(Color.WHITE);
            //Clear background to all white
            profileView.setImageBitmap(myBitmap);

		}
        
        //Set line width
        Paint myPaint = new Paint();
        myPaint.setStrokeWidth(2);
        myPaint.setAntiAlias(true);
        //Paint for the sampled heights
        myPaint.setColor(0xFF66B3FF);
        myPaint.setTextSize(smallText);
    	final Paint linePaint = new Paint();
        linePaint.setStrokeWidth(2);
        linePaint.setAntiAlias(true);
        linePaint.setColor(0xFF0080FF);
        linePaint.setTextSize(smallText);
        final Paint gridPaint = new Paint();
        gridPaint.setStrokeWidth(1);
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(0xFF0060A0);
        gridPaint.setTextSize(smallText);
        final Paint sectionPaint = new Paint();
        sectionPaint.setStrokeWidth(1);
        sectionPaint.setColor(Color.GRAY);
        sectionPaint.setTextSize(smallText);
        final Paint borderPaint = new Paint();
        borderPaint.setStrokeWidth(1);
        borderPaint.setColor(Color.BLACK);
       
        boolean firstPoint = true;
 
        // Starting with the first control's title means no section line is drawn at the start;
        // elementAt(0) throws if the course has no controls.
        String currentSection = ((ControlMarker) courseData.getControls().elementAt(0)).title;
        
        
        //Draw grid
        final int gridSize = (int) (maxHeight-minHeight)/gridStep;
        for (int iGrid = 1; iGrid < gridSize; iGrid++)
        {
            // Integer division of baseHeight by gridSize spaces the lines evenly upward from the
            // base, shifted 2 pixels down.
            y = baseHeight-baseHeight/gridSize*iGrid+2;
        	canvas.drawLine(0, y, width, y, gridPaint);
        }

        // The first leg is measured from the first control to itself, so the profile starts at
        // distance 0; posX is used as latitude and posY as longitude.
        double nextLat = ((ControlMarker) courseData.getControls().elementAt(0)).posX, nextLon = ((ControlMarker) courseData.getControls().elementAt(0)).posY; //Start point from which the distance is calculated
        double lat, lon;
        float distAlong = 0, nextDistance = 0; //current distance along course

        //Draw course legs along the accumulated distance
        for (ControlMarker cp : (Vector<ControlMarker>) courseData.getControls())
        {
        	lat = cp.posX;
        	lon = cp.posY;

        	//Get distance to this leg
            float[] results = new float[2];
            Location.distanceBetween(nextLat, nextLon, lat, lon, results);
            distAlong += results[0];
            
            // Distance in metres becomes a bitmap x by dividing by metersPerPixel, and is then
            // passed through profileView.toScreenPoint, of which only x is used.
            x= (int) profileView.toScreenPoint(new PointF(distAlong/metersPerPixel, 0)).x;
        		
        	// Linear height scale: minHeight maps to baseHeight and maxHeight to 0. With
        	// baseHeight 500, a range of 100 to 300 and a control at 200 m, y is 250.
        	y = (int) (baseHeight-baseHeight*((double) cp.offset-minHeight)/(maxHeight-minHeight));
        	//Draw line from last control point to this one if not first one.
            if (firstPoint)
            	firstPoint = false;
        	else
        		canvas.drawLine(nextDistance, currentHeight, x, y, linePaint);

            //Mark where a new section begins
            if (!cp.title.equals(currentSection))
            {
            	currentSection = cp.title;
            	canvas.drawLine(x, 0, x, height, sectionPaint);
            	canvas.drawText(currentSection, x+4, height, sectionPaint);
            }
            
            //Update parameters for next iteration
            currentHeight = y;
            nextLat = lat;
            nextLon = lon;
            // nextDistance holds the previous screen x rather than a distance; the sample loop
            // reuses it after resetting firstPoint, so no line joins the two curves.
            nextDistance = x;
        }

        //Draw the sampled heights, evenly spaced from the start
        if (courseData.getElevations() != null)
        {
        	// Samples are placed as if evenly spaced by getElevationDistance metres, so sample i
        	// sits at i times that distance from the start.
        	double movedDistance = courseData.getElevationDistance();
        	float sampleAlong = 0;
        	firstPoint = true;

	        for (int iCount = 0; iCount < courseData.getElevations().length; iCount++)
	        {
	            x= (int) profileView.toScreenPoint(new PointF(sampleAlong/metersPerPixel, 0)).x;

	        	// Uses the same vertical scale as the control line, so the two curves line up.
	        	y = (int) (baseHeight-baseHeight*(courseData.getElevations()[iCount]-minHeight)/(maxHeight-minHeight));
	        	//Draw line from last sample to this one if not first one.
	            if (!firstPoint)
	            	canvas.drawLine(nextDistance, movingHeight, x, y, myPaint);
	            else
	            	firstPoint = false;
	            
	            //Update parameters for next iteration
	            sampleAlong = (float) (sampleAlong + movedDistance);
	            movingHeight = y;
	            nextDistance = x;
	        }
        }

        //Draw border
        canvas.drawLine(0, baseHeight, width, baseHeight, borderPaint);
        canvas.drawLine(1, 0, 1, height, borderPaint);
        canvas.drawLine(0, 2, width, 2, borderPaint);
        canvas.drawLine(width-1, 0, width-1, height, borderPaint);
        
        //Write max/min height
        canvas.drawText(Integer.toString((int) minHeight)+" m", 6, baseHeight-2, linePaint);
        canvas.drawText(Integer.toString((int) maxHeight)+" m", 6, largeText, linePaint);

        profileView.scaleSize(125);
    }
    
	//Mark the map matrix as valid again when leaving
	@Override
	public void onDestroy()
	{
		super.onDestroy();    	

    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor prefEditor = prefs.edit();
    	prefEditor.putBoolean("matrixvalid", true);
    	prefEditor.commit();
	}

}
