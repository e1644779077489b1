/* Stand-in for Google sign-in (not available here): nobody is ever signed in with Google. */
package app.auth;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class SignInResult {
    private final GoogleSignInAccount account;

    public SignInResult(GoogleSignInAccount account) { this.account = account; }

    public boolean isSuccess() { return account != null; }

    public GoogleSignInAccount getAccount() { return account; }
}
