package se.branefen.gpsorientering;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Looks up the country of the device's network address (ip-api.com JSON, field "country") for
 * WebSearchActivity and preselects it in the country list when the list holds it. When it ends,
 * searchPending is cleared and the progress dialog, if shown, goes away. A failed lookup changes
 * nothing else.
 */
final class LocationLookupTask extends AsyncTask<String, Void, String> {
    final WebSearchActivity activity;

    LocationLookupTask(WebSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final String doInBackground(String... urls) {
        String content = "";
        for (String url : urls) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    content += line;
                }
            } catch (Exception e) {
                // The lookup is only a convenience
            }
        }
        return content;
    }

    @Override
    protected final void onPostExecute(String response) {
        activity.searchPending = false;
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
        try {
            activity.searchCountry = new JSONObject(response).getString("country");
            int position = activity.countryAdapter.getPosition(activity.searchCountry);
            if (position >= 0) {
                activity.countrySpinner.setSelection(position);
            }
        } catch (Exception e) {
            // No usable answer: the country stays as the user picks it
        }
    }
}
