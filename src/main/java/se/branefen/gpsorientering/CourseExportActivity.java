/*
 * Lets the user choose a print scale and page orientation for a course, then renders a JPEG of the
 * matching map region with the course drawn on it. onCreate loads the course, its calibration and
 * the map bitmap, then builds one ExportRegion for each scale and orientation whose page holds
 * every control. It also fills the option spinners and checkboxes, whose values live in fields
 * that the drawing code reads. The export click starts a worker thread that subsamples the chosen
 * region with downscaleBitmap, paints the course on the result with drawCourseOverlay and
 * compresses it to a file. The thread then dismisses the progress dialog and closes the activity
 * on the UI thread.
 */
package se.branefen.gpsorientering;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import qrcode.QrEncodeException;

import app.mapimport.GeoPoint;
import app.mapimport.MapFileName;
import app.mapimport.MapOverlay2;
import app.mapimport.PointPair;

import render.MapRenderer;

import util.TextUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

/**
 * Serves as the MapOverlay2 for its own preview view, but its draw and handleTouch callbacks do
 * nothing.
 */
public class CourseExportActivity extends AppCompatActivity implements MapOverlay2 {

	String courseId;
	Course course;
	/**
	 * Converts between map pixels and latitude/longitude. It must be loaded before any region is
	 * computed or any overlay is drawn.
	 */
	MapCalibration calibration = null;
	/**
	 * Size of the decoded map bitmap, which may be subsampled. onCreate uses it to clamp each
	 * export region to the map.
	 */
	private int mapWidth = 0;
	private int mapHeight = 0;
	Bitmap mapBitmap = null;
	ZoomImageView mapView = null;

	private Spinner formatSpinner = null;	
	private Spinner ringSizeSpinner = null;	
	CheckBox controlCodeCheckBox = null;
	CheckBox controlValueCheckBox = null;
	private Spinner qrPositionSpinner = null;
	private Spinner meridiansSpinner = null;
	private TextView warningView = null;
	
	File outputFile = null;
	
	/**
	 * ExportRegion entries in ascending scale, with portrait before landscape at each scale; a
	 * format spinner position is an index into this list.
	 */
	Vector exportScales = null;	
	/**
	 * The region that both downscaleBitmap and drawCourseOverlay map their coordinates through.
	 */
	ExportRegion selectedScale = null;

	private String[] qrPositionLabels = {"Top left","Top right","Bottom left","Bottom right","None"};
	/**
	 * Index into qrPositionLabels and into the corner distances in drawCourseOverlay; 4 means no
	 * code is drawn.
	 */
	int qrPosition = 1;
	String[] ringSizes = {"6","7","8","9","10"};
	/**
	 * Must be one of ringSizes, because onCreate selects the spinner entry with indexOf, which
	 * returns -1 for any other value.
	 */
	String ringSize = "8";
	boolean includeControlCode = true;
	boolean includeControlValue = true;
	/**
	 * 0 draws no meridian lines, 1 draws light blue lines and 2 draws black lines.
	 */
	int meridiansMode = 0;
	private String[] meridiansLabels = {"None","Blue", "Black"}; 
	
	/**
	 * The worker thread sets this before it calls downscaleBitmap, which updates it row by row;
	 * calling that method while the field is null fails.
	 */
	ProgressDialog progressDialog = null;

	/**
	 * Builds the output by taking every step-th pixel of every step-th row in er.bounds and
	 * surrounding it with white padding of half er.offset on each side. For example, bounds of
	 * 9600x7200, no offset and step 2 give a 4800x3600 bitmap.
	 */
	Bitmap downscaleBitmap(final Bitmap bm, final ExportRegion er) {
		Bitmap out = bm;
		
		int regionTop = er.bounds.top;
		int regionBottom = er.bounds.bottom;
		File outFileName = null;
		FileChannel channel = null;
		RandomAccessFile file = null;
		
		// the padded, subsampled region is staged in a memory-mapped temp file so the
		// source bitmap can be released before the output bitmap is allocated
		try {
			// If opening this file fails, the exception is caught below and bm is returned
			// unchanged and not recycled.
			File outDir =  new File(getFilesDir() + "/gpsorienteering/export" + File.separator);
			outFileName = new File(outDir + File.separator + "temp.tmp");
			file = new RandomAccessFile(outFileName, "rw");
		    Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		    
		    int rWidth = er.bounds.right - er.bounds.left;
		    channel = file.getChannel();
		    // One ARGB int per output pixel. For 9600x7200 bounds, no offset and step 2, that is
		    // 4800*3600*4 = 69,120,000 bytes.
		    MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, (rWidth + er.offset.x)*(er.bounds.bottom - er.bounds.top + er.offset.y)/er.step/er.step * 4L);

			// Holds one full source row; only every step-th entry is copied.
			int[] src = new int[rWidth];

			int x,y,yy,progressRows;

			yy = 0;
			progressRows = 0;
			// Writes the top padding: ceil(offset.y/2/step) white rows. For example, offset.y 400
			// and step 2 give 100 rows.
			for ( y = 0;y < er.offset.y/2;y+=er.step) {
				for (x =0;x < (er.bounds.right - er.bounds.left + er.offset.x)/er.step;x++) {
					buffer.putInt(0xffffffff);
				}
				progressRows += er.step;
				// The staging pass reports progress from 0 to 10; the copy into the bitmap below
				// covers 10 to 100.
				progressDialog.setProgress(progressRows*10/(er.bounds.bottom -er.bounds.top + er.offset.y + 1));
				yy++;
			}
			for (y = regionTop;y < regionBottom;y+=er.step) {
				int xx;
				xx = 0;
				// Left padding; xx counts the output columns written so far in this row.
				for (x =0;x < er.offset.x/2;x+=er.step) {
					buffer.putInt(0xffffffff);
					xx++;
				}
				bm.getPixels(src, 0, rWidth, er.bounds.left, y, rWidth, 1);

				for (x =0;x < rWidth;x += er.step) {
					buffer.putInt(src[x]);
					xx++;
				}

				// Pads the rest of the row with white up to the full output width, so every row
				// holds the same number of ints.
				for (x = xx;x < (er.bounds.right - er.bounds.left +er.offset.x)/er.step;x++) {
					buffer.putInt(0xffffffff);
				}

				progressRows += er.step;
				progressDialog.setProgress(progressRows*10/(er.bounds.bottom -er.bounds.top + er.offset.y + 1));
				yy++;
			}
			// Bottom padding continues from the yy rows already written until the buffer holds the
			// full output height.
			for (y = yy;y < (er.bounds.bottom - er.bounds.top +er.offset.y)/er.step;y++) {
				for (x =0;x < (er.bounds.right - er.bounds.left +er.offset.x)/er.step;x++) {
					buffer.putInt(0xffffffff);
				}
				progressRows += er.step;
				progressDialog.setProgress(progressRows*10/(er.bounds.bottom -er.bounds.top + er.offset.y + 1));
			}

			// release the source image before allocating the output
			bm.recycle();
		    System.gc();

		    try {
		        // Allocating the output only after the recycle keeps the source and the output
		        // from being held in memory at the same time.
		        out = Bitmap.createBitmap((er.bounds.right - er.bounds.left + er.offset.x)/er.step,
		        		(er.bounds.bottom - er.bounds.top + er.offset.y)/er.step,conf);
			    buffer.position(0);
			    for(y = 0; y < (er.bounds.bottom - er.bounds.top + er.offset.y) / er.step; y++)
			    {
			        for(x = 0; x < (er.bounds.right - er.bounds.left + er.offset.x) / er.step; x++)
			        {
			            out.setPixel(x,y, buffer.getInt());
			        }
			        progressDialog.setProgress(10+y*90*er.step/(er.bounds.bottom - er.bounds.top + er.offset.y + 1));
			    }
		    } catch (OutOfMemoryError e) {
		    	// Returning null tells the caller that the export failed after the source was
		    	// already recycled.
		    	out = null;
		    	e.printStackTrace();
		    }
		    // The temporary file is closed and deleted only when control reaches this point; an
		    // earlier exception skips this cleanup.
		    try {
		        channel.close();
		        file.close();
		        outFileName.delete();
		    } catch (IOException e) {
		    	e.printStackTrace();
		    }
		} catch (FileNotFoundException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		// Returns the new bitmap, null after OutOfMemoryError, or bm itself if a failure happened
		// before bm was recycled.
		return out;
	}	

