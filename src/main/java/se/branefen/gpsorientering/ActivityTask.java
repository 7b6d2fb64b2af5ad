/*
 * Runs one of two background jobs on an AsyncTask, picked by mode at construction, with target
 * cast to ResultCache for mode 0 and to StravaUploadActivity for any other mode. In mode 0 the
 * worker thread merges freshly parsed result files into the cache and saves it, then the UI thread
 * notifies and drops the cache's waiting listeners. In every other mode, onPreExecute shows a
 * spinner on the activity, the worker posts the stored refresh token and writes the returned
 * tokens to default preferences, and onPostExecute clears the login on failure before refreshing
 * the login state.
 */
package se.branefen.gpsorientering;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import app.mapimport.Checkpoint;
import app.mapimport.Overlay;

// Mode 0 loads pending result files into a ResultCache, mode 1 refreshes the Strava access token
final class ActivityTask extends AsyncTask<String, Long, Object> {
   /**
    * Read by every callback to pick a branch; it must agree with the runtime type of target or the
    * casts throw ClassCastException.
    */
   public int mode;
   final Object target;

   /**
    * Builds an application/x-www-form-urlencoded body by encoding each key and value as UTF-8 and
    * joining them as key=value with ampersands, so {"a":"x y"} becomes "a=x+y". Pair order follows
    * HashMap iteration, not insertion order, and every key and value must be a String for the
    * casts to succeed.
    */
   private String encodeParams(HashMap params) throws UnsupportedEncodingException {
      StringBuilder builder = new StringBuilder();
      boolean first = true;
      Iterator i = params.entrySet().iterator();

      while(i.hasNext()) {
         Map.Entry entry = (Map.Entry)i.next();
         // The flag keeps a separator from being written before the first pair.
         if (first) {
            first = false;
         } else {
            builder.append("&");
         }

         builder.append(URLEncoder.encode((String)entry.getKey(), "UTF-8"));
         builder.append("=");
         builder.append(URLEncoder.encode((String)entry.getValue(), "UTF-8"));
      }

      return builder.toString();
   }

