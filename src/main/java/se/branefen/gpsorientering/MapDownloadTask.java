package se.branefen.gpsorientering;

import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads the map shown in WebMapInfoActivity from the map archive, beside its map list
 * (maps/<country>/maplist.xml, see WebTableActivity): the image <name>.jpg and its calibration
 * <name>.xml. They go to files/gpsorienteering/maps, the folder of maps kept by name, which
 * GpsOrienteringMain moves into mapids at the next start. Each written file is kept in items, so
 * that a failed or cancelled download removes what it wrote.
 */
final class MapDownloadTask extends AsyncTask<Void, Void, Boolean> {
    final WebMapInfoActivity activity;

    MapDownloadTask(WebMapInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final Boolean doInBackground(Void... none) {
        File folder = new File(activity.getFilesDir(), "gpsorienteering/maps");
        folder.mkdirs();
        String base = "http://www.maparchive.example/maps/" + activity.mapCountry + "/" + activity.mapName;
        try {
            for (String suffix : new String[] {".jpg", ".xml"}) {
                File file = new File(folder, activity.mapName + suffix);
                activity.items.add(file);
                try (InputStream in = new URL(base + suffix).openStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) > 0 && !isCancelled()) {
                        out.write(buffer, 0, read);
                    }
                }
            }
            return !isCancelled();
        } catch (Exception e) {
            return false;
        }
    }

    private void removeFiles() {
        for (Object file : activity.items) {
            ((File) file).delete();
        }
        activity.items.clear();
    }

    @Override
    protected final void onCancelled() {
        removeFiles();
    }

    @Override
    protected final void onPostExecute(Boolean success) {
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }
        if (success) {
            activity.items.clear();
            Toast.makeText(activity.getApplicationContext(), activity.mapName + activity.getString(R.string.downloaded_now), Toast.LENGTH_SHORT).show();
            activity.finish();
        } else {
            removeFiles();
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
        }
    }
}
