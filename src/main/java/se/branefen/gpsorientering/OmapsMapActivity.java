package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.TextUtil;

public class OmapsMapActivity extends AppCompatActivity {
	ProgressDialog progressDialog;

	MapCalibration loadTask = null;
	String mapName = "", mapNotes="";
	private TextView nameLabel=null, ownerLabel=null, yearLabel=null, scaleLabel=null, isPublicLabel=null;
	ImageView imageView = null;
	String copyrightHolder = "", country = "", year = "", scale = "", mapId = "";
	boolean isPublic = false;
	String imageUrl = "", bestImageUrl = "";
	String imageExtension = ".xxx";
	/**
	 * The bounding box and rotation stay "0" and the picture size stays 1 by 1 if parsing stops
	 * before them.
	 */
	String north = "0", south = "0", west = "0", east = "0", rotation="0";
	int picHeight=1, picWidth=1;

	static void populateMap(OmapsMapActivity activity, String jsonMap) {
		try {
			JSONObject jMap = new JSONObject(jsonMap);
			// The country is always set to Sweden, whatever the reply contains.
			activity.country = "Sweden";
			activity.mapName = TextUtil.sanitize(jMap.getString("name"));

			// A missing isPublic counts as not public, and a hidden map is always treated as not
			// public.
			boolean isPublic = jMap.has("isPublic") && jMap.getBoolean("isPublic");
			boolean isHidden = jMap.has("isHidden") && jMap.getBoolean("isHidden");
			if (isHidden)
				isPublic = false;
			activity.isPublic = isPublic;

			if (jMap.has("issuedYear")) {
				activity.year = jMap.getString("issuedYear");
			}

			if (jMap.has("mapScale")) {
				// Drops the decimals and puts a dot before the last three digits, e.g. "10000.0"
				// becomes "1:10.000".
				String scaleStr = Integer.toString((int)Double.parseDouble(jMap.getString("mapScale")));
				if (scaleStr.length() > 3) {
					scaleStr = scaleStr.substring(0, scaleStr.length() - 3) + "." + scaleStr.substring(scaleStr.length() - 3, scaleStr.length());
				}
				activity.scale = "1:" + scaleStr;
			}

			JSONObject center = jMap.getJSONObject("center");
			String lat = center.getString("latitude");
			String lon = center.getString("longitude");

			String owner = "";
			// The same rule as the list screen: an entry's organisation name beats its own name,
			// and the last named entry wins.
			if (jMap.has("copyrightHolders")) {
				JSONArray jsonCopyRights = jMap.getJSONArray("copyrightHolders");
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
			activity.copyrightHolder = owner;

			JSONObject boundingBox = jMap.getJSONObject("zeroRotationBoundingBox");
			activity.south = boundingBox.getString("south");
			activity.north = boundingBox.getString("north");
			activity.east = boundingBox.getString("east");
			activity.west = boundingBox.getString("west");

			activity.rotation = jMap.getString("rotation");

			// Example: imageFormat " JPEG " becomes ".JPEG" here, is lowercased to ".jpeg" below
			// and then mapped to ".jpg".
			activity.imageExtension = "." + jMap.getString("imageFormat").trim();

			JSONArray jsonImages = jMap.getJSONArray("images");

			// An empty images array throws here, so the URLs and sizes keep their defaults. The
			// labels are still filled from the fields parsed so far.
			JSONObject aImage = jsonImages.getJSONObject(0);
			activity.imageUrl = aImage.getString("url").trim();
			activity.picWidth = aImage.getInt("width");
			activity.picHeight = aImage.getInt("height");
			// Keeps the widest image; when two share a width, the earlier one stays.
			for (int ii = 1; ii < jsonImages.length(); ii++) {
				aImage = jsonImages.getJSONObject(ii);
				int width = aImage.getInt("width");
				int height = aImage.getInt("height");
				if (width > activity.picWidth) {
					activity.imageUrl = aImage.getString("url").trim();
					activity.picWidth = width;
					activity.picHeight = height;
				}
			}

			// picWidth and picHeight keep describing the widest image, not the one chosen as
			// bestImageUrl.
			activity.bestImageUrl = activity.imageUrl;
			int picBestWidth = activity.picWidth;
			int picBestHeight = activity.picHeight;

			// Loop though and search for a bitmap size closer to 1024 (times 1024)
			for (int kk=0; kk<jsonImages.length(); kk++) {
				aImage = jsonImages.getJSONObject(kk);

				int width = aImage.getInt("width");
				int height = aImage.getInt("height");

				// Accepts an image only if one side is at least 1024 and both sides are smaller
				// than the current best. Example: 4000x3000, 2000x1500, 1200x900 and 800x600 end
				// with 1200x900, and 800x600 is skipped because neither side reaches 1024.
				if (width >= 1024 || height >= 1024) {
					if (width < picBestWidth && height < picBestHeight) {
						activity.bestImageUrl = aImage.getString("url").trim();
						picBestWidth = width;
						picBestHeight = height;
					}
				}
			}

			activity.imageExtension = activity.imageExtension.toLowerCase();
			if (activity.imageExtension.equals(".jpeg")) {
				activity.imageExtension = ".jpg";
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Runs even after a JSONException, so the labels show whatever was parsed before the
		// failure.
		activity.nameLabel.setText(activity.mapName);
		activity.ownerLabel.setText(activity.copyrightHolder);
		activity.yearLabel.setText(activity.year);
		activity.scaleLabel.setText(activity.scale);
		// The notice is only made visible here, never hidden again, so a public map leaves the
		// layout's own visibility unchanged.
		if (!activity.isPublic) {
			activity.isPublicLabel.setVisibility(View.VISIBLE);
			activity.isPublicLabel.setText("Kartan är inte publik. Var vänlig och kontakta klubben/organisationen för mer information!");
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.omaps_map_import);

		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		actionBar.show();
		actionBar.setDisplayOptions(1, 1);
		actionBar.setDisplayOptions(2, 2);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		mapId = extras.getString("id");

		nameLabel =  findViewById(R.id.mapName);
		ownerLabel =  findViewById(R.id.mapOwner);
		yearLabel =  findViewById(R.id.mapYear);
		scaleLabel =  findViewById(R.id.mapScale);
		isPublicLabel =  findViewById(R.id.mapPublic);

		Button doneButton =  findViewById(R.id.importera);
		doneButton.setOnClickListener(importListener);

		Button viewButton =  findViewById(R.id.open_omaps);
		viewButton.setOnClickListener(openOmapsListener);

		imageView = findViewById(R.id.map_image);

		// mapId is concatenated into the path as given, with no encoding.
		String mapUrl = "https://api.omaps.net/maps/" + mapId + "?includeImages=true&includeCopyrightHolders=true";

		new DownloadTask(this).execute(mapUrl);
	}

	static void showImportError(OmapsMapActivity activity, String error) {
		// The OK button has a null listener, so pressing it only dismisses the dialog.
		new AlertDialog.Builder(activity).setTitle(R.string.import_error).setIcon(R.drawable.exclamation).
				setMessage(error).
				setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * Like the other listener fields, this one is built during construction with this activity and
	 * a fixed integer, so it exists before onCreate attaches it.
	 */
	View.OnClickListener importListener = new ClickHandler(this, 9);

	View.OnClickListener openOmapsListener = new ActionClickListener(this, 5);

	DialogInterface.OnCancelListener cancelListener = new CancelListener(this, 1);

	DialogInterface.OnClickListener dismissListener = new OptionsDialogClickListener(this, 3);

	DialogInterface.OnClickListener errorDismissListener = new DismissListener(this, 3);
}
