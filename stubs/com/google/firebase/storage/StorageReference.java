// Stands in for Firebase Storage's StorageReference (com.google.firebase.storage); its minified
// members are in o_2, the same class under its minified name.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class StorageReference extends o_2 {
    StorageReference(String path) {
        super(path);
    }

    public StorageReference child(String child) {
        return a(child);
    }

    public Task<Void> delete() {
        return file().delete() ? Task.forResult(null) : Task.forException(notFound());
    }
}
