// Not a Firebase class: the store shared by the Firebase stand-ins (Database, Auth, Storage). It is the
// folder named by the system property firebase.stub.dir (default: firebase-stub under java.io.tmpdir);
// JSON files in it hold the database tree and the accounts, its storage/ subfolder the stored files.
package com.google.firebase;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class LocalStore {
    private static final Map<String, JSONObject> cache = new HashMap<>();
    private static final Map<String, String> stamps = new HashMap<>();

    private LocalStore() {
    }

    public static File dir() {
        String dir = System.getProperty("firebase.stub.dir",
                new File(System.getProperty("java.io.tmpdir"), "firebase-stub").getPath());
        File folder = new File(dir);
        folder.mkdirs();
        return folder;
    }

    /**
     * The JSON object saved under the name in the folder (empty if there is none), kept in memory and
     * read again when the file was changed by others since this process last read or wrote it.
     */
    public static synchronized JSONObject load(String name) {
        File file = new File(dir(), name);
        if (!stamp(file).equals(stamps.get(name))) {
            try {
                cache.put(name, file.exists()
                        ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                        : new JSONObject());
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
            stamps.put(name, stamp(file));
        }
        return cache.get(name);
    }

    public static synchronized void save(String name, JSONObject json) {
        File file = new File(dir(), name);
        try {
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
        cache.put(name, json);
        stamps.put(name, stamp(file));
    }

    private static String stamp(File file) {
        return file.getPath() + " " + file.lastModified() + " " + file.length();
    }

    public static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Runs r on the main looper, where Firebase calls its listeners. */
    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
