/*
 * Decides whether a full-screen ad runs between game screens, then hands the screen message on to
 * the activity. showInterstitial counts calls. A ready rewarded ad is shown at once, and when the
 * count reaches the stored screen count a ready interstitial is shown; otherwise the message goes
 * straight to activity.onSystemMessage. When an ad is shown, nextScreen keeps the message until
 * the listener delivers it: after an interstitial is hidden or fails to display, or when a
 * rewarded ad reports a reward. The screen count comes from a remote config, fetched on a
 * background thread when the last fetch is at least a day old and cached in SharedPreferences.
 */
package ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.garnera.dranenix.MainActivity;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.codec2.GameSettings;
import app.net.HttpClient;
import app.ui.ReviewPrompt;

public class InterstitialManager {

    /**
     * Set by each getInstance call through a cast, so the context passed must be a MainActivity or
     * a ClassCastException is thrown.
     */
    private static MainActivity activity;
    private static String adsUrl = "";
    /**
     * Number of showInterstitial calls since an ad was last shown; reset to zero only when an ad
     * actually starts.
     */
    public static int screenCounter = 0;
    public static boolean adsForced = false;
    private static InterstitialManager instance;
    String nextScreen = "";
    public SharedPreferences prefs = null;
    private int googleAdPercentage = 8;
    /**
     * Default of 3 screens; getScreenCount replaces it with the stored value whenever it is read.
     */
    private int screenCount = 3;
    private long lastUpdateTime = 0;
    private MaxInterstitialAd interstitialAd = null;
    /**
     * Count of consecutive failed loads; reset by a successful load and used to grow the retry
     * delay.
     */
    private int loadFailures = 0;
    private Context context;

    public InterstitialManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(InterstitialManager.PrefKey.ADS_PROPERTY.name(), Context.MODE_PRIVATE);
        // Both factory methods assign the static activity before constructing, so loadInterstitial
        // sees a non-null activity here.
        loadInterstitial();

