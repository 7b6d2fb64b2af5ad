/*
 * Runs one of two background jobs selected by mode, each shown behind a spinner ProgressDialog
 * created in onPreExecute. Mode 0 downloads a map image from the OmapsMapActivity's imageUrl into
 * the app files directory under a new id. Its onPostExecute then calibrates the image from the
 * activity's bound and rotation strings, saves it and records its id in Firebase for the signed-in
 * user. Any other mode posts the stored refresh token to the Strava OAuth token endpoint, saves
 * the returned tokens in default SharedPreferences, and logs out on failure. doInBackground
 * returns a String in mode 0 and a Boolean otherwise.
 */
package se.branefen.gpsorientering;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import util.TextUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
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
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every callback reads mode again, so it must not change between execute() and onPostExecute;
 * otherwise the result would be cast to the wrong type.
 */
final class MapDownloadOrTokenTask extends AsyncTask<String, Void, Object> {
   public int mode;
   /**
    * Must be an OmapsMapActivity for mode 0 and a StravaConnectionActivity for any other mode,
    * because every branch casts it.
    */
   final AppCompatActivity activity;

   public MapDownloadOrTokenTask(StravaConnectionActivity activity) {
      // Mode 1 falls into the default branches, which perform the token refresh.
      this(activity, 1);
   }

   public MapDownloadOrTokenTask(AppCompatActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   // Builds an application/x-www-form-urlencoded body from the map
   private String encodeParams(HashMap params) throws UnsupportedEncodingException {
      StringBuilder result = new StringBuilder();
      boolean first = true;

      // Each pair is written as key=value with & between pairs, and both parts are URL-encoded as
      // UTF-8. For example, {grant_type: refresh_token} gives grant_type=refresh_token. Pair order
      // follows HashMap iteration, which is unspecified, and an empty map gives an empty string.
      // Keys and values are cast to String.
      for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
         if (first) {
            first = false;
         } else {
            result.append("&");
         }

         result.append(URLEncoder.encode((String) entry.getKey(), "UTF-8"));
         result.append("=");
         result.append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
      }

      return result.toString();
   }

