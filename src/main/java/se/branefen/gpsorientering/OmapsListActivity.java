/*
 * Lists maps that a map search service finds near a position. onCreate reads the position, the
 * distance and the earliest year from the intent extras and builds the query. It then starts a
 * download task and posts a progress runnable to run half a second later. parseMaps turns the JSON
 * reply into one HashMap row for each map that passes the year filter, sorts the rows by name and
 * binds them to the ListView. When no rows exist, it shows an alert the user must confirm. The
 * maps list and the loading flag are package-visible state, and stopLoading is the only code here
 * that clears the flag.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OmapsListActivity extends AppCompatActivity {
	private String fromYear, maxDistance, latitude, longitude;
	private StringHolder yearFilter;

	private ListView mapListView = null;

	// Mapping from index in list, to map id
	ArrayList<HashMap<String, String> > maps = new ArrayList<>();
	ProgressDialog progressDialog = null;
	/**
	 * Starts true and is only set false by stopLoading.
	 */
	boolean loading = true;


	/* Parse the JSON coded string that was returned from Omaps.net and populate
	 * the list of maps which is displayed to the user.
	 */
	static boolean parseMaps(OmapsListActivity activity, String jsonResponse) {
		// Set to true as soon as one map passes the year filter during this call. Rows are
		// appended to activity.maps without clearing it first, so each call adds to any earlier
		// rows.
		boolean found = false;
		String id, name, year, owner,scale, lat, lon, info, info2;
		String south, north, east, west, rotation;
		JSONObject respJson;
		try {
			respJson = new JSONObject(jsonResponse);
			JSONArray mapsArray = respJson.getJSONArray("maps");
			for (int ii = 0; ii < mapsArray.length(); ii++) {
				JSONObject jsonMap = mapsArray.getJSONObject(ii);
				JSONObject map = jsonMap.getJSONObject("map");

				id = map.getString("id");
				name = map.getString("name");
				// A missing isPublic counts as not public, and a hidden map is always shown as not
				// public.
				boolean isPublic = map.has("isPublic") && map.getBoolean("isPublic");
				boolean isHidden = map.has("isHidden") && map.getBoolean("isHidden");
				if (isHidden)
					isPublic = false;

				year = "";
				if (map.has("issuedYear")) {
					year = map.getString("issuedYear");
				}

				scale = "";
				if (map.has("mapScale")) {
					// Drops the decimals and inserts one dot before the last three digits, e.g.
					// "15000.0" gives "1:15.000", "4000" gives "1:4.000" and "500" gives "1:500".
					String scaleStr = Integer.toString((int)Double.parseDouble(map.getString("mapScale")));
					if (scaleStr.length() > 3) {
						scaleStr = scaleStr.substring(0, scaleStr.length() - 3) + "." + scaleStr.substring(scaleStr.length() - 3, scaleStr.length());
					}
					scale = "1:" + scaleStr;
				}

				JSONObject center = map.getJSONObject("center");
				lat = center.getString("latitude");
				lon = center.getString("longitude");

				owner = "";
				// Within one entry the organisation's name wins over the entry's own name. Across
				// entries the last name found wins, and owner stays empty if none has a name.
				if (map.has("copyrightHolders")) {
					JSONArray jsonCopyRights = map.getJSONArray("copyrightHolders");
					for (int jj=0; jj<jsonCopyRights.length(); jj++) {
						JSONObject aCopyright = jsonCopyRights.getJSONObject(jj);
						if (aCopyright.has("organisation")) {
							JSONObject organisation = aCopyright.getJSONObject("organisation");
							if (organisation.has("name")) {
								owner = organisation.getString("name");
							}
						}
						else {
							if (aCopyright.has("name")) {
								owner = aCopyright.getString("name");
							}
						}
					}
				}
				// Example: owner "Club A" and year "2019" give "Club A, 2019", with ". EJ PUBLIK"
				// appended for a map that is not public.
				info = owner + ", " + year;
				if (!isPublic) {
					info += ". EJ PUBLIK";
				}

				info2 = "";

				// A missing center, bounding box, rotation, id or name throws JSONException, which
				// ends the whole loop: later maps are skipped and rows added so far are kept.
				JSONObject boundingBox = map.getJSONObject("zeroRotationBoundingBox");
				south = boundingBox.getString("south");
				north = boundingBox.getString("north");
				east = boundingBox.getString("east");
				west = boundingBox.getString("west");

				rotation = map.getString("rotation");

				boolean yearOK;
				try {
					// Maps without a year always pass. With filter "2010", year "2008" is dropped
					// and "2015" is kept. A non-numeric year or filter lets the map through.
					yearOK = (year.equals("") || Integer.parseInt(year) >= Integer.parseInt(activity.yearFilter.text));
				} catch (NumberFormatException e) {
					yearOK = true;
				}
				if (yearOK) {
					found = true;
					HashMap<String, String> hashMap = new HashMap<>();
					hashMap.put("id", id);
					hashMap.put("name", name);
					hashMap.put("year", year);
					hashMap.put("owner", owner);
					// The country is set to Sweden for every row, whatever the reply says.
					hashMap.put("country", "Sweden");
					hashMap.put("scale", scale);
					hashMap.put("lat", lat);
					hashMap.put("lon", lon);
					hashMap.put("infomap", info);
					hashMap.put("info2", info2);
					hashMap.put("south", south);
					hashMap.put("north", north);
					hashMap.put("west", west);
					hashMap.put("east", east);
					hashMap.put("rotation", rotation);
					hashMap.put("isPublic", Boolean.toString(isPublic));
					activity.maps.add(hashMap);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// This tests the list size, not found, so the alert appears only when the list is empty.
		// Because it is not cancelable, only the OK button closes it.
		if (activity.maps.size() < 1) {
			new AlertDialog.Builder(activity).setTitle(R.string.no_matching_maps_found).
					// Set the action buttons
					setPositiveButton(R.string.ok, activity.noMapsListener).setIcon(R.drawable.exclamation).setCancelable(false).show();
		}

		// The rows are sorted before the adapter is bound, so each list position equals the row's
		// index in maps. info2 is always empty here.
		Collections.sort(activity.maps, new MapNameComparator());
		InfoHidingAdapter simpleAdapter = new InfoHidingAdapter(activity, activity.maps, new String[]{"name", "info2", "infomap"}, new int[]{R.id.NAME, R.id.INFO2, R.id.INFO_MAP});
		activity.mapListView.setAdapter(simpleAdapter);
		// Reports whether this call added at least one row.
		return found;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		actionBar.show();
		actionBar.setDisplayOptions(1, 1);
		actionBar.setDisplayOptions(2, 2);

		Intent intent = getIntent();
		// The activity must be started with extras holding fromYear, maxDistance, latitude and
		// longitude, or the reads below fail.
		Bundle extras = intent.getExtras();
		fromYear = extras.getString("fromYear");
		String distance = extras.getString("maxDistance");
		// Keeps the text before the first space and appends three zeros, e.g. "5 km" becomes
		// "5000". A value with no space makes indexOf return -1, and substring then throws.
		maxDistance = distance.substring(0, distance.indexOf(' ')) + "000";
		latitude = extras.getString("latitude");
		longitude = extras.getString("longitude");
		yearFilter = new StringHolder(fromYear);

		setContentView(R.layout.omaps_list);
		mapListView =  findViewById(R.id.webtablelist);
		mapListView.setOnItemClickListener(itemClickListener);

		// The values are concatenated into the query as given, with no URL encoding.
		String url = "https://api.omaps.net/maps?latitude=" + latitude + "&longitude=" + longitude + "&maxDistance=" + maxDistance + "&includeCopyrightHolders=true";
		new OmapsDownloadTask(this).execute(url);

		Handler dialogHandler = new Handler();
		Runnable showSearchProgress = new ShowSearchProgressRunnable(this);
		// Handler() binds to the main thread's looper here, so the progress runnable runs on the
		// UI thread 500 ms after the download starts.
		dialogHandler.postDelayed( showSearchProgress, 500L );
	}

	static void stopLoading(OmapsListActivity activity) {
		activity.loading = false;
	}

	private DialogInterface.OnClickListener noMapsListener = new ActivityDialogClickListener(this, 5);

	
	DialogInterface.OnCancelListener cancelListener = new DialogCancelListener(this, 1);

	AdapterView.OnItemClickListener itemClickListener = new RowClickListener(this, 0);

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards a 219 result from any child to this activity's caller without closing this
		// screen.
		if (resultCode == 219) {
			setResult(219);
		}
	}
}
