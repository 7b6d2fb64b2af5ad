package se.branefen.gpsorientering;

import android.os.AsyncTask;
import android.widget.ArrayAdapter;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import app.mapimport.MapFileName;
import app.mapimport.PathUtil;
import util.TextUtil;

@SuppressWarnings("deprecation")
final class LoadMapsTask extends AsyncTask<String, Void, Object> {
    // Used to load the titles of all usable map files
    // so the user can change the map of this course
    final CoursePropertiesActivity activity;

    LoadMapsTask(CoursePropertiesActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected final Object doInBackground(String... params) {

        // Read names of map files from mapids dir and create
        // corresponding title for each of them
        String[] maps;
        MapFileName mapFileName = new MapFileName("");
        File path = activity.getFilesDir();
        File folder = new File(PathUtil.joinPath(path, "/gpsorienteering/mapids"));
        maps = folder.list(mapFileName);
        int correctMapCount = 0;
        for(int i=0; i<maps.length; i++) {
            maps[i] = TextUtil.fileNameToId(maps[i]);
            MapCalibration mapCalibration =
                    new MapCalibration(activity.getApplicationContext());
            // Try to load map -- if succeeded, create the map title from
            // map name and the map id, otherwise just create an empty
            // string to mark that this map should not be present in the list
            boolean ok = mapCalibration.loadMap(maps[i]);
            if(ok && mapCalibration.isComplete() &&
                    // Also check that it qualifies for this course
                    CoursePropertiesActivity.validateAll(activity, mapCalibration)) {
                maps[i] = mapCalibration.getMapName() + " (" + maps[i] + ")";
                correctMapCount++;
            } else {
                maps[i] = "";
            }
        }

        // Sort in reverse order so valid items come first
        // and empty ones go to the end of the array
        Arrays.sort(maps, Collections.reverseOrder());

        // Valid maps plus the "no map" item
        activity.typeLabels = new String[correctMapCount + 1];
        for (int i = 0; i < correctMapCount; i++) {
            activity.typeLabels[i + 1] = maps[i];
        }
        activity.typeLabels[0] =
                activity.getString(R.string.no_map);
        Arrays.sort(activity.typeLabels, 1, correctMapCount + 1);

        // Return the number of valid maps as string
        return Integer.toString(correctMapCount);

    }

    @Override
    protected final void onPostExecute(Object result) {

        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, activity.typeLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activity.mapSpinner.setAdapter(adapter);

        // Iterate over map titles, compare ids with current
        // map id of this course and set spinner value for matched entries!
        int validMaps = Integer.parseInt((String) result);
        int currentEntry = 0;
        // Index 0 is expected to hold the "no map" item, map titles
        // end with the 8 character map id in parentheses
        for (int i = 1; i < validMaps+1; i++) {
            int titleLength = activity.typeLabels[i].length();
            String id = activity.typeLabels[i].substring(titleLength-9,titleLength-1);
            if(id.equals(activity.course.getMapId())) {
                currentEntry = i;
            }
        }
        // Assume no map as default if not found
        activity.mapSpinner.setSelection(currentEntry);

    }

}
