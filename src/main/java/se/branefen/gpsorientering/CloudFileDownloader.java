/*
 * Downloads one packed archive from Firebase Storage for a map (type 4), a course (type 8) or a
 * result (type 12), unpacks it into the app's files directory and reports back through an
 * AbortListener. download stores the request in the instance fields, picks the remote and local
 * folders from type and privacy, and starts the storage download with success and failure
 * listeners that are given this instance. decryptAndExtract turns the downloaded file into a .kof
 * container, by AES decryption for non-private maps and by inflating for everything else, and then
 * splits that container into the files it lists. Each temporary path goes into pendingFiles.
 * cleanupAndNotify deletes those files and passes mapName, the result flag and errorMessage to the
 * listener, so download must have set context and callback first.
 */
package se.branefen.gpsorientering;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

import app.mapimport.AbortListener;
import app.mapimport.GpxFileFilter;
import app.mapimport.PathUtil;
import util.TextUtil;

import static app.mapimport.PathUtil.closeQuietly;

/**
 * Each call to download overwrites the request fields and clears pendingFiles, so one instance
 * tracks one download at a time.
 */
public final class CloudFileDownloader {

    private com.google.firebase.storage.StorageReference storageReference;
    private String remotePath = "";
    private String localDir = "";
    /**
     * Paths relative to the files directory, each starting with /gpsorienteering/, for the
     * downloaded archive and the extracted .kof; cleanupAndNotify deletes them.
     */
    private Vector pendingFiles = new Vector();
    private String name = "";
    private boolean isPrivate;
    /**
     * Kind of download, 4 for maps, 8 for courses and 12 for results; it selects the remote
     * folder, the local folder and how decryptAndExtract unpacks and names the files.
     */
    private int type;
    /**
     * Read only when writing results, where it keeps each entry's own name, and when registering
     * with SharingStore.
     */
    private boolean withRoute = false;

    Context context = null;
    private AbortListener callback = null;
    String mapName = "";
    /**
     * Holds the failure text, or after a successful decryptAndExtract the base name of the last
     * archive entry; it is passed on as the third argument of onFinished.
     */
    String errorMessage = "";
    /**
     * Replaced by the signed-in user's uid in download and used in the private remote paths.
     */
    private String userId = "undefined";
    
    /**
     * Reads single-byte characters up to the next ':' or the end of the stream and returns them
     * behind a leading "0", so "12:" yields "012" and an empty field yields "0", which parseInt
     * reads as 12 and 0. The colon is consumed. On an I/O error the digits read so far are
     * returned and errorMessage is set.
     */
    private String readNumber(FileInputStream fin) {
        String retVal = "0";
        try {
            int i = fin.read();
            while (i != -1) {
                char c = (char)i;
                if (c == ':')
                    break;
                retVal = retVal + c;            	
                i = fin.read();
            }
        }
        catch(IOException ioe) {
            errorMessage = ioe.getMessage();
        }
        catch(NullPointerException npe) {
            // A null stream lands here; the parse_failed text is stored and "0" is returned.
            errorMessage = context.getString(R.string.parse_failed) + " (readNumber)";
        }
        return retVal;
    }
    
    /**
     * Deletes every pending file under the files directory, ignoring failed deletes, empties the
     * list and then calls onFinished exactly once.
     */
    static void cleanupAndNotify(CloudFileDownloader dl, boolean res) {
        File file;
        File dest = dl.context.getFilesDir();

        // Clean up temporary files
        for(Object objFn : dl.pendingFiles) {
            String fn = (String) objFn;
            file = new File(PathUtil.joinPath(dest, fn));
            file.delete();
        }
        dl.pendingFiles.clear();
        dl.callback.onFinished(dl.mapName, res, dl.errorMessage);
    	
    }

