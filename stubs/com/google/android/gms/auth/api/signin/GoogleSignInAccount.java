/* Stand-in for Google sign-in (not available here): nobody is ever signed in with Google. */
package com.google.android.gms.auth.api.signin;

/** A signed-in Google account as the app reads it: the id, the id token, the display name. */
public class GoogleSignInAccount {
    private final String id;
    private final String idToken;
    private final String displayName;

    public GoogleSignInAccount(String id, String idToken, String displayName) {
        this.id = id;
        this.idToken = idToken;
        this.displayName = displayName;
    }

    public String getId() { return id; }

    public String getIdToken() { return idToken; }

    public String getDisplayName() { return displayName; }
}
