/*
 * Lists a course's controls as a table. onCreate shows a toast and finishes when external storage
 * is not mounted. Otherwise it loads the course named by the "coursename" extra, fills the
 * planner, code and climb fields, and builds one map per row for a SimpleAdapter, starting with a
 * header row of column titles. Each control row gets its name, coordinates, leg and running
 * distance and elevation, and race type 2 selects a layout that also shows each control's value.
 */
package se.branefen.gpsorientering;

import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Class for showing course data in a table
 */
public class CourseTableActivity extends AppCompatActivity
{
    private TextView courseFileView = null;
    private TextView codeInfoView = null;
    private TextView heightDataView = null;
    private ListView tableList = null;
    /**
     * Raw list of maps from column key to text; entry 0 is the header row, followed by one entry
     * per control in course order.
     */
    private ArrayList rows = new ArrayList();
	private String courseName;	
	private Course courseData;			//Data for current course

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//Get info on selected coursefile
        Bundle bund = getIntent().getExtras();
        courseName = bund.getString("coursename");

		setContentView(R.layout.course_table);

        final ActionBar bar = getSupportActionBar();
   	
       bar.show();
       bar.setDisplayOptions(1, 1);
       bar.setDisplayOptions(2, 2);

        setTitle(courseName);

    	tableList = (ListView) findViewById(R.id.coursetablelist);
    	courseFileView = (TextView) findViewById(R.id.coursefile);
    	codeInfoView = (TextView) findViewById(R.id.codeInfo);
    	heightDataView = (TextView) findViewById(R.id.heightdata);
		
    	 
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.SDCard_not_mounted), Toast.LENGTH_SHORT).show();
			// finish does not end onCreate, so the loading code sits in the else branch and is
			// skipped.
			finish();		
		}
		else
		{
	        courseData = new Course(courseName);
	   		courseData.loadFromFile(this);
	   		
	   		courseFileView.setText(getString(R.string.course_planner)+": "+courseData.getUsername());
	   		SharingStore status = new SharingStore(this);
	   		String message = "";
	   		// A course counted as uploaded is shown that way even if it was also downloaded.
	   		if (status.isShared(courseData.getCourseId()))
	   			message = getString(R.string.uploaded);
	   		else if (status.isDownloaded(courseData.getCourseId()))
	   			message = getString(R.string.downloaded);
	   		codeInfoView.setText(getString(R.string.code)+": "+courseData.getCourseId()+" "+message);
	   		// Without elevation data the climb line is removed from the layout rather than left
	   		// empty.
	   		if (courseData.hasElevationData())
	   			heightDataView.setText(getString(R.string.climb_min)+": "+Integer.toString(courseData.getTotalAscent())+" m. "+getString(R.string.climb_total)+": "+Integer.toString(courseData.getTotalClimb())+" m. ");
	   		else
	   			heightDataView.setVisibility(View.GONE);

	   		HashMap<String,String> item = new HashMap<String,String>();
	   		item.put("chp", "");
	   		item.put("value", getString(R.string.value));
	   		item.put("lat", getString(R.string.latitude));
	   		item.put("lon", getString(R.string.longitude));
	   		item.put("dist", getString(R.string.leg_length));
	   		item.put("totdist", getString(R.string.total_length));
	   		item.put("ele", getString(R.string.height));
	   		rows.add(item);
	   		
	   		// Up to six decimals with trailing zeros dropped; for example, 59.3 prints as "59.3".
	   		NumberFormat formatter = new DecimalFormat("#.######");

	   		double totalDist = 0;
	   		double legDist;
	   		double lat, lon;
	   		double prevLat = 0, prevLon = 0;
	   		// Sum of the values of the ordinary controls seen so far, so the finish row shows the
	   		// total collected before it.
	   		int totalScore = 0;
	   		for (ControlMarker cp : (Vector<ControlMarker>) courseData.getControls())
	   		{
	   			lat = cp.posX;
	   			lon = cp.posY;
	   			// The start row gets a leg of 0 and adds nothing to the total; every other control
	   			// adds its straight-line distance from the previous control.
	   			if ((!cp.code.equals("StartPoint")))
	   	        {
		            float[] results = new float[2];
		            Location.distanceBetween(prevLat, prevLon, lat, lon, results);
		   			totalDist += results[0];
		   			legDist = results[0];
	   	        }
	   			else
	   				legDist = 0;

	   			prevLat = lat;
	   			prevLon = lon;

	   			item = new HashMap<String,String>();

	   			if (cp.code.equals("StartPoint"))
	   			{
	   				item.put("chp", getString(R.string.start));
	   				item.put("value", "");
	   			}
	   			else if (cp.code.equals("FinishPoint"))
	   			{
	   				item.put("chp", getString(R.string.finish));
	   				item.put("value", Integer.toString(totalScore));
	   			}
	   			else
	   			{
	   				item.put("chp", cp.title);
	   				// sequence serves as the control's value here and is added to the score.
	   				item.put("value", Integer.toString(cp.sequence));
	   				totalScore += cp.sequence;
	   			}
	   			item.put("lat", formatter.format(cp.posX));
	   			item.put("lon", formatter.format(cp.posY));
	   			// Casting truncates, so a 123.8 m leg shows as 123.
	   			item.put("dist", Integer.toString((int) legDist));
	   			item.put("totdist", Integer.toString((int) totalDist)+"  ");
	   			
	   			//Elevation is missing
	   			if (cp.offset == -100000)
	   				item.put("ele", "?");
	   			else
	   				item.put("ele", Integer.toString(cp.offset)+"m");
	   			rows.add(item);
	   		}
	   		
	   		// Race type 2 uses the rogain row layout, the only one that maps the "value" column;
	   		// for other types that key goes unused.
	   		if (courseData.getRaceType() == 2)
	   		{
		    	SimpleAdapter courseTable = new SimpleAdapter(this, rows, R.layout.course_rogain_row, new String[] {"chp", "value", "lat", "lon", "dist", "totdist", "ele"},
			    		new int[] {R.id.CHECKPOINT, R.id.VALUE, R.id.LAT, R.id.LON, R.id.SHORT_DIST, R.id.TOT_DIST, R.id.ELEVATION});
			    tableList.setAdapter(courseTable);
	   		}
	   		else
	   		{
		    	SimpleAdapter courseTable = new SimpleAdapter(this, rows, R.layout.course_row, new String[] {"chp", "lat", "lon", "dist", "totdist", "ele"},
			    		new int[] {R.id.CHECKPOINT, R.id.LAT, R.id.LON, R.id.SHORT_DIST, R.id.TOT_DIST, R.id.ELEVATION});
			    tableList.setAdapter(courseTable);
	   		}
		}
	}
}
