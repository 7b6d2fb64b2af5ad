/*
 * Fetches JSON text for the Omaps map list in the background and hands it to the activity.
 * doInBackground requests each given URL with ApiKey and Accept headers and joins the responses
 * into one string. On success, onPostExecute stops the loading state, dismisses any progress
 * dialog and passes the text to parseMaps. On an error, a message is recorded and the task
 * cancelled, and onCancelled then reuses onPostExecute to report the failure and close the screen.
 */
package se.branefen.gpsorientering;

import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

final class OmapsDownloadTask extends AsyncTask<String, Void, String>
{
    final OmapsListActivity activity;
    private String errorMessage;

    @Override
    protected final String doInBackground(String as[])
    {
        String s = "";
        int i = as.length;
        // Responses from several URLs are joined with no separator. readLine also strips line
        // breaks, so the text arrives as one line.
        for(int j = 0; j < i; j++)
        {
            String s1 = as[j];
            URLConnection conn = null;
            BufferedReader reader = null;
            try
            {
                conn = (HttpURLConnection) new URL(s1).openConnection();
                conn.setRequestProperty("ApiKey", "YOUR_OMAPS_API_KEY");
                conn.setRequestProperty("Accept", "application/json");
                InputStream in = conn.getInputStream();
                reader = new BufferedReader(new InputStreamReader(in));

                String line = null;
                do {
                    if((line = reader.readLine()) == null) {
                        break;
                    }
                    s += line;
                } while(true);
            } catch(Exception exception)
            {
                // cancel(true) does not break the loop, which still moves on to any later URL. The
                // recorded message only matters once the task ends, when AsyncTask calls
                // onCancelled instead of onPostExecute.
                errorMessage = exception.toString();
                cancel(true);
            } finally
            {
                // The reader and connection are released in finally for each URL, whether the
                // request worked or failed.
                if(reader != null)
                    try { reader.close(); } catch(Exception ignored) { }
                if(conn != null)
                    ((HttpURLConnection) conn).disconnect();
            }
        }
        return s;
    }

    @Override
    protected final void onPostExecute(String s)
    {
        OmapsListActivity.stopLoading(activity);
        if(activity.progressDialog != null)
            activity.progressDialog.dismiss();
        // A recorded error always ends in a failure toast and finish, so parseMaps never sees
        // partial text from a failed run.
        if(errorMessage != null)
        {
            Toast.makeText(activity, activity.getString(R.string.failed_to_get_data), Toast.LENGTH_SHORT).show();
            activity.finish();
            return;
        } else
        {
            OmapsListActivity.parseMaps(activity, s);
            return;
        }
    }

    @Override
    protected final void onCancelled()
    {
        // The call is forwarded only when an error was recorded. A cancel without one skips
        // stopLoading and leaves any progress dialog showing.
        if(errorMessage != null)
            onPostExecute(null);
    }

    OmapsDownloadTask(OmapsListActivity omapslistactivity)
    {
        super();
        errorMessage = null;
        activity = omapslistactivity;
    }
}
