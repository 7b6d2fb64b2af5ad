// Not a Firebase class: the engine of the Realtime Database stand-in. A JSON tree kept in memory,
// loaded on first use from database.json in the store folder (com.google.firebase.LocalStore) and
// saved after each write; value listeners are called on the main looper, continuous ones again
// whenever the value they listen to changes.
package com.google.firebase.database;

import com.google.firebase.LocalStore;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class LocalTree {
    private static final String FILE = "database.json";
    private static JSONObject root;
    private static final List<Registration> registrations = new ArrayList<>();

    /** Firebase's key order: keys that are integers first, by value, then the others as text. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean continuous;
        // The store it listens to: a listener hears only the store (the server) it was added on.
        final String store = LocalStore.dir().getPath();
        boolean delivered;
        Object last;

        Registration(Query query, ValueEventListener listener, boolean continuous) {
            this.query = query;
            this.listener = listener;
            this.continuous = continuous;
        }
    }

    private LocalTree() {
    }

    private static Integer asInt(String key) {
        try {
            return key.matches("-?[0-9]{1,10}") ? Integer.valueOf(key) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) parts.add(part);
        }
        return parts;
    }

    static String join(String path, String child) {
        List<String> parts = split(path);
        parts.addAll(split(child));
        return String.join("/", parts);
    }

    /** The tree; when it was read again after a change by others, continuous listeners hear of it. */
    private static JSONObject root() {
        JSONObject loaded = LocalStore.load(FILE);
        if (loaded != root) {
            root = loaded;
            changed();
        }
        return root;
    }

    private static void changed() {
        String store = LocalStore.dir().getPath();
        registrations.removeIf(r -> !r.store.equals(store));
        for (Registration r : registrations) {
            if (r.continuous) LocalStore.post(() -> deliver(r));
        }
    }

    /** A copy of the value at the path as snapshots give it, or null. */
    static synchronized Object get(String path) {
        Object node = root();
        for (String part : split(path)) {
            node = node instanceof JSONObject ? ((JSONObject) node).opt(part) : null;
        }
        return toJava(node);
    }

    static synchronized void set(String path, Object value) {
        Object json = toJson(value);
        List<String> parts = split(path);
        if (parts.isEmpty()) {
            root = json instanceof JSONObject ? (JSONObject) json : new JSONObject();
        } else {
            List<JSONObject> chain = new ArrayList<>();
            JSONObject node = root();
            for (String part : parts.subList(0, parts.size() - 1)) {
                chain.add(node);
                Object next = node.opt(part);
                if (!(next instanceof JSONObject)) {
                    next = new JSONObject();
                    LocalStore.put(node, part, next);
                }
                node = (JSONObject) next;
            }
            chain.add(node);
            String last = parts.get(parts.size() - 1);
            if (json == null) node.remove(last);
            else LocalStore.put(node, last, json);
            // Firebase keeps no empty nodes: remove the parents that the write left empty.
            for (int i = chain.size() - 1; i > 0 && chain.get(i).length() == 0; i--) {
                chain.get(i - 1).remove(parts.get(i - 1));
            }
        }
        LocalStore.save(FILE, root);
        changed();
    }

    static synchronized void listen(Query query, ValueEventListener listener, boolean continuous) {
        Registration r = new Registration(query, listener, continuous);
        registrations.add(r);
        LocalStore.post(() -> deliver(r));
    }

    static synchronized void remove(Query query, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && r.query.sameAs(query));
    }

    private static void deliver(Registration r) {
        DataSnapshot snapshot;
        synchronized (LocalTree.class) {
            if (!registrations.contains(r)) return;
            snapshot = r.query.snapshot();
            if (r.delivered && Objects.equals(snapshot.getValue(), r.last)) return;
            r.delivered = true;
            r.last = snapshot.getValue();
            if (!r.continuous) registrations.remove(r);
        }
        r.listener.onDataChange(snapshot);
    }

    private static Object toJava(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).opt(key)));
            }
            return map;
        }
        if (json instanceof Integer || json instanceof Long) return ((Number) json).longValue();
        if (json instanceof Number) {
            double d = ((Number) json).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e15 ? (Object) (long) d : (Object) d;
        }
        return json;
    }

    /** A value given to setValue in the tree's form; null for nothing (null or no children). */
    private static Object toJson(Object value) {
        if (value instanceof Map || value instanceof Collection) {
            JSONObject json = new JSONObject();
            int index = 0;
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    Object child = toJson(e.getValue());
                    if (child != null) LocalStore.put(json, String.valueOf(e.getKey()), child);
                }
            } else {
                for (Object item : (Collection<?>) value) {
                    Object child = toJson(item);
                    if (child != null) LocalStore.put(json, Integer.toString(index), child);
                    index++;
                }
            }
            return json.length() == 0 ? null : json;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Character) return value.toString();
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Double) {
            return value;
        }
        throw new IllegalArgumentException("Cannot store a " + value.getClass().getName() + " in the database");
    }
}
