/*
 * Loads a result map for ResultMapActivity in the background and then places the map view in its
 * layout. doInBackground loads the results first; a non-empty string from loadResults finishes the
 * activity and becomes the result. Otherwise, unless there is no map id, it decodes the map image
 * from the app's files directory at the smallest power-of-two sample size that fits. It records
 * that size in the projection and sets the bitmap on the view. onPostExecute treats an empty
 * string as success and shows any other string as a toast.
 */
package se.branefen.gpsorientering;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.mapimport.MapFileName;

final class MapLoadTask extends AsyncTask<String, Long, Object> {
   
   final ResultMapActivity  mapActivity;
   
   @Override
   protected final Object doInBackground(String... arg) {
      String result;
      String unloadableFiles;
      
      // The returned string doubles as the error message; only the empty string counts as success.
      unloadableFiles = ResultMapActivity.loadResults (mapActivity, mapActivity.resultFile, mapActivity.mainRoute, true);
      if (!unloadableFiles.equals (""))
      {
         mapActivity.finish();
         result = unloadableFiles;
      }
      else {
         if (!mapActivity.noMapId)
         {
            String mapFileName = "/gpsorienteering/mapids/" + new MapFileName (mapActivity.mapId).getFileName (mapActivity.getApplicationContext());
            String path = mapActivity.getFilesDir().toString() + "/" + mapFileName;
            
            System.gc();
            // The limit is stored as a string preference; a value that is not an integer makes
            // parseInt throw NumberFormatException.
            int maxDimension = Integer.parseInt  (PreferenceManager.getDefaultSharedPreferences(mapActivity).getString("max_map_texture_size", Integer.toString (16000)));
            // Decode the map, doubling the sample size until it fits the maximum dimension
            BitmapFactory.Options opt = new   BitmapFactory.Options();
            opt.inSampleSize   = 1;
            boolean success = false;
            Bitmap mapBitmap = null;
            // A null decode ends the loop with success false; an oversized image or an
            // OutOfMemoryError doubles inSampleSize and retries. Example: a 40000 by 30000 map
            // with limit 16000 is retried at sizes 2 and 4, fitting at 10000 by 7500.
            while (!success) {
               try {
                  mapBitmap = BitmapFactory.decodeFile   (path, opt);
                  if (mapBitmap == null)
                     break;
                  if ((mapBitmap.getHeight() > maxDimension)   || (mapBitmap.getWidth() > maxDimension))
                     opt.inSampleSize *= 2;
                  else
                     success = true;
               } catch (OutOfMemoryError e) {
                  opt.inSampleSize *= 2;
               }
            }
            
            if (success)
            {
               // After a null decode nothing is recorded and the check below ends the task with
               // the failure message.
               mapActivity.projection.setPixelSize   (opt.inSampleSize);
            }
            mapActivity.mapBitmap = mapBitmap;
            
            if (mapActivity.mapBitmap == null)
            {
               mapActivity.finish();
               result = mapActivity.getString   (R.string.msg_map_load_failed);
               return result;
            }
            
            mapActivity.mapView.setImageBitmap (mapActivity.mapBitmap);
         }
            
         // This also runs when there is no map id, so the view gets the pixel size even without a bitmap.
         mapActivity.mapView.imageFitMode = mapActivity.projection.getPixelSize();
         
         result = "";
      }
      return result;
   }

   @Override
   protected final void onPostExecute(Object msg) {
      // doInBackground returns a String on every path, so this cast holds.
      if (!((String) msg).equals ("")) {
         Toast.makeText (mapActivity, (String)msg, Toast.LENGTH_LONG).show();
      }
      else {
         LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(
               LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.75f);
          
          mapActivity.mapView.setLayoutParams (mapParams);
          ViewGroup layout = (ViewGroup) mapActivity.findViewById (R.id.layoutInsert);
          TextView  insertPoint = (TextView) mapActivity.findViewById (R.id.insertpoint);
          // The map view is inserted at the placeholder's index, so it takes that position and the
          // placeholder moves one step on.
          int insertIndex = ((ViewGroup)(insertPoint.getParent())).indexOfChild(insertPoint);
          layout.addView (mapActivity.mapView, insertIndex);

          mapActivity.touchLayout.setVisibility (View.GONE);
          ResultMapActivity.zoomToControls(mapActivity);
          // lastElement throws on an empty track, so the main route needs at least one point; the
          // last point's time bounds playback.
          mapActivity.maxPlaybackTime = ((Punch)mapActivity.mainRoute.track().points.lastElement()).time;
          mapActivity.hoverMarker = new ScaleBar (mapActivity.mapView, mapActivity.projection);             
          mapActivity.raceData = new CourseResults (mapActivity, mapActivity, mapActivity.raceName);
      }
   }
   
   @Override
   protected final void onProgressUpdate(Long... value) {
      super.onProgressUpdate(value);
   }
   
   @Override
   protected final void onPreExecute() {
      super.onPreExecute();
      
   }
   
   MapLoadTask (ResultMapActivity mapActivity) {
      super();
      this.mapActivity = mapActivity;
   }
   
}