    /**
     * Unpacks fout into <files>/gpsorienteering/<filename>.kof and splits that container into
     * localDir. The container starts with an entry count, then for each entry a name length, the
     * UTF-8 name and a byte length, with each number ended by ':'; the entry bodies follow the
     * table in the same order. For example "1:5:x.gpx3:abc" holds one entry, x.gpx, with the body
     * abc. Returns true on success, or false with errorMessage set.
     */
    static boolean decryptAndExtract(CloudFileDownloader dl, String filename, File fout) {
        File dest = dl.context.getFilesDir();
        File fKof = new File(dest + "/gpsorienteering/" + filename + ".kof");
        // Registered before any work, so cleanupAndNotify also removes a partial .kof after a
        // failure.
        dl.pendingFiles.add(("/gpsorienteering/" + filename + ".kof"));
        if (dl.type == 4 && !dl.isPrivate) { // Karta, mapId, (protected) must be decrypted
            // The downloaded file is a binary file encrypted (AES) with a key consisting of the file name twice
            FileInputStream cis = null;
            FileOutputStream fos = null;
            try {
                String keyString = filename + filename;
                // AES accepts only 16, 24 or 32 byte keys, so filename must encode to 8, 12 or 16
                // bytes in the platform charset; any other length fails in init and takes the
                // catch below.
                SecretKeySpec key = new SecretKeySpec(keyString.getBytes(), "AES");
                Cipher decipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                decipher.init(Cipher.DECRYPT_MODE, key);
                cis = new FileInputStream(fout);
                CipherInputStream fin = new CipherInputStream(cis, decipher);
                fos = new FileOutputStream(fKof);
                int bytesRead;
                byte buffer[] = new byte[512];
                while ((bytesRead = fin.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
                fin.close();
                fos.close();
            }
            catch(Exception e) {
                closeQuietly(cis);
                closeQuietly(fos);
                dl.errorMessage = dl.context.getString(R.string.decryption_failed);
                return false;
            }
        }
        else {  // All other file types must be uncompressed
            FileOutputStream fos = null;
            FileInputStream fin = null;
            try {
                fos = new FileOutputStream(fKof);
                int bytesRead;
                byte buffer[] = new byte[512];
                fin = new FileInputStream(fout);
                // InflaterInputStream with its default Inflater expects zlib-wrapped data; corrupt
                // input raises a ZipException, which the IOException catch handles.
                InflaterInputStream iis = new InflaterInputStream(fin);
                while ((bytesRead = iis.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
                iis.close();
                fos.close();
            }
            catch(IOException ioe) {
                closeQuietly(fin);
                closeQuietly(fos);
                dl.errorMessage = ioe.getMessage();
                return false;
            }
        }
        // Decode KOF file
        final int MAXBUF = 1024;
        byte barr[] = new byte[MAXBUF];
        FileOutputStream foutInner = null;
        FileInputStream fin = null;
        int c, toRead;
        String kofName = "";
        try {
            // Read number of files in KOF file
            fin = new FileInputStream(fKof);
            int seq = 0;
            // A count of 0 writes no files, yet the method still registers the download and
            // returns true with an empty kofName.
            int seqMax = Integer.parseInt(dl.readNumber(fin));
            // LabeledTimestamp is used here as a pair: label holds the entry name and timeMillis
            // holds its byte length.
            LabeledTimestamp[] fl = new LabeledTimestamp[seqMax];
            // Read table of contents for KOF file
            while (seq < seqMax) {
                int namlen = Integer.parseInt(dl.readNumber(fin));
                byte[] byteStr = new byte[namlen];
                toRead = namlen;
                // FileInputStream.read may return fewer bytes than requested, so the name is read
                // in a loop until all namlen bytes are in.
                while (toRead > 0) {
                    int idx = namlen - toRead; 
                    c = fin.read(byteStr, idx, toRead);
                    toRead -= c;            	
                }
                String nam = new String(byteStr, "UTF-8");
                int idx = nam.lastIndexOf('.');
                // After the loop kofName is the last entry's name without its final extension.
                kofName = nam.substring(0, idx);
                long len = Long.parseLong(dl.readNumber(fin));
                fl[seq] = new LabeledTimestamp(nam, len);
                seq++;
            }
            seq = 0;
            while (seq < seqMax) {
                String nam = fl[seq].label;
                // path is the name without its extension; a path such as "abcpunchonly" makes nam
                // "abc.gpx" below.
                String path = TextUtil.removeExtension(nam);
                // ext is the last four characters, such as ".gpx" or ".xml", which includes the
                // dot for three-letter extensions.
                String ext = nam.substring(nam.length() - 4);
                // Special handling if file is from "Punchonly" course
                if (path.endsWith("punchonly"))
                    nam = path.substring(0, path.lastIndexOf("punchonly")) + ".gpx";
                // For results with a route, or private results, each entry keeps its own name;
                // otherwise every entry is written to <filename>.gpx and kofName becomes filename.
                if (dl.type == 12) { 	// Result
                    if (dl.withRoute || dl.isPrivate)
                        foutInner = new FileOutputStream(fileInside(new File(dest + dl.localDir), nam));
                    else {
                        foutInner = new FileOutputStream(new File(dest + dl.localDir + "/" + filename + ".gpx"));
                        kofName = filename;
                    }
                }
                else if (dl.type == 8) {	// Course
                    // Course entries are renamed with TextUtil.courseFileName unless their path
                    // already ends with "(<filename>)".
                    if (!path.endsWith("(" + filename + ")"))
                        nam = TextUtil.courseFileName(path, filename);
                    String[] courseFiles;
                    File courseDir = new File(dest + "/gpsorienteering/courses");
                    courseFiles = courseDir.list(new GpxFileFilter("gpx"));
                    // list returns null when the folder is missing or unreadable, and then the
                    // cleanup is skipped.
                    if (courseFiles != null) { 
                        // Delete other local course files that carry the same id
                        for (int i = 0; i < courseFiles.length; i++) {
                            String cfile = courseFiles[i];
                            if (dl.getCourseName(cfile).equals(filename)) {
                                // Only files whose id equals filename but whose name differs from
                                // the new nam are deleted, so the file about to be written is
                                // kept.
                                if (!cfile.equals(nam)) {
                                    File cf = new File(dest, "/gpsorienteering/courses/" + cfile);
                                    cf.delete();
                                }
                            }
                        }
                    }
                    foutInner = new FileOutputStream(fileInside(new File(dest + dl.localDir), nam));
                }
                else
                    foutInner = new FileOutputStream(fileInside(new File(dest + dl.localDir), filename + ext));
                // Exactly the listed length is copied, which leaves the stream at the start of the
                // next body; the long length is cast to int.
                toRead = (int)fl[seq].timeMillis;
                while (toRead > 0) {
                    c = Math.min(toRead, MAXBUF);
                    c = fin.read(barr, 0, c);
                    foutInner.write(barr, 0, c);
                    toRead -= c;
                }
                foutInner.close();
                // For downloaded maps, store the map name in the calibration if it is missing
                if (dl.type == 4 && ext.equals(".xml") && !path.equals(filename)) {
                    MapCalibration mc = new MapCalibration(dl.context);
                    mc.loadMap(filename);
                    String cur = mc.getMapName();
                    if (cur.equals("")) { // Only if not old value previously present
                        mc.setMapName(kofName);
                        String u = mc.getUser();
                        mc.saveXml(u, false);
                    }
                }
                seq++;
            }
            fin.close();
            // Register shared public map or course
            if (!dl.isPrivate) {
                SharingStore store = new SharingStore(dl.context);
                store.addFile(dl.type, dl.withRoute, filename, kofName, dl.name);
                store.save(dl.context);
            }
            // On success errorMessage carries kofName instead of an error, for cleanupAndNotify to
            // pass to the listener.
            dl.errorMessage = kofName;
            return true;
        }
        catch (SocketException e) {
            dl.errorMessage = e.getMessage();
        }
        catch (UnknownHostException e) {
            dl.errorMessage = e.getMessage();
        }
        catch (IOException e) {
            dl.errorMessage = e.getMessage();
        }
        finally {
            closeQuietly(fin);
            closeQuietly(foutInner);
        }
        // Reached only through one of the IOException catches.
        return false;    	
    }

    /**
     * Rejects entry names whose canonical path leaves base, for example "../x.gpx". The added
     * separator stops a sibling folder such as "courses2" from matching "courses". The IOException
     * is reported through the caller's catch.
     */
    private static File fileInside(File base, String name) throws IOException {
        File f = new File(base, name);
        String basePath = base.getCanonicalPath() + File.separator;
        if (!f.getCanonicalPath().startsWith(basePath))
            throw new IOException("Invalid file name in archive: " + name);
        return f;
    }

    /**
     * Returns the id inside the trailing parentheses when exactly eight characters sit between
     * them and at least one character comes before, so "Name(12345678).gpx" gives "12345678",
     * while "(12345678)" with length 10 gives "--------".
     */
    private String getCourseName(String file) {
        file = TextUtil.removeExtension(file);
        int idx = -1;
        int len = file.length();
        if (len > 10) {
            idx = len - 10;
            char c = file.charAt(idx);
            if (c != '(')
                idx = -1;   // No valid start of course id
            else if (file.charAt(len - 1) != ')')
                idx = -1;   // No valid end of course id
        }
        if (idx < 0)
            return "--------"; // No valid extended format
        // Extract the part within the parentheses
        return file.substring(1 + idx, len - 1);
    }

    /**
     * Stores the request, requires a signed-in user and starts an asynchronous download whose
     * outcome arrives only through the registered listeners. Without a user a toast is shown and
     * the callback is never called.
     */
    public final void download(Context c, AbortListener al, boolean priv, int typ, String mapn, String pn, boolean withRoute) {
        context = c;
        callback = al;
        isPrivate = priv;
        mapName = mapn;
        name = pn;
        type = typ;
        this.withRoute = withRoute;
        // Clearing here drops paths left from an earlier download on this instance.
        pendingFiles.clear();
        storageReference = com.google.firebase.storage.FirebaseStorage.getInstance().getReference();
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser auth = mAuth.getCurrentUser();
        if (auth != null)
            userId = auth.getUid();
        else {
            Toast.makeText(context, context.getString(R.string.user_not_logged_in), Toast.LENGTH_SHORT).show();
            return;
        }
        // Any other type leaves remotePath and localDir with their earlier values.
        switch (type) {
         case 4: // Map
             if (priv)
                 remotePath = "privatemaps/" + userId + "/";
             else
                 remotePath = "protectedmaps/";
             localDir = "/gpsorienteering/mapids";
             break;
         case 8: // Course
             if (priv)
                 remotePath = "privatecourses/" + userId + "/";
             else
                 remotePath = "protectedcourses/";
             localDir = "/gpsorienteering/courses";
             break;
         case 12: // Result
             if (priv)
                 remotePath = "privateresult/" + userId + "/" + name + "/";
             else
                 remotePath = "protectedresult/" + name + "/";
             localDir = "/gpsorienteering/result";
             break;
        }
        // Start file download
        String kocName = mapName + ".koc";
        // Non-private maps are fetched as <encoded name>.koe and later decrypted; everything else
        // is <mapName>.koc and is later inflated.
        if (type == 4 && !priv)  // Karta, mapId, (protected)
            kocName = TextUtil.encodeName(mapName) + ".koe";
        File dest = context.getFilesDir();
        final File fout = new File(dest + "/gpsorienteering/" + kocName);
        // Registered before the download starts, so cleanupAndNotify removes this file too.
        pendingFiles.add(("/gpsorienteering/" + kocName));
        Uri file = Uri.fromFile(fout);
        com.google.firebase.storage.StorageReference ref = storageReference.child(remotePath + kocName);
        // getFile writes straight into fout asynchronously, and download returns before it
        // completes.
        com.google.firebase.storage.StorageTask uploadTask = ref.getFile(file);
        // Register observers to listen for when the download is done or if it fails
        uploadTask.addOnSuccessListener(new FirebaseUploadSuccessListener(this, fout));
        uploadTask.addOnFailureListener(new FileDeleteFailureListener(this, 1));

    }
}
