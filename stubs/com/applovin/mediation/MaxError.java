/* Stand-in for the AppLovin MAX ad SDK (not available here): no ad network is reached and no ad ever loads. */
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();
}
