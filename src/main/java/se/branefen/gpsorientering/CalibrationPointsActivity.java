/*
 * Lets the user edit and save the two geographic calibration points of one map. onCreate loads the
 * map's XML calibration into a MapCalibration, shows the four coordinates in text fields, and
 * starts continuous GPS updates. Each update stores the latest position and shows its accuracy,
 * and provider changes switch the status view between on and off. saveCalibration validates the
 * four fields and writes the calibration back only when a value changed. onDestroy removes the
 * location listener.
 */
package se.branefen.gpsorientering;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

// Get two calibration points from GPS
// The lat and lon are loaded from the map's calibration file
public class CalibrationPointsActivity extends AppCompatActivity implements LocationListener {

    /**
     * Built with the activity before onCreate runs; loadMapFromMaps in onCreate fills its
     * coordinates, which saveCalibration compares against and overwrites.
     */
    MapCalibration calibrationData = new MapCalibration(this);
    private LocationManager locationManager = null;
    double latitude = 0;
    double longitude = 0;
    /**
     * Whole meters; 0 is shown as the plain GPS-on text rather than as a distance.
     */
    int accuracy = 0;  // meters
    boolean gpsAvailable = true;
    String username = "";

    private Button useGps1Button = null;
    private Button useGps2Button = null;
    private Button saveCalibButton = null;
    EditText coordCalib1LatField = null;
    EditText coordCalib1LonField = null;
    EditText coordCalib2LatField = null;
    EditText coordCalib2LonField = null;
    private TextView gpsStatusView = null;

    View.OnClickListener useGps1Listener = new UseGps1ClickListener(this);
    View.OnClickListener useGps2Listener = new UseGps2ClickListener(this);
    View.OnClickListener saveCalibListener = new SaveCalibrationClickListener(this);

    /**
     * Marks GPS as available and shows white text background with black text; e.g. an accuracy of
     * 12 shows "GPS 12 m".
     */
    private void showGpsAccuracy(int acc) {
        gpsAvailable = true;
        if (acc == 0) {
            gpsStatusView.setText(getString(R.string.GPSon));
        } else {
            gpsStatusView.setText("GPS " + Integer.toString(acc) + " m");
        }
        gpsStatusView.setBackgroundColor(0xFFFFFFFF);
        gpsStatusView.setTextColor(0xFF000000);
    }