   @Override
   protected final Object doInBackground(String... params) {
      // The branch chosen here fixes the result type: an error String in case 0 and a Boolean
      // otherwise.
      int currentMode = this.mode;
      // An empty string means the download succeeded; onPostExecute checks for exactly "".
      String result = "";
      switch (currentMode) {
         case 0: {
            try {
               InputStream is = (new URL(((OmapsMapActivity) this.activity).imageUrl)).openStream();
               File filesDir = this.activity.getFilesDir();
               ((OmapsMapActivity) this.activity).mapNotes = TextUtil.newId();
               // The file is named with the new id plus imageExtension inside
               // gpsorienteering/mapids. This code does not create that directory, so if it is
               // absent, FileOutputStream throws and the network-error message is returned.
               File mapFile = new File(filesDir
                     + "/gpsorienteering/mapids/"
                     + ((OmapsMapActivity) this.activity).mapNotes
                     + ((OmapsMapActivity) this.activity).imageExtension);
               FileOutputStream fos = new FileOutputStream(mapFile);
               // Copies the stream in 1024-byte chunks. A read of -1 (end of stream) or 0 ends the
               // loop.
               byte[] buffer = new byte[1024];
               while (true) {
                  int read = is.read(buffer);
                  if (read <= 0) {
                     break;
                  }
                  fos.write(buffer, 0, read);
               }
               fos.close();
               is.close();
               return result;
            }
            catch (Exception e) {
               // Any Exception, including URL and file errors, is reported as the network-error
               // message.
               result = this.activity.getString(R.string.network_error);
            }
            catch (OutOfMemoryError e) {
               // OutOfMemoryError is an Error rather than an Exception, so it needs its own catch;
               // it yields the out-of-memory message.
               result = this.activity.getString(R.string.out_of_memory);
            }
            return result;
         }

         default: {
            String[] tokenArgs = params;
            // Stays false unless a 200 response carries all three token fields and they are
            // committed.
            boolean success = false;

            // Declared outside the try so that finally can disconnect it after any outcome.
            HttpURLConnection urlConnection = null;
            try {
               URL url = new URL("https://www.strava.com/oauth/token");
               urlConnection = (HttpURLConnection) url.openConnection();
               urlConnection.setRequestProperty("ApiKey", "YOUR_API_KEY");
               urlConnection.setRequestProperty("Accept", "application/json");
               urlConnection.setRequestMethod("POST");
               urlConnection.setDoInput(true);
               // setDoOutput(true) is needed so the form body can be written to the POST request.
               urlConnection.setDoOutput(true);
               SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences((StravaConnectionActivity) this.activity);
               // Reads the refresh token that an earlier successful run saved below; it is sent
               // with grant_type refresh_token.
               String refreshCode = mPrefs.getString("refreshTokenStrava", (String) null);
               HashMap postDataParams = new HashMap();
               postDataParams.put("client_id", "YOUR_STRAVA_CLIENT_ID");
               postDataParams.put("client_secret", "YOUR_STRAVA_CLIENT_SECRET");
               postDataParams.put("grant_type", "refresh_token");
               postDataParams.put("refresh_token", refreshCode);
               // The body has to be written before getResponseCode, which sends the request and
               // waits for the status.
               OutputStream os = urlConnection.getOutputStream();
               BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
               writer.write(this.encodeParams(postDataParams));
               writer.flush();
               writer.close();
               os.close();
               int responseCode = urlConnection.getResponseCode();
               String accessToken = null;

               String refreshToken;
               long accessTokenExpires;
               // Any status other than 200 leaves success false without reading the body.
               if (responseCode == 200) {
                  InputStream inputStream = urlConnection.getInputStream();
                  BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                  String line;
                  // Joins the response lines without separators into refreshToken, which
                  // temporarily holds the raw JSON text.
                  for (refreshToken = ""; (line = reader.readLine()) != null; refreshToken = refreshToken + line) {
                     ;
                  }

                  reader.close();
                  inputStream.close();
                  JSONObject json = new JSONObject(refreshToken);
                  // Reset here so that refreshToken stays null if the response has no
                  // refresh_token field.
                  refreshToken = null;
                  if (json.has("access_token")) {
                     accessToken = json.getString("access_token");
                  }

                  if (json.has("refresh_token")) {
                     refreshToken = json.getString("refresh_token");
                  }

                  // An absent expires_at leaves this at 0, which counts as invalid in the same way
                  // as a missing token.
                  accessTokenExpires = 0L;
                  if (json.has("expires_at")) {
                     accessTokenExpires = json.getLong("expires_at");
                  }

                  boolean tokensValid;
                  // All three fields are required. For example, a response with both tokens but no
                  // expires_at sets tokensValid to false, and nothing is stored.
                  if (accessToken != null && refreshToken != null && accessTokenExpires != 0L) {
                     tokensValid = true;
                  } else {
                     tokensValid = false;
                  }

                  if (tokensValid) {
                     // commit() writes synchronously on this worker thread, so the new values are
                     // stored before onPostExecute runs.
                     SharedPreferences.Editor prefEditor = mPrefs.edit();
                     prefEditor.putString("accessTokenStrava", accessToken);
                     prefEditor.putString("refreshTokenStrava", refreshToken);
                     prefEditor.putLong("accessTokenExpiresStrava", accessTokenExpires);
                     prefEditor.commit();
                     success = true;
                  } else {
                     success = false;
                  }
               } else {
                  success = false;
               }
            } catch (MalformedURLException e) {
               // The catch blocks only log; success stays false and the task still returns a
               // Boolean.
               e.printStackTrace();
            } catch (IOException e) {
               Log.e("RefreshAccessToken",
                     new StringBuilder("Error Http response ")
                           .append(e.getLocalizedMessage()).toString());
            } catch (JSONException e) {
               Log.e("RefreshAccessToken",
                     new StringBuilder("Error Parsing Http response ")
                           .append(e.getLocalizedMessage()).toString());
            } finally {
               // Releases the connection whether the request succeeded, failed or threw.
               if (urlConnection != null) {
                  urlConnection.disconnect();
               }
            }

            // The value is autoboxed to Boolean, and the default branch of onPostExecute unboxes
            // it.
            return success;
         }
      }
   }

