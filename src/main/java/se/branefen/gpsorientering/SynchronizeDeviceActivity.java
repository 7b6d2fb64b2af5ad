/*
 * Synchronizes the course, map and result files in the app's files directory with the signed-in
 * user's Firebase account. onCreate attaches a BillingAndDataCallback to users/<uid>. The static
 * helpers take the activity plus a snapshot: they open the update queries, delete local files the
 * account no longer lists, and fill pendingTasks with downloads for items that are missing
 * locally. startTransfers then drains that queue one task at a time through CloudFileDownloader,
 * with onFinished calling processNext for each next step. When the queue is empty, the time
 * captured by listenResourceUpdates is stored as lastcheckforupdate, which is the start key of the
 * next update queries.
 */
package se.branefen.gpsorientering;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.mapimport.AbortListener;
import app.mapimport.Checkpoint;
import app.mapimport.GpxFileFilter;
import app.mapimport.MapFileName;
import app.mapimport.NetworkUtils;
import app.mapimport.Overlay;
import app.mapimport.PathUtil;

import com.google.firebase.database.ValueEventListener;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import util.TextUtil;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

public class SynchronizeDeviceActivity extends AppCompatActivity implements AbortListener, Overlay {

    /**
     * Reference to users/<uid>, kept with userListener so onStop can detach it; both stay null
     * when onCreate finishes early because the device is offline.
     */
    DatabaseReference userRef = null;
    private ValueEventListener userListener = null;

    /**
     * Shared updated_resources query and its listener, set by listenResourceUpdates and detached
     * in onStop.
     */
    private Query updatesQuery = null;
    private ValueEventListener updatesListener = null;

    /**
     * Per-user updated_resources query and its listener, set by listenUserUpdates and detached in
     * onStop.
     */
    private Query userUpdatesQuery = null;
    private ValueEventListener userUpdatesListener = null;

    private ProgressDialog progressDialog = null;
    /**
     * Queue of SyncTask entries: processNext always takes and removes the first element, so
     * downloads run one at a time in the order they were queued.
     */
    Vector pendingTasks = new Vector();

    /**
     * Set when the users/<uid> listener is attached in onCreate and cleared by hideProgressDialog.
     */
    boolean syncing = false;
    /**
     * completedCount is incremented before each download starts, so with 4 tasks the dialog shows
     * 25%, 50%, 75%, then 100% while the last one runs.
     */
    private int completedCount = 0;
    private int totalCount = 0;
    /**
     * Created by startTransfers only when tasks exist; processNext dereferences it, so downloads
     * cannot start before startTransfers.
     */
    private CloudFileDownloader syncWorker = null;

    /**
     * Time at which listenResourceUpdates began its query; saved as the next lastcheckforupdate
     * once transfers end or when none are needed.
     */
    private Date lastCheckDate;

    /**
     * Without a network connection it shows a toast and finishes before any listener is
     * registered, which is why onStop null-checks each reference. Otherwise getUid is called on
     * getCurrentUser without a check, so a signed-in Firebase user is required.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.synchronize);

        if (!NetworkUtils.isOnline()) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_connect_to_server), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        showProgressDialog();

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser user = mAuth.getCurrentUser();
        userRef = FirebaseDatabase.getInstance().getReference("users/" + user.getUid());
        syncing = true;
        userListener = new BillingAndDataCallback(this, 2);
        userRef.addValueEventListener(userListener);
    }

    /**
     * Orders users/<uid>/updated_resources by key and starts at the stored lastcheckforupdate
     * string ("0" when none was saved), so only keys at or after the last checkpoint in key order
     * reach the ServerSyncListener.
     */
    static void listenUserUpdates(SynchronizeDeviceActivity app) {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
        String lastcheckforupdate = preferences.getString("lastcheckforupdate", "0");
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser user = mAuth.getCurrentUser();

        String reference = "users/" +
                user.getUid() +
                "/updated_resources";

        app.userUpdatesQuery = database.getReference(reference).orderByKey().startAt(lastcheckforupdate);
        app.userUpdatesListener = new ServerSyncListener(app, 2);
        app.userUpdatesQuery.addValueEventListener(app.userUpdatesListener);
    }

