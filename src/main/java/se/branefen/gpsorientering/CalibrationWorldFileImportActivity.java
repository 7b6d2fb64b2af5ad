package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.mapimport.CoordinateConverter;
import app.mapimport.GeoPoint;
import app.mapimport.ImageSizeReader;
import app.mapimport.MapOverlay2;
import app.mapimport.PathUtil;

import util.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.text.DecimalFormat;

/**
 * Reads a world file for a map image, shows the derived centre pin and scale bar, lets the user
 * drag the pin, and saves the calibration on Apply.
 */
public class CalibrationWorldFileImportActivity extends AppCompatActivity implements MapOverlay2 {
	private ArrayAdapter zoneAdapter;
	
	MapCalibration mapView = null;
	
	// Instance of the converter class in use
	CoordinateConverter converter = new CoordinateConverter();

	// Info about this session
	private String username = "";					// User name for the map file store location
	private String mapSource = "";					// Map source text
	private String worldFileName = "";				// Name of the world import file
	
	Spinner zoneSpinner = null;
	private LinearLayout utmSection = null;			// Section containing the UTM entry controls
	private TextView statusText = null;				// The status text

	Button openMapsButton = null;					// The Google Maps button
	// Calibration image view
	ZoomImageView mapImageView = null;  

	// Calibration data
	double latitude = 0.0;							// Latitude of corner 1
	double longitude = 0.0;							// Longitude of corner 1
	double cornerLatitude = 0.0;					// Latitude of corner 2
	double cornerLongitude = 0.0;					// Longitude of corner 2
	double pixelSizeX = 0.0;						// Pixel size
	double rowRotation = 0.0;
	double originLongitude = 0.0;
	double originLatitude = 0.0;
	
	// misc
	String lastMessage = "";
	boolean awaitingCalibration = true;				// Flag indicating if the calibration process should be started
	int imageWidth = 0;								// Width of the map
	int imageHeight = 0;							// Height of the map
	
	// Calibration overlay
	private Bitmap pinBitmap = null;				// Pin bitmap to show the fix position
	
	GeoPoint mapCenter = null;						// Coordinate for the center position
	ScaleBar fixMarker = null;						// A simple scale bar showing the scale of the map whe zoomed in 
	
	/**
	 * 0 means no drag is in progress, and 3 means the centre pin is being dragged. No other value
	 * is assigned.
	 */
	private int dragMode = 0;
	/*
	 * All the required fix point data is selected, handle the changes
	 */
	static boolean applyFixPoints(CalibrationWorldFileImportActivity wfActivity) {
		// Validate the latitude and the longitude
		if (wfActivity.latitude < -90 || wfActivity.latitude > 90 || 
			wfActivity.cornerLatitude < -90 || wfActivity.cornerLatitude > 90 || 
			wfActivity.longitude < -180 || wfActivity.longitude >= 180 || 
			wfActivity.cornerLongitude < -180 || wfActivity.cornerLongitude >= 180) {
	        Toast.makeText(wfActivity.getApplicationContext(), wfActivity.getString(R.string.msg_fixpoints_out_of_range), Toast.LENGTH_LONG).show(); 
	        return false;
		}
		// Must make sure that the correct source is set
		wfActivity.mapView.setSource(wfActivity.mapSource);
		// Update the map
		wfActivity.mapView.saveXml(wfActivity.username, true);
		return true;
	}
	
	// Called when the import failed and the world file should be deleted
	static void deleteWorldFile(CalibrationWorldFileImportActivity wfActivity) {
		File sdCard = wfActivity.getFilesDir();
		String mapDir = "/gpsorienteering/mapids"; 
		File dir = new  File(PathUtil.joinPath(sdCard, mapDir));
		File file = new File (dir, wfActivity.worldFileName);
		file.delete();
	}
	
