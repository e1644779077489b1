/* Stand-in for the Firebase Realtime Database (not available here): an in-memory tree on this device, with value listeners. */
package com.google.firebase.database;

/** A value listener: cancelled with an error, or told the value at its path. */
public interface ValueEventListener {
    void onCancelled(DatabaseError error);

    void onDataChange(DataSnapshot snapshot);
}
