// Stands in for Firebase Realtime Database's DatabaseReference under its minified name
// (com.google.firebase.database.e_2): child, setValue, single and continuous value listeners, removal.
package com.google.firebase.database;

public class e_2 extends Query {
    e_2(String path) {
        super(path, null);
    }

    public DatabaseReference i(String path) {
        return new DatabaseReference(LocalTree.join(this.path, path));
    }

    public void k(Object value) {
        LocalTree.set(path, value);
    }

    public void a(ValueEventListener listener) {
        addListenerForSingleValueEvent(listener);
    }

    public void b(ValueEventListener listener) {
        addValueEventListener(listener);
    }

    public void f(ValueEventListener listener) {
        removeEventListener(listener);
    }
}
