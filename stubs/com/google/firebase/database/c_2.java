// Stands in for Firebase Realtime Database's DataSnapshot under its minified name
// (com.google.firebase.database.c_2); every snapshot the stand-in hands out is one.
package com.google.firebase.database;

public class c_2 extends DataSnapshot {
    c_2(String key, Object value) {
        super(key, value);
    }
}