   @Override
   protected final void onPostExecute(Object resultObject) {
      switch (this.mode) {
         case 0:
            // In mode 0 the result is the error String from doInBackground.
            String errStr = (String) resultObject;
            super.onPostExecute(errStr);
            if (((OmapsMapActivity) this.activity).progressDialog != null) {
               ((OmapsMapActivity) this.activity).progressDialog.dismiss();
            }

            // A non-empty string is an error message: the import error is shown and the map is not
            // calibrated.
            if (!errStr.equals("")) {
               OmapsMapActivity.showImportError(((OmapsMapActivity) this.activity), errStr);
            } else {
               // The bounds are parsed from the activity's strings on the UI thread, so a
               // malformed value throws NumberFormatException.
               double northBounds = Double.parseDouble(((OmapsMapActivity) this.activity).north);
               double southBounds = Double.parseDouble(((OmapsMapActivity) this.activity).south);
               double westBounds = Double.parseDouble(((OmapsMapActivity) this.activity).west);
               double eastBounds = Double.parseDouble(((OmapsMapActivity) this.activity).east);
               // The rotation is negated and then converted to radians; for example, a rotation of
               // "30" gives -30 degrees, about -0.5236 rad.
               double imageRotation = -Double.parseDouble(((OmapsMapActivity) this.activity).rotation);
               double rotRad = imageRotation * 3.141592653589793D / 180.0D;
               // Half the height and half the width, using integer division; a 1001-pixel height
               // gives 500.
               double xAdjustUpper = (double) (((OmapsMapActivity) this.activity).picHeight / 2);
               double yAdjustRight = (double) (((OmapsMapActivity) this.activity).picWidth / 2);
               // Corner positions of the image after rotating it around its centre
               double wRotateUpper = Math.cos(rotRad) * xAdjustUpper - Math.sin(rotRad) * yAdjustRight + xAdjustUpper;
               // Example with rotation 0, height 800 and width 600: wRotateUpper is 800,
               // hRotateUpper is 600, and both lower values are 0. Point 1 is therefore (600,
               // 800), the bottom-right corner, paired with south/east. Point 2 is (0, 0), the
               // top-left corner, paired with north/west.
               double hRotateUpper = Math.sin(rotRad) * xAdjustUpper + Math.cos(rotRad) * yAdjustRight + yAdjustRight;
               double wRotateLower = xAdjustUpper - (Math.cos(rotRad) * xAdjustUpper - Math.sin(rotRad) * yAdjustRight);
               double hRotateLower = yAdjustRight - (Math.sin(rotRad) * xAdjustUpper + Math.cos(rotRad) * yAdjustRight);
               ((OmapsMapActivity) this.activity).loadTask = new MapCalibration(this.activity.getApplicationContext());
               ((OmapsMapActivity) this.activity).loadTask.loadMap(((OmapsMapActivity) this.activity).mapNotes);
               ((OmapsMapActivity) this.activity).loadTask.setMapId(((OmapsMapActivity) this.activity).mapNotes);
               ((OmapsMapActivity) this.activity).loadTask.setMapName(((OmapsMapActivity) this.activity).mapName);
               ((OmapsMapActivity) this.activity).loadTask.setMapPoint1((int) hRotateUpper, (int) wRotateUpper);
               ((OmapsMapActivity) this.activity).loadTask.mapSet1 = true;
               ((OmapsMapActivity) this.activity).loadTask.coord1.latitude = southBounds;
               ((OmapsMapActivity) this.activity).loadTask.coord1.longitude = eastBounds;
               ((OmapsMapActivity) this.activity).loadTask.coordSet1 = true;
               ((OmapsMapActivity) this.activity).loadTask.setMapPoint2((int) hRotateLower, (int) wRotateLower);
               ((OmapsMapActivity) this.activity).loadTask.mapSet2 = true;
               ((OmapsMapActivity) this.activity).loadTask.coord2.latitude = northBounds;
               ((OmapsMapActivity) this.activity).loadTask.coord2.longitude = westBounds;
               ((OmapsMapActivity) this.activity).loadTask.coordSet2 = true;
               ((OmapsMapActivity) this.activity).loadTask.setSize(((OmapsMapActivity) this.activity).picWidth, ((OmapsMapActivity) this.activity).picHeight);
               ((OmapsMapActivity) this.activity).loadTask.calibrate();
               ((OmapsMapActivity) this.activity).loadTask.setOwner(((OmapsMapActivity) this.activity).copyrightHolder);
               ((OmapsMapActivity) this.activity).loadTask.setCountry(((OmapsMapActivity) this.activity).country);
               ((OmapsMapActivity) this.activity).loadTask.setYear(((OmapsMapActivity) this.activity).year);
               ((OmapsMapActivity) this.activity).loadTask.setScaleText(((OmapsMapActivity) this.activity).scale);
               ((OmapsMapActivity) this.activity).loadTask.setSource("Omaps");
               ((OmapsMapActivity) this.activity).loadTask.saveXml(
                     ((OmapsMapActivity) this.activity).copyrightHolder, true);
               // Runs after saveXml and records the map id under the current user. A user must be
               // signed in, because getCurrentUser() is dereferenced directly.
               DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
               String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
               reference
                     .child("users")
                     .child(uid)
                     .child("resources")
                     .child("downloaded_3rd_maps")
                     .child(((OmapsMapActivity) this.activity).loadTask.getMapId())
                     .setValue("Omaps");

               // The success dialog's OK button runs the activity's dismissListener.
               new AlertDialog.Builder((OmapsMapActivity) this.activity).setTitle(R.string.import_ok)
                     .setPositiveButton(R.string.ok, ((OmapsMapActivity) this.activity).dismissListener).show();
            }

            return;
         default:
            // False means the refresh failed. The user is logged out, and the spinner is dismissed
            // and cleared only in this case, before refreshConnectionState runs for either
            // outcome.
            if (!(Boolean) resultObject) {
               StravaConnectionActivity.logout((StravaConnectionActivity) this.activity);
               if (((StravaConnectionActivity) this.activity).progressDialog != null && ((StravaConnectionActivity) this.activity).progressDialog.isShowing()) {
                  ((StravaConnectionActivity) this.activity).progressDialog.dismiss();
                  ((StravaConnectionActivity) this.activity).progressDialog = null;
               }
            }

            ((StravaConnectionActivity) this.activity).refreshConnectionState();
      }
   }

