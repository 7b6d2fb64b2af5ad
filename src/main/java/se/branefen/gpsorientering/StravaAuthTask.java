/*
 * Exchanges a Strava authorization code for tokens and stores them. onPreExecute shows a progress
 * dialog. doInBackground POSTs the client id, the secret and the activity's authCode as a form to
 * the given URL. On HTTP 200 it parses access_token, refresh_token and expires_at from the JSON
 * and commits them to default shared preferences. onPostExecute dismisses the dialog, shows
 * success or failure and finishes the activity either way.
 */
package se.branefen.gpsorientering;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;


final class StravaAuthTask extends AsyncTask<String, Void, Boolean>
{
    final StravaAuthorizationActivity activity;

    // Builds a URL-encoded form body from the map entries
    private String buildQuery(HashMap hashmap)
        throws UnsupportedEncodingException
    {
        // Pairs come out in the HashMap's iteration order, with "&" written before every pair but
        // the first. For example, a single entry code = "a b" gives "code=a+b", since URLEncoder
        // turns a space into +.
        StringBuilder stringbuilder = new StringBuilder();
        boolean flag = true;
        Map.Entry entry;
        // The for-update appends key=value only after the body has chosen the separator, so each
        // "&" lands before its pair.
        for(Iterator iterator = hashmap.entrySet().iterator(); iterator.hasNext(); stringbuilder.append(URLEncoder.encode((String)entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode((String)entry.getValue(), "UTF-8")))
        {
            entry = (Map.Entry)iterator.next();
            if(flag)
            {
                flag = false;
            } else
            {
                stringbuilder.append("&");
            }
        }

        return stringbuilder.toString();
    }

    @Override
    protected final Boolean doInBackground(String as[])
    {
        // With no URL argument, no request is made and the task reports failure.
        if(as.length > 0)
        {
            String s = as[0];
            HttpURLConnection httpurlconnection = null;
            try
            {
                httpurlconnection = (HttpURLConnection)(new URL(s)).openConnection();
                httpurlconnection.setRequestMethod("POST");
                httpurlconnection.setDoInput(true);
                // setDoOutput(true) is needed before getOutputStream can send the form body.
                httpurlconnection.setDoOutput(true);
                HashMap hashmap = new HashMap();
                hashmap.put("client_id", "YOUR_STRAVA_CLIENT_ID");
                hashmap.put("client_secret", "YOUR_STRAVA_CLIENT_SECRET");
                hashmap.put("code", activity.authCode);
                // The body is written and its streams closed before getResponseCode, which sends
                // the request and reads the status line.
                OutputStream outputstream = httpurlconnection.getOutputStream();
                BufferedWriter bufferedwriter = new BufferedWriter(new OutputStreamWriter(outputstream, "UTF-8"));
                bufferedwriter.write(buildQuery(hashmap));
                bufferedwriter.flush();
                bufferedwriter.close();
                outputstream.close();
                // Any status other than 200 skips the body and falls through to false.
                if(httpurlconnection.getResponseCode() == 200)
                {
                    String s1 = "";
                    InputStream inputstream = httpurlconnection.getInputStream();
                    BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputstream, "UTF-8"));
                    String s2;
                    // Lines are joined without newlines, which JSONObject still parses.
                    while((s2 = bufferedreader.readLine()) != null)
                        s1 = s1 + s2;
                    bufferedreader.close();
                    inputstream.close();
                    JSONObject jsonobject = new JSONObject(s1);
                    // Missing fields leave defaults. A null refresh token passed to putString
                    // removes that key, and expires_at becomes 0.
                    String s3 = null;
                    if(jsonobject.has("access_token"))
                        s3 = jsonobject.getString("access_token");
                    String s4 = null;
                    if(jsonobject.has("refresh_token"))
                        s4 = jsonobject.getString("refresh_token");
                    long l = 0L;
                    if(jsonobject.has("expires_at"))
                        l = jsonobject.getLong("expires_at");
                    // Success depends only on an access token being present; commit writes the
                    // three values at once before true is returned.
                    if(s3 != null)
                    {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                        editor.putString("accessTokenStrava", s3);
                        editor.putString("refreshTokenStrava", s4);
                        editor.putLong("accessTokenExpiresStrava", l);
                        editor.commit();
                        return Boolean.valueOf(true);
                    }
                }
            }
            catch(IOException ioexception)
            {
                // Network and JSON errors are logged, and the method then returns false after
                // finally has run.
                Log.e("Authorize", new StringBuilder("Error Http response ").append(ioexception.getLocalizedMessage()).toString());
            }
            catch(JSONException jsonexception)
            {
                Log.e("Authorize", new StringBuilder("Error Parsing Http response ").append(jsonexception.getLocalizedMessage()).toString());
            }
            finally
            {
                // disconnect runs on every path that opened a connection, including success.
                if(httpurlconnection != null)
                    httpurlconnection.disconnect();
            }
        }
        return Boolean.valueOf(false);
    }

    @Override
    protected final void onPostExecute(Boolean boolean1)
    {
        // The dialog is dismissed only if it exists and is still showing.
        if(activity.progressDialog != null && activity.progressDialog.isShowing())
            activity.progressDialog.dismiss();
        // Both outcomes show a toast and finish the authorization activity, so it never stays open
        // after the exchange.
        if(boolean1.booleanValue())
        {
            Toast.makeText(activity, activity.getString(R.string.strava_connect_success), Toast.LENGTH_SHORT).show();
            activity.finish();
            return;
        } else
        {
            Toast.makeText(activity, activity.getString(R.string.strava_connect_failed), Toast.LENGTH_SHORT).show();
            activity.finish();
            return;
        }
    }

    StravaAuthTask(StravaAuthorizationActivity stravaauthorizationactivity)
    {
        super();
        activity = stravaauthorizationactivity;
    }

    @Override
    protected final void onPreExecute()
    {
        // The indeterminate progress dialog is stored on the activity so onPostExecute can dismiss
        // it.
        activity.progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.loading), true);
    }
}