	/**
	 * Paints the course onto the downscaled export. Every map pixel p is placed at (p -
	 * bounds.left + offset.x/2)/step, and the same holds for y, matching the layout written by
	 * downscaleBitmap. Meridians, walls, controls and legs are drawn first, then the header,
	 * footer, logo and QR code.
	 */
	void drawCourseOverlay(Canvas _canvas) {

		ExportRegion er = selectedScale;
		int left = er.bounds.left;
		int top = er.bounds.top;
		int topPad = er.offset.y;
		int leftPad = er.offset.x;
		int step = er.step;
		float width = _canvas.getWidth();
		float height = _canvas.getHeight();
		
		Paint ringPaint = new Paint();
		ringPaint.setStyle(Style.STROKE);
		// Line widths grow with the output size; a 4000-pixel side gives displayScale 2 and a ring
		// stroke of 8.
		float displayScale = Math.max(width, height)/2000f;
		ringPaint.setStrokeWidth(Math.max(4.0f*displayScale,1));
		ringPaint.setAntiAlias(true);
		ringPaint.setColor(0xafff00ff);
		Paint outlinePaint = new Paint();
		outlinePaint.setStyle(Style.STROKE);
		outlinePaint.setStrokeWidth(1);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setColor(0xff000000);
		Paint linePaint = new Paint();
		linePaint.setStyle(Style.STROKE);
		linePaint.setStrokeWidth(Math.max(6.0f*displayScale,1));
		linePaint.setAntiAlias(true);
		linePaint.setColor(0xffff0000);

		// Worked example: ring size "8" at 1:10000 gives 8*10000/2000 = 40, which calibration then
		// converts to map pixels.
		float ringSizeMeters = (Float.parseFloat(ringSize) * (float)selectedScale.scale / 2000);
		float ringSizeMapPixels = (float)calibration.toMapDistance(ringSizeMeters);	
		
		// The QR bitmap is treated as 39 modules per side when it is sized below.
		int qrCodeSize = 39;
		float fontSize = 1.7f * ringSizeMapPixels / step;
	
		// nearest control distance to each corner: top left, top right, bottom left, bottom right
		float[] distances = new float[4];
		for (int cd=0;cd < 4;cd++) {
			// Starting at the shorter side means a corner with no control nearer than that never
			// limits the code, because maxQrSize is only 15% of that side.
			distances[cd] = Math.min(width, height);
		}

		if (meridiansMode != 0) {
			Paint grayPaint = new Paint();
			grayPaint.setStyle(Style.STROKE);
			grayPaint.setStrokeWidth(2.0f*displayScale);
			grayPaint.setAntiAlias(true);
			if (meridiansMode == 1)
				grayPaint.setColor(0xff87cdde);
			else
				grayPaint.setColor(0xff000000);

			float x = left;
			float y = top;	
			
			// Divides the top edge into 8 parts in portrait and 11 in landscape, giving 7 or 10
			// interior lines.
			int lines = 8;
			if (selectedScale.orientation == 1) {
				lines = 11;
			}
			
			PointF p = new PointF(x,y);
			GeoPoint topLeft = calibration.toLatLon(p);
			p =  new PointF(selectedScale.bounds.right,y);
			GeoPoint topRight = calibration.toLatLon(p);
			p = new PointF(x, selectedScale.bounds.bottom);
			GeoPoint bottomLeft = calibration.toLatLon(p);

			double startLat = topLeft.latitude;
			double endLat = bottomLeft.latitude;
			double startLon = topLeft.longitude;
			// Longitude steps come from the top edge, and the latitude change along that edge is
			// added at both ends, so the lines follow any tilt between the map grid and latitude.
			double deltaLon = topRight.longitude - topLeft.longitude;
			double deltaLonPixels = deltaLon/lines;
			double deltaLat = topRight.latitude - topLeft.latitude;
			double deltaLatPixels = deltaLat/lines;
			
			// each meridian runs from the top edge to the bottom edge at the same offset
			int pos = 1;
			while (pos < lines) {
				double latOffset = pos*deltaLatPixels;
				double lon = startLon + pos*deltaLonPixels;
				
				PointF a = calibration.toPixel(startLat + latOffset, lon);		
				PointF b = calibration.toPixel(endLat + latOffset, lon);
				// Converts both endpoints from map pixels to output pixels, as is done for
				// controls.
				_canvas.drawLine((a.x - x + leftPad/2)/step, (a.y - y + topPad/2)/step,
						(b.x - x + leftPad/2)/step, (b.y - y + topPad/2)/step, grayPaint);
				pos++;
			}
		}

		// Each wall is drawn as a red line between its two geo points.
		for (PointPair myWall: (Vector<PointPair>) course.getWalls()) {
			
			PointF b = calibration.toPixel(myWall.getSecond().latitude, myWall.getSecond().longitude);
			PointF a = calibration.toPixel(myWall.getFirst().latitude, myWall.getFirst().longitude);
			float x1 = (b.x-left) + leftPad/2;
			float y1 = (b.y-top) + topPad/2;
			float x2 = (a.x-left) + leftPad/2;
			float y2 = (a.y-top) + topPad/2;
			_canvas.drawLine(x1/step, y1/step, x2/step, y2/step, linePaint);
		}
		float prevX = 0f;
		float prevY = 0f;
		int pos = 0;
		ControlMarker prevControl = null;	
		
		// The control at pos 0 is the start. It is drawn only on the next pass, once the direction
		// to the first control is known.
		for (ControlMarker c: (Vector<ControlMarker>) course.getControls()) {
			boolean primary = c.isPrimary();
			// The finish is recognised only by its code string.
			boolean finish = c.code.compareTo("FinishPoint") == 0;
			PointF p = calibration.toPixel(c.posX, c.posY);
			float x = (p.x-left) + leftPad/2;
			float y = (p.y-top) + topPad/2;
			ringPaint.setStyle(Style.STROKE);
			float cx = x/step;
			float cy = y/step;

			// Keeps, for each corner, the shortest distance in output pixels from any control; the
			// QR sizing below reads these values.
			float distToTopLeft = (float)Math.sqrt(cx*cx+cy*cy);
			if (distToTopLeft < distances[0]) distances[0] = distToTopLeft;

			float distToTopRight = (float)Math.sqrt(cy*cy+(width-cx)*(width-cx));
			if (distToTopRight < distances[1]) distances[1] = distToTopRight;

			float distToBottomLeft = (float)Math.sqrt(cx*cx+(height-cy)*(height-cy));
			if (distToBottomLeft < distances[2]) distances[2] = distToBottomLeft;

			float distToBottomRight = (float)Math.sqrt((width-cx)*(width-cx)+(height-cy)*(height-cy));
			if (distToBottomRight < distances[3]) distances[3] = distToBottomRight;

			// A course with only a start never reaches this branch, so no start symbol is drawn.
			if (pos == 1) {
				if (!prevControl.isPrimary()) {
					// start triangle pointing towards the first control
					double direction = Math.atan2(y-prevY, x-prevX);
					
					int rotationMarkLength = 6/step;
					
					double centerX = prevX/step;
					double centerY = prevY/step;
					double radius = ringSizeMapPixels/step;

					// 2.0943951023931953 and 4.1887902047863905 are 120 and 240 degrees in radians
					float tri1_X = (float) (Math.cos(direction)*radius + centerX);
					float tri1_Y = (float) (Math.sin(direction)*radius + centerY);
					
					float tri2_X = (float) (Math.cos(direction+2.0943951023931953)*radius + centerX);
					float tri2_Y = (float) (Math.sin(direction+2.0943951023931953)*radius + centerY);
					
					float tri3_X = (float) (Math.cos(direction+4.1887902047863905)*radius + centerX);
					float tri3_Y = (float) (Math.sin(direction+4.1887902047863905)*radius + centerY);
					
					_canvas.drawLine(tri1_X,tri1_Y,tri2_X,tri2_Y,ringPaint);
					_canvas.drawLine(tri2_X,tri2_Y,tri3_X,tri3_Y,ringPaint);
					_canvas.drawLine(tri3_X,tri3_Y,tri1_X,tri1_Y,ringPaint);				
				}
				else {
					// A primary start uses its own scale value as the mark direction and is
					// labelled "S" above the ring.
					drawDirectionMark(_canvas, prevX/step, prevY/step, ringSizeMapPixels/step, prevControl.scale, false, ringPaint);
					ringPaint.setStyle(Style.FILL);				
					ringPaint.setTextSize(fontSize);
					_canvas.drawText("S", (prevX-fontSize*0.57f)/step, (prevY-ringSizeMapPixels-0.3f*fontSize)/step, ringPaint);

				}
			}	

			if (pos > 0) {
				if (!primary) {
					ringPaint.setStyle(Style.STROKE);
					// A non-primary finish gets a second ring at 70% of the radius.
					_canvas.drawCircle(x/step,  y/step, ringSizeMapPixels/step, ringPaint);
					if (finish) {
						_canvas.drawCircle(x/step,  y/step, (int)(ringSizeMapPixels * 0.7/step), ringPaint);					
					}				
				}
				else {
					// Primary controls get a direction mark instead of a ring; for the finish the
					// mark is drawn closed.
					drawDirectionMark(_canvas, x/step, y/step, ringSizeMapPixels/step, c.scale, finish, ringPaint);
				}
				
				if (!finish) {
					ringPaint.setStyle(Style.FILL);				
					ringPaint.setTextSize(fontSize);
					outlinePaint.setTextSize(fontSize);					
					String label = c.title;
					// For example, title "5", code "31" and value 20 in race type 2 give
					// "5-31[20p]".
					if (!c.label.equals("") && includeControlCode) label = label + "-" + c.label;
					if (course.getRaceType() == 2 && includeControlValue) {
						label = label + "["+Integer.toString(c.sequence) + "p]";
					}					
					
					// Centres the label using an estimated character width of 0.57 times the font
					// size. The fill pass and the black outline pass use the same position.
					_canvas.drawText(label, (x-(0.57f*fontSize)*label.length()/2.0f)/step, (y-ringSizeMapPixels-0.30f*fontSize)/step, ringPaint);
					_canvas.drawText(label, (x-(0.57f*fontSize)*label.length()/2.0f)/step, (y-ringSizeMapPixels-0.30f*fontSize)/step, outlinePaint);
				}


				// Legs are drawn only for race type 0. Each end is pulled in by one ring radius
				// where that end has a ring, so for a leg of length 100 and radius 20 the line
				// stops 20 short of the control.
				if (course.getRaceType() == 0) {
					float dx = x - prevX;
					float dy = y - prevY;
					float length = (float) Math.sqrt(dx*dx + dy*dy);	
					
					// A leg no longer than the ring radius gets no line.
					if (length > ringSizeMapPixels) {
						
						float scale = ringSizeMapPixels/length;
						
						float newX2 = x;
						float newY2 = y;
						if (!primary) {
							newX2 = (1.0f-scale)*x+scale*prevX;
							newY2 = (1.0f-scale)*y+scale*prevY;
						}
						
						if (!prevControl.isPrimary()) {
							prevX = (1.0f-scale)*prevX+scale*x;	
							prevY = (1.0f-scale)*prevY+scale*y;	
						}
						_canvas.drawLine(prevX/step, prevY/step, newX2/step, newY2/step, ringPaint);
					}
				}	
			}
			// prevX and prevY are overwritten here, so any shortening applied above affects only
			// the line just drawn.
			pos++;
			prevControl = c;
			prevX = x;
			prevY = y;
		}	
		
		ringPaint.setStyle(Style.FILL);
		// Red bar at least 3 pixels high, followed by a translucent white band that holds the
		// title.
		float headerHeight = Math.max(height/200f,3);
		ringPaint.setColor(0xffff0000);
		_canvas.drawRect(new RectF(0, 0, width, headerHeight), ringPaint);
		String title2 = course.getRteName() + " (" + course.getCourseId() + ") " + "1:" + selectedScale.scale;
		// Text size is the width divided by the number of title characters, at least 10; a
		// 2400-pixel width and a 40-character title give 60.
		float scale = Math.max(width*1.0f/title2.length(), 10);
		ringPaint.setStyle(Style.FILL);
		ringPaint.setColor(0xa0ffffff);
		float headerBottom = headerHeight + scale*1.2f;
		_canvas.drawRect(new RectF(0, headerHeight, width, headerBottom), ringPaint);
		ringPaint.setColor(0xffff00ff);
		ringPaint.setTextSize(scale);
		ringPaint.setStrokeWidth(8);
		_canvas.drawText(title2, 5, scale*1.1f, ringPaint);	
		ringPaint.setStyle(Style.FILL);
		// Footer text size is width/70, at least 5, and the logo is three times that size, placed
		// above the footer text at the bottom left.
		float textSize = Math.max(width/70f, 5);
		int logoSize = (int)(3*textSize);
		ringPaint.setTextSize(textSize);
		ringPaint.setColor(0xff000000);
		ringPaint.setStrokeWidth(6);
		_canvas.drawText("www.course-maps.example", textSize, height-textSize, ringPaint);
		
		Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.icon);			
		logo = Bitmap.createScaledBitmap(logo, logoSize, logoSize, false);
		float logoTop = height-2*textSize-logoSize;
		_canvas.drawBitmap(logo, 2*textSize, logoTop, null);

