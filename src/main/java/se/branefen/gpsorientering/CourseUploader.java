/*
 * Packs a local map, course or result into one archive, deflates or encrypts it, uploads it to
 * Firebase Storage and, on success, lists it under the user's resources in the Firebase database.
 * start checks login and connectivity, sets the storage path, archive name and resource type from
 * the type code, and looks up the target's download URL. buildFileList picks the files for that
 * type and hands them to startUpload, which runs the next step on a new thread, and writeArchive
 * builds the archive, converts it and starts the upload. The fields carry state from start to the
 * final report, and finishWithResult deletes the temporary files in pendingFiles before telling
 * the MapActionListener whether the upload succeeded.
 */
package se.branefen.gpsorientering;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import app.mapimport.MapActionListener;
import app.mapimport.MapFileName;
import app.mapimport.NetworkUtils;
import app.mapimport.PathUtil;
import util.TextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class for uploading maps, courses and results.
 */

public final class CourseUploader {

    private String storagePath = "";            // Storage cloud path
    private String folder = "";                 // Local folder where original files are placed
    private String fileName = "";               // Name of uploaded archive
    private String resourceType = "undefined";  // Type for database list of resources
    String category = "";                       // Resource category: map, course or result

    /**
     * Paths of temporary files, relative to the app files directory; finishWithResult and
     * finishUpload delete each one and clear the list.
     */
    private Vector pendingFiles = new Vector();

    boolean isPrivate = false;
    String itemId = "";
    String displayName = "undefined";
    String name;
    String resultTitle = "";
    /**
     * Type code from the caller: 4 map, 8 course, 12 result; start sets no paths for any other
     * value.
     */
    int type;
    boolean finished = false;
    /**
     * Uid of the signed-in user, set by start and used in private storage paths and database keys.
     */
    String userId = "undefined";

    private MapActionListener callback = null;
    private com.google.firebase.storage.StorageReference storageRef;

    Context context = null;

    /*
     * Initialize and start upload
     */
    private void startUpload(String write[]) {
        // An empty itemId ends the upload at once with the not_upload_old_file message, and no
        // thread is started.
        if (!itemId.equals("")) {
            // Runs a DeferredCallRunnable built from this uploader and the file names on a new
            // thread, so startUpload returns immediately.
            Thread helper = new Thread(new DeferredCallRunnable(this, write));
            helper.start();
        } else {
            finishWithResult(context.getString(R.string.not_upload_old_file));
        }
    }

    /*
     * Remove temporary files and, on success, register the resource for the user
     */
    final void finishWithResult(String exception) {
        // File.delete returns false rather than throwing when a file is already gone, so the loop
        // works through the whole list.
        File dir = context.getFilesDir();
        Iterator files = pendingFiles.iterator();
        while (files.hasNext()) {
            File tempFile = new File(PathUtil.joinPath(dir, (String) files.next()));
            tempFile.delete();
        }
        pendingFiles.clear();

        // A non-null message is a failure and skips every database write; null is success.
        if (exception != null) {
            finishUpload(false, exception);
        } else {
            final com.google.firebase.database.DatabaseReference rootRef = com.google.firebase.database.FirebaseDatabase.getInstance().getReference();

            // Registers the item at users/<uid>/resources/<resourceType>/<itemId> with the display
            // name as its value; for example, a public course with id "c1" lands under
            // published_courses/c1. The write's completion is not awaited before finishUpload
            // reports.
            final com.google.firebase.database.DatabaseReference itemIdRef =
                    rootRef.child("users").child(this.userId).child("resources").child(resourceType).child(itemId);
            itemIdRef.setValue(displayName);

            // A published course is also listed under downloaded_courses for the same user.
            if (resourceType.equals("published_courses")) {
                final com.google.firebase.database.DatabaseReference downloadRef =
                        rootRef.child("users").child(this.userId).child("resources").child("downloaded_courses").child(itemId);
                downloadRef.setValue(displayName);
            }

            // For a published map, the calibration is loaded by itemId; a non-empty source is
            // stored under downloaded_3rd_maps, keyed by the calibration's map id rather than by
            // itemId.
            if (resourceType.equals("published_maps")) {
                final MapCalibration info = new MapCalibration(context);
                info.loadMap(itemId);
                if (!info.getSource().equals("")) {
                    final com.google.firebase.database.DatabaseReference sourceRef =
                            rootRef.child("users").child(this.userId).child("resources").child("downloaded_3rd_maps").child(info.getMapId());
                    sourceRef.setValue(info.getSource());
                }
            }

            // The list was cleared above, so finishUpload only reports success to the callback.
            finishUpload(true, null);
        }
    }

    /**
     * Passes status and message to the callback assigned in start, so it needs start to have run
     * past that assignment.
     */
    private void finishUpload(boolean status, String printout) {
        File dir = context.getFilesDir();
        for (String file : (Vector<String>) pendingFiles) {
            File tempFile = new File(PathUtil.joinPath(dir, file));
            tempFile.delete();
        }
        pendingFiles.clear();

        callback.onUploadFinished(status, printout);
    }

