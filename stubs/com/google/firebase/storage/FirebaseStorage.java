// Stands in for Firebase Storage's FirebaseStorage (com.google.firebase.storage): files kept in the
// storage/ subfolder of the stand-ins' store folder (com.google.firebase.LocalStore).
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
