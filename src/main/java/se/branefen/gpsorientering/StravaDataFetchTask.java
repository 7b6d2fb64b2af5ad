/*
 * Fetches text from each given URL on a background thread, sending the activity's access token as
 * a bearer Authorization header. While it runs, a spinner dialog stored in the activity's
 * progressDialog is shown. When it finishes, the dialog is closed. On any error the activity shows
 * a toast and finishes; otherwise the joined response goes to
 * StravaUploadActivity.showAthleteName.
 */
package se.branefen.gpsorientering;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

final class StravaDataFetchTask extends AsyncTask<String, Void, String>
{
    private String errorMessage = null;
    final StravaUploadActivity activity;
    StravaDataFetchTask(StravaUploadActivity stravaActivity)
    {
        activity = stravaActivity;
    }

    @Override
    protected final String doInBackground(String... obj)
    {
        String result = "";
        // All responses go into one string with line breaks dropped, since readLine strips them:
        // two URLs answering "a" and "b" give "ab".
        for (String url : obj)
        {
            HttpURLConnection connection = null;
            try
            {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty("Authorization", "Bearer " + activity.accessToken);
                InputStream inputStream = connection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = bufferedReader.readLine()) != null) result += line;
                bufferedReader.close();
            }
            catch ( Exception e)
            {
                // The loop goes on to the next URL; only the last message is kept, and any error
                // makes onPostExecute ignore the result.
                errorMessage = e.toString();
            }
            finally
            {
                if (connection != null) connection.disconnect();
            }

        }
        return result;
    }
    @Override
    protected final void onPreExecute()
    {
        super.onPreExecute();
        // An existing dialog is reused rather than replaced, and this task still dismisses it when
        // done.
        if (activity.progressDialog == null)
        {
            activity.progressDialog = new ProgressDialog(activity);
            activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            activity.progressDialog.setMessage(activity.getString(R.string.please_wait));
            activity.progressDialog.setOnCancelListener(activity.cancelListener);
            activity.progressDialog.show();
        }
    }
    @Override
    protected final void onPostExecute(String res)
    {
        if (activity.progressDialog != null)
        {
            activity.progressDialog.dismiss();
            // Cleared so that the next task's onPreExecute builds a new dialog.
            activity.progressDialog = null;
        }
        if (errorMessage != null)
        {
            Toast.makeText(activity, activity.getString(R.string.failed_to_get_data), Toast.LENGTH_SHORT).show();
            activity.finish();
        }
        else
        {
            StravaUploadActivity.showAthleteName(activity, res);
        }
    }
}
