// Stand-in for Firebase Realtime Database (firebase-database is not served and its server is out of
// reach): a JSON-like tree held in memory, seeded from the classpath resource firebase-seed.json
// (stubs/resources). Integral numbers are kept as Long, fractional ones as Double, as the real
// database returns them. Listeners are called on the main looper, after the call that registered
// them or the write that changed their data has returned, as with the real SDK.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    static final Gson GSON = new Gson();
    private static final String SEED = "firebase-seed.json";
    private static FirebaseDatabase instance;

    private Object root;
    private final List<Registration> listeners = new ArrayList<>();

    private static final class Registration {
        final DatabaseReference ref;
        final ValueEventListener listener;

        Registration(DatabaseReference ref, ValueEventListener listener) {
            this.ref = ref;
            this.listener = listener;
        }
    }

    private final FirebaseApp app;

    private FirebaseDatabase(FirebaseApp app, Object root) {
        this.app = app;
        this.root = root;
    }

    /** The database of the default FirebaseApp, seeded afresh for each new app. */
    public static synchronized FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseDatabase(app, loadSeed());
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, segments(path));
    }

    // ---- the tree ----

    synchronized void write(List<String> path, Object value) {
        List<Object> before = new ArrayList<>();
        for (Registration r : listeners) {
            before.add(read(r.ref.path));
        }
        // Gson serializes the object's own fields, whereas the real SDK maps public fields and
        // getters, so a custom class may be stored differently.
        root = put(root, path, 0, normalize(GSON.toJsonTree(value)));
        for (int i = 0; i < listeners.size(); i++) {
            Registration r = listeners.get(i);
            Object now = read(r.ref.path);
            if (!Objects.equals(before.get(i), now)) {
                deliver(r.ref, r.listener, now);
            }
        }
    }

    synchronized void listen(DatabaseReference ref, ValueEventListener listener, boolean once) {
        if (!once) {
            // Registrations are never dropped, since this stub has no removeEventListener, unlike
            // the real DatabaseReference.
            listeners.add(new Registration(ref, listener));
        }
        deliver(ref, listener, read(ref.path));
    }

    private Object read(List<String> path) {
        Object node = root;
        for (String segment : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return copy(node);
    }

    /** Returns node with value set at path[index..]; empty inner nodes vanish, as in the real database. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        Map<String, Object> map = node instanceof Map
                ? (Map<String, Object>) node : new LinkedHashMap<>();
        String key = path.get(index);
        Object child = put(map.get(key), path, index + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    private static void deliver(DatabaseReference ref, ValueEventListener listener, Object value) {
        final DataSnapshot snapshot = new DataSnapshot(ref.key(), value);
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }

    // ---- helpers shared with DataSnapshot / DatabaseReference ----

    static List<String> segments(String path) {
        List<String> result = new ArrayList<>();
        if (path != null) {
            for (String s : path.split("/")) {
                if (!s.isEmpty()) {
                    result.add(s);
                }
            }
        }
        return result;
    }

    /** Deep copy of a tree value, so callers never hold the live tree. */
    static Object copy(Object node) {
        if (node instanceof Map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                result.put(String.valueOf(e.getKey()), copy(e.getValue()));
            }
            return result;
        }
        return node;
    }

    /** JSON to tree value: objects (and arrays, keyed "0", "1", ...) become maps; nulls vanish. */
    static Object normalize(JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (json.isJsonPrimitive()) {
            JsonPrimitive p = json.getAsJsonPrimitive();
            if (p.isBoolean()) {
                return p.getAsBoolean();
            }
            if (p.isNumber()) {
                BigDecimal d = p.getAsBigDecimal();
                try {
                    return d.stripTrailingZeros().scale() <= 0 ? (Object) d.longValueExact() : (Object) d.doubleValue();
                } catch (ArithmeticException tooBig) {
                    return d.doubleValue();
                }
            }
            return p.getAsString();
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (json.isJsonArray()) {
            for (int i = 0; i < json.getAsJsonArray().size(); i++) {
                Object v = normalize(json.getAsJsonArray().get(i));
                if (v != null) {
                    map.put(String.valueOf(i), v);
                }
            }
        } else {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                Object v = normalize(e.getValue());
                if (v != null) {
                    map.put(e.getKey(), v);
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static Object loadSeed() {
        try (InputStream in = FirebaseDatabase.class.getClassLoader().getResourceAsStream(SEED)) {
            if (in == null) {
                throw new IllegalStateException(SEED + " is not on the classpath");
            }
            return normalize(new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read " + SEED, e);
        }
    }
}
