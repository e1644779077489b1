/*
 * Wraps AppLovin MAX rewarded ads behind static calls: loadAd creates or reloads the ad for a unit
 * id, and showAd displays it on the activity stored by the last loadAd, so loadAd must come first.
 * The shared listener reports a load result once and then clears the load callback, retries failed
 * loads after a growing delay, and starts a new load after a display failure or a close. A reward
 * is held in static fields by onUserRewarded and reported by onAdHidden, which then resets them.
 */
package ads;

import android.app.Activity;
import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one MaxRewardedAd per ad unit id, but all units share one listener, one activity, one load
 * callback and one reward callback. The most recent loadAd or showAd call replaces them for
 * every unit.
 */
public class RewardedAdManager {
    private static Map<String, MaxRewardedAd> rewardedAds = new HashMap<>();
    private static Activity activity = null;
    private static String rewardUnitId = null;
    private static int rewardAmount = 0;
    /**
     * Counts consecutive load failures per unit id to set the retry delay; a successful load sets
     * the count back to 0.
     */
    private static Map<String, Integer> retryCounts = new HashMap<>();

    /**
     * Loads only when the SDK is initialized; otherwise nothing happens and no retry is scheduled
     * from here.
     */
    private static void loadAd(Activity activity, MaxRewardedAd rewardedAd) {
        if (rewardedAd != null) {
            if (AppLovinSdk.getInstance(activity).isInitialized()) {
                rewardedAd.loadAd();
            }
        }
    }

    public static boolean isReady(String id) {
        MaxRewardedAd rewardedAd = rewardedAds.get(id);
        return rewardedAd != null && rewardedAd.isReady();
    }

    /**
     * A new id creates and loads its ad; a known id loads again only if not ready. When the ad is
     * already ready no load starts, so the new callback is not called until some later load
     * finishes.
     */
    public static void loadAd(String id, Activity activity, LoadCallback loadCallback) {
        RewardedAdManager.activity = activity;
        RewardedAdManager.loadCallback = loadCallback;
        MaxRewardedAd rewardedAd = rewardedAds.get(id);
        if (rewardedAd != null) {
            if (!isReady(id)) {
                loadAd(activity, rewardedAd);
            }
        } else {
            createAd(id, activity);
        }
    }

    private static void createAd(String id, Activity activity) {
        // The ad is bound to the activity passed here, while later shows use whichever activity
        // the last loadAd stored.
        MaxRewardedAd rewardedAd = MaxRewardedAd.getInstance(id, activity);
        rewardedAd.setListener(listener);
        rewardedAds.put(id, rewardedAd);
        loadAd(activity, rewardedAd);
    }

    /**
     * Uses the activity from the last loadAd. An unknown id shows nothing but still replaces
     * the reward callback.
     */
    public static void showAd(String id, RewardCallback callback) {
        RewardedAdManager.rewardCallback = callback;
        MaxRewardedAd rewardedAd = rewardedAds.get(id);
        if (rewardedAd != null) {
            rewardedAd.showAd(activity);
        }
    }

    private static RewardCallback rewardCallback = null;

    public interface RewardCallback {
        void onReward(String id, int amount);
    }

    private static LoadCallback loadCallback = null;

    public interface LoadCallback {
        void onLoadResult(String id, boolean loaded);
    }

    private static MaxRewardedAdListener listener = new MaxRewardedAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            if (loadCallback != null) {
                loadCallback.onLoadResult(ad.getAdUnitId(), true);
            }
            // Clearing after the call makes each stored callback fire at most once, for whichever
            // unit finishes loading first.
            loadCallback = null;
            retryCounts.put(ad.getAdUnitId(), 0);
        }

        @Override
        public void onAdLoadFailed(String s, MaxError maxError) {
            if (loadCallback != null) {
                loadCallback.onLoadResult(s, false);
            }
            loadCallback = null;
            Integer retryAttemptBoxed = retryCounts.get(s);
            // A missing count means no earlier failure, so the first retry waits 2^0 = 1 s, the
            // next 2 s, and from the seventh failure on 2^6 = 64 s.
            int retryAttempt = retryAttemptBoxed == null ? 0 : retryAttemptBoxed;
            retryCounts.put(s, retryAttempt + 1);
            // Retry with exponential backoff, capped at 2^6 seconds
            long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));
            // The handler is created on the thread that delivers this callback and runs the retry
            // on that thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The ad is looked up when the retry runs, and the activity read then is the
                    // one the latest loadAd stored.
                    MaxRewardedAd rewardedAd = rewardedAds.get(s);
                    loadAd(activity, rewardedAd);
                }
            }, delayMillis);
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError maxError) {
            MaxRewardedAd rewardedAd = rewardedAds.get(ad.getAdUnitId());
            loadAd(activity, rewardedAd);
            // No ad was seen, so the callback fires as for one closed without a reward.
            if (rewardCallback != null) {
                rewardCallback.onReward(null, 0);
            }
        }

        @Override
        public void onAdClicked(MaxAd ad) {
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            // Passing a null callback also clears any load callback still waiting from an earlier
            // loadAd.
            loadAd(ad.getAdUnitId(), activity, null);
            if (rewardCallback != null) {
                // With no onUserRewarded since the last close this reports a null id and 0, the
                // same values a display failure reports.
                rewardCallback.onReward(rewardUnitId, rewardAmount);
            }
            rewardAmount = 0;
            rewardUnitId = null;
        }

        @Override
        public void onUserRewarded(MaxAd ad, MaxReward reward) {
            rewardUnitId = ad.getAdUnitId();
            rewardAmount = reward.getAmount();
            // A zero amount becomes 1 so a rewarded close never reports 0, which is the value that
            // means no reward.
            if (rewardAmount == 0) {
                rewardAmount = 1;
            }
        }
    };
}