    /**
     * Queues private items that the account snapshot lists but the device lacks. Map ids are the
     * .xml names in mapids without extension, course ids are parsed from course .gpx names, and
     * result ids merge ResultCache entries with ids parsed from result .gpx names. Keys on the
     * skip list are left out, and tasks go through addTask so a private task whose name is already
     * queued is dropped.
     */
    static void queueUnsyncedPrivateItems(SynchronizeDeviceActivity app, DataSnapshot dataSnapshot) {
        SharingStore sharingStore = new SharingStore(app.getApplicationContext());

        Vector localItems = new Vector();
        GpxFileFilter mapFilter = new GpxFileFilter("xml");
        File tmp = app.getFilesDir();
        File mapIds = new File(PathUtil.joinPath(tmp, "/gpsorienteering/mapids"));
        String[] files = mapIds.list(mapFilter);

        // list returns null when the directory is missing or unreadable; then no local ids are
        // collected and every private map not on the skip list is queued.
        if (files != null) {
            for (int j = 0; j < files.length; j++) {
                localItems.add(TextUtil.removeExtension(files[j]));
            }
        }

        for (DataSnapshot private_map : dataSnapshot.child("private_maps").getChildren()) {
            String key = private_map.getKey();
            if (!localItems.contains(key) && !sharingStore.isOnSkipList(key)) {
                // Private map keys are queued with type 4; private courses below use 8 and private
                // results 12.
                app.addTask(new SyncTask(true, 4, false, false, key, ""));
            }
        }

        localItems = new Vector();
        GpxFileFilter filter = new GpxFileFilter("gpx");
        String[] dirs = new File(PathUtil.joinPath(tmp, "/gpsorienteering/courses")).list(filter);

        if (dirs != null) {
            for (int j = 0; j < dirs.length; j++) {
                localItems.add(app.parseCourseName(dirs[j]));
            }
        }

        for (DataSnapshot private_course : dataSnapshot.child("private_courses").getChildren()) {
            String key = private_course.getKey();
            if (!localItems.contains(key) && !sharingStore.isOnSkipList(key)) {
                app.addTask(new SyncTask(true, 8, false, false, key, ""));
            }
        }

        ResultCache resultCache = new ResultCache(app, app);
        Vector results = resultCache.getResults();

        localItems = new Vector();
        for (Checkpoint result : (Vector<Checkpoint>) results) {
            localItems.add(result.resultId);
        }

        filter = new GpxFileFilter("gpx");
        dirs = new File(PathUtil.joinPath(tmp, "/gpsorienteering/result")).list(filter);

        if (dirs != null) {
            for (int j = 0; j < dirs.length; j++) {
                localItems.add(app.parseResultName(dirs[j]));
            }
        }

        for (DataSnapshot private_result : dataSnapshot.child("private_results").getChildren()) {
            String key = private_result.getKey();
            if (!localItems.contains(key) && !sharingStore.isOnSkipList(key)) {
                // For results the snapshot value, converted with toString, is passed as the last
                // SyncTask argument instead of an empty string.
                app.addTask(new SyncTask(true, 12, false, false, key, private_result.getValue().toString()));
            }
        }
    }

    /**
     * The current time is captured before the query is attached. The checkpoint saved after the
     * transfers is therefore no later than the start of this check, and updates written during the
     * downloads are read again next time.
     */
    static void listenResourceUpdates(SynchronizeDeviceActivity app) {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
        String lastcheckforupdate = preferences.getString("lastcheckforupdate", "0");

        app.lastCheckDate = new Date();

        String reference = "updated_resources";
        app.updatesQuery = database.getReference(reference).orderByKey().startAt(lastcheckforupdate);
        app.updatesListener = new DeviceSyncListener(app);
        app.updatesQuery.addValueEventListener(app.updatesListener);
    }

    /**
     * The spinner is dismissed first because showProgressDialog replaces the field without
     * dismissing an old dialog. With an empty queue the checkpoint is written at once and the
     * activity closes. Both paths read lastCheckDate, so listenResourceUpdates must have run
     * first.
     */
    static void startTransfers(SynchronizeDeviceActivity app) {
        app.totalCount = app.pendingTasks.size();
        app.completedCount = 0;

        if (app.progressDialog != null)
            app.progressDialog.dismiss();

        if (app.totalCount > 0) {
            app.syncWorker = new CloudFileDownloader();
            app.showProgressDialog();
            app.processNext();
        } else {
            saveLastCheck(app, app.lastCheckDate);
            app.finish();
        }
    }