    // Handle world file import data
	private void applyCalibration(double latitude, double longitude, double pixelSize) {
		// Turn of the indicator that we are waiting for the world file calibration data
		awaitingCalibration = false;
		utmSection.setVisibility(View.GONE);
		// Save to activity properties
		this.latitude = latitude;						// Latitude of corner 1
		this.longitude = longitude;						// Longitude of corner 1
		this.cornerLatitude = this.latitude - (pixelSize * (double)(imageHeight - 1));					// Latitude of corner 2
		this.cornerLongitude = this.longitude + (pixelSize * (double)(imageWidth - 1));					// Longitude of corner 2
		
		// Add the calibration data to the map file
		// First the center location of the map, used to place the map pin during data entry
		mapCenter = new GeoPoint((this.latitude + this.cornerLatitude) / 2.0, (this.longitude + this.cornerLongitude) / 2.0);

		// 0 is View.VISIBLE. The button's handler reads mapCenter, which has just been set above.
		openMapsButton.setVisibility(View.VISIBLE);
		// Calibration points 
		mapView.coord1.latitude = this.latitude;
		mapView.coord1.longitude = this.longitude;
		// A point counts as set only when neither latitude nor longitude is exactly 0.
		if (mapView.coord1.latitude != 0 && mapView.coord1.longitude != 0) {
			mapView.coordSet1 = true;
		}
		// Pixel for calibration point 1
    	mapView.setMapPoint1(0.0f, 0.0f);
    	mapView.mapSet1 = true;
		// Calibration point 2
		mapView.coord2.latitude = this.cornerLatitude;
		mapView.coord2.longitude = this.cornerLongitude;
		if (mapView.coord2.latitude != 0 && mapView.coord2.longitude != 0) {
			mapView.coordSet2 = true;
		}
		// Pixel for calibration point 2
    	mapView.setMapPoint2(imageWidth / mapView.getPixelSize() - 1, 
    							  					imageHeight / mapView.getPixelSize() - 1);
    	mapView.mapSet2 = true;
    	
		// Update the scale bar overlay
		fixMarker = new ScaleBar(mapImageView, mapView);
		mapImageView.invalidate();
	}
	