    // Validate the entered coordinates and save them if changed
    static void saveCalibration(CalibrationPointsActivity activity) {
        String lat1Text = activity.coordCalib1LatField.getText().toString();
        String lon1Text = activity.coordCalib1LonField.getText().toString();
        String lat2Text = activity.coordCalib2LatField.getText().toString();
        String lon2Text = activity.coordCalib2LonField.getText().toString();
        if (!lat1Text.equals("") && !lon1Text.equals("") && !lat2Text.equals("") && !lon2Text.equals("")) {
            Double lat1, lon1, lat2, lon2;
            try {
                lat1 = Double.parseDouble(lat1Text);
                lon1 = Double.parseDouble(lon1Text);
                lat2 = Double.parseDouble(lat2Text);
                lon2 = Double.parseDouble(lon2Text);
            } catch (NumberFormatException e) {
                Toast.makeText(activity.getApplicationContext(),
                        activity.getString(R.string.msg_fixpoints_out_of_range), Toast.LENGTH_LONG).show();
                return;
            }
            // Latitude must lie in [-90, 90] and longitude in [-180, 180), so a longitude of 180.0
            // is rejected while -180.0 is accepted.
            if (!(lat1 < -90.0) && !(lat1 > 90.0) && !(lat2 < -90.0) && !(lat2 > 90.0)
                    && !(lon1 < -180.0) && !(lon1 >= 180.0) && !(lon2 < -180.0) && !(lon2 >= 180.0)) {
                // Exact double comparison: re-saving the unchanged displayed values finds no
                // change and skips the write.
                if (activity.calibrationData.coord1.latitude == lat1.doubleValue()
                        && activity.calibrationData.coord1.longitude == lon1.doubleValue()
                        && activity.calibrationData.coord2.latitude == lat2.doubleValue()
                        && activity.calibrationData.coord2.longitude == lon2.doubleValue()) {
                    Toast.makeText(activity.getApplicationContext(), R.string.no_change_no_save, Toast.LENGTH_SHORT).show();
                } else {
                    activity.calibrationData.coord1.latitude = lat1;
                    activity.calibrationData.coord1.longitude = lon1;
                    activity.calibrationData.coord2.latitude = lat2;
                    activity.calibrationData.coord2.longitude = lon2;
                    // A point counts as set only when both its latitude and longitude are
                    // non-zero, e.g. 59.3 and 0.0 leave coordSet1 as it was; the flags are never
                    // cleared here.
                    if (lat1.doubleValue() != 0.0 && lon1.doubleValue() != 0.0) {
                        activity.calibrationData.coordSet1 = true;
                    }
                    if (lat2.doubleValue() != 0.0 && lon2.doubleValue() != 0.0) {
                        activity.calibrationData.coordSet2 = true;
                    }
                    // Writes the calibration XML for the current user name read from preferences
                    // in onCreate.
                    activity.calibrationData.saveXml(activity.username, true);
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.msg_fixpoints_saved),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity.getApplicationContext(),
                        activity.getString(R.string.msg_fixpoints_out_of_range), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(activity.getApplicationContext(),
                    activity.getString(R.string.msg_fixpoints_out_of_range), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_calib);
        // The caller must pass the map name without suffix under "mapname"; the calibration file
        // loaded below is that name plus ".xml".
        String mapfile = getIntent().getExtras().getString("mapname");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        username = pref.getString("username", "");

        ActionBar ab = getSupportActionBar();
        ab.show();
        ab.setDisplayOptions(1, 1);
        ab.setDisplayOptions(2, 2);

        // Show the map name
        this.setTitle(mapfile);
        // Load calibration data for the map
        calibrationData.loadMapFromMaps(mapfile + ".xml");

        // Buttons
        useGps1Button = (Button) findViewById(R.id.useGps1);
        useGps1Button.setOnClickListener(useGps1Listener);
        useGps2Button = (Button) findViewById(R.id.useGps2);
        useGps2Button.setOnClickListener(useGps2Listener);
        // Text fields
        gpsStatusView = (TextView) findViewById(R.id.gpsStatus2);
        coordCalib1LatField = (EditText) findViewById(R.id.coordCalib1Lat);
        coordCalib1LonField = (EditText) findViewById(R.id.coordCalib1Lon);
        coordCalib2LatField = (EditText) findViewById(R.id.coordCalib2Lat);
        coordCalib2LonField = (EditText) findViewById(R.id.coordCalib2Lon);
        coordCalib1LatField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        coordCalib1LonField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        coordCalib2LatField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        coordCalib2LonField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Show loaded calib coordinates
        coordCalib1LatField.setText(Double.toString(calibrationData.coord1.latitude));
        coordCalib1LonField.setText(Double.toString(calibrationData.coord1.longitude));
        coordCalib2LatField.setText(Double.toString(calibrationData.coord2.latitude));
        coordCalib2LonField.setText(Double.toString(calibrationData.coord2.longitude));
        // Save calibration data button
        saveCalibButton = (Button) findViewById(R.id.save_calib);
        saveCalibButton.setOnClickListener(saveCalibListener);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Register for continuous GPS location updates, as often as the provider allows
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0, 0, this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            locationManager.removeUpdates(this);  // Must quit from continuous GPS
        }
    }


    // Called when GPS position has changed
    @Override
    public void onLocationChanged(Location location) {
        // The latest fix is kept in package-visible fields so other code in the package can read
        // the current position.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        // The cast truncates, so an accuracy of 12.7 m becomes 12, and anything under 1 m becomes
        // 0 and shows the GPS-on text.
        accuracy = (int) (location.getAccuracy());
        // Cast because displayed as whole meters
        showGpsAccuracy(accuracy);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // A red background marks the lost provider until the next location or enable callback
        // resets it to white.
        gpsAvailable = false;
        gpsStatusView.setText(getString(R.string.GPSoff));
        gpsStatusView.setBackgroundColor(0xFFFF0000);
        gpsStatusView.setTextColor(0xFF000000);
    }

    @Override
    public void onProviderEnabled(String provider) {
        accuracy = 0; // Undefined until first location
        showGpsAccuracy(accuracy);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
