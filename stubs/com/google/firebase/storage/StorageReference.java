// Stands in for Firebase Storage's StorageReference (com.google.firebase.storage): child, download URL,
// get to a local file, put a local file, delete. The file is storage/<path> in the store folder; a
// missing one fails with StorageException.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.LocalStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String child) {
        String joined = (path + "/" + child).replaceAll("/+", "/");
        return new StorageReference(joined.startsWith("/") ? joined.substring(1) : joined);
    }

    File file() {
        return new File(new File(LocalStore.dir(), "storage"), path);
    }

    StorageException notFound() {
        return new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location: " + path);
    }

    /** The download URL: the stored file's Uri. */
    public Task<Uri> getDownloadUrl() {
        File stored = file();
        return stored.isFile() ? Task.forResult(Uri.fromFile(stored)) : Task.forException(notFound());
    }

    /** Gets the stored file to the local file. */
    public FileDownloadTask getFile(Uri local) {
        if (!file().isFile()) return new FileDownloadTask(null, notFound());
        Exception failure = copy(file(), new File(local.getPath()));
        return new FileDownloadTask(failure == null ? new FileDownloadTask.TaskSnapshot() : null, failure);
    }

    /** Puts the local file in the store. */
    public UploadTask putFile(Uri local) {
        Exception failure = copy(new File(local.getPath()), file());
        return new UploadTask(failure == null ? new UploadTask.TaskSnapshot() : null, failure);
    }

    private static Exception copy(File from, File to) {
        try {
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return null;
        } catch (IOException e) {
            return new StorageException(StorageException.ERROR_UNKNOWN, e.toString());
        }
    }

    public Task<Void> delete() {
        return file().delete() ? Task.forResult(null) : Task.forException(notFound());
    }
}