	/*
	 * Select the mode for calibration using the world file
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.world_file_import);
		// Enable the action bar and set the display options
		ActionBar actionBar = getSupportActionBar();
		actionBar.show();
		actionBar.setDisplayOptions(1, 1);
		actionBar.setDisplayOptions(2, 2);
	    // Get the map file name parameter
	    Bundle extras = getIntent().getExtras();
	    String mapFileName = extras.getString("mapfilename");
	    // Get the map directory
	    String mapDirectory = TextUtil.removeExtension(mapFileName);
	    // Get the map source string
	    mapSource = extras.getString("mapsource");
	    // Get the world file name
	    worldFileName = extras.getString("worldfilename");
	    // Get the user name that accesses the map store 
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	    username = preferences.getString("username", ""); 

	    mapView = new MapCalibration(this);
	    mapView.loadMap(mapDirectory);
	    // Set the action bar and page title
  		setTitle(mapView.getMapName());

  		// Zone spinner selector control
  		zoneSpinner = (Spinner) findViewById(R.id.select_zone);
  		zoneAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
  		zoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

  		zoneSpinner.setAdapter(zoneAdapter);
  		// Position 0 is the "-" placeholder, so zone n North sits at position n and zone n South
  		// at 60 + n.
  		zoneAdapter.add("-");
        for (int i = 1; i <= 60; i++) {
        	zoneAdapter.add(Integer.toString(i) + " North");
        }
        for (int i = 1; i <= 60; i++) {
        	zoneAdapter.add(Integer.toString(i) + " South");
        }
  		zoneSpinner.setOnItemSelectedListener(new ItemSelectedHandler(this, 0));
	    // Make the link in the text clickable
	    TextView tv = (TextView) findViewById(R.id.webLink);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
	    
	    // Set the listener for the Open Google Maps button
	    openMapsButton = (Button) findViewById(R.id.open_google_maps);
		openMapsButton.setOnClickListener(openMapsClickListener);
		// Stays hidden until applyCalibration shows it, because mapCenter is null before then.
		openMapsButton.setVisibility(View.GONE);
	    // Set the handler for the Apply button
	    Button btnOK = (Button) findViewById(R.id.apply);
	    btnOK.setOnClickListener(new ClickHandler(this, 1));
	    // Set the handler for the Cancel button
	    Button btnCancel = (Button) findViewById(R.id.cancel);
	    btnCancel.setOnClickListener(new ButtonClickListener(this, 1));
	    // Reference to the UTM section
   	    utmSection = (LinearLayout) findViewById(R.id.utmsection);
   	    
   	    statusText = (TextView) findViewById(R.id.worldfile_status);
   	    //  Calibration image view
 	    mapImageView = new ZoomImageView(this, this);
	    // Read the image size 
	    ImageSizeReader sizeReader;
	    String fileName = "/gpsorienteering/mapids/" + mapFileName;
	    File dir = getFilesDir();
	    File mapFile = new File(dir, fileName);

	    // If the size cannot be read, width and height stay 0 and the world file calibration is
	    // not applied.
	    try {
			sizeReader = new ImageSizeReader(mapFile);
			imageWidth = sizeReader.getWidth();
			imageHeight = sizeReader.getHeight();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Map pin for map center display
		pinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin_blob);
	    // Display the map image
	    Bitmap bitmap = null;
	    int sampleSize = 1;
	    
	    String mapPath = "/gpsorienteering/mapids/" + mapFileName;
	    // Free memory
		System.gc();

	    // Stored as text and must hold a whole number, otherwise parseInt throws.
	    String maxSize = PreferenceManager.getDefaultSharedPreferences(this).getString("max_map_texture_size", Integer.toString(16000));
	    int maxTextureSizeInt = Integer.parseInt(maxSize);

	    boolean memoryError = true;
	    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	    bitmapOptions.inSampleSize = 1;
	    // Doubles the sample factor after an OutOfMemoryError, or while either side exceeds the
	    // texture limit, then decodes again. The factor finally used becomes the map's pixel size.
	    // Example: 20000×12000 with limit 16000 decodes at factor 2 as 10000×6000. A null decode
	    // stops the loop with no bitmap and leaves the pixel size untouched.
	    while (memoryError) {
	    	try {
	    		bitmap = BitmapFactory.decodeFile(getFilesDir().toString() + "/" + mapPath, bitmapOptions);
	    		if (bitmap != null) {
	    			// Adjust the bitmap the the maximum size accepted by the OpenGL software accelerator 
	    			if (bitmap.getHeight() > maxTextureSizeInt || 
	    				bitmap.getWidth() > maxTextureSizeInt) {
	    				sampleSize *= 2;
	    				bitmapOptions.inSampleSize = sampleSize;
	    			}
	    			else {
	    				memoryError = false;
	    				mapView.setPixelSize(sampleSize);
	    			}
	    		}
	    		else {
	    			bitmap = null;
	    			memoryError = false;
	    		}
	    	}
	    	catch(OutOfMemoryError e) {
	    		sampleSize *= 2;
	    		bitmapOptions.inSampleSize = sampleSize;
	    	}
	    }
	    mapImageView.setImageBitmap(bitmap);
	    mapImageView.setBackgroundColor(0xffe0e0e0);

	    // Must follow the decode loop, which sets the pixel size.
	    mapImageView.imageFitMode = mapView.getPixelSize();
	    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, .75f);
	    mapImageView.setLayoutParams(imageParams);
	    // Add the imageview to the layout
	    ViewGroup insertPoint = (ViewGroup) findViewById(R.id.layoutInsert);
	    final TextView divider2 = (TextView) findViewById(R.id.divider2);
	    // The index comes from divider2's own parent, so the image lands just before divider2 only
	    // when that parent is insertPoint.
	    int index = ((ViewGroup)divider2.getParent()).indexOfChild(divider2);
	    insertPoint.addView(mapImageView, index);
	    
	    // Read the world file data
	    String fileNameWorld = worldFileName;
	    File sdCard = getFilesDir();
	    String mapDir = "/gpsorienteering/mapids"; 
	    File dirWorld = new  File(PathUtil.joinPath(sdCard, mapDir));
	    File file = new File (dirWorld, fileNameWorld);
	    Reader reader = null;
	    String inputLine;
	    double pixelSizeX = 0;		// Pixel size
	    double rowRotation = 0;  	// Map rotation from N
	    double originLongitude = 0;	// Longitude in decimal degrees
	    double originLatitude = 0;	// Latitude in decimal degrees
	    double colRotation = 0;		// Map rotation from W
	    double pixelSizeY = 0;
	    
	    // Expects six lines in this order: x pixel size, row rotation, column rotation, y pixel
	    // size, origin longitude, origin latitude. A short file makes readLine return null, which
	    // fails parsing.
	    try {
	        reader = new FileReader( file );
	        BufferedReader in = new BufferedReader( reader );
	        // Read all six lines
	        inputLine = in.readLine();
	        // Strip a leading byte order mark
	        if (inputLine.startsWith("\uFEFF")) {
	        	inputLine = inputLine.substring(1);
	        }
	        pixelSizeX = Double.parseDouble(inputLine);
	        rowRotation = Double.parseDouble(in.readLine());
	        colRotation = Double.parseDouble(in.readLine());
	        pixelSizeY = Double.parseDouble(in.readLine());
	        originLongitude = Double.parseDouble(in.readLine());
	        originLatitude = Double.parseDouble(in.readLine());
	        in.close();
	        reader.close();
	        // Check that the scale is the same in both directions
	        if (Math.abs(pixelSizeY + pixelSizeX) > 0.01) {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	builder.setTitle(R.string.worldfile_error)
	        		.setMessage(R.string.worldfile_scale_error)
	        		.setPositiveButton(R.string.ok, null)
	        		.show();
	        	statusText.setText(R.string.worldfile_error);
	        	statusText.setBackgroundColor(0xffff0000);
	        	return;
	        }
	        // Check that map is not skewed
	        if (Math.abs(rowRotation - colRotation) > 0.0001) {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	builder.setTitle(R.string.worldfile_error)
	        		.setMessage(R.string.worldfile_skew_error)
	        		.setPositiveButton(R.string.ok, null)
	        		.show();
	        	statusText.setText(R.string.worldfile_error);
	        	statusText.setBackgroundColor(0xffff0000);
	        	return;
	        }
	        
		    // Save the configuration values
		    this.pixelSizeX = pixelSizeX;
		    this.rowRotation = colRotation;
		    this.originLongitude = originLongitude;
		    this.originLatitude = originLatitude;

	        // Only an unrotated file with an in-range origin and a known image size is applied. Note that -90 is excluded
	        // here. Otherwise the view stays uncalibrated, with no message.
	        if (originLatitude > -90 && originLatitude <= 90 &&
	        	originLongitude >= -180 && originLongitude < 180 &&
	        	colRotation == 0 && imageWidth > 0 && imageHeight > 0) {
			    applyCalibration(originLatitude, originLongitude, pixelSizeX);
	        }
	    }
	    catch (Exception e) {
	        if (reader != null) {
	        	try {
	        		reader.close();
	        	} catch (IOException e2) {
	        	}
	        }
	        return;
	    }
	}

	@Override
	public void draw(Canvas canvas) {
		// Nothing is drawn until both calibration points are set.
		boolean calibrated = mapView.isComplete();
		
		if (calibrated) {
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			// Draw the map center position
			if (mapCenter != null) {
				PointF mapBitmapPoint = mapView.toPixel(mapCenter.latitude, mapCenter.longitude);
				PointF screenPoint = mapImageView.toScreenPoint(mapBitmapPoint);
				float screenX = screenPoint.x;
				float screenY = screenPoint.y;

				// Places the pin so its bottom centre sits on the map centre.
				canvas.drawBitmap(pinBitmap, screenX - (pinBitmap.getWidth() / 2), screenY - pinBitmap.getHeight(), null);
				
				// Draw the latitude and the longitude 
				String coordinateText;

				paint.setColor(0x80ffffff);
				// The label box spans 150 units either side of the pin and 5 to 55 units below it.
				// Each unit passes through scaleSize.
				canvas.drawRoundRect(new RectF(screenX - mapImageView.scaleSize(150), screenY + mapImageView.scaleSize(5), screenX + mapImageView.scaleSize(150), screenY + mapImageView.scaleSize(55)), mapImageView.scaleSize(10), mapImageView.scaleSize(10), paint);

				DecimalFormat f = new DecimalFormat("#.#####");
				coordinateText = "[" + f.format(mapCenter.latitude) + "; " + f.format(mapCenter.longitude) + "]";
				paint.setColor(0xffff00ff);
				paint.setTextSize(mapImageView.scaleSize(30));
				canvas.drawText(coordinateText, screenX - mapImageView.scaleSize(140), screenY + mapImageView.scaleSize(40), paint);			
			}

			// Draw the scale bar if it is set
			if (fixMarker != null) {
				fixMarker.updateScale();
				
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(0xa0ffffff);
				canvas.drawRoundRect(new RectF(fixMarker.getStartX() - mapImageView.scaleSize(10), fixMarker.getBaselineY() - mapImageView.scaleSize(30), 
											   fixMarker.getEndX() + mapImageView.scaleSize(10), fixMarker.getBaselineY() + mapImageView.scaleSize(45)), 
											   mapImageView.scaleSize(10), mapImageView.scaleSize(10), paint);
				
				paint.setColor(0xff000000);
				paint.setStrokeWidth(mapImageView.scaleSize(4));
				canvas.drawLine(fixMarker.getEndX(), fixMarker.getBaselineY() - mapImageView.scaleSize(20), fixMarker.getEndX(), fixMarker.getBaselineY() + mapImageView.scaleSize(20), paint);
				canvas.drawLine(fixMarker.getStartX(), fixMarker.getBaselineY() - mapImageView.scaleSize(20), fixMarker.getStartX(), fixMarker.getBaselineY() + mapImageView.scaleSize(20), paint);
				canvas.drawLine(fixMarker.getStartX(), fixMarker.getBaselineY(), fixMarker.getEndX(), fixMarker.getBaselineY(), paint);
				paint.setStrokeWidth(mapImageView.scaleSize(2));
				paint.setStyle(Paint.Style.FILL);
				// Draw the distance text
				paint.setTextSize(mapImageView.scaleSize(35));
				String scaleText = Integer.toString(fixMarker.getScaleMeters()) + " m"; 
				// Right-aligns the text roughly at the bar's end, estimating 20 units per
				// character.
				canvas.drawText(scaleText, fixMarker.getEndX() - mapImageView.scaleSize((scaleText.length())  * 20), fixMarker.getBaselineY() + mapImageView.scaleSize(35), paint);
			}
		}
	}
	// User click events
	@Override
	public boolean handleTouch(MotionEvent event) {
		// Touches are ignored until calibration is complete, so the pin cannot be dragged before
		// it exists.
		if (!mapView.isComplete()) {
			return false;
		}
		
		PointF mapBitmapPoint;
		PointF screenPoint = new PointF(event.getX(), event.getY());
		mapBitmapPoint = mapImageView.toImagePoint(screenPoint);
		float mapBitmapX = mapBitmapPoint.x;
		float mapBitmapY = mapBitmapPoint.y;

		boolean result = false;
		// Any nonzero mode ends on ACTION_UP. Only mode 3 moves the centre.
		if (dragMode != 0) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			    // Single touch
			    case MotionEvent.ACTION_UP:
					mapImageView.setZoomMode(0);
			    	dragMode = 0;
			    	result = true;
			    	break;
	    	    	
				case MotionEvent.ACTION_MOVE:
			    	if (dragMode == 3) {
			    		// Moving mapCenter also moves the drawn label and the location the
			    		// open-maps button sends.
			    		mapCenter = mapView.toLatLon(new PointF(mapBitmapX, mapBitmapY));
			    	}
			    	result = true;
			    	break;
			    default:
			    	break;
			}
		}
		else {
			// Handle click on the map center pin
			// Only check when the mouse is pressed
			int action = (event.getAction() & MotionEvent.ACTION_MASK);
			if (action == MotionEvent.ACTION_DOWN && mapView.isComplete()) {
				// Set the sensitivity for rough detection of pin click
				double sensitivity = mapImageView.scaleSize(60) / mapImageView.getScale();
				PointF mapPoint = mapView.toPixel(mapCenter.latitude, mapCenter.longitude);
				// Determine distnce from click position
				float distX = mapBitmapX - mapPoint.x;
				float distY = mapBitmapY - mapPoint.y;
				if (Math.sqrt(distX * distX + distY * distY) < sensitivity) {
					dragMode = 3;
					return true;
				}
			}
		}
		
		return result;
	}

	// Handlers for button clicks
	View.OnClickListener applyClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Apply the fix points from the world file
			if (applyFixPoints(CalibrationWorldFileImportActivity.this)) {
				// Quit the calibrator
				finish();
			}
		}
	};

	View.OnClickListener cancelClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Quit the calibrator
			finish();
		}
	};

	/***************************************
	 * Open Google Maps button
	 * 
	 * Open Google Maps on the current 
	 * position
	***************************************/
	View.OnClickListener openMapsClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Display the map
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + mapCenter.latitude + "," + mapCenter.longitude + "?z=11"));
			startActivity(intent);
		}
	};

    
	/***************************************
	 * Zone selection handler
	***************************************/
	AdapterView.OnItemSelectedListener zoneSelectedListener = new AdapterView.OnItemSelectedListener() {
		// Selections have no effect. The UTM section is hidden once calibration is applied.
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
}
