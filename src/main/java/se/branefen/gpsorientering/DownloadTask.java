/*
 * Downloads the text of one or more URLs on a background thread and hands it to the owning
 * activity on the UI thread. fetchUrls joins every line of every response into one string without
 * line breaks. onPostExecute, or onCancelled after a cancellation, routes it to showResult, which
 * either reports failure or passes the text on. The errorMessage field is the shared state that
 * tells showResult which path to take.
 */
package se.branefen.gpsorientering;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import static app.mapimport.PathUtil.closeQuietly;

/**
 * AsyncTask that fetches URLs. Mode 0 serves CourseHeightDataFetchActivity and any other mode
 * serves OmapsMapActivity, so the activity must match the mode.
 */
final class DownloadTask extends AsyncTask<String, Void, String> {
	
	/**
	 * Set from a caught exception during fetching. showResult treats any non-null value as failure
	 * and ignores the result string.
	 */
	private String errorMessage = null;
	
	final Activity activity;
	
	/**
	 * Public and not final, so changing it after construction changes the activity type every
	 * later callback casts to.
	 */
	public int mode;	

	@Override
	protected final String doInBackground(String... params) {
		// Both branches call fetchUrls, which does the per-mode work.
		switch (mode) {
		case 0:
			return fetchUrls(params);
		default:
    		return fetchUrls(params);
		}		
	}
	
	@Override
    protected final void onPostExecute(String result) {
		switch (mode) {
		case 0:
			showResult(result);
			return;
		default:
    		showResult(result);
    		return;
		}    	
    }
	
    @Override
    protected final void onCancelled() {
    	// A failed download cancels the task, so the error is reported from here.
    	if (errorMessage != null)
    		showResult(null);
    }
    
    @Override
    protected final void onPreExecute() {
    	// Only mode 1 creates and shows a spinner dialog on the map activity, wired to its
    	// cancelListener. Every other mode sets nothing up.
    	switch (mode) {
    	case 1:
    		super.onPreExecute();
    		((OmapsMapActivity)activity).progressDialog =
    			new ProgressDialog(((OmapsMapActivity)activity));
    		((OmapsMapActivity)activity).progressDialog.
    			setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		((OmapsMapActivity)activity).progressDialog.
    			setMessage(((OmapsMapActivity)activity).
    			getString(R.string.please_wait));
    		((OmapsMapActivity)activity).progressDialog.
    			setOnCancelListener(((OmapsMapActivity)activity).cancelListener);
    		((OmapsMapActivity)activity).progressDialog.show();
    		break;
    	default:
    		super.onPreExecute();
    	}
    }
    
    public DownloadTask(Activity activity, int mode) {
    	this.mode = mode;
    	this.activity = activity;
    }
    
    /**
     * The typed constructors fix the mode from the activity class: the map activity gets 1 and the
     * height data activity gets 0.
     */
    public DownloadTask(OmapsMapActivity activity) {
    	this(activity, 1);    	
    }
    
    public DownloadTask(CourseHeightDataFetchActivity activity) {
    	this(activity, 0);    	
    }
    

    protected final String fetchUrls(String... urls) {
    	String str = "";
    	switch (mode) {
    	// Mode 0 reads each URL through the connection's content. On a failure it records the
    	// error and requests cancellation but keeps looping, so later URLs still append and the
    	// last error is kept.
    	case 0:	    		
    		for (String url:urls) {
    			BufferedReader in = null;
    			try {
    				URL address = new URL(url);
    				URLConnection connection = address.openConnection();
    				InputStream urlStream = (InputStream)connection.getContent();
    				in = new BufferedReader(new InputStreamReader(urlStream));
    				String inputLine;
    				while ((inputLine = in.readLine()) != null)  	
    					str += inputLine;
    			} catch (Exception e) {
    				errorMessage = e.toString();
    				cancel(true);
    			} finally {
    				closeQuietly(in);
    			}
    		}
    	break;
    	default:
    		// Other modes ask for JSON and stop at the first failing URL without cancelling. The
    		// error therefore reaches showResult through onPostExecute.
    		for (String url:urls) {
    			BufferedReader in = null;
    			HttpURLConnection connection = null;
    			try {
    				URL address = new URL(url);
    				connection = (HttpURLConnection) address.openConnection();
    				//set API header properties
    				connection.setRequestProperty("ApiKey", "YOUR_API_KEY");
    				connection.setRequestProperty("Accept", "application/json");
    				InputStream urlStream = connection.getInputStream();
    				in = new BufferedReader(new InputStreamReader(urlStream));
    				String inputLine;
    				while ((inputLine = in.readLine()) != null)  	
    					str += inputLine;    			
    			} catch (Exception e) {
    				errorMessage = e.toString();
    				break;
    			} finally {
    				// The reader and connection are released on both success and failure.
    				closeQuietly(in);
    				if (connection != null)
    					connection.disconnect();
    			}
    		}  
    	}
    	// Returns whatever was read so far, even after an error. With no URLs, it is the empty
    	// string.
    	return str;	
    }
    
    protected final void showResult(final String result) {
    	switch (mode) {
    	case 0:
    		// Make sure the activity ends if download fails
    		if (errorMessage != null) {
    			// progressDialog may be null and is dismissed only when set.
    			if (((CourseHeightDataFetchActivity)activity).progressDialog != null)
    				((CourseHeightDataFetchActivity)activity).progressDialog.dismiss();	
    			Toast.makeText(((CourseHeightDataFetchActivity)activity), 
    				((CourseHeightDataFetchActivity)activity).
    				getString(R.string.failed_to_get_data),Toast.LENGTH_SHORT).show();
    			((CourseHeightDataFetchActivity)activity).setResult(Activity.RESULT_CANCELED);
    			((CourseHeightDataFetchActivity)activity).finish();
    		} else {
    			// On success, the whole joined response goes to the activity's static handler.
    			CourseHeightDataFetchActivity.handleResponse(
    					(CourseHeightDataFetchActivity)activity, result);
    		}
    		break;
    	default:
    		// On failure, the map activity is not finished here. The dialog's OK button uses its
    		// errorDismissListener.
    		if (errorMessage != null) {
    			new AlertDialog.Builder(((OmapsMapActivity)activity))
                .setMessage(R.string.failed_to_get_data)
                .setPositiveButton(R.string.ok, 
                		((OmapsMapActivity)activity).errorDismissListener)
                .show();
    		} else {  
				// The map image download starts only after populateMap has handled the response.
				OmapsMapActivity.populateMap((OmapsMapActivity)activity, result);
				//initiate background task for map image download
				new MapImageLoadTask(((OmapsMapActivity)activity),
						((OmapsMapActivity)activity).imageView).execute(new Void[0]);
    		}    		
    	}
    }

}
