/* Stand-in for the AppLovin MAX ad SDK (not available here): no ad network is reached and no ad ever loads. */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;

import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd {
    public static MaxRewardedAd getInstance(String adUnitId, Context context) { return new MaxRewardedAd(); }

    public void setListener(MaxRewardedAdListener listener) { }

    public void loadAd() { }

    public boolean isReady() { return false; }

    public void showAd(Activity activity) { }
}
