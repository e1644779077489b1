/* Stand-in for the AppLovin MAX ad SDK (not available here): no ad network is reached and no ad ever loads. */
package com.applovin.sdk;

public class AppLovinCmpError {
    public String getMessage() { return "No consent platform"; }
}
