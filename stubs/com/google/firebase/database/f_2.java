// Stands in for Firebase Realtime Database's FirebaseDatabase under its minified name
// (com.google.firebase.database.f_2): getInstance, getReference and getReference(path).
package com.google.firebase.database;

public class f_2 {
    f_2() {
    }

    public static f_2 b() {
        return FirebaseDatabase.getInstance();
    }

    public DatabaseReference c() {
        return new DatabaseReference("");
    }

    public DatabaseReference d(String path) {
        return c().i(path);
    }
}
