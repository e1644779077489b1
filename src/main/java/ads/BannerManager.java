/*
 * Keeps one shared MAX banner view and places it in whatever container the caller supplies.
 * getInstance stores the activity in a static field before the first construction, and
 * createAdView needs that activity to build the view, size it and start a load. attachTo moves the
 * view into a container and records a callback. The ad listener then sets adLoaded, shows the
 * container and forwards the event. Because attachTo checks adLoaded, the container becomes
 * visible whether the ad arrives before or after it is attached.
 */
package ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;
import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

public class BannerManager {

    public MaxAdView adView = null;
    private static BannerManager instance;
    /**
     * Replaced on every getInstance call, so later loads use the most recently passed activity.
     */
    private static MainActivity activity;
    private ViewGroup container = null;
    private BannerCallback listener = null;
    /**
     * True after a successful load and false after a failed one; attachTo reads it to show a
     * container when the ad arrived before attachment.
     */
    private boolean adLoaded = false;

    public interface BannerCallback {
        void onAdLoaded2();
        void onAdClicked2();
    }

    /**
     * The activity is updated even when the instance already exists; only the first call
     * constructs, and with it the ad view.
     */
    public static BannerManager getInstance(MainActivity activity) {
        BannerManager.activity = activity;
        if (instance == null) { instance = new BannerManager(); }
        return instance;
    }
    public BannerManager() {
        createAdView();
    }

    public void createAdView() {
        try{
            // Destroys an earlier view so that repeated calls leave a single live view.
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
            adView = new MaxAdView("YOUR_BANNER_AD_UNIT_ID", activity);
            adView.setListener(adListener);
            int height = activity.getResources().getDimensionPixelSize(R.dimen.banner_height);
            adView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    height
            ));
            // Skipped inside loadAd while the SDK is not initialized, so the caller must call
            // loadAd again after initialization.
            loadAd();
        }
        catch (Exception e) {
            MainActivity.logError(e);
        }


    }

    public void attachTo(ViewGroup container, BannerCallback listener) {
        try{
            this.container = container;
            this.listener = listener;
            // Android refuses to add a view that already has a parent, so the view is detached
            // first; removeAllViews also clears every other child of that old parent.
            if (adView != null && adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeAllViews();
            }
            if (container != null && adView != null) {
                container.removeAllViews();
                container.addView(adView);
                // Otherwise the container's visibility is left as it is until onAdLoaded makes it
                // visible.
                if (adLoaded) {
                    container.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception e) {
            MainActivity.logError(e);
        }


    }

    private MaxAdViewAdListener adListener = new MaxAdViewAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            adLoaded = true;
            if (container != null) { container.setVisibility(View.VISIBLE); }
            if (listener != null) { listener.onAdLoaded2(); }
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            if (listener != null) { listener.onAdClicked2(); }

        }

        @Override public void onAdDisplayFailed(MaxAd ad, MaxError err) { }
        @Override public void onAdExpanded(MaxAd ad) { }
        @Override public void onAdCollapsed(MaxAd ad) { }
        @Override public void onAdDisplayed(MaxAd ad) { }
        @Override public void onAdHidden(MaxAd ad) { }
        // A failure only clears the flag; a container that is already visible stays visible.
        @Override public void onAdLoadFailed(String adUnitId, MaxError err) { adLoaded = false; }


    };

    public void loadAd() {
        // Does nothing without a view or before SDK initialization, and schedules no retry.
        if (adView != null && AppLovinSdk.getInstance(activity).isInitialized()) { adView.loadAd(); }
    }
    /**
     * The next getInstance builds a fresh manager and view; the old container and callback are
     * dropped with this instance.
     */
    public void release() {
        instance = null;
        if (adView != null) { adView.destroy(); }
        adView = null;
    }
}