    /*
     * Copy input stream to output stream
     */
    private void copyStream(FileInputStream in, FileOutputStream out) throws IOException {
        // Copies in 1024-byte chunks until read returns -1, then closes only the input; the output
        // stays open because writeArchive appends later files to it.
        int read = 0;
        byte[] bytes = new byte[1024];
        while ((read = in.read(bytes)) != -1) {
            out.write(bytes, 0, read);
        }
        in.close();
    }

    /*
	 * Start map, course or result upload
	 */
    public final void start(Context c, MapActionListener call, boolean priv, int tp, String n, String id, String resTitle) {

        // context and callback are set before the login and network checks, so they hold the new
        // values even when start returns early.
        context = c;
        callback = call;

        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // When the user is not signed in or the device is offline, only a toast appears and the
        // callback is never called.
        if (user == null) {
            Toast.makeText(context, context.getString(R.string.user_not_logged_in), Toast.LENGTH_SHORT).show();
            return;
        }
        userId = user.getUid();
        if (!NetworkUtils.isOnline()) {
            Toast.makeText(context, context.getString(R.string.failed_to_connect_to_server), Toast.LENGTH_SHORT).show();
            return;
        }
        isPrivate = priv;
        type = tp;
        name = n;
        itemId = id;

        final com.google.firebase.storage.FirebaseStorage storage = com.google.firebase.storage.FirebaseStorage.getInstance();
        storageRef = storage.getReference();

        // For example, type 8, private, itemId "abc" gives storagePath "privatecourses/<uid>/" and
        // fileName "abc.koc"; a public map uses TextUtil.encodeName(itemId) with ".koe", and
        // results add resultTitle as one more folder level.
        switch (type) {
            case 4:
                category = "map";
                displayName = name;
                folder = "/gpsorienteering/mapids";
                if (isPrivate) {
                    storagePath = "privatemaps/" + userId + "/";
                    resourceType = "private_maps";
                    fileName = itemId + ".koc";
                } else {
                    storagePath = "protectedmaps/";
                    resourceType = "published_maps";
                    fileName = TextUtil.encodeName(itemId) + ".koe";
                }
                break;
            case 8:
                category = "course";
                displayName = name;
                folder = "/gpsorienteering/courses";
                if (isPrivate) {
                    storagePath = "privatecourses/" + userId + "/";
                    resourceType = "private_courses";
                } else {
                    storagePath = "protectedcourses/";
                    resourceType = "published_courses";
                }
                fileName = itemId + ".koc";
                break;
            case 12:
                category = "result";
                resultTitle = resTitle;
                displayName = resultTitle;
                folder = "/gpsorienteering/result";
                if (isPrivate) {
                    storagePath = "privateresult/" + userId + "/" + resultTitle + "/";
                    resourceType = "private_results";
                } else {
                    storagePath = "protectedresult/" + resultTitle + "/";
                    resourceType = "published_results";
                }
                fileName = itemId + ".koc";
                break;
            // An unknown type keeps the earlier or default path values and still runs the storage
            // lookup.
            default:
                break;
        }

        // Clears files left from an earlier run before this upload adds any.
        pendingFiles.clear();
        final com.google.firebase.storage.StorageReference fileStorage = storageRef.child(storagePath + fileName);
        // Asks storage for the download URL of the target path; the attached success and failure
        // listeners decide what happens next.
        Task listAllTask = fileStorage.getDownloadUrl();
        listAllTask.addOnSuccessListener(new DownloadSuccessListener(this)).addOnFailureListener(new FailureListener(this));
    }

    /*
     * The target already exists on the server, so this upload is an update of it
     */
    final void prepareUpload() {
        finished = true;
    }

    /*
     * Collect the files to upload for the current type
     */
    static void buildFileList(CourseUploader o) {
        // Type 4 sends the calibration XML named after itemId plus the map file named by
        // MapFileName, type 8 sends "<name>(<itemId>).gpx", and type 12 sends "<name>.gpx"; any
        // other type starts nothing, so no callback fires.
        switch (o.type) {
            case 4:
                final MapFileName targetFile = new MapFileName(o.itemId);
                final String array[] = (new String[]{o.itemId + ".xml", targetFile.getFileName(o.context)});
                o.startUpload(array);
                break;
            case 8:
                o.startUpload((new String[]{o.name + "(" + o.itemId + ").gpx"}));
                break;
            case 12:
                // The source GPX is queued for deletion only when folder is exactly
                // "/gpsorienteering".
                if (o.folder.equals("/gpsorienteering")) {
                    o.pendingFiles.add(o.folder + "/" + o.name + ".gpx");
                }
                o.startUpload((new String[]{o.name + ".gpx"}));
                break;
            default:
                break;
        }
    }

