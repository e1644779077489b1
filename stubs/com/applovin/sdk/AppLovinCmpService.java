/* Stand-in for the AppLovin MAX ad SDK (not available here): no ad network is reached and no ad ever loads. */
package com.applovin.sdk;

import android.app.Activity;

public class AppLovinCmpService {
    public interface OnCompletedListener {
        void onCompleted(AppLovinCmpError error);
    }

    /** No consent form exists here: completes at once with an error, so nothing is recorded as shown. */
    public void showCmpForExistingUser(Activity activity, OnCompletedListener listener) {
        if (listener != null) listener.onCompleted(new AppLovinCmpError());
    }
}
