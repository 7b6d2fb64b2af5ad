// Stands in for Firebase Realtime Database's DatabaseReference (com.google.firebase.database); its
// minified members are in e_2, the same class under its minified name.
package com.google.firebase.database;

public class DatabaseReference extends e_2 {
    DatabaseReference(String path) {
        super(path);
    }

    public DatabaseReference child(String path) {
        return i(path);
    }

    public void setValue(Object value) {
        k(value);
    }
}
