// Stands in for Firebase Realtime Database's DataSnapshot (com.google.firebase.database), with the
// members the code calls under their minified names too (the class is also named c_2): a copy of the
// value at a place of LocalTree, maps ordered by key, whole numbers as Long.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String e() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public Object g() {
        return value;
    }

    /** The value as the type: numbers are converted to Integer, Long or Double. */
    public <T> T h(Class<T> type) {
        Object v = value;
        if (v instanceof Number) {
            Number n = (Number) v;
            if (type == Integer.class) v = n.intValue();
            else if (type == Long.class) v = n.longValue();
            else if (type == Double.class) v = n.doubleValue();
        }
        return type.cast(v);
    }

    public boolean exists() {
        return value != null;
    }

    public boolean c() {
        return exists();
    }

    public DataSnapshot child(String path) {
        return b(path);
    }

    public c_2 b(String path) {
        Object v = value;
        String name = key;
        for (String part : LocalTree.split(path)) {
            v = v instanceof Map ? ((Map<?, ?>) v).get(part) : null;
            name = part;
        }
        return new c_2(name, v);
    }

    public boolean j(String path) {
        return b(path).exists();
    }

    public Iterable<DataSnapshot> getChildren() {
        return new ArrayList<DataSnapshot>(d());
    }

    public List<c_2> d() {
        List<c_2> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new c_2((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }
}
