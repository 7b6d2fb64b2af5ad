package se.branefen.gpsorientering;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads and decodes the activity's bestImageUrl off the UI thread. It then shows the image, or
 * shows an error and closes the activity.
 */
final class MapImageLoadTask extends AsyncTask<Void, Void, Object> {
	
	/* Reference to the activity that loads the images */
	final OmapsMapActivity activity;
	
	/* Container for the currently shown image */
	ImageView imageView;

	/* Message providing information if error occurs */
	String errorMessage = "";

	public MapImageLoadTask(OmapsMapActivity activity, ImageView imageView) {
		this.activity = activity;
		this.imageView = imageView;
	}

	/**
	 * Method for background loading of image
	 *
	 * @param nu unused
	 * @return Bitmap
	 */
	@Override
	protected Bitmap doInBackground(Void... nu) {
		InputStream in = null;
		try {
			URL url = new URL(activity.bestImageUrl);
			in = url.openStream();
			Bitmap b = BitmapFactory.decodeStream(in);
			// decodeStream returns null for data it cannot decode, which is a format problem
			// rather than a network one.
			if (b == null) {
				errorMessage = activity.getString(R.string.image_format_not_supported);
			}
			return b;
		} catch (Exception e) {
			errorMessage = activity.getString(R.string.network_error);
			return null;
		} catch (OutOfMemoryError e) {
			errorMessage = activity.getString(R.string.out_of_memory);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
		return null;
	}

	/**
	 * Once loaded this is run in UI thread to display the loaded image
	 *
	 * @param b Bitmap
	 */
	@Override
	protected void onPostExecute(Object b) {
		super.onPostExecute(b);
		// Show the loaded image
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
		}
		Bitmap bb = (Bitmap) b;
		if (bb != null) {
			imageView.setImageBitmap(bb);
		} else {
			// Any null bitmap ends the activity, after showing the message set in the background
			// step.
			Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
			activity.finish();
		}
	}
}
