/* Stand-in for the AppLovin MAX ad SDK (not available here): no ad network is reached and no ad ever loads. */
package com.applovin.mediation.ads;

import android.content.Context;

import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {
    public MaxInterstitialAd(String adUnitId, Context context) { }

    public void setListener(MaxAdListener listener) { }

    public void loadAd() { }

    public boolean isReady() { return false; }

    public void showAd() { }

    public void destroy() { }
}
