/* Stand-in for the Firebase Realtime Database (not available here): an in-memory tree on this device, with value listeners. */
package x4;

/** A value listener: a(error) when cancelled, b(snapshot) with the value at its path. */
public interface h_2 {
    void a(a_2 error);

    void b(com.google.firebase.database.a_2 snapshot);
}
