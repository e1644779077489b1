/* Stand-in for the AppLovin MAX ad SDK (not available here): no ad network is reached and no ad ever loads. */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd {
    private final String adUnitId;
    private MaxRewardedAdListener listener;

    private MaxRewardedAd(String adUnitId) { this.adUnitId = adUnitId; }

    public static MaxRewardedAd getInstance(String adUnitId, Context context) { return new MaxRewardedAd(adUnitId); }

    public void setListener(MaxRewardedAdListener listener) { this.listener = listener; }

    /** Never fills: the load is reported failed (no fill) on the main thread, as the SDK reports it. */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdLoadFailed(adUnitId, new MaxError() {
                public int getCode() { return 204; }

                public String getMessage() { return "No fill"; }
            });
        });
    }

    public boolean isReady() { return false; }

    public void showAd(Activity activity) { }
}
