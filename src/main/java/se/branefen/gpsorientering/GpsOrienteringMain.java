/*
 * Splash screen that prepares the app's private folder tree, migrates older course and map files
 * to id-based names, and clears downloaded results and exported files. Folder creation stops at
 * the first failure and shows a fatal-error dialog with a numeric code. Otherwise it either starts
 * a one-shot read of the Firebase "system" node handled by ServerVersionListener when a network is
 * available, or calls launchNextScreen directly.
 */
package se.branefen.gpsorientering;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.database.FirebaseDatabase;

import app.mapimport.GpxFileFilter;
import app.mapimport.MapFileName;
import app.mapimport.NetworkUtils;
import app.mapimport.PathUtil;
import util.TextUtil;

import java.io.File;
import java.util.Vector;

public class GpsOrienteringMain extends Activity {
	DialogInterface.OnClickListener welcomeListener = new PauseRaceClickListener(this, 2);
	DialogInterface.OnClickListener fatalErrorListener = new DialogClickListener2(this, 5);
	
	final void launchNextScreen () {
        // A missing or empty stored username leads to the welcome screen, and any other value
        // leads to start-up synchronisation.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String initRaceUsername = prefs.getString("username", "");
		if (initRaceUsername.equals("")) {
			Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
			startActivity(welcomeIntent);
		}
		else {
			Intent synchronizeIntent = new Intent(this, SynchronizeAtStartActivity.class);
			startActivity(synchronizeIntent);
		}
		// Finishing the splash keeps Back from returning to it.
		finish();
	}
	
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		File privateRoot = getFilesDir();
		// Records which step tried to create a folder, so the dialog can show it: 200 means the
		// root is not writable, and 201 to 206 name each subfolder in order.
		String resultCode = "";
		boolean success = false;
		if (privateRoot.canWrite()) {
			File folder = new File(PathUtil.joinPath(privateRoot, "/gpsorienteering"));
			success = folder.exists();
			// mkdirs only runs for a missing folder. If it fails, success stays false and every
			// later step is skipped. Example: a missing courses folder that cannot be made leaves
			// resultCode "202".
			if (!success) {
				success = folder.mkdirs();
				resultCode = "201";
			}
			if (success) {
				folder = new File(PathUtil.joinPath(privateRoot, "/gpsorienteering/courses"));
				success = folder.exists();
				if (!success) {
					success = folder.mkdirs();
					resultCode = "202";
				}
			}
			if (success) {
				folder = new File(PathUtil.joinPath(privateRoot, "/gpsorienteering/result"));
				success = folder.exists();
				if (!success) {
					success = folder.mkdirs();
					resultCode = "203";
				}
			}
			if (success) {
				folder = new File(PathUtil.joinPath(privateRoot, "/gpsorienteering/mapids"));
				success = folder.exists();
				if (!success) {
					success = folder.mkdirs();
					resultCode = "204";
				}
			}
			if (success) {
				folder = new File(PathUtil.joinPath(privateRoot, "/gpsorienteering/export"));
				success = folder.exists();
				if (!success) {
					success = folder.mkdirs();
					resultCode = "205";
				}
			}
			if (success) {
				folder = new File(PathUtil.joinPath(privateRoot, "/gpsorienteering/ongoing_races"));
				success = folder.exists();
				if (!success) {
					success = folder.mkdirs();
					resultCode = "206";
				}
			}
		}
		else {
			resultCode = "200";
		}
		if (success) {
			GpxFileFilter fileFilter = new GpxFileFilter("gpx");
			File baseDirectory = getFilesDir();
			File coursesDirectory = new File(PathUtil.joinPath(baseDirectory, "/gpsorienteering/courses"));			
			String[] files = coursesDirectory.list(fileFilter);

			// list returns null when the folder cannot be read, which skips the migration.
			if (files != null) {
				for (int ii = 0; ii < files.length; ii++) {
					int length = files[ii].length();
					// Skip files already named with a course id in parentheses.
					if (length >= 14 && files[ii].charAt(length - 14) == '('
							&& files[ii].charAt(length - 5) == ')')
						continue;
					String nofileExtension = TextUtil.removeExtension(files[ii]);
					// Loads the course only to learn its id, which is then built into the new file
					// name.
					Course course = new Course("");
					course.loadCourse(this, nofileExtension);
					String newName = TextUtil.courseFileName(nofileExtension, course.getCourseId());
					final File to = new File(coursesDirectory, newName);
					final File from = new File(coursesDirectory, files[ii]);
					from.renameTo(to);
				}
			}
			MapFileName mapFileFilter = new MapFileName("");
			baseDirectory = getFilesDir();		
			final File mapsDirectory = new File(PathUtil.joinPath(baseDirectory,"/gpsorienteering/maps"));

			// Move old map files from maps/ to mapids/, named by map id.
			if (mapsDirectory.exists()) {
				String[] maps_files = mapsDirectory.list(mapFileFilter);
				if (maps_files != null) {
					for (int ii = 0; ii < maps_files.length; ii++) {
						String nofileExtension = TextUtil.removeExtension(maps_files[ii]);
						// Keeps the last four characters, dot included, so the moved file keeps
						// its extension.
						String fileExtension = maps_files[ii].substring((maps_files[ii].length() - 4));
						String xmlNameOld = nofileExtension + ".xml";

						MapCalibration m_mapCalibration = new MapCalibration(this);
						File mapFileToRename = new File(baseDirectory + "/" +
								"gpsorienteering/maps/" + maps_files[ii]);
						// Maps are migrated only when their calibration XML loads. The image then
						// moves to mapids under the map id and the old XML is deleted. Without a
						// loadable calibration, the image is deleted.
						if (m_mapCalibration.loadMapFromMaps(xmlNameOld)) {
							m_mapCalibration.setMapName(nofileExtension);
							m_mapCalibration.saveXml(m_mapCalibration.getUser(), false);
							String newMapName = m_mapCalibration.getMapId();
							File renamedMapFile = new File(baseDirectory + "/" +
									"gpsorienteering/mapids/" + newMapName + fileExtension);
							if (mapFileToRename.exists()) {
								mapFileToRename.renameTo(renamedMapFile);
							}
							mapFileToRename = new File(baseDirectory + "/" +
									"gpsorienteering/maps/" + nofileExtension + ".xml");
							mapFileToRename.delete();
						}
						else {
							if (mapFileToRename.exists()) {
								mapFileToRename.delete();
							}
						}
					}
				}
			}
		}
		if (!success) {
			// The dialog has no cancel setting, and fatalErrorListener handles its OK button.
			new AlertDialog.Builder(this).setTitle(R.string.fatal_error).setMessage(
					getString(R.string.make_folder_error) + resultCode)
					.setNeutralButton("OK", fatalErrorListener).show();
		}
		if (success) {
			SharingStore sharingStore = new SharingStore(getApplicationContext());
			// Result files recorded as downloaded are deleted on every start.
			Vector<CacheItem> downloadedResults = sharingStore.downloadedResults;
			if (!downloadedResults.isEmpty()) {
				for (CacheItem descriptor: downloadedResults) {
					File downloadedResult = null;
					String resultFileName = descriptor.name;
					// A trailing "punchonly" marker is not part of the file name: "abcpunchonly"
					// deletes result/abc.gpx.
					if (resultFileName.endsWith("punchonly")) {
						resultFileName = resultFileName.substring(0,
								resultFileName.lastIndexOf("punchonly"));
					}
					downloadedResult = new File(PathUtil.joinPath(getFilesDir(),
							"/gpsorienteering/result/" + resultFileName + ".gpx"));

					downloadedResult.delete();
				}
				// Emptying and saving the list keeps the next start from deleting the same files
				// again.
				sharingStore.downloadedResults = new Vector<CacheItem>();
				sharingStore.save(getApplicationContext());
			}
			File fileToDelete;
			// Clear export folder.
			File exportFolder = new File(PathUtil.joinPath(getFilesDir(),
					"/gpsorienteering/export"));
			// Every file in the export folder is deleted at each start.
			String files[] = exportFolder.list();
			for (int index = 0; index < files.length; index++) {
				fileToDelete = new File (exportFolder, files[index]);
				fileToDelete.delete();
			}
			// Without network, go straight to the next screen.
			if (NetworkUtils.isNetworkAvailable(this)) {
				FirebaseDatabase databaseInstance = FirebaseDatabase.getInstance();
				// The network branch does not call launchNextScreen itself, so moving on is left
				// to ServerVersionListener.
				databaseInstance.getReference("system").addListenerForSingleValueEvent(new ServerVersionListener(this, 1));
			}
			else {
				launchNextScreen();
			}
		}
	}
	@Override
	protected final void onActivityResult(final int requestCode,
                                          final int resultCode, final Intent data) {
		super.onActivityResult (requestCode, resultCode, data);
	}
}