    /**
     * Deletes local files the snapshot no longer lists and trims the SharingStore lists to match.
     * Published maps and results only lose their list entry, while courses and downloaded maps
     * also lose their files. dirty means the store must be saved; deleted means files went away
     * and sets result code 219 at the end.
     */
    static void removeStaleLocalFiles(SynchronizeDeviceActivity app, DataSnapshot dataSnapshot) {
        SharingStore sharingStore = new SharingStore(app.getApplicationContext());
        boolean dirty = false;
        boolean deleted = false;

        File tmp = app.getFilesDir();

        for (Iterator it = sharingStore.uploadedCourses.iterator(); it.hasNext(); ) {
            CacheItem cacheItem = (CacheItem) it.next();

            // Uploaded courses are kept only while their code is a key under downloaded_courses,
            // the same test used for downloaded courses below.
            if (!app.containsKey(dataSnapshot, "downloaded_courses", cacheItem.code)) {
                String path = "/gpsorienteering/courses/" + TextUtil.courseFileName(cacheItem.name, cacheItem.code);

                File file = new File(tmp, path);

                if (file.exists())
                    file.delete();

                // Iterator.remove lets the vector shrink while it is walked; removing through the
                // vector itself would make the fail-fast iterator throw on the next call.
                it.remove();
                dirty = true;
                deleted = true;
            }
        }

        for (Iterator it = sharingStore.downloadedCourses.iterator(); it.hasNext(); ) {
            CacheItem cacheItem = (CacheItem) it.next();

            if (!app.containsKey(dataSnapshot, "downloaded_courses", cacheItem.code)) {
                String path = "/gpsorienteering/courses/" + TextUtil.courseFileName(cacheItem.name, cacheItem.code);
                File file = new File(tmp, path);

                if (file.exists())
                    file.delete();

                it.remove();
                dirty = true;
                deleted = true;
            }
        }

        GpxFileFilter filter = new GpxFileFilter("gpx");
        File gpxFiles = new File(PathUtil.joinPath(tmp, "/gpsorienteering/courses"));
        String[] files = gpxFiles.list(filter);

        // A course file survives if its parsed id is a private course, a downloaded course or a
        // private item. An unparsable name becomes "--------", which matches none of these unless
        // that exact key exists, so such files are deleted.
        if (files != null)
            for (int j = 0; j < files.length; j++) {
                String name = app.parseCourseName(files[j]);
                if (!(app.containsKey(dataSnapshot, "private_courses", name) ||
                        app.containsKey(dataSnapshot, "downloaded_courses", name) ||
                        sharingStore.hasPrivateItem(name))) {
                    String path = "/gpsorienteering/courses/" + files[j];
                    File file = new File(tmp, path);
                    if (file.exists()) {
                        file.delete();
                        deleted = true;
                    }
                }
            }

        for (Iterator it = sharingStore.uploadedMaps.iterator(); it.hasNext(); ) {
            CacheItem cacheItem = (CacheItem) it.next();
            if (!app.containsKey(dataSnapshot, "published_maps", cacheItem.code)) {
                it.remove();
                dirty = true;
            }
        }

        for (Iterator it = sharingStore.downloadedMaps.iterator(); it.hasNext(); ) {
            CacheItem cacheItem = (CacheItem) it.next();
            if (!app.containsKey(dataSnapshot, "downloaded_maps", cacheItem.code)) {
                // A downloaded map owns two files: the one named by MapFileName for its code and
                // <code>.xml beside it. Both are removed.
                String path = "/gpsorienteering/mapids/" + new MapFileName(cacheItem.code).getFileName(app);
                File file = new File(tmp, path);

                if (file.exists())
                    file.delete();

                path = TextUtil.join(new StringBuilder("/gpsorienteering/mapids/"), cacheItem.code, ".xml");
                file = new File(tmp, path);

                if (file.exists())
                    file.delete();

                it.remove();
                dirty = true;
                deleted = true;
            }
        }

        filter = new GpxFileFilter("xml");
        File mapIds = new File(PathUtil.joinPath(tmp, "/gpsorienteering/mapids"));
        files = mapIds.list(filter);
        if (files != null) {
            for (int j = 0; j < files.length; j++) {
                String name = TextUtil.removeExtension(files[j]);
                if (!(app.containsKey(dataSnapshot, "private_maps", name) ||
                        app.containsKey(dataSnapshot, "downloaded_maps", name) ||
                        sharingStore.hasPrivateItem(name))) {
                    // An orphan .xml is deleted only when its calibration loads as complete;
                    // incomplete ones stay on the device.
                    MapCalibration mapCalibration = new MapCalibration(app.getApplicationContext());
                    mapCalibration.loadMap(TextUtil.removeExtension(files[j]));
                    if (mapCalibration.isComplete()) {
                        String path = "/gpsorienteering/mapids/" + files[j];
                        File file = new File(tmp, path);
                        if (file.exists()) {
                            file.delete();
                            deleted = true;
                        }
                    }
                }
            }
        }

        for (Iterator it = sharingStore.uploadedResults.iterator(); it.hasNext(); ) {
            CacheItem cacheItem = (CacheItem) it.next();
            if (!app.containsKey(dataSnapshot, "published_results", cacheItem.code)) {
                it.remove();
                dirty = true;
            }
        }

        filter = new GpxFileFilter("gpx");
        String[] dirs = new File(PathUtil.joinPath(tmp, "/gpsorienteering/result")).list(filter);

        if (dirs != null) {
            for (int j = 0; j < dirs.length; j++) {
                String name = app.parseResultName(dirs[j]);

                if (!(app.containsKey(dataSnapshot, "private_results", name) ||
                        sharingStore.hasPrivateItem(name))) {
                    // Only ids of exactly eight letters or digits are deleted. The "--------"
                    // fallback from parseResultName never matches, so result files with unparsable
                    // names are kept.
                    Pattern pattern = Pattern.compile("^[A-Za-z0-9]{8}$");

                    if (pattern.matcher(name).find()) {
                        String path = "/gpsorienteering/result/" + dirs[j];
                        File file = new File(tmp, path);

                        if (file.exists()) {
                            file.delete();
                            deleted = true;
                        }
                    }
                }
            }
        }

        if (dirty)
            sharingStore.save(app.getApplicationContext());

        if (deleted) {
            app.setResult(219);
        }
    }

