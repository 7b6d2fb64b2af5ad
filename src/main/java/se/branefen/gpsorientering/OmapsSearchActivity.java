/*
 * Search screen that takes a maximum distance and a starting year from two spinners, listens for
 * GPS fixes, and opens OmapsListActivity with those choices and the last recorded coordinates.
 * onCreate fills both spinners, then either finishes with a toast when NetworkUtils reports no
 * network or registers this activity for GPS updates, which onDestroy removes. onLocationChanged
 * stores every fix, and when locationDialog is open it closes it and, if pendingSearch is set,
 * starts the list search. A result code of 219 from the list screen is passed on as this
 * activity's own result.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import app.mapimport.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OmapsSearchActivity extends AppCompatActivity     implements LocationListener
{
	EditText searchIdField = null;
	private Spinner maxDistanceSpinner = null;
	private Spinner fromYearSpinner = null;
	
	/**
	 * Read in onLocationChanged after the waiting dialog closes; startListActivity resets it to
	 * false.
	 */
	boolean pendingSearch = false;
	
	private LocationManager locationManager = null;
	AlertDialog locationDialog = null;

	/**
	 * Both stay 0.0 until the first onLocationChanged, so a search started before any fix sends
	 * "0.0" for each coordinate.
	 */
	private double latitude = 0.0;
	private double longitude = 0.0;
	//0 = gps off, 1 = waiting for fix, 2 = fix received
	int locationStatus = 1;
	
	/**
	 * Every extra is sent as a String: the spinner labels exactly as shown, such as "30 km", and
	 * the coordinates via Double.toString. Request code 41 is not checked in onActivityResult,
	 * which looks only at resultCode.
	 */
	final void startListActivity()
	{
		pendingSearch = false;
		Intent intent1 = new Intent(this, OmapsListActivity.class);
		Bundle bd = new Bundle();
		bd.putString("maxDistance", maxDistanceSpinner.getSelectedItem().toString());
		bd.putString("fromYear", fromYearSpinner.getSelectedItem().toString());
		bd.putString("latitude", Double.toString(latitude));
		bd.putString("longitude", Double.toString(longitude));
		intent1.putExtras(bd);
		startActivityForResult(intent1, 41);
	}

	DialogInterface.OnClickListener actionListener = new DialogActionListener(this, 4);

	DialogInterface.OnClickListener confirmListener = new DialogClickListener(this, 6);
	
	View.OnClickListener locationSearchListener = new ButtonClickListener(this, 7);

	View.OnClickListener idSearchListener = new ActivityClickListener(this, 11);

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.omaps_search);
		ActionBar actionBar = getSupportActionBar();
		actionBar.show();
		// Each call sets one flag under a mask of the same bit and leaves other display flags as
		// they are; 1 and 2 are the ActionBar use-logo and show-home bits.
		actionBar.setDisplayOptions(1, 1);
		actionBar.setDisplayOptions(2, 2);

		searchIdField = (EditText)findViewById(R.id.omaps_id);
		Button searchWithIDButton = (Button)findViewById(R.id.buttonSearchWithID);
		searchWithIDButton.setOnClickListener(idSearchListener);

		Button searchFromLocationButton = (Button)findViewById(R.id.buttonSearchFromLocation);
		searchFromLocationButton.setOnClickListener(locationSearchListener);
		
		maxDistanceSpinner = (Spinner)findViewById(R.id.maxdistance);
		distanceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
		
		distanceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		maxDistanceSpinner.setAdapter(distanceAdapter);
		
		distanceAdapter.add("10 km");
		distanceAdapter.add("30 km");
		distanceAdapter.add("50 km");
		// Index 1 selects "30 km", the middle of the three distances.
		maxDistanceSpinner.setSelection(1);
		
		fromYearSpinner = (Spinner)findViewById(R.id.fromYear);
		yearAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
		yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fromYearSpinner.setAdapter(yearAdapter);
		
		Date d =  new Date();
		// Formatting the current date with the pattern "yyyy" and parsing it gives the current
		// year as an int.
		int year = Integer.parseInt(new SimpleDateFormat("yyyy").format(d));
		
		int y = year;
		// Adds years from the current one down to 2008 inclusive, so index 0 is the current year
		// and the last entry is "2008".
		while (y >= 2008)
		{
			yearAdapter.add(Integer.toString(y));
			--y;
		}
		// Index 4 is four years before the current year, since the list is in descending order.
		fromYearSpinner.setSelection(4);

		// This check runs after the spinners are built but before GPS registration, so an offline
		// launch ends without requesting updates and locationManager stays null.
		if (!NetworkUtils.isNetworkAvailable(this))
		{
			Toast.makeText(getApplicationContext(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// A minimum time of 0 and a minimum distance of 0 ask for every fix the GPS provider
		// produces.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, this);

	}
	
	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		// Guards the offline path in onCreate, where the activity finishes before locationManager
		// is assigned.
		if (locationManager != null)
			locationManager.removeUpdates(this);
	}
	
	private ArrayAdapter yearAdapter;
	private ArrayAdapter distanceAdapter;

	@Override
	public final void onLocationChanged(Location location)
	{
		locationStatus = 2;
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		// A fix that arrives while no dialog is open only updates the coordinates and starts no
		// search.
		if (locationDialog != null)
		{
			locationDialog.dismiss();
			locationDialog = null;
			if (pendingSearch)
				startListActivity();
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only result code 219 is forwarded; the request code is ignored, so any child returning
		// 219 passes it on.
		if (resultCode == 219)
			setResult(219);
	}

	@Override
	public final void onProviderDisabled(String arg0)
	{
		locationStatus = 0;
	}

	@Override
	public final void onProviderEnabled(String arg0)
	{
		locationStatus = 1;
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras)
	{
	}
}
