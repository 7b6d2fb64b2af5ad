/*
 * Shows one stored map image with its two-point georeference and lets the user move the two fix
 * pins on the image and type a latitude and longitude for each, then saves them through
 * MapCalibration. The ZoomImageView it creates calls back into draw and handleTouch, so the flags
 * calibrationMode, touchDragTarget, markerPlacing and gpsActive/gpsFixed steer both what is
 * painted and what onPrepareOptionsMenu shows. Two MapCalibration objects load the same map:
 * mapCalibration takes the edits, while savedCalibration keeps the last saved pin positions for
 * hasUnsavedChanges. Child screens report back through onActivityResult by request code, and
 * setResult(219) tells the caller that map data changed.
 */
package se.branefen.gpsorientering;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.mapimport.GeoPoint;
import app.mapimport.KmlImporter;
import app.mapimport.MapActionListener;
import app.mapimport.MapOverlay2;
import app.mapimport.NetworkUtils;
import app.mapimport.PathUtil;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import util.TextUtil;
import premium.PremiumStatus;
import permission.PermissionHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The draw, handleTouch and onUploadFinished overrides come from the two map interfaces; the
 * location callbacks are fed by requestGpsUpdates.
 */
public class CalibrateMapActivity extends AppCompatActivity
		implements LocationListener, MapOverlay2, MapActionListener {
	
	public static final int INITIAL_STATE = 0;
	
	// State variables
	private boolean calibrationMode = false;
	// 0: none, 1: fix point 1, 2: fix point 2, 3: marker
	private int touchDragTarget = 0;
	
	// Attribute variables
	private LinearLayout infoSection = null;
	/**
	 * mapInfoSetText and mapInfoText take turns in draw: the first is shown while both year and
	 * owner are empty or "-", the second shows the year and owner text otherwise.
	 */
	private TextView mapInfoSetText = null;
	private TextView mapInfoText = null;
	private TextView publishText = null;
	private TextView publishedText = null;
	private TextView coursesOnMapText = null;
	private TextView georefMapText = null;
	private TextView divider1 = null;

	private LinearLayout editFixPoints = null;
	private TextView gpsStatus1 = null;
	private TextView gpsStatus2 = null;
	private Button useGps1Button = null;
	private Button useGps2Button = null;

	/**
	 * Package-visible so the static helpers (saveFixPoints) and the dialog listeners can read
	 * them; their text is only copied into mapCalibration when a save passes validation.
	 */
	EditText fixLat1Field = null;
	EditText fixLon1Field = null;
	EditText fixLat2Field = null;
	EditText fixLon2Field = null;
	
	private Button openGoogleMapsButton = null;
	private ZoomImageView mapView = null;
	private Bitmap mapBitmap = null;

	String userName = "";
	/**
	 * Holds the edits in progress, including dragged pin positions, until saveFixPoints writes
	 * them or exitCalibrationMode reloads the stored XML over them.
	 */
	MapCalibration mapCalibration = null;
	/**
	 * Reloaded after every successful save so that hasUnsavedChanges compares the pin pixels
	 * against the last stored state.
	 */
	MapCalibration savedCalibration = null;
	/**
	 * Set by the delete menu item when the map is shared; when the server-side delete (request 50)
	 * then returns 219, the local files are removed as a second step.
	 */
	boolean removeFromServerPending = false;			// state variable
	/**
	 * Set by deleteMapFiles so that the request 50 result finishes this activity once the server
	 * delete screen returns.
	 */
	private boolean deletePending = false;
	String mapId;
	String mapName;
	String fileName;
	
	ProgressDialog progressDialog = null;
	
	// GPS handling variables
	boolean gpsActive = false;
	private LocationManager locationManager = null;
	/**
	 * Last fix from onLocationChanged; gpsAccuracy is the accuracy in whole metres, and 0 is used
	 * as "no fix yet" by updateGpsStatus.
	 */
	double gpsLat = 0.0;
	double gpsLon = 0.0;
	int gpsAccuracy = 0;
	boolean gpsFixed = false;
	
	private Menu	optionsMenu = null;
	private ScaleBar scaleOverlay = null;
	private Bitmap pinBitmap = null;
	/**
	 * The dropped marker in degrees; null until menu item 14, a successful save or a marker drag
	 * sets it, and both draw and googleMapsListener read it.
	 */
	GeoPoint	pinPoint = null;
	/**
	 * True while the marker is shown; draw paints it only outside calibration mode, and
	 * handleTouch only lets it be dragged then.
	 */
	private boolean markerPlacing = false;
	
	// Listener/callback objects - object of anonymous class
	private View.OnClickListener publishClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			publishMap(CalibrateMapActivity.this);
		}
	};

	private View.OnClickListener mapInfoSetListener = new View.OnClickListener() {
		public void onClick(View v) {
			openMapInfo(CalibrateMapActivity.this);
		}
	};

	private View.OnClickListener mapInfoViewListener = new View.OnClickListener() {
		public void onClick(View v) {
			openMapInfo(CalibrateMapActivity.this);
		}
	};
	
	/**
	 * Request 8 comes back in onActivityResult, which opens the new course in CourseActivity.
	 */
	private View.OnClickListener coursesListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(CalibrateMapActivity.this, CreateNewCourseActivity.class);
			Bundle courseBundle = new Bundle();
			courseBundle.putString("mapid", mapId);
			intent.putExtras(courseBundle);
			startActivityForResult(intent, 8);
		}
	};
	
	private View.OnClickListener georefListener = new View.OnClickListener() {
		public void onClick(View v) {
			CalibrateMapActivity.this.startGeorefEdit();
		}
	};
	
	/**
	 * Copies the current GPS fix into the first pair of fields without saving; the user still has
	 * to press save, which parses these strings.
	 */
	View.OnClickListener useGps1Listener = new View.OnClickListener() {
		public void onClick(View v) {
			if (gpsFixed) {
				// US symbols force a '.' decimal point, which Double.parseDouble in saveFixPoints
				// accepts; "#.#####" keeps at most five decimals, e.g. 59.3293235 becomes
				// "59.32932".
				DecimalFormat decfmt = new DecimalFormat("#.#####", new DecimalFormatSymbols(Locale.US));
				((TextView)findViewById(R.id.coordCalib1Lat)).setText(decfmt.format(gpsLat));
				((TextView)findViewById(R.id.coordCalib1Lon)).setText(decfmt.format(gpsLon));
			}
			else {
				Toast.makeText(CalibrateMapActivity.this.getApplicationContext(),
						CalibrateMapActivity.this.getString(R.string.msg_waiting_for_gps), Toast.LENGTH_LONG).show();
			}
		}		
	};
	
	/**
	 * Same as useGps1Listener, but fills the second pair of coordinate fields.
	 */
	View.OnClickListener useGps2Listener = new View.OnClickListener() {
		public void onClick(View v) {
			if (gpsFixed) {
				DecimalFormat decfmt = new DecimalFormat("#.#####", new DecimalFormatSymbols(Locale.US));
				((TextView)findViewById(R.id.coordCalib2Lat)).setText(decfmt.format(gpsLat));
				((TextView)findViewById(R.id.coordCalib2Lon)).setText(decfmt.format(gpsLon));
			}
			else {
				Toast.makeText(CalibrateMapActivity.this.getApplicationContext(),
						CalibrateMapActivity.this.getString(R.string.msg_waiting_for_gps), Toast.LENGTH_LONG).show();
			}
		}
	};
	
	View.OnClickListener saveCalibListener = new View.OnClickListener() {
		public void onClick(View v) {
			saveFixPoints(CalibrateMapActivity.this);
		}
	};
	
	/**
	 * Leaves calibration mode and reloads the calibration from its XML, dropping the edits held in
	 * mapCalibration.
	 */
	DialogInterface.OnClickListener unsavedExitListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			CalibrateMapActivity.this.exitCalibrationMode();
			mapCalibration.loadXml();
		}
	};
	
	/**
	 * Does nothing unless the login state is 2; the same state is required by publishMap before
	 * this dialog is offered.
	 */
	private DialogInterface.OnClickListener publishConfirmListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (PremiumStatus.getLoginState() == 2) {
				// The upload (MapActionClickListener's publish branch) reads <id>.xml only once the
				// server has answered, so a calibration file saved below is still shared.
				boolean hasFilesToShare = new File(getFilesDir(), "/gpsorienteering/mapids/"
						+ mapCalibration.getMapId() + ".xml").exists();
				new MapActionClickListener(CalibrateMapActivity.this, 1).onClick(dialog, which);
				// When there is no calibration file to share, the XML is saved under the
				// "developer" user name.
				if (!hasFilesToShare) {
					mapCalibration.saveXml("developer", false);
				}
				// Tells the caller that the map list may have changed, even before the upload has
				// finished.
				setResult(219);
			}
		}
	};
	
	/**
	 * Starts the FirebaseUI email sign-in only when no user is signed in; with a signed-in user
	 * the click does nothing.
	 */
	private DialogInterface.OnClickListener loginListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			FirebaseAuth auth = FirebaseAuth.getInstance();
			if (auth.getCurrentUser() == null) {
				List<AuthUI.IdpConfig> providers = Arrays.asList(
						new AuthUI.IdpConfig.EmailBuilder().build());

				Intent intent = AuthUI.getInstance().createSignInIntentBuilder()
						.setAvailableProviders(providers)
						.build();
				CalibrateMapActivity.this.startActivity(intent);
			}
		}
	};
	
	View.OnClickListener googleMapsListener = new View.OnClickListener() {
		public void onClick(View v) {
			// With the marker at 59.3, 18.0 the URI becomes "geo:59.3,18.0?q=59.3,18.0(label)",
			// where label is the drop_pin string; the button is only made visible after pinPoint
			// has been set.
			String geoUriString = "geo:" + pinPoint.latitude + "," + pinPoint.longitude + "?q=";
			geoUriString += pinPoint.latitude + "," + pinPoint.longitude;
			geoUriString += "(" + getString(R.string.drop_pin) + ")";
			Uri geoUri = Uri.parse(geoUriString);
			Intent mapCall = new Intent(Intent.ACTION_VIEW, geoUri);
			startActivity(mapCall);
		}
	};
	
	/**
	 * Both branches delete the local files; only the non-pending branch finishes at once, while
	 * the pending branch waits for the request 50 result, which finishes the activity via
	 * deletePending.
	 */
	private DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (removeFromServerPending) {
				CalibrateMapActivity.this.deleteMapFiles();
			}
			else {
				CalibrateMapActivity.this.deleteMapFiles();
	            setResult(219);
	            finish();
			}
		}
	};
	
	/**
	 * Used by the "map failed to load" dialog in onCreate: removes the files, reports 219 and
	 * closes.
	 */
	private DialogInterface.OnClickListener deleteFileListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			CalibrateMapActivity.this.deleteMapFiles();
            setResult(219);
            finish();
		}
	};
	
	/**
	 * Closes without saving; it is also the cancel button of the load-failure dialog.
	 */
	private DialogInterface.OnClickListener discardListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			CalibrateMapActivity.this.finish();
		}
	};
	
	/**
	 * Used by the back-press dialog; only blank fields keep the activity open here, the number and
	 * range checks happen inside saveFixPoints.
	 */
	private DialogInterface.OnClickListener saveYesListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			String latStr1 = CalibrateMapActivity.this.fixLat1Field.getText().toString();
			String lonStr1 = CalibrateMapActivity.this.fixLon1Field.getText().toString();
			String latStr2 = CalibrateMapActivity.this.fixLat2Field.getText().toString();
			String lonStr2 = CalibrateMapActivity.this.fixLon2Field.getText().toString();
			if (latStr1.equals("") || lonStr1.equals("") || latStr2.equals("") || lonStr2.equals("")) {
				Toast.makeText(CalibrateMapActivity.this, 
						CalibrateMapActivity.this.getString(R.string.msg_give_coord), Toast.LENGTH_SHORT).show();
			}
			else {
				saveFixPoints(CalibrateMapActivity.this);
				CalibrateMapActivity.this.finish();
			}
		}
	};
	
	/**
	 * Used by the "leave calibration mode" dialog; after saving, exitCalibrationMode reloads the
	 * XML that saveFixPoints has just written.
	 */
	private DialogInterface.OnClickListener saveOptionListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			String latStr1 = CalibrateMapActivity.this.fixLat1Field.getText().toString();
			String lonStr1 = CalibrateMapActivity.this.fixLon1Field.getText().toString();
			String latStr2 = CalibrateMapActivity.this.fixLat2Field.getText().toString();
			String lonStr2 = CalibrateMapActivity.this.fixLon2Field.getText().toString();
			if (latStr1.equals("") || lonStr1.equals("") || latStr2.equals("") || lonStr2.equals("")) {
				Toast.makeText(CalibrateMapActivity.this, 
						CalibrateMapActivity.this.getString(R.string.msg_give_coord), Toast.LENGTH_SHORT).show();
			}
			else {
				saveFixPoints(CalibrateMapActivity.this);
				CalibrateMapActivity.this.exitCalibrationMode();
			}
		}
	};
	
	/**
	 * Discards edits: exitCalibrationMode already reloads the XML, which replaces the dragged pins
	 * and coordinates in mapCalibration.
	 */
	private DialogInterface.OnClickListener noSaveOptionListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			CalibrateMapActivity.this.exitCalibrationMode();
			mapCalibration.loadXml();
		}
	};
	
    /**
     * Opens a chooser for any openable file type; the pick returns as request 58 in
     * onActivityResult.
     */
    private DialogInterface.OnClickListener selectFileListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getContentIntent.setType("*/*");
            getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            Intent intent = Intent.createChooser(getContentIntent, 
            		CalibrateMapActivity.this.getString(R.string.select_file));
            CalibrateMapActivity.this.startActivityForResult(intent, 58);
        }
    };
    
    /**
     * Routes a cancelled upload dialog into the failure path of onUploadFinished, which dismisses
     * the progress dialog and shows the message.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
    	@Override
    	public void onCancel(DialogInterface dialog) {
    		CalibrateMapActivity.this.onUploadFinished(false, "Upload canceled");
    	}
    };
	
	/**
	 * Runs its checks in a fixed order, each failure giving its own feedback: not already shared
	 * and not the one fixed excluded id, premium, login state 2, network present, server
	 * reachable; only when all pass is the confirmation dialog with publishConfirmListener shown.
	 */
	static void publishMap(CalibrateMapActivity activity) {
		if (!new SharingStore(activity.getApplicationContext()).isMapShared(activity.mapCalibration.getMapId()) &&
				!activity.mapCalibration.getMapId().equals("3hucboku")) {
			if (PremiumStatus.isPremium(activity)) {
				if (PremiumStatus.getLoginState() == 2) {
					if (NetworkUtils.isNetworkAvailable(activity)) {
						if (NetworkUtils.isServerReachable()) {
							new AlertDialog.Builder(activity)
									.setTitle(R.string.publish_map)
									.setMessage(activity.mapName)
									.setPositiveButton(
											activity.getString(R.string.publish),
											activity.publishConfirmListener)
									.setNeutralButton(
											activity.getString(R.string.cancel),
											null)
									.show();
						}
						else {
							Toast.makeText(activity.getApplicationContext(),
									activity.getString(R.string.failed_to_connect_to_server),
									Toast.LENGTH_SHORT).show();
						}
					}
					else {
						Toast.makeText(activity.getApplicationContext(),
								activity.getString(R.string.no_network),
								Toast.LENGTH_SHORT).show();
					}
				}
				else {
					// Not logged in: the login button hands over to CalibrateMapPickFileListener
					// with mode 0.
					new AlertDialog.Builder(activity)
							.setTitle(R.string.user_not_logged_in)
							.setMessage(R.string.user_need_to_be_logged_in)
							.setPositiveButton(R.string.login, new CalibrateMapPickFileListener(activity, 0))
							.setNegativeButton(R.string.cancel, null)
							.show();
				}
			}
			else {
				// Not premium: opens the premium presentation at image 0 with request code 64.
				Intent intent = new Intent(activity, PremiumPresentationActivity.class);
				Bundle mapInfo = new Bundle();
				mapInfo.putInt("start_image", 0);
				intent.putExtras(mapInfo);
				activity.startActivityForResult(intent, 64);
			}
		}
		else {
			Toast.makeText(activity.getApplicationContext(),
					activity.getString(R.string.uploaded_already),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Sends name, id and the geographic centre of the map to MapInfoActivity; request 17 with
	 * result 219 makes onActivityResult reload the XML and map name.
	 */
	static void openMapInfo(CalibrateMapActivity activity) {
		Intent intent = new Intent(activity, MapInfoActivity.class);
		Bundle infoBundle = new Bundle();
		infoBundle.putString("name", activity.mapName);
		infoBundle.putString("mapid", activity.mapCalibration.getMapId());
		if (activity.mapCalibration.isComplete()) {
			// Built with the default locale and then given '.' and '-' explicitly, so the strings
			// parse the same on every device.
			DecimalFormat decfmt = new DecimalFormat("#.#####");
			DecimalFormatSymbols symbols = decfmt.getDecimalFormatSymbols();
			symbols.setDecimalSeparator('.');
			symbols.setMinusSign('-');
			decfmt.setDecimalFormatSymbols(symbols);
			// The centre pixel of the image is converted; for a 1000 by 800 image that is point
			// (500, 400).
			PointF mapPoint = new PointF(activity.mapView.getImageWidth() / 2.0F,
					activity.mapView.getImageHeight() / 2.0F);
			GeoPoint geoPoint = activity.mapCalibration.toLatLon(mapPoint);
			infoBundle.putString("lat", decfmt.format(geoPoint.latitude));
			infoBundle.putString("lon", decfmt.format(geoPoint.longitude));
		}
		else {
			// "-" stands for an uncalibrated map in both fields.
			infoBundle.putString("lat", "-");
			infoBundle.putString("lon", "-");
		}
		intent.putExtras(infoBundle);
		activity.startActivityForResult(intent, 17);
	}
	
	/**
	 * Validates the four fields, writes them into mapCalibration, saves the XML, recalibrates,
	 * moves the marker to the image centre and reloads savedCalibration; blank, non-numeric and
	 * out-of-range input all show the same out-of-range message and change nothing.
	 */
	static void saveFixPoints(CalibrateMapActivity activity) {
		String latStr1 = activity.fixLat1Field.getText().toString();
		String lonStr1 = activity.fixLon1Field.getText().toString();
		String latStr2 = activity.fixLat2Field.getText().toString();
		String lonStr2 = activity.fixLon2Field.getText().toString();
		if (latStr1.equals("") || lonStr1.equals("") || latStr2.equals("") || lonStr2.equals("")) {
			Toast.makeText(activity.getApplicationContext(),
					activity.getString(R.string.msg_fixpoints_out_of_range), Toast.LENGTH_LONG).show();
		}
		else {
			// Boxed Doubles; the comparisons below unbox them.
			Double lat1, lon1, lat2, lon2;
			try {
				lat1 = Double.parseDouble(latStr1);
				lon1 = Double.parseDouble(lonStr1);
				lat2 = Double.parseDouble(latStr2);
				lon2 = Double.parseDouble(lonStr2);
			}
			catch (NumberFormatException ex) {
				Toast.makeText(activity.getApplicationContext(),
						activity.getString(R.string.msg_fixpoints_out_of_range), Toast.LENGTH_LONG).show();
				return;
			}
			// Latitude must lie in [-90, 90] and longitude in [-180, 180): -180.0 passes, 180.0 is
			// rejected.
			if ((lat1 < -90.0) || (lat1 > 90.0) || (lat2 < -90.0) || (lat2 > 90.0) ||
					(lon1 < -180.0) || (lon1 >= 180.0) || (lon2 < -180.0) || (lon2 >= 180.0)) {
				Toast.makeText(activity.getApplicationContext(),
						activity.getString(R.string.msg_fixpoints_out_of_range), Toast.LENGTH_LONG).show();
			}
			else {
				activity.mapCalibration.coord1.latitude = lat1;
				activity.mapCalibration.coord1.longitude = lon1;
				activity.mapCalibration.coord2.latitude = lat2;
				activity.mapCalibration.coord2.longitude = lon2;
				// A point counts as set only when both values are non-zero, so 59.3 with longitude
				// 0.0 leaves coordSet1 false even though the values are stored.
				if ((lat1 != 0.0) && (lon1 != 0.0)) {
					activity.mapCalibration.coordSet1 = true;
				} else {				
					activity.mapCalibration.coordSet1 = false;
				}
				if ((lat2 != 0.0) && (lon2 != 0.0)) {
					activity.mapCalibration.coordSet2 = true;
				} else {				
					activity.mapCalibration.coordSet2 = false;
				}
				// Saved under the user name first, then calibrate is run on the new coordinates
				// before the redraw and before isComplete and toLatLon are consulted below.
				activity.mapCalibration.saveXml(activity.userName, true);
				activity.mapCalibration.calibrate();
				activity.mapView.invalidate();
				if (activity.mapCalibration.isComplete()) {
	            	PointF mapPoint = new PointF(activity.mapView.getImageWidth() / 2.0F,
	            			activity.mapView.getImageHeight() / 2.0F);
	            	// The marker is reset to the geographic position of the image centre under the
	            	// new calibration.
	            	activity.pinPoint = activity.mapCalibration.toLatLon(mapPoint);
				}
				Toast.makeText(activity.getApplicationContext(),
						activity.getString(R.string.msg_fixpoints_saved),
						Toast.LENGTH_SHORT).show();
				// Reloading from storage makes the saved pixel positions match mapCalibration, so
				// hasUnsavedChanges reports false right after a save.
				activity.savedCalibration.loadMap(activity.mapId);
			}
		}
	}
	
	/**
	 * Without the fine-location permission it asks with request code 2, and
	 * onRequestPermissionsResult calls this method again once granted; with permission it listens
	 * to the GPS provider with no minimum time or distance, so every fix arrives.
	 */
	@TargetApi(23)
	private void requestGpsUpdates() {
		if (ContextCompat.checkSelfPermission(CalibrateMapActivity.this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			PermissionHelper.requestPermissions(CalibrateMapActivity.this,
					new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 2);
		}
		else {
	        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	        gpsActive = true;
	        // Resets accuracy to 0 ("waiting") and shows both use-GPS buttons, as if the provider
	        // had just been enabled.
	        onProviderEnabled("");
		}
	}

	/**
	 * Copies in 1 KB chunks until read returns -1, then closes both streams, so callers hand over
	 * ownership of the streams they pass in.
	 */
	private void copyStream(InputStream is, OutputStream os) throws IOException{
		byte[] buffer = new byte[1024];
		int l;
		while ((l = is.read(buffer)) != -1) {
			os.write(buffer, 0, l);
		}
		is.close();
		os.flush();
		os.close();
	}

	/**
	 * Removes the map image and its XML from the mapids folder. When the map has an id and a user is signed in, it also
	 * clears the id's entry under users/<uid>/resources/private_maps in the realtime database. It
	 * always starts the server-side delete without prompting the user. deletePending makes the
	 * request 50 result finish this activity.
	 */
	final void deleteMapFiles() {
        File filesDir = getFilesDir();
        File reposDir = new File(PathUtil.joinPath(filesDir, "/gpsorienteering/mapids"));
        File mapFile = new File(reposDir, fileName);
        mapFile.delete();
        File map1XmlFile = new File(reposDir, TextUtil.removeExtension(fileName) + ".xml");
        if (map1XmlFile.exists()) {
        	map1XmlFile.delete();
        }
        if (!mapCalibration.getMapId().equals("")) {
			FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
			if (user != null) {
    		FirebaseDatabase.getInstance().getReference()
					.child("users").child(user.getUid())
					.child("resources").child("private_maps").child(mapCalibration.getMapId())
					.setValue(null);
			}
        }
        // Remove from server
        deletePending = true;
        Intent intent = new Intent(CalibrateMapActivity.this, FileDeleteOnServerActivity.class);
        Bundle remoteDeleteInfo = new Bundle();
        remoteDeleteInfo.putBoolean("private", true);
        remoteDeleteInfo.putInt("itemtype", 4);
        remoteDeleteInfo.putString("idcode", mapCalibration.getMapId());
        remoteDeleteInfo.putString("subfolder", "");
        remoteDeleteInfo.putBoolean("prompt_user", false);
        intent.putExtras(remoteDeleteInfo);
        startActivityForResult(intent, 50);
	}
	
    /**
     * Only switches the panels; the menu is refreshed by the callers (invalidateOptionsMenu in
     * onCreate, onPrepareOptionsMenu in startGeorefEdit and exitCalibrationMode).
     */
    private void enterCalibrationMode() {
    	calibrationMode = true;
    	editFixPoints.setVisibility(View.VISIBLE);
    	infoSection.setVisibility(View.GONE);
    	divider1.setVisibility(View.GONE);
    }
	
	/**
	 * Any non-zero accuracy counts as a fix; because onLocationChanged truncates to int, an
	 * accuracy of 0.7 m becomes 0 and is still shown as waiting.
	 */
	private void updateGpsStatus(int accuracy) {
		gpsFixed = (accuracy != 0);
		if (accuracy == 0) {
			gpsStatus1.setText(getString(R.string.GPSon) + ". " + getString(R.string.please_wait));
			gpsStatus2.setText(getString(R.string.GPSon));
		}
		else {
			gpsStatus1.setText("GPS " + Integer.toString(accuracy) + " m");
			gpsStatus2.setText("GPS " + Integer.toString(accuracy) + " m");
		}
	}
	
	/**
	 * Two checks: the pin pixel positions against savedCalibration, then the field text against
	 * the stored coordinates formatted the same way onCreate filled the fields.
	 */
	final boolean hasUnsavedChanges() {
		// Return true if there are unsaved changes, false otherwise
		if ((mapCalibration.getMapX1() != savedCalibration.getMapX1()) ||
				(mapCalibration.getMapY1() != savedCalibration.getMapY1()) ||
				(mapCalibration.getMapX2() != savedCalibration.getMapX2()) ||
				(mapCalibration.getMapY2() != savedCalibration.getMapY2())) {
			return true;
		}
		String latStr1 = fixLat1Field.getText().toString();
		String lonStr1 = fixLon1Field.getText().toString();
		String latStr2 = fixLat2Field.getText().toString();
		String lonStr2 = fixLon2Field.getText().toString();
		// formatCoordinate mirrors the pre-fill in onCreate; a value such as 59.329323512 becomes
		// "59.32932351" in both places, so untouched fields compare equal, while a GPS-filled
		// "59.32932" counts as a change.
		String latStrSaved1 = formatCoordinate(Double.toString(mapCalibration.coord1.latitude));
		String lonStrSaved1 = formatCoordinate(Double.toString(mapCalibration.coord1.longitude));
		String latStrSaved2 = formatCoordinate(Double.toString(mapCalibration.coord2.latitude));
		String lonStrSaved2 = formatCoordinate(Double.toString(mapCalibration.coord2.longitude));
		if (!latStr1.equals(latStrSaved1) ||
				!lonStr1.equals(lonStrSaved1) ||
				!latStr2.equals(latStrSaved2) ||
				!lonStr2.equals(lonStrSaved2)) {
			return true;
		}
		return false;
	}
	
	/**
	 * loadXml runs first so any unsaved pin or coordinate edits are dropped before the map is
	 * redrawn outside calibration mode.
	 */
	final void exitCalibrationMode() {
		mapCalibration.loadXml();
    	calibrationMode = false;
    	editFixPoints.setVisibility(View.GONE);
    	infoSection.setVisibility(View.VISIBLE);
    	divider1.setVisibility(View.VISIBLE);
    	// Called directly instead of through the framework; it returns at once while optionsMenu
    	// is still null.
    	onPrepareOptionsMenu(optionsMenu);
    	mapView.invalidate();
	}
	
	/**
	 * Both warnings are informational only: calibration mode is entered even without a user name
	 * or on a locked map.
	 */
	final void startGeorefEdit() {
		if (userName.equals("")) {
        	Toast.makeText(getApplicationContext(),
        			getString(R.string.name_set),
        			Toast.LENGTH_LONG).show();
		}
		if (new SharingStore(getApplicationContext()).isMapShared(mapCalibration.getMapId()) ||
				mapCalibration.getMapId().equals("3hucboku")) {
        	Toast.makeText(getApplicationContext(),
        			getString(R.string.locked_map),
        			Toast.LENGTH_SHORT).show();
		}
		// Hides the marker and its button because handleTouch and draw ignore the marker while
		// calibrating.
		markerPlacing = false;
		openGoogleMapsButton.setVisibility(View.GONE);
		onPrepareOptionsMenu(optionsMenu);
		enterCalibrationMode();
		mapView.invalidate();
	}
	
    /**
     * Both outcomes dismiss the progress dialog when there is one; only success redraws, which
     * lets draw switch the publish label, and reports 219.
     */
    @Override
    public final void onUploadFinished(boolean success, String errorMsg) {
		if (!success) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			new AlertDialog.Builder(this)
					.setTitle(R.string.upload_failed)
					.setMessage(errorMsg)
					.setNeutralButton("OK", null)
					.show();
		}
		else {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.upload_complete))
					.setNeutralButton("OK", null)
					.show();
			mapView.invalidate();
			setResult(219);
		}
    }
	
	/**
	 * Paints the overlays in this order on each redraw: north arrow, calibration pins, GPS circle,
	 * scale bar and marker; it then refreshes the title and the side panel texts, so those stay in
	 * step with every redraw.
	 */
	@Override
	public final void draw(Canvas cv) {
		int cx, cy;
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(mapView.scaleSize(4));
		paint.setAntiAlias(true);
		
		if (mapCalibration.isComplete()) {
    		// Starts from the fix point with the lower latitude and projects it and a point 0.001
    		// degrees north of it to get the direction of north on screen.
    		GeoPoint geoPoint = mapCalibration.coord1;
    		if (mapCalibration.coord2.latitude < geoPoint.latitude) {
    			geoPoint = mapCalibration.coord2;
    		}
    		try {
	    		PointF drawPoint1 = mapCalibration.toPixel(geoPoint.latitude, geoPoint.longitude);
	    		PointF drawPoint2 = mapCalibration.toPixel(geoPoint.latitude + 0.001, geoPoint.longitude);
	    		// atan2(dx, -dy) in degrees is the clockwise turn from screen up: north straight
	    		// up gives dx 0 and y1 - y2 positive, so 0 degrees; north to the right gives 90.
	    		double angle = Math.atan2(drawPoint2.x - drawPoint1.x, drawPoint1.y - drawPoint2.y)
	    				* 180.0 / Math.PI;
		    	// Rotate the north arrow bitmap
		    	Bitmap origMapBitmap = BitmapFactory.decodeResource(CalibrateMapActivity.this.getResources(), R.drawable.norrpil);
		    	Matrix matrix = new Matrix();
		    	matrix.postRotate((float)angle);
		    	Bitmap rotatedBitmap = Bitmap.createBitmap(origMapBitmap, 0, 0, origMapBitmap.getWidth(), origMapBitmap.getHeight(), matrix, true);
	    		cv.drawBitmap(rotatedBitmap, 10, 10, null);
    		}
    		catch (Exception ex) {}
		}
		
    	// Draw calibration pointers
		if (calibrationMode) {
	    	// The pin bitmap is placed with its bottom centre 2 px below the point so its tip
	    	// marks the fix; the label "1" is drawn 12 px left of it at half the pin height, in a
	    	// size scaled from half the pin width.
	    	if (mapCalibration.mapSet1) {
	    		paint.setColor(0xFFFF00FF);
	    		PointF imPoint = new PointF(mapCalibration.getMapX1(), mapCalibration.getMapY1());

	    		PointF screenPoint = mapView.toScreenPoint(imPoint);
	    		cx = (int)screenPoint.x;
	    		cy = (int)screenPoint.y;
	    		paint.setStyle(Paint.Style.FILL);
	    		paint.setStrokeWidth(mapView.scaleSize(2));
	    		cv.drawBitmap(pinBitmap, (float)(cx - pinBitmap.getWidth()/2), (float)(cy - pinBitmap.getHeight() + 2), null);
				float drawSize = pinBitmap.getWidth() / 2.0F;
				paint.setTextSize(mapView.scaleSize((int)drawSize));
				paint.setColor(0xFFFFFFFF);
	    		cv.drawText("1", (float)(cx - 12), cy - pinBitmap.getHeight() / 2.0F, paint);	    		
	    	}
	    	// Same drawing as pin 1, labelled "2".
	    	if (mapCalibration.mapSet2) {
	    		paint.setColor(0xFFFF00FF);
	    		PointF imPoint = new PointF(mapCalibration.getMapX2(), mapCalibration.getMapY2());
	    		PointF screenPoint = mapView.toScreenPoint(imPoint);
	    		cx = (int)screenPoint.x;
	    		cy = (int)screenPoint.y;
	    		paint.setStyle(Paint.Style.FILL);
	    		paint.setStrokeWidth(mapView.scaleSize(2));
	    		cv.drawBitmap(pinBitmap, (float)(cx - pinBitmap.getWidth()/2), (float)(cy - pinBitmap.getHeight() + 2), null);	    		
				float drawSize = pinBitmap.getWidth() / 2.0F;
				paint.setTextSize(mapView.scaleSize((int)drawSize));
				paint.setColor(0xFFFFFFFF);
	    		cv.drawText("2", (float)(cx - 12), cy - pinBitmap.getHeight() / 2.0F, paint);	    		
	    	}
		}
    	
		// Draw GPS pointer
		if (gpsActive && mapCalibration.isComplete() && gpsFixed && (gpsAccuracy > 0)) {
			PointF imPoint = mapCalibration.toPixel(gpsLat, gpsLon);
    		PointF screenPoint = mapView.toScreenPoint(imPoint);
    		cx = (int)screenPoint.x;
    		cy = (int)screenPoint.y;
    		paint.setStyle(Paint.Style.FILL);
    		double dradius = mapCalibration.toMapDistance(gpsAccuracy) * mapView.getScale();
			int radius = (int) dradius;

			// 0x60 alpha makes the accuracy circle translucent so the map stays visible under it;
			// the solid dot and the "N m" label come after it.
			paint.setColor(0x600040c0);
    		cv.drawCircle(cx, cy, radius, paint);
    		paint.setColor(0xFF0000FF);
    		cv.drawCircle(cx, cy, mapView.scaleSize(8), paint);
    		paint.setTextSize(mapView.scaleSize(25));
    		cv.drawText(Integer.toString(gpsAccuracy) + " m", (float)(cx - mapView.scaleSize(30)), (float)(cy + mapView.scaleSize(40)), paint);
		}
    	
    	// Draw scale bar
    	if (mapCalibration.isComplete() && (scaleOverlay != null)) {
    		// updateScale is called before the start, end and baseline values are read so they
    		// match the current zoom.
    		scaleOverlay.updateScale();
    		
    		paint.setStyle(Paint.Style.FILL);
    		paint.setColor(0xa0ffffff);
    		// The rounded background reaches 10 scaled px past both ends of the bar and from 30
    		// above to 45 below the baseline.
    		RectF backRect = new RectF(scaleOverlay.getStartX() - mapView.scaleSize(10) , 
    				   scaleOverlay.getBaselineY() - mapView.scaleSize(30), 
    				   scaleOverlay.getEndX() + mapView.scaleSize(10), 
    				   scaleOverlay.getBaselineY() + mapView.scaleSize(45));
    		cv.drawRoundRect(backRect, mapView.scaleSize(10), mapView.scaleSize(10), paint);
    		
    		paint.setColor(0xff000000);
    		paint.setStrokeWidth(mapView.scaleSize(4));
    		cv.drawLine(scaleOverlay.getStartX(), scaleOverlay.getBaselineY() - mapView.scaleSize(20), 
    				scaleOverlay.getStartX(), scaleOverlay.getBaselineY() + mapView.scaleSize(20), paint);
    		cv.drawLine(scaleOverlay.getEndX(), scaleOverlay.getBaselineY() - mapView.scaleSize(20), 
    				scaleOverlay.getEndX(), scaleOverlay.getBaselineY() + mapView.scaleSize(20), paint);
    		cv.drawLine(scaleOverlay.getStartX(), scaleOverlay.getBaselineY(), 
    				scaleOverlay.getEndX(), scaleOverlay.getBaselineY(), paint);

    		paint.setStrokeWidth(mapView.scaleSize(2));
    		paint.setStyle(Paint.Style.FILL);
    		paint.setTextSize(mapView.scaleSize(35));
    		String scaleValText = Integer.toString(scaleOverlay.getScaleMeters()) + " m";
    		// The label is roughly right-aligned by moving it left 20 scaled px per character,
    		// e.g. 100 for "500 m".
    		cv.drawText(scaleValText, scaleOverlay.getEndX() - mapView.scaleSize(scaleValText.length() * 20), 
    				scaleOverlay.getBaselineY() + mapView.scaleSize(35), paint);
    	}

    	// Draw pinned coordinate
    	if (mapCalibration.isComplete() && markerPlacing && !calibrationMode) {
    		PointF imPoint = mapCalibration.toPixel(pinPoint.latitude, pinPoint.longitude);
    		PointF screenPoint = mapView.toScreenPoint(imPoint);
    		cv.drawBitmap(pinBitmap, screenPoint.x - pinBitmap.getWidth()/2, screenPoint.y - pinBitmap.getHeight(), null);	    		
    		
    		paint.setColor(0x80ffffff);	// Alpha RGB
    		RectF backRect = new RectF(screenPoint.x - mapView.scaleSize(150), 
    								   screenPoint.y + mapView.scaleSize(5),
    								   screenPoint.x + mapView.scaleSize(150),
    								   screenPoint.y + mapView.scaleSize(55));
    		cv.drawRoundRect(backRect, mapView.scaleSize(10), mapView.scaleSize(10), paint);
    		// Uses the default locale, so unlike the fields the decimal separator here follows the
    		// device language.
    		NumberFormat formatter = new DecimalFormat("#.#####");
    		String position = "[" + formatter.format(pinPoint.latitude) + "; " + formatter.format(pinPoint.longitude) + "]";
            paint.setColor(0xffff00ff);
			paint.setTextSize(mapView.scaleSize(30));
    		cv.drawText(position, screenPoint.x - mapView.scaleSize(140),
    				screenPoint.y + mapView.scaleSize(40), paint);
    	}
    	
    	// Set the title and info text
    	setTitle(mapName);
    	// If year is "" and owner is "X", the else branch builds " X", since only "-" is skipped
    	// there.
    	if ((mapCalibration.getYear().equals("-")
				|| mapCalibration.getYear().equals(""))
				&& (mapCalibration.getOwner().equals("-")
				|| mapCalibration.getOwner().equals(""))) {
        	mapInfoSetText.setVisibility(View.VISIBLE);
        	mapInfoText.setVisibility(View.GONE);
    	}
    	else {
    		String infoStr = "";
    		if (!mapCalibration.getYear().equals("-")) {
    			infoStr = mapCalibration.getYear() + " ";
    		}
    		if (!mapCalibration.getOwner().equals("-")) {
    			infoStr += mapCalibration.getOwner();
    		}
        	mapInfoText.setText(infoStr);
    		mapInfoText.setVisibility(View.VISIBLE);
    		mapInfoSetText.setVisibility(View.GONE);
    	}
    	if (mapCalibration.isComplete()) {
        	coursesOnMapText.setVisibility(View.VISIBLE);
        	georefMapText.setVisibility(View.GONE);
    	}
    	else {
    		coursesOnMapText.setVisibility(View.GONE);
        	georefMapText.setVisibility(View.VISIBLE);
    	}
    	
    	// Publish labels: shared shows "published", downloaded shows neither, any other calibrated
    	// map shows the publish link, and an uncalibrated map shows neither.
    	SharingStore publishStore = new SharingStore(getApplicationContext());
    	if (mapCalibration.isComplete()) {
	   		if (publishStore.isShared(mapCalibration.getMapId())) {
	        	publishText.setVisibility(View.GONE);
	        	publishedText.setVisibility(View.VISIBLE);
	    	}
	   		else if (publishStore.isDownloaded(mapCalibration.getMapId())) {
				publishText.setVisibility(View.GONE);
				publishedText.setVisibility(View.GONE);
			}
	    	else {
	        	publishText.setVisibility(View.VISIBLE);
	        	publishedText.setVisibility(View.GONE);
	    	}
    	}
    	else {
    		publishText.setVisibility(View.GONE);
    		publishedText.setVisibility(View.GONE);
    	}
	}
	
    /**
     * Dispatches on request code; several codes may need a redraw, a reload of the XML, a finish
     * or a follow-up screen.
     */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Requests 7 and 29 reload regardless of result, request 17 only with result 219; a
        // non-empty stored name replaces the title name.
        if ((requestCode == 7) || (requestCode == 29) ||
        		((requestCode == 17) && (resultCode == 219))) {
        	mapCalibration.loadXml();
        	if (!mapCalibration.getMapName().equals("")) {
        		mapName = mapCalibration.getMapName();
        	}
        	setResult(219);
        }
        
        // Refresh overlay
        if (requestCode == 25) {
    		mapView.invalidate();
        }
        
        // Result from FileDeleteOnServerActivity
        if (requestCode == 50) {
        	if (resultCode == 219) {
        		mapView.invalidate();
        	}
        	if ((resultCode == 219) && removeFromServerPending) {
        		removeFromServerPending = false;
        		deleteMapFiles();
        	}
        	else if (deletePending) {
        		setResult(219);
        		finish();
        	}
        }
   
        // Calibration file pick: the display name comes from the content resolver for content URIs
        // or from the path for file URIs, and any other scheme leaves it empty, which matches no
        // accepted extension.
        if (requestCode == 58) {	// Getting calib file
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                String uriString = uri.toString();
                File filedata = new File(uriString);
                String fileNameWExt = "";
                boolean fileExists = false;
                if (uriString.startsWith("content://")) {
                    Cursor cursor = null;
                    try {
                        cursor = getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                			if (nameIndex >= 0) {
                				fileNameWExt = cursor.getString(nameIndex);
                			}
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                } else if (uriString.startsWith("file://")) {
                    fileNameWExt = filedata.getName();
                }                      
                // Strips a trailing ".txt" so "area.jgw.txt" is treated as "area.jgw".
                if (fileNameWExt.endsWith(".txt")) {
                	fileNameWExt = fileNameWExt.substring(0, fileNameWExt.length() - 4);
                }
                // Only names ending in kml, jgw, pgw or gfw are accepted; the copy is named after
                // the map id, so "area.jgw" for map "abc" becomes "abc.jgw".
                if (fileNameWExt.endsWith("kml") || fileNameWExt.endsWith("jgw") || fileNameWExt.endsWith("pgw") || fileNameWExt.endsWith("gfw")) {
                	String destFileName = mapId + 
            				"." + fileNameWExt.substring(fileNameWExt.length() - 3).toLowerCase();
                	try {
                        File filesDir = getFilesDir();
								// Copy bytes from the file at uri to destFileName, as single stream
								InputStream inputStream = getContentResolver().openInputStream(uri);
								OutputStream outputStream = new FileOutputStream(filesDir + "/gpsorienteering/mapids/" + destFileName);
								copyStream(inputStream, outputStream);
								fileExists = true;
                	}
                	catch (Exception ex) {
                		new AlertDialog.Builder(CalibrateMapActivity.this)
								.setTitle(R.string.access_to_file_denied)
								.setMessage(R.string.allow_access_to_manage_all_files)
								.setNegativeButton(R.string.ok, null)
								.show();
                	}
		            if (fileExists) {
		        		String calibImageSrc = mapCalibration.getSource();
		            	// A KML is imported right away and calibration mode is left, which reloads
		            	// the XML; a world file goes to the import screen and returns as request
		            	// 30.
		            	if (destFileName.endsWith(".kml")) {
		            		KmlImporter importer = new KmlImporter();
		            		importer.importKml(this, mapId, fileName, calibImageSrc);
		            		CalibrateMapActivity.this.exitCalibrationMode();
		            	}
		            	else if (destFileName.endsWith("jgw") || destFileName.endsWith("pgw") || destFileName.endsWith("gfw")) {
				            Intent intent = new Intent(CalibrateMapActivity.this, CalibrationWorldFileImportActivity.class);
				            Bundle mapInfo = new Bundle();
				            mapInfo.putString("mapfilename", fileName);
				            mapInfo.putString("worldfilename", destFileName);
				            mapInfo.putString("mapsource", calibImageSrc);
				            intent.putExtras(mapInfo);
				            startActivityForResult(intent, 30);
		            	}
		            }
                }
            }
        }
        else if (requestCode == 30) {	// World file imported
            if (resultCode == RESULT_OK) {
            	CalibrateMapActivity.this.exitCalibrationMode();
            }
        }
        
        // Start created course activity
        if (requestCode == 8) {
			if (resultCode == RESULT_OK) {
				Bundle courseBundle = new Bundle();
		        courseBundle.putString("courseid", data.getExtras().getString("courseid"));
		        courseBundle.putBoolean("openmap", true);
		        Intent intent3 = new Intent(CalibrateMapActivity.this, CourseActivity.class);
		        intent3.putExtras(courseBundle);
		        startActivityForResult(intent3, 35);	// Exit when course activity exits
	        	CourseListFragment.instance.loadCourses();
			}
        }
        else if (requestCode == 35) {
        	CalibrateMapActivity.this.finish();
        }
    }

    /**
     * With unsaved changes the user can save and exit, discard and exit, or cancel and stay.
     */
    @Override
    public final void onBackPressed() {
    	if ((CalibrateMapActivity.this).hasUnsavedChanges()) {
    		new AlertDialog.Builder(CalibrateMapActivity.this)
    		       .setMessage(R.string.save_change_q)
    		       .setPositiveButton(R.string.yes, saveYesListener)
    		       .setNegativeButton(R.string.no, discardListener)
    		       .setNeutralButton(R.string.cancel, null)
    		       .show();
    	}
    	else {
    		finish();
    	}
    }
    
	/**
	 * Needs the extras mapid, mapname and filename; it loads both calibrations from the same id,
	 * wires the views, decodes the map image and, when the map is not yet calibrated, opens
	 * calibration mode with default pin positions.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_calib_with_map);
        boolean failedToLoadMap = false;

		// Retrieve map file information
		Bundle mapBundle = getIntent().getExtras();
		mapId = mapBundle.getString("mapid");
		mapName = mapBundle.getString("mapname");
		fileName = mapBundle.getString("filename");
		setTitle(mapName);

		// Get stored user name
		SharedPreferences prefs
				= PreferenceManager.getDefaultSharedPreferences(this);
        userName = prefs.getString("username", "");

		savedCalibration = new MapCalibration(this);
		savedCalibration.loadMap(mapId);
		mapCalibration = new MapCalibration(this);
        mapCalibration.loadMap(mapId);
        
        if (!mapCalibration.getMapName().equals("")) {
        	mapName = mapCalibration.getMapName();
        }
        
        // Link view objects and set event listeners
        infoSection = (LinearLayout) findViewById(R.id.map_info_section);
        mapInfoSetText = (TextView) findViewById(R.id.map_info_set);
        mapInfoSetText.setOnClickListener(mapInfoSetListener);
        TextView mapInfoViewText = (TextView) findViewById(R.id.map_info_view);
        mapInfoViewText.setOnClickListener(mapInfoViewListener);
        mapInfoText = (TextView) findViewById(R.id.map_info);
        publishedText = (TextView) findViewById(R.id.published);
        publishText = (TextView) findViewById(R.id.publish);
        publishText.setOnClickListener(publishClickListener);
		coursesOnMapText = (TextView) findViewById(R.id.courses_on_map);
		coursesOnMapText.setOnClickListener(coursesListener);
		georefMapText = (TextView) findViewById(R.id.georef_map);
		georefMapText.setOnClickListener(georefListener);
		editFixPoints = (LinearLayout) findViewById(R.id.edit_fix_points);
    	editFixPoints.setVisibility(View.GONE);
		divider1 = (TextView) findViewById(R.id.divider1);
        
        // GPS handling
		gpsStatus1 = (TextView) findViewById(R.id.gpsStatus1);
		gpsStatus1.setVisibility(View.GONE);
		gpsStatus2 = (TextView) findViewById(R.id.gpsStatus2);
		useGps1Button = (Button) findViewById(R.id.useGps1);
		useGps1Button.setOnClickListener(useGps1Listener);
		useGps1Button.setVisibility(View.GONE);
		useGps2Button = (Button) findViewById(R.id.useGps2);
		useGps2Button.setOnClickListener(useGps2Listener);
		useGps2Button.setVisibility(View.GONE);
		
		fixLat1Field = (EditText) findViewById(R.id.coordCalib1Lat);
		fixLon1Field = (EditText) findViewById(R.id.coordCalib1Lon);
		fixLat2Field = (EditText) findViewById(R.id.coordCalib2Lat);
		fixLon2Field = (EditText) findViewById(R.id.coordCalib2Lon);
		fixLat1Field.setImeOptions(EditorInfo.IME_ACTION_DONE);
		fixLon1Field.setImeOptions(EditorInfo.IME_ACTION_DONE);
		fixLat2Field.setImeOptions(EditorInfo.IME_ACTION_DONE);
		fixLon2Field.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Pre-filled through formatCoordinate so hasUnsavedChanges sees these texts as unchanged
		// until the user edits them.
		fixLat1Field.setText(formatCoordinate(Double.toString(mapCalibration.coord1.latitude)));
		fixLon1Field.setText(formatCoordinate(Double.toString(mapCalibration.coord1.longitude)));
		fixLat2Field.setText(formatCoordinate(Double.toString(mapCalibration.coord2.latitude)));
		fixLon2Field.setText(formatCoordinate(Double.toString(mapCalibration.coord2.longitude)));
		
		Button saveCalibButton = (Button) findViewById(R.id.save_calib);
		saveCalibButton.setOnClickListener(saveCalibListener);

		openGoogleMapsButton = (Button) findViewById(R.id.open_google_maps);
		openGoogleMapsButton.setOnClickListener(googleMapsListener);
		openGoogleMapsButton.setVisibility(View.GONE);

		// Image display
        File filesDir = getFilesDir();
        String origMapImageFile = "/gpsorienteering/mapids/" + fileName;
        String mapPathName = filesDir.toString() + "/" + origMapImageFile;

        System.gc();

		// Get memory-saving preference
		String maxTextureSizePref = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("max_map_texture_size", Integer.toString(16000));
		int maxTextureSize = Integer.parseInt(maxTextureSizePref);

        // Sample size doubles on each retry when the decode is too large or runs out of memory: a
        // 40000 by 30000 image with limit 16000 is tried at 1, then 2 (20000 by 15000), then 4
        // (10000 by 7500), which fits; a null decode ends the loop as a failure.
        int loadTryCount = 1;
        boolean mapLoaded = false;
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inSampleSize = 1;
        // Halve the resolution until the map fits the texture size and memory
        while (!mapLoaded) {
        	try {
                mapBitmap = BitmapFactory.decodeFile(mapPathName, bmOptions);
                if (mapBitmap != null) {
                    if ((mapBitmap.getHeight() > maxTextureSize) ||
                    		(mapBitmap.getWidth() > maxTextureSize)) {
                    	loadTryCount *= 2;
                    	bmOptions.inSampleSize = loadTryCount;
                    }
                    else mapLoaded = true;
                }
                else {
                	mapLoaded = true;
                	failedToLoadMap = true;
                }
        	}
        	catch (OutOfMemoryError memErr) {
            	loadTryCount *= 2;
            	bmOptions.inSampleSize = loadTryCount;
        	}
        }
        if (failedToLoadMap) {
            new AlertDialog.Builder(this)
			       .setTitle(R.string.msg_failed_to_open_file)
			       .setMessage(this.getString(R.string.msg_map_load_failed))
			       .setPositiveButton(R.string.delete_file, deleteFileListener)
			       .setNegativeButton(R.string.cancel, discardListener)
			       .show();
        }
        else {
	        // The sample factor that succeeded is passed to the calibration and used as the view's
	        // imageFitMode.
	        mapCalibration.setPixelSize(loadTryCount);
	
	    	mapView = new ZoomImageView(this, this);
	    	mapView.setImageBitmap(mapBitmap);
	    	mapView.setBackgroundColor(0xffe0e0e0);
			mapView.imageFitMode = mapCalibration.getPixelSize();
		    LinearLayout.LayoutParams imageParams
		    		= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.75f);
		    mapView.setLayoutParams(imageParams);
		    // The map view is added to layoutInsert at the index divider2 has in its own parent,
		    // which puts it just before the divider when divider2 is a direct child of
		    // layoutInsert.
		    ViewGroup layout = (ViewGroup) findViewById(R.id.layoutInsert);
		    View dividerLine = (TextView) findViewById(R.id.divider2);
            ViewGroup dividerLineParent = (ViewGroup)dividerLine.getParent();
		    int mapViewIndex = dividerLineParent.indexOfChild(dividerLine);
		    layout.addView(mapView, mapViewIndex);

			androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
			actionBar.show();
			// Sets the ActionBar use-logo (1) and show-home (2) flags one at a time; the mask
			// keeps the other display options untouched.
			actionBar.setDisplayOptions(1, 1);
			actionBar.setDisplayOptions(2, 2);

	        scaleOverlay = new ScaleBar(mapView, mapCalibration);
	        pinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin_blob);

	        // An uncalibrated map only enters calibration mode when a user name is stored;
	        // otherwise the user just gets the name hint.
	        if (!mapCalibration.isComplete()) {
	        	if (userName.equals("")) {
		        	Toast.makeText(getApplicationContext(),
		        			getString(R.string.name_set),
		        			Toast.LENGTH_LONG).show();
	        	}
	        	else {
	        		new AlertDialog.Builder(this)
	        				.setMessage(getString(R.string.calibration_needed))
	        				.setNeutralButton("OK", null)
	        				.show();

	        		enterCalibrationMode();
	        		  
		    		// Initialize pointer positions 
		    		if ((mapCalibration.getMapX1() == 0) && (mapCalibration.getMapY1() == 0)) {
		    			float x = mapView.getImageWidth() * (float)0.15; 
		    	        float y = mapView.getImageHeight() * (float)0.15;
		    	        mapCalibration.setMapPoint1(x, y);
		    	        mapCalibration.mapSet1 = true;
		    	        savedCalibration.setMapPoint1(x, y);
		    	        savedCalibration.mapSet1 = true;
		    		}
		    		if ((mapCalibration.getMapX2() == 0) && (mapCalibration.getMapY2() == 0)) {
		    			float x = mapView.getImageWidth() * (float)0.85; 
		    	        float y = mapView.getImageHeight() * (float)0.85;
		    	        mapCalibration.setMapPoint2(x, y);
		    	        mapCalibration.mapSet2 = true;
		    	        savedCalibration.setMapPoint2(x, y);
		    	        savedCalibration.mapSet2 = true;
		    		}

		    		// Makes the framework rebuild the menu so onPrepareOptionsMenu shows the
		    		// calibration group.
		    		invalidateOptionsMenu();
	        	}
	        }
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Group ids drive visibility in onPrepareOptionsMenu and item ids drive
		// onOptionsItemSelected; group 1 holds the calibration-only items 10, 13 and 8, group 0
		// (delete) is never hidden, and group 10 (copy) is always hidden.
		menu.add(9, 7, 0, R.string.titleCreateNewCourse);
		menu.add(4, 11, 0, R.string.show_position);
		menu.add(5, 12, 0, R.string.hide_position);
		menu.add(7, 14, 0, R.string.marker_on);
		menu.add(8, 15, 0, R.string.marker_off);
		menu.add(6, 2, 0, R.string.edit_georef);
		menu.add(3, 4, 0, R.string.publish_revoke);
		menu.add(1, 10, 0,  R.string.calib_file_option);
		menu.add(1, 13, 0,  R.string.use_gps);
		menu.add(0, 5, 0, R.string.delete);
		menu.add(1, 8, 0, R.string.calib_mode_leave);
		menu.add(10, 16, 0, "Copy map");

		// Kept so exitCalibrationMode and startGeorefEdit can refresh visibility directly.
		optionsMenu = menu;
		return true;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();

		// The decoded map bitmap is released here; GPS listening stops only if it was ever
		// started.
		if (mapBitmap != null) {
			mapBitmap.recycle();
		}
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public final void onLocationChanged(Location location) {
		gpsLat = location.getLatitude();
		gpsLon = location.getLongitude();
		// Truncated to whole metres; updateGpsStatus treats 0 as "no fix".
		gpsAccuracy = (int)location.getAccuracy();
		updateGpsStatus(gpsAccuracy);
		
		mapView.invalidate();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 2: // Edit georeference
			CalibrateMapActivity.this.startGeorefEdit();
			break;
		case 4: // Revoke publication
	        // Revoking requires premium and login state 2; the server delete then asks the user
	        // itself (prompt_user true) and comes back as request 50.
	        if (!PremiumStatus.isPremium(CalibrateMapActivity.this)) {
				Intent intent = new Intent(CalibrateMapActivity.this, PremiumPresentationActivity.class);
				Bundle mapInfo = new Bundle();
				mapInfo.putInt("start_image", 0);
				intent.putExtras(mapInfo);
				startActivityForResult(intent, 64);
	        }
	        else if (PremiumStatus.getLoginState() != 2) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.user_not_logged_in)
						.setMessage(R.string.user_need_to_be_logged_in)
						.setPositiveButton(R.string.login, new CalibrateMapPickFileListener(this, 0))
						.setNegativeButton(R.string.cancel, null)
						.show();
	        }
	        else {
	            Intent intent = new Intent(CalibrateMapActivity.this, FileDeleteOnServerActivity.class);
	            Bundle remoteDeleteInfo = new Bundle();
	            remoteDeleteInfo.putInt("itemtype", 4);
	            remoteDeleteInfo.putString("idcode", mapCalibration.getMapId());
	            remoteDeleteInfo.putString("subfolder", "");
	            remoteDeleteInfo.putBoolean("prompt_user", true);
	            intent.putExtras(remoteDeleteInfo);
	            startActivityForResult(intent, 50);
	        }
			break;
		case 5: { // Delete map
			String deleteMapTitle = getString(R.string.delete) + " " + mapName + "?";
			CourseListFragment masterInstance = CourseListFragment.instance;
			// A map that still has courses cannot be deleted; the dialog only explains that and
			// offers cancel.
			int coursesBoundCount = masterInstance.getCourseNamesByMapId(mapId).length;
			if (coursesBoundCount > 0) {
		        new AlertDialog.Builder(this)
	       				.setTitle(deleteMapTitle)
						.setMessage(getString(R.string.courses_on_map_note))
	       				.setNegativeButton(getString(R.string.cancel),
	       						       null)
						.show();
			}
			else {
				String noteText= "";
				removeFromServerPending = false;
				// An empty map id is never looked up; a shared map adds the server removal note
				// and sets removeFromServerPending for the delete flow.
				if (mapCalibration.getMapId().equals("") ? false :
						new SharingStore(CalibrateMapActivity.this)
							.isShared(mapCalibration.getMapId())) {
					noteText += getString(R.string.remove_from_server);
					removeFromServerPending = true;
				}
    			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
    			dialogBuilder.setTitle(deleteMapTitle);
    			if (!noteText.equals("")) dialogBuilder.setMessage(noteText);
    	        dialogBuilder
	        		.setNegativeButton(getString(R.string.no), null)
    	            .setPositiveButton(getString(R.string.yes), new MapActionClickListener(this, 0))
    	            .show();
			}
			break;
		}
		case 7: { // Create new course
	        SharingStore publishStore = new SharingStore(CalibrateMapActivity.this);
			// Without premium a course can only be created while the course count equals the
			// downloaded course count: 3 and 3 passes, 4 and 3 opens the premium screen and leaves
			// the switch.
			if (!PremiumStatus.isPremium(CalibrateMapActivity.this)) {
		        if (CourseListFragment.instance == null) {
		        	CourseListFragment.instance = new CourseListFragment();
		        }
		        int courseCount = CourseListFragment.instance.getCourseCount();
			    if (courseCount != publishStore.downloadedCourseCount()) {
					Intent intent = new Intent(CalibrateMapActivity.this, PremiumPresentationActivity.class);
					Bundle mapInfo = new Bundle();
					mapInfo.putInt("start_image", 0);
					intent.putExtras(mapInfo);
					startActivityForResult(intent, 64);
					break;
				}
			}
	        Intent intent = new Intent(CalibrateMapActivity.this, CreateNewCourseActivity.class);
	        Bundle courseBundle = new Bundle();
	        courseBundle.putString("mapid", mapId);
	        intent.putExtras(courseBundle);
	        startActivityForResult(intent, 8);
		    break;
		}
	    case 8: // Exit calibration mode
	    	if (CalibrateMapActivity.this.hasUnsavedChanges()) {
				new AlertDialog.Builder(this)
			        .setMessage(R.string.save_change_q)
			        .setPositiveButton(R.string.yes, saveOptionListener)
			        .setNegativeButton(R.string.no, noSaveOptionListener)
			        .setNeutralButton(R.string.cancel, null)
			        .show();
			}		
	    	else {
	    		CalibrateMapActivity.this.exitCalibrationMode();
	    	}
			break;
		case 10: // Select fileopendialog for calib file
			new AlertDialog.Builder(this)
				.setTitle(R.string.calib_file_option)
				.setMessage(R.string.calib_file_msg)
				.setPositiveButton(R.string.select_file, new CalibrateMapPickFileListener(this, 1))
				.setNegativeButton(R.string.skip, null).show();
			break;
		case 11: // Turn on GPS
			gpsStatus1.setVisibility(View.VISIBLE);
			requestGpsUpdates();
			break;
		case 12: // Turn off GPS
			gpsStatus1.setVisibility(View.GONE);
			locationManager.removeUpdates(this);
			gpsActive = false;
			onProviderDisabled("");
			mapView.invalidate();
			break;
		case 13: // Re-activate GPS
			requestGpsUpdates();
			break;
		case 14: { // Create marker
			markerPlacing = true;
        	PointF centerScreenPos = new PointF();
        	// The view centre uses integer division, e.g. a width of 1081 gives 540; it is
        	// converted to image coordinates and then to degrees for the marker.
        	int left = 0;
        	int right = left + mapView.getWidth();
        	float cx = (float)(right / 2);
        	int top = 0;
        	int bottom = top + mapView.getHeight();
        	float cy = (float)(bottom / 2);
        	centerScreenPos.set(cx,  cy);
        	PointF centerImagePos = mapView.toImagePoint(centerScreenPos);

        	pinPoint = mapCalibration.toLatLon(centerImagePos);
    		openGoogleMapsButton.setVisibility(View.VISIBLE);
			break;
		}
		case 15: // Hide marker
			markerPlacing = false;
			openGoogleMapsButton.setVisibility(View.GONE);
			break;
		case 16: { // Copy map
			// Copies <id>.jpg and <id>.xml to a new id, then loads the copy and saves it with the
			// new id and a " copy" name; the activity reports 219 and closes whether or not the
			// copy succeeded.
			String newMapId = TextUtil.newId();
			try {
				File filesDir = getFilesDir();
				InputStream inputStream = new FileInputStream(filesDir + "/gpsorienteering/mapids/" + mapCalibration.getMapId() + ".jpg");
				OutputStream outputStream = new FileOutputStream(filesDir + "/gpsorienteering/mapids/" + newMapId + ".jpg");
				copyStream(inputStream, outputStream);

				inputStream = new FileInputStream(filesDir + "/gpsorienteering/mapids/" + mapCalibration.getMapId() + ".xml");
				outputStream = new FileOutputStream(filesDir + "/gpsorienteering/mapids/" + newMapId + ".xml");
				copyStream(inputStream, outputStream);
				MapCalibration newMapCalibration = new MapCalibration(this);
				newMapCalibration.loadMap(newMapId);
				newMapCalibration.setMapId(newMapId);
				newMapCalibration.setMapName(mapCalibration.getMapName() + " copy");
				newMapCalibration.saveXml("developer", false);
            } catch (Exception ex) {
                new AlertDialog.Builder(CalibrateMapActivity.this)
                        .setTitle(R.string.access_to_file_denied)
                        .setMessage(R.string.allow_access_to_manage_all_files)
                        .setNegativeButton(R.string.ok, null)
                        .show();
            }
			setResult(219);
			CalibrateMapActivity.this.finish();
			break;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		// A null menu means the options menu has not been created yet, so there is nothing to
		// update.
		if (menu == null) {
			return true;
		}
		else {
			super.onPrepareOptionsMenu(menu);
		}
		// In calibration mode only group 1 is turned on; the other groups named here are turned
		// off, and groups 0 and 10 are handled outside this branch.
		if (calibrationMode) {
			menu.setGroupVisible(9, false);
			menu.setGroupVisible(6, false);
			menu.setGroupVisible(3, false);
			menu.setGroupVisible(4, false);
			menu.setGroupVisible(5, false);
			menu.setGroupVisible(7, false);
			menu.setGroupVisible(8, false);
			menu.setGroupVisible(1, true);
		}
		else {
			menu.setGroupVisible(1, false);
	        SharingStore publishStore = new SharingStore(getApplicationContext());
	        if (publishStore.isShared(mapCalibration.getMapId())) {
	        	menu.setGroupVisible(3, true);
	        }
	        else {
	        	menu.setGroupVisible(3, false);
	        }

           	// Georeference editing is hidden for downloaded maps, shared maps and maps whose
           	// source is "Omaps".
           	if (publishStore.isDownloaded(mapCalibration.getMapId()) ||
            		publishStore.isMapShared(mapCalibration.getMapId()) ||
							mapCalibration.getSource().equals("Omaps")) {
	        	menu.setGroupVisible(6, false);
	        }
	    	else {
	    		menu.setGroupVisible(6, true);
	    	}
			
	        // Position and marker items show the action opposite to the current state, and only
	        // when the map is calibrated.
	        if (mapCalibration.isComplete()) {
	        	menu.setGroupVisible(9, true);    	// New course
				if (gpsActive) {
					menu.setGroupVisible(4, false);  	// Show position
					menu.setGroupVisible(5, true);	// Hide position
				}
				else {
					menu.setGroupVisible(4, true); 		// Show position
					menu.setGroupVisible(5, false);		// Hide position
				}
		        if (markerPlacing) {
		        	menu.setGroupVisible(7, false);		// Place marker
		        	menu.setGroupVisible(8, true);		// Hide marker
		        }
		        else {
		        	menu.setGroupVisible(7, true);		// Place marker
		        	menu.setGroupVisible(8, false);		// Hide marker
		        }
	        }
	        else {      // Not complete
	        	menu.setGroupVisible(9, false);		// New course
            	menu.setGroupVisible(4, false);  	// Show position
            	menu.setGroupVisible(5, false);	// Hide position
	        	menu.setGroupVisible(7, false);		// Place marker
	        	menu.setGroupVisible(8, false);		// Hide marker            	
	        }
		}
		menu.setGroupVisible(10, false);	// Copy map
		return true;
	}

	@Override
	public final void onProviderDisabled(String provider) {
		// Clears the fix flag so draw stops painting the GPS circle and the use-GPS buttons are
		// hidden.
		gpsFixed = false;
		gpsStatus1.setText(getString(R.string.GPSoff));
		gpsStatus2.setText(getString(R.string.GPSoff));
		useGps1Button.setVisibility(View.GONE);
		useGps2Button.setVisibility(View.GONE);
	}

	@Override
	public final void onProviderEnabled(String provider) {
		// Enabling resets accuracy to 0, so the fields cannot be filled until the next real fix
		// arrives.
		gpsAccuracy = 0;
		updateGpsStatus(gpsAccuracy);
		useGps1Button.setVisibility(View.VISIBLE);
		useGps2Button.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onRequestPermissionsResult(int req, String[] perm, int[] res) {
		switch (req) {
			case 2: {	
				// Only request 2 is handled, and a denial leaves GPS off without a message.
				if ((res.length > 0) && (res[0] == PackageManager.PERMISSION_GRANTED)) {
					requestGpsUpdates();
				}	
	        }
		}  
	}

	/**
	 * Screen coordinates are converted to image coordinates first, so pins and marker are moved in
	 * image space; while a drag target is held, up ends it and move updates that target, otherwise
	 * a down event picks a target.
	 */
	@Override
	public final boolean handleTouch(MotionEvent touchEvent) {
		PointF eventPoint = new PointF(touchEvent.getX(), touchEvent.getY());
		PointF imagePoint = mapView.toImagePoint(eventPoint);
		float x = imagePoint.x;
		float y = imagePoint.y;
		
		if (touchDragTarget != 0) {
			switch (touchEvent.getAction()  & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				mapView.setZoomMode(0);
				touchDragTarget = 0;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (touchDragTarget == 1) {
					mapCalibration.setMapPoint1(x, y);
		        	mapCalibration.mapSet1 = true;
		        	return true;
				}
				else if (touchDragTarget == 2) {
					mapCalibration.setMapPoint2(x, y);
		        	mapCalibration.mapSet2 = true;
		        	return true;
				}
				else if (touchDragTarget == 3) {
		        	// The marker is stored in degrees, so the image point is converted back
		        	// through the calibration on every move.
		        	pinPoint = mapCalibration.toLatLon(new PointF(x, y));
				}
				return true;
			}
		}
		else {
			// Start new touch event
			switch (touchEvent.getAction()  & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
		    	// Check if event point is close to a calibration marker
				if (calibrationMode) {
			    	// The grab radius is 60 scaled screen pixels expressed in image units, e.g. 60
			    	// at scale 0.5 gives 120 image pixels.
			    	double mapMargin = mapView.scaleSize(60) / mapView.getScale();
			    	float distx = x - mapCalibration.getMapX1();
			    	float disty = y - mapCalibration.getMapY1();
			    	double dist = Math.sqrt(disty * disty + distx * distx);
			    	boolean nearMarker = false;
			    	if (dist < mapMargin) { 
			    		touchDragTarget = 1;
			    		nearMarker = true;
			    	}
			    	float distx2 = x - mapCalibration.getMapX2();
			    	float disty2 = y - mapCalibration.getMapY2();
			    	double dist2 = Math.sqrt(disty2 * disty2 + distx2 * distx2);
			    	// The second marker wins when it is the nearer one
			    	if (dist2 < mapMargin && dist2 < dist) { 
			    		touchDragTarget = 2;
			    		return true;
			    	}
			    	return nearMarker;
				}
				else {
					if (markerPlacing) {
				    	double mapMargin = mapView.scaleSize(60) / mapView.getScale();
				    	// The marker is found by projecting pinPoint back to image pixels and
				    	// measuring the same grab radius as the pins.
				    	PointF imagePos = mapCalibration.toPixel(pinPoint.latitude, pinPoint.longitude);
				    	float distx = x - imagePos.x;
				    	float disty = y - imagePos.y;
				    	double dist = Math.sqrt(disty * disty + distx * distx);
				    	if (dist < mapMargin) { 
				    		touchDragTarget = 3;
				    		return true;
				    	}
					}
				}
				break;
			}
		}
		return false;
	}

	/**
	 * Cuts to 11 characters without rounding: "-59.32932351" (12 characters) becomes
	 * "-59.3293235", while "0.0" is returned unchanged.
	 */
	final String formatCoordinate(String coordStr) {
		String cleanString = coordStr;
		if (cleanString.length() > 11) {
			cleanString = cleanString.substring(0, 11);
		}
		return cleanString;
	}

	@Override
	public final void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
