// Stands in for Firebase Realtime Database's FirebaseDatabase (com.google.firebase.database): the local
// tree of LocalTree; its minified members are in f_2.
package com.google.firebase.database;

public class FirebaseDatabase extends f_2 {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return c();
    }

    public DatabaseReference getReference(String path) {
        return d(path);
    }
}
