/* Stand-in for the Firebase Realtime Database (not available here): an in-memory tree on this device, with value listeners. */
package com.google.firebase.database;

/** A snapshot of the value at a path: getValue() is the value (maps for inner nodes, null when absent). */
public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) { this.value = value; }

    public Object getValue() { return value; }
}