    /**
     * Queues items the account lists as downloaded or published but the store does not yet record
     * as shared, skipping keys on the skip list. Tasks are appended directly rather than through
     * addTask, so none are dropped as duplicates; a later private task with the same name is
     * dropped by addTask instead.
     */
    static void queueRemoteItems(SynchronizeDeviceActivity app, DataSnapshot dataSnapshot) {
        SharingStore sharingStore = new SharingStore(app.getApplicationContext());

        for (DataSnapshot downloaded_course : dataSnapshot.child("downloaded_courses").getChildren()) {
            String key = downloaded_course.getKey();

            if (!sharingStore.isCourseShared(key) &&
                    !sharingStore.isOnSkipList(key)) {

                // A downloaded course that is also under published_courses gets true as the third
                // SyncTask argument.
                if (app.containsKey(dataSnapshot, "published_courses", key))
                    app.pendingTasks.add(new SyncTask(false, 8, true, false, key, ""));
                else
                    app.pendingTasks.add(new SyncTask(false, 8, false, false, key, ""));
            }
        }

        for (DataSnapshot published_map : dataSnapshot.child("published_maps").getChildren()) {
            String key = published_map.getKey();

            if (!sharingStore.isMapShared(key) && !sharingStore.isOnSkipList(key)) {
                // A published map also listed under downloaded_3rd_maps gets true as the fourth
                // SyncTask argument.
                boolean isThirdMap = app.containsKey(dataSnapshot, "downloaded_3rd_maps", published_map.getKey());
                app.pendingTasks.add(new SyncTask(false, 4, true, isThirdMap, key, ""));
            }
        }

        for (DataSnapshot downloaded_map : dataSnapshot.child("downloaded_maps").getChildren()) {
            String key = downloaded_map.getKey();

            if (!sharingStore.isMapShared(key) && !sharingStore.isOnSkipList(key)) {
                app.pendingTasks.add(new SyncTask(false, 4, false, false, key, ""));
            }
        }

        for (DataSnapshot published_result : dataSnapshot.child("published_results").getChildren()) {
            String key = published_result.getKey();

            if (!sharingStore.isResultShared(key) && !sharingStore.isOnSkipList(key)) {
                app.pendingTasks.add(new SyncTask(false, 12, true, false, key, published_result.getValue().toString()));
            }
        }
    }

