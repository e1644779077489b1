/* Stand-in for the Audience Network ad SDK (not available here): starts nothing. */
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public static void initialize(Context context) { }
}
