// Stands in for Firebase Realtime Database's Query (com.google.firebase.database): a place in LocalTree,
// read in key order, from a start key if one is given.
package com.google.firebase.database;

import java.util.Objects;
import java.util.TreeMap;

public class Query {
    final String path;
    final String startAt;

    Query(String path, String startAt) {
        this.path = path;
        this.startAt = startAt;
    }

    public Query orderByKey() {
        return new Query(path, startAt);
    }

    public Query startAt(String key) {
        return new Query(path, key);
    }

    /** Calls the listener once with the value here. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        LocalTree.listen(this, listener, false);
    }

    public void addValueEventListener(ValueEventListener listener) {
        LocalTree.listen(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        LocalTree.remove(this, listener);
    }

    boolean sameAs(Query other) {
        return path.equals(other.path) && Objects.equals(startAt, other.startAt);
    }

    /** The value that a snapshot of this query holds now. */
    DataSnapshot snapshot() {
        Object value = LocalTree.get(path);
        if (startAt != null && value instanceof TreeMap) {
            TreeMap<String, Object> children = (TreeMap<String, Object>) value;
            children.headMap(startAt).clear();
            if (children.isEmpty()) value = null;
        }
        return new c_2(path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1), value);
    }
}
