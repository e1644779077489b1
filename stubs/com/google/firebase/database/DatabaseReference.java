/* Stand-in for the Firebase Realtime Database (not available here): an in-memory tree on this device, with value listeners. */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A reference to a path: a child reference, setting the value (with or without a completion listener), adding and
 * removing value listeners, the database.
 */
public class DatabaseReference {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference reference);
    }

    static class Registration {
        final List<String> path;
        final ValueEventListener listener;

        Registration(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String child) {
        List<String> childPath = new ArrayList<>(path);
        for (String part : child.split("/")) if (!part.isEmpty()) childPath.add(part);
        return new DatabaseReference(database, childPath);
    }

    public FirebaseDatabase getDatabase() { return database; }

    /**
     * Already complete on return, as the write stays in memory; Firebase completes it when the
     * server accepts the write.
     */
    public Task<Void> setValue(Object value) {
        set(value);
        return Tasks.forResult(null);
    }

    public void setValue(Object value, CompletionListener listener) {
        set(value);
        if (listener != null) post(() -> listener.onComplete(null, this));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Registration registration = new Registration(path, listener);
        synchronized (database) { database.listeners.add(registration); }
        notify(registration);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (database) { database.listeners.removeIf(r -> r.listener == listener); }
    }

    @SuppressWarnings("unchecked")
    private void set(Object value) {
        List<Registration> affected = new ArrayList<>();
        synchronized (database) {
            Map<String, Object> node = database.root;
            for (int i = 0; i < path.size() - 1; i++) {
                Object next = node.get(path.get(i));
                if (!(next instanceof Map)) {
                    next = new HashMap<String, Object>();
                    node.put(path.get(i), next);
                }
                node = (Map<String, Object>) next;
            }
            Object copy = copy(value);
            // Removing a last child leaves an empty map, read as such from above; Firebase keeps
            // no empty nodes and reports null.
            if (path.isEmpty()) {
                database.root.clear();
                if (copy instanceof Map) database.root.putAll((Map<String, Object>) copy);
            } else if (copy == null) node.remove(path.get(path.size() - 1));
            else node.put(path.get(path.size() - 1), copy);
            // Every listener at, above or below this path is told, even if its value is unchanged;
            // Firebase fires only on a change.
            for (Registration r : database.listeners) if (related(r.path, path)) affected.add(r);
        }
        for (Registration r : affected) notify(r);
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put(String.valueOf(e.getKey()), copy(e.getValue()));
        return map;
    }

    private void notify(Registration registration) {
        Object value;
        synchronized (database) {
            value = database.root;
            for (String part : registration.path) value = value instanceof Map ? ((Map<?, ?>) value).get(part) : null;
            value = copy(value);
        }
        final DataSnapshot snapshot = new DataSnapshot(value);
        post(() -> registration.listener.onDataChange(snapshot));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