   @Override
   protected final void onPreExecute() {
      // Both modes replace the activity's progressDialog with a new spinner that runs the
      // activity's cancelListener when cancelled.
      switch (this.mode) {
         case 0:
            super.onPreExecute();
            ((OmapsMapActivity) this.activity).progressDialog = new ProgressDialog(
                  (OmapsMapActivity) this.activity);
            ((OmapsMapActivity) this.activity).progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            ((OmapsMapActivity) this.activity).progressDialog.setMessage(((OmapsMapActivity) this.activity).getString(R.string.downloading_map));
            ((OmapsMapActivity) this.activity).progressDialog.setOnCancelListener(((OmapsMapActivity) this.activity).cancelListener);
            ((OmapsMapActivity) this.activity).progressDialog.show();
            break;
         default:
            super.onPreExecute();
            ((StravaConnectionActivity) this.activity).progressDialog = new ProgressDialog(
                  (StravaConnectionActivity) this.activity);
            ((StravaConnectionActivity) this.activity).progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            ((StravaConnectionActivity) this.activity).progressDialog.setMessage(((StravaConnectionActivity) this.activity).getString(R.string.please_wait));
            ((StravaConnectionActivity) this.activity).progressDialog.setOnCancelListener(((StravaConnectionActivity) this.activity).cancelListener);
            ((StravaConnectionActivity) this.activity).progressDialog.show();
      }
   }
}
