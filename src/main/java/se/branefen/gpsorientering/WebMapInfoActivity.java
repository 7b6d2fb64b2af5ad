/*
 * Shows the details of one web map passed in the intent extras: owner, country, year, scale and
 * position. It also wires two buttons, one that downloads the map and one that opens its position
 * in Google Maps. The coordinate strings, name, country, downloadTask, progressDialog and
 * cancelled flag are package-visible, so the listener objects built with this activity can share
 * them.
 */
package se.branefen.gpsorientering;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Vector;

// Logic for showing information about a web map (GPS position, scale, owner, publish year)
// Alternative to download the map or to open it in Google Maps
public class WebMapInfoActivity extends AppCompatActivity {
    private TextView ownerView = null;
    private TextView countryView = null;
    private TextView yearView = null;
    private TextView scaleView = null;
    private TextView latView = null;
    private TextView lonView = null;
    private Button googleMapsButton = null;
    private Button downloadButton = null;
    /**
     * These are the default coordinates until onCreate replaces them, and they are always kept
     * with a dot as the decimal separator.
     */
    String latText = "0.0";
    String lonText = "0.0";
    String mapName;
    String mapCountry;
    ProgressDialog progressDialog = null;
    Vector items = new Vector();
    MapDownloadTask downloadTask = null;
    boolean cancelled = false;

    View.OnClickListener downloadClickListener = new MapDownloadClickListener(this);
    DialogInterface.OnCancelListener cancelListener = new MapInfoCancelListener(this);
    View.OnClickListener googleMapsListener = new OpenGoogleMapsClickListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_map_info);
        // Configure the action bar
        ActionBar ab = getSupportActionBar();
        ab.show();
        ab.setDisplayOptions(1, 1);
        ab.setDisplayOptions(2, 2);
        // Show map information
        Bundle extras = getIntent().getExtras();
        // Commas become dots, so a value like "55,7" turns into "55.7", the form
        // Double.parseDouble accepts. The on-screen labels below still show the extras exactly as
        // received.
        latText = extras.getString("lat").replace(',', '.');
        lonText = extras.getString("lon").replace(',', '.');
        mapName = extras.getString("name");
        mapCountry = extras.getString("country");
        // The activity title is the map name, so the country and coordinates stay in the labels
        // below.
        setTitle(mapName);
        ownerView = (TextView)findViewById(R.id.map_info_owner);
        ownerView.setText(extras.getString("owner"));
        countryView = (TextView)findViewById(R.id.map_info_country);
        countryView.setText(extras.getString("country"));
        yearView = (TextView)findViewById(R.id.map_info_year);
        yearView.setText(extras.getString("year"));
        scaleView = (TextView)findViewById(R.id.map_info_scale);
        scaleView.setText(extras.getString("scale"));
        latView = (TextView)findViewById(R.id.map_info_lat);
        latView.setText(extras.getString("lat"));
        lonView = (TextView)findViewById(R.id.map_info_lon);
        lonView.setText(extras.getString("lon"));
        // Button for downloading map
        downloadButton = (Button)findViewById(R.id.map_download_button);
        downloadButton.setOnClickListener(downloadClickListener);
        // Button for opening map in Google Maps
        googleMapsButton = (Button)findViewById(R.id.open_google_maps);
        googleMapsButton.setOnClickListener(googleMapsListener);
    }
}
