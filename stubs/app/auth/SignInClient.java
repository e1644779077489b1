/* Stand-in for Google sign-in (not available here): nobody is ever signed in with Google. */
package app.auth;

import android.content.Intent;

public class SignInClient {
    public static final SignInClient signInApi = new SignInClient();

    /** No sign-in screen exists here, so every result is a failure. */
    public SignInResult getResultFromIntent(Intent data) { return new SignInResult(null); }
}
