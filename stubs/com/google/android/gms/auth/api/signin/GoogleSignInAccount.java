/* Stand-in for Google sign-in (not available here): nobody is ever signed in with Google. */
package com.google.android.gms.auth.api.signin;

/** A signed-in Google account as the app reads it: v() the id, w() the id token, r() the display name. */
public class GoogleSignInAccount {
    private final String id;
    private final String idToken;
    private final String displayName;

    public GoogleSignInAccount(String id, String idToken, String displayName) {
        this.id = id;
        this.idToken = idToken;
        this.displayName = displayName;
    }

    public String v() { return id; }

    public String w() { return idToken; }

    public String r() { return displayName; }
}
