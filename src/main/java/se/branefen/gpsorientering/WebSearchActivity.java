/*
 * Collects search criteria for web maps: country and starting year, plus a source and a distance
 * whose rows are hidden. When a network is present it starts GPS updates, an ip-api.com location
 * lookup and a delayed GPS check. parseCountryList takes the downloaded XML, shows server messages
 * meant for this app version and fills the country spinner. The GPS callbacks keep gpsState,
 * latitude and longitude current and close the waiting dialog once a fix arrives, and onDestroy
 * stops the updates. Package-visible fields such as searchPending, searchName, searchCountry and
 * the dialogs are shared with the listener, task and runnable objects built from this activity.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

// Logic for searching for a web map
public class WebSearchActivity extends AppCompatActivity implements LocationListener {
    TextView sourceTitleView = null;
    Spinner sourceSpinner = null;
    TextView countryTitleView = null;
    Spinner countrySpinner = null;
    TextView distanceTitleView = null;
    Spinner distanceSpinner = null;
    Spinner fromYearSpinner = null;
    private Button searchButton = null;
    ProgressDialog progressDialog = null;

    ArrayAdapter sourceAdapter;
    ArrayAdapter countryAdapter;
    private ArrayAdapter distanceAdapter;
    private ArrayAdapter yearAdapter;
    boolean searchPending = true;
    String searchName = "";
    String searchCountry = "";
    private LocationManager locationManager = null;
    AlertDialog gpsDialog = null;
    /**
     * The last GPS fix, which stays at 0.0 until onLocationChanged runs.
     */
    double latitude = 0.0;
    double longitude = 0.0;
    // 0 = GPS off, 1 = GPS enabled without position, 2 = position received
    int gpsState = 1;

    DialogInterface.OnClickListener dialogClickListener = new SearchDialogClickListener(this);
    DialogInterface.OnClickListener gpsDialogClickListener = new GpsDialogClickListener(this);
    DialogInterface.OnCancelListener dialogCancelListener = new SearchDialogCancelListener(this);
    AdapterView.OnItemSelectedListener sourceSelectedListener = new SourceSelectedListener(this);
    View.OnClickListener searchClickListener = new SearchClickListener(this);

    // Parse the downloaded xml: show system messages for this app version and fill in the countries
    static void parseCountryList(WebSearchActivity activity, String xmlString) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xmlString)));
            // normalize merges adjacent text nodes, so each country element's first child holds
            // its whole name.
            doc.getDocumentElement().normalize();
            doc.getElementsByTagName("system_message");
            int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            NodeList messageNodes = doc.getElementsByTagName("android");
            for (int i = 0; i < messageNodes.getLength(); i++) {
                Node node = messageNodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    String messageVersion = element.getAttribute("versioncode");
                    String severity = element.getAttribute("severity");
                    String message = element.getAttribute("msg");
                    if (severity.equals("force_update")) {
                        // Versions up to the given one must be updated
                        if (versionCode <= Integer.parseInt(messageVersion)) {
                            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            activity.finish();
                            return;
                        }
                    } else if (versionCode == Integer.parseInt(messageVersion)) {
                        if (severity.equals("error")) {
                            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            activity.finish();
                            return;
                        }
                        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            NodeList countryNodes = doc.getElementsByTagName("country");
            for (int i = 0; i < countryNodes.getLength(); i++) {
                Node node = countryNodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    String countryName = ((Element) node).getChildNodes().item(0).getNodeValue();
                    activity.countryAdapter.add(countryName);
                }
            }
        }
        catch (Exception e) {
            Log.w("WebSearchActivity", "Could not parse country list", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_search);
        // Configure the action bar
        ActionBar ab = getSupportActionBar();
        ab.show();
        ab.setDisplayOptions(1, 1);
        ab.setDisplayOptions(2, 2);
        // Search button
        searchButton = (Button) findViewById(R.id.buttonSearchWorldofo);
        searchButton.setOnClickListener(searchClickListener);
        // Map source
        sourceTitleView = (TextView) findViewById(R.id.source_title);
        // The source title and spinner stay hidden. MapArchive is the only entry added, so the
        // selection below puts it at position 0.
        sourceTitleView.setVisibility(View.GONE);
        sourceSpinner = (Spinner) findViewById(R.id.map_source);
        sourceSpinner.setVisibility(View.GONE);
        sourceAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
        sourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sourceSpinner.setAdapter(sourceAdapter);
        sourceSpinner.setOnItemSelectedListener(sourceSelectedListener);
        sourceAdapter.add("MapArchive");
        sourceSpinner.setSelection(0);
        // Map country
        countryTitleView = (TextView) findViewById(R.id.country_title);
        countrySpinner = (Spinner) findViewById(R.id.country);
        countryAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);
        // Max distance
        distanceTitleView = (TextView) findViewById(R.id.maxdistance_title);
        // The distance row is hidden as well, and setSelection(1) makes "30 km" the default of the
        // three entries.
        distanceTitleView.setVisibility(View.GONE);
        distanceSpinner = (Spinner) findViewById(R.id.maxdistance);
        distanceSpinner.setVisibility(View.GONE);
        distanceAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
        distanceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        distanceSpinner.setAdapter(distanceAdapter);
        distanceAdapter.add("10 km");
        distanceAdapter.add("30 km");
        distanceAdapter.add("50 km");
        distanceSpinner.setSelection(1);
        // From year
        fromYearSpinner = (Spinner) findViewById(R.id.fromYear);
        yearAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fromYearSpinner.setAdapter(yearAdapter);
        // Years run from 2008 through the device's current year inclusive, which gives currentYear
        // − 2008 + 1 entries with 2008 at position 0.
        int firstYear=2008;
        DateFormat sdf = new SimpleDateFormat("yyyy");
        Date today = new Date();
        // The current year is obtained by formatting today's date with the "yyyy" pattern and
        // parsing that text back to an int.
        int currentYear = Integer.parseInt(sdf.format(today));
        for (int i = firstYear; i <= currentYear; i++) {
            yearAdapter.add(Integer.toString(i));
        }
        // Check network state. We will need it
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (!isConnected) {
            Toast.makeText(getApplicationContext(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
            // Start to listen for GPS position (used when course source = OMaps)
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // A minimum time and distance of 0 ask for every GPS update. The updates arrive at
            // this activity's LocationListener methods until onDestroy removes them.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            // Look up the current location via ip-api.com
            LocationLookupTask task = new LocationLookupTask(this);
            task.execute("http://ip-api.com/json");
            // Schedule a delayed check
            Handler handler = new Handler();
            Runnable r = new GpsTimeoutRunnable(this);
            // The Handler is created on the main thread during onCreate, so the GpsTimeoutRunnable
            // runs once on that thread about 500 ms later.
            handler.postDelayed(r, 500);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop GPS listening
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // A fix moves gpsState to 2 and stores the coordinates. Clearing the dialog field after
        // dismissing it lets a later provider-enabled event create a fresh dialog.
        gpsState = 2;
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        if (gpsDialog != null) {
            // GPS is operational
            gpsDialog.dismiss();
            gpsDialog = null;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Enabling the provider resets the state to 1 because no new position has arrived yet. The
        // waiting dialog is built only when the selected source position is 1, and since it cannot
        // be cancelled it closes only through its button or a location fix.
        gpsState = 1;
        if (sourceSpinner.getSelectedItemPosition() == 1) {
            // GPS is not yet operational
            gpsDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.wait_gps).replace("\n", " ") + "...")
                    .setMessage(getString(R.string.omaps_requires_gps))
                    .setPositiveButton(getString(R.string.cancel), gpsDialogClickListener)
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Disabling the provider only records state 0, and any open GPS dialog is left as it is.
        gpsState = 0;
    }
}
