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
 * A reference to a path: g(child) a child reference, k(value) set the value, l(value, listener) set it with a
 * completion listener, b(listener) add a value listener, e(listener) remove it, h() the database.
 */
public class b_2 {
    public interface b_3 {
        void a(x4.a_2 error, b_2 reference);
    }

    static class Registration {
        final List<String> path;
        final x4.h_2 listener;

        Registration(List<String> path, x4.h_2 listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    private final c_2 database;
    private final List<String> path;

    b_2(c_2 database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public b_2 g(String child) {
        List<String> childPath = new ArrayList<>(path);
        for (String part : child.split("/")) if (!part.isEmpty()) childPath.add(part);
        return new b_2(database, childPath);
    }

    public c_2 h() { return database; }

    public Task<Void> k(Object value) {
        set(value);
        return Tasks.forResult(null);
    }

    public void l(Object value, b_3 listener) {
        set(value);
        if (listener != null) post(() -> listener.a(null, this));
    }

    public void b(x4.h_2 listener) {
        Registration registration = new Registration(path, listener);
        synchronized (database) { database.listeners.add(registration); }
        notify(registration);
    }

    public void e(x4.h_2 listener) {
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
            if (path.isEmpty()) {
                database.root.clear();
                if (copy instanceof Map) database.root.putAll((Map<String, Object>) copy);
            } else if (copy == null) node.remove(path.get(path.size() - 1));
            else node.put(path.get(path.size() - 1), copy);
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
        final a_2 snapshot = new a_2(value);
        post(() -> registration.listener.b(snapshot));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
