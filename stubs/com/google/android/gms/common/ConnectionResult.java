/* Stand-in for Google sign-in (not available here): nobody is ever signed in with Google. */
package com.google.android.gms.common;

public class ConnectionResult {
    public int getErrorCode() { return 17; }
}
