/*
 * Reads each given URL on a background thread and joins the text. Then, on the UI thread, it
 * clears the activity's loading flag, dismisses the spinner, and either closes the screen or
 * passes the text to loadMapList. errorMessage carries a failure from the background step to
 * onPostExecute.
 */
package se.branefen.gpsorientering;

import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Downloads the map list xml of WebTableActivity and hands it to WebTableActivity.loadMapList.
 * Lines are joined without their breaks. A failed download shows a toast and closes the screen.
 */
final class MapListLoadTask extends AsyncTask<String, Void, String> {
    final WebTableActivity activity;
    private String errorMessage = null;

    MapListLoadTask(WebTableActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final String doInBackground(String... urls) {
        String content = "";
        for (String url : urls) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops the line breaks, so the lines "<a>" and "<b>" become
                    // "<a><b>".
                    content += line;
                }
            } catch (Exception e) {
                // Only whether this is non-null is checked later; with several URLs, one failure
                // closes the screen even if the others were read.
                errorMessage = e.toString();
            }
        }
        return content;
    }

    @Override
    protected final void onPostExecute(String xml) {
        activity.loading = false;
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }
        if (errorMessage != null) {
            Toast.makeText(activity, activity.getString(R.string.failed_to_get_data), Toast.LENGTH_SHORT).show();
            activity.finish();
        } else {
            WebTableActivity.loadMapList(activity, xml);
        }
    }
}
