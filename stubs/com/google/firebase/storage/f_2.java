// Stands in for Firebase Storage's FirebaseStorage under its minified name
// (com.google.firebase.storage.f_2): getInstance and getReference.
package com.google.firebase.storage;

public class f_2 {
    f_2() {
    }

    public static f_2 d() {
        return FirebaseStorage.getInstance();
    }

    public StorageReference f() {
        return new StorageReference("");
    }
}
