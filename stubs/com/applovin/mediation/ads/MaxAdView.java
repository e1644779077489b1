/* Stand-in for the AppLovin MAX ad SDK (not available here): no ad network is reached and no ad ever loads. */
package com.applovin.mediation.ads;

import android.content.Context;
import android.view.View;

import com.applovin.mediation.MaxAdViewAdListener;

/** An empty banner view. */
public class MaxAdView extends View {
    public MaxAdView(String adUnitId, Context context) { super(context); }

    public void setListener(MaxAdViewAdListener listener) { }

    public void loadAd() { }

    public void destroy() { }
}