    /**
     * Drops a private task whose name is already queued by any task, private or not; non-private
     * tasks are always appended. Example: with a remote task "abc" queued, a private "abc" is
     * ignored, but another non-private "abc" is still added.
     */
    final void addTask(SyncTask task) {
        for (SyncTask existingTask : (Vector<SyncTask>) pendingTasks) {
            if (existingTask.name.equals(task.name) && task.isPrivate)
                return;
        }

        pendingTasks.add(task);
    }

    /**
     * Deletes every course and result .gpx and every file MapFileName with an empty code accepts,
     * together with its matching .xml. It then replaces the listed sharing vectors with empty ones
     * and saves the store. lastcheckforupdate and updateList are not touched here.
     */
    public static void clearLocalFiles(Context context) {
        File tmp = context.getFilesDir();
        GpxFileFilter filter = new GpxFileFilter("gpx");
        File gpxFiles = new File(PathUtil.joinPath(tmp, "/gpsorienteering/courses"));
        String[] files = gpxFiles.list(filter);

        if (files != null)
            for (int i = 0; i < files.length; ++i) {
                String path = "/gpsorienteering/courses/" + files[i];
                File file = new File(tmp, path);
                if (file.exists())
                    file.delete();
            }

        filter = new GpxFileFilter("gpx");
        gpxFiles = new File(PathUtil.joinPath(tmp, "/gpsorienteering/result"));
        files = gpxFiles.list(filter);

        if (files != null)
            for (int i = 0; i < files.length; ++i) {
                String path = "/gpsorienteering/result/" + files[i];
                File file = new File(tmp, path);
                if (file.exists())
                    file.delete();
            }

        MapFileName mapFilter = new MapFileName("");
        gpxFiles = new File(PathUtil.joinPath(tmp, "/gpsorienteering/mapids"));
        files = gpxFiles.list(mapFilter);
        if (files != null)
            for (int i = 0; i < files.length; ++i) {
                String path = "/gpsorienteering/mapids/" + files[i];
                File file = new File(tmp, path);
                if (file.exists())
                    file.delete();

                // The companion .xml comes from the map file's base name, so "name.ext" also
                // removes "name.xml".
                path = "/gpsorienteering/mapids/" + TextUtil.removeExtension(files[i]) + ".xml";
                file = new File(tmp, path);
                if (file.exists())
                    file.delete();
            }

        SharingStore sharingStore = new SharingStore(context);
        sharingStore.uploadedMaps = new Vector();
        sharingStore.uploadedCourses = new Vector();
        sharingStore.uploadedResults = new Vector();
        sharingStore.downloadedMaps = new Vector();
        sharingStore.downloadedCourses = new Vector();
        sharingStore.downloadedResults = new Vector();
        sharingStore.askedForUpload = new Vector();
        sharingStore.askedForDownload = new Vector();
        sharingStore.skipList = new Vector();
        sharingStore.privateItemsToUpload = new Vector();
        sharingStore.save(context);
    }