   @Override
   protected final Object doInBackground(String... params) {
      switch(this.mode) {
      case 0:
         // Each pending file is parsed on the worker thread; a null parse result leaves any
         // earlier results from that file in place.
         Iterator files = ((ResultCache)this.target).unloadedFiles.iterator();

         while(files.hasNext()) {
            String fileName = (String)files.next();
            Checkpoint loaded = ((ResultCache)this.target).parseResultFile(fileName);
            if (loaded != null) {
               // Replace every result previously loaded from the same file
               for(Checkpoint old = ResultCache.findByFilename((ResultCache)this.target, fileName); old != null; old = ResultCache.findByFilename((ResultCache)this.target, fileName)) {
                  ((ResultCache)this.target).results.remove(old);
               }

               ((ResultCache)this.target).results.add(loaded);
            }
         }

         ((ResultCache)this.target).saveToXml();
         // The cache is saved once after the loop, even when no file parsed; onPostExecute ignores
         // this return value in mode 0.
         return "";
      default:
         // Stays false on a non-200 response, an incomplete JSON reply or any caught exception, so
         // the caller sees any of these as a failed refresh.
         boolean refreshed = false;
         String response = "";

         HttpURLConnection connection = null;
         try {
            connection = (HttpURLConnection)(new URL("https://www.strava.com/oauth/token")).openConnection();
            connection.setRequestProperty("ApiKey", "YOUR_API_KEY");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences((StravaUploadActivity)this.target);
            String newRefreshToken = null;
            String refreshToken = preferences.getString("refreshTokenStrava", (String)null);
            HashMap form = new HashMap();
            form.put("client_id", "YOUR_STRAVA_CLIENT_ID");
            form.put("client_secret", "YOUR_STRAVA_CLIENT_SECRET");
            form.put("grant_type", "refresh_token");
            form.put("refresh_token", refreshToken);
            // The form body has to be written and closed before getResponseCode, which is what
            // sends the request and waits for the reply.
            OutputStream output = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
            writer.write(this.encodeParams(form));
            writer.flush();
            writer.close();
            output.close();
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
               refreshed = false;
            } else {
               InputStream input = connection.getInputStream();
               BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));

               // Lines are joined with no separator; JSON does not need the line breaks.
               for(String line = reader.readLine(); line != null; line = reader.readLine()) {
                  response = response + line;
               }

               reader.close();
               input.close();
               JSONObject json = new JSONObject(response);
               String accessToken = null;
               if (json.has("access_token")) {
                  accessToken = json.getString("access_token");
               }

               if (json.has("refresh_token")) {
                  newRefreshToken = json.getString("refresh_token");
               }

               // Zero stands for a missing expiry and makes the reply count as incomplete below.
               long expiresAt;
               if (json.has("expires_at")) {
                  expiresAt = json.getLong("expires_at");
               } else {
                  expiresAt = 0L;
               }

               // Stored tokens change only when the reply holds all three values, so a partial
               // reply leaves the old tokens untouched and reports failure.
               if (accessToken != null && newRefreshToken != null && expiresAt != 0L) {
                  SharedPreferences.Editor editor = preferences.edit();
                  editor.putString("accessTokenStrava", accessToken);
                  editor.putString("refreshTokenStrava", newRefreshToken);
                  editor.putLong("accessTokenExpiresStrava", expiresAt);
                  // A synchronous commit is acceptable here because this runs off the UI thread.
                  editor.commit();
                  refreshed = true;
               } else {
                  refreshed = false;
               }
            }
         } catch (MalformedURLException e) {
            e.printStackTrace();
         } catch (IOException e) {
            Log.e("RefreshAccessToken", new StringBuilder("Error Http response ").append(e.getLocalizedMessage()).toString());
         } catch (JSONException e) {
            Log.e("RefreshAccessToken", new StringBuilder("Error Parsing Http response ").append(e.getLocalizedMessage()).toString());
         } finally {
            // Runs on success and on every caught exception, releasing the connection either way.
            if (connection != null) {
               connection.disconnect();
            }
         }

         // Autoboxed to Boolean, which onPostExecute unboxes in this mode.
         return refreshed;
      }
   }

   @Override
   protected final void onPostExecute(Object result) {
      Iterator iterator;
      switch(this.mode) {
      case 0:
         // Iterating a clone lets the shared list be cleared first, so each waiting overlay is
         // told once and any listener added during onResultsLoaded waits for the next load.
         iterator = ((Vector)ResultCache.listeners.clone()).iterator();
         ResultCache.listeners.clear();

         while(iterator.hasNext()) {
            ((Overlay)iterator.next()).onResultsLoaded();
         }
         break;
      default:
         // The progress dialog is dismissed here only on failure; refreshLoginState runs after
         // both outcomes.
         if (!((Boolean)result).booleanValue()) {
            ((StravaUploadActivity)this.target).clearStravaLogin();
            if (((StravaUploadActivity)this.target).progressDialog != null && ((StravaUploadActivity)this.target).progressDialog.isShowing()) {
               ((StravaUploadActivity)this.target).progressDialog.dismiss();
               ((StravaUploadActivity)this.target).progressDialog = null;
            }
         }

         ((StravaUploadActivity)this.target).refreshLoginState();
      }

   }

   @Override
   protected final void onPreExecute() {
      switch(this.mode) {
      case 0:
         super.onPreExecute();
         break;
      default:
         // Built on the UI thread before the worker starts, with the activity's cancel listener
         // attached so the user can cancel the wait.
         super.onPreExecute();
         ((StravaUploadActivity)this.target).progressDialog = new ProgressDialog((StravaUploadActivity)this.target);
         ((StravaUploadActivity)this.target).progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
         ((StravaUploadActivity)this.target).progressDialog.setMessage(((StravaUploadActivity)this.target).getString(R.string.please_wait));
         ((StravaUploadActivity)this.target).progressDialog.setOnCancelListener(((StravaUploadActivity)this.target).cancelListener);
         ((StravaUploadActivity)this.target).progressDialog.show();
      }

   }

   @Override
   protected final void onProgressUpdate(Long... values) {
      // Both branches only call super; no progress is published from doInBackground.
      switch(this.mode) {
      case 0:
         super.onProgressUpdate(values);
         break;
      default:
         super.onProgressUpdate(values);
      }

   }

   /**
    * Selects the token-refresh branch for a Strava upload screen.
    */
   public ActivityTask(StravaUploadActivity activity) {
      this(activity, 1);
   }

   public ActivityTask(Object target, int mode) {
      super();
      this.mode = mode;
      this.target = target;
   }

   /**
    * Selects the result-loading branch for a cache.
    */
   public ActivityTask(ResultCache cache) {
      this(cache, 0);
   }
}
