package se.branefen.gpsorientering;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import static app.mapimport.PathUtil.closeQuietly;

/**
 * The class for the background tasks for downloading the country of a place in the map wizard and
 * getting athlete info in Strava connect activity
 */
final class ProgressTask extends AsyncTask<String, Void, String> {
	final AppCompatActivity activity;
	/**
	 * 0 selects the map wizard path and any other value the Strava path. Each path casts activity
	 * to its own activity class, so the mode must match the activity passed in.
	 */
	public int mode;
	/**
	 * Null means no fetch failed. Otherwise it holds the last exception message, and in the Strava
	 * path a toast is shown instead of parsing.
	 */
	private String errorMessage = null;

	// Create task for getting the country of a place for the map wizard (mode = 0)
	public ProgressTask(MapWizardActivity activity) {
		this(activity, 0);
	}

	// Create task for getting user info from Strava API (mode = 1)
	public ProgressTask(StravaConnectionActivity activity) {
		this(activity, 1);
	}

	// General constructor calling super constructor
	public ProgressTask(AppCompatActivity activity, int mode) {
		super();
		this.mode = mode;
		this.activity = activity;
	}

	// Method for downloading content from given URL
	protected final String fetchContent(String... arg) {
		// Text from all URLs is added to one string. readLine drops line breaks, so lines are
		// joined without separators. A failing URL keeps what was read so far, and the remaining
		// URLs are still fetched.
		String content = "";
		InputStream response;
		// Loop through all URLs
		switch (mode) {
			case 0:
				for (String url : arg) {
					BufferedReader reader = null;
					try {
						response = (InputStream) new URL(url).openConnection().getContent();
						// Read contents from input stream
						reader = new BufferedReader(new InputStreamReader(response));
						String line;
						while ((line = reader.readLine()) != null) {
							content += line;
						}
					} catch (Exception e) {
						errorMessage = e.toString();
					} finally {
						closeQuietly(reader);
					}
				}
				return content;
			default:
				for (String url : arg) {
					HttpURLConnection con = null;
					BufferedReader reader = null;
					try {
						// Create HTTP connection and add http header
						con = (HttpURLConnection) new URL(url).openConnection();
						// The Strava path sends the access token of the activity as a Bearer
						// header, so accessToken must be set before execute.
						con.setRequestProperty("Authorization", "Bearer " + ((StravaConnectionActivity) activity).accessToken);
						response = con.getInputStream();
						// Read contents from input stream
						reader = new BufferedReader(new InputStreamReader(response));
						String line;
						while ((line = reader.readLine()) != null) {
							content += line;
						}
					} catch (Exception e) {
						errorMessage = e.toString();
					} finally {
						closeQuietly(reader);
						if (con != null) {
							con.disconnect();
						}
					}
				}
				return content;
		}

	}

	// Close a reader, ignoring errors on close
	// Method for handling server response
	protected final void handleResult(final String response) {
		switch (mode) {
			case 0:
				// An empty response, from failed or empty fetches, skips parsing without any
				// message.
				if (!response.equals("")) {
					try {
						JSONObject jObject = new JSONObject(response);
						int placeID = MapWizardActivity.NO_RESULT;
						// Get country and country code for found place; a missing country fails the parse
						jObject.getString("country");
						((MapWizardActivity) activity).unusedText = jObject.getString("countryCode");
						// Country codes other than these four leave the radio group unchanged.
						if (((MapWizardActivity) activity).countryGroup.getCheckedRadioButtonId() == -1) {
							// If no country is selected (-1), preselect the country of the place found
							switch (((MapWizardActivity) activity).unusedText) {
								case "ES":
									((MapWizardActivity) activity).countryGroup.check(R.id.spain);
									break;
								case "FR":
									((MapWizardActivity) activity).countryGroup.check(R.id.france);
									break;
								case "FI":
									((MapWizardActivity) activity).countryGroup.check(R.id.finland);
									break;
								case "SE":
									((MapWizardActivity) activity).countryGroup.check(R.id.sweden);
									break;
							}
						}
					} catch (JSONException e) {
						errorMessage = ((MapWizardActivity) activity).getString(R.string.parse_failed);
					}
				}
				break;
			default:
				// Remove ring dialog
				if (((StravaConnectionActivity) activity).progressDialog != null) {
					((StravaConnectionActivity) activity).progressDialog.dismiss();
					((StravaConnectionActivity) activity).progressDialog = null;
				}
				// Handle response from Strava API
				if (errorMessage == null) {
					try {
						JSONObject jObject = new JSONObject(response);
						String athleteName = jObject.getString("firstname") + " " + jObject.getString("lastname");
						((StravaConnectionActivity) activity).userNameView.setText(athleteName);
						if (jObject.has("profile_medium") && ((StravaConnectionActivity) activity).userImageView != null) {
							new ImageLoadTask(((StravaConnectionActivity) activity).userImageView).execute(jObject.getString("profile_medium"));
						}
					} catch (JSONException e) {
						// A body without firstname or lastname, such as an error reply, logs the
						// user out.
						StravaConnectionActivity.logout((StravaConnectionActivity) activity);
					}
				} else {
					Toast.makeText(((StravaConnectionActivity) activity), ((StravaConnectionActivity) activity).getString(R.string.failed_to_get_data), Toast.LENGTH_SHORT).show();
				}

		}
	}

	@Override
	protected final String doInBackground(String... arg) {
		switch(mode) {
			case 0:
				return fetchContent(arg);
			default:
				return fetchContent(arg);
		}
	}

	@Override
	protected final void onPostExecute(String result) {
		switch(mode) {
			case 0:
				handleResult(result);
				break;
			default:
				handleResult(result);
		}
	}

	@Override
	protected final void onPreExecute() {
		// Create ring dialog with cancel listener while waiting for response from Strava API
		switch(mode) {
			case 1:
				super.onPreExecute();
				// The null check keeps a second dialog from being stacked over one already
				// showing.
				if (((StravaConnectionActivity) activity).progressDialog == null) {
					((StravaConnectionActivity) activity).progressDialog = new ProgressDialog(((StravaConnectionActivity) activity));
					((StravaConnectionActivity) activity).progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					((StravaConnectionActivity) activity).progressDialog.setMessage(((StravaConnectionActivity) activity).getString(R.string.please_wait));
					((StravaConnectionActivity) activity).progressDialog.setOnCancelListener(((StravaConnectionActivity) activity).cancelListener);
					((StravaConnectionActivity) activity).progressDialog.show();
				}
				break;
			default:
				super.onPreExecute();
		}
	}
}
