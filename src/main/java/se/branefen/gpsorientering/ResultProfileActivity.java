/*
 * Draws a time-based profile chart of a recorded race: cumulative distance, altitude, speed and
 * optional per-leg average speed against elapsed time, with a vertical separator at each leg
 * change. On the first draw call it loads the result through RaceRecord and walks every punch of
 * every leg, turning them into one ProfileSample per time slot. That pass also finds the altitude
 * and speed ranges. When controls carry altitude offsets, it then shifts sample altitudes leg by
 * leg. Every draw call, including the first, plots the cached samples with the zoom view's screen
 * mapping. The options menu toggles each curve, saves the four flags to shared preferences and
 * redraws.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

import app.mapimport.MapOverlay2;
import app.mapimport.PunchLog;

import java.util.Iterator;
import java.util.Vector;

public class ResultProfileActivity extends AppCompatActivity implements MapOverlay2 {

	private String resultFile;
	/**
	 * Filled from the record's controls after loading; the altitude correction reads a control's
	 * position and offset from here by leg index.
	 */
	private Vector points = new Vector(); // Control markers
	/**
	 * ProfileSample entries in time order, built once on the first draw and reused by every later
	 * redraw.
	 */
	private Vector samples = new Vector();
	private String markerIndexText="";
	private int[] markerIndices=null;
	private boolean hasMarkers=false;
	private ZoomImageView profileView=null;
	private long totalTime=0;
	private float metersPerPixel=1;
	/**
	 * minAltitude and maxAltitude start at values any real sample replaces; both are later rounded
	 * outward to the grid step.
	 */
	private double totalDistance=0,minAltitude=10000,maxAltitude=-100;
	private int altitudeStep=10;
	private double maxSpeed = 0;
	/**
	 * Set false on the first draw call, so the result file is loaded and the samples are built
	 * only once per activity instance.
	 */
	private boolean firstDraw = true;
	private boolean showAltitude = true,showDistance=true,showSpeed=true,showAvgSpeed=true;
	
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		actionBar.show();
		actionBar.setDisplayOptions(1, 1);
		actionBar.setDisplayOptions(2, 2);

		Bundle extras = getIntent().getExtras();
		resultFile = extras.getString("resultfile");
		totalTime = extras.getLong("totaltime");
		setTitle(extras.getString("resulttitle"));
		
		// Writes any missing default so the four flags exist in preferences: altitude, distance
		// and speed start on, average speed starts off.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ResultProfileActivity.this);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if(!prefs.contains("profile_show_altitude"))
		{
			prefsEditor.putBoolean("profile_show_altitude",true);
			prefsEditor.commit();
		}
		if(!prefs.contains("profile_show_distance"))
		{
			prefsEditor.putBoolean("profile_show_distance",true);
			prefsEditor.commit();
		}
		if(!prefs.contains("profile_show_speed"))
		{
			prefsEditor.putBoolean("profile_show_speed",true);
			prefsEditor.commit();
		}
		if(!prefs.contains("profile_show_avg_speed"))
		{
			prefsEditor.putBoolean("profile_show_avg_speed",false);
			prefsEditor.commit();
		}
		showAltitude = prefs.getBoolean("profile_show_altitude",true);
		showDistance = prefs.getBoolean("profile_show_distance",true);
		showSpeed = prefs.getBoolean("profile_show_speed",true);
		showAvgSpeed = prefs.getBoolean("profile_show_avg_speed",false);
		
		// The view gets this activity as its MapOverlay2, so the chart is drawn through draw() on
		// top of a blank bitmap.
		profileView = new ZoomImageView(this,this);
		profileView.setMaxZoom(20f);
		profileView.useFastZoom();
		setContentView(profileView);
	
	}
	
	@Override
	public final void draw(Canvas canvas)
	{	
		int color;
		int startYPos;
		// Text size and the bottom margin are scaled through the view, so the labels and axis keep
		// their proportion across screen densities.
		int textSize = profileView.scaleSize(26);
		int startYText = profileView.scaleSize(30);
		int str_width = profileView.getWidth();
		int str_height = profileView.getHeight();
		startYPos = str_height - startYText;
		
		if(firstDraw)
		{
			firstDraw=false;
			// totalTime divided by the view width in long arithmetic, so it holds time per pixel.
			// For example, 600000 over 1200 pixels gives 500, and the time axis then fills exactly
			// the view width at no zoom.
			metersPerPixel = totalTime / str_width;
			// Blank white bitmap the size of the view; it gives the zoom view something to scale
			// while the curves themselves are drawn on the canvas.
			Bitmap bitmap = Bitmap.createBitmap(str_width,str_height,Bitmap.Config.RGB_565);
			bitmap.eraseColor(Color.WHITE);
			profileView.setImageBitmap(bitmap);

			boolean loadOK=true;
			
			try
			{
				RaceRecord record = new RaceRecord();			
				record.loadResult(ResultProfileActivity.this,resultFile);
				
				long time0=0;
				long gpsTime=0;
				long gpsLostTime=0;
				boolean gpsLost= false;
				double latPrev=0,lonPrev=0,lastDist=0,lastDist2=0,lastTime=0,lastTime2=0;
				double altitude=0;
				double averageAltitude=0,speed=0;
				int numAltitudeSamples=0;
				// Samples are taken at fixed time intervals, one per pixel
				double nextSampleDist=metersPerPixel;
				
				int leg=1;
				
				Vector controls = record.getControls();
				
				// Legs are numbered from 1; leg n runs from control n-1 to control n and uses
				// route leg n-1, so a record with k controls gives k-1 legs.
				while(leg<(controls.size()))
				{
					ControlMarker m1 = (ControlMarker)controls.elementAt(leg-1);
					ControlMarker m2 = (ControlMarker)controls.elementAt(leg);
					
					
					RouteRecord routeLeg = record.getLeg(leg-1);
					
					for (Iterator plIt = routeLeg.getItems().iterator(); plIt.hasNext();)
					{
						PunchLog pl = (PunchLog) plIt.next();
						for(Iterator it = pl.punches.iterator(); it.hasNext(); )
						{
							Punch p = (Punch)it.next();
							
							altitude = p.elevation;
							// A zero elevation is kept out of the running sum, so punches without
							// an altitude do not pull the average toward zero.
							if(altitude!=0)
							{
								averageAltitude+=altitude;
								numAltitudeSamples++;
							}
							
							// The first punch seen sets the time origin and adds a sample at time
							// 0 whose altitude is the summed elevation so far.
							if(time0==0)
							{
								time0 = p.time;
								minAltitude = Math.min(minAltitude,averageAltitude);
								maxAltitude = Math.max(maxAltitude,averageAltitude);
								ProfileSample sample = new ProfileSample(0,totalDistance,averageAltitude,0,leg);
								samples.add(sample);
							}
							else
							{
								float[] dist = new float[2];
								Location.distanceBetween(latPrev,lonPrev,p.lat,p.lon,dist);
								// After a GPS loss, the jump from the last known fix to this one
								// is kept out of totalDistance.
								if(!gpsLost)
								{
									totalDistance += dist[0];
								}
								double currentDist = dist[0];
								
								long timeSincePrev = p.time-gpsTime;
								double currentTime = timeSincePrev;
								// With no previous fix yet, this step counts as 3000 time units
								// covering no distance, so the speed window does not measure from
								// latitude 0.
								if(latPrev==0)
								{
									currentTime = 3000;
									currentDist = 0;
								}
								
								// Speed in km/h over the last three steps
								speed = (lastDist2+lastDist+currentDist)*3600/(lastTime2+lastTime+currentTime);
								
								// The whole gap since the last fix before the loss goes into
								// gpsLostTime and is subtracted from elapsed time, so the outage
								// leaves no gap on the time axis.
								if(gpsLost)
								{
									gpsLostTime+=timeSincePrev;
									gpsLost=false;
								}
								
								long timeSinceStart = p.time-time0-gpsLostTime;
								
								// At most one sample per time slot. With a slot width of 500 and
								// nextSampleDist at 500, a punch at 1730 moves the threshold to
								// 2000 and adds one sample, so later punches before 2000 only add
								// to the altitude average.
								if(timeSinceStart>nextSampleDist)
								{
									while(nextSampleDist<timeSinceStart)
									{
										nextSampleDist += metersPerPixel;
									}
									// Altitude is the mean of the nonzero elevations since the
									// previous sample; with none, the previous sample's altitude
									// is repeated.
									altitude = numAltitudeSamples>0 ? (averageAltitude/numAltitudeSamples) : ((ProfileSample)samples.lastElement()).altitude;
									minAltitude = Math.min(minAltitude,altitude);
									maxAltitude = Math.max(maxAltitude,altitude);
									maxSpeed = Math.max(maxSpeed,speed);
									ProfileSample sample = new ProfileSample(timeSinceStart,totalDistance,altitude,speed,leg);
									samples.add(sample);
									averageAltitude=0;
									numAltitudeSamples=0;
								}
								
								// Shifts the three-step window used by the speed formula; the
								// oldest step is dropped.
								lastDist2 = lastDist;
								lastTime2 = lastTime;
								lastTime = currentTime;
								lastDist = currentDist;
							}
							
							latPrev = p.lat;
							lonPrev = p.lon;
							gpsTime = p.time;
						}
						
						// The flag applies to the first punch of the next log, which is where the
						// loss of fix shows up.
						if(pl.gpsLost)
						{
							gpsLost = true;
						}
					}
					
					leg++;
				}
				
				boolean controlsHaveOffset=false;
				for(Iterator it = controls.iterator();it.hasNext();)
				{
					ControlMarker control = (ControlMarker)it.next();
					// Any control whose offset differs from -100000 turns on the altitude
					// correction for the whole profile.
					if(control.offset!=-100000)
					{
						controlsHaveOffset=true;
					}
					points.add(control);	
				}
				
				if(controlsHaveOffset)
				{
					hasMarkers=false;	
					if(!markerIndexText.equals(""))
					{
						hasMarkers=true;
						String[] tokens = markerIndexText.split(",");
						markerIndices = new int[tokens.length];
						for(int i=0;i<tokens.length;i++)
						{
							markerIndices[i] = Integer.parseInt(tokens[i]);
						}
					}
					
					// The range is rebuilt from the corrected altitudes, so the raw values found
					// during loading are discarded.
					minAltitude = 10000;
					maxAltitude = -100;
					
					ControlMarker marker0 = (ControlMarker)points.elementAt(0);
					int altMarker0 = marker0.offset;
					double x1 = marker0.posX;
					double y1 = marker0.posY;
					
					// Altitude difference between the samples and the control altitudes at start and end of the leg
					Iterator sampleIt = samples.iterator();
					// sampleIt runs ahead of sampleIt2 to find the last sample of each leg; lastIt
					// counts how many samples lie before that sample.
					ProfileSample s = (ProfileSample)sampleIt.next();
					int leg0 = s.leg;
					double altDiffStart = s.altitude - altMarker0;
					int lastIt = 0;
					
					while(sampleIt.hasNext() && s.leg==leg0)
					{
						s = (ProfileSample)sampleIt.next();
						lastIt++;
					}
					
					ControlMarker marker1 = (ControlMarker)points.elementAt(leg0);
					double x2 = marker1.posX;
					double y2 = marker1.posY;
					double altDiffEnd = s.altitude - marker1.offset;
					
					float[] dist = new float[2];
					// Control posX and posY are passed as the latitude and longitude pair; the
					// result is the straight-line length of the leg in meters.
					Location.distanceBetween(x1,y1,x2,y2,dist);
					
					double distanceStartEnd = dist[0];
					
					double distanceFromStart=0;
					int iterationCount=0;
					int lastIt2 = 0;
					
					Iterator sampleIt2 = samples.iterator();
					while(sampleIt2.hasNext())
					{
						ProfileSample s2 = (ProfileSample)sampleIt2.next();
						int leg1 = s2.leg;
						// On entering a new leg, the old end difference becomes the new start
						// difference, and the lookahead iterator moves on to find the new leg's
						// end sample and distance.
						if(leg1!=leg0)
						{
							distanceFromStart+=distanceStartEnd;
							int nextLastIt = lastIt;
							while(sampleIt.hasNext() && s.leg==leg1)
							{
								s = (ProfileSample)sampleIt.next();
								nextLastIt++;
							}
							ControlMarker marker2 = (ControlMarker)points.elementAt(leg1);
							altDiffStart = altDiffEnd;
							double x3 = marker2.posX;
							double y3 = marker2.posY;
							altDiffEnd = s.altitude - marker2.offset;
							Location.distanceBetween(x2,y2,x3,y3,dist);
							x2 = x3;
							y2 = y3;
							distanceStartEnd = dist[0];
							leg0 = leg1;
							lastIt2 = lastIt;
							lastIt = nextLastIt;
						}
						
						// Interpolate the correction linearly over the leg
						double stepsDone = (double)iterationCount-(double)lastIt2;
						double stepsInLeg = lastIt-lastIt2;
						double altOffset = (1-stepsDone/stepsInLeg)*altDiffStart+altDiffEnd*stepsDone/stepsInLeg;
						s2.altitude = s2.altitude - altOffset;
										
						minAltitude = Math.min(minAltitude,s2.altitude);
						maxAltitude = Math.max(maxAltitude,s2.altitude);
						if(hasMarkers)
						{
							double markerSpacing = 0f;
							// Distance along the straight-line legs, in marker spacings, picks two
							// neighbouring entries of markerIndices; the marker altitude is
							// interpolated between them by the fractional part t.
							double distance1 = (stepsDone*distanceStartEnd/stepsInLeg+distanceFromStart)/markerSpacing;
							int ind1 = (int)(distance1);
							int ind2 = Math.min(ind1+1,markerIndices.length-1);
							double t = distance1-ind1;
							double markerAlt = t*(markerIndices[ind2]-markerIndices[ind1])+markerIndices[ind1];
							s2.markerAltitude = markerAlt;
							minAltitude = Math.min(minAltitude,markerAlt);
							maxAltitude = Math.max(maxAltitude,markerAlt);
						}
						
						iterationCount++;
					}
					
				}
				
				// Rounds the range outward to multiples of 50: 137 becomes 100 and 262 becomes
				// 300. A span of 200 then gives a step of 50.
				minAltitude = (int)minAltitude/50*50; // Lock to steps of 50 altitude
				maxAltitude = (int)(maxAltitude+49.9)/50*50; // Lock to steps of 50 altitude
				
				if((int)(maxAltitude-minAltitude)<=50)
				{
					altitudeStep=10;
				}
				else if((int)(maxAltitude-minAltitude)<=100)
				{
					altitudeStep=25;
				}
				else if((int)(maxAltitude-minAltitude)<=200)
				{
					altitudeStep=50;
				}
				else
				{
					// Spans over 200 are rounded to multiples of 100 instead. With 100 and 350 the
					// range becomes 100 to 400, with a step of 100.
					minAltitude = (int)minAltitude/100*100; // Lock to steps of 100 m altitude
					maxAltitude = (int)(maxAltitude+99.9)/100*100; // Lock to steps of 100 m altitude
					altitudeStep=100;
				}
				
				// Above 30 km/h the top speed rounds up to a multiple of 10, for example 34 to 40;
				// otherwise it rounds to a multiple of 5, so 23.4 becomes 25. This matches the 10
				// or 5 grid spacing used below.
				if(maxSpeed > 30)
					maxSpeed = (int)(maxSpeed+9.9)/10*10;
				else
					maxSpeed = (int)(maxSpeed+4.9)/5*5;
			}
			catch(Exception e)
			{
				String msg = e.getMessage();
				loadOK=false;
			}
			// Any exception while loading closes the activity instead of drawing a chart with
			// partial data.
			if(loadOK==false)
			{
				finish();
				return;
			}
		}

		Paint distP = new Paint();
		distP.setStrokeWidth(6);
		distP.setAntiAlias(true);
		color=0xFF9A2F;
		color+=0xFF000000;
		distP.setColor(color);
		distP.setTextSize(textSize);
		
		Paint speedAVGP = new Paint();
		speedAVGP.setStrokeWidth(6);
		speedAVGP.setAntiAlias(true);
		color=0x00B000;
		color+=0xFF000000;
		speedAVGP.setColor(color);
		speedAVGP.setTextSize(textSize);
		
		Paint speedP = new Paint();
		speedP.setStrokeWidth(6);
		speedP.setAntiAlias(true);
		color=0x7DEB34;
		color+=0xFF000000;
		speedP.setColor(color);
		speedP.setTextSize(textSize);
		
		Paint speedLineP = new Paint();
		speedLineP.setStrokeWidth(3);
		speedLineP.setAntiAlias(true);
		color=0x00B000;
		color+=0xFF000000;
		speedLineP.setColor(color);
		speedLineP.setTextSize(textSize);
		
		Paint altP = new Paint();
		altP.setStrokeWidth(6);
		altP.setAntiAlias(true);
		color = 0x0080FF;
		color += 0xFF000000;
		altP.setColor(color);
		altP.setTextSize(textSize);
		
		Paint markerP = new Paint();
		markerP.setStrokeWidth(2);
		markerP.setAntiAlias(true);
		color = 0x66B3FF;
		color += 0xFF000000;
		markerP.setColor(color);
		markerP.setTextSize(textSize);
		
		Paint altLineP = new Paint();
		altLineP.setStrokeWidth(3);
		altLineP.setAntiAlias(true);
		color = 0x0080FF;
		color += 0xFF000000;
		altLineP.setColor(color);
		altLineP.setTextSize(textSize);
		
		Paint gridP = new Paint();
		gridP.setStrokeWidth(2);
		gridP.setColor(Color.GRAY);
		gridP.setTextSize(textSize);
		
		Paint blackP = new Paint();
		blackP.setStrokeWidth(2);
		blackP.setColor(Color.BLACK);
		
		int lastLeg=1;
		boolean first=true;
		// Distance axis maximum rounded up to whole hundreds of meters, for example 4321 to 4400.
		int scaledMaxDistance = ((int)totalDistance + 99)/100*100;
		
		// Draw horizontal grid lines
		if(showSpeed || showAvgSpeed)
		{
			// One grid line per 10 or 5 km/h; with maxSpeed 25 that is five bands and four lines,
			// spaced by startYPos divided by the band count in integer arithmetic.
			int numberOfMaxSpeedLines = (int)(maxSpeed/(maxSpeed>30 ? 10.0 : 5.0));
			for(int i=1;i<numberOfMaxSpeedLines;i++)
			{
				float lineY = startYPos-startYPos/numberOfMaxSpeedLines*i;
				canvas.drawLine(0,lineY,str_width,lineY,speedLineP);
			}
		}
		
		if(showAltitude)
		{
			int numberOfAltLines = (int)(maxAltitude-minAltitude)/altitudeStep;
			for(int i=1;i<numberOfAltLines;i++)
			{
				float lineY = startYPos-startYPos/numberOfAltLines*i+2;
				canvas.drawLine(0,lineY,str_width,lineY,altLineP);
			}
		}
		
		double refDist=0,refTime=0;
		int refY=0,refX=0,refY4=0,refY3=0,refAY=0,refY2=0,refX2=0;
		int sampleIndex=0;
		for(ProfileSample s1 : (Vector<ProfileSample>)samples)
		{
			// Sample time is converted to bitmap pixels and then to screen coordinates, so the
			// curves follow the view's zoom and pan while the vertical scale stays fixed.
			int str_start = (int)profileView.toScreenPoint(new PointF(s1.time/metersPerPixel,0)).x;
			
			int distY = (int)(startYPos - s1.distance*startYPos/scaledMaxDistance);
			// Altitude is mapped linearly so minAltitude sits on the baseline and maxAltitude on
			// the top edge.
			int altY = (int)(startYPos - (s1.altitude-minAltitude)*startYPos/(maxAltitude-minAltitude));
			int markerY = (int)(startYPos - (s1.markerAltitude-minAltitude)*startYPos/(maxAltitude-minAltitude));
			int speedY = (int)(startYPos - s1.speed*startYPos/maxSpeed);
			
			// Each curve segment joins the previous sample's point to this one, so the first
			// sample only sets the reference points.
			if(first)
			{
				first=false;
			}
			else
			{
				if(showDistance)
				{
					canvas.drawLine(refX,refY,str_start,distY,distP);
				}
				if(showAltitude)
				{
					if(hasMarkers)
					{
						canvas.drawLine(refX,refAY,str_start,markerY,markerP);
					}
					
					canvas.drawLine(refX,refY2,str_start,altY,altP);
				}
				if(showSpeed)
				{
					canvas.drawLine(refX,refY3,str_start,speedY,speedP);
				}
			}
			int speedY3;
			// At each leg change and at the last sample, the average speed since the previous such
			// point is drawn as a step: a vertical line from the old level at the previous break,
			// then a horizontal line at the new level to the current x.
			if(showAvgSpeed && (s1.leg!=lastLeg || sampleIndex+1==samples.size()))
			{
				double distv = s1.distance - refDist;
				double avgCourse = distv*3600/(s1.time-refTime)/1.05*startYPos/maxSpeed;
				speedY3 = (int)(startYPos - avgCourse);
				canvas.drawLine(refX2,refY4,refX2,speedY3,speedAVGP);
				canvas.drawLine(refX2,speedY3,str_start,speedY3,speedAVGP);
				refDist = s1.distance;
				refTime = s1.time;
				refX2 = str_start;
			}
			else
			{
				speedY3 = refY4;
			}
			
			// A gray vertical line marks where a new leg starts, labeled with the number of the
			// leg that just ended.
			if(s1.leg!=lastLeg)
			{	
				canvas.drawLine(str_start,0,str_start,str_height,gridP);
				canvas.drawText(Integer.toString(lastLeg),str_start+4,str_height,gridP);
				
				lastLeg = s1.leg;
			}
			sampleIndex++;
			refY2 = altY;
			refY4 = speedY3;
			refAY = markerY;
			refY3 = speedY;
			refX = str_start;
			refY = distY;
		}
		canvas.drawLine(0,startYPos,str_width,startYPos,blackP);
		
		// Labels are placed left to right, and each shown series moves the next label along by a
		// scaled 125 units.
		int textPos=6;
		if(showAltitude)
		{
			String minAltStr = Integer.toString((int)(minAltitude))+" m";
			canvas.drawText(minAltStr,textPos,startYPos-2,altP);
			String maxAltStr = Integer.toString((int)(maxAltitude))+" m";
			canvas.drawText(maxAltStr,textPos,startYText,altP);
			textPos+=(profileView.scaleSize(125));
		}
		if(showSpeed || showAvgSpeed)
		{
			String maxSpeedStr = Integer.toString((int)(maxSpeed))+" km/h";
			canvas.drawText(maxSpeedStr,textPos,startYText,speedAVGP);
			textPos+=(profileView.scaleSize(125));
		}
		if(showDistance)
		{
			String maxDistStr = Integer.toString(scaledMaxDistance)+" m";
			canvas.drawText(maxDistStr,textPos,startYText,distP);
			textPos+=(profileView.scaleSize(125));
		}
	}
	
	@Override
	public final boolean handleTouch(MotionEvent event)
	{
		return(false);
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// Each toggle has its own on item and off item in its own group, so onPrepareOptionsMenu
		// can show just the one that flips the current state.
		menu.add(0, 1, 0, R.string.toggle_alt_on);
		menu.add(1, 2, 0, R.string.toggle_alt_off);
		menu.add(2, 3, 0, R.string.toggle_speed_on);
		menu.add(3, 4, 0, R.string.toggle_speed_off);
		menu.add(6, 5, 0, R.string.toggle_avgspeed_on);
		menu.add(7, 6, 0, R.string.toggle_avgspeed_off);
		menu.add(4,7,0, R.string.toggle_dist_on);
		menu.add(5,8,0, R.string.toggle_dist_off);

		return true;
	}
	
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu)
	{	
		super.onPrepareOptionsMenu(menu);
		
		// Shows the off item while a series is visible and the on item while it is hidden.
		if(showAltitude)
		{
			menu.setGroupVisible(0,false);
			menu.setGroupVisible(1,true);	
		}
		else
		{
			menu.setGroupVisible(0,true);
			menu.setGroupVisible(1,false);
		}
		
		if(showSpeed)
		{
			menu.setGroupVisible(2,false);
			menu.setGroupVisible(3,true);	
		}
		else
		{
			menu.setGroupVisible(2,true);
			menu.setGroupVisible(3,false);	
		}
		
		if(showAvgSpeed)
		{
			menu.setGroupVisible(6,false);
			menu.setGroupVisible(7,true);	
		}
		else
		{
			menu.setGroupVisible(6,true);
			menu.setGroupVisible(7,false);	
		}
		
		if(showDistance)
		{
			menu.setGroupVisible(4,false);
			menu.setGroupVisible(5,true);
		}
		else
		{
			menu.setGroupVisible(4,true);
			menu.setGroupVisible(5,false);
		}

		return true;
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
	        case 1:
	        {
	        	showAltitude = true;
	        	break;
	        }
	        case 2:
	        {
	        	showAltitude = false;
	        	break;
	        }
	        case 3:
	        {
	        	showSpeed = true;
	        	break;
	        }
	        case 4:
	        {
	        	showSpeed = false;
	        	break;
	        }
	        case 5:
	        {
	        	showAvgSpeed = true;
	        	break;
	        }
	        case 6:
	        {
	        	showAvgSpeed = false;
	        	break;
	        }
	        case 7:
	        {
	        	showDistance = true;
	        	break;
	        }
	        case 8:
	        {
	        	showDistance = false;
	        	break;
	        }
	    }	    

	    // All four flags are saved on every selection, so the next activity starts with the same
	    // choices that onCreate reads back.
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ResultProfileActivity.this);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("profile_show_altitude",showAltitude);
		prefsEditor.putBoolean("profile_show_distance",showDistance);
		prefsEditor.putBoolean("profile_show_speed",showSpeed);
		prefsEditor.putBoolean("profile_show_avg_speed",showAvgSpeed);
		prefsEditor.commit();
		
		// Redrawing reuses the cached samples because firstDraw is already false; only the
		// visibility flags change the output.
		profileView.invalidate();

	    return true;
	}
}