		// Position 4 is "None". If the fetch throws QrEncodeException, the rest of the overlay is
		// still drawn.
		if (qrPosition != 4) {
			try {
				MapRenderer tileLoader = new MapRenderer();
	            Bitmap qrBitmap = tileLoader.render(this, "https://course-maps.example/?coursecode=" + courseId);

		    	float maxQrSize = 0.15f*Math.min(width, height);
		    	float qrSize = maxQrSize;
		    	// distances uses the same corner order as qrPositionLabels: top left, top right,
		    	// bottom left, bottom right.
		    	float qrePosValue = distances[qrPosition];
		    	// keep the code clear of the nearest control unless that would make it too small
				if (qrePosValue > qrCodeSize*1.41*1.15) {
					qrSize = Math.min(maxQrSize, distances[qrPosition]);
				}
				// Rounds to whole pixels per module. For example, qrSize 300 gives module size 7
				// and a 273-pixel code.
				int qrModuleSize = (int)qrSize/qrCodeSize;
				// Below 39 pixels the module size is 0 and no code is drawn.
				if (qrModuleSize > 0) {
					int realQrCodeSize = qrModuleSize*qrCodeSize;
					qrBitmap = Bitmap.createScaledBitmap(qrBitmap, realQrCodeSize, realQrCodeSize, false);
					switch (qrPosition) {
					case 0:
						// The top corners start below the header band, the bottom-left code sits
						// above the logo, and each code keeps a margin of 15% of its size.
						_canvas.drawBitmap(qrBitmap, 0.15f*realQrCodeSize, headerBottom, null);
						break;
					case 1:
						_canvas.drawBitmap(qrBitmap, width-realQrCodeSize*1.15f, headerBottom, null);
						break;
					case 2:
						_canvas.drawBitmap(qrBitmap, 0.15f*realQrCodeSize, logoTop - realQrCodeSize*1.15f, null);
						break;
					case 3:
						_canvas.drawBitmap(qrBitmap, width-realQrCodeSize*1.15f, height-realQrCodeSize*1.15f, null);
						break;
					default:
						break;
					}
				}
			}
			catch (QrEncodeException e) 
			{
				e.printStackTrace();
			}
	  	}
	}

	/**
	 * Draws a bar across (x, y) perpendicular to direction, spanning ringSizeMapPixels to each
	 * side. direction is passed to TextUtil together with offsets of 90 and 180, so it is treated
	 * as degrees there.
	 */
	private void drawDirectionMark(Canvas _canvas, float x, float y, float ringSizeMapPixels, double direction, boolean closed, Paint ringPaint) {
		float line1X1, line1Y1, line1X2, line1Y2;
		float line2X1, line2Y1, line2X2, line2Y2;
		float tmpx, tmpy, tmp_len;
		
		line1X1 = TextUtil.offsetX(x, direction+90.0, ringSizeMapPixels);
		line1Y1 = TextUtil.offsetY(y, direction+90.0, ringSizeMapPixels);
		line1X2 = TextUtil.offsetX(x, direction-90.0, ringSizeMapPixels);
		line1Y2 = TextUtil.offsetY(y, direction-90.0, ringSizeMapPixels);
		// An open mark is the single cross bar. A closed mark replaces it with two parallel bars,
		// one tenth of the radius ahead of the centre and one tenth behind it.
		if (!closed) {
			_canvas.drawLine(line1X1, line1Y1, line1X2, line1Y2, ringPaint);
			
		} else {
			tmp_len = ringSizeMapPixels/10f;
			tmpx = TextUtil.offsetX(line1X1, direction, tmp_len);
			tmpy = TextUtil.offsetY(line1Y1, direction, tmp_len);
			line2X1 = TextUtil.offsetX(line1X2, direction, tmp_len);
			line2Y1 = TextUtil.offsetY(line1Y2, direction, tmp_len);
			_canvas.drawLine(tmpx, tmpy, line2X1, line2Y1, ringPaint);

			tmpx = TextUtil.offsetX(line1X1, direction-180d, tmp_len);
			tmpy = TextUtil.offsetY(line1Y1, direction-180d, tmp_len);
			line2X1 = TextUtil.offsetX(line1X2, direction-180d, tmp_len);
			line2Y1 = TextUtil.offsetY(line1Y2, direction-180d, tmp_len);
			_canvas.drawLine(tmpx, tmpy, line2X1, line2Y1, ringPaint);
		}
		
		// Both ends get a tick running a third of the radius forward and backward along direction.
		tmp_len = ringSizeMapPixels/3f;
		tmpx = TextUtil.offsetX(line1X1, direction-180d, tmp_len);
	    tmpy = TextUtil.offsetY(line1Y1, direction-180d, tmp_len);
	
		line2X1 = TextUtil.offsetX(line1X1, direction, tmp_len);
		line2Y1 = TextUtil.offsetY(line1Y1, direction, tmp_len);
		_canvas.drawLine(tmpx, tmpy, line2X1, line2Y1, ringPaint);
		
		tmpx = TextUtil.offsetX(line1X2, direction-180d, tmp_len);
	    tmpy = TextUtil.offsetY(line1Y2, direction-180d, tmp_len);	
		line2X2 = TextUtil.offsetX(line1X2, direction, tmp_len);
		line2Y2 = TextUtil.offsetY(line1Y2, direction, tmp_len);
		_canvas.drawLine(tmpx, tmpy, line2X2, line2Y2, ringPaint);
	}
	
	/**
	 * The selected item id is used as an index into exportScales, so the spinner entries must stay
	 * in the same order as that list.
	 */
	OnItemSelectedListener formatListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			Spinner spinner = (Spinner) findViewById(R.id.format);
		    selectedScale = (ExportRegion) exportScales.elementAt((int) spinner.getSelectedItemId());
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
		
	};
	
	/**
	 * Makes the two checkboxes mutually exclusive: checking one unchecks the other.
	 */
	OnClickListener controlCodeListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			
			CheckBox[] checkboxes = new CheckBox[2];
			checkboxes[0] = (CheckBox) findViewById(R.id.control_code);
			checkboxes[1] = (CheckBox) findViewById(R.id.control_value);

			
			for (CheckBox checkbox:checkboxes) {
				if (checkbox.getId() != v.getId()) {
					if (checkbox.isChecked()) {
						// performClick toggles the other box and also runs whatever click listener
						// is attached to it.
						checkbox.performClick();
					}				
				}
			}	
			includeControlCode = controlCodeCheckBox.isChecked();
			
			mapView.invalidate();
		}			
	};
	
	OnClickListener controlValueListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			CheckBox[] checkboxes = new CheckBox[2];
			checkboxes[0] = (CheckBox) findViewById(R.id.control_code);
			checkboxes[1] = (CheckBox) findViewById(R.id.control_value);

			
			for (CheckBox checkbox:checkboxes) {
				if (checkbox.getId() != v.getId()) {
					if (checkbox.isChecked()) {
						checkbox.performClick();
					}				
				}
			}
			
			// The redraw picks up the new flag through drawCourseOverlay.
			includeControlValue = controlValueCheckBox.isChecked();			
			mapView.invalidate();
		}			
	};
	
	OnItemSelectedListener qrPositionListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			// ArrayAdapter item ids equal positions, so this is the corner index that
			// drawCourseOverlay uses.
			qrPosition = (int)id;
			mapView.invalidate();			
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}		
		
	};
	
	OnItemSelectedListener meridiansListener = new OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			// Uses the same id-equals-position rule as the QR spinner.
			meridiansMode = (int) id;
			mapView.invalidate();
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};
	
	OnItemSelectedListener ringSizeListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			Spinner spinner = (Spinner) findViewById(R.id.ring_size);
			ringSizeSpinner = spinner;
			// Stores the label text, which drawCourseOverlay parses as a number.
			ringSize = spinner.getSelectedItem().toString();
			mapView.invalidate();
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}		
		
	};

	final void loadMapBitmap() {

		// The map file name comes from MapFileName, under the app files directory.
		MapFileName mapFile = new MapFileName(course.getMapId());
		File mapToLoad = new File(this.getFilesDir(), "/gpsorienteering/mapids/" + mapFile.getFileName(this));
		String fileName  = mapToLoad.toString();		

		mapBitmap = decodeMapBitmap(fileName);
	}

	/**
	 * Decodes the map, doubling inSampleSize until neither side exceeds the texture limit. For
	 * example, a 20000x12000 map with the default limit of 16000 is first decoded at full size,
	 * then again at 10000x6000.
	 */
	final Bitmap decodeMapBitmap(String fileName) {
		Bitmap bm = null;
		System.gc();

		Options options = new Options();

		boolean keepRunning = true;
		int factor = 1;
		SharedPreferences mapPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference is stored as a string; a value that is not a number throws
		// NumberFormatException here.
		int maxMapSize = Integer.parseInt(mapPreferences.getString("max_map_texture_size",Integer.toString(16000)));


		// halve the resolution until the map fits the texture limit and memory
		while (keepRunning) {
			try {
				bm = BitmapFactory.decodeFile(fileName, options);		
				// A file that cannot be decoded returns null at once, and onCreate reports it and
				// finishes.
				if (bm == null) 
					return null;
				else {
					if (bm.getHeight() > maxMapSize || bm.getWidth() > maxMapSize) {
						factor *=2;
						options.inSampleSize = factor;
					}
					else
						keepRunning = false;
				}
			}
			catch (OutOfMemoryError e) {
					// Running out of memory also halves the resolution and retries the decode.
					factor *=2;
					options.inSampleSize = factor;
			}
		}
		return bm;
	}
	
	/**
	 * The order matters: course, calibration, bitmap, then regions. Each failure shows a toast,
	 * finishes the activity and returns before the view is built.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ActionBar delegate = this.getSupportActionBar();
        delegate.show();

        // Enables ActionBar.DISPLAY_USE_LOGO and ActionBar.DISPLAY_SHOW_HOME.
        delegate.setDisplayOptions(1, 1);
        delegate.setDisplayOptions(2, 2);
		// The starting intent must carry a "courseid" string extra.
		courseId = getIntent().getExtras().getString("courseid");
		course = new Course(courseId);
		course.loadFromFile(this);
		
		calibration = new MapCalibration(this);
		if (!calibration.loadMap(course.getMapId())) {
			Toast.makeText(getApplicationContext(), getString(R.string.msg_calib_file_missing), Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		
		setTitle(getString(R.string.export) + " " + course.getRteName());		
			
		loadMapBitmap();
		if (mapBitmap == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.msg_map_load_failed), Toast.LENGTH_SHORT).show();
			this.finish();
			return;		
		}
	
		// These sizes bound every region computed below.
		mapWidth = mapBitmap.getWidth();
		mapHeight = mapBitmap.getHeight();

		setContentView(R.layout.course_export);
	
		
		formatSpinner	= (Spinner) 	findViewById(R.id.format);
		qrPositionSpinner=(Spinner)		findViewById(R.id.qrcode_position);
		ringSizeSpinner = (Spinner) 	findViewById(R.id.ring_size);
		controlCodeCheckBox = (CheckBox) findViewById(R.id.control_code);
		controlValueCheckBox = (CheckBox) findViewById(R.id.control_value);
		meridiansSpinner = (Spinner)	findViewById(R.id.meridians);
		warningView =      (TextView)   findViewById(R.id.warning);
		final Button exportButton = (Button) findViewById(R.id.export);
		exportButton.setOnClickListener(new ActivityClickListener2(this, 2));
		final Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new ActionClickListener(this, 2));		

		
		Vector scales = null;
		// with fewer than two controls, we can't export
		if (course.getControlCount() >= 2) {
			scales = new Vector();
		
			// Seeds the pixel bounding box of all controls with the first control.
			ControlMarker c2 = ((ControlMarker)course.getControls().elementAt(0));
			PointF q = calibration.toPixel(c2.posX, c2.posY);
			float minX = q.x;
			float maxX = q.x;
			float minY = q.y;
			float maxY = q.y;
		
			for (ControlMarker c : (Vector<ControlMarker>) course.getControls()) {
				q = calibration.toPixel(c.posX, c.posY);
				if (q.x < minX) minX = q.x;
				if (q.x > maxX) maxX = q.x;
				if (q.y < minY) minY = q.y;
				if (q.y > maxY) maxY = q.y;
			}
			
			float[] m = new float[1];
			GeoPoint topLeft = calibration.toLatLon(new PointF(minX, minY));
			GeoPoint bottomLeft = calibration.toLatLon(new PointF(minX, maxY));
			// distanceBetween writes meters into m[0]; the height is measured along the left edge
			// of the box and the width along the top edge.
			Location.distanceBetween(topLeft.latitude, topLeft.longitude, bottomLeft.latitude, bottomLeft.longitude, m);
			float distanceHeight = m[0];
			
			GeoPoint topRight = calibration.toLatLon(new PointF(maxX, minY));
			Location.distanceBetween(topLeft.latitude, topLeft.longitude, topRight.latitude, topRight.longitude, m);
			float distanceWidth = m[0];
			
			// Tries 11 fixed scales from 1:1000 to 1:200000.
			for (int i = 0;i < 11;i++) {
				int scale = 1000;

					switch (i) {
					case 0:
						scale = 1000;
						break;
					case 1:
						scale = 2000;
						break;
					case 2:
						scale = 4000;
						break;
					case 3:
						scale = 5000;
						break;
					case 4:
						scale = 7500;
						break;
					case 5:
						scale = 10000;
						break;
					case 6:
						scale = 15000;
						break;
					case 7:
						scale = 25000;
						break;
					case 8:
						scale = 50000;
						break;
					case 9:
						scale = 100000;
						break;
					case 10:
						scale = 200000;
						break;
					default:
					}

				// j == 0: A4 portrait, j == 1: A4 landscape (page size in meters)
				for (int j = 0;j < 2;j++) {
					float maxPortraitWidth = 0.201f;
					float maxPortraitHeight = 0.287f;	
					float realWidth = 0;
					float realHeight = 0;
					int orientation = 0;

					if (j == 1) {
						orientation = 1;
						maxPortraitWidth = 0.287f;
						maxPortraitHeight = 0.201f;								
					}
					// A scale is offered only if the control box, in meters divided by the scale,
					// fits the page. For example, a 1500 m wide course at 1:10000 needs 0.15 m,
					// which is under 0.201.
					if ((distanceHeight / scale < maxPortraitHeight) && (distanceWidth / scale < maxPortraitWidth)) {
						// Page size in map pixels. At 1:10000 a 0.201 m wide page covers 2010 m;
						// at 2 pixels per meter that is 4020 pixels.
						realHeight = maxPortraitHeight*scale*(maxY-minY)/distanceHeight;
						realWidth = maxPortraitWidth*scale*(maxX-minX)/distanceWidth;
						// Centres the page on the controls, clamps it to the left edge, then
						// shifts it back from the right edge.
						int left = (int)((minX+maxX-realWidth)/2f);
						if (left < 0) left = 0;
						int right = (int)(left + realWidth);
						
						int paddingLeft = 0;
						if (right > mapWidth) {
							left = left-(right-mapWidth);
							if (left < 0) {
								// Even when the page is wider than the map, the overflow becomes
								// padding rounded down to an even number (7 gives 6), so that half
								// of it fits on each side.
								paddingLeft = -left/2*2;
								left = 0;
							}
							right = mapWidth;
						}
						int top = (int)((minY+maxY-realHeight)/2f);
						if (top < 0) top = 0;
						int bottom = (int)(top + realHeight);	
						int paddingTop = 0;
						if (bottom > mapHeight) {
							top = top-(bottom-mapHeight);
							if (top < 0) {
								paddingTop = -top/2*2;
								top = 0;
							}
							bottom = mapHeight;
						}
						int maxMapTileSize = 4800;
						// The step is the number of 4800-pixel tiles along the longer span. For
						// example, 9000x6000 needs 2 tiles wide and 2 high, so step 2.
						int widthTiles = (int) Math.ceil((right-left+paddingLeft)/(float) maxMapTileSize);
						int heightTiles = (int) Math.ceil((bottom-top+paddingTop)/(float) maxMapTileSize);
						int step = Math.max(widthTiles, heightTiles);
						// a region covering the whole map is only added once per orientation
						if (left == 0 && top == 0 && right == mapWidth && bottom == mapHeight) {
							boolean overwriteAlreadyExists = true;
							Iterator it = scales.iterator();  
							while (it.hasNext()) {
								ExportRegion tmp = (ExportRegion)it.next();
								// Stored bounds were rounded down to a multiple of their step, so
								// the comparison rounds the map size the same way.
								if (tmp.orientation == j && tmp.bounds.left == 0 && tmp.bounds.top == 0
										&& tmp.bounds.right == mapWidth - mapWidth%tmp.step
										&& tmp.bounds.bottom == mapHeight - mapHeight%tmp.step) {
									overwriteAlreadyExists = false;
								}
							}
							if (overwriteAlreadyExists) {
								int step2 = step;
								// Rounding every bound and padding down to a multiple of step
								// keeps the output size an exact division of the region.
								int left2 =   left   - left%step2;
								int top2  =   top    - top %step2;
								int right2 =  right  - right%step2;
								int bottom2 = bottom - bottom%step2;							
								int paddingLeft2 = paddingLeft - paddingLeft%step2;
								int paddingTop2 =  paddingTop  - paddingTop%step2;
								scales.add(new ExportRegion(this, scale, orientation, new Rect(left2, top2, right2, bottom2), new Point(paddingLeft2, paddingTop2), step2));
							}
						}
						else {
							int step2 = step;
							int left2 =   left   - left%step2;
							int top2  =   top    - top %step2;
							int right2 =  right  - right%step2;
							int bottom2 = bottom - bottom%step2;	
							int paddingLeft2 = paddingLeft - paddingLeft%step2;
							int paddingTop2 =  paddingTop  - paddingTop%step2;
								
							scales.add(new ExportRegion(this, scale, orientation, new Rect(left2, top2, right2, bottom2), new Point(paddingLeft2, paddingTop2), step2));						
						}
					}
				}
			}
		}
		
		exportScales = scales;
		if (exportScales == null || exportScales.size() == 0) {
			Toast.makeText(getApplicationContext(), R.string.msg_export_not_possible, Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		String[] labels = new String[exportScales.size()];
		int selectIndex = 0;
		for (int i = 0;i < exportScales.size();i++) {
			ExportRegion er = (ExportRegion) exportScales.elementAt(i);
			String m = er.scale + "";
			// Inserts a dot before the last three digits, so 10000 becomes "1:10.000". This works
			// because every scale is at least 1000.
			m = m.substring(0, m.length()-3) + "." + m.substring(m.length()-3);
			labels[i] = "1:" + m + " " + getString(er.orientation == 1 ? R.string.a4_landscape : R.string.a4_portrait);
			// Preselects the first 1:10000 entry, or entry 0 if there is none.
			if (selectIndex == 0 && ((ExportRegion) exportScales.elementAt(i)).scale == 10000)
				selectIndex = i;
		}
		
		// The warning view is shown only when the calibration pixel size is 4 or more.
		if (calibration.getPixelSize() >= 4) {
			warningView.setVisibility(View.VISIBLE);
		}
		else {
			warningView.setVisibility(View.GONE);
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(CourseExportActivity.this,android.R.layout.simple_spinner_item, labels);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);			    		    		    
		
	    formatSpinner.setAdapter(adapter);
	    formatSpinner.setOnItemSelectedListener(new CourseSelectionListener(this));
	    formatSpinner.setSelection(selectIndex);
	    
	    adapter = new ArrayAdapter<String>(CourseExportActivity.this,android.R.layout.simple_spinner_item, ringSizes);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	    		    		    
	    
	    ringSizeSpinner.setAdapter(adapter);
	    ringSizeSpinner.setOnItemSelectedListener(new ImportSpinnerSelectionListener(this, 0));
	    // Selects the spinner entry matching the current ringSize.
	    ringSizeSpinner.setSelection(Arrays.asList(ringSizes).indexOf(ringSize));
	    
	    controlCodeCheckBox.setChecked(includeControlCode);
	    controlCodeCheckBox.setOnClickListener(new ButtonClickListener(this, 2));
	    // Index 1 always exists here, because the region step required at least two controls. If
	    // that control has no code, the control-code row is hidden.
	    ControlMarker c = (ControlMarker) course.getControls().elementAt(1);
	    if (c.label.equals(""))
	    	findViewById(R.id.settingTableControlCode).setVisibility(View.GONE);

	    controlValueCheckBox.setChecked(includeControlValue);
	    controlValueCheckBox.setOnClickListener(new ActivityClickListener(this, 3));	    

	    // The control-value option appears only for race type 2, the same type that
	    // drawCourseOverlay labels with values.
	    if (course.getRaceType() != 2)
	    	findViewById(R.id.settingTableControlValue).setVisibility(View.GONE);
	    
	    qrPositionLabels[0] = getString(R.string.pos_topleft);
	    qrPositionLabels[1] = getString(R.string.pos_topright);
	    qrPositionLabels[2] = getString(R.string.pos_bottomleft);
	    qrPositionLabels[3] = getString(R.string.pos_bottomright);
	    qrPositionLabels[4] = getString(R.string.none);

	    adapter = new ArrayAdapter<String>(CourseExportActivity.this,android.R.layout.simple_spinner_item, qrPositionLabels);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	    qrPositionSpinner.setAdapter(adapter);
	    qrPositionSpinner.setOnItemSelectedListener(new ItemSelectedHandler(this, 1));
	    qrPositionSpinner.setSelection(qrPosition);
	    
	    // Meridians are reset to none every time the activity is created.
	    meridiansMode = 0;
	    meridiansLabels[0] = getString(R.string.none);
	    meridiansLabels[1] =  getString(R.string.color_blue);
	    meridiansLabels[2] =  getString(R.string.color_black);
	    adapter = new ArrayAdapter<String>(CourseExportActivity.this,android.R.layout.simple_spinner_item, meridiansLabels);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    meridiansSpinner.setAdapter(adapter);
	    meridiansSpinner.setOnItemSelectedListener(new ExportSpinnerSelectionListener(this, 0));
	    meridiansSpinner.setSelection(meridiansMode);
		// The preview view shows the full map and uses this activity as its overlay.
		mapView = new ZoomImageView(this, this);
	    mapView.setImageBitmap(mapBitmap);
	    mapView.setBackgroundColor(0xffe0e0e0);
		LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		// A height of 0 with a weight of 0.75 lets the view fill its share of the vertical space.
		layoutparams.height = 0;
		layoutparams.weight = 0.75f;
	    mapView.setLayoutParams(layoutparams);    
	    ViewGroup linearLayout = (ViewGroup) findViewById(R.id.layoutInsert);
	    final View myTextView = (TextView) findViewById(R.id.insertpoint);	    
	    final ViewGroup myLinearLayout  = (ViewGroup) myTextView.getParent();
	    // The preview is inserted into layoutInsert at the position of the placeholder within the
	    // placeholder's parent.
	    final int index = (myLinearLayout).indexOfChild(myTextView);
	    linearLayout.addView(mapView, index);
	    
	}
	
	
	OnClickListener cancelClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * Runs the export off the UI thread and reports to the UI thread only at the end.
	 */
	OnClickListener exportClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			final ProgressDialog progressDialog = ProgressDialog.show(CourseExportActivity.this, getString(R.string.exporting), getString(R.string.msg_please_wait),
					true);

			new Thread(new Runnable() {
		        @Override
		        public void run() {
		        	// Must be set before downscaleBitmap, which updates this field.
		        	CourseExportActivity.this.progressDialog = progressDialog;
		        	// the source map is recycled while it is downscaled
		        	Bitmap source = mapBitmap;
		        	// Clearing the field stops onDestroy from recycling the bitmap that
		        	// downscaleBitmap has already recycled.
		        	mapBitmap = null;
					Bitmap output = downscaleBitmap(source, selectedScale);

					boolean saved = false;
					// If output equals source, downscaleBitmap failed before copying anything, so
					// nothing is drawn or saved.
					if (output != null && output != source) {
						drawCourseOverlay(new Canvas(output));
						// Saved where MapExportTask saves the export
						outputFile = new File(getFilesDir() + "/gpsorienteering/export/" + course.getRteName() + ".jpg");
						try (FileOutputStream os = new FileOutputStream(outputFile)) {
							// JPEG at quality 90; exported is true only if compress reports
							// success.
							saved = output.compress(Bitmap.CompressFormat.JPEG, 90, os);
						} catch (IOException e) {
							e.printStackTrace();
						}
						output.recycle();
					}
					final boolean exported = saved;

					// The dialog and toast must be handled on the UI thread. The activity finishes
					// whether or not the export succeeded.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							if (!exported) {
								Toast.makeText(getApplicationContext(), R.string.msg_export_not_possible, Toast.LENGTH_SHORT).show();
							}
							finish();
						}
					});
		        }
			}).start();
		}			
	};	
	
	@Override
	public final void onDestroy() {
		super.onDestroy();
		// The field is null after an export, so only a map that was never exported is recycled
		// here.
		if (mapBitmap != null) {
			mapBitmap.recycle();
		}
	}	

	/**
	 * No overlay is drawn on the preview.
	 */
	@Override
	public final void draw(Canvas _canvas) {}

	@Override
	public final void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Returning false leaves every touch event unhandled by this overlay.
	 */
	@Override
	public final boolean handleTouch(MotionEvent _event) {
		return false;
	}


}
