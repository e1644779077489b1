/* Stand-in for the Facebook SDK (not available here): nobody is ever logged in, login never succeeds, nothing is shared. */
package com.facebook;

public abstract class AccessTokenTracker {
    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken);

    public void stopTracking() { }
}
