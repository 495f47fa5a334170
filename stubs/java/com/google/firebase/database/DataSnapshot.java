// Stand-in for Firebase Realtime Database's DataSnapshot (firebase-database is not served): an
// immutable copy of one node of the in-memory tree of FirebaseDatabase. Values are Map<String,Object>
// for inner nodes and Long, Double, Boolean or String for leaves.
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    /** The node's value: a Map for an inner node, else Long, Double, Boolean or String; null if absent. */
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    /** Maps the node onto valueType by field names (Gson); null if the node does not exist. */
    public <T> T getValue(Class<T> valueType) {
        if (value == null) {
            return null;
        }
        // Gson fills fields directly; Firebase's own mapper also needs a no-argument constructor.
        return FirebaseDatabase.GSON.fromJson(FirebaseDatabase.GSON.toJsonTree(value), valueType);
    }

    /** The snapshot of the child at the relative path ("a" or "a/b"); an absent child does not exist. */
    public DataSnapshot child(String path) {
        Object node = value;
        String childKey = key;
        for (String segment : FirebaseDatabase.segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
            childKey = segment;
        }
        return new DataSnapshot(childKey, node);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
