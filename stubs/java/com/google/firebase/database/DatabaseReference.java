// Stand-in for Firebase Realtime Database's DatabaseReference (firebase-database is not served): a
// path into the in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseReference {
    private final FirebaseDatabase database;
    final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = Collections.unmodifiableList(path);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.segments(pathString));
        return new DatabaseReference(database, childPath);
    }

    /** Replaces the node's data (null removes it); value listeners on affected paths fire again. */
    public Task<Void> setValue(Object value) {
        database.write(path, value);
        // The task is already complete, whereas the real SDK completes it only once the server
        // confirms the write.
        return Tasks.forResult(null);
    }

    /** Delivers the current data once, asynchronously on the main looper. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, true);
    }

    /** Delivers the current data now (asynchronously) and again after every change under this path. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}