        // This local shadows the field. On first run the stored time defaults to 0, so the
        // difference is always at least a day and a fetch starts.
        long lastUpdateTime = getLastUpdateTime();
        // Check for updates every 24 hours (86400000 milliseconds)
        if (System.currentTimeMillis() - lastUpdateTime >= 1 * 24 * 60 * 60 * 1000) { // 1 day in milliseconds
            // The time is saved before fetching, so a failed fetch still waits another day before
            // the next try.
            saveLastUpdateTime();
            fetchConfig();
        }
    }
    public static synchronized InterstitialManager getInstance(Context context) {
        activity = (MainActivity) context;
        if (instance == null) {
            instance = new InterstitialManager(context);
        }
        return instance;
    }
    /**
     * adsUrl is set before any construction because the constructor's fetch reads it; if the
     * instance already exists, no new fetch starts here.
     */
    public static synchronized InterstitialManager getInstanceWithUrl(Context context, String urlAds) {
        InterstitialManager.adsUrl = urlAds;
        activity = (MainActivity) context;
        InterstitialManager.adsForced = true;
        if (instance == null) {
            instance = new InterstitialManager(context);
        }
        return instance;
    }

    private void loadInterstitial() {
        if (activity != null) {
            // Runs on the UI thread, so the ad object does not exist yet when the constructor
            // returns; loadAd here runs only after it is created.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        interstitialAd = new MaxInterstitialAd("YOUR_INTERSTITIAL_AD_UNIT_ID", activity);
                        interstitialAd.setListener(new InterstitialListener());
                        loadAd();
                    }
                    catch (Exception e) {
                        MainActivity.logError(e);
                    }
                }
            });
        }
    }


    /**
     * Sends the same JSON as the POST body and as a query parameter, then stores the screen count
     * and percentage from a response whose check field is Success.
     */
    private void fetchConfig() {
        new Thread() {
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("action", "adsdisplay");
                    json.put("app", context.getPackageName());
                    json.put("dev", "AP");
                    try {
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        json.put("ver", packageInfo.versionName);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    JSONArray array = new JSONArray();
                    array.put("AMAZONAD");
                    array.put("ADMOB");
                    json.put("vendors", array);
                    JSONObject response = null;
                    // postJson runs at most three times: after each null response the counter goes
                    // 1, 2, 3, and the loop stops at 3.
                    byte counter = 0;
                    do {
                        String urlFull = adsUrl.toString() + "?json=" + json;
                        response = HttpClient.postJson(false, urlFull, json);
                    } while (++counter < 3 && response == null);
                    if (response == null) {
                        return;
                    }
                    // optString yields an empty string when the field is missing, so the stored
                    // values stay unchanged.
                    String status = response.optString("check");

                    if (status.equalsIgnoreCase("Success")) {
                        int screenCount = response.getJSONObject("format").getInt("screen_count");
                        // The ADMOB share is scaled by 10 and truncated, so for example 0.85
                        // becomes 8.5 and is stored as 8.
                        int googlePercentage = (int) (response.getJSONObject("vendors").getDouble("ADMOB") * 10);
                        setGoogleAdPercentage(googlePercentage);
                        setScreenCount(screenCount);
                    }

                } catch (JSONException e) {
                    setGoogleAdPercentage(10);
                    setScreenCount(3);
                }
            }
        }.start();
    }
    public long getLastUpdateTime() {
        // Uses the current field as the default and caches whatever is read back in that field.
        return lastUpdateTime = prefs.getLong(InterstitialManager.PrefKey.LAST_UPDATE_TIME.name(), lastUpdateTime);
    }

    public int getScreenCount() {
        return screenCount = prefs.getInt(InterstitialManager.PrefKey.SCREEN_COUNT.name(), screenCount);

    }

    public void loadAd() {
        // With autoTilePlacement set, no interstitial is loaded or rebuilt.
        if(!GameSettings.autoTilePlacement) {
            if(interstitialAd != null) {
                // Before SDK initialization the load is skipped silently; a later call tries
                // again.
                if (AppLovinSdk.getInstance(activity).isInitialized()) {
                    interstitialAd.loadAd();
                }
            }
            else{
                // Rebuilds the ad object when it is null, for example after showInterstitial
                // destroyed it.
                loadInterstitial();
            }
        }
    }
    public void release() {
        if (interstitialAd != null) { interstitialAd.destroy(); }
        // The static activity is kept; the next getInstance builds a new manager and ad object.
        instance = null;
    }
    public void setGoogleAdPercentage(int percentage) {
        googleAdPercentage = percentage;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(InterstitialManager.PrefKey.GOOGLE_AD_PERCENTAGE.name(), googleAdPercentage);
        // commit writes synchronously, which is acceptable here because fetchConfig calls this
        // from its worker thread.
        editor.commit();
    }

    public void saveLastUpdateTime() {
        lastUpdateTime = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(InterstitialManager.PrefKey.LAST_UPDATE_TIME.name(), lastUpdateTime);
        editor.commit();
    }
    public void setScreenCount(int scrnCount) {
        this.screenCount = scrnCount;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(InterstitialManager.PrefKey.SCREEN_COUNT.name(), this.screenCount);
        editor.commit();
    }
    public void showInterstitial(String systemMessage) {

        // When ads are off, the interstitial is destroyed so it stops loading, and the message
        // passes straight through.
        if(GameSettings.autoTilePlacement || ReviewPrompt.isAdsDisabled(activity)){
            if (interstitialAd != null) {
                interstitialAd.destroy();
                interstitialAd = null;
            }
            activity.onSystemMessage(systemMessage);
        }
        else{
            nextScreen = systemMessage;
            screenCounter++;

            // A ready rewarded ad wins regardless of the counter. The saved message is delivered
            // only from onReward.
            if (RewardedAdManager.isReady("YOUR_REWARDED_AD_UNIT_ID")) {
                screenCounter = 0;
                RewardedAdManager.showAd("YOUR_REWARDED_AD_UNIT_ID", new RewardedAdManager.RewardCallback() {
                    @Override
                    public void onReward(String unit, int amount) {
                        if (activity != null) { activity.onSystemMessage(nextScreen); }
                    }
                });
            }

            else if (screenCounter >= getScreenCount()) {
                // Preloads a rewarded ad so that a later call can use it.
                RewardedAdManager.loadAd("YOUR_REWARDED_AD_UNIT_ID",  activity, null);
                if (interstitialAd != null && interstitialAd.isReady()) {
                    screenCounter = 0;
                    interstitialAd.showAd();
                }
                else{
                    loadAd();
                    activity.onSystemMessage(systemMessage);
                }
            }
            else{
                // Reloads only an existing ad object that is not ready; a null object is not
                // rebuilt on this path.
                if (interstitialAd != null && !interstitialAd.isReady()) {
                    loadAd(); // load if previous was not loaded
                }
                RewardedAdManager.loadAd("YOUR_REWARDED_AD_UNIT_ID",  activity, null);
                activity.onSystemMessage(systemMessage);
            }
        }

    }

    public enum PrefKey {
        ADS_PROPERTY, ADS_URL, INTERSTITIAL_PUBLISHER_ID, SCREEN_COUNT_TO_LOAD_AD,
        TIME_DURATION_TO_LOAD_AD, REMAINING_SCREEN_COUNT, REMAINING_TIME_DURATION, DEFAULT_NETWORK1, DEFAULT_NETWORK2, DAYS_AD_FREE, GOOGLE_AD_PERCENTAGE, AMAZON_AD_PERCENTAGE, FIND_OUT_DATE, SCREEN_COUNT, LAST_UPDATE_TIME, AMAZON_AD, GOOGLE_AD
    }
    private class InterstitialListener implements MaxAdListener {
        @Override
        public void onAdLoaded(MaxAd ad) {
            loadFailures = 0;
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            // Starts loading the next ad, then continues to the screen saved before the ad was
            // shown.
            loadAd();
            activity.onSystemMessage(nextScreen);
        }

        @Override
        public void onAdClicked(MaxAd ad) { }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            try{
                // Retry with an exponential backoff, capped at 64 seconds
                loadFailures += 1;
                // The delay is 2 to the power of min(6, failures) seconds: 2 s after the first
                // failure, 4 s after the second, and 64 s from the sixth onward.
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2,Math.min(6, loadFailures)));
                // The Handler binds to the Looper of the thread that delivers this callback.
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                loadAd();
                            }
                        }, delayMillis);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            // A display failure is treated like a hidden ad: reload, then continue to the saved
            // screen so the game does not stall.
            loadAd();
            activity.onSystemMessage(nextScreen);
        }

        @Override
        public void onAdDisplayed(MaxAd ad) { }
    }
}
