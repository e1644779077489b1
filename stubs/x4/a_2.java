/* Stand-in for the Firebase Realtime Database (not available here): an in-memory tree on this device, with value listeners. */
package x4;

/** A database error: g() is its message. */
public class a_2 {
    private final String message;

    public a_2(String message) { this.message = message; }

    public String g() { return message; }
}
