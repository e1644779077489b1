/* Stand-in for the Firebase Realtime Database (not available here): an in-memory tree on this device, with value listeners. */
package com.google.firebase.database;

/** A snapshot of the value at a path: c() is the value (maps for inner nodes, null when absent). */
public class a_2 {
    private final Object value;

    a_2(Object value) { this.value = value; }

    public Object c() { return value; }
}
