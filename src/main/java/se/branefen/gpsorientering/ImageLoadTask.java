/*
 * Downloads one image off the main thread and shows it in an ImageView. doInBackground opens the
 * first URL, decodes the stream into a Bitmap and closes the stream in a finally block;
 * onPostExecute then sets the bitmap and makes the view visible.
 */
package se.branefen.gpsorientering;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

final class ImageLoadTask extends AsyncTask<String, Void, Object> {
    ImageView imageView;

    public ImageLoadTask(ImageView imageview) {
        imageView = imageview;
    }

    @Override
    protected final Object doInBackground(String... urls){
        // Only the first argument is read; any further URLs passed to execute have no effect.
        String s = urls[0];
        Bitmap bitmap = null;

        try {
            URL url = new URL(s);
            InputStream in = url.openStream();
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch(Exception exception) {
            Log.e("Error", exception.getMessage());
            exception.printStackTrace();
        }
        return bitmap;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Bitmap bitmap = (Bitmap)obj;
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
    }
}