    static void writeArchive(CourseUploader o, String[] files) {

        try {
            // The uncompressed "<itemId>.kof" is written under gpsorienteering in the files
            // directory and queued for deletion straight away.
            String name = o.itemId + ".kof";
            File kofOutputFile = null;

            File dir = o.context.getFilesDir();
            kofOutputFile = new File(dir + "/gpsorienteering/" + name);
            o.pendingFiles.add("/gpsorienteering/" + name);

            // Header: file count, then length-prefixed name and size of each file
            FileOutputStream kofWithoutCompressFileOutputStreamOfStream = new FileOutputStream(kofOutputFile);
            // Header format: the count and ':', then for each file the name's UTF-8 byte length
            // and ':', the name bytes, and the size in decimal with ':'. For example, one 120-byte
            // "a.gpx" gives "1:5:a.gpx120:" followed by its 120 content bytes.
            kofWithoutCompressFileOutputStreamOfStream.write((java.lang.Integer.toString(files.length) + ":").getBytes("UTF-8"));

            for (String file : files) {
                File tempFile = new File(dir + o.folder + "/" + file);
                // replaceFirst takes a regex, so the "." matches any character and the first
                // "punchonly" is removed together with the character after it, e.g.
                // "runpunchonly.gpx" becomes "run.gpx"; only the stored name changes, and the file
                // is still read under its own name.
                file = file.replaceFirst("punchonly.", ".");
                // For maps, the stored name is the map name plus the last four characters, e.g.
                // "1234.xml" with name "Forest" becomes "Forest.xml".
                if (o.type == 4) {
                    file = o.name + file.substring(file.length() - 4);
                }
                byte[] fileName = file.getBytes("UTF-8");
                kofWithoutCompressFileOutputStreamOfStream.write((Integer.toString(fileName.length) + ":").getBytes("UTF-8"));
                kofWithoutCompressFileOutputStreamOfStream.write(fileName);
                // The size is read before copying; a missing file reports 0 here and is caught in
                // the copy loop below.
                kofWithoutCompressFileOutputStreamOfStream.write((Long.toString(tempFile.length()) + ":").getBytes("UTF-8"));
            }

            try {
                for (String file : files) {
                    File tempFile = new File(dir + o.folder + "/" + file);
                    // A missing file aborts the archive, and for a private item it is also removed
                    // from the saved SharingStore before the upload ends with create_file_failed.
                    if (tempFile.exists()) {
                        FileInputStream out = new FileInputStream(tempFile);
                        o.copyStream(out, kofWithoutCompressFileOutputStreamOfStream);
                    } else {
                        if (o.isPrivate) {
                            SharingStore privateItems = new SharingStore(o.context);
                            privateItems.removePrivateItem(o.itemId);
                            privateItems.save(o.context);
                        }
                        kofWithoutCompressFileOutputStreamOfStream.close();
                        o.finishWithResult(o.context.getString(R.string.create_file_failed));
                        return;
                    }
                }
            } catch (Exception e) {
                kofWithoutCompressFileOutputStreamOfStream.close();
                o.finishWithResult(o.context.getString(R.string.create_file_failed));
                return;
            }
            kofWithoutCompressFileOutputStreamOfStream.close();

            File outputFile = new File(dir + "/gpsorienteering/" + o.fileName);
            o.pendingFiles.add("/gpsorienteering/" + o.fileName);
            FileInputStream in = new FileInputStream(kofOutputFile);

            // Every case except a published map is deflated in zlib format; a published map is
            // AES-encrypted instead.
            if (o.type != 4 || o.isPrivate) {
                FileOutputStream out = new FileOutputStream(outputFile);
                DeflaterOutputStream deflaterOut = new DeflaterOutputStream(out);
                byte[] buffer = new byte[512];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    deflaterOut.write(buffer, 0, len);
                }
                deflaterOut.finish();
                deflaterOut.close();
                in.close();
            } else {
                try {
                    // AES accepts only 16-, 24- or 32-byte keys, so an itemId whose encoded length
                    // is not 8, 12 or 16 bytes makes init throw, and the upload ends with
                    // encryption_failed.
                    final SecretKeySpec key = new SecretKeySpec((o.itemId + o.itemId).getBytes(), "AES");
                    final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    FileOutputStream out = new FileOutputStream(outputFile);
                    CipherOutputStream cipherOut = new CipherOutputStream(out, cipher);
                    byte[] buffer = new byte[512];
                    int len;
                    while ((len = in.read(buffer)) != -1)
                        cipherOut.write(buffer, 0, len);
                    cipherOut.close();
                    in.close();
                } catch (Exception e) {
                    in.close();
                    o.finishWithResult(o.context.getString(R.string.encryption_failed));
                    return;
                }
            }
            // Uploads the converted archive to storagePath plus fileName; a failure goes to
            // finishWithResult through UploadFailureListener, and a success goes to
            // FileDeleteSuccessListener in mode 1.
            Uri file = Uri.fromFile(outputFile);
            final com.google.firebase.storage.StorageReference uploadRef = o.storageRef.child(o.storagePath + o.fileName);
            final com.google.firebase.storage.StorageTask uploadTask = uploadRef.putFile(file);
            uploadTask.addOnFailureListener(new UploadFailureListener(o));
            uploadTask.addOnSuccessListener(new FileDeleteSuccessListener(o, 1));
        } catch (SocketException e) {
            o.finishWithResult(e.getMessage());
        } catch (UnknownHostException e) {
            o.finishWithResult(e.getMessage());
        } catch (IOException e) {
            o.finishWithResult(e.getMessage());
        }
    }
}
