/* Stand-in for Google sign-in (not available here): nobody is ever signed in with Google. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInApi {
    /** No sign-in screen exists here, so every result is a failure. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) { return new GoogleSignInResult(null); }
}
