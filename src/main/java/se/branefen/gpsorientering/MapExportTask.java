/*
 * Renders the current course onto a downscaled map and saves it as a JPEG, working on a
 * CourseExportActivity. onPreExecute shows a progress dialog, and doInBackground loads, scales and
 * draws the bitmap and writes it to the export folder under the course's route name. It returns an
 * empty string on success or an error text, and onPostExecute shows that text, or on success
 * decodes the written file back into mapView.
 */
package se.branefen.gpsorientering;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

final class MapExportTask extends AsyncTask<String, Long, String> {

    final CourseExportActivity activity;

    MapExportTask(CourseExportActivity act) {
        activity = act;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        activity.progressDialog = new ProgressDialog(activity);
        activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        activity.progressDialog.setProgress(0);
        activity.progressDialog.setCanceledOnTouchOutside(false);
        activity.progressDialog.setMessage(activity.getString(R.string.rendering_map));
        activity.progressDialog.show();
        // An 8x8 placeholder replaces the shown image, so mapView no longer displays the old
        // mapBitmap while a new one is rendered.
        Bitmap bm = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        activity.mapView.setImageBitmap(bm);
    }

    protected String doInBackground(String... params) {
        String error = "";
        try {
            File outputDir;
            activity.loadMapBitmap();
            Bitmap scaledMap = activity.downscaleBitmap(activity.mapBitmap, activity.selectedScale);
            // downscaleBitmap returning null is reported as out of memory, and nothing is written.
            if (scaledMap == null) {
                error = activity.getString(R.string.out_of_memory);
            }
            else {
                File path = activity.getFilesDir();
                outputDir = new File(path + "/gpsorienteering/export");
                activity.outputFile = new File(outputDir.toString() + File.separator + activity.course.getRteName() + ".jpg");
                Canvas canvas = new Canvas(scaledMap);
                activity.drawCourseOverlay(canvas);
                // Any earlier export with the same route name is deleted before the new file is
                // written.
                if (activity.outputFile.exists()) {
                    activity.outputFile.delete();
                }
                FileOutputStream os = new FileOutputStream(activity.outputFile); 
                try {
                    activity.progressDialog.setProgress(99);
                    // Quality 90 of 100; the finally block closes the stream even if compress
                    // throws.
                    scaledMap.compress(Bitmap.CompressFormat.JPEG, 90, os);
                } finally {
                    os.close();
                }
                scaledMap.recycle();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            error = e.toString();
        }
        return error;
    }

    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
    }

    protected void onPostExecute(String error) {
        if (!error.equals("")) {
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
        }
        activity.progressDialog.dismiss();
        if (error.equals("")) {
            // Render new bitmap in mapView
            activity.mapBitmap = activity.decodeMapBitmap(activity.outputFile.toString());
            activity.mapView.setImageBitmap(activity.mapBitmap);
        }
    }

}
