/*
 * Loads one comparison route for the result map in the background, then moves on to the next
 * comparison. onPreExecute saves the activity's paused flag in unusedFlag and pauses playback.
 * doInBackground loads currentFile as a route labelled currentName. onPostExecute shows any error,
 * rewinds playback to zero, restores the saved flag, redraws the map and calls loadNextComparison.
 */
package se.branefen.gpsorientering;

import android.os.AsyncTask;
import android.widget.Toast;


final class LoadResultsTask extends AsyncTask<String, Long, String> {

	final ResultMapActivity activity;

	@Override
	protected final String doInBackground(String... names) {

		String message;
		Route route = new Route();
		route.label = activity.currentName;
		message = ResultMapActivity.loadResults(activity, activity.currentFile, route, false);
		// An empty message means success; maxPlaybackTime then grows to the route's last punch
		// time if that is later.
		if (message.equals("")) {
			activity.updateRoutePoints(route);
			activity.compareRoutes.add(route);
			ResultMapActivity.requestRefresh(activity);
			long lastTime = ((Punch) route.track().points.lastElement()).time;
			if (lastTime > activity.maxPlaybackTime) {
				activity.maxPlaybackTime = lastTime;
			}
		}
		return message;
	}

	@Override
	protected final void onProgressUpdate(Long... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected final void onPostExecute(String message) {
		if (!message.equals("")) {
			Toast.makeText (activity, message, Toast.LENGTH_LONG).show();
		}
		activity.playbackTime = 0;
		activity.paused = activity.unusedFlag;
		activity.mapView.invalidate();
		activity.loadNextComparison();
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		activity.unusedFlag = activity.paused;
		activity.paused = true;
	}

	LoadResultsTask(ResultMapActivity loadresultsactivity) {
		super();
		activity = loadresultsactivity;
	}
}