    /**
     * Runs one step of the transfer chain: it starts a single download, and onFinished calls back
     * here for the next one. On an empty queue it saves the checkpoint, clears the store's update
     * list and finishes.
     */
    private void processNext() {

        if (pendingTasks.isEmpty()) {
            saveLastCheck(this, lastCheckDate);
            SharingStore sharingStore = new SharingStore(getApplicationContext());
            sharingStore.updateList.clear();
            sharingStore.save(getApplicationContext());
            finish();
        } else {
            ++completedCount;

            if (progressDialog == null) {
                showProgressDialog();
            }

            if (progressDialog != null) {

                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }

                // Integer percent of tasks started. totalCount is positive here because
                // startTransfers only begins the chain with a non-empty queue.
                int p = completedCount * 100 / totalCount;
                progressDialog.setMessage(getString(R.string.synchronizing) + ": " + p + "%");
            }

            // The head task is removed before its download starts, so the next call from
            // onFinished moves on to the following task.
            Iterator it = pendingTasks.iterator();
            SyncTask task = (SyncTask) it.next();
            it.remove();

            syncWorker.download(this, this, task.isPrivate, task.type, task.name, task.remotePath, task.withRoute);
        }
    }

    /**
     * Linear scan comparing each child key of the named node; a node that does not exist has no
     * children, so the result is false.
     */
    private boolean containsKey(DataSnapshot dataSnapshot, String reference, String key) {
        DataSnapshot publishedCourses = dataSnapshot.child(reference);

        for (DataSnapshot partnerCourse : publishedCourses.getChildren()) {
            if (key.equals(partnerCourse.getKey())) {
                return true;
            }
        }

        return false;
    }

    // Course file names end with "(id)" where id has 8 characters
    private String parseCourseName(String str) {
        String name = TextUtil.removeExtension(str);
        int len = name.length();
        // Example: "Forest run(AB12CD34).gpx" becomes "Forest run(AB12CD34)" with length 20; index
        // 10 is '(' and index 19 is ')', so substring(11, 19) gives "AB12CD34". Any other shape
        // returns the "--------" fallback.
        if (len > 10 && name.charAt(len - 10) == '(' && name.charAt(len - 1) == ')')
            name = name.substring(len - 9, len - 1);
        else
            name = "--------";
        return name;
    }

    // Result file names end with an 8 character id, optionally followed by " ABORTED"
    private String parseResultName(String str) {
        String name = TextUtil.removeExtension(str);
        // Example: "Sprint AB12CD34 ABORTED.gpx" loses its extension and the 8-character "
        // ABORTED" suffix, leaving "Sprint AB12CD34", whose last eight characters "AB12CD34" are
        // the id. Names shorter than eight characters give "--------".
        if (name.endsWith(" ABORTED")) {
            name = name.substring(0, name.length() - 8);
        }
        int len = name.length();
        if (len >= 8) {
            name = name.substring(len - 8);
        } else
            name = "--------";
        return name;
    }

    /**
     * Stores the date as decimal milliseconds since the epoch under lastcheckforupdate, the start
     * key of both update queries. commit writes synchronously before returning.
     */
    public static void saveLastCheck(Context context, Date date) {
        String timestamp = Long.toString(date.getTime());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("lastcheckforupdate", timestamp);
        editor.commit();
    }

    /**
     * Detaches whichever of the three Firebase listeners were attached, so no snapshot callbacks
     * reach the activity after it stops. Each pair is null-checked because how far the sync got
     * decides which ones exist.
     */
    @Override
    public final void onStop() {
        super.onStop();

        if (progressDialog != null)
            progressDialog.dismiss();

        if (userRef != null && userListener != null)
            userRef.removeEventListener(userListener);

        if (updatesQuery != null && updatesListener != null)
            updatesQuery.removeEventListener(updatesListener);

        if (userUpdatesQuery != null && userUpdatesListener != null)
            userUpdatesQuery.removeEventListener(userUpdatesListener);
    }

    /**
     * Called by the first users/<uid> snapshot. Clearing syncing makes later snapshots of that node
     * (such as the account writes made by the sync itself) leave the running sync alone.
     */
    final void hideProgressDialog() {
        syncing = false;
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Always creates a new dialog and overwrites the field without dismissing one already shown.
     * Callers therefore dismiss the old dialog first or call this only when the field is null.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();
    }

    /**
     * Called for each finished download. Result code 219 is set whether or not the download
     * succeeded. A failed key is added once to the skip list and saved, so the queueing methods
     * leave it out on later syncs. The chain continues through processNext either way.
     */
    @Override
    public final void onFinished(String key, boolean success, String errorMessage) {

        setResult(219);

        if (!success) {
            SharingStore sharingStore = new SharingStore(getApplicationContext());
            if (!sharingStore.skipList.contains(key)) {
                sharingStore.skipList.add(key);
            }

            sharingStore.save(getApplicationContext());
        }

        processNext();
    }

    /**
     * Left empty; this activity takes no action on this callback.
     */
    @Override
    public final void onResultsLoaded() {
    }
}
