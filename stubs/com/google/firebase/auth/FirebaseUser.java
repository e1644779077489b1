/* Stand-in for Firebase Authentication (not available here): anonymous sign-in gives this device a local user id. */
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) { this.uid = uid; }

    /** The user id. */
    public String getUid() { return uid; }
}
